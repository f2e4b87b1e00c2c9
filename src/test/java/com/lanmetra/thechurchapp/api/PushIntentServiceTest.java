/*
 * Feeds RemoteMessages to a PushIntentService built by Robolectric. It checks the notifications in
 * NotificationManager's shadow, the metrics posted to the metrics URL, and the activities started.
 * message reads its arguments as key/value pairs: a "collapse_key" pair becomes the message's
 * collapse key and every other pair becomes data. The cases are an ordinary push with an image, a
 * silent push that navigates directly, a chat push, a repeated collapse key being dropped, and a
 * token refresh that registers again.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.testing.ShadowFirebaseInstanceId;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PushUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job: a push message delivered to PushIntentService, and a new FCM token. */
@RunWith(RobolectricTestRunner.class)
public class PushIntentServiceTest extends EntryPointTest {
    /** A 2x2 BMP (dark red). */
    private static final byte[] IMAGE = {'B', 'M', 70, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 1, 0, 24, 0,
            0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 127, 0, 0, 127, 0, 0, 0, 0, 127, 0, 0, 127, 0, 0};

    private PushIntentService service;
    /**
     * The shadow of this service counts shown notifications through size and lists them in the
     * order they were posted.
     */
    private NotificationManager notifier;

    @Before
    public void startService() {
        service = Robolectric.buildService(PushIntentService.class).create().get();
        notifier = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The arguments must come in pairs; an odd count makes data[i + 1] run past the end of the
     * array.
     */
    private RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("1234@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            if (data[i].equals("collapse_key")) builder.setCollapseKey(data[i + 1]); else builder.addData(data[i], data[i + 1]);
        }
        return builder.build();
    }

    private String metricsUrl() {
        return server.baseUrl() + "/v2/metrics/YOUR_APP_KEY";
    }

    @Test
    public void aPushShowsItsNotificationWithTheImageAndUploadsReceivedAndDisplayed() throws Exception {
        Files.write(new File(content, "logo.bmp").toPath(), IMAGE);
        service.onMessageReceived(message("id", "p1", "subtype", "news", "title", "Sunday", "message", "Service at ten",
                "metrics_url", metricsUrl(), "attachment_image_url", server.baseUrl() + "/logo.bmp"));

        // The wait covers both the single notification and its "displayed" metric before anything
        // is asserted.
        await(() -> shadowOf(notifier).size() == 1 && metrics().contains("displayed:p1"));
        Notification shown = shadowOf(notifier).getAllNotifications().get(0);
        assertEquals("Sunday", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Service at ten", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The downloaded attachment becomes the notification's large icon.
        assertNotNull(shown.getLargeIcon());
        assertTrue(metrics().toString(), metrics().contains("received:p1"));
        // the tap reaches PushActivationReceiver with the push's id
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PushActivationReceiver.class.getName(), tap.getComponent().getClassName());
        assertEquals("p1", tap.getStringExtra("id"));
    }

    @Test
    public void aSilentPushNavigatesToItsAction() throws Exception {
        // The push is marked silent and carries a list action. It shows no notification; instead
        // it starts an activity with the handler from the actions.
        service.onMessageReceived(message("id", "p2", "silent", "true", "metrics_url", metricsUrl(),
                "actions", "[{\"handler\":\"list\",\"url\":\"https://feeds.example/v2/feeds/YOUR_APP_KEY/news\"}]"));

        Intent[] started = new Intent[1];
        // Each polled intent is stored in started[0], so the one that ended the wait is kept for
        // the checks below.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(started[0].hasExtra(NavigationHandler.KEY_HANDLER_PARCEL));
        assertEquals(0, shadowOf(notifier).size());
        await(() -> metrics().contains("received:p2"));
    }

    @Test
    public void aChatPushTakesTheChatPath() throws Exception {
        // A message with a "sendbird" payload has no id or metrics URL. Its unread_message_count
        // of 3 becomes the chat badge, and the tap's actions name the chat handler.
        service.onMessageReceived(message("message", "Anna: see you", "sendbird", "{\"unread_message_count\":3,\"channel\":{\"channel_url\":\"c1\"}}"));

        await(() -> shadowOf(notifier).size() == 1);
        Notification shown = shadowOf(notifier).getAllNotifications().get(0);
        assertEquals("Anna: see you", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String actions = shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("actions");
        assertTrue(actions, actions.contains("\"handler\":\"chat\""));
        assertEquals(3, AppUtil.getChatBadgeNumber());
    }

    @Test
    public void aRepeatedCollapseKeyIsDropped() throws Exception {
        service.onMessageReceived(message("id", "p3", "message", "First", "collapse_key", "weekly", "metrics_url", metricsUrl()));
        // one push at a time: the uploader's queue isn't shared safely with a notification still being made
        await(() -> metrics().contains("displayed:p3"));
        // p4 repeats the "weekly" key that p3 already used, while p5 brings a new key, "daily".
        service.onMessageReceived(message("id", "p4", "message", "Second", "collapse_key", "weekly", "metrics_url", metricsUrl()));
        service.onMessageReceived(message("id", "p5", "message", "Third", "collapse_key", "daily", "metrics_url", metricsUrl()));

        // Once p5 is displayed, a count of two notifications (p3 and p5) and no "displayed:p4"
        // metric show that p4 was dropped.
        await(() -> metrics().contains("displayed:p5"));
        assertEquals(2, shadowOf(notifier).size());
        assertFalse(metrics().contains("displayed:p4"));
    }

    @Test
    public void aNewTokenIsRegisteredAndUploaded() throws Exception {
        // the app's start registers for push at its push_token_url (the sample setup's)
        ShadowFirebaseInstanceId.token = "fcm-token-1";
        // Opening the app through SplashActivity makes it register for push. The expected request
        // is matched with a trailing "&", since more parameters follow the token.
        openApp(new Intent(app, SplashActivity.class));
        await(() -> server.requests().toString().contains("GET /v2/push/YOUR_APP_KEY?token=fcm-token-1&"));
        // The shadow's token is switched as well, so every source of the token now gives
        // fcm-token-2.
        ShadowFirebaseInstanceId.token = "fcm-token-2";

        service.onNewToken("fcm-token-2");

        // The new registration sends the token together with the user install id as suiid, and the
        // device token stored by PushUtil is updated to the new value.
        await(() -> server.requests().contains("GET /v2/push/YOUR_APP_KEY?token=fcm-token-2&suiid=" + AppUtil.getUserInstallId()));
        assertEquals("fcm-token-2", PushUtil.getDeviceToken());
    }
}
