package com.lanmetra.util.network;

import java.util.HashSet;
import java.util.Set;

/**
 * URLs whose cached responses must not be used: the next request of each goes to the server.
 */
public final class RequestCache {
    private RequestCache() {}

    /**
     * Guarded by the class lock: every access is in a static synchronized method.
     */
    private static final Set<String> invalidated = new HashSet<>();

    public static synchronized void invalidate(String url) {
        // Null URLs are ignored; invalidating a URL twice still yields one invalidation.
        if (url != null) invalidated.add(url);
    }

    /** True once after invalidate(url). */
    public static synchronized boolean consumeInvalidation(String url) {
        return invalidated.remove(url);
    }
}
