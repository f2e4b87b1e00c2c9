package com.lanmetra.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.GeofenceTriggerData;
import com.lanmetra.thechurchapp.dataObjects.TriggerData;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the notifications that wait for a trigger, such as entering a geofence, in the no-backup
 * preferences under their identifier. Each refresh registers their geofences with Play services;
 * an entered geofence comes back through GeofenceBroadcastReceiver and GeofenceIntentService to
 * runAction, which shows the notification.
 */
public final class TriggerActionManager {
    /**
     * Must be the action that GeofenceBroadcastReceiver listens for, or entered geofences are
     * never delivered.
     */
    public static final String ACTION_RECEIVE_GEOFENCE = "com.lanmetra.thechurchapp.api.geofencing.ACTION_RECEIVE_GEOFENCE";

    private static final String PREFS_KEY = "pendingTriggerActions";

    /** Separates the action key from the trigger's index in a geofence request id. */
    private static final String REQUEST_ID_SEPARATOR = "#";

    private static TriggerActionManager instance;

    /** Action key to the notification's JSON. */
    private final Map<String, String> actions;

    private TriggerActionManager() {
        // An empty stored string makes Gson give null, hence the fallback to an empty map.
        Map<String, String> stored = new Gson().fromJson(TheChurchApp.getNoBackupPreferences().getString(PREFS_KEY, "{}"), new TypeToken<HashMap<String, String>>() {
        }.getType());
        actions = stored != null ? stored : new HashMap<String, String>();
    }

    public static synchronized TriggerActionManager getInstance() {
        if (instance == null) {
            instance = new TriggerActionManager();
        }
        return instance;
    }

    private static String keyOf(NotificationHandler handler) {
        // Without an identifier the key is the hash of the JSON. Identical notifications then
        // share one slot, and a changed notification is kept as a new one rather than replacing
        // the old.
        return handler.identifier != null ? handler.identifier : String.valueOf(StringUtils.hashOf(handler.toJson()));
    }

    public synchronized Set<String> getPendingActionKeys() {
        // A sorted copy, so refresh can walk it while add or remove change the map, in the same
        // order every time.
        return new java.util.TreeSet<>(actions.keySet());
    }

    public void add(NotificationHandler handler) {
        synchronized (this) {
            // Storing again under the same key replaces the earlier notification.
            actions.put(keyOf(handler), handler.toJson());
            save();
        }
        // refresh runs outside the lock. It locks again for each key through getAction and calls
        // Play services.
        refresh();
    }

    public void remove(NotificationHandler handler) {
        synchronized (this) {
            actions.remove(keyOf(handler));
            save();
        }
        refresh();
    }

    private void save() {
        // commit writes at once, so the kept actions are on disk before refresh registers them.
        TheChurchApp.getNoBackupPreferences().edit().putString(PREFS_KEY, new Gson().toJson(actions)).commit();
    }

    private synchronized NotificationHandler getAction(String key) {
        String json = actions.get(key);
        // JSON that no longer makes a NotificationHandler gives null, and that action is skipped.
        CommonHandler handler = json != null ? CommonHandler.CreateHandler(json) : null;
        return handler instanceof NotificationHandler ? (NotificationHandler) handler : null;
    }

    /**
     * Shows the notification of a triggered geofence (request id "key#index"); the action stays
     * kept, so entering again shows it again.
     */
    public void runAction(String requestId) {
        // The last separator is taken, since the index never holds one: "a#b#2" gives the key
        // "a#b". An id without a separator is the key as a whole.
        int separator = requestId.lastIndexOf(REQUEST_ID_SEPARATOR);
        NotificationHandler handler = getAction(separator < 0 ? requestId : requestId.substring(0, separator));
        if (handler != null) {
            // Without its triggers the notification is shown instead of being kept again.
            handler.triggers = null;
            // getAction parses the handler anew on every call, so clearing its triggers leaves the
            // kept JSON as it was.
            NavigationHandler.navigate(handler, TheChurchApp.getAppContext());
        }
    }

    private static PendingIntent getGeofencePendingIntent(Context context, int flags) {
        // The explicit package keeps the broadcast inside this app. Adding and removing must use
        // the same action, package and request code 0, or FLAG_NO_CREATE finds no intent.
        Intent intent = new Intent(ACTION_RECEIVE_GEOFENCE).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Registers the geofences of the kept actions again (they are lost when the device restarts or
     * location is turned off), once fine location is granted.
     */
    public void refresh() {
        // A request id is key#index. The index counts every trigger in the handler's list, not
        // only geofences, so it points straight back into triggers.
        List<Geofence> geofences = new ArrayList<>();
        for (String key : getPendingActionKeys()) {
            NotificationHandler handler = getAction(key);
            List<TriggerData> triggers = handler != null ? handler.triggers : null;
            for (int i = 0; triggers != null && i < triggers.size(); i++) {
                if (triggers.get(i) instanceof GeofenceTriggerData) {
                    GeofenceTriggerData trigger = (GeofenceTriggerData) triggers.get(i);
                    geofences.add(new Geofence.Builder()
                            .setRequestId(key + REQUEST_ID_SEPARATOR + i)
                            .setCircularRegion(trigger.latitude, trigger.longitude, trigger.radius)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                            .build());
                }
            }
        }

        Context context = TheChurchApp.getAppContext();
        GeofencingClient client = LocationServices.getGeofencingClient(context);
        // The PendingIntent exists once geofences have been added; they are replaced as a whole.
        PendingIntent added = getGeofencePendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (added != null) {
            // Removing comes first, so the geofences of removed actions go. It runs even when
            // nothing is added afterwards.
            client.removeGeofences(added);
        }
        // With no geofences nothing is added, so after the last remove none stay registered. When
        // ensurePermission gives false, nothing is registered until a later refresh.
        if (!geofences.isEmpty() && TheChurchApp.ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            client.addGeofences(new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(geofences)
                    .build(), getGeofencePendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }
}
