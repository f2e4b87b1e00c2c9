package com.lanmetra.util.network;

import com.lanmetra.util.HttpStatus;

import com.lanmetra.util.HttpStatusException;
import java.util.Map;

/**
 * The app's download callback. The downloader calls onResponse for each final response,
 * onNotModified for a 304 to a conditional request, onRedirect when redirects are not followed,
 * onError when no response came and onCancel. By default onResponse hands a success status to
 * onSuccess and any other status to onError.
 */
public abstract class DownloadCallback extends com.lanmetra.util.http.DownloadCallback {
    /**
     * Any status that HttpStatus.isSuccess rejects reaches onError as an HttpStatusException, and
     * its body is dropped; override to keep it.
     */
    public void onResponse(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache, boolean fromStaleCache) {
        if (HttpStatus.isSuccess(statusCode)) {
            onSuccess(data, statusCode, headers, fromCache, fromStaleCache);
        } else {
            onError(new HttpStatusException(statusCode));
        }
    }

    /**
     * Forwards to onFailure, so callbacks written against the http package's class still hear of
     * errors.
     */
    public void onError(Exception error) {
        onFailure(error);
    }

    public void onNotModified(byte[] data, Map<String, String> headers) {}

    public void onRedirect(String location) {}

    public void onCancel() {}
}
