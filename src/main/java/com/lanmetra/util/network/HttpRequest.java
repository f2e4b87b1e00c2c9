package com.lanmetra.util.network;

import java.util.List;

/**
 * Options of one request. useCache and useCaches are the same setting under two names; the
 * request is cached only when both are left true.
 */
public class HttpRequest {
    /**
     * The HTTP method; HttpFetchTask sets HEAD to get the status and headers only.
     */
    public String method = "GET";
    /**
     * When false, a redirect goes to onRedirect instead of being followed.
     */
    public boolean followRedirects = true;
    public boolean useCache = true;
    public boolean useCaches = true;
    public String contentType;
    public byte[] body;
    public List<HttpHeader> headers;
    /** Local cache key: the body of a successful GET is kept under it for offline reads. */
    public String cacheKey;
    /** Skips the conditional request and any cached copy. */
    public boolean bypassCache;
}
