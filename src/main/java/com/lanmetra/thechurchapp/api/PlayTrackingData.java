/*
 * Tracks one media play session and reports it through AsyncDataUploader to URLs built from
 * FeedClient's callback URL. The PlaylistItem constructor builds a play record once. The first
 * trackPlayPosition call posts it to play/track and drops it, and later calls post the @Expose
 * fields to play/position each time playback enters a new five-minute segment. trackEvent posts
 * play and pause events.
 */
package com.lanmetra.thechurchapp.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StorageUtil;

import java.util.ArrayList;
import java.util.Locale;

public class PlayTrackingData {
    @Expose public String playId;
    @Expose public boolean isOffline;
    @Expose public long segmentLength;
    @Expose public ArrayList<Integer> segmentLog;

    /**
     * Held only until the first trackPlayPosition call, so the new-play record is posted at most
     * once per object, and never for objects restored by fromJson.
     */
    private PlayInstance playInstance = null;
    private String callbackUrl = null;

    public final static String EVENT_PLAY = "play";
    public final static String EVENT_PAUSE = "pause";

    private class PlayInstance {
        public String playId;
        /**
         * Plain Gson writes this field under the key "sapid", and writes all fields of the play
         * record because no Expose filter is used.
         */
        @SerializedName("sapid") public String sapId;
        public String url;
        public String format;
    }

    public PlayTrackingData() {}

    public PlayTrackingData(PlaylistItem item) {
        initialize();

        playInstance.sapId = item.getActiveMediaItemSapId();
        playInstance.url = item.getActiveMediaItemUrlString();

        PlaybackController pc = PlaybackController.getInstance();
        playInstance.format = pc.requestsVideo ? "video" : "audio";
    }

    private String getCallbackUrl() {
        if (callbackUrl == null) {
            // Caches the first non-null URL. A null result is fetched again on the next call.
            callbackUrl = FeedClient.getInstance().getCallbackUrl();
        }

        return callbackUrl;
    }

    public static PlayTrackingData fromJson(String jsonData) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.fromJson(jsonData, PlayTrackingData.class);
    }

    private void initialize() {
        // The id is the install id plus the current millisecond time, and it also serves as the
        // queueId for position uploads.
        playId = AppUtil.getUserInstallId() + "." + System.currentTimeMillis();
        segmentLength = 5 * 1000 * 60; //five minutes
        segmentLog = new ArrayList<>();
        playInstance = new PlayInstance();
        playInstance.playId = playId;
    }

    private void trackPlayInstance() {
        String callbackUrl = getCallbackUrl();
        if (callbackUrl != null) {
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(playInstance);
            // The queueId "NewPlay.<playId>" lets the record be queued while offline. With retry
            // off, a failed send is not re-queued.
            AsyncDataUploader.upload(String.format("%splay/track", callbackUrl), json, String.format("NewPlay.%s", playId), false);
        }
    }

    public String toJson() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }

    public void trackEvent(String event, long position) {
        String callbackUrl = getCallbackUrl();
        if (callbackUrl != null) {
            // Locale.US keeps the position in plain ASCII digits. With a null queueId, an event
            // raised while offline is dropped, not queued.
            String json = String.format(Locale.US, "{\"playId\":\"%s\",\"event\":\"%s\", \"position\":%d}", playId, event, position);
            AsyncDataUploader.upload(String.format("%splay/event", callbackUrl), json, null, false);
        }
    }

    public void trackPlayPosition(long position) {
        String callbackUrl = getCallbackUrl();
        if (position < 0 || callbackUrl == null) return;

        if (playInstance != null) {
            trackPlayInstance();
            playInstance = null;
        }

        // Integer division by the 300000 ms segment length: position 610000 ms gives segment 2.
        int currentSegment = (int)(position / segmentLength);

        //if it's a new segment
        if (segmentLog.size() == 0 || currentSegment != segmentLog.get(segmentLog.size() -1)) {
            segmentLog.add(currentSegment);
            isOffline = !StorageUtil.isOnline();
            // Using playId as the queueId means that, while offline, a newer position record
            // replaces the queued one for the same play.
            AsyncDataUploader.upload(String.format("%splay/position", callbackUrl), this.toJson(), playId, false);
        }
    }
}
