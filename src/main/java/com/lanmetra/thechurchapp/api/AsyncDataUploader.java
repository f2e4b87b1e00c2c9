/*
 * Sends JSON requests and keeps those that must not be lost in a queue persisted in default
 * preferences. Callers use upload or the metric methods. uploadItem sends at once when online, and
 * otherwise stores items that carry a queueId through queueItem, which merges an item into an
 * existing entry with the same queueId and lets the newer timestamp win. While a request is out,
 * its item is also recorded in transmitData, which is saved and moved back into the queue when the
 * singleton is next created. Failed items with a queueId and retryOnFailure return to the queue.
 * An auth failure for an item with a userId first asks its session to refresh credentials, and a
 * successful refresh resends the queue through transmitQueuedItems.
 */
package com.lanmetra.thechurchapp.api;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.dataObjects.MetricsRequestData;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.Logger;
import com.lanmetra.util.ServiceRegistry;
import com.lanmetra.util.StorageUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.network.DownloadCallback;
import com.lanmetra.util.network.HttpRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Enum singleton: the constructor runs once, on first access to INSTANCE, and loads both persisted
 * collections before any method can use them.
 */
public enum AsyncDataUploader {
    INSTANCE;
    public static AsyncDataUploader getInstance() {
        return INSTANCE;
    }

    private static final String TAG = "AsyncDataUploader";
    /**
     * Preference keys for the JSON forms of queue and transmitData.
     */
    private static final String ASYNC_DATA_QUEUE = "AsyncDataQueue";
    private static final String ASYNC_TRANSMIT_DATA = "AsyncTransmitData";

    /**
     * Items waiting to be sent. transmitQueuedItems sends them all and then empties the list, and
     * failures come back through handleFailure.
     */
    private ArrayList<QueueItem> queue;
    /**
     * Items currently being sent, keyed by queueId. An entry is added before the request starts
     * and removed on response, error or cancel.
     */
    private HashMap<String, QueueItem> transmitData;

