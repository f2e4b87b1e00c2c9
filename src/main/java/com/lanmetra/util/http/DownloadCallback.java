package com.lanmetra.util.http;

import java.util.Map;

/**
 * Result of a download: onSuccess for every HTTP response (check the status), onFailure when no
 * response came.
 */
public abstract class DownloadCallback {
    /**
     * Called for error statuses too, so check statusCode before using data.
     */
    public void onSuccess(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache, boolean fromStaleCache) {}

    public void onFailure(Exception error) {}
}
