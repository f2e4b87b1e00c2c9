/*
 * Checks the two share paths: a share handler built from JSON and a share menu item set up with
 * SharingData. Both start a chooser wrapping an ACTION_SEND intent of type text/plain. Plain-text
 * sharing joins the body and the link with one space into EXTRA_TEXT. The html style puts the body
 * into EXTRA_HTML_TEXT alone.
 */
package com.lanmetra.thechurchapp.handlers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.widgets.TCAShareActionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "share" and share menu items: a send intent of plain text (text and link) or of HTML. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void setUp() throws Exception {
        ContentScreens.setUp();
    }

    /**
     * Unwraps and checks a chooser; the inner send intent is text/plain even when it carries HTML.
     */
    private static Intent sent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void shareHandlerSendsPlainTextOrHtml() {
        ShareHandler plain = (ShareHandler) CommonHandler.CreateHandler(
                "[{\"handler\": \"share\", \"url\": \"https://church.example/e/1\", \"body\": \"Join us\"}]");
        Intent send = sent(plain.getIntent(ContentScreens.context()));
        assertEquals("Join us https://church.example/e/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getStringExtra(Intent.EXTRA_HTML_TEXT));

        ShareHandler html = (ShareHandler) CommonHandler.CreateHandler(
                "[{\"handler\": \"share\", \"style\": \"html\", \"body\": \"<b>Join us</b>\"}]");
        send = sent(html.getIntent(ContentScreens.context()));
        assertEquals("<b>Join us</b>", send.getStringExtra(Intent.EXTRA_HTML_TEXT));
        // In the html style no plain text is added alongside.
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareMenuItemOffersItsSharingData() {
        Application app = (Application) ContentScreens.context();
        MenuItem item = new MenuBuilder(app).add("Share");
        // The action provider attached to the item here is what the default action below runs.
        TCAShareActionProvider.setupMenuItem(app, item, new SharingData("Listen", "https://church.example/a", null), null);

        // The default action must report that it handled the tap and start the chooser from the
        // application.
        assertTrue(((androidx.core.internal.view.SupportMenuItem) item).getSupportActionProvider().onPerformDefaultAction());
        Intent send = sent(shadowOf(app).getNextStartedActivity());
        assertEquals("Listen https://church.example/a", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
