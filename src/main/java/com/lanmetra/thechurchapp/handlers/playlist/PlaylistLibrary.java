/*
 * Keeps the library as a static list, loaded lazily and saved as JSON under one key of the
 * playlist preferences, with each item's SharingData stored beside it as XML. downloadItem adds an
 * item and queues it on a single-thread executor. Its task streams the audio url into the app's
 * files/media folder and updates the item's progress fields. After each task, the list is saved on
 * the main thread, and listeners and a local broadcast hear of the change. Library entries are the
 * canonical copies, and getItem and resolveDownloadState map playlist items onto them by
 * identifier.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.SharingData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The downloaded (and downloading) media items, kept in the default preferences; each download
 * saves the item's audio to a file of the app's own storage, one at a time.
 */
public class PlaylistLibrary {
    /**
     * notifyLibraryChanged calls onLibraryChanged on the caller's thread, while onItemUpdated is
     * always posted to the main thread.
     */
    public interface Listener {
        void onLibraryChanged();
        void onItemUpdated(PlaylistItem item);
    }

    private static final String ITEMS_KEY = "media_downloads";
    /**
     * Stays null until getItems first loads it, and is never reloaded after that.
     */
    private static List<PlaylistItem> items;
    private static final List<Listener> listeners = new ArrayList<>();
    /**
     * With one thread, queued downloads run one after another in the order they were started.
     */
    private static final ExecutorService downloader = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static List<PlaylistItem> getItems() {
        if (items == null) {
            // A missing key parses as "[]". Bad JSON makes playlistFromJson return null, which is
            // replaced by an empty list.
            items = PlaylistUtil.playlistFromJson(TheChurchApp.getPlaylistPreferences().getString(ITEMS_KEY, "[]"));
            if (items == null) {
                items = new ArrayList<>();
            }
        }
        return items;
    }

    /** The library's item of that identifier, or null. */
    public static PlaylistItem getItem(String identifier) {
        for (PlaylistItem libraryItem : getItems()) {
            if (FormatUtil.equalsNullable(libraryItem.getIdentifier(), identifier)) {
                return libraryItem;
            }
        }
        return null;
    }

    /** The library's copy of the item, or the item itself when it isn't in the library. */
    public static PlaylistItem getItem(PlaylistItem item) {
        for (PlaylistItem libraryItem : getItems()) {
            if (libraryItem.matches(item)) {
                return libraryItem;
            }
        }
        // Returning the argument itself lets callers compare getItem(item) != item to tell whether
        // a different library copy matches.
        return item;
    }

    public static String getSharingDataKey(PlaylistItem item) {
        return "SharingData_" + item.getIdentifier();
    }

    public static SharingData getSavedSharingData(String key) {
        String xml = TheChurchApp.getPlaylistPreferences().getString(key, null);
        return xml != null ? SharingData.fromXml(xml) : null;
    }

    public static void saveSharingData(String key, SharingData sharingData) {
        if (sharingData == null) {
            TheChurchApp.getPlaylistPreferences().edit().remove(key).apply();
        } else {
            TheChurchApp.getPlaylistPreferences().edit().putString(key, SharingData.toXml(sharingData)).apply();
        }
    }

