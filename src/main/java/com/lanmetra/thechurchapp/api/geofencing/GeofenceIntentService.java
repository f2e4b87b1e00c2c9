/*
 * Handles geofence work queued to this job service: it decodes the geofencing event from the
 * intent, drops missing or failed events and any transition other than entry, then runs the
 * trigger action for each triggering geofence by its request id.
 */
package com.lanmetra.thechurchapp.api.geofencing;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lanmetra.util.TriggerActionManager;

/**
 * Takes the geofence events that GeofenceBroadcastReceiver enqueues and runs the action of each
 * geofence entered (see TriggerActionManager).
 */
public class GeofenceIntentService extends JobIntentService {
    private static final String TAG = "GeofenceIntentService";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            // -1 is logged when no event could be decoded, since there is then no error code to
            // read.
            Log.e(TAG, "Geofence event error: " + (event != null ? event.getErrorCode() : -1));
            return;
        }
        // Exit and dwell transitions end here, so actions run only on entry.
        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) return;

        for (Geofence geofence : event.getTriggeringGeofences()) {
            TriggerActionManager.getInstance().runAction(geofence.getRequestId());
        }
    }
}
