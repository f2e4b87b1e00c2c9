package com.lanmetra.thechurchapp.handlers.playlist;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.TextUtil;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlists to and from their saved forms: JSON, and the older XML form
 * {@code <playlist><item><title/><subtitle/><media><url/><format/><sapid/><duration/></media>...</item></playlist>}.
 */
public final class PlaylistUtil {
    private PlaylistUtil() {
    }

    private static Gson gson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /** "null" for a null playlist. */
    public static String playlistToJson(List<PlaylistItem> playlist) {
        return gson().toJson(playlist);
    }

    /** Null for null or unreadable JSON. */
    public static ArrayList<PlaylistItem> playlistFromJson(String json) {
        if (json == null) return null;
        try {
            return gson().fromJson(json, new TypeToken<ArrayList<PlaylistItem>>() {}.getType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Null for unreadable XML. */
    public static ArrayList<PlaylistItem> deserializePlaylistFromLegacyXML(String xml) {
        final ArrayList<PlaylistItem> playlist = new ArrayList<>();
        RootElement root = new RootElement("playlist");
        Element item = root.getChild("item");
        item.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                PlaylistItem playlistItem = new PlaylistItem();
                playlistItem.media = new MediaSet();
                playlist.add(playlistItem);
            }
        });
        item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                last(playlist).title = body;
            }
        });
        item.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                last(playlist).subtitle = body;
            }
        });
        Element media = item.getChild("media");
        media.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                MediaSet set = last(playlist).media;
                set.add(set.CreateMediaItem());
            }
        });
        media.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                lastMedia(playlist).url = NetworkUtils.toUrl(body.trim());
            }
        });
        media.getChild("format").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                lastMedia(playlist).formatString = body.trim();
            }
        });
        media.getChild("sapid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                lastMedia(playlist).sapId = body.trim();
            }
        });
        media.getChild("duration").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                lastMedia(playlist).duration = TextUtil.parseInt(body.trim());
            }
        });
        try {
            Xml.parse(xml, root.getContentHandler());
        } catch (Exception e) {
            return null;
        }
        return playlist;
    }

    private static PlaylistItem last(List<PlaylistItem> playlist) {
        return playlist.get(playlist.size() - 1);
    }

    private static MediaSet.MediaItem lastMedia(List<PlaylistItem> playlist) {
        MediaSet set = last(playlist).media;
        return set.get(set.size() - 1);
    }

    /** Same length, and each item matches the one at its place. */
    public static boolean comparePlaylist(List<PlaylistItem> a, List<PlaylistItem> b) {
        if (a == null || b == null || a.size() != b.size()) return a == b;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) == null ? b.get(i) != null : !a.get(i).matches(b.get(i))) return false;
        }
        return true;
    }
}
