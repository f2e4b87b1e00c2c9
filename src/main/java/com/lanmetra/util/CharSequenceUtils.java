/*
 * Null-tolerant helpers: the emptiness checks treat null and zero length alike, and toUri turns a
 * java.net URL into an Android Uri, passing null through.
 */
package com.lanmetra.util;

import android.net.Uri;

import java.net.URL;

public final class CharSequenceUtils {
    private CharSequenceUtils() {}

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return isEmpty(text);
    }

    public static Uri toUri(URL url) {
        return url != null ? Uri.parse(url.toString()) : null;
    }
}