    public static void addListener(Listener listener) {
        // Adding a listener twice keeps one entry, so it is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void notifyLibraryChanged() {
        // Iterates over a copy so a listener can remove itself during the callback.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onLibraryChanged();
        }
    }

    /** Also tells JavaScript (ReactPlatformBridge) that the item's download state changed. */
    private static void notifyItemUpdated(final PlaylistItem item) {
        // The broadcast goes out on the calling thread, which is the worker during a download.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(new Intent("mediaDownloadEvent").putExtra("downloadKey", item.getIdentifier()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onItemUpdated(item);
                }
            }
        });
    }

    public static void saveState() {
        TheChurchApp.getPlaylistPreferences().edit().putString(ITEMS_KEY, PlaylistUtil.playlistToJson(getItems())).apply();
    }

    /** Queues the item's audio for download; an item already in the library is left as it is. */
    public static void downloadItem(PlaylistItem item) {
        // Nothing is queued when a different library copy already matches or when the item has no
        // audio url.
        if (item == null || getItem(item) != item || item.getAudioUrl() == null) {
            return;
        }
        // The state is set to pending before the save, so the stored JSON records it and
        // restartDownloads can resume it after a restart.
        item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
        getItems().add(item);
        saveSharingData(getSharingDataKey(item), item.sharingData);
        saveState();
        notifyLibraryChanged();
        startDownload(item);
    }

    /** In a batch (the caller then notifies and saves once) only the item and its file go. */
    public static void deleteItem(PlaylistItem item, boolean batch) {
        PlaylistItem libraryItem = getItem(item);
        // When the library doesn't hold the item, remove returns false and nothing else is
        // touched.
        if (!getItems().remove(libraryItem)) {
            return;
        }
        // The player is told before the file is deleted.
        PlaybackController.getInstance().handleLocalItemDeleted(libraryItem);
        if (libraryItem.downloadedFilePath != null) {
            new File(libraryItem.downloadedFilePath).delete();
        }
        libraryItem.clearOfflineData();
        // Passing null removes the stored sharing data.
        saveSharingData(getSharingDataKey(libraryItem), null);
        if (!batch) {
            notifyLibraryChanged();
            saveState();
        }
    }

    public static void moveItem(int fromIndex, int toIndex) {
        // The insert index applies to the list after removal. For example, moving 0 to 2 in
        // [A,B,C] removes A to give [B,C], then inserts to give [B,C,A].
        getItems().add(toIndex, getItems().remove(fromIndex));
        saveState();
    }

    /** Library items keep their download state; a finished download whose file is gone is online again. */
    public static void resolveDownloadState(PlaylistItem item) {
        if (item == null) {
            return;
        }
        // When a different library copy matches, its download state is copied onto this item.
        // Otherwise, an item outside the library, or a finished download whose file is gone, loses
        // its offline data.
        if (getItem(item) != item) {
            item.downloadState = getItem(item).downloadState;
        } else if (!getItems().contains(item) || (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE && !item.isDownloadComplete())) {
            item.clearOfflineData();
        }
    }

    /** Starts again the downloads that were pending or cut off. */
    public static void restartDownloads() {
        for (PlaylistItem item : getItems()) {
            if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING
                    || item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) {
                // An in-progress entry from a saved list was cut off, so it is queued again and
                // downloads from the start.
                startDownload(item);
            }
        }
    }

    /** Drops the entries whose downloaded file no longer exists. */
    public static void checkAndMigrateMediaDownloads(Context context) {
        // Iterates over a copy so entries can be removed from the live list in the loop. The list
        // is saved afterwards even if nothing was removed.
        for (PlaylistItem item : new ArrayList<>(getItems())) {
            if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE && !item.isDownloadComplete()) {
                getItems().remove(item);
            }
        }
        saveState();
    }

    private static void startDownload(final PlaylistItem item) {
        final URL url = item.getAudioUrl();
        final File file = new File(new File(TheChurchApp.getAppContext().getFilesDir(), "media"),
                FormatUtil.sha1(url.toString()) + url.getPath().replaceAll(".*?(\\.\\w+)?$", "$1"));
        downloader.execute(new Runnable() {
            @Override
            public void run() {
                // An item deleted while waiting in the queue is skipped.
                if (!getItems().contains(item)) {
                    return;
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Reads -1 when the length is unknown, which the progress text shows as "0%".
                    item.downloadTotalBytes = connection.getContentLength();
                    item.downloadBytesComplete = 0;
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS;
                    // Listeners see the in-progress state before any bytes arrive.
                    notifyItemUpdated(item);
                    // Creates the media folder on the first download.
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[16384];
                        for (int count; (count = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, count);
                            // Updated on the worker thread, while the UI reads it for the
                            // percentage.
                            item.downloadBytesComplete += count;
                        }
                    }
                    item.downloadedFilePath = file.getAbsolutePath();
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
                } catch (Exception e) {
                    file.delete();
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
                }
                // The save is posted to the main thread rather than run on the worker.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        saveState();
                    }
                });
                // Announces the final state, complete or pending, after the transfer ends.
                notifyItemUpdated(item);
            }
        });
    }
}
