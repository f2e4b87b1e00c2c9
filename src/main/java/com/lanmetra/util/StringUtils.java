/*
 * Null-tolerant checks and conversions for text, collections, URIs, URLs, JSON members and dates;
 * every parser returns null instead of throwing, and it logs a warning under the caller's tag when
 * text is present but unusable.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Null-safe string, collection and URL helpers. The tag argument names the caller in the log
 * when a value cannot be parsed.
 */
public final class StringUtils {
    private StringUtils() {}

    /**
     * Tried in order. SimpleDateFormat.parse accepts a matching prefix and ignores the rest, so
     * the date-only pattern must come last, or it would accept full timestamps and drop their
     * time.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"
    };

    public static boolean isEmpty(String s) { return s == null || s.length() == 0; }
    public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
    public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isNotEmpty(Collection<?> c) { return !isEmpty(c); }
    public static boolean isNullOrEmpty(String s) { return isEmpty(s); }
    public static boolean hasItems(Collection<?> c) { return !isEmpty(c); }

    /** True when the text holds more than white space. */
    public static boolean hasText(String s) { return s != null && s.trim().length() > 0; }

    /**
     * Uri.EMPTY and a URI whose text is empty both count as unset.
     */
    public static boolean hasValue(Uri uri) { return uri != null && !Uri.EMPTY.equals(uri) && uri.toString().length() > 0; }
    public static boolean isSet(Uri uri) { return hasValue(uri); }

    public static int hashOf(String s) { return s != null ? s.hashCode() : 0; }

    public static String valueOrDefault(String value, String defaultValue) { return isNotEmpty(value) ? value : defaultValue; }

    public static boolean looksLikeXml(String s) { return s != null && s.trim().startsWith("<"); }

    /** The member as a string, or null when it is missing, null or not a primitive. */
    public static String getString(JsonObject json, String name) {
        if (json == null || name == null) return null;
        JsonElement e = json.get(name);
        // A JSON null, an object or an array member gives null; a number such as 3 comes back as
        // "3".
        return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
    }

    public static String getStringMember(JsonObject json, String name) { return getString(json, name); }

    public static Uri parseUri(String tag, String s) {
        if (!hasText(s)) return null;
        Uri uri = Uri.parse(s.trim());
        // Uri.parse never rejects text, so a missing scheme is the test: "page.html" has none and
        // gives null.
        if (uri.getScheme() == null) {
            Log.w(tag, "Not a URI: " + s);
            return null;
        }
        return uri;
    }

    public static URL parseUrl(String tag, String s) {
        if (!hasText(s)) return null;
        try {
            return new URL(s.trim());
        } catch (MalformedURLException e) {
            Log.w(tag, "Not a URL: " + s);
            return null;
        }
    }

    public static URL toUrl(String tag, String s) { return parseUrl(tag, s); }

    /** Trimmed text, with runs of white space made one space; null stays null. */
    public static String sanitize(String tag, String s) {
        // Every run of spaces, tabs or line breaks becomes one space, so text spread over several
        // lines reads as one line.
        return s != null ? s.trim().replaceAll("\\s+", " ") : null;
    }

    /** Like sanitize, with markup removed and entities decoded. */
    @SuppressWarnings("deprecation")
    public static String cleanText(String tag, String s) {
        if (s == null) return null;
        // The line breaks that Html.fromHtml puts between block elements are folded into single
        // spaces by sanitize.
        return sanitize(tag, Html.fromHtml(s).toString());
    }

    public static Date parseDate(String tag, String s) {
        if (!hasText(s)) return null;
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter is made for each attempt, as SimpleDateFormat keeps state while
                // parsing and cannot be shared across threads; Locale.US keeps English day and
                // month names parseable on any device. An IllegalArgumentException from a pattern
                // counts as a failed parse.
                return new SimpleDateFormat(format, Locale.US).parse(s.trim());
            } catch (ParseException | IllegalArgumentException e) {
                // try the next format
            }
        }
        Log.w(tag, "Not a date: " + s);
        return null;
    }
}
