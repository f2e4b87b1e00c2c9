package com.lanmetra.thechurchapp.handlers.playlist;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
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
 * One entry of a playlist: its texts, its media (an audio and a video form), where it was left
 * off, and its download in the playlist library. The active media item is the form that the
 * player requests (video or audio).
 */
public class PlaylistItem {
    public enum DownloadState { UNKNOWN, ONLINE_FILE, DOWNLOAD_PENDING, DOWNLOAD_IN_PROGRESS, DOWNLOAD_COMPLETE }

    private static final int ALBUM_ART_SIZE = 512;

    @Expose public String title;
    @Expose public String subtitle;
    @Expose public MediaSet media;
    /** A live broadcast's data (it has a "status"); null for recorded media. */
    @Expose public JsonElement broadcast;
    /** Milliseconds. */
    @Expose public int lastPlayedPosition;
    @Expose public PlayTrackingData playTrackingData;
    @Expose public SharingData sharingData;
    @Expose public String downloadedFilePath;
    @Expose public DownloadState downloadState = DownloadState.UNKNOWN;
    @Expose public long downloadTotalBytes;
    @Expose public long downloadBytesComplete;

    private transient MediaSet.MediaItem activeMediaItem;

    private static boolean isVideo(MediaSet.MediaItem item) {
        return item.getFormat() == MediaSet.MediaFormat.MP4 || item.getFormat() == MediaSet.MediaFormat.M3U8;
    }

    private MediaSet.MediaItem firstMediaItem(boolean video) {
        if (media != null) {
            for (MediaSet.MediaItem item : media) {
                if (item != null && isVideo(item) == video) return item;
            }
        }
        return null;
    }

    public MediaSet.MediaItem getAudioMediaItem() {
        return firstMediaItem(false);
    }

    public MediaSet.MediaItem getVideoMediaItem() {
        return firstMediaItem(true);
    }

    /** The form the player requests; null when the item has none in that form. */
    public MediaSet.MediaItem getActiveMediaItem() {
        if (activeMediaItem == null) {
            activeMediaItem = PlaybackController.getInstance().requestsVideo ? getVideoMediaItem() : getAudioMediaItem();
        }
        return activeMediaItem;
    }

    /** Chooses the active form again (after the requested form changed). */
    public void resetActiveMediaItem() {
        activeMediaItem = null;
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

    private ImageSet getImages() {
        MediaSet.MediaItem item = getActiveMediaItem();
        if (item == null || item.images == null) item = getAudioMediaItem();
        if (item == null || item.images == null) item = getVideoMediaItem();
        return item != null ? item.images : null;
    }

    public String getActiveColorHex() {
        ImageSet images = getImages();
        ImageSet.ImageSpec spec = images != null ? images.getOptimalImageSpec(ALBUM_ART_SIZE, ALBUM_ART_SIZE, null) : null;
        return spec != null ? spec.color : null;
    }

    public String getAlbumArtUrl() {
        ImageSet images = getImages();
        return images != null ? images.getOptimalUrlString(ALBUM_ART_SIZE, ALBUM_ART_SIZE, null) : null;
    }

    public String getAlbumArtSource() {
        return getAlbumArtUrl();
    }

    public String getSubtitle() {
        return subtitle;
    }

    /** The audio form's id (or URL), which stays the same whichever form is active. */
    public String getIdentifier() {
        MediaSet.MediaItem item = getAudioMediaItem();
        if (item == null) item = getVideoMediaItem();
        if (item == null) return title;
        return item.sapId != null ? item.sapId : item.url != null ? item.url.toString() : title;
    }

    public boolean matches(PlaylistItem other) {
        return other != null && FormatUtil.equalsNullable(getIdentifier(), other.getIdentifier());
    }

    private String savedStateKey() {
        return "item_" + getIdentifier();
    }

    /** The copy of this item saved when it was last played, or null. */
    public PlaylistItem getSavedState() {
        List<PlaylistItem> saved = PlaylistUtil.playlistFromJson(
                TheChurchApp.getPlaylistPreferences().getString(savedStateKey(), null));
        return saved != null && !saved.isEmpty() ? saved.get(0) : null;
    }

    public void saveState() {
        TheChurchApp.getPlaylistPreferences().edit()
                .putString(savedStateKey(), PlaylistUtil.playlistToJson(Collections.singletonList(this))).apply();
    }

    public void removeSavedState() {
        TheChurchApp.getPlaylistPreferences().edit().remove(savedStateKey()).apply();
    }

    /** Never played yet. */
    public boolean isNew() {
        return lastPlayedPosition <= 0 && getSavedState() == null;
    }

    public boolean isDownloadComplete() {
        return downloadState == DownloadState.DOWNLOAD_COMPLETE && downloadedFilePath != null
                && new File(downloadedFilePath).isFile();
    }

    /** Forgets the downloaded file (deleting it): the item plays online again. */
    public void clearOfflineData() {
        if (downloadedFilePath != null) new File(downloadedFilePath).delete();
        downloadedFilePath = null;
        downloadState = DownloadState.ONLINE_FILE;
        downloadTotalBytes = downloadBytesComplete = 0;
    }

    /** The downloaded file when there is one, else the audio form's URL. */
    public String getAudioSource() {
        if (isDownloadComplete()) return downloadedFilePath;
        URL url = getAudioUrl();
        return url != null ? url.toString() : null;
    }

    public URL getAudioUrl() {
        MediaSet.MediaItem item = getAudioMediaItem();
        return item != null ? item.url : null;
    }

    /** Sends the active form to the cast device, from where it was left off. */
    public void cast() {
        MediaSet.MediaItem item = getActiveMediaItem();
        if (item == null || item.url == null) return;
        int mediaType = isVideo(item) ? 1 : 3;
        CastManager.castMedia(item.url.toString(),
                CastManager.buildMediaInfo(mediaType, item.sapId, title, subtitle, media, getImages(), playTrackingData, sharingData),
                PlaybackController.getInstance().playWhenReady, lastPlayedPosition);
    }

    /** Title and subtitle, those that are set. */
    public List<String> getTextArray() {
        ArrayList<String> texts = new ArrayList<>();
        if (title != null && !title.isEmpty()) texts.add(title);
        if (subtitle != null && !subtitle.isEmpty()) texts.add(subtitle);
        return texts;
    }

    /** The texts of a downloads row: title and subtitle, then the download's state while it isn't done. */
    public ArrayList<String> getTextArrayForCurrentState() {
        ArrayList<String> texts = new ArrayList<>(getTextArray());
        if (downloadState == DownloadState.DOWNLOAD_PENDING || downloadState == DownloadState.DOWNLOAD_IN_PROGRESS) {
            texts.add(TheChurchApp.getAppContext().getString(com.lanmetra.thechurchapp.onenewman.R.string.nowplaying_button_downloading));
        }
        return texts;
    }

    /** The length once downloaded; the share downloaded while downloading. */
    public String getDurationTextForCurrentState() {
        if (downloadState == DownloadState.DOWNLOAD_IN_PROGRESS && downloadTotalBytes > 0) {
            return (int) (100 * downloadBytesComplete / downloadTotalBytes) + "%";
        }
        MediaSet.MediaItem item = getActiveMediaItem();
        return item != null && item.duration > 0 ? FormatUtil.formatDuration((int) (item.duration * 1000), true) : null;
    }
}
