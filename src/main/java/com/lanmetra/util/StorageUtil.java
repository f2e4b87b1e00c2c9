/*
 * Reports whether the device has a connected network, and opens media packed into the app's assets
 * either as a file descriptor or as an asset URI.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.IOException;

/**
 * Connectivity, and media bundled with the app as assets.
 */
public final class StorageUtil {
    private StorageUtil() {}

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        Context context = TheChurchApp.getAppContext();
        // Without an application context or a connectivity service, the device counts as offline.
        ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        return isNetworkAvailable();
    }

    /** The descriptor of the bundled asset of that name, or null when there is none. */
    public static AssetFileDescriptor getAssetFileDescriptor(Context context, String name) {
        // Text holding "://" is refused before the asset manager is asked.
        if (context == null || StringUtils.isEmpty(name) || name.contains("://")) return null;
        try {
            // openFd throws IOException both for a missing asset and for one stored compressed in
            // the package; either way the caller gets null.
            return context.getAssets().openFd(name);
        } catch (IOException e) {
            return null;
        }
    }

    public static Uri getAssetUri(String name) {
        return Uri.parse("asset:///" + name);
    }
}
