/*
 * Handles a tapped push notification. When the intent carries a non-empty id, it builds an
 * "opened" notification_event metric and sends it via AsyncDataUploader. In every case it reuses
 * the intent, with its extras, to launch SplashActivity.
 */
package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.util.StringUtils;

public final class PushActivationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String pushId = intent.getStringExtra("id");
        if(StringUtils.isNotEmpty(pushId)) {
            MetricData metric = new MetricData();

            metric.type = "notification_event";
            metric.subtype = intent.getStringExtra("subtype");
            metric.action = "opened";
            metric.id = pushId;

            // A metrics_url extra overrides the URL, and uploadMetric falls back to the app
            // constant when it is empty.
            String metricsUrl = intent.getStringExtra("metrics_url");

            AsyncDataUploader.getInstance().uploadMetric(metric, metricsUrl);
        }

        Context appContext = TheChurchApp.getAppContext();
        intent.setClass(appContext, SplashActivity.class);
        // NEW_TASK is needed to start an activity from the application context, and setFlags
        // replaces any flags the intent already carried.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }
}
