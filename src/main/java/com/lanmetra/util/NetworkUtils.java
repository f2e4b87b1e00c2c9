package com.lanmetra.util;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

public final class NetworkUtils {
    private NetworkUtils() {}

    /**
     * True when the name is a network address (http or https).
     */
    public static boolean exists(String name) {
        // Only the form of the address is checked. No network lookup is made.
        return isValidUrl(name);
    }

    /**
     * Null for null or malformed input.
     */
    public static URL toUrl(String url) {
        if (url == null) return null;
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static boolean isValidUrl(String url) {
        URL parsed = toUrl(url);
        return parsed != null && ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()));
    }

    /**
     * A scheme-less address ("www.example.org/x") gets https.
     */
    public static Uri prepareUri(Uri uri) {
        if (uri == null || uri.getScheme() != null) return uri;
        return Uri.parse("https://" + uri.toString().replaceFirst("^/+", ""));
    }
}
