/*
 * Checks what an install-referrer broadcast does. When utm_source is lanmetra, the Base64
 * utm_content is decoded into handler actions, which are queued on TheChurchApp.deepLinkHandlers
 * no more than once. The broadcasts in these tests also reach the Google Analytics
 * CampaignTrackingReceiver. Both tests use the app that EntryPointTest provides.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.lanmetra.thechurchapp.TheChurchApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Job: the install referrer queues the handlers of utm_content once and is handed on to Google Analytics. */
@RunWith(RobolectricTestRunner.class)
public class SapCampaignTrackingReceiverTest extends EntryPointTest {

    private void install(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
        // Idling the main looper runs the receivers before the caller asserts, so the queue and
        // the forwarded list are already filled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String content(String actionsJson) {
        // URL_SAFE avoids '+' and '/', which would clash with query-string syntax, and NO_WRAP
        // keeps the encoded actions on one line.
        return Base64.encodeToString(actionsJson.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void aLanmetraReferrerQueuesItsHandlersOnceAndIsHandedOn() {
        // The receiver's record of intents can already hold entries from earlier tests, so it is
        // counted first and later checks are offsets from that count.
        int forwarded = CampaignTrackingReceiver.getReceivedIntents().size();
        String referrer = "utm_source=lanmetra&utm_content=" + content("[{\"handler\":\"list\",\"url\":\"https://feeds.example/v2/feeds/YOUR_APP_KEY/events\"}]");

        install(referrer);
        // The same referrer sent twice still leaves one handler queued, while the forwarded count
        // grows by two: duplicates are dropped only from the queue.
        install(referrer);

        assertEquals(1, TheChurchApp.deepLinkHandlers.size());
        assertEquals("https://feeds.example/v2/feeds/YOUR_APP_KEY/events", TheChurchApp.deepLinkHandlers.get(0).getFeedSource());
        assertEquals(forwarded + 2, CampaignTrackingReceiver.getReceivedIntents().size());
        // The first intent forwarded by this test, at index forwarded, carries the referrer string
        // unchanged.
        assertEquals(referrer, CampaignTrackingReceiver.getReceivedIntents().get(forwarded).getStringExtra("referrer"));
    }

    @Test
    public void anotherSourceQueuesNothingAndLeavesTheFlagForALaterOne() {
        // A google source queues nothing, even though its utm_content is well formed.
        install("utm_source=google&utm_content=" + content("[{\"handler\":\"list\",\"url\":\"https://feeds.example/x\"}]"));
        assertEquals(0, TheChurchApp.deepLinkHandlers.size());

        // The upper-case LANMETRA source still queues its handler. So the source match ignores
        // case, and the earlier google referrer did not use up the once-only flag.
        install("utm_source=LANMETRA&utm_content=" + content("[{\"handler\":\"list\",\"url\":\"https://feeds.example/y\"}]"));
        assertEquals(1, TheChurchApp.deepLinkHandlers.size());
    }
}
