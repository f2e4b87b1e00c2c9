/*
 * Reads the install referrer extra once per install: when utm_source matches a fixed value
 * case-insensitively and no referrer was dispatched before, it marks the referrer dispatched and
 * queues handlers decoded from utm_content. Every intent is then forwarded to the Google Analytics
 * CampaignTrackingReceiver, except when the app context is null, which returns before anything
 * else.
 */
package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.UrlQuerySanitizer;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class SapCampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (TheChurchApp.getAppContext() == null) return;

        String referrerString = intent.getStringExtra("referrer");
        if (referrerString != null) {

            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(String.format("?%s", referrerString));
            if (!FeedClient.wasInstallReferrerDispatched()) {
                String source = sanitizer.getValue("utm_source");
                if ("lanmetra".equalsIgnoreCase(source)) {
                    FeedClient.setInstallReferrerDispatched(true);
                    NavigationHandler.queueSapHandlers(NavigationHandler.getSapHandlersFromBase64String(sanitizer.getValue("utm_content")));
                }
            }
        }
        new com.google.android.gms.analytics.CampaignTrackingReceiver().onReceive(context, intent);
    }
}
