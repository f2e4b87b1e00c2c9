// Stand-in for legacy Google Analytics' CampaignTrackingReceiver: no served artifact holds it and the analytics service isn't rebuilt; it records the install-referrer broadcasts it received.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static final List<Intent> receivedIntents = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        receivedIntents.add(intent);
    }

    /** The broadcasts received so far, in order. */
    public static List<Intent> getReceivedIntents() {
        return receivedIntents;
    }
}
