/*
 * Calls PushActivationReceiver.onReceive directly with the extras a notification tap carries. When
 * the tap has an id, an "opened" metric for it is posted. With or without an id, SplashActivity is
 * started, and openApp follows it through to MainActivity. MainActivity then starts an activity
 * carrying the handler built from the push's actions.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: a tapped notification uploads "opened", then SplashActivity gets its handler and the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class PushActivationReceiverTest extends EntryPointTest {

    private Intent tap(String id) {
        Intent tap = new Intent(app, PushActivationReceiver.class).putExtra("subtype", "news")
                .putExtra("metrics_url", server.baseUrl() + "/v2/metrics/YOUR_APP_KEY")
                .putExtra("actions", "[{\"handler\":\"list\",\"url\":\"" + server.baseUrl() + "/v2/feeds/YOUR_APP_KEY/extra\"}]");
        // With no id, the "id" extra is left out entirely rather than set to null.
        return id != null ? tap.putExtra("id", id) : tap;
    }

    @Test
    public void aTappedNotificationUploadsOpenedAndTheAppOpensItsHandler() throws Exception {
        new PushActivationReceiver().onReceive(app, tap("p7"));

        await(() -> metrics().contains("opened:p7"));
        openApp(shadowOf(app).getNextStartedActivity());
        // The activity MainActivity starts carries the list handler from the actions extra, so its
        // feed source is the "extra" feed.
        NavigationHandler opened = shadowOf(app).getNextStartedActivity().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(server.baseUrl() + "/v2/feeds/YOUR_APP_KEY/extra", opened.getFeedSource());
    }

    @Test
    public void aTapWithoutAnIdUploadsNothingButStillOpensTheApp() throws Exception {
        new PushActivationReceiver().onReceive(app, tap(null));

        openApp(shadowOf(app).getNextStartedActivity());
        // The check runs after openApp has waited for content, so by then no metric at all, not
        // just "opened", has reached the server.
        assertTrue(metrics().isEmpty());
    }
}