    /**
     * Registered by retryWithAuth while a credential refresh runs. It reacts only to FINISHED
     * events and resends the whole queue when the refresh succeeded.
     */
    private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuthProvider.EventType event = (AuthProvider.EventType)intent.getSerializableExtra("eventType");
            if(event == AuthProvider.EventType.FINISHED) {
                // Unregisters on the first FINISHED event, so each registration covers one
                // refresh. Other event types leave it registered.
                unregisterAuthReceiver();

                if (intent.getBooleanExtra("success", false)) {
                    AsyncDataUploader.transmitQueuedItems();
                } else {
                    AnalyticsTracker.INSTANCE.trackEvent("uploader_error", new HashMap<String, Object>() {{
                        put("error_description", "Failed to refresh auth credentials");
                    }});
                }
            }
        }
    };

    public static class QueueItem {
        public interface QueueItemListener {
            void onQueueItemComplete(QueueItem item, byte[] response);

            void onQueueItemFailed(QueueItem item, byte[] response);
        }

        @Expose
        public String url;
        @Expose
        public String method;
        @Expose
        public String body;
        @Expose
        public String queueId;
        @Expose
        public long timestamp;
        @Expose
        public boolean retryOnFailure = true;
        @Expose
        public String userId;

        /**
         * Set only by callers holding the live object. It is told of success, and of failure when
         * the item will not be re-queued.
         */
        public QueueItemListener listener;

        /**
         * Makes retryWithAuth act at most once per item object. sentWithAuth records whether the
         * last send carried an Authorization header, for the error event.
         */
        private boolean authRequested;
        private boolean sentWithAuth;

        public QueueItem() {
        }

        /**
         * Items built here have no userId, so an auth failure on them goes straight to
         * handleFailure instead of retryWithAuth.
         */
        public QueueItem(String url, String body, String queueId, boolean retry) {
            this.url = url;
            this.method = "POST";
            this.body = body;
            this.queueId = queueId;
            this.retryOnFailure = retry;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Starts a credential refresh only when the user's session exists and the app user holds a
         * token. In every case it then reports the failure, so an eligible item is re-queued and
         * waits for the auth receiver to resend it. Later calls on the same object do nothing.
         */
        private void retryWithAuth(List<String> loginProviderIds, final int statusCode) {
            if (!authRequested) {
                authRequested = true;

                AuthSession session =  ServiceRegistry.instance.getAppStack().getCurrentInstance().getAuthManager().getSession(userId);
                if (session != null) {
                    if (ApplicationInstance.getCurrentInstance().getAppUser().getSapToken() != null) {
                        AsyncDataUploader.getInstance().registerAuthReceiver();
                        session.refreshAuth(null, loginProviderIds, false, HttpStatus.getHeaders());
                    }
                }

                handleFailure(null, statusCode, null);
            }
        }

        public void send() {
            // An item with no body is sent only for DELETE. Otherwise it returns without any
            // callback, transmit record or analytics event.
            if (body == null && !"DELETE".equals(method)) {
                return;
            }

            HttpRequest httpRequest = new HttpRequest();
            httpRequest.useCache = false;
            httpRequest.contentType = "application/json";
            httpRequest.method = method;
            httpRequest.body = (body != null) ? body.getBytes() : null;

            if (body != null) {
                Logger.log(TAG, "Uploading: " + body);
            }

            // Session headers come first, and addAuthorizationHeader is applied on top of them or
            // of null when the user has no session.
            AuthSession session =  ServiceRegistry.instance.getAppStack().getCurrentInstance().getAuthManager().getSession(userId);
            if (session != null) {
                httpRequest.headers = session.getAuthHeaders();
            }

            httpRequest.headers = TheChurchApp.addAuthorizationHeader(httpRequest.headers);
            sentWithAuth = TheChurchApp.hasAuthorizationHeader(httpRequest.headers);

            // Saving the in-flight record before the request lets the constructor recover the item
            // if the process ends before any callback runs.
            if(StringUtils.isNotEmpty(queueId))  {
                getInstance().getTransmitData().put(queueId, this);
                getInstance().saveTransmitData();
            }

            ServiceRegistry.createDownloader(new DownloadCallback() {
                @Override
                public void onResponse(byte[] content, int responseCode, Map<String, String> headers, boolean fromCache, boolean fromStaleCache) {
                    // The in-flight record is cleared on every outcome before the result is
                    // judged, so a failure re-enters the queue only through handleFailure.
                    if(StringUtils.isNotEmpty(queueId)) {
                        getInstance().getTransmitData().remove(queueId);
                        getInstance().saveTransmitData();
                    }

                    if (HttpStatus.isFailure(responseCode)) {
                        // Only items with a userId take the auth path. The header value "a,b"
                        // becomes the list [a, b], and a missing header becomes null.
                        if (HttpStatus.isAuthFailure(responseCode) && userId != null) {
                            String loginProviders = FormatUtil.lookupIgnoreCase("sap_login_provider_ids", headers);
                            List<String> loginProviderIds = StringUtils.isNotEmpty(loginProviders) ? Arrays.asList(loginProviders.split(",")) : null;

                            retryWithAuth(loginProviderIds, responseCode);
                        } else {
                            handleFailure(content, responseCode, null);
                        }
                    } else {
                        Logger.log(TAG, "Succeeded in uploading to: " + url);
                        if (listener != null) {
                            listener.onQueueItemComplete(QueueItem.this, content);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    if(StringUtils.isNotEmpty(queueId)) {
                        getInstance().getTransmitData().remove(queueId);
                        getInstance().saveTransmitData();
                    }

                    handleFailure(null, 0, e);
                }

                @Override
                public void onCancel() {
                    if(StringUtils.isNotEmpty(queueId)) {
                        getInstance().getTransmitData().remove(queueId);
                        getInstance().saveTransmitData();
                    }
                }
            }).download(url, null, httpRequest);
        }

        /**
         * Re-queues the item when it has a non-empty queueId and retryOnFailure, and otherwise
         * tells the listener. In both cases it logs an uploader_error event.
         */
        public void handleFailure(byte[] response, final int responseCode, Exception e) {
            boolean willRetry = false;

            if (StringUtils.isNotEmpty(queueId) && retryOnFailure) {
                getInstance().queueItem(this);
                willRetry = true;
            } else {
                if (listener != null) {
                    listener.onQueueItemFailed(QueueItem.this, response);
                }
            }

            final boolean retrying = willRetry;
            // A thrown exception supplies its message. Otherwise the status code is printed, so
            // HTTP 503 gives "503" and a network error, reported with code 0, gives the
            // exception's text.
            final String description = (e != null) ? e.getLocalizedMessage() : String.format(Locale.US, "%d", responseCode);

            AnalyticsTracker.INSTANCE.trackEvent("uploader_error", new HashMap<String, Object>(){{
                put("error_code", responseCode);
                put("error_description", description);
                put("url", url);
                put("method", (method != null ? method : ""));
                put("queue_id", (queueId != null ? queueId : ""));
                put("will_retry", retrying);
                put("request_had_authorization", sentWithAuth);
            }});

            Logger.log(TAG, String.format("Failed in uploading to: %s, reason: %s, will retry: %s", url, description, retrying ? "yes" : "no"));
        }
    }

    AsyncDataUploader() {
        // A queue that is missing or fails to parse leaves queue null, which is replaced with an
        // empty list below.
        loadQueue();

        if (queue == null) {
            queue = new ArrayList<QueueItem>();
        }

        loadTransmitData();

        if (transmitData == null) {
            transmitData = new HashMap<String, QueueItem>();
        }

        //Migrate any data that was in transmit into the queue, save the queue, and then clear out transmitdata
        if(!transmitData.isEmpty())
        {
            // Moves leftover in-flight items back into the queue with plain add, not queueItem, so
            // they are not merged by queueId. Clearing and saving transmitData first keeps them
            // from being moved twice on a later start.
            Collection<QueueItem> tempTransmitData = transmitData.values();

            for(QueueItem item:tempTransmitData) {
                queue.add(item);
            }

            transmitData.clear();

            saveTransmitData();
            saveQueue();
        }
    }

    private void unregisterAuthReceiver() {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
        broadcaster.unregisterReceiver(AUTH_PROVIDER_RECEIVER);
    }

    private void registerAuthReceiver() {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
        broadcaster.registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
    }

    private void loadQueue() {
        // With no saved string, Gson returns null. Malformed JSON is caught and reported, leaving
        // queue null for the constructor to replace.
        String jsonString = TheChurchApp.getDefaultPreferences().getString(ASYNC_DATA_QUEUE, null);
        Type type = new TypeToken<ArrayList<QueueItem>>() {}.getType();

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        try {
            queue = gson.fromJson(jsonString, type);
        } catch (Exception e) {
            AnalyticsTracker.INSTANCE.trackEvent("uploader_error_loadqueue", new HashMap<String, Object>(){{
                put("error_description", (e != null && e.getLocalizedMessage() != null ? e.getLocalizedMessage() : ""));
            }});
        }
    }

    private void loadTransmitData() {
        String jsonString = TheChurchApp.getDefaultPreferences().getString(ASYNC_TRANSMIT_DATA, null);
        Type type = new TypeToken<HashMap<String, QueueItem>>() {}.getType();

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // Unlike loadQueue there is no catch here, so malformed saved JSON throws out of the
        // constructor.
        transmitData = gson.fromJson(jsonString, type);
    }

    private void saveQueue() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String jsonString = gson.toJson(queue);

        final SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ASYNC_DATA_QUEUE, jsonString);
        // commit writes synchronously, so the saved queue matches memory when this returns.
        editor.commit();
    }

    private void saveTransmitData() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String jsonString = gson.toJson(transmitData);

        final SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ASYNC_TRANSMIT_DATA, jsonString);
        editor.commit();
    }

    public static void transmitQueuedItems() {
        // Runs when online, or when a request is still marked in flight, even if the device seems
        // offline.
        if (StorageUtil.isOnline() || !getInstance().getTransmitData().isEmpty()) { //if there's #transmitData then we should try to transmit queued items as well
            ArrayList<QueueItem> queue = getInstance().queue;

            for (QueueItem item : queue) {
                item.send();
            }

            // Clears the shared list right after sending, so items are not sent twice by the next
            // call. Items that fail come back through handleFailure.
            queue.clear();
            getInstance().saveQueue();
        }
    }

    /**
     * A null url is ignored without queueing or callback.
     */
    public static void upload(String url, String body, String queueId, boolean retryOnFailure) {
        if (url != null) {
            getInstance().uploadItem(new QueueItem(url, body, queueId, retryOnFailure));
        }
    }

    private void uploadItem(QueueItem item) {
        if (queue == null) {
            queue = new ArrayList<QueueItem>();
        }

        if (StorageUtil.isOnline()) {
            if (StringUtils.isNotEmpty(item.queueId)) {
                //Look for an item in the queue with the same queueId that is older by timestamp than the incoming item, and remove it
                for (int i = queue.size() - 1; i >= 0; i--) {
                    // Scans from newest to oldest and removes only the first same-queueId entry
                    // with an earlier timestamp, then sends the new item directly rather than
                    // queueing it.
                    QueueItem oldQueueItem = queue.get(i);
                    if (oldQueueItem.queueId.equals(item.queueId) && oldQueueItem.timestamp < item.timestamp) {
                        queue.remove(i);
                        saveQueue();
                        break;
                    }
                }
            }

            item.send();
        } else {
            //Only queue the item if it has a queueId
            if (item.queueId != null) {
                // Offline, an item without a queueId is dropped with no callback, which is the
                // case for every trackEvent request.
                queueItem(item);
            }
        }
    }

    public ArrayList<QueueItem> getQueue() {
        return queue;
    }

    public HashMap<String, QueueItem> getTransmitData() {
        return transmitData;
    }

    /**
     * Merges by queueId. If queued timestamp 100 has body A and an item with timestamp 200 and
     * body B arrives, the queued object takes body B and timestamp 200. An incoming timestamp 50
     * changes nothing. Method and userId always stay those of the queued object.
     */
    public void queueItem(QueueItem item) {
        if (item == null) {
            return;
        }

        boolean found = false;
        for (QueueItem queuedItem : queue) {
            if (queuedItem.queueId.equals(item.queueId)) {
                found = true;

                if (queuedItem.timestamp < item.timestamp) {
                    queuedItem.url = item.url;
                    queuedItem.body = item.body;
                    queuedItem.retryOnFailure = item.retryOnFailure;
                    queuedItem.timestamp = item.timestamp;
                }

                break;
            }
        }

        if (!found) {
            queue.add(item);
        }

        // Saves even when nothing changed, so the stored queue is rewritten on every call.
        saveQueue();

    }

    public boolean queueMetric(MetricData metric, String metricsUrl) {
        if (!StringUtils.isNotEmpty(metricsUrl)) {
            // With no URL from the caller, the root instance's metrics_url constant is used.
            metricsUrl = ApplicationInstance.getRootInstance().getConstant("metrics_url");
        }

        //At this point we should definitely have a URL to send metrics to
        if(!StringUtils.isNotEmpty(metricsUrl)) {
            return false;
        }

        boolean found = false;

        ArrayList<AsyncDataUploader.QueueItem> queue = getQueue();

        for (AsyncDataUploader.QueueItem item : queue) {
            // All metrics share the one queued item with queueId "metrics". Its body is parsed,
            // extended with the new metric and rewritten, and its URL is refreshed.
            if ("metrics".equals(item.queueId)) {
                MetricsRequestData data = new MetricsRequestData();
                data.parseJson(item.body);
                data.addMetric(metric);
                item.body = data.toJson();
                item.url = metricsUrl;
                found = true;
                break;
            }
        }

        if (found) {
            saveQueue();
        } else {
            MetricsRequestData data = new MetricsRequestData();
            data.addMetric(metric);
            String bodyString = data.toJson();

            QueueItem item = new QueueItem();
            // A new metrics item takes the current session's user, so an auth failure on it can
            // trigger a credential refresh.
            AuthSession authSession = ServiceRegistry.instance.getAppStack().getCurrentInstance().getAuthManager().getCurrentSession();
            item.userId = (authSession != null ? authSession.userId : null);
            item.body = bodyString;
            item.queueId = "metrics";
            item.method = "POST";
            item.url = metricsUrl;
            item.retryOnFailure = true;
            queueItem(item);
        }

        // True means the metric was queued, not sent. Sending happens only when
        // transmitQueuedItems runs.
        return true;
    }

    public boolean queueMetricIfChanged(MetricData metric, String sharedPrefKey) {
        boolean shouldQueue = false;

        if(metric == null) {
            return shouldQueue;
        }

        String currentMetric = TheChurchApp.getNoBackupPreferences().getString(sharedPrefKey, null);
        // If "enabled" is stored and the action is now "disabled", the new value is stored and the
        // metric queued. The same value again queues nothing.
        if ((currentMetric == null) || !currentMetric.equals(metric.action)) {
            shouldQueue = true;
            // The value is stored before queueMetric runs, so it counts as reported even if
            // queueMetric then returns false for lack of a URL.
            TheChurchApp.getNoBackupPreferences().edit().putString(sharedPrefKey, metric.action).commit();
        }

        return shouldQueue && queueMetric(metric, null);
    }

    /**
     * No-backup preference keys holding the last reported action for each device status.
     */
    private final String KEY_SAVED_STATUS_NOTIFICATION_PERMISSION = "saved_status_notification_permission";
    private final String KEY_SAVED_STATUS_LOCATION_PERMISSION = "saved_status_location_permission";
    private final String KEY_SAVED_STATUS_POWER_SAVER_MODE = "saved_status_power_saver_mode";
    private final String KEY_SAVED_STATUS_RESTRICT_BACKGROUND = "saved_status_restrict_background";
    private final String STATUS_ENABLED = "enabled";
    private final String STATUS_DISABLED = "disabled";
    private final String STATUS_ALWAYS = "always";
    private final String STATUS_NEVER = "never";
    private final String STATUS_WHITELISTED = "whitelisted";

    public void uploadDeviceStatusMetrics() {
        boolean shouldTransmit = false;

        //region Notification permission status
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(TheChurchApp.getAppContext());
        // Each section checks one status and queues a metric only when its action differs from the
        // stored one. The queue is sent once at the end, and only if any status changed.
        boolean notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();

        // One MetricData object serves every section, with type and action overwritten before each
        // check.
        MetricData metric = new MetricData();
        metric.type = "notification_permission_status";
        metric.action = notificationsEnabled ? STATUS_ENABLED : STATUS_DISABLED;

        shouldTransmit = queueMetricIfChanged(metric, KEY_SAVED_STATUS_NOTIFICATION_PERMISSION);
        //endregion

        //region Location permission status
        boolean locationPermissionGranted = TheChurchApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        // A granted fine-location permission is reported as "always", and anything else as
        // "never".
        metric.type = "location_permission_status";
        metric.action = locationPermissionGranted ? STATUS_ALWAYS : STATUS_NEVER;

        if(queueMetricIfChanged(metric, KEY_SAVED_STATUS_LOCATION_PERMISSION)) {
            shouldTransmit = true;
        }
        //endregion

        //region Power Saver Mode status
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Power-saver status is read only on Lollipop or later and only when the service is
            // available.
            PowerManager pMgr = (PowerManager) TheChurchApp.getAppContext().getSystemService(Context.POWER_SERVICE);
            if (pMgr != null) {
                metric.type = "low_power_mode_status";
                metric.action = pMgr.isPowerSaveMode() ? STATUS_ENABLED : STATUS_DISABLED;

                if(queueMetricIfChanged(metric, KEY_SAVED_STATUS_POWER_SAVER_MODE)) {
                    shouldTransmit = true;
                }
            }
        }
        //endregion

        //region Data Saver status
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Data-saver status is read only on Android N or later.
            ConnectivityManager cm = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null) {
                metric.type = "restrict_background_status";

                int restrictBackgroundStatus = cm.getRestrictBackgroundStatus();
                String action = null;

                // A status outside these three leaves action null, and that check is skipped.
                switch (restrictBackgroundStatus) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        action = STATUS_DISABLED;
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        action = STATUS_ENABLED;
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                        action = STATUS_WHITELISTED;
                        break;
                }

                if(null != action) {
                    metric.action = action;

                    if(queueMetricIfChanged(metric, KEY_SAVED_STATUS_RESTRICT_BACKGROUND)) {
                        shouldTransmit = true;
                    }
                }
            }
        }
        //endregion

        if (shouldTransmit) {
            transmitQueuedItems();
        }
    }

    public void uploadMetric(MetricData metric, String metricsUrl) {
        // Queues the metric and, only if that succeeded, sends the queue at once instead of
        // waiting for a later transmit.
        if(queueMetric(metric, metricsUrl)) {
            transmitQueuedItems();
        }
    }
}
