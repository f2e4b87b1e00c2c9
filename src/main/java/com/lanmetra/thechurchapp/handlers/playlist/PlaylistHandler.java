/*
 * Drives media playback for a playlist given either directly as JSON-mapped fields or through a
 * feed URI. loadData decides the path. With a feed URI, it fetches it, and FeedLoaded then
 * downloads every item for the "download" command or passes the playlist to the shared
 * PlaybackController through loadPlayer. Without one, the playlist already held is downloaded or
 * played at once. loadPlayer clears playlist and feedUri after handing them over. The parcel holds
 * the superclass state, an autoPlay byte and the JSON form, read back in that order.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ResponseParser;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaFragment;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtil;

import java.util.ArrayList;
import java.util.Map;

public class PlaylistHandler extends NavigationHandler {
    private static final String TAG = "PlaylistHandler";

    //the original ordered list sent from the server
    @Expose
    public ArrayList<PlaylistItem> playlist;

    /**
     * Set in loadPlayer when the type is PlayVideo, or taken from the controller's saved request
     * when a saved playlist is restored.
     */
    public boolean requestsVideo;

    protected HandlerFragment fragment = null;
    public boolean autoPlay = false;

    /**
     * A value of -1 means no index was given; loadData then derives one from the handler name.
     */
    @SerializedName("selectedIndex")
    @Expose
    //the position in the selected mode
    public int playlistPosition = -1;

    private static final String COMMAND_DOWNLOAD = "download";

    public PlaylistHandler() {
    }

    public PlaylistHandler(HandlerType type) {
        this.type = type;
    }

    public static PlaylistHandler createHandlerForLoadedPlaylist() {
        PlaybackController pc = PlaybackController.getInstance();
        String alias = pc.requestsVideo ? "video" : "audio";
        return (PlaylistHandler) NavigationHandler.CreateHandler(alias, (Uri) null);
    }

    /**
     * Clears the controller after the superclass handles the failure, then shows the generic error
     * title as a short toast.
     */
    @Override
    public void FeedLoadError(Exception ex) {
        super.FeedLoadError(ex);
        PlaybackController.getInstance().reset();

        Context appContext = TheChurchApp.getAppContext();
        Resources resources = appContext.getResources();
        String error = resources.getString(R.string.error_default_title);
        AppUtil.showShortToast(error);
    }

    @Override
    public void FeedLoaded(String data, int code, Map<String, String> responseHeaders, boolean cacheUsed) {
        // A playlist already present means the data arrived directly, so the response is not
        // parsed and the player is not loaded here.
        if (playlist != null) {
            //The playlist was loaded by data
            dataState = CommonHandler.DataState.DOWNLOAD_COMPLETE;
        } else {
            super.FeedLoaded(data, code, responseHeaders, cacheUsed);
            // The download path needs a parsed playlist; otherwise the loading flag set in
            // loadData is cleared and listeners are notified before playback is set up.
            if (COMMAND_DOWNLOAD.equals(command) && playlist != null) {
                download();
            } else {
                PlaybackController pc = PlaybackController.getInstance();
                pc.loading = false;
                pc.notifyChange();
                loadPlayer();
            }
        }
    }

    private void download() {
        if (playlist != null) {
            AnalyticsTracker.INSTANCE.trackEvent("download_started_from_playlist_command", null);
            for (PlaylistItem item : playlist) {
                PlaylistLibrary.downloadItem(item);
            }
        }
    }

    /**
     * Falls back to the second space-separated word of the handler name. For example, "Track 3"
     * splits into "Track" and "3", giving 3. A one-word name or an empty name gives 0.
     */
    private int getOriginalPlaylistPosition() {
        int pp = playlistPosition;
        if (pp < 0) {
            String name = getHandlerName();
            if (name != null && !name.equals("")) {
                String[] arr = name.split(" ");
                if (arr != null && arr.length > 1) {
                    pp = TextUtil.parseInt(arr[1].trim());
                } else {
                    pp = 0;
                }
            } else {
                pp = 0;
            }
        }
        return pp;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new MediaFragment(this);
        }
        return fragment;
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = super.getIntent(context);
        // SINGLE_TOP reuses a MediaActivity already at the top of the stack instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public ResponseParser getParser() {
        return new PlaylistParser();
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MediaActivity.class;
    }

    @Override
    public boolean loadData() {
        // This acts only when no download is running or finished. A failed state returns false; in
        // all other states the method returns true.
        if (this.dataState != CommonHandler.DataState.DOWNLOADING && this.dataState != CommonHandler.DataState.DOWNLOAD_COMPLETE) {
            if (this.dataState == CommonHandler.DataState.DOWNLOAD_FAILED) {
                return false;
            }

            autoPlay = true;
            playlistPosition = getOriginalPlaylistPosition();
            if (feedUri != null) {//uri to retrieve data from
                // Without a command, whatever is playing is stopped and the controller is marked
                // loading until FeedLoaded clears the flag.
                if (command == null) {//no command, just playing what is there, could be called from the handler state or a mini player nav item with no command
                    PlaybackController pc = PlaybackController.getInstance();
                    pc.stopPlayback();
                    pc.loading = true;
                    pc.notifyChange();
                }
                loadData(feedUri.toString());//use feedUri and download data
            } else {
                this.dataState = CommonHandler.DataState.DOWNLOAD_COMPLETE;
                if (COMMAND_DOWNLOAD.equals(command) && playlist != null) {
                    download();
                } else {
                    loadPlayer();
                    HandlerFragment fragment = getFragment();
                    // The screen is refreshed here only if its view already exists.
                    if (fragment != null && fragment.getView() != null) {
                        fragment.initializeContent();//already have the data
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void navigate(Context context, int intentFlags, int requestCode) {
        // The download command fetches or downloads in place and does not open the media screen.
        if (COMMAND_DOWNLOAD.equals(command) && (getFeedSource() != null || playlist != null)) {
            loadData();
        } else {
            super.navigate(context, intentFlags, requestCode);
        }
    }

    private void loadPlayer() {
        PlaybackController pc = PlaybackController.getInstance();
        if (pc == null) {
            return;
        }
        // Once true, requestsVideo stays true, whatever the type.
        requestsVideo = type == HandlerType.PlayVideo || requestsVideo;
        boolean playWhenReady = true;
        // With no playlist of its own, the handler leaves a playlist the controller holds as it is
        // (returns early); only when it holds none does it fall back to the playlist the
        // controller has saved. A restored playlist is loaded without autoplay.
        if (playlist == null) {
            // StringUtils.isEmpty is applied to lists here, meaning null or no items.
            if (!StringUtils.isEmpty(PlaybackController.getInstance().getPlaylist()))
                return;
            playlist = PlaybackController.getInstance().getSavedPlaylist();
            if (!StringUtils.isEmpty(playlist)) {
                playlistPosition = pc.getSavedTrackIndex();
                requestsVideo = pc.hasSavedVideoRequest();
                if (playlist.size() == 1) {
                    if (playlist.get(0).sharingData == null) {
                        //fix to get the saved sharing data for the player
                        playlist.get(0).sharingData = PlaylistLibrary.getSavedSharingData("SharingDataAudioPlayer");
                    }
                }
                // A restored playlist is loaded paused.
                playWhenReady = false;
            }
        }
        pc.playWhenReady = playWhenReady;
        pc.loadPlaylist(playlist, playlistPosition, requestsVideo);
        pc.reshuffle();

        // Clearing both means the items now live only in the controller, and a later call finds no
        // feed URI to fetch.
        playlist = null;
        feedUri = null;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reads must follow the order written in writeToParcel: superclass fields, then the
        // autoPlay byte, then the JSON string.
        this.autoPlay = in.readByte() == 1;
        String json = in.readString();
        parseJson(json);
    }

    @Override
    public void resetFragment() {
        fragment = null;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.autoPlay ? 1 : 0));
        String json = toJson();
        dest.writeString(json);
    }
}
