package com.lanmetra.util;

import android.util.Log;

/**
 * Debug logging under a tag.
 */
public final class Logger {
    private Logger() {}

    public static void log(String tag, String message) {
        // Log.d throws on a null message, so null is logged as the text "null".
        Log.d(tag, message != null ? message : "null");
    }
}
