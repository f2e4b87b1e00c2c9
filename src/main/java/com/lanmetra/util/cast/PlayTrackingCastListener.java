package com.lanmetra.util.cast;

import android.os.Handler;

import com.google.android.gms.cast.MediaStatus;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks play events of casts sent from this device
 */
public class PlayTrackingCastListener implements CastPlaybackListener {
    /**
     * Timer for the regular position reports; replaced on each start and cleared on stop.
     */
    private Timer timer = null;
    private PlayTrackingData playTrackingData = null;
    /**
     * Updated on each state change; true only while the current cast was sent from this device.
     */
    private boolean sessionActive = false;

    @Override
    public boolean isPlaying() {
        // always returns false - this class only tracks playback
        return false;
    }

    @Override
    public void onPlay() {
        // do nothing - this class tracks state of other casting
    }

    @Override
    public void onPause() {
        // do nothing - this class tracks state of other casting
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (!connected && sessionActive && playTrackingData != null) {
            // On disconnect the current position is stored as a pause.
            stopTracking();
            playTrackingData.trackEvent("pause", CastManager.getPosition());
        }
    }

    /**
     * immediate track, then every 5 minutes
     */
    private void startTracking() {
        if (timer != null)
            timer.cancel();

        timer = new Timer();

        // The delay 0 reports at once, then every 300000 ms (5 minutes).
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Moved to the main thread because CastManager returns null from background
                // threads.
                new Handler(TheChurchApp.getAppContext().getMainLooper()).post(() -> {
                    if (sessionActive && playTrackingData != null) {
                        playTrackingData.trackPlayPosition(CastManager.getPosition());
                    }
                });
            }
        }, 0, 5 * 60 * 1000);
    }

    private void stopTracking() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState, boolean stateChanged) {
        // Repeated callbacks for the same state are ignored so events aren't sent twice.
        if (!stateChanged)
            return;

        // do not allow tracking of others' sessions; a timer left from this device's cast stops
        if (!(sessionActive = CastManager.isSentByThisDevice())) {
            stopTracking();
            return;
        }

        // get current data from receiver only if new session
        PlayTrackingData newData = CastManager.getPlayTrackingData();

        // if no playtracking data and new playtracking data exists
        if (playTrackingData == null || (newData != null && !playTrackingData.playId.equals(newData.playId))) {
            playTrackingData = newData;
        }

        if (playTrackingData == null)
            return;

        switch (playbackState) {
            // Handle changes
            case MediaStatus.PLAYER_STATE_BUFFERING:
                // do nothing
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                // handle idle state based on the idle reason
                int idleReason = CastManager.getRemoteMediaClient().getIdleReason();

                switch (idleReason) {
                    case MediaStatus.IDLE_REASON_FINISHED:
                        // A finished cast records the full duration and drops the data so the next
                        // cast starts fresh.
                        playTrackingData.trackPlayPosition(CastManager.getDuration());
                        playTrackingData = null;
                        stopTracking();
                        return;
                    case MediaStatus.IDLE_REASON_CANCELED:
                    case MediaStatus.IDLE_REASON_INTERRUPTED:
                        // stopped before the end, record a pause
                        stopTracking();
                        playTrackingData.trackEvent("pause", CastManager.getPosition());
                        return;
                    default:
                        // do nothing
                        break;
                }
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                stopTracking();
                // add an event when paused
                playTrackingData.trackEvent("pause", CastManager.getPosition());
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                // track whenever enough time elapses from current play
                startTracking();
                // add an event when playing
                playTrackingData.trackEvent("play", CastManager.getPosition());
                break;
            default:
                // does nothing on default
                break;
        }
    }
}
