/*
 * Static helpers for HTTP status ranges, a process-wide list of default headers, the sap deep-link
 * scheme, URL encoding and file URIs. The header list is shared state guarded by the class lock,
 * and readers only ever get a copy.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Pair;

import com.lanmetra.util.network.HttpHeader;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP status classes, the default headers sent with every request, and the app's own URIs.
 */
public final class HttpStatus {
    private HttpStatus() {}

    /** Scheme of the app's deep links: sap://handler?handler=..&url=.. and sap://actions?data=.. */
    public static final String SAP_SCHEME = "sap";
    public static final String SAP_ACTION_HOST = "actions";

    private static final List<HttpHeader> defaultHeaders = new ArrayList<>();

    /** A header of the same name is replaced. */
    public static synchronized void addDefaultHeader(HttpHeader header) {
        // Walks the list backwards so that removing an entry does not shift entries still to be
        // checked; names compare ignoring case, so adding "accept" replaces "Accept", and the new
        // header goes at the end.
        for (int i = defaultHeaders.size() - 1; i >= 0; i--) {
            if (defaultHeaders.get(i).getName().equalsIgnoreCase(header.getName())) defaultHeaders.remove(i);
        }
        defaultHeaders.add(header);
    }

    public static synchronized List<HttpHeader> getHeaders() {
        return new ArrayList<>(defaultHeaders);
    }

    public static boolean isSuccess(int status) { return status >= 200 && status < 300; }
    public static boolean isError(int status) { return status < 200 || status >= 400; }
    /**
     * Differs from !isSuccess only for 304, which is not a failure. For example, 302 counts as a
     * failure here, but isError says no because it is neither below 200 nor 400 or above.
     */
    public static boolean isFailure(int status) { return !isSuccess(status) && status != HttpURLConnection.HTTP_NOT_MODIFIED; }
    public static boolean isAuthFailure(int status) { return status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN; }

    public static boolean isSapUri(Uri uri) {
        return uri != null && SAP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isSapActionUri(Uri uri) {
        return isSapUri(uri) && SAP_ACTION_HOST.equalsIgnoreCase(uri.getHost());
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback, which returns
            // the input unencoded, is not reached in practice.
            return s;
        }
    }

    public static void addStatusInfo(List<Pair<String, String>> params) {
        // Iterates the copy that getHeaders returns, so entries are appended as name/value pairs
        // without holding the class lock.
        for (HttpHeader header : getHeaders()) {
            params.add(Pair.create(header.getName(), header.getValue()));
        }
    }

    /** The URL the player reads a downloaded file through: the file itself. */
    public static String getLocalUrl(String path) {
        return Uri.fromFile(new java.io.File(path)).toString();
    }
}
