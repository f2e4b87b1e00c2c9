/*
 * Handles incoming Firebase messages by turning them into in-app navigation and notification
 * handlers, and re-registers for push when the token changes. Messages with a "sendbird" data
 * entry become a chat notification and update the chat badge. Others are read from intent extras:
 * an optional "actions" JSON becomes a handler, a "received" metric is queued, and repeats of the
 * previous collapse key are dropped. Silent messages run only a navigation handler on the main
 * thread; visible ones are shown through a NotificationHandler built from title, message and
 * attachment image.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.GeofenceReceiverHolder;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class PushIntentService extends FirebaseMessagingService {

    public PushIntentService() {
        Log.d("PushIntentService", "Starting push intent service");
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Runs for every message, including those ignored next for having no extras.
        GeofenceReceiverHolder.INSTANCE.registerGeofenceReceiver();
        Intent intent = remoteMessage.toIntent();
        if (intent.getExtras().isEmpty()) return;
        final String sendbirdPayload = remoteMessage.getData().get("sendbird");
        if (sendbirdPayload != null) {
            ReactNativeHandler chatHandler = new ChatHandler();
            // The chat handler's command names the handle_notification action, carries the raw
            // payload and requires login.
            chatHandler.setModuleCommand(new HashMap<String, String>() {
                {
                    put("name", "handle_notification");
                    put("sendbird", sendbirdPayload);
                    put("require_login", "true");
                }
            });

            NotificationHandler notificationHandler = new NotificationHandler();
            notificationHandler.body = remoteMessage.getData().get("message");
            notificationHandler.actions = Arrays.asList(new CommonHandler[]{chatHandler});
            NavigationHandler.navigate(notificationHandler, TheChurchApp.getAppContext());
            // The badge comes from the payload's unread_message_count; malformed JSON or a missing
            // field only logs and leaves the badge alone.
            try {
                int count = new JSONObject(sendbirdPayload).getInt("unread_message_count");
                AppUtil.setChatBadgeNumber(count);
            } catch (Exception e) {
                Log.d("PushIntentService", "Unable to update badge number");
            }
        } else {
                // A missing "silent" extra parses as false, so only the string "true", in any
                // letter case, makes a message silent.
                boolean isSilent = Boolean.parseBoolean(intent.getStringExtra("silent"));
                String pushId = intent.getStringExtra("id");
                String metricsUrl = intent.getStringExtra("metrics_url");
                String subtype = intent.getStringExtra("subtype");

                String handlerJson = null;
                CommonHandler handler = null;
                String context = null;
                if (intent.hasExtra("actions")) {
                    handlerJson = intent.getStringExtra("actions");
                }

                // A missing or unparsable actions value leaves handler null, as exceptions from
                // CreateHandler are swallowed.
                try {
                    handler = CommonHandler.CreateHandler(handlerJson);
                } catch (Exception e) {
                }
                // For silent messages the metric context is the handler's command, or "add" for a
                // command-less NotificationHandler; visible messages keep a null context.
                if (handler != null && isSilent) {
                    context = handler.command;
                    if (context == null && handler instanceof NotificationHandler) {
                        context = "add";
                    }
                }
                // The metric needs a push id and is queued before the duplicate check below, so a
                // dropped repeat still counts as received. Silent pushes flush the queue at once
                // if queueMetric accepted the item.
                if (StringUtils.isNotEmpty(pushId)) {
                    MetricData item = new MetricData();
                    item.type = "notification_event";
                    item.subtype = subtype;
                    item.action = "received";
                    item.context = context;
                    item.id = pushId;

                    if (AsyncDataUploader.getInstance().queueMetric(item, metricsUrl)) {
                        if (isSilent) {
                            AsyncDataUploader.transmitQueuedItems();
                        }
                    }
                }

                SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
                String lastCollapseKey = preferences.getString("prevPushCollapseKey", null);

                // The context is appended, e.g. "news" with context "add" becomes "news_add", so
                // different silent actions on one key do not suppress each other.
                String collapseKey = intent.getStringExtra("collapse_key");
                final String uniqueKey = "do_not_collapse";
                if (collapseKey != null) {
                    if (context != null) {
                        collapseKey = String.format("%s_%s", collapseKey, context);
                    }
                }
                // Dropped when the key equals the one stored from the previous message, unless it
                // is "do_not_collapse"; a null key is never dropped.
                if (collapseKey != null) {
                    if (collapseKey.equals(lastCollapseKey) && !collapseKey.equals(uniqueKey)) {
                        return;
                    }
                }
                // Overwritten for every message that passes, even with null, which removes the
                // entry so the next keyed message cannot match it.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("prevPushCollapseKey", collapseKey);
                editor.commit();

                // Silent messages act only for a NavigationHandler, and that navigation is posted
                // to the main looper instead of running on the messaging thread.
                if (isSilent) {
                    if (handler instanceof NavigationHandler) {
                        final CommonHandler navHandler = handler;
                        //Call handler from main thread
                        Handler mainHandler = new Handler(TheChurchApp.getAppContext().getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                NavigationHandler.navigate((NavigationHandler) navHandler, TheChurchApp.getAppContext());
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                } else {

                    // Body text falls back from "msg" to "message" to "default".
                    String msg = intent.getStringExtra("msg");
                    if (msg == null) {
                        msg = intent.getStringExtra("message");
                    }

                    if (msg == null) {
                        msg = intent.getStringExtra("default");
                    }
                    String title = intent.getStringExtra("title");

                    NotificationHandler notificationHandler = new NotificationHandler();
                    notificationHandler.identifier = pushId;
                    notificationHandler.metricsUrl = metricsUrl;
                    notificationHandler.subtype = subtype;
                    notificationHandler.title = title;
                    notificationHandler.subtitle = intent.getStringExtra("subtitle");
                    notificationHandler.body = msg;
                    notificationHandler.actions = (handler != null) ? Arrays.asList(new CommonHandler[]{handler}) : null;
                    // The image URL is added only when NetworkUtils.toUrl parses it; otherwise the
                    // notification still gets an ImageSet without that entry.
                    String attachmentImageUrl = intent.getStringExtra("attachment_image_url");
                    if (attachmentImageUrl != null) {
                        ImageSet imageSet = new ImageSet();
                        URL url = NetworkUtils.toUrl(attachmentImageUrl);
                        if (url != null) {
                            imageSet.addItem(url, 256, null);
                        }
                        notificationHandler.images = imageSet;
                    }

                    NavigationHandler.navigate(notificationHandler, TheChurchApp.getAppContext());
                }
            }
    }

    /**
     * Re-registers the current instance for push, but only when push is enabled for it.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("PushIntentService", String.format("%s started", "PushIntentService"));

        if (PushUtil.isPushEnabled(ApplicationInstance.getCurrentInstance())) {
                PushUtil.registerForPush(ApplicationInstance.getCurrentInstance());
        }
    }
}
