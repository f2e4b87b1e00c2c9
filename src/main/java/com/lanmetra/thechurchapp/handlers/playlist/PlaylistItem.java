/*
 * Models one playlist entry whose exposed fields Gson reads and writes, and picks the audio or
 * video form from among its media items. getActiveMediaItem looks up and caches the form that the
 * shared PlaybackController asks for. The url, sap id, format, image and cast helpers all read
 * through that cache, so a change of form applies only after resetActiveMediaItem clears it.
 * getIdentifier gives a key that is the same for both forms, and matching, saved per-item state
 * and the library lookups all use it. The library's download worker writes the download fields,
 * and getAudioSource reads them to prefer a local file over the network url.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.SharedPreferences;

import com.google.android.gms.cast.MediaMetadata;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.cast.CastManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One entry of a playlist: its texts, the audio and video forms of its media, where it was left
 * off and, once downloaded, its local file. JSON:
 * {"title":..,"subtitle":..,"media":[MediaSet],"broadcast":{"status":"live"},"lastPlayedPosition":ms}.
 */
public class PlaylistItem {
    /**
     * A freshly parsed item is UNKNOWN and clearOfflineData makes it ONLINE_FILE. The library
     * moves a download from PENDING to IN_PROGRESS to COMPLETE, and sets it back to PENDING when
     * it fails.
     */
    public enum DownloadState { UNKNOWN, ONLINE_FILE, DOWNLOAD_PENDING, DOWNLOAD_IN_PROGRESS, DOWNLOAD_COMPLETE }

    @Expose public String title;
    @Expose public String subtitle;
    @Expose public MediaSet media;
    @Expose public JsonElement broadcast;
    /**
     * In milliseconds. Zero also marks a finished download as new in isNew, and cast starts the
     * receiver from this offset.
     */
    @Expose public int lastPlayedPosition;
    @Expose @SerializedName("playTracking") public PlayTrackingData playTrackingData;
    @Expose public String downloadedFilePath;
    @Expose public DownloadState downloadState = DownloadState.UNKNOWN;
    /**
     * Taken from the response's content length, which is -1 when the server doesn't send one, so
     * the progress text checks it is positive before dividing.
     */
    @Expose public long downloadTotalBytes;
    @Expose public long downloadBytesComplete;
    public SharingData sharingData;

    /**
     * Transient and not exposed, so it is never saved. A null lookup result is not cached either,
     * so an item without the requested form searches again on each call.
     */
    private transient MediaSet.MediaItem activeMediaItem;

    /** An m3u8 stream or an unknown format serves as both forms; mp4 is video, the rest audio. */
    private static boolean isVideo(MediaSet.MediaItem item, boolean video) {
        // Worked cases: MP4 asked as video gives true, MP3 asked as video gives (false == true),
        // which is false, and M3U8 gives true either way.
        MediaSet.MediaFormat format = item.getFormat();
        return format == MediaSet.MediaFormat.M3U8 || format == MediaSet.MediaFormat.UNKNOWN
                || (format == MediaSet.MediaFormat.MP4) == video;
    }

