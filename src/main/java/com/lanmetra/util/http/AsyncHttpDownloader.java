/*
 * Runs HTTP requests with HttpURLConnection on a shared thread pool and hands each result to the
 * callback through a main-thread Handler. download builds the header list on the caller's thread.
 * fetch then sends the request, reads the status, headers and body, updates LocalCache or a
 * destination file, and picks one delivery: not modified, redirect or plain response. Every
 * delivery goes through post, which checks the cancel flag only when it runs on the main thread. A
 * callback that also implements the network package's DownloadCallback gets the richer methods;
 * any other gets onSuccess or onFailure.
 */
package com.lanmetra.util.http;

import android.os.Handler;
import android.os.Looper;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.network.HttpHeader;
import com.lanmetra.util.network.HttpRequest;
import com.lanmetra.util.network.RequestCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client. A request runs on a background thread; its result reaches the callback
 * on the main thread. Every request carries the default headers (HttpStatus) and, when the root
 * app has a guest token and the request no Authorization, a Bearer header. A GET with a cache
 * key is kept in LocalCache with its ETag and asked again with If-None-Match: a 304 gives the
 * kept copy to onNotModified. A request for the content server (https://feeds.example/...) goes
 * to the address of the system property thechurchapp.feeds when it is set.
 */
public class AsyncHttpDownloader {
    private static final String FEEDS = "https://feeds.example";
    /**
     * Threads are made as needed and reused when idle, so concurrent downloads don't wait for each
     * other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Used for both connecting and reading, so a stalled server fails after 30 seconds at either
     * stage.
     */
    private static final int TIMEOUT_MS = 30000;

    private final DownloadCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public AsyncHttpDownloader(DownloadCallback callback) {
        this.callback = callback;
    }

    public void download(String url) {
        download(url, null, new HttpRequest());
    }

    /** With a destination file, the body of a success is also written to it. */
    public void download(final String url, final File destination, final HttpRequest request) {
        final HttpRequest options = request != null ? request : new HttpRequest();
        // Headers are gathered before the job is queued, so they reflect the defaults and
        // authorization at the time of the call.
        final List<HttpHeader> headers = requestHeaders(options);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(url, destination, options, headers);
                } catch (final Exception e) {
                    // An exception anywhere in fetch, such as a bad URL or a failed write to the
                    // destination, is delivered as a failure instead of a response.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback instanceof com.lanmetra.util.network.DownloadCallback) {
                                ((com.lanmetra.util.network.DownloadCallback) callback).onError(e);
                            } else {
                                callback.onFailure(e);
                            }
                        }
                    });
                }
            }
        });
    }

    /** Stops delivering: the callback hears onCancel instead of the result. */
    public void cancel() {
        cancelled = true;
    }

    /** Default headers, then the request's (replacing those of the same name), then the guest Bearer. */
    private static List<HttpHeader> requestHeaders(HttpRequest request) {
        Map<String, HttpHeader> byName = new java.util.LinkedHashMap<>();
        // Names are lower-cased as map keys, so a request header replaces a default whatever its
        // case; the replaced entry keeps the default's place in the order.
        for (HttpHeader h : HttpStatus.getHeaders()) byName.put(h.getName().toLowerCase(), h);
        if (request.headers != null) {
            for (HttpHeader h : request.headers) byName.put(h.getName().toLowerCase(), h);
        }
        return TheChurchApp.addAuthorizationHeader(new ArrayList<>(byName.values()));
    }

    private void fetch(String url, File destination, HttpRequest request, List<HttpHeader> headers) throws IOException {
        String method = request.method != null ? request.method : "GET";
        // Only a GET with a cache key is kept in or answered from LocalCache.
        boolean keep = "GET".equals(method) && request.cacheKey != null;
        boolean fresh = request.bypassCache || RequestCache.consumeInvalidation(url);

        // When the property is set, a content-server URL keeps its path and query and only the
        // base before them changes; when it is unset, the base stays the same and the URL is
        // unchanged.
        HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith(FEEDS + "/") ? System.getProperty("thechurchapp.feeds", FEEDS) + url.substring(FEEDS.length()) : url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(request.followRedirects);
        // The connection's own cache is off for forced refreshes and for kept requests, which rely
        // on LocalCache and the ETag instead.
        conn.setUseCaches(request.useCache && request.useCaches && !fresh && !keep);
        for (HttpHeader h : headers) conn.setRequestProperty(h.getName(), h.getValue());
        if (fresh) conn.setRequestProperty("Cache-Control", "no-cache");
        // A forced refresh sends no If-None-Match, so the server answers with the full body rather
        // than a 304.
        String etag = keep && !fresh ? LocalCache.getCachedEtag(request.cacheKey) : null;
        if (etag != null) conn.setRequestProperty("If-None-Match", etag);
        if (request.body != null) {
            // getOutputStream needs output enabled first, and it opens the connection.
            conn.setDoOutput(true);
            if (request.contentType != null) conn.setRequestProperty("Content-Type", request.contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.body);
            }
        }

        final int status = conn.getResponseCode();
        // Case-insensitive keys let later lookups of "ETag" and "Location" match however the
        // server spells them. The status line's null key is skipped, and only the first value of a
        // repeated header is kept.
        final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            if (e.getKey() != null && !e.getValue().isEmpty()) responseHeaders.put(e.getKey(), e.getValue().get(0));
        }
        // A HEAD or a 304 has no body to read, so body stays null.
        byte[] body = "HEAD".equals(method) || status == HttpURLConnection.HTTP_NOT_MODIFIED ? null : read(conn, status);
        conn.disconnect();

        // A 304 for a request that is not kept falls through and is delivered as a plain response
        // with a null body.
        if (status == HttpURLConnection.HTTP_NOT_MODIFIED && keep) {
            deliverNotModified(LocalCache.getCachedFile(request.cacheKey), responseHeaders);
            return;
        }
        if (HttpStatus.isSuccess(status)) {
            // The destination is written only for a success with a body, after the cache; a
            // failure here reaches the callback as an error.
            if (keep && body != null) LocalCache.store(request.cacheKey, body, responseHeaders.get("ETag"));
            if (destination != null && body != null) {
                try (FileOutputStream out = new FileOutputStream(destination)) {
                    out.write(body);
                }
            }
        }
        final String location = responseHeaders.get("Location");
        // Redirects are reported only when the connection was told not to follow them. Location is
        // resolved against the request URL, so "b" received for the path /feed/a becomes /feed/b.
        if (status >= 300 && status < 400 && status != HttpURLConnection.HTTP_NOT_MODIFIED && location != null && !request.followRedirects) {
            deliverRedirect(java.net.URI.create(url).resolve(location).toString());
            return;
        }
        deliverResponse(body, status, responseHeaders);
    }

    private static byte[] read(HttpURLConnection conn, int status) throws IOException {
        // Error statuses carry their body in the error stream, which may be null.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void deliverResponse(final byte[] body, final int status, final Map<String, String> headers) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback instanceof com.lanmetra.util.network.DownloadCallback) {
                    ((com.lanmetra.util.network.DownloadCallback) callback).onResponse(body, status, headers, false, false);
                } else {
                    callback.onSuccess(body, status, headers, false, false);
                }
            }
        });
    }

    private void deliverNotModified(final byte[] body, final Map<String, String> headers) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback instanceof com.lanmetra.util.network.DownloadCallback) {
                    ((com.lanmetra.util.network.DownloadCallback) callback).onNotModified(body, headers);
                } else {
                    callback.onSuccess(body, HttpURLConnection.HTTP_NOT_MODIFIED, headers, true, false);
                }
            }
        });
    }

    private void deliverRedirect(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                // A callback without the network interface hears nothing of a redirect.
                if (callback instanceof com.lanmetra.util.network.DownloadCallback) {
                    ((com.lanmetra.util.network.DownloadCallback) callback).onRedirect(location);
                }
            }
        });
    }

    private void post(final Runnable delivery) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Because the flag is read here, cancel also stops a result whose fetch has
                // already finished; it does not stop the fetch itself, which still updates the
                // cache and the destination.
                if (!cancelled) {
                    delivery.run();
                } else if (callback instanceof com.lanmetra.util.network.DownloadCallback) {
                    ((com.lanmetra.util.network.DownloadCallback) callback).onCancel();
                }
            }
        });
    }
}
