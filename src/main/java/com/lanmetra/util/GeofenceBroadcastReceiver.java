/*
 * Handles geofence broadcasts by recording an analytics event, logging, and passing the intent
 * unchanged to the geofence job service, so the work runs outside the receiver's onReceive.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.lanmetra.thechurchapp.api.geofencing.GeofenceIntentService;

public final class GeofenceBroadcastReceiver extends BroadcastReceiver {
    GeofenceBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsTracker.INSTANCE.trackEvent("geofence_broadcast_receive", null);
        String tag = GeofenceReceiverHolder.getTag();
        String message = String.format("%s started", tag);
        Log.d(tag, message);
        ComponentName serviceComponent = new ComponentName(context.getPackageName(), GeofenceIntentService.class.getName());
        // JobIntentService needs the same job id, here 1, for every enqueue to this service.
        JobIntentService.enqueueWork(context, serviceComponent, 1, intent);
        // RESULT_OK is set only for ordered broadcasts, where a result can be returned.
        if (this.isOrderedBroadcast()) {
            // Only an ordered broadcast can carry a result code back.
            this.setResultCode(Activity.RESULT_OK);
        }

    }
}
