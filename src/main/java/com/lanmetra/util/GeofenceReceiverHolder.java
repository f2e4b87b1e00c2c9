package com.lanmetra.util;

import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

public final class GeofenceReceiverHolder {

    private static String TAG = "BroadcastReceive";
    public static final GeofenceReceiverHolder INSTANCE = new GeofenceReceiverHolder();

    private GeofenceReceiverHolder() {
    }

    public static final String getTag() {
        return TAG;
    }

    private Context registeredWith;

    public final void registerGeofenceReceiver() {
        // Once per application: each more receiver would run every geofence event again.
        if (registeredWith == TheChurchApp.getAppContext()) return;
        registeredWith = TheChurchApp.getAppContext();
        GeofenceBroadcastReceiver geofenceBroadcastReceiver = new GeofenceBroadcastReceiver();

        // The receiver is not exported, so only broadcasts from this app reach it.
        ContextCompat.registerReceiver(TheChurchApp.getAppContext(), geofenceBroadcastReceiver, new IntentFilter(TriggerActionManager.ACTION_RECEIVE_GEOFENCE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
