package com.lanmetra.thechurchapp.api;

import java.util.Map;

/**
 * Receives the result of FeedClient.loadFeed / loadCachedFeed.
 */
public interface FeedCallback {
    /**
     * The body, status and response headers of a load; cached is true when data is a kept copy and
     * not a fresh download.
     */
    void FeedLoaded(String data, int statusCode, Map<String, String> headers, boolean cached);

    void FeedLoadError(Exception e);

    /** The server answered 304: data is the copy kept from the last load (may be null). */
    void FeedNotModified(String data, Map<String, String> headers);
}