    /**
     * Returns the first non-null item in the set's iteration order that suits the form, or null
     * when media is null or nothing suits.
     */
    private MediaSet.MediaItem findMediaItem(boolean video) {
        if (media != null) {
            for (MediaSet.MediaItem item : media) {
                if (item != null && isVideo(item, video)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The media item of the form the player asks for (audio or video), or null if the item has none. */
    public MediaSet.MediaItem getActiveMediaItem() {
        if (activeMediaItem == null) {
            activeMediaItem = findMediaItem(PlaybackController.getInstance().requestsVideo);
        }
        return activeMediaItem;
    }

    public void resetActiveMediaItem() {
        activeMediaItem = null;
    }

    public MediaSet.MediaItem getAudioMediaItem() {
        return findMediaItem(false);
    }

    public MediaSet.MediaItem getVideoMediaItem() {
        return findMediaItem(true);
    }

    public MediaSet.MediaFormat getActiveMediaItemFormat() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return item != null ? item.getFormat() : null;
    }

    public String getActiveMediaItemUrlString() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return item != null && item.url != null ? item.url.toString() : null;
    }

    public String getActiveMediaItemSapId() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return item != null ? item.sapId : null;
    }

    /**
     * When the active form has no images, the first media item's images are used instead. The spec
     * closest to 512 by 512 is then chosen.
     */
    private ImageSet.ImageSpec getImage() {
        MediaSet.MediaItem item = getActiveMediaItem();
        if (item == null || item.images == null) {
            item = media != null && !media.isEmpty() ? media.get(0) : null;
        }
        return item != null && item.images != null ? item.images.getOptimalImageSpec(512, 512, null) : null;
    }

    public String getActiveColorHex() {
        ImageSet.ImageSpec image = getImage();
        return image != null ? image.color : null;
    }

    public String getAlbumArtUrl() {
        ImageSet.ImageSpec image = getImage();
        return image != null && image.url != null ? image.url.toString() : null;
    }

    /**
     * Gives the same value as getAlbumArtUrl.
     */
    public String getAlbumArtSource() {
        return getAlbumArtUrl();
    }

    public String getSubtitle() {
        return subtitle;
    }

    /** The same for the audio and the video form: the sap id, else the url, of the first media item. */
    public String getIdentifier() {
        // Examples: a first item with sap id "abc" gives "abc". Without a sap id it gives the
        // url's text, which is the string "null" when the url is null too. An item with no media
        // gives its title, which may itself be null.
        MediaSet.MediaItem first = media != null && !media.isEmpty() ? media.get(0) : null;
        if (first == null) {
            return title;
        }
        return first.sapId != null ? first.sapId : String.valueOf(first.url);
    }

    public boolean matches(PlaylistItem other) {
        // Because getIdentifier ignores the form, the audio and video copies of one entry match
        // each other.
        return other != null && FormatUtil.equalsNullable(getIdentifier(), other.getIdentifier());
    }

    public boolean isDownloadComplete() {
        // All three must hold: the state, a recorded path, and the file still on disk. A deleted
        // file therefore makes this false even though the state says complete.
        return downloadState == DownloadState.DOWNLOAD_COMPLETE && downloadedFilePath != null
                && new File(downloadedFilePath).exists();
    }

    /** A download that has not been played yet. */
    public boolean isNew() {
        return downloadState == DownloadState.DOWNLOAD_COMPLETE && lastPlayedPosition == 0;
    }

    public void clearOfflineData() {
        downloadedFilePath = null;
        // Sets ONLINE_FILE rather than UNKNOWN, so resolveDownloadState and isNew treat the item
        // as plainly online.
        downloadState = DownloadState.ONLINE_FILE;
        downloadBytesComplete = 0;
        downloadTotalBytes = 0;
    }

    /** The local file of a finished download, else the audio url. */
    public String getAudioSource() {
        // A finished download with its file present wins over the network url, so offline playback
        // uses the local copy.
        if (isDownloadComplete()) {
            return downloadedFilePath;
        }
        URL url = getAudioUrl();
        return url != null ? url.toString() : null;
    }

    public URL getAudioUrl() {
        MediaSet.MediaItem item = getAudioMediaItem();
        return item != null ? item.url : null;
    }

    public List<String> getTextArray() {
        ArrayList<String> texts = new ArrayList<>();
        if (title != null) texts.add(title);
        if (subtitle != null) texts.add(subtitle);
        return texts;
    }

    public ArrayList<String> getTextArrayForCurrentState() {
        // The cast holds because getTextArray builds an ArrayList.
        return (ArrayList<String>) getTextArray();
    }

    /** The download progress while downloading, else the duration of the audio form. */
    public String getDurationTextForCurrentState() {
        if (downloadState == DownloadState.DOWNLOAD_PENDING || downloadState == DownloadState.DOWNLOAD_IN_PROGRESS) {
            // Example: 2,500,000 of 10,000,000 bytes gives 100 × 2,500,000 / 10,000,000 = 25,
            // shown as "25%". Multiplying before dividing in long arithmetic keeps the percentage
            // from truncating to 0. An unknown total of -1 or 0 shows "0%".
            return downloadTotalBytes > 0 ? (100 * downloadBytesComplete / downloadTotalBytes) + "%" : "0%";
        }
        MediaSet.MediaItem item = getAudioMediaItem();
        // The duration is in seconds and is converted to milliseconds, so 90.5 s becomes 90500. A
        // duration of zero or less gives null.
        return item != null && item.duration > 0 ? FormatUtil.formatDuration((int) (item.duration * 1000), true) : null;
    }

    /** Loads this item on the cast receiver, at its last position. */
    public void cast() {
        // The media type follows the player's requested form, the same flag that chose the cached
        // active item. With no active item, the url and sap id are null as well.
        boolean video = PlaybackController.getInstance().requestsVideo;
        MediaSet.MediaItem item = getActiveMediaItem();
        CastManager.castMedia(getActiveMediaItemUrlString(),
                CastManager.buildMediaInfo(video ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK, getActiveMediaItemSapId(), title, subtitle, media,
                        item != null ? item.images : null, playTrackingData, sharingData),
                PlaybackController.getInstance().playWhenReady, lastPlayedPosition);
    }

    private String getStateKey() {
        return "playlist_item_state_" + getIdentifier();
    }

    /** The position, duration and tracking saved for this item, or null. */
    public PlaylistItem getSavedState() {
        // saveState stores the item as a one-element JSON array, so the first element of the
        // parsed list is the saved copy. Missing or unreadable JSON gives null.
        String json = TheChurchApp.getPlaylistPreferences().getString(getStateKey(), null);
        ArrayList<PlaylistItem> saved = json != null ? PlaylistUtil.playlistFromJson(json) : null;
        return saved != null && !saved.isEmpty() ? saved.get(0) : null;
    }

    public void saveState() {
        SharedPreferences.Editor editor = TheChurchApp.getPlaylistPreferences().edit();
        // Every exposed field is written, not just the position, under a key built from the
        // identifier.
        editor.putString(getStateKey(), PlaylistUtil.playlistToJson(Collections.singletonList(this)));
        editor.apply();
    }

    public void removeSavedState() {
        TheChurchApp.getPlaylistPreferences().edit().remove(getStateKey()).apply();
    }
}
