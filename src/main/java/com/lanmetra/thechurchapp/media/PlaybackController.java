/*
 * Plays a playlist through one lazily built controller, either on a local ExoPlayer or on a cast
 * session, as chosen by castActive. Picking a track runs loadCurrentItem and then preparePlayer;
 * the player's ready callback, or the cast state callback, reaches handlePrepared, which calls
 * start, and a one-second loop then reports position, saves state and records play tracking. The
 * fields state and previousState form a state machine that each action checks first. Changes go to
 * PlaybackListener objects, data binding, the RemoteControlClient and the media session behind the
 * notification; releaseInstance tears all of it down.
 */
package com.lanmetra.thechurchapp.media;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaStatus;

import com.google.gson.JsonElement;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.AudioFocusController;
import com.lanmetra.util.BitmapUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StorageUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.cast.CastPlaybackListener;
import com.lanmetra.util.cast.CastSessionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the audio focus callback and playback source, the ExoPlayer listener and the cast
 * listener all at once; extending BaseObservable lets notifyChange refresh any views bound to its
 * getters.
 */
public class PlaybackController extends BaseObservable
        implements AudioFocusController.PlaybackCallback, AudioFocusController.PlaybackSource, Player.Listener, CastPlaybackListener {

    /**
     * Set by getInstance and cleared by releaseInstance; the static helpers test it directly when
     * they must not create a player as a side effect.
     */
    private static PlaybackController instance;
    /**
     * Listeners added with retain set to true outlive a release, because initPlayer copies them
     * into the listener map of the next controller.
     */
    private static HashMap<String, PlaybackListener> retainedListeners = new HashMap<>();

    private ExoPlayer player;
    public enum EventType {
        NONE,
        CAPTIONS
    }
    /**
     * Built once in initPlayer and shared by every media source that buildMediaSource creates,
     * whatever the stream type.
     */
    private DataSource.Factory mediaDataSourceFactory;

    /**
     * A permutation of playlist indices, created as the identity order by setPlaylist;
     * shuffleIndex is the position inside it, and playNext and playPrevious turn it back into
     * playlistIndex.
     */
    private ArrayList<Integer> shuffleOrder;
    private int shuffleIndex;

    /**
     * previousState holds the state a seek began from (set in seekTo) or Paused after a notified
     * pause; handleSeekComplete and isPreparingState read it to decide what follows a seek.
     */
    private PlaybackState state = PlaybackState.Idle;
    private PlaybackState previousState = PlaybackState.Idle;
    private boolean restoring;

    /**
     * getPosition returns this while a seek or scan is in flight, so the UI shows the target
     * rather than the stale player position.
     */
    private int seekTarget = 0;
    /**
     * In milliseconds; stopPlayer sets it to -1, canSeek treats anything up to 60000 as not
     * seekable, and togglePlayPause stops rather than pauses while it is negative.
     */
    private int duration = -1;
    private boolean pictureInPicture = false;

    private List<PlaylistItem> playlist = new ArrayList<>();
    public boolean externalFlag = false;
    /**
     * Set to -1 when the playlist is empty; getCurrentItem returns null for any value outside 0 to
     * size-1.
     */
    private int playlistIndex = 0;
    /**
     * Raised by each player error and reset by start and by a new playlist; once it passes 3,
     * onPlayerError stops retrying.
     */
    private int errorCount = 0;

    /**
     * The controller's wish to play once preparation ends, separate from the ExoPlayer flag;
     * handlePrepared calls start only while it is true.
     */
    public boolean playWhenReady = false;

    private boolean captionsVisible = false;
    private boolean keepScreenOn = false;
    private boolean seekbarVisible = false;
    private boolean userSeeking = false;

    public enum RepeatMode {REPEAT_NONE, REPEAT_ONE, REPEAT_ALL}
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;

    private boolean shuffle = false;

    private float playbackSpeed = 1f;

    /**
     * Derived only in updatePlayingState; a change fires notifyChange.
     */
    private boolean playbackActive = false;

    /**
     * Millisecond position to restore after prepare; -1 or 0 means none. handleSeekComplete
     * consumes it and sets it back to -1.
     */
    private int resumePosition = -1;

    public Bitmap albumArt = null;

    private int bufferedPercent = 0;

    /**
     * Kept so restorePlaylistPosition can find the same item again after the playlist is
     * reordered.
     */
    private String currentIdentifier = null;
    private String currentUrl = null;
    public boolean requestsVideo = false;
    public boolean loading = false;
    public boolean screenPaused = false;
    private boolean videoRendered = false;

    /**
     * Forces isActive to true, which keeps releaseInstance from tearing the player down.
     */
    public boolean releaseRequested = false;
    /**
     * Set when a pause arrives while preparing, so handlePrepared stops the player instead of
     * moving to Prepared.
     */
    private boolean prepareCanceled = false;

    private boolean saving = false;
    private long lastSaveTime = 0;
    /**
     * A nonzero value means a scan is running; getScanAmount sets it on the first step and endScan
     * and the stop paths clear it.
     */
    private long scanStartTime = 0;
    private long lastTrackingTime = 0;

    /**
     * Chooses between CastManager and the local player in nearly every branch below.
     */
    private boolean castActive = false;
    private CastSessionListener castListener = null;

    private HashMap<String, PlaybackListener> listeners;

    private MediaSessionConnector mediaSessionConnector;
    private ComponentName mediaButtonReceiver;
    private RemoteControlClient remoteControlClient;
    private MediaPlaybackService service;
    private boolean serviceBound = false;

    /**
     * Built without a Looper argument, so it posts to the thread that created the controller; the
     * progress loop runs there.
     */
    private Handler handler = new Handler();
    private Runnable progressUpdater;

    private AudioFocusController audioFocusManager;


    /**
     * Only getInstance calls this, and it then runs initPlayer; the focus controller gets this
     * object as both its callback and its playback source.
     */
    private PlaybackController() {
        audioFocusManager = new AudioFocusController();
        audioFocusManager.setCallback(this);
        audioFocusManager.setPlayer(this);

        listeners = new HashMap<>();
        progressUpdater = createProgressUpdater();
        mediaButtonReceiver = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
    }

    public interface PlaybackListener {

        void onBufferedChanged(int percent);
        void onLocalAudioItemDeleted(PlaylistItem audioItem, PlaybackController controller);
        void onPlayerStateChanged(PlaybackState state);
        void onPositionChanged(PlaylistItem item, int progress, int duration);
        void onScan(PlaybackController controller);
        void onSeekComplete(PlaybackController controller);
    }

    /**
     * Each event subclasses this and overrides notifyListener; notifyListeners calls it once per
     * registered listener.
     */
    private class ListenerNotifier {

        public void notifyListener(PlaybackListener listener) {

        }
    }

    /**
     * Adds a PlaybackListener.  Optionally will store the listener for re-initialization of
     * the PlaybackController.
     * @param listener The PlaybackListener to be added.
     * @param retain Also keep the listener for a PlaybackController created after a release.
     */
    public static void addListener(PlaybackListener listener, boolean retain) {

        if (listener == null) {
            return;
        }

        // The key joins the class name and hashCode, so adding the same listener twice keeps one
        // entry, and removeListener must build the same key to find it.
        String key = listener.getClass().toString() + Integer.toString(listener.hashCode());

        // getInstance creates the controller and its player when none exists, so adding a listener
        // can start that setup.
        if (!getInstance().listeners.containsKey(key)) {
            getInstance().listeners.put(key, listener);
        }

        if (retain && !retainedListeners.containsKey(key)) {
            retainedListeners.put(key, listener);
        }
    }

    public static void addListener(PlaybackListener listener) {
        addListener(listener, false);
    }

    public static void removeListener(PlaybackListener listener) {

        if (listener == null) {
            return;
        }

        String key = listener.getClass().toString() + Integer.toString(listener.hashCode());

        // Checking instance first keeps a removal from creating a controller just to remove
        // nothing.
        if (instance != null && getInstance().listeners.containsKey(key)) {
            getInstance().listeners.remove(key);
        }

        if (retainedListeners.containsKey(key)) {
            retainedListeners.remove(key);
        }
    }

    private void notifyListeners(final ListenerNotifier notifier) {
        // listeners is null after releaseInstance, which turns every notification into a no-op;
        // otherwise the order follows the HashMap, not the order of adding.
        if (listeners != null) {
            for (Map.Entry<String, PlaybackListener> listener : listeners.entrySet()) {
                notifier.notifyListener(listener.getValue());
            }
        }
    }

    /**
     * Writes the current duration, in seconds, into every media entry of the item and stores the
     * position as lastPlayedPosition, which saveState later persists; a length of 125000 ms
     * becomes 125.0.
     */
    private void notifyPositionChanged(final PlaylistItem item) {
        if (item == null || item.getActiveMediaItem() == null) {
            return;
        }

        final int position = getPosition();
        final int length = getDuration();

        for (MediaSet.MediaItem mediaItem : item.media) {
            mediaItem.duration = length / 1000f;
        }

        item.lastPlayedPosition = position;

        notifyListeners(new ListenerNotifier() {
            @Override
            public void notifyListener(PlaybackListener listener) {
                listener.onPositionChanged(item, position, length);
            }
        });
    }

    /**
     * Mirrors the controller state onto the RemoteControlClient and does nothing while casting;
     * with no client yet, Started builds one through updateRemoteControl, which calls back here
     * once the client exists, so the recursion stops.
     */
    private void updatePlaybackState(PlaybackState newState) {

        if (castActive) {
            return;
        }

        if (remoteControlClient != null) {
            switch (newState) {
                case Started:
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    break;
                case Paused:
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    break;
                case Stopped:
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    break;
                default:
                    break;
            }
        } else if (newState == PlaybackState.Started) {
            updateRemoteControl(getCurrentItem());
        }
    }

    private void setBufferedPercent(int percent) {
        this.bufferedPercent = percent;

        final PlaybackController controller = this;

        notifyListeners(new ListenerNotifier() {
            @Override
            public void notifyListener(PlaybackListener listener) {
                listener.onBufferedChanged(controller.getBufferedPercent());
            }
        });
    }

    private void setNotificationIcon(int iconId) {
        if (service != null) {
            service.setPlayPauseIcon(iconId);
        }
    }

    /**
     * Loads the item's art asynchronously; on success the first bitmap, transformed, goes onto the
     * remote control client as artwork, and a failure leaves the old artwork in place.
     */
    private void updateMediaSessionArt(final PlaylistItem item) {
        if (item == null) {
            return;
        }

        String artLocation = item.getAlbumArtSource();

        if (StringUtils.hasText(artLocation)) {

            final ArrayList<Bitmap> images = new ArrayList<>();

            ImageLoader.loadBitmaps(images, artLocation, true, new ImageLoader.Callback() {
                @Override
                public void onLoadFailed(ImageView imageView) {

                }

                @Override
                public void onLoaded(ImageView imageView, boolean fromLocalFile) {

                    if (images.size() > 0) {

                        Bitmap artwork = images.get(0);

                        if (remoteControlClient != null) {
                            remoteControlClient.editMetadata(false)
                                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, BitmapUtil.Transformer.transform(artwork))
                                    .apply();
                        }
                    }

                }
            });
        }
    }

    /**
     * A null item or an active cast tears the client down: Stopped is sent, then the media button
     * receiver and client are unregistered. Otherwise the receiver is registered on every call,
     * the client is built once, and state, transport flags, metadata and art follow.
     */
    private void updateRemoteControl(PlaylistItem item) {
        if (castActive || item == null) {

            if (remoteControlClient != null) {

                // Sent while the client still exists, so the client receives the stopped state
                // before it is unregistered and dropped.
                updatePlaybackState(PlaybackState.Stopped);

                AudioManager audioService = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);

                audioService.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                audioService.unregisterRemoteControlClient(remoteControlClient);

                remoteControlClient = null;
            }

            return;
        }

        AudioManager audioService = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        audioService.registerMediaButtonEventReceiver(mediaButtonReceiver);

        if (remoteControlClient == null) {

            // build the PendingIntent for the remote control client
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonReceiver);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(TheChurchApp.getAppContext(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // create and register the remote control client
            remoteControlClient = new RemoteControlClient(mediaPendingIntent);
            audioService.registerRemoteControlClient(remoteControlClient);

        }

        // The client is known to be non-null here, so this updates it directly and does not
        // recurse.
        updatePlaybackState(PlaybackState.Started);

        // Flags for the media transport control that this client supports.
        remoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        // update the remote controls
        remoteControlClient.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.title)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, item.getSubtitle())
                .apply();

        updateMediaSessionArt(item);
    }

    /**
     * Keeps albumArt in step with the current item for the notification and media session. A null
     * item clears the bitmap but rebuilds the notification only when the service is bound;
     * otherwise the bitmap loads asynchronously and updateNotification makes MediaMetadataProvider
     * read it again.
     */
    private void updateAlbumArt(final PlaylistItem item) {
        if (item == null) {

            if (service != null) {
                albumArt = null;
                service.rebuildNotification();
                updateNotification();
            }

            return;
        }

        String artLocation = item.getAlbumArtSource();

        if (StringUtils.hasText(artLocation)) {

            final ArrayList<Bitmap> images = new ArrayList<>();

            ImageLoader.loadBitmaps(images, artLocation, true, new ImageLoader.Callback() {
                @Override
                public void onLoadFailed(ImageView imageView) {

                }

                @Override
                public void onLoaded(ImageView imageView, boolean fromLocalFile) {

                    if (images.size() > 0) {

                        Bitmap artwork = images.get(0);

                        PlaybackController.this.albumArt = BitmapUtil.Transformer.transform(artwork);

                        if (service != null) {
                            service.rebuildNotification();
                        }

                        updateNotification();
                    }

                }
            });
        }
    }

    /**
     * Creates PlayTrackingData on first use and records the last played position; resetting
     * lastTrackingTime makes the progress loop wait another five minutes before the next record.
     */
    private void trackPlayback(PlaylistItem item) {

        if (item.playTrackingData == null) {
            item.playTrackingData = new PlayTrackingData(item);
        }

        item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);

        lastTrackingTime = System.currentTimeMillis();
    }

    /**
     * The instance is assigned before initPlayer runs, so the initCast call inside initPlayer
     * passes its instance check and can register the cast listener.
     */
    public static PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
            instance.initPlayer();
        }

        return instance;
    }

    /**
     * Three cases: an active or (when casting) prepared item is paused locally or on the cast
     * device; a preparing item is marked canceled so handlePrepared stops it; any other state
     * returns before touching the remote control or the notification icon.
     */
    private void pausePlayer(boolean notify) {

        if (state == PlaybackState.Started ||
                state == PlaybackState.Paused ||
                (state == PlaybackState.Prepared && castActive)) {

            playWhenReady = false;

            if (castActive) {
                CastManager.stopPlayback();
            } else {
                player.setPlayWhenReady(false);
            }

            if (notify) {
                changeState(PlaybackState.Paused);
                // changeState has just set Paused, so previousState becomes Paused too and a later
                // seek complete does not restart playback.
                previousState = state;
            } else {
                state = PlaybackState.Paused;
            }

            updateMediaActivityFlag();

        } else if (isPreparingState()) {

            prepareCanceled = true;
            playWhenReady = false;

            if (castActive) {
                // The cast path has no ready callback to act on the cancel flag, so handlePrepared
                // runs now and stops the player at once.
                handlePrepared();
            }

        } else {
            return;
        }

        updatePlaybackState(PlaybackState.Paused);
        setNotificationIcon(R.drawable.button_notification_play);
    }

    /**
     * Resets buffering and scan data and drops the foreground notification, then stops the local
     * player and ends in Idle; notify chooses whether listeners hear the change or the state is
     * set silently.
     */
    private void stopInternal(boolean notify) {

        bufferedPercent = 0;
        scanStartTime = 0;

        stopForeground();

        // Seeking is folded into Prepared so it passes the state list below; End and
        // PlaybackLocationChanged do not pass it and keep their state.
        if (state == PlaybackState.Seeking) {
            state = PlaybackState.Prepared;
        }

        if (state == PlaybackState.Idle || state == PlaybackState.Prepared ||
                state == PlaybackState.Preparing || state == PlaybackState.Started ||
                state == PlaybackState.Paused || state == PlaybackState.Stopped ||
                state == PlaybackState.PlaybackCompleted || state == PlaybackState.Error) {

            if (!castActive) {
                player.stop();
                player.setPlayWhenReady(false);

                if (mediaSessionConnector != null && mediaSessionConnector.mediaSession != null) {
                    mediaSessionConnector.mediaSession.setActive(false);
                }
            }

            // Idle, not Stopped, is the result, so preparePlayer's idle check passes right after
            // its own silent stop.
            PlaybackState newState = PlaybackState.Idle;

            if (notify) {
                changeState(newState);
            } else {
                state = newState;
            }

            updatePlayingState();
        }
    }

    /**
     * Needs an existing controller and an available cast service; the session listener is
     * registered only once, and if a session is already casting the current item, playback moves
     * to the cast device at once.
     */
    public static void initCast() {

        if (instance != null && CastManager.isCastAvailable()) {

            if (getInstance().castListener == null) {
                getInstance().castListener = new CastSessionListener(getInstance());
                CastManager.addListener(getInstance().castListener);
            }

            getInstance().castActive = CastManager.isCasting();

            if (getInstance().castActive && getInstance().isCurrentItemCastable()) {
                getInstance().startCastPlayback();
            }
        }
    }

    public static void removeCastListener() {
        if (instance == null) {
            return;
        }

        if (getInstance().castListener != null) {
            CastManager.removeListener(getInstance().castListener);
            getInstance().castListener = null;
        }
    }

    /**
     * Releases the player when the app is closing and playback is not in use,
     * otherwise only saves the playback state.
     */
    public static void releaseInstance() {
        if (instance == null) {
            return;
        }

        if (!getInstance().isActive() && !getInstance().audioFocusManager.focusHeld
                && !getInstance().audioFocusManager.focusPending) {

            // State is saved first, while the playlist is still set, then the cast listener,
            // service, player and media session are released in turn.
            instance.saveState();
            removeCastListener();
            instance.stopService();

            Log.d("MediaPlayback", "Releasing Audio Player as the app is closing and it's not in use");
            Log.d("MediaPlayback", "mediaPlayer.release");

            instance.stopPlayer();
            instance.player.removeListener(instance);
            instance.player.release();

            if (instance.mediaSessionConnector != null) {
                instance.mediaSessionConnector.setPlayer(null);
                instance.mediaSessionConnector.mediaSession.release();
            }

            instance.mediaSessionConnector = null;
            instance.state = PlaybackState.End;
            // With listeners null, notifications during the rest of teardown go nowhere; the next
            // getInstance builds a new controller with the retained listeners.
            instance.listeners = null;
            instance.mediaDataSourceFactory = null;
            instance.albumArt = null;
            instance.setPlaylist(null);
            instance.playlistIndex = 0;
            instance.remoteControlClient = null;
            instance = null;

        } else if (getInstance().isActive()) {
            instance.saveState();
        }
    }

    /**
     * service is non-null only between connect and disconnect; startLocalPlayer waits on it before
     * going to the foreground.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            MediaPlaybackService.LocalBinder localBinder = (MediaPlaybackService.LocalBinder) binder;
            service = localBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
            serviceBound = false;
        }
    };

    /**
     * Binding is asynchronous with BIND_AUTO_CREATE, so service stays null until
     * onServiceConnected runs on a later turn of the main thread.
     */
    private void bindService() {
        if (service == null) {
            Context applicationContext = TheChurchApp.getAppContext();
            Intent i = new Intent(applicationContext, MediaPlaybackService.class);
            applicationContext.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Takes over a cast session already playing the current item: Started if the remote is
     * playing, else Paused, then a seek to the cast position (getPosition reads the cast while
     * castActive) and a restart of the progress loop.
     */
    private void startCastPlayback() {

        PlaybackState state = (CastManager.isMediaPlaying()) ? PlaybackState.Started : PlaybackState.Paused;

        changeState(state);
        updateDuration();

        seekTo(getInstance().getPosition());

        progressUpdater.run();
    }

    /**
     * While casting, the duration changes only when the cast is playing the current item; locally
     * it comes from the player. Any change refreshes the session metadata and the bindings.
     */
    private void updateDuration() {

        int oldDuration = duration;

        if (castActive) {

            if (isCurrentItemCastable()) {
                duration = CastManager.getDuration();
            }

        } else {
            duration = (int) player.getDuration();
        }

        if (oldDuration != duration) {
            updateNotification();
            notifyChange();
        }
    }

    /**
     * Builds the one-second progress loop; the weak reference lets a tick that finds no controller
     * end quietly.
     */
    private Runnable createProgressUpdater() {

        final WeakReference<PlaybackController> controllerRef = new WeakReference<>(this);

        return new Runnable() {
            @Override
            public void run() {

                PlaybackController controller = controllerRef.get();
                if (controller == null) {
                    return;
                }

                // A direct call drops a tick still posted, so only one loop runs.
                handler.removeCallbacks(this);

                if (isPlaying()) {

                    PlaylistItem item = controller.getCurrentItem();
                    if (item != null) {

                        updateDuration();

                        notifyPositionChanged(item);

                        if (controller.player.getBufferedPercentage() != controller.bufferedPercent) {
                            controller.setBufferedPercent(controller.player.getBufferedPercentage());
                        }

                        // Saves every 10 seconds while playing unless a save is already running;
                        // lastSaveTime is set inside saveState.
                        if (!saving && System.currentTimeMillis() > lastSaveTime + 10 * android.text.format.DateUtils.SECOND_IN_MILLIS) {
                            Log.d("MediaPlayback", "Saving media playback state at position: " + item.lastPlayedPosition);
                            saveState();
                        }

                        if (!castActive) {
                            // Local playback only; lastTrackingTime is 0 after each prepare, so
                            // the first tick of a new item records at once.
                            if (System.currentTimeMillis() > lastTrackingTime + 5 * android.text.format.DateUtils.MINUTE_IN_MILLIS) {
                                trackPlayback(item);
                            }
                        }
                    }

                    // The loop reposts itself only while playing, so pausing or stopping ends it
                    // with no explicit cancel. Each start, or cast state change, calls run()
                    // again, in place of any tick still posted.
                    handler.postDelayed(this, android.text.format.DateUtils.SECOND_IN_MILLIS);
                }
            }
        };
    }

    /**
     * Builds the local player stack in order: a track selector with a caption language, the
     * ExoPlayer, a media session on API 21 and up, HTTP and local data sources, then cast state,
     * service binding, retained listeners and saved preferences.
     */
    private void initPlayer() {
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(TheChurchApp.getAppContext(), videoTrackSelectionFactory);
        String language = Locale.getDefault() != null ? Locale.getDefault().getLanguage() : null;

        // Try to grab the default language from the device accessibility
        CaptioningManager captioningManager = (CaptioningManager) TheChurchApp.getAppContext().getSystemService(Context.CAPTIONING_SERVICE);
        // The captioning manager's locale, when set, wins over the device default language.
        if (captioningManager != null && captioningManager.getLocale() != null) {
            language = captioningManager.getLocale().getLanguage();
        }

        if (language != null) {
            // Prefer captions in the selected language.
            DefaultTrackSelector.Parameters.Builder params = trackSelector.buildUponParameters();
            params.setPreferredTextLanguage(language);
            trackSelector.setParameters(params.build());
        }

        player = new ExoPlayer.Builder(TheChurchApp.getAppContext()).setTrackSelector(trackSelector).build();
        player.addListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaSession mediaSession = new MediaSession(TheChurchApp.getAppContext(), "media_player");
            MediaSessionCompat mediaSessionCompat = MediaSessionCompat.fromMediaSession(TheChurchApp.getAppContext(),
                    mediaSession);
            // The connector syncs the session with the player and asks MediaMetadataProvider for
            // metadata; on older versions it stays null and every use checks for that.
            mediaSessionConnector = new MediaSessionConnector(mediaSessionCompat);
            mediaSessionConnector.setMediaMetadataProvider(new MediaMetadataProvider());
            mediaSessionConnector.setPlayer(player);
        }

        String userAgent = Util.getUserAgent(TheChurchApp.getAppContext(), "YOUR_APP_KEY");
        HttpDataSource.Factory dataSourceFactory;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setConnectTimeoutMs(8000)
                    .setReadTimeoutMs(8000).setAllowCrossProtocolRedirects(true);
        } else {
            // Below API 21 the HTTP source keeps its default timeouts and redirect setting.
            dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        }

        // Sends Cache-Control no-cache on every HTTP request made through this factory.
        dataSourceFactory.setDefaultRequestProperties(Collections.singletonMap("Cache-Control", "no-cache"));

        // DefaultDataSourceFactory handles file, asset and content URIs itself and passes network
        // URIs to the HTTP factory.
        mediaDataSourceFactory = new DefaultDataSourceFactory(TheChurchApp.getAppContext(), null, dataSourceFactory);

        castActive = CastManager.isCasting();
        initCast();

        bindService();

        listeners.putAll(retainedListeners);

        loadPreferences();
        // Returns at once because the playlist starts empty; shuffleOrder is not built until
        // setPlaylist runs.
        reshuffle();
    }

    /**
     * Reached from the ready callback or cast playing while preparing, and from pausePlayer when a
     * cast prepare is canceled. A canceled prepare stops the player and clears the flag; otherwise
     * the state becomes Prepared and playback starts if wanted.
     */
    private void handlePrepared() {

        Log.d("MediaPlayback", "onPrepared.  Media is ready for playback!");

        updateDuration();

        if (prepareCanceled) {

            Log.d("MediaPlayback", "Prepare has been canceled");

            stopPlayer();

            prepareCanceled = false;

            return;
        }

        changeState(PlaybackState.Prepared);

        if (playWhenReady) {
            start();
        }

        updateMediaActivityFlag();
    }

    /**
     * Feeds the media session from the singleton's state, not from the player it receives beyond a
     * timeline check; duration is given only when canSeek holds, so live items and items of 60
     * seconds or less show none.
     */
    private static class MediaMetadataProvider implements MediaSessionConnector.MediaMetadataProvider {
        public MediaMetadataProvider() {
        }

        @Override
        public MediaMetadataCompat getMetadata(Player player) {
            // An empty timeline means nothing is loaded, so the session gets no metadata at all.
            if (player.getCurrentTimeline().isEmpty()) {
                return null;
            }

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            if (PlaybackController.getInstance().canSeek()) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                                PlaybackController.getInstance().getDuration());
            }

            if (PlaybackController.getInstance().albumArt != null) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                  PlaybackController.getInstance().albumArt);
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                                  PlaybackController.getInstance().albumArt);
            }

            PlaylistItem item = PlaybackController.getInstance().getCurrentItem();
            if (item != null) {
                if (item.title != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.title);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.title);
                }

                if (item.getSubtitle() != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
                }
            }

            return builder.build();

        }
    }

    /**
     * Prepares the current item for playback. For a download under the shown folder without write
     * permission it only asks for that permission and returns; nothing here retries once it is
     * granted.
     */
    private void loadCurrentItem() {

        final PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        // check for write permission
        if (item.downloadedFilePath != null && item.downloadedFilePath.contains("/Android/data/appvendor/media/")) {
            if (!TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                TheChurchApp.ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        MediaSet.MediaItem mediaAudioItem = getCurrentItem().getActiveMediaItem();

        if (mediaAudioItem == null) {
            requestsVideo = !requestsVideo;
        }

        // Downloaded items reload their saved sharing data under the library's key for that item.
        if (item.sharingData == null && item.downloadedFilePath != null) {
            item.sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item));
        }

        // Locally the item always loads; while casting a castable item it loads only if play is
        // wanted, so a connected session is left alone until then.
        boolean canPlay = !castActive || !isCurrentItemCastable() || playWhenReady;
        if (canPlay) {
            updateRemoteControl(item);
            updateAlbumArt(item);
            preparePlayer();
        }
    }

    /**
     * Picks the source type from the last path segment: a segment ending in .mpd gives DASH, and a
     * segment with no known extension on an M3U8 item gives HLS. Downloaded audio is then read
     * from a local URL, with the type kept from the remote name.
     */
    private MediaSource buildMediaSource() {
        Uri uri = Uri.parse(currentUrl);
        String extension = uri.getLastPathSegment();
        int type = StringUtils.hasText(extension) ? Util.inferContentType(extension) : C.TYPE_OTHER;
        if (type == C.TYPE_OTHER && getCurrentItem().getActiveMediaItemFormat() == MediaSet.MediaFormat.M3U8) {
            type = C.TYPE_HLS;
        }

        if (!requestsVideo && getCurrentItem().isDownloadComplete()) {
            uri = Uri.parse(HttpStatus.getLocalUrl(currentUrl));
        }

        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_SS:
                return new SsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            default:
                // Any content type not listed above throws, which stops preparation.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Silently stops to Idle, then restores saved progress, resets per-item flags, enters
     * Preparing and resolves the URL. Casting goes straight to start; locally the source is built
     * and prepared, with a prior seek to any resume position.
     */
    private void preparePlayer() {

        stopInternal(false);

        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        // A null URL sets Error, which then fails the idle check below, so nothing is prepared.
        if (getCurrentItem().getActiveMediaItemUrlString() == null) {
            changeState(PlaybackState.Error);
            updatePlayingState();
        }

        boolean inIdleState = (state == PlaybackState.Idle || state == PlaybackState.Stopped);
        if (!inIdleState) {
            return;
        }

        // A saved copy of the item replaces its tracking data, position and duration, so resuming
        // can continue where the last session ended.
        PlaylistItem savedItem = item.getSavedState();
        if (savedItem != null) {
            item.playTrackingData = savedItem.playTrackingData;
            item.lastPlayedPosition = savedItem.lastPlayedPosition;
            item.getActiveMediaItem().duration = savedItem.getActiveMediaItem().duration;
        }

        resumePosition = item.lastPlayedPosition;

        playbackActive = false;
        lastTrackingTime = 0;
        restoring = false;
        videoRendered = false;

        currentIdentifier = getCurrentItem().getIdentifier();

        changeState(PlaybackState.Preparing);
        updateMediaActivityFlag();

        resolvePlaybackUrl();

        if (castActive) {

            start();

        } else {

            MediaSet.MediaItem mediaItem = item.getActiveMediaItem();
            double newDuration = (mediaItem != null) ? mediaItem.duration : 0.0;

            if (item != null && item.playTrackingData != null) {
                // Tracking data is dropped when the known duration is under one second or larger
                // than an int; a duration of 0.4 s floors to 0 and is dropped.
                if (Math.floor(newDuration) <= 0 || newDuration > Integer.MAX_VALUE) {
                    item.playTrackingData = null;
                }
            }

            loadPlaybackSpeed();

            boolean restoringState = resumePosition > 0;
            // The seek is issued before prepare, while the state is Preparing, so the state
            // becomes Seeking with previousState Preparing and isPreparingState stays true.
            if (restoringState) {
                seekTo(resumePosition);
            }

            MediaSource source = buildMediaSource();
            // resetPosition is false when restoring so the player keeps the seek target just set;
            // resetState is always true.
            player.prepare(source, !restoringState, true);

            if (mediaSessionConnector != null && mediaSessionConnector.mediaSession != null) {
                mediaSessionConnector.mediaSession.setActive(true);
            }
        }
    }

    /**
     * Without a bound service it rebinds and calls start again after 100 ms, repeating until the
     * service connects. Then it plays, enters Started, goes to the foreground, sets the pause
     * icon, repeats any resume seek and restarts the progress loop.
     */
    private void startLocalPlayer() {
        if (service == null) {

            stopService();
            bindService();

            final WeakReference<PlaybackController> controllerRef = new WeakReference<>(this);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (controllerRef.get() != null) {
                        controllerRef.get().start();
                    }
                }
            }, 100);

            return;
        }

        Log.d("MediaPlayback", "mediaPlayer.start (from state = " + state + ")");

        player.setPlayWhenReady(true);
        changeState(PlaybackState.Started);

        Intent i = new Intent(TheChurchApp.getAppContext(), MediaPlaybackService.class);
        // On API 26 and up this calls startForegroundService, so the service has to post its
        // foreground notification soon after.
        ContextCompat.startForegroundService(service, i);

        updatePlaybackState(PlaybackState.Started);
        setNotificationIcon(R.drawable.button_notification_pause);

        if (resumePosition > 0) {
            seekTo(resumePosition);
        }

        progressUpdater.run();
    }

    /**
     * Finds the item last prepared by identifier after the playlist changed; equalsNullable lets a
     * null identifier match a null one. When nothing matches, the index stays as it was.
     */
    public static void restorePlaylistPosition() {
        if (instance == null) {
            return;
        } else if (instance.playlist == null) {
            return;
        }

        int newIndex = -1;

        for (int index = 0; index < instance.playlist.size(); index++) {

            PlaylistItem item = instance.playlist.get(index);

            if (FormatUtil.equalsNullable(item.getIdentifier(), instance.currentIdentifier)) {
                newIndex = index;
                break;
            }
        }

        if (newIndex != -1) {
            instance.playlistIndex = newIndex;
            instance.reshuffle();
        }
    }

    /**
     * Stops playback inside the service before stopping it, unbinds if bound, and then removes the
     * remote control client.
     */
    private void stopService() {
        if (service != null) {
            service.stopPlayback();
            service.stopSelf();
        }

        if (serviceBound) {
            TheChurchApp.getAppContext().unbindService(instance.serviceConnection);
            serviceBound = false;
        }

        updateRemoteControl(null);
    }

    /**
     * playbackActive is true only outside Error, PlaybackCompleted and Stopped, and only while the
     * underlying player, local when isReady holds and cast otherwise, reports buffering. A local
     * player in STATE_BUFFERING gives true, and in STATE_READY gives false.
     */
    private void updatePlayingState() {
        boolean priorPlaybackActive = playbackActive;
        playbackActive = state != PlaybackState.Error &&
                state != PlaybackState.PlaybackCompleted &&
                state != PlaybackState.Stopped &&
                (isReady() ? (getPlayer().getPlaybackState() == Player.STATE_BUFFERING)
                        : (CastManager.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING));

        if (priorPlaybackActive != playbackActive) {
            notifyChange();
        }
    }

    /**
     * Closes out a finished track and moves on. playWhenReady is set first so the next item starts
     * as soon as it is prepared; final tracking is recorded and the data cleared for a new play.
     */
    private void handlePlaybackCompleted() {
        playWhenReady = true;

        PlaylistItem item = getCurrentItem();
        if (item != null) {
            if (!castActive && item.playTrackingData != null) {
                item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
                item.playTrackingData = null;
            }

            int newDuration = 0;
            if (item.getActiveMediaItem() != null) {
                newDuration = (int) (item.getActiveMediaItem().duration * 1000.0);
            }

            if (newDuration != 0) {
                // A track 600 s long ended at 589000 ms gives 0.9817, above 0.98, so the position
                // resets to 0; at 580000 ms (0.967) it is kept. An unknown duration always resets.
                double percentageCompleted = ((double) item.lastPlayedPosition / (double) newDuration);

                // keep from resuming near the end of the track
                if (percentageCompleted > .98) {
                    item.lastPlayedPosition = 0;
                }
            } else {
                item.lastPlayedPosition = 0;
            }
        }

        changeState(PlaybackState.PlaybackCompleted);
        updatePlayingState();
        updateAlbumArt(null);

        saveState();

        // REPEAT_ONE makes playNext reload the same item, and REPEAT_ALL wraps to the first;
        // otherwise playback stops, the notification goes, and an open MediaActivity closes.
        if (hasNext() || repeatMode != RepeatMode.REPEAT_NONE) {

            playNext();

        } else {

            updateRemoteControl(null);

            stopPlayback();
            AppUtil.refreshOptionsMenu();

            stopForeground();

            if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
                TheChurchApp.getCurrentActivity().finish();
            }
        }
    }

    /**
     * Hands the current item to the cast device; a non-castable item stays Preparing until
     * onPlaybackStateChanged sees it playing or buffering.
     */
    private void startCastPlayer() {

        PlaylistItem item = getCurrentItem();
        item.cast();

        changeState(isCurrentItemCastable() ? PlaybackState.Started : PlaybackState.Preparing);

        progressUpdater.run();
    }

    private void loadPlaybackSpeed() {
        SharedPreferences defaultPreferences = TheChurchApp.getDefaultPreferences();
        // setPlaybackSpeed changes the player only when the value differs from the field, which
        // starts at 1.
        setPlaybackSpeed(defaultPreferences.getFloat("media_playback_speed", 1f));
    }

    /**
     * While casting the remote URL is used as is. Locally a downloaded audio item plays from its
     * audio source, and a URL that opens as an asset descriptor is rewritten to an asset URI; the
     * descriptor only serves as that probe and is closed.
     */
    private void resolvePlaybackUrl() {

        currentUrl = getCurrentItem().getActiveMediaItemUrlString();

        if (castActive) {
            return;
        }

        if (!requestsVideo && getCurrentItem().isDownloadComplete()) {
            currentUrl = getCurrentItem().getAudioSource();
        }

        AssetFileDescriptor afd = StorageUtil.getAssetFileDescriptor(TheChurchApp.getAppContext(), currentUrl);

        if (afd != null) {
            currentUrl = StorageUtil.getAssetUri(currentUrl).toString();
            try {
                afd.close();
            } catch (Exception e) {
                //no-op
            }
        }
    }

    private void loadPreferences() {
        SharedPreferences defaultPreferences = TheChurchApp.getDefaultPreferences();
        // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
        // constant.
        repeatMode = RepeatMode.valueOf(defaultPreferences.getString("AudioPlayerPrefRepeat", RepeatMode.REPEAT_NONE.toString()));
        shuffle = defaultPreferences.getBoolean("AudioPlayerPrefShuffle", false);
    }

    private void saveRepeatShufflePrefs() {
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        editor.putString("AudioPlayerPrefRepeat", repeatMode.toString());
        editor.putBoolean("AudioPlayerPrefShuffle", shuffle);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private void savePlaybackSpeed() {
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        editor.putFloat("media_playback_speed", playbackSpeed);
        editor.commit();
    }

    /**
     * Persists the playlist, index, video flag and error count under keys built from the app key.
     * When the controller is inactive the playlist is stored as null with index -1 and the item's
     * saved state is removed; nothing is written when the playlist is empty unless errors passed
     * the limit.
     */
    private void saveState() {

        saving = true;
        lastSaveTime = System.currentTimeMillis();

        boolean playlistPresent = isActive() && playlist.size() > 0;

        if (playlist.size() > 0 || tooManyErrors()) {

            PlaylistItem item = getCurrentItem();
            if (item != null) {

                if (playlistPresent) {
                    item.saveState();
                } else {
                    item.removeSavedState();
                }
            }

            String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
            List<PlaylistItem> savedPlaylist = (playlistPresent) ? playlist : null;
            String jsonString = PlaylistUtil.playlistToJson(savedPlaylist);
            // The JSON bytes, in the platform default charset, are Base64 encoded;
            // getSavedPlaylist reverses both steps.
            String json64 = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);

            SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
            editor.putInt(String.format("%s_now_playing_audio_track_index", appKey), playlistPresent ? playlistIndex : -1);
            editor.putBoolean(String.format("%s_media_playback_saved_state_requests_video", appKey), requestsVideo);
            editor.putString(String.format("%s_now_playing_playlist", appKey), json64);
            editor.putInt("AudioPlayerErrorCount", errorCount);
            editor.commit();

            PlaylistLibrary.saveSharingData("SharingDataAudioPlayer", item != null ? item.sharingData : null);
        }

        saving = false;
    }

    /**
     * Starts the scan clock on the first step; each step then jumps 1.5 ms per elapsed ms plus one
     * second, capped at ten seconds. Two seconds in the jump is 4000 ms, and from six seconds on
     * it is 10000.
     */
    private int getScanAmount() {
        if (!isScanning()) {
            scanStartTime = new Date().getTime();
        }

        int scanAmount = (int) ((new Date().getTime() - scanStartTime) * 1.5) + 1000;
        scanAmount = Math.min(scanAmount, 10000);

        return scanAmount;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Returns 0 when no app instance exists or nothing is saved; saveState stores -1 when playback
     * was inactive.
     */
    public int getSavedTrackIndex() {

        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        if (currentInstance == null) {
            return 0;
        }

        String appKey = currentInstance.getAppKey();
        SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();
        return sharedPreferences.getInt(String.format("%s_now_playing_audio_track_index", appKey), 0);
    }

    /**
     * Saved data that looks like XML goes through the legacy XML reader, anything else through
     * JSON; null when no app instance exists or nothing was saved.
     */
    public ArrayList<PlaylistItem> getSavedPlaylist() {

        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        if (currentInstance == null) {
            return null;
        }

        String appKey = currentInstance.getAppKey();
        SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();
        ArrayList<PlaylistItem> audioPlaylist = null;

        String jsonString64 = sharedPreferences.getString(String.format("%s_now_playing_playlist", appKey), null);
        if (jsonString64 != null) {

            String jsonString = new String(Base64.decode(jsonString64, Base64.DEFAULT));

            if (StringUtils.looksLikeXml(jsonString)) {
                audioPlaylist = PlaylistUtil.deserializePlaylistFromLegacyXML(jsonString);
            } else {
                audioPlaylist = PlaylistUtil.playlistFromJson(jsonString);
            }
        }

        return audioPlaylist;
    }

    public boolean hasSavedVideoRequest() {

        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        if (currentInstance == null) {
            return false;
        }

        String appKey = currentInstance.getAppKey();
        SharedPreferences sharedPreferences = TheChurchApp.getDefaultPreferences();
        return sharedPreferences.getBoolean(String.format("%s_media_playback_saved_state_requests_video", appKey), false);
    }

    public SharingData getSharingData() {
        PlaylistItem item = getCurrentItem();
        return (item != null) ? item.sharingData : null;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * Checks against the index that drives the current order; with 5 items and shuffleIndex 3, 5 >
     * 4 is true, while at index 4 it is false.
     */
    public boolean hasNext() {
        return (shuffle && playlist.size() > shuffleIndex + 1) || (!shuffle && playlist.size() > playlistIndex + 1);
    }

    /**
     * Decodes and parses the saved playlist on every call, which isCurrentItem also triggers.
     */
    public boolean hasSavedPlaylist() {
        List<PlaylistItem> savedItems = getSavedPlaylist();
        return (savedItems != null && savedItems.size() > 0);
    }

    /**
     * Invalidating the metadata makes the connector call MediaMetadataProvider again, picking up
     * new art, title or duration.
     */
    public void updateNotification() {
        if (mediaSessionConnector != null) {
            mediaSessionConnector.invalidateMediaSessionMetadata();
        }
    }

    /**
     * Error and Stopped count as active while Idle, PlaybackCompleted, End and
     * PlaybackLocationChanged do not; releaseRequested forces true.
     */
    public boolean isActive() {
        return state == PlaybackState.Error ||
                state == PlaybackState.Seeking ||
                state == PlaybackState.Prepared ||
                state == PlaybackState.Preparing ||
                state == PlaybackState.Paused ||
                state == PlaybackState.Started ||
                state == PlaybackState.Stopped ||
                releaseRequested;
    }

    public boolean isPlaybackActive() {
        return playbackActive;
    }

    public boolean isOfflineAvailable() {
        PlaylistItem item = getInstance().getCurrentItem();

        MediaSet.MediaItem mediaItem = (item != null) ? item.getActiveMediaItem() : null;

        return (mediaItem != null && mediaItem.isDownloadable() &&
                item != null && item.getAudioUrl() != null &&
                item.getAudioUrl() == mediaItem.url);
    }

    public boolean isLoading() {
        // Started counts as loading, so play() does nothing while a track is playing.
        return (state == PlaybackState.Seeking ||
                state == PlaybackState.Preparing ||
                state == PlaybackState.Started);
    }

    /**
     * A broadcast status of "live" decides when broadcast data exists, and any failure to read the
     * status counts as not live; otherwise a dynamic window in an active state means live.
     */
    public boolean isLive() {

        PlaylistItem item = getCurrentItem();
        JsonElement broadcast = (item != null) ? item.broadcast : null;

        if (broadcast != null) {

            String status = null;

            try {
                status = broadcast.getAsJsonObject().get("status").getAsJsonPrimitive().getAsString();
            } catch (Exception e) {
                //no-op
            }

            return "live".equals(status);
        }

        return (isActiveState() && player != null && player.isCurrentWindowDynamic());
    }

    public boolean isCurrentItemCastable() {
        PlaylistItem item = getCurrentItem();
        return item != null && CastManager.isCastingUrl(item.getActiveMediaItemUrlString());
    }

    public boolean isPictureInPicture() {
        return pictureInPicture;
    }

    public boolean isPlayable() {
        return state == PlaybackState.Prepared || state == PlaybackState.Started || state == PlaybackState.Paused ||
                state == PlaybackState.PlaybackCompleted;
    }

    /**
     * A seek issued during prepare still counts as preparing, so the ready callback and
     * pausePlayer treat it as a prepare.
     */
    public boolean isPreparingState() {
        return state == PlaybackState.Preparing || (state == PlaybackState.Seeking && previousState == PlaybackState.Preparing);
    }

    public boolean isScanning() {
        return scanStartTime != 0;
    }

    /**
     * Needs a playable or seeking state, a duration over 60 seconds, and for live items a seekable
     * window. A 45000 ms item gives 45 s and cannot seek; a duration of -1 cannot either.
     */
    public boolean canSeek() {
        boolean supportsSeek = (state == PlaybackState.Prepared || state == PlaybackState.Started || state == PlaybackState.Paused ||
                state == PlaybackState.PlaybackCompleted || state == PlaybackState.Seeking);

        if (!supportsSeek) {
            return false;
        }

        float durationInSeconds = duration / 1000f;
        if (durationInSeconds <= 60) {
            return false;
        }

        boolean live = isLive();
        if (live && (player == null || !player.isCurrentWindowSeekable())) {
            return false;
        }

        return true;
    }

    public boolean isSharingEnabled() {
        SharingData sharingData = getInstance().getSharingData();
        return sharingData != null && sharingData.hasContent();
    }

    public boolean isShuffle() {
        return shuffle;
    }

    /**
     * Controls show only for non-live seekable media that is a broadcast item or in an active
     * state.
     */
    public boolean shouldShowControls() {

        boolean live = isLive();
        boolean canSeek = canSeek();

        canSeek = !live && canSeek;

        PlaylistItem item = getCurrentItem();

        return canSeek && ((item != null && item.broadcast != null) ||
                isActiveState());
    }

    /**
     * Only Idle, Prepared, Started, Paused and PlaybackCompleted can count as playing. Locally the
     * player's own play flag decides even while Idle or Paused; on cast it must be Started with a
     * castable item.
     */
    public boolean isPlaying() {

        if (state == PlaybackState.Stopped) {
            return false;
        } else if (state != PlaybackState.Idle && state != PlaybackState.Prepared && state != PlaybackState.Started &&
                state != PlaybackState.Paused && state != PlaybackState.PlaybackCompleted) {
            return false;
        }

        if (castActive) {
            return (state == PlaybackState.Started && isCurrentItemCastable());
        } else {
            return player.getPlayWhenReady();
        }
    }

    public boolean isCastingCurrentItem() {
        return isCastCompatible();
    }

    public boolean isLoadingMedia() {
        return isLoading();
    }

    /**
     * True means local playback; the preference delegate set in loadPlaylist also reads it to
     * choose local media.
     */
    @Override
    public boolean isReady() {
        return !castActive;
    }


    public boolean isVideoRendered() {
        return videoRendered;
    }

    public void setVideoRendered(boolean videoRendered) {
        this.videoRendered = videoRendered;
        notifyChange();
    }

    public boolean isRestoring() {
        return restoring;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isCaptionsVisible() {
        return captionsVisible;
    }

    public boolean isSeekbarVisible() {
        return seekbarVisible;
    }

    public boolean isUserSeeking() {
        return userSeeking;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "%s\n\tPlaylist Count: %d\n\tCurrent Item Index: %d\n\tCurrent Item Duration: %d\n\tCurrent Item Position: %d\n\tBuffered Percent: %d\n\tState: %s",
                "MediaPlayback", playlist.size(), playlistIndex, duration, getPosition(), bufferedPercent,
                state.toString());
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        MediaSessionCompat mediaSessionCompat = null;
        if (mediaSessionConnector != null) {
            mediaSessionCompat = mediaSessionConnector.mediaSession;
        }

        return mediaSessionCompat != null ? mediaSessionCompat.getSessionToken() : null;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public int getPlaylistIndex() {
        return playlistIndex;
    }

    public int getPlaylistSize() {
        return playlist != null ? playlist.size() : 0;
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public String getColorHex() {
        PlaylistItem item = getCurrentItem();
        return item == null ? null : item.getActiveColorHex();
    }

    public String getAlbumArtSource() {
        PlaylistItem item = getCurrentItem();
        return item == null ? null : item.getAlbumArtSource();
    }

    /**
     * The activity is told only when the value changes and a MediaActivity is in front.
     */
    public void updateMediaActivityFlag() {
        boolean priorKeepScreenOn = keepScreenOn;
        // The screen is kept on only for local video that loads or plays in an open MediaActivity.
        keepScreenOn = ((TheChurchApp.getCurrentActivity() instanceof MediaActivity) && !castActive && requestsVideo && isLoading());

        if (keepScreenOn != priorKeepScreenOn && TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            MediaActivity mediaActivity = (MediaActivity) TheChurchApp.getCurrentActivity();
            mediaActivity.setKeepScreenOn(keepScreenOn);
        }
    }

    /**
     * The entry is resolved through PlaylistLibrary, so the object returned can differ from the
     * one in the list; handleLocalItemDeleted compares them by reference.
     */
    public PlaylistItem getCurrentItem() {
        if (playlistIndex >= 0 && playlistIndex < playlist.size()) {
            return PlaylistLibrary.getItem(playlist.get(playlistIndex));
        }

        return null;
    }

    public void reshuffle() {
        // No-op for zero or one items, a negative index, or shuffle off; turning shuffle off
        // leaves the old order, which the plain index ignores.
        if (playlist.size() <= 1 || playlistIndex < 0 || !shuffle) {
            return;
        }

        // Moves the current index to the front of the shuffle order so the track now playing stays
        // first and shuffleIndex 0 points at it. The index is removed by value, so an order that
        // was already shuffled keeps each index once.
        shuffleOrder.remove(Integer.valueOf(playlistIndex));
        Collections.shuffle(shuffleOrder);
        shuffleOrder.add(0, playlistIndex);
        shuffleIndex = 0;
    }

    /**
     * Cast state callback, ignored unless the cast device is playing the current item's URL.
     * Paused completes a pending seek or marks Paused; playing or buffering completes a prepare
     * (pausing again if play was not wanted), completes a seek, or marks Started and restarts the
     * progress loop.
     */
    @Override
    public void onPlaybackStateChanged(int state, boolean stateChanged) {

        if (!isCastCompatible()) {
            return;
        }

        switch (state) {
            case MediaStatus.PLAYER_STATE_IDLE:
                // A change to cast idle, confirmed by the remote client, is treated as the end of
                // the track.
                if (stateChanged && CastManager.getRemoteMediaClient().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
                    handlePlaybackCompleted();
                }
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                if (this.state == PlaybackState.Seeking) {

                    handleSeekComplete();

                } else if (this.state != PlaybackState.Paused) {
                    changeState(PlaybackState.Paused);
                }

                updatePlayingState();

                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_BUFFERING:
                if (this.state == PlaybackState.Preparing) {

                    handlePrepared();

                    if (!this.playWhenReady) {
                        pausePlayback();
                    }

                } else if (this.state == PlaybackState.Seeking) {

                    handleSeekComplete();

                } else if (this.state != PlaybackState.Started) {
                    changeState(PlaybackState.Started);

                    progressUpdater.run();
                }

                updatePlayingState();

                break;
            default:
                break;
        }
    }

    /**
     * A cast starting with a castable item is adopted directly. Otherwise a switch between local
     * and cast remembers whether it was playing, marks PlaybackLocationChanged so stopPlayer stops
     * it, resets the media choice and reloads when local or when play was wanted.
     */
    @Override
    public void onConnectionChanged(boolean casting) {
        if (casting && isCurrentItemCastable()) {
            castActive = casting;
            startCastPlayback();
            return;
        }

        if (isPlayable() && castActive != casting) {
            playWhenReady = isPlaying();
            // Set silently so stopPlayer stops it while stopInternal, called later by
            // preparePlayer, leaves the state alone.
            state = PlaybackState.PlaybackLocationChanged;
            stopPlayer();
        }

        castActive = casting;

        if (getCurrentItem() != null) {
            getCurrentItem().resetActiveMediaItem();
        }

        if (!casting || playWhenReady) {
            loadCurrentItem();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    /**
     * Announces a track change on the local broadcast "playbackEvent" with EventType CAPTIONS so
     * receivers can refresh caption choices.
     */
    @Override
    public void onTracksChanged(Tracks tracks) {
        Intent intent = new Intent("playbackEvent");
        intent.putExtra("eventType", EventType.CAPTIONS);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    /**
     * Logs the message of the failing part and counts the error. Errors one to three trigger a
     * silent reload through stopPlayback and loadCurrentItem; the fourth only shows a toast and
     * stays in Error until start resets the count.
     */
    @Override
    public void onPlayerError(PlaybackException playbackError) {
        ExoPlaybackException error = (ExoPlaybackException) playbackError;
        String errorMessage;
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                errorMessage = error.getSourceException().getMessage();
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                errorMessage = error.getRendererException().getMessage();
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                errorMessage = error.getUnexpectedException().getMessage();
                break;
            default:
                errorMessage = "";
                break;
        }
        Log.e("MediaPlayback", "A media player error has occurred.\n\t" +
                "Error: " + Integer.toString(error.type) +
                "\n\tReason: " + errorMessage);

        errorCount++;

        changeState(PlaybackState.Error);
        updatePlayingState();

        if (tooManyErrors()) {
            AppUtil.showShortToast(TheChurchApp.getAppContext().getResources().getString(R.string.error_default_title));
        } else {
            stopPlayback();
            loadCurrentItem();
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * Maps a state asked for by the audio focus controller onto play, pause or stop; any other
     * state is ignored.
     */
    @Override
    public void setState(PlaybackState state) {
        switch (state) {
            case Started:
                getInstance().play();
                break;
            case Paused:
                pausePlayback();
                break;
            case Stopped:
                stopPlayer();
                break;
            default:
                break;
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    /**
     * Local seeks finish here: a position jump while Seeking completes the seek.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        if (getState() == PlaybackState.Seeking) {
            handleSeekComplete();
        }
    }

    /**
     * Focus regained; start only acts from a startable state.
     */
    @Override
    public void onPlay() {
        start();
    }

    /**
     * Playback ends in Idle after stopPlayback, not Paused, so a later play() goes through
     * loadCurrentItem and prepares again.
     */
    @Override
    public void onPause() {
        changeState(PlaybackState.Error);
        updatePlayingState();
        stopPlayback();
    }

    private boolean isActiveState() {
        return state == PlaybackState.Prepared ||
                state == PlaybackState.Started ||
                state == PlaybackState.Paused ||
                state == PlaybackState.Seeking;
    }

    /**
     * True when the cast device is playing the current item's URL.
     */
    private boolean isCastCompatible() {
        PlaylistItem audioItem = getCurrentItem();
        return (audioItem != null && CastManager.isPlayingUrl(audioItem.getActiveMediaItemUrlString(), true));
    }

    /**
     * Recorded only for local playback and only when the item has tracking data, with the position
     * at this moment.
     */
    public void trackEvent(String event) {

        if (castActive) {
            return;
        }

        PlaylistItem item = getCurrentItem();
        long position = getPosition();

        if (item != null && item.playTrackingData != null) {
            item.playTrackingData.trackEvent(event, position);
        }
    }

    /**
     * Passing the list already held does nothing, so changes made to it in place go unnoticed. An
     * empty or null list sets both indices to -1 and keeps the old shuffle order; any other list
     * resets errors and both indices to 0.
     */
    public void setPlaylist(List<PlaylistItem> newPlaylist) {

        if (newPlaylist == playlist) {
            return;
        }

        playlist = new ArrayList<>();

        if (newPlaylist == null || newPlaylist.isEmpty()) {
            playlistIndex = -1;
            shuffleIndex = -1;
            return;
        }

        playlist = newPlaylist;
        errorCount = 0;

        playlistIndex = 0;
        shuffleIndex = 0;

        // shuffleOrder starts as the identity order 0..n-1.
        shuffleOrder = new ArrayList<>(playlist.size());

        for (int index = 0; index < playlist.size(); index++) {
            shuffleOrder.add(index);
        }
    }

    /**
     * Returns when both the new and current lists are empty; an empty new list reuses the current
     * one and its video flag. Each item gets its media choice reset and a delegate that reports
     * local playback.
     */
    public void loadPlaylist(List<PlaylistItem> newPlaylist, int index, boolean isVideoRequested) {

        if (!StringUtils.isNotEmpty(newPlaylist) && !StringUtils.isNotEmpty(playlist)) {
            return;
        }

        PlaylistItem priorItem = getCurrentItem();
        if (priorItem != null) {
            saveState();
        }

        if (!StringUtils.isNotEmpty(newPlaylist)) {
            newPlaylist = playlist;
            isVideoRequested = requestsVideo;
        }

        for (PlaylistItem playlistItem : newPlaylist) {
            playlistItem.resetActiveMediaItem();

            if (playlistItem.media != null) {

                final WeakReference<PlaybackController> controllerRef = new WeakReference<>(this);

                playlistItem.media.preferenceDelegate = new MediaPreferenceDelegate() {
                    @Override
                    public boolean isLocalPlayback(MediaSet mediaSet) {
                        return (controllerRef.get() != null) && controllerRef.get().isReady();
                    }
                };
            }

            if (playlistItem.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
                playlistItem.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
            }
        }

        // The index is clamped into range, so 7 in a five-item list becomes 4 and -2 becomes 0.
        index = Math.max(index, 0);
        index = Math.min(index, newPlaylist.size() - 1);

        boolean sameItem = false;

        // When comparePlaylist matches, the current list and shuffle order stay; the same index
        // and video flag then just resume with play().
        if (PlaylistUtil.comparePlaylist(playlist, newPlaylist)) {
            sameItem = (requestsVideo == isVideoRequested && playlistIndex == index);
        } else {
            setPlaylist(newPlaylist);
        }

        requestsVideo = isVideoRequested;

        if (sameItem) {

            play();

        } else {

            stopPlayer();

            playlistIndex = index;

            if (shuffle) {
                shuffleIndex = shuffleOrder.indexOf(index);
            }

            loadCurrentItem();
        }
    }

    /**
     * Ignores the item already selected and indices past the end; a new index stops the player,
     * syncs the shuffle position and loads the item.
     */
    public void selectItem(int index) {

        if (playlist == null || index == playlistIndex || index >= getPlaylistSize()) {
            return;
        }

        stopPlayer();

        playlistIndex = index;

        if (shuffle) {
            shuffleIndex = shuffleOrder.indexOf(index);
        }

        loadCurrentItem();
    }

    /**
     * READY during a prepare finishes it; ENDED finishes the track once and returns, since
     * handlePlaybackCompleted updates the playing state itself; every other state returns at once.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {

        switch (state) {
            case Player.STATE_BUFFERING:
                break;
            case Player.STATE_READY:

                if (isPreparingState()) {
                    handlePrepared();
                }

                break;
            case Player.STATE_ENDED:

                if (this.state != PlaybackState.PlaybackCompleted) {
                    handlePlaybackCompleted();
                }

                return;
            default:
                return;
        }

        updatePlayingState();
    }

    /**
     * An item counts as current only when playback is active or a saved playlist exists.
     */
    public boolean isCurrentItem(PlaylistItem item) {
        return (isActive() || hasSavedPlaylist()) && item != null && item.matches(getCurrentItem());
    }

    public boolean tooManyErrors() {
        return errorCount > 3;
    }

    /**
     * Sets speed with the pitch left at 1.0, saves it, and notifies bindings only when the value
     * changes.
     */
    public void setPlaybackSpeed(float speed) {
        if (playbackSpeed != speed) {
            playbackSpeed = speed;
            savePlaybackSpeed();
            getPlayer().setPlaybackParameters(new PlaybackParameters(speed, 1.0F));
            notifyChange();
        }
    }

    /**
     * Acts only when the deleted file is what the local audio player is reading. If the list entry
     * differs from the library's copy, only that entry's offline data is cleared; otherwise
     * playback stops and the playlist is dropped. Listeners are told in every case.
     */
    public void handleLocalItemDeleted(final PlaylistItem item) {

        PlaylistItem currentItem = getCurrentItem();

        boolean deletingCurrentItem = item.matches(currentItem);

        if (deletingCurrentItem && currentUrl != null && currentUrl.equals(item.downloadedFilePath) && !castActive && !requestsVideo) {

            stopPlayer();

            boolean otherInstance = false;

            if (playlist.get(playlistIndex) != currentItem) {
                otherInstance = true;
            }

            if (!otherInstance) {
                stopPlayback();
            }

            saveState();

            if (otherInstance) {
                playlist.get(playlistIndex).clearOfflineData();
            } else {
                setPlaylist(null);
            }

            AppUtil.refreshOptionsMenu();
        }

        final PlaybackController controller = this;

        notifyListeners(new ListenerNotifier() {
            @Override
            public void notifyListener(PlaybackListener listener) {
                listener.onLocalAudioItemDeleted(item, controller);
            }
        });
    }

    /**
     * Does nothing while loading or playing; a playable item restarts, anything else is loaded
     * from scratch.
     */
    public void play() {

        if (!isLoading()) {
            if (isPlayable()) {
                start();
            } else {
                loadCurrentItem();
            }
        }
    }

    public void stopPlayback() {
        stopInternal(true);
    }

    /**
     * Does nothing when the state is unchanged; otherwise listeners hear the new state first, then
     * bindings refresh.
     */
    public void changeState(PlaybackState newState) {
        if (state != newState) {
            Log.d("MediaPlayback", "Notifying listeners of state change: " + state + "-->" + newState);
            state = newState;

            notifyListeners(new ListenerNotifier() {
                @Override
                public void notifyListener(PlaybackListener listener) {
                    listener.onPlayerStateChanged(newState);
                }
            });

            notifyChange();
        }
    }

    /**
     * Clears releaseRequested so the controller can become inactive, stops to Stopped and then
     * Idle, drops the playlist, hides the notification and closes an open MediaActivity.
     */
    public void reset() {

        releaseRequested = false;

        stopPlayer();

        stopPlayback();

        setPlaylist(null);

        stopForeground();

        if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            TheChurchApp.getCurrentActivity().finish();
        }
    }

    /**
     * While scanning only listeners are told. Otherwise the item's position is recorded and
     * resumePosition cleared; a finished seek that began from Started, or that restored a resume
     * point, restarts playback, and other seeks return to their previous state unless that was
     * Idle.
     */
    public void handleSeekComplete() {

        if (!isScanning()) {

            // A restored seek is a resume seek issued from Preparing, Prepared or Idle; its target
            // is the saved position, not what the player reports.
            boolean restoredState = (resumePosition > 0 &&
                    (previousState == PlaybackState.Preparing || previousState == PlaybackState.Prepared ||
                            previousState == PlaybackState.Idle));

            PlaylistItem item = getCurrentItem();
            if (item != null) {
                item.lastPlayedPosition = (restoredState) ? resumePosition : getPosition();
            }

            resumePosition = -1;

            if (state == PlaybackState.Seeking && !isPreparingState()) {

                if (previousState != state && (previousState == PlaybackState.Started || restoredState)) {

                    Log.d("MediaPlayback", "Seek complete! Restarting.");

                    // Set silently to Paused so start() sees a startable state.
                    state = PlaybackState.Paused;

                    // A restore with play not wanted leaves playback paused and pauses only if the
                    // player is already playing.
                    if (restoredState && !playWhenReady) {
                        if (isPlaying()) {
                            pausePlayback();
                        }
                    } else {
                        start();
                    }

                } else if (previousState != PlaybackState.Idle) {
                    state = previousState;
                }
            }
        }

        updateMediaActivityFlag();

        final PlaybackController controller = this;

        notifyListeners(new ListenerNotifier() {
            @Override
            public void notifyListener(PlaybackListener listener) {
                listener.onSeekComplete(controller);
            }
        });
    }

    public void stopForeground() {
        if (service != null) {
            service.showNotification(false);
        }
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
        notifyChange();
    }

    public void setPictureInPicture(boolean newValue) {
        boolean oldValue = pictureInPicture;
        pictureInPicture = newValue;
        if (oldValue != newValue) {
            // binding id of the picture-in-picture flag
            notifyPropertyChanged(12);
        }
    }

    public void setCaptionsVisible(boolean captionsVisible) {
        this.captionsVisible = captionsVisible;
        notifyChange();
    }

    public void setSeekbarVisible(boolean seekbarVisible) {
        this.seekbarVisible = seekbarVisible;
        notifyChange();
    }

    public void setUserSeeking(boolean userSeeking) {
        this.userSeeking = userSeeking;
        notifyChange();
    }

    /**
     * Stops only from states that hold or finished media, and from Preparing only while casting;
     * Idle, Seeking and Error are left alone. Audio focus is released before the player stops.
     */
    public void stopPlayer() {

        if (state == PlaybackState.Started || state == PlaybackState.PlaybackCompleted || state == PlaybackState.PlaybackLocationChanged ||
                state == PlaybackState.Paused || state == PlaybackState.Prepared || state == PlaybackState.Stopped || (state == PlaybackState.Preparing && castActive)) {

            audioFocusManager.releaseFocus();

            if (!castActive) {
                player.stop();
            }

            changeState(PlaybackState.Stopped);

            updatePlayingState();

            bufferedPercent = 0;
            duration = -1;
            scanStartTime = 0;

            updatePlaybackState(PlaybackState.Stopped);
            setNotificationIcon(R.drawable.button_notification_play);

        }

    }

    /**
     * Turning shuffle on reshuffles from the current track; both settings are saved.
     */
    public void setShuffle(boolean shuffle) {
        if (this.shuffle != shuffle) {
            this.shuffle = shuffle;
            reshuffle();
            saveRepeatShufflePrefs();
        }
    }

    public void fastForward() {
        PlaylistItem item = getCurrentItem();

        if (item == null) {
            return;
        }

        // seekTo drops negative targets, and this adds 15000 ms to the current position without a
        // cap.
        seekTo(getPosition() + 15000);
    }

    public void rewind() {
        PlaylistItem item = getCurrentItem();

        if (item == null) {
            return;
        }

        // From 10000 ms the target is -5000, which seekTo drops, so the position stays.
        seekTo(getPosition() - 15000);
    }

    /**
     * Starts first so a seek from a paused state resumes afterwards; an unknown duration seeks to
     * Integer.MAX_VALUE.
     */
    public void seekToEnd() {
        start();
        int savedDuration = getDuration();
        seekTo((savedDuration > 0) ? savedDuration : Integer.MAX_VALUE);
    }

    /**
     * Reloads the same list and index with the video flag flipped; since the flag differs,
     * loadPlaylist always takes the stop-and-reload path.
     */
    public void reloadPlaylist() {
        loadPlaylist(playlist, playlistIndex, !requestsVideo);
    }

    /**
     * Ignored while preparing. A pause with a negative duration stops instead, and a play either
     * resumes a playable item or loads it afresh.
     */
    public void togglePlayPause() {
        if (!isPreparingState()) {
            if (isPlaying()) {

                trackEvent("pause");

                if (getDuration() < 0) {
                    stopPlayer();
                } else {
                    pausePlayback();
                }
            } else {
                trackEvent("play");

                if (isPlayable()) {
                    start();
                } else {
                    loadCurrentItem();
                }
            }
        }
    }

    /**
     * Needs a buffered position above 0. Forward steps are capped at the buffered edge, and
     * reaching 0 or that edge ends the scan; at 20000 ms with a 4000 ms step backwards the target
     * is 16000.
     */
    public void scan(boolean rewind) {
        if (getBufferedPosition() <= 0) {
            return;
        }

        int amount = getScanAmount();
        int position = getPosition();
        int maxPosition = getBufferedPosition();

        Log.i("MediaPlayback", "amount=" + amount + ", position=" + position + ", reverse=" + rewind);

        if (rewind) {
            position = Math.max(position - amount, 0);
        } else {
            position = Math.min(position + amount, maxPosition);
        }

        if (position > 0 && position < maxPosition) {
            seekTo(position);
        } else {
            endScan();
        }

        final PlaybackController controller = this;

        notifyListeners(new ListenerNotifier() {
            @Override
            public void notifyListener(PlaybackListener listener) {
                listener.onScan(controller);
            }
        });
    }

    /**
     * scanStartTime is cleared first so handleSeekComplete does its full bookkeeping.
     */
    public void endScan() {
        Log.d("MediaPlayback", "endScan");

        scanStartTime = 0;
        handleSeekComplete();
    }

    public void navigateToPlaylist(Context context) {
        PlaylistHandler.createHandlerForLoadedPlaylist().navigate(context);
    }

    public void cycleRepeatMode() {
        // Cycles NONE to ALL to ONE and back to NONE.
        repeatMode = (repeatMode == RepeatMode.REPEAT_NONE) ? RepeatMode.REPEAT_ALL :
                (repeatMode == RepeatMode.REPEAT_ALL) ? RepeatMode.REPEAT_ONE : RepeatMode.REPEAT_NONE;

        saveRepeatShufflePrefs();
    }

    /**
     * Starts only from Prepared, Paused, PlaybackCompleted or, while casting, Preparing; it clears
     * the error count and asks for audio focus before playing.
     */
    public void start() {
        boolean startable = (state == PlaybackState.Prepared || state == PlaybackState.Paused ||
                state == PlaybackState.PlaybackCompleted || (state == PlaybackState.Preparing && castActive));

        if (startable) {

            errorCount = 0;

            audioFocusManager.requestFocus();

            playWhenReady = true;

            if (castActive) {
                startCastPlayer();
            } else {
                startLocalPlayer();
            }

            updateMediaActivityFlag();

        } else {
            Log.d("MediaPlayback", "Could not start from state = " + state);
        }
    }

    /**
     * REPEAT_ONE reloads the current item, a next item advances both indices, and REPEAT_ALL wraps
     * both to 0. With shuffle on, playlistIndex is then read from the shuffle order at
     * shuffleIndex.
     */
    public void playNext() {
        boolean changed = false;

        if (repeatMode == RepeatMode.REPEAT_ONE) {

            stopPlayer();
            changed = true;

        } else if (hasNext()) {
            stopPlayer();

            shuffleIndex++;
            playlistIndex++;
            changed = true;
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            stopPlayer();

            shuffleIndex = 0;
            playlistIndex = 0;
            changed = true;
        }

        if (changed) {

            if (shuffle) {
                playlistIndex = shuffleOrder.get(shuffleIndex);
            }

            // Cleared so the next item starts from the beginning, though a saved state found by
            // preparePlayer can still replace it.
            getCurrentItem().lastPlayedPosition = 0;

            loadCurrentItem();
        }
    }

    public void playPrevious() {
        // Steps back one track in the current (shuffled or plain) order; at the first track nothing changes.
        if ((shuffle ? shuffleIndex : playlistIndex) > 0) {
            stopPlayer();

            shuffleIndex--;
            playlistIndex--;

            if (shuffle) {
                playlistIndex = shuffleOrder.get(shuffleIndex);
            }

            getCurrentItem().lastPlayedPosition = 0;

            loadCurrentItem();
        }
    }

    /**
     * Does nothing when no controller exists; otherwise pauses and notifies listeners.
     */
    public static void pausePlayback() {
        if (instance != null) {
            instance.pausePlayer(true);
        }
    }

    /**
     * Negative targets and states without media, such as Idle, Stopped or Error, are ignored.
     * previousState is captured only on the first seek of a chain, so repeated seeks keep the
     * state they started from.
     */
    public void seekTo(int pos) {

        if (pos < 0) {
            return;
        }

        boolean supportsSeek = (state == PlaybackState.Prepared || state == PlaybackState.Preparing ||
                state == PlaybackState.Started || state == PlaybackState.Paused ||
                state == PlaybackState.PlaybackCompleted || state == PlaybackState.Seeking);
        if (supportsSeek) {

            if (state != PlaybackState.Seeking) {
                previousState = state;
                changeState(PlaybackState.Seeking);
            }

            updateMediaActivityFlag();

            seekTarget = pos;

            if (castActive) {

                CastManager.seekTo(pos);

            } else {
                Log.d("MediaPlayback", "mediaPlayer.seekTo: " + Integer.toString(pos));

                player.seekTo(pos);
            }
        }
    }

    /**
     * Derived from percent and duration: 50 percent of 600000 ms gives 300000 ms.
     */
    public int getBufferedPosition() {
        return (int) ((getBufferedPercent() / (double) 100) * getDuration());
    }

    /**
     * Casting always reports 100, so a scan is capped only by the cast duration.
     */
    public int getBufferedPercent() {
        return castActive ? 100 : bufferedPercent;
    }

    /**
     * Preparing, Error, End and PlaybackLocationChanged report 0.
     */
    public int getPosition() {

        if (state == PlaybackState.Seeking || isScanning()) {
            return seekTarget;
        } else if (state == PlaybackState.Idle || state == PlaybackState.Prepared || state == PlaybackState.Started || state == PlaybackState.Paused ||
                state == PlaybackState.Stopped || state == PlaybackState.PlaybackCompleted) {

            if (castActive) {
                return CastManager.getPosition();
            } else {
                return (int) player.getCurrentPosition();
            }
        }

        return 0;
    }
}
