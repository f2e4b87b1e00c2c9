/*
 * Holds the media files of one playlist item as a list that Gson reads and writes through @Expose
 * fields only. Each item reports its format by matching its format string to the enum, and whether
 * it can be saved as a file. A static helper maps a MIME type to the format string the items
 * carry.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The media files of one playlist item (the audio and the video form of it), as JSON
 * [{"url":..,"format":"mp3","sapid":..,"duration":seconds,"images":..}, ...].
 */
public class MediaSet extends ArrayList<MediaSet.MediaItem> {
    public enum MediaFormat { MP3, MP4, M4A, M3U8, UNKNOWN }

    public transient MediaPreferenceDelegate preferenceDelegate;

    public static class MediaItem {
        @Expose public URL url;
        @Expose @SerializedName("format") public String formatString;
        @Expose @SerializedName("sapid") public String sapId;
        /** Seconds. */
        @Expose public float duration;
        @Expose public ImageSet images;

        public MediaFormat getFormat() {
            if (formatString == null) return MediaFormat.UNKNOWN;
            try {
                // Upper-casing with Locale.US makes the match independent of the device's locale,
                // so "mp3" gives MP3. A string such as "ogg" names no constant, so valueOf throws
                // and the result is UNKNOWN.
                return MediaFormat.valueOf(formatString.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return MediaFormat.UNKNOWN;
            }
        }

        /** A stream (m3u8) can't be saved as a file. */
        public boolean isDownloadable() {
            // For example, an m3u8 item with a URL gives false and an mp3 item with a null URL
            // gives false. An item of UNKNOWN format with a URL gives true.
            return url != null && getFormat() != MediaFormat.M3U8;
        }
    }

    public MediaItem CreateMediaItem() {
        return new MediaItem();
    }

    private static Gson gson() {
        // Builds a new Gson on each call, and only @Expose fields are read or written.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    public String toJson() {
        return gson().toJson(this);
    }

    /** Null for null or bad JSON. */
    public static MediaSet fromJson(String json) {
        if (json == null) return null;
        try {
            // Any parse failure, such as malformed JSON or a value of the wrong shape, is caught
            // and gives null, the same as the JSON literal null.
            return gson().fromJson(json, MediaSet.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String resolveFormatOfMimeType(String mimeType) {
        if (mimeType == null) return null;
        String mime = mimeType.toLowerCase(Locale.US);
        // Checked first, so any type containing "mpegurl" maps to m3u8, matched without regard to
        // case. Every video/ type counts as mp4. Others, such as "audio/ogg" or "image/png", give
        // null.
        if (mime.contains("mpegurl")) return "m3u8";
        if (mime.equals("audio/mpeg") || mime.equals("audio/mp3")) return "mp3";
        if (mime.equals("audio/mp4") || mime.equals("audio/x-m4a")) return "m4a";
        if (mime.startsWith("video/")) return "mp4";
        return null;
    }
}
