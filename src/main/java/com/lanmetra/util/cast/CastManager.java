package com.lanmetra.util.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.CharSequenceUtils;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpFetchTask;
import com.lanmetra.util.trigger.TriggerKey;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Cast state helpers
 */
public class CastManager {
    /**
     * All cast state lives in static fields, so callers are expected to use it from the main
     * thread, where getCastContext works.
     */
    public static String TAG = "CastUtil";

    /**
     * Every listener added here gets error notifications from notifyListeners.
     */
    private static List<CastSessionListener> sessionListeners = new ArrayList<>();
    private static boolean initialized = false;
    /**
     * Media waiting for a session to start, or whose load is in flight; cleared once the player
     * buffers, its content-type fetch fails or casting stops.
     */
    private static PendingCast pendingRequest = null;
    /**
     * A seek target reported by getPosition until the player leaves the buffering state; -1 means
     * none.
     */
    private static int pendingPosition = -1;
    // small and large image sizes sent with the cast metadata
    public final static int[] imageSizes = {TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.cast_image_small),
            TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.cast_image_large)};

    /**
     * One load request, kept so it can be retried once a session starts.
     */
    public static class PendingCast {
        public String url = null;
        public MediaMetadata mediaInfo = null;
        public boolean autoPlay = false;
        public int startPosition = 0;

        public PendingCast(String url, MediaMetadata mediaInfo, boolean autoPlay, int startPosition) {
            this.url = url;
            this.mediaInfo = mediaInfo;
            this.autoPlay = autoPlay;
            this.startPosition = startPosition;
        }
    }

    /**
     * call to build a metadata object for shipping
     *
     * @param mediaType  media type of the metadata, 1 for video
     * @param sapId      this is the sap id the media corresponds to (optional)
     * @param title      media title
     * @param subtitle   if video, will fill {@link MediaMetadata#KEY_SUBTITLE} else will fill {@link MediaMetadata#KEY_ARTIST}
     * @param media      media set, sent as json
     * @param images     images, one url is picked for each of the image sizes
     * @param trackingData play tracking data
     * @param sharingData sharing data
     * @return metadata with attached data
     */
    public static MediaMetadata buildMediaInfo(int mediaType, String sapId, String title, String subtitle, MediaSet media, ImageSet images, PlayTrackingData trackingData, SharingData sharingData) {
        // The media type is fixed here and later picks video or audio handling in
        // buildPlaylistHandler.
        MediaMetadata mediaInfo = new MediaMetadata(mediaType);

        // set sapId
        if (sapId != null)
            mediaInfo.putString("sapid", sapId);

        // set metadata fields
        if (title != null)
            mediaInfo.putString(MediaMetadata.KEY_TITLE, title);

        if (subtitle != null) {
            String subtitleKey = MediaMetadata.KEY_ARTIST;

            // Video metadata keeps the subtitle under KEY_SUBTITLE and other media under
            // KEY_ARTIST; buildPlaylistHandler reads it back with the same rule.
            if (mediaType == MediaMetadata.MEDIA_TYPE_MOVIE)
                subtitleKey = MediaMetadata.KEY_SUBTITLE;

            mediaInfo.putString(subtitleKey, subtitle);
        }

        if (media != null) {
            mediaInfo.putString("media", media.toJson());
        }

        // add images
        ArrayList<WebImage> imageUris = getImageUris(images);

        if (imageUris != null) {
            for (WebImage image : imageUris) {
                mediaInfo.addImage(image);
            }
        }

        // Lets isSentByThisDevice tell this device's casts from others'.
        mediaInfo.putString("sapSenderUID", AppUtil.getUserInstallId());

        if (trackingData != null)
            mediaInfo.putString("sapPlayTracking", trackingData.toJson());

        if (sharingData != null)
            mediaInfo.putString("sapSharing", SharingData.toXml(sharingData));

        return mediaInfo;
    }

    /**
     * Rebuilds an ImageSet from cast images, matching each image by position to imageSizes; extra
     * images are dropped.
     */
    private static ImageSet toImageSet(List<WebImage> images) {
        if (images == null)
            return null;

        ImageSet imageSet = new ImageSet();

        for (int index = 0; (index < images.size() && index < imageSizes.length); index++) {
            String imageUri = images.get(index).getUrl().toString();

            URL imageUrl = NetworkUtils.toUrl(imageUri);

            if (imageUrl != null)
                imageSet.addItem(imageUrl, imageSizes[index], null);
        }

        return imageSet;
    }

    /**
     * Picks one url per size in imageSizes, small then large, skipping sizes with no url; returns
     * null only for a null set.
     */
    private static ArrayList<WebImage> getImageUris(ImageSet set) {
        if (set == null)
            return null;

        ArrayList<WebImage> imageUris = new ArrayList<>();

        for (int index = 0; index < imageSizes.length; index++) {
            Uri imageUri = CharSequenceUtils.toUri(set.getOptimalUrl(imageSizes[index], 0, null));

            if (imageUri != null)
                imageUris.add(new WebImage(imageUri));
        }

        return imageUris;
    }

    public static void addCastButton(Menu menu, Context context) {
        if (!isCastAvailable())
            return;

        // Inflated only once per menu so repeated calls don't add duplicate cast buttons.
        if (menu.findItem(R.id.media_route_menu_item) == null) {
            ((AppCompatActivity) context).getMenuInflater().inflate(R.menu.cast_action_provider, menu);
            CastButtonFactory.setUpMediaRouteButton(TheChurchApp.getAppContext(), menu, R.id.media_route_menu_item);
        }
    }

    /**
     * add listener to cast session
     *
     * @param listener
     */
    public static void addListener(CastSessionListener listener) {
        SessionManager sessionManager = null;

        if (getCastContext() != null)
            sessionManager = getCastContext().getSessionManager();

        if (sessionManager == null)
            return;

        // Must register with the session manager first; without a session manager the listener is
        // never added.
        sessionManager.addSessionManagerListener(listener, CastSession.class);

        // Also hooked to the player if a session is already running, since onSessionStarted will not
        // fire for it.
        if (getRemoteMediaClient() != null)
            getRemoteMediaClient().registerCallback(listener);

        sessionListeners.add(listener);
    }

    /**
     * Sends media to chromecast if available
     *
     * @param url           something that can be parsed into a url
     * @param mediaInfo     metadata of the media
     * @param autoPlay      whether playback starts right away
     * @param startPosition position to start playback at
     */
    public static void castMedia(String url, MediaMetadata mediaInfo, boolean autoPlay, int startPosition) {
        loadMedia(new PendingCast(url, mediaInfo, autoPlay, startPosition));
    }

    /**
     * Checks if the connected cast device can play the given media type
     *
     * @param capability media type, 1 for video or 3 for audio
     * @return
     */
    public static boolean hasCapability(int capability) {
        CastDevice device = getCastDevice();

        if (device == null)
            return false;

        int capabilityInternal = -1;

        // Maps media types 1 (video) and 3 (audio) to device capability flags 1 and 4; any other
        // type reports false.
        switch (capability) {
            case MediaMetadata.MEDIA_TYPE_MOVIE:
                capabilityInternal = CastDevice.CAPABILITY_VIDEO_OUT;
                break;
            case MediaMetadata.MEDIA_TYPE_MUSIC_TRACK:
                capabilityInternal = CastDevice.CAPABILITY_AUDIO_OUT;
                break;
        }

        return (capabilityInternal != -1 && device.hasCapability(capabilityInternal));
    }

    /**
     * Checks if media is set to be cast right now
     *
     * @param url the media url
     * @return
     */
    public static boolean isCastingUrl(String url) {
        return isPlayingUrl(url, false);
    }

    /**
     * Checks if media is set to be cast right now
     *
     * @param url the media url
     * @return
     */
    public static boolean isPlayingUrl(String url, boolean includePending) {
        if (!isCastAvailable())
            return false;

        String currentUrl = null;

        if (getRemoteMediaInfo() != null)
            currentUrl = getRemoteMediaInfo().getContentId();

        // A pending url takes the place of the playing one when asked for.
        if (includePending && pendingRequest != null && pendingRequest.url != null)
            currentUrl = pendingRequest.url;

        // Throws if url is null while a current url exists.
        return (currentUrl != null && url.equals(currentUrl));
    }

    public static void notifyListeners(int error) {
        for (CastSessionListener listener : sessionListeners) {
            listener.onSessionStartFailed(getCastSession(), error);
        }
    }

    /**
     * remove listener from cast session
     *
     * @param listener
     */
    public static void removeListener(CastSessionListener listener) {
        SessionManager sessionManager = null;

        if (getCastContext() != null)
            sessionManager = getCastContext().getSessionManager();

        if (sessionManager == null)
            return;

        // 2 listeners to remove
        sessionManager.removeSessionManagerListener(listener, CastSession.class);

        if (getRemoteMediaClient() != null) {
            getRemoteMediaClient().unregisterCallback(listener);
        }

        sessionListeners.remove(listener);
    }

    private static void loadMedia(PendingCast pending) {
        if (pending == null)
            return;

        // Session up but no client yet: the request is held and reloadListener loads it when the
        // session starts.
        if (isCasting() && getRemoteMediaClient() == null) {
            // keep as pending request - loaded once the session has started
            pendingRequest = pending;
            return;
        }

        try {
            // Same url already loaded, or no url given: only resume instead of reloading.
            if (getRemoteMediaClient().hasMediaSession() && (pending.url == null || isCastingUrl(pending.url))) {
                // allow player to resume if paused
                if (getRemoteMediaClient().hasMediaSession() && getRemoteMediaClient().isPaused() && pending.autoPlay)
                    getRemoteMediaClient().play();
            } else {
                if (pending.mediaInfo != null && !hasCapability(pending.mediaInfo.getMediaType())) {
                    notifyListeners(CastStatusCodes.FAILED); // device can't play this media type
                    return;
                }

                // Set before the fetch so isPlayingUrl with pending included already matches this
                // url.
                pendingRequest = pending;

                // The url is fetched first only to learn its Content-Type, which the receiver
                // needs; no type or an error status counts as a failure.
                new HttpFetchTask(new DownloadCallback() {
                    @Override
                    public void onFailure(Exception error) {
                        // The failed media is no longer pending (a newer request stays).
                        if (pendingRequest == pending)
                            pendingRequest = null;
                        notifyListeners(CastStatusCodes.FAILED);
                    }

                    @Override
                    public void onSuccess(byte[] rawBytes, int status, Map<String, String> headers, boolean notModified, boolean isUpdated) {
                        String mimeType = null;

                        if (headers != null && StringUtils.isNotEmpty(headers.get("Content-Type"))) {
                            mimeType = headers.get("Content-Type");
                        }

                        try {
                            if (mimeType != null && !HttpStatus.isError(status)) {
                                MediaInfo.Builder mediaInfo_builder = new MediaInfo.Builder(pending.url);
                                mediaInfo_builder.setContentType(mimeType);
                                mediaInfo_builder.setMetadata(pending.mediaInfo);
                                // buffered stream
                                mediaInfo_builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
                                MediaInfo mediaInfo = mediaInfo_builder.build();

                                MediaLoadOptions.Builder request_builder = new MediaLoadOptions.Builder();
                                request_builder.setAutoplay(pending.autoPlay);
                                request_builder.setPlayPosition(pending.startPosition);
                                MediaLoadOptions request = request_builder.build();
                                getRemoteMediaClient().load(mediaInfo, request);
                            } else
                                onFailure(null);
                        } catch (Exception e) {
                            notifyListeners(CastStatusCodes.FAILED);
                        }
                    }
                }).execute(pending.url);
            }
        } catch (Exception e) {
            Log.d(TAG, "unable to cast media");
        }
    }

    public static CastContext getCastContext() {
        // Returns null off the main thread, so every helper that goes through it acts as not
        // casting on background threads.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Log.d(TAG, "Attempted to get CastContext on a background thread!");
            return null;
        }

        return CastContext.getSharedInstance(TheChurchApp.getAppContext());
    }

    public static void seekTo(int position) {
        try {
            // Stored first so getPosition reports the target while the seek is in progress.
            pendingPosition = position;

            getRemoteMediaClient().seek(position);
        } catch (Exception e) {

        }
    }

    private static CastDevice getCastDevice() {
        if (getCastSession() != null)
            return getCastSession().getCastDevice();

        return null;
    }

    public static int getPosition() {
        try {
            // A seek in progress takes priority over the receiver's reported position.
            if (pendingPosition > -1)
                return pendingPosition;
            else
                return (int) getRemoteMediaClient().getApproximateStreamPosition();

        } catch (Exception e) {
            return 0;
        }
    }

    private static CastSession getCastSession() {
        if (getCastContext() != null)
            return getCastContext().getSessionManager().getCurrentCastSession();

        return null;
    }

    public static String getDeviceName() {
        if (isCastAvailable() && getCastDevice() != null)
            return getCastDevice().getFriendlyName();

        return null;
    }

    public static int getDuration() {
        try {
            // Returns -1 when there is no session or the duration can't be read.
            return (int) getCastSession().getRemoteMediaClient().getStreamDuration();
        } catch (Exception e) {
            return -1;
        }
    }

    public static MediaInfo getRemoteMediaInfo() {
        try {
            return getRemoteMediaClient().getMediaInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * gets play tracking data from the current cast session
     * @return The current data, null if not casting session.
     */
    public static PlayTrackingData getPlayTrackingData() {
        return getRemoteMediaInfo() != null ? PlayTrackingData.fromJson(getRemoteMediaInfo().getMetadata().getString("sapPlayTracking")) : null;
    }

    /**
     * @see com.google.android.gms.cast.framework.media.RemoteMediaClient
     *
     * @return the receiver player state
     */
    public static int getPlayerState() {
        // 0 is returned when there is no remote media client.
        int playerState = 0;

        if (getRemoteMediaClient() != null) {
            playerState = getRemoteMediaClient().getPlayerState();

            // buffering drops the pending request, any other state drops the pending position
            if (playerState != MediaStatus.PLAYER_STATE_BUFFERING) {
                pendingPosition = -1;
            } else {
                pendingRequest = null;
            }
        }

        return playerState;
    }

    public static RemoteMediaClient getRemoteMediaClient() {
        if (getCastSession() != null)
            return getCastSession().getRemoteMediaClient();

        return null;
    }

    /**
     * builds a playlist handler from the current cast session if available
     *
     * @return if current video or audio session exists, will return the appropriate playlist handler, else will return null
     */
    public static CommonHandler buildPlaylistHandler() {
        // Rebuilds a single-item playlist handler from what the receiver reports, so playback
        // started elsewhere can be shown here.
        PlaylistHandler handler = null;

        // if active cast
        if (getRemoteMediaInfo() != null) {
            // if media type is audio or video
            int mediaType = getRemoteMediaInfo().getMetadata().getMediaType();

            MediaSet mediaSet;
            String titleKey = MediaMetadata.KEY_TITLE;
            String subtitleKey = MediaMetadata.KEY_ARTIST;

            if (mediaType == MediaMetadata.MEDIA_TYPE_MOVIE) {
                subtitleKey = MediaMetadata.KEY_SUBTITLE;
            }

            // Only video (1) and audio (3) get a handler; any other type returns null.
            if (mediaType == MediaMetadata.MEDIA_TYPE_MOVIE || mediaType == MediaMetadata.MEDIA_TYPE_MUSIC_TRACK) {
                handler = (PlaylistHandler) NavigationHandler.CreateHandler(mediaType == MediaMetadata.MEDIA_TYPE_MOVIE ? "video" : "audio", (Uri) null);

                mediaSet = MediaSet.fromJson(getRemoteMediaInfo().getMetadata().getString("media"));

                // With no media set in the metadata, one empty item is filled from the other
                // fields below.
                if (mediaSet == null) {
                    // no media set sent - build one from the metadata below
                    mediaSet = new MediaSet();
                    mediaSet.add(mediaSet.CreateMediaItem());
                }

                for (MediaSet.MediaItem item : mediaSet) {
                    // rebuild values if missing
                    if (!StringUtils.isNotEmpty(item.sapId))
                        item.sapId = getRemoteMediaInfo().getMetadata().getString("sapid");

                    if (!StringUtils.isNotEmpty(item.formatString))
                        item.formatString = getRemoteMediaInfo().getMetadata().getString("format");

                    // sometimes format not passed -- re-parse from mimetype as last resort
                    if (!StringUtils.isNotEmpty(item.formatString))
                        item.formatString = MediaSet.resolveFormatOfMimeType(getRemoteMediaInfo().getContentType());

                    // add images if missing
                    if (item.images == null) {
                        item.images = toImageSet(getRemoteMediaInfo().getMetadata().getImages());
                    }

                    // add url if missing
                    if (item.url == null) {
                        item.url = NetworkUtils.toUrl(getRemoteMediaInfo().getContentId());
                    }
                }

                PlaylistItem playlistItem = new PlaylistItem();

                playlistItem.title = getRemoteMediaInfo().getMetadata().getString(titleKey);
                playlistItem.subtitle = getRemoteMediaInfo().getMetadata().getString(subtitleKey);
                playlistItem.media = mediaSet;

                playlistItem.playTrackingData = PlayTrackingData.fromJson(getRemoteMediaInfo().getMetadata().getString("sapPlayTracking"));
                playlistItem.sharingData = SharingData.fromXml(getRemoteMediaInfo().getMetadata().getString("sapSharing"));

                ArrayList<PlaylistItem> playlist = new ArrayList<>();
                playlist.add(playlistItem);

                handler.playlist = playlist;

                handler.requestsVideo = mediaType == MediaMetadata.MEDIA_TYPE_MOVIE;
            }
        }

        return handler;
    }

    public static void initialize() {
        // Runs once; later calls return early after a successful setup.
        if (!isCastAvailable() || initialized)
            return;

        final CastContext mCastContext = getCastContext();

        if (mCastContext == null) return;

        // Watches cast availability so the cast trigger can be shown.
        mCastContext.addCastStateListener(castStateListener);

        // The reload listener is registered before the tracking listener.
        CastManager.addListener(reloadListener);
        CastManager.addListener(sessionListener);

        initialized = true;
    }

    /**
     * Checking also has a side effect: when not casting, pending request and position are cleared.
     */
    public static boolean isCasting() {
        // include if session connected but no device found
        boolean isCasting = isSessionConnected() || isConnectedToDevice();

        // clear pending state if not casting
        if (!isCasting) {
            pendingRequest = null;
            pendingPosition = -1;
        }

        return isCasting;
    }

    public static boolean isSessionConnected() {
        return (isCastAvailable() && getCastSession() != null && getCastSession().isConnected());
    }

    public static boolean isConnectedToDevice(){
        return (isCastAvailable() && getCastSession() != null && getCastSession().isConnecting() && getCastDevice() != null);
    }

    public static boolean isCastAvailable() {
        return AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext());
    }

    /**
     * used within ui to determine if this cast is coming from this device
     *
     * @return if this device sent this cast
     */
    public static boolean isSentByThisDevice() {
        if (getRemoteMediaInfo() != null)
            return AppUtil.getUserInstallId().equals(getRemoteMediaInfo().getMetadata().getString("sapSenderUID"));

        return false;
    }

    public static boolean isMediaPlaying() {
        try {
            return getRemoteMediaClient().isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public static void stopPlayback() {
        // turn off player
        try {
            getRemoteMediaClient().pause();
        } catch (Exception e) {

        }
    }


    /**
     * loads the pending request once a cast session has started
     */
    private static final CastSessionListener reloadListener = new CastSessionListener() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            if (pendingRequest != null) {
                // Loading again may hold the request once more if the client is still missing.
                loadMedia(pendingRequest);
            }
        }
    };

    /**
     * reports playback state changes for play tracking
     */
    private final static CastSessionListener sessionListener = new CastSessionListener(new PlayTrackingCastListener());

    /**
     * shows the cast trigger once cast devices are available
     */
    private final static CastStateListener castStateListener = new CastStateListener() {
        // The listener removes itself after the first state other than 1 seen outside a showcase,
        // so the trigger is shown at most once per registration.
        @Override
        public void onCastStateChanged(int state) {
            if (state != CastState.NO_DEVICES_AVAILABLE) {
                // skip while a showcase is active
                if (ApplicationInstance.getRootInstance().activeShowcaseHandler == null) {
                    if (state == CastState.NOT_CONNECTED && TheChurchApp.deepLinkHandlers.size() == 0) {
                        // Skipped while deep link handlers are waiting.
                        CastManager.showCastTrigger();

                        // show trigger right away
                        if (TheChurchApp.getCurrentActivity() instanceof MainActivity && ((MainActivity) TheChurchApp.getCurrentActivity()).contentLoaded) {
                            ApplicationInstance.getCurrentInstance().getTriggerManager().showTriggers(TheChurchApp.getCurrentActivity());
                        }
                    }

                    // clear listener if state received
                    if (getCastContext() != null)
                        getCastContext().removeCastStateListener(castStateListener);
                }
            }
        }
    };

    public static void showCastTrigger(){
        ApplicationInstance.getCurrentInstance().getTriggerManager().showTrigger(TriggerKey.GOOGLECAST, R.id.media_route_button);
    }
}
