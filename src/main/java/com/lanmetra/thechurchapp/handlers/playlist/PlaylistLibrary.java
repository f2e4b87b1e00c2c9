package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.http.AsyncHttpDownloader;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.network.HttpRequest;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The downloaded media: the library's items (kept in the playlist preferences), their audio files
 * (under the app's files, "media"), the sharing data saved for them, and the listeners told of
 * changes.
 */
public final class PlaylistLibrary {
    public interface Listener {
        void onLibraryChanged();

        void onItemUpdated(PlaylistItem item);
    }

    private static final String ITEMS_KEY = "playlist_library";
    private static ArrayList<PlaylistItem> items;
    private static final List<Listener> listeners = new ArrayList<>();
    private static final List<PlaylistItem> downloading = new ArrayList<>();

    private PlaylistLibrary() {
    }

    private static SharedPreferences preferences() {
        return TheChurchApp.getPlaylistPreferences();
    }

    public static List<PlaylistItem> getItems() {
        if (items == null) {
            items = PlaylistUtil.playlistFromJson(preferences().getString(ITEMS_KEY, null));
            if (items == null) items = new ArrayList<>();
        }
        return items;
    }

    /** The library's item of that identifier, or null. */
    public static PlaylistItem getItem(String identifier) {
        for (PlaylistItem item : getItems()) {
            if (FormatUtil.equalsNullable(item.getIdentifier(), identifier)) return item;
        }
        return null;
    }

    /** The library's copy of the item when it holds one, else the item itself. */
    public static PlaylistItem getItem(PlaylistItem item) {
        PlaylistItem saved = item != null ? getItem(item.getIdentifier()) : null;
        return saved != null ? saved : item;
    }

    public static void saveState() {
        preferences().edit().putString(ITEMS_KEY, PlaylistUtil.playlistToJson(getItems())).apply();
    }

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void notifyLibraryChanged() {
        for (Listener listener : new ArrayList<>(listeners)) listener.onLibraryChanged();
    }

    private static void notifyItemUpdated(PlaylistItem item) {
        for (Listener listener : new ArrayList<>(listeners)) listener.onItemUpdated(item);
    }

    public static String getSharingDataKey(PlaylistItem item) {
        return "SharingData_" + item.getIdentifier();
    }

    public static SharingData getSavedSharingData(String key) {
        String xml = preferences().getString(key, null);
        return xml != null ? SharingData.fromXml(xml) : null;
    }

    public static void saveSharingData(String key, SharingData sharingData) {
        if (sharingData == null) {
            preferences().edit().remove(key).apply();
        } else {
            preferences().edit().putString(key, SharingData.toXml(sharingData)).apply();
        }
    }

    public static void moveItem(int fromIndex, int toIndex) {
        getItems().add(toIndex, getItems().remove(fromIndex));
        saveState();
    }

    /** Gives the item the download state of the library's copy; an item outside it is online. */
    public static void resolveDownloadState(PlaylistItem item) {
        if (item == null) return;
        PlaylistItem saved = getItem(item.getIdentifier());
        if (saved != null) {
            item.downloadState = saved.downloadState;
            item.downloadedFilePath = saved.downloadedFilePath;
        } else {
            item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
        }
    }

    /** Adds the item to the library and downloads its audio form. */
    public static void downloadItem(PlaylistItem item) {
        if (item == null || item.getAudioUrl() == null || getItem(item.getIdentifier()) != null) return;
        item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
        getItems().add(item);
        if (item.sharingData != null) saveSharingData(getSharingDataKey(item), item.sharingData);
        saveState();
        notifyLibraryChanged();
        startDownload(item);
    }

    /** Starts again the downloads that didn't finish. */
    public static void restartDownloads() {
        for (PlaylistItem item : getItems()) {
            if (item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) startDownload(item);
        }
    }

    /** Items whose file is gone (an older storage place, a cleared store) are downloaded again. */
    public static void checkAndMigrateMediaDownloads(Context context) {
        boolean changed = false;
        for (PlaylistItem item : getItems()) {
            if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE && !item.isDownloadComplete()) {
                item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
                item.downloadedFilePath = null;
                changed = true;
            }
        }
        if (changed) {
            saveState();
            restartDownloads();
        }
    }

    /** Removes the item and its file; without silent the listeners are told and the library saved. */
    public static void deleteItem(PlaylistItem item, boolean silent) {
        PlaylistItem saved = getItem(item.getIdentifier());
        if (saved == null) return;
        downloading.remove(saved);
        getItems().remove(saved);
        saveSharingData(getSharingDataKey(saved), null);
        PlaybackController.getInstance().handleLocalItemDeleted(saved);
        saved.clearOfflineData();
        if (!silent) {
            notifyLibraryChanged();
            saveState();
        }
    }

    private static void startDownload(final PlaylistItem item) {
        URL url = item.getAudioUrl();
        if (url == null || downloading.contains(item)) return;
        File directory = new File(TheChurchApp.getAppContext().getFilesDir(), "media");
        directory.mkdirs();
        final File file = new File(directory, FormatUtil.sha1(url.toString()));
        downloading.add(item);
        item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS;
        notifyItemUpdated(item);
        HttpRequest request = new HttpRequest();
        request.useCache = false;
        new AsyncHttpDownloader(new DownloadCallback() {
            @Override
            public void onSuccess(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache, boolean fromStaleCache) {
                if (!downloading.remove(item)) return;
                if (HttpStatus.isSuccess(statusCode) && file.isFile()) {
                    item.downloadedFilePath = file.getPath();
                    item.downloadTotalBytes = item.downloadBytesComplete = file.length();
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
                } else {
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
                }
                saveState();
                notifyItemUpdated(item);
            }

            @Override
            public void onFailure(Exception error) {
                if (!downloading.remove(item)) return;
                item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
                notifyItemUpdated(item);
            }
        }).download(url.toString(), file, request);
    }
}
