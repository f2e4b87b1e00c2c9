/*
 * Converts playlists to and from JSON with Gson, restricted to @Expose fields, and reads a legacy
 * XML form with the platform's pull parser. Both readers return null instead of throwing on bad
 * input. PlaylistLibrary, for one, replaces that null with an empty list. comparePlaylist relies
 * on PlaylistItem.matches, so two playlists are equal when their identifiers line up in order.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes playlists: JSON arrays of PlaylistItem, and the older XML form
 * &lt;playlist&gt;&lt;item title=".." subtitle=".." url=".." format="mp3" sapid=".." duration="s" position="ms"/&gt;...
 */
public class PlaylistUtil {
    /**
     * A new Gson is built on each call. Only exposed fields count, so the transient active-item
     * cache and sharingData are neither written nor read.
     */
    private static Gson gson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /** A null playlist is written as an empty one. */
    public static String playlistToJson(List<PlaylistItem> playlist) {
        return gson().toJson(playlist != null ? playlist : new ArrayList<PlaylistItem>());
    }

    /** Null for missing or bad JSON. */
    public static ArrayList<PlaylistItem> playlistFromJson(String json) {
        try {
            // The TypeToken carries the generic list type that fromJson needs. Gson's parse errors
            // are RuntimeExceptions, so malformed JSON ends here as null.
            return gson().fromJson(json, new TypeToken<ArrayList<PlaylistItem>>() {}.getType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Null for bad XML. */
    public static ArrayList<PlaylistItem> deserializePlaylistFromLegacyXML(String xml) {
        ArrayList<PlaylistItem> playlist = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // Only start tags named "item" produce entries, and all other events, including
            // nesting, are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                    continue;
                }
                PlaylistItem item = new PlaylistItem();
                item.title = parser.getAttributeValue(null, "title");
                item.subtitle = parser.getAttributeValue(null, "subtitle");
                String position = parser.getAttributeValue(null, "position");
                // Missing or empty gives 0. Non-numeric text throws, and the whole playlist then
                // comes back as null.
                item.lastPlayedPosition = StringUtils.hasText(position) ? Integer.parseInt(position) : 0;
                item.media = new MediaSet();
                MediaSet.MediaItem mediaItem = item.media.CreateMediaItem();
                // A missing url attribute makes new URL(null) throw MalformedURLException, which
                // also turns the whole result into null.
                mediaItem.url = new URL(parser.getAttributeValue(null, "url"));
                mediaItem.formatString = parser.getAttributeValue(null, "format");
                mediaItem.sapId = parser.getAttributeValue(null, "sapid");
                String duration = parser.getAttributeValue(null, "duration");
                // In seconds, as a float.
                mediaItem.duration = StringUtils.hasText(duration) ? Float.parseFloat(duration) : 0;
                item.media.add(mediaItem);
                playlist.add(item);
            }
        } catch (Exception e) {
            return null;
        }
        return playlist;
    }

    /** True when both lists hold matching items in the same order. */
    public static boolean comparePlaylist(List<PlaylistItem> first, List<PlaylistItem> second) {
        // A null on either side gives false, even when both are null.
        if (first == null || second == null || first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            // Compared pairwise by identifier, so the same items in a different order don't count
            // as equal.
            if (!first.get(index).matches(second.get(index))) {
                return false;
            }
        }
        return true;
    }
}
