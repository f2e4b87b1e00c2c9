package com.lanmetra.thechurchapp.handlers;

import static com.lanmetra.thechurchapp.handlers.ContentScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.onenewman.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** "browser" opens the in-app browser ("externalBrowser": HandlerCreationTest). */
@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest {
    @Before
    public void setUp() throws Exception {
        ContentScreens.setUp();
    }

    @Test
    public void internalStyleShowsThePageInBrowserActivity() {
        BrowserHandler browser = handler("browser", "page.json");
        // Only the intent's target is checked here; the activity itself is built by open below.
        Intent intent = browser.getIntent(context());
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());

        Activity activity = open(browser);
        WebView web = activity.findViewById(R.id.browser_webview);
        // The feed's page.html is resolved under the server's /screens/ path, as url builds it.
        assertEquals(url("page.html"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void callbackRequestIsAnsweredByCallingItsFunction() {
        BrowserHandler browser = handler("browser", "page.json");
        Activity activity = open(browser);
        WebView web = activity.findViewById(R.id.browser_webview);
        // One request asks for currentLocation and names a callback, located, with two arguments
        // in order: a double lat and a string error.
        String data = "{\"requests\":[{\"method\":\"get\",\"id\":\"currentLocation\",\"callback\":{\"name\":\"located\","
                + "\"args\":[{\"type\":\"double\",\"name\":\"lat\"},{\"type\":\"string\",\"name\":\"error\"}]}}]}";
        ShadowWebView shadow = shadowOf(web);
        // The JSON goes URI-encoded in the data query parameter. True means the client handled the
        // URL instead of letting the WebView load it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "browser://callback?data=" + android.net.Uri.encode(data)));
        // No location is available in the test environment, so lat is passed as null and error
        // carries the message, in the order the args were listed.
        assertEquals("located(null,\"location unavailable\")", shadow.getLastEvaluatedJavascript());
        // An ordinary page URL is not taken over and is left for the WebView to load.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url("other.html")));
    }
}
