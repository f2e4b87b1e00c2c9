/*
 * Tracks per-app push registration and obtains and uploads the Firebase token. A static map from
 * app key to Boolean is stored as JSON in no-backup preferences; every read or write reloads it
 * first, moving it out of the default preferences when it is still found there. registerForPush
 * marks the app registered, fetches the token off the main thread, saves it in default preferences
 * and uploads it for the app and, for a container root app, the root too. Upload responses may
 * carry table data whose navigation items are then dispatched, and failures are reported to
 * analytics.
 */
package com.lanmetra.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.network.DownloadCallback;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PushUtil {
    /**
     * In-memory copy of the registry; loadRegistry replaces it only when stored JSON exists,
     * otherwise the current map is kept.
     */
    private static HashMap<String, Boolean> registry = new HashMap<>();

    public static String getDeviceToken() {
        SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();
        // Null until a registration has received a token at least once.
        return defaultPrefs.getString("PushDeviceToken", null);
    }

     private static void saveRegistry() {
        Gson gson = gsonBuilder().create();
        // The whole map is written each time, replacing the previous JSON; commit makes the write
        // synchronous.
        String json = gson.toJson(registry, registryType());

        SharedPreferences prefs = TheChurchApp.getNoBackupPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pushNotificationAppKeyRegistry", json);
        editor.commit();
    }

    private static Type registryType() {
        // The TypeToken keeps the generic key and value types that Gson would otherwise lose to
        // erasure.
        return new TypeToken<HashMap<String, Boolean>>() {
        }.getType();
    }

    private static GsonBuilder gsonBuilder() {
        // The InstanceCreator makes Gson build a plain HashMap for this type.
        return new GsonBuilder().registerTypeAdapter(registryType(), new InstanceCreator<HashMap<String, Boolean>>() {
            @Override
            public HashMap<String, Boolean> createInstance(Type type) {
                return new HashMap<>();
            }
        });
    }

    private static void loadRegistry() {
        SharedPreferences prefs = TheChurchApp.getNoBackupPreferences();
        SharedPreferences defaultPrefs = TheChurchApp.getDefaultPreferences();
        String oldKey = "pushNotificationAppKeyRegistry";
        // Moves the registry to the no-backup preferences once; afterwards the default preferences
        // no longer hold the key.
        if (defaultPrefs.contains(oldKey)) {
            //move the registry from the default preferences to the no-backup ones
            String oldJson = defaultPrefs.getString(oldKey, null);
            prefs.edit().putString(oldKey, oldJson).commit();
            defaultPrefs.edit().remove(oldKey).commit();
        }
        String json = prefs.getString("pushNotificationAppKeyRegistry", null);
        // With nothing stored, the in-memory map is left unchanged.
        if (json == null) return;

        Gson gson = gsonBuilder().create();
        registry = gson.fromJson(json, registryType());
    }

    public static void promptForPush(AppHandler app) {

        // No prompt or registration happens while the root instance has an active showcase, for a
        // null app, or for an app without push support.
        if (ApplicationInstance.getRootInstance().activeShowcaseHandler != null || app == null) {
            return;
        }

        if (!app.supportsPushNotifications()) {
            return;
        }

        setRegistered(app, true);

        if (!PushUtil.isPushEnabled(app)) {
            if (PushUtil.getRegistration(app) == null) {
                setRegistered(app, false);
                app.dispatchPromptForPushNotification();
            }
        } else {
            PushUtil.registerForPush(app);
        }
    }

    private static void setRegistered(AppHandler app, boolean registered) {
        // A null app or key is ignored; the registry is reloaded before the put so stored entries
        // aren't overwritten with a stale copy.
        if (app != null && app.appKey != null) {
            loadRegistry();
            registry.put(app.appKey, new Boolean(registered));
            saveRegistry();
        }
    }

    /**
     * Null means never recorded or removed by unregister, which isPushEnabled treats like false.
     */
    public static Boolean getRegistration(AppHandler app) {
        if (app != null && app.appKey != null) {
            loadRegistry();
            return registry.get(app.appKey);
        }

        return null;
    }

    public static void uploadTokenForApp(AppHandler app, String token) {
        uploadToken(app, token);

        final ApplicationInstance ai = ApplicationInstance.getRootInstance();
        // The root is uploaded too only when it is a container app and a different object from
        // app, compared by reference.
        if (ai.isContainerApp() && app != ai) {
            uploadToken(ai, token);
        }
    }

    private static void uploadToken(final AppHandler app, final String token) {

        // Apps without a push token URL are skipped.
        if (app == null || app.getPushTokenUrl() == null) {
            return;
        }

        final String suiid = AppUtil.getUserInstallId();
        // The request is the app's push token URL with token and suiid added as query parameters,
        // so base U gives "U?token=T&suiid=S".
        final String url = String.format("%s?token=%s&suiid=%s", app.getPushTokenUrl(), token, suiid);
        DownloadCallback downloadCallback = new DownloadCallback() {
            @Override
            public void onError(Exception e) {
                PushUtil.reportEndpointError(url, null, 0, e);
            }

            @Override
            public void onResponse(byte[] bytes, int statusCode, Map<String, String> map, boolean fromCache, boolean fromStaleCache) {
                // Error statuses go to analytics; only a 200 whose body parses as table JSON
                // dispatches navigation items, and other successful statuses are ignored.
                if (HttpStatus.isError(statusCode)) {
                    PushUtil.reportEndpointError(url, bytes, statusCode, null);
                } else {
                    TableHandler newData = new TableHandler();
                    if (statusCode == HttpURLConnection.HTTP_OK && bytes != null && newData.parseJson(new String(bytes))) {
                        newData.dispatchNavigationItems();
                    }
                }
            }
        };

        ServiceRegistry.createDownloader(downloadCallback).download(url);
    }

    /**
     * The description is the exception message, else the response body, else the status code in
     * decimal. With no exception, a null body and 404, it is "404"; transport errors pass 0, so a
     * message-less exception gives "0".
     */
    public static void reportEndpointError(final String url, byte[] bytes, final int statusCode, Exception e) {
        String description = null;
        if (e != null) {
            description = e.getLocalizedMessage();
        }
        if (description == null && bytes != null) {
            description = new String(bytes);
        }
        if (description == null) {
            description = String.format(Locale.US, "%d", statusCode);
        }
        final String dispDescription = description;

        // The double-brace initializer builds the event properties as an anonymous HashMap
        // subclass.
        AnalyticsTracker.INSTANCE.trackEvent( "platform_endpoints_error" , new HashMap<String, Object>() {{
            put("error_code", 	statusCode);
            put("error_description",	dispDescription);
            put("url",		url);
        }});
    }

    public static void registerForPush(final AppHandler app) {

        if (app == null || !app.supportsPushNotifications()) {
            return;
        }

        // The flag is set before any token request, so it stays true even if the fetch later
        // fails.
        setRegistered(app, true); //mark this app as registered

        // The background task only starts the Firebase request; the listeners run when that task
        // completes.
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try
                {
                    Log.d("PushUtil", "Trying to register for push notifications");

                    FirebaseApp sapApp = TheChurchApp.getSapFirebaseApp();
                    // Without the Firebase app instance registration stops after logging.
                    if (sapApp != null)
                    {

                        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance(sapApp);
                        Task<InstanceIdResult> idTask = instanceId.getInstanceId();

                        idTask.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                String token = instanceIdResult.getToken();
                                if (token != null) {
                                    Log.d("PushUtil", "Got token=" + token);

                                    // The token is saved before uploading, so getDeviceToken
                                    // returns it even when the upload fails.
                                    SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("PushDeviceToken", token);
                                    editor.commit();

                                    uploadTokenForApp(app, token);
                                } else {
                                    Log.e("PushUtil", "Unable to register for push notifications yet: Device token unavailable");
                                }
                            }
                        });

                        idTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e("PushUtil", "Unable to register for push notifications: " + e.getLocalizedMessage());
                            }
                        });

                    }
                    else {
                        Log.e("PushUtil", "Failed to register for push notifications: Unable to initialize FCM");
                    }
                }

                catch (Exception ex){
                    Log.e("PushUtil", "Failed to register for push notifications: "+ ex.getMessage());
                }

                return null;
            }
        };

        at.execute();
    }

    public static void unregister(AppHandler app) {

        if(app == null || app.appKey == null) {
            return;
        }

        loadRegistry();
        // Removing the key makes getRegistration return null rather than false for this app.
        registry.remove(app.appKey);
        saveRegistry();
    }

    public static boolean isPushEnabled(AppHandler app) {

        Boolean registered = getRegistration(app);
        // A missing entry counts as disabled.
        if(registered != null) {
            return registered.booleanValue();
        }

        return false;
    }
}
