/*
 * Forwards Cast session events and remote player status updates to an optional
 * CastPlaybackListener. One instance serves both as a session manager listener and as a
 * RemoteMediaClient callback: CastManager.addListener registers both roles, onSessionStarted hooks
 * the new session's client, and onSessionEnding unhooks it. Connection changes are reported as
 * true on start or resume and false on suspend or end. Status updates become player states through
 * CastManager.getPlayerState, and a stored last state marks real changes.
 * CastManager.notifyListeners also calls onSessionStartFailed to report load failures.
 */
package com.lanmetra.util.cast;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.onenewman.R;

public class CastSessionListener extends RemoteMediaClient.Callback implements SessionManagerListener<CastSession> {
    /**
     * Stays null for the no-argument constructor, which is why every forward checks it first.
     */
    private CastPlaybackListener callback = null;
    /**
     * Starts at 0, the value CastManager.getPlayerState returns when there is no remote client.
     */
    private int lastPlayerState = 0;

    public CastSessionListener() {
    }

    public CastSessionListener(CastPlaybackListener callback) {
        this.callback = callback;
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        if (callback != null) {
            callback.onConnectionChanged(false);
        }
    }

    @Override
    public void onStatusUpdated() {
        // not casting, return
        if (CastManager.getCastContext() == null) return;
        // Only sessions with loaded media are reported. The getPlayerState call below also clears
        // CastManager's pending request while buffering, and its pending seek position otherwise.
        if (CastManager.getRemoteMediaInfo() == null) return;

        int playerState = CastManager.getPlayerState();

        // For example, BUFFERING followed by PLAYING gives true, while a second PLAYING update
        // gives false; PlayTrackingCastListener ignores the false ones.
        boolean stateChanged = (lastPlayerState != playerState);
        lastPlayerState = playerState;

        if (callback != null) {
            callback.onPlaybackStateChanged(playerState, stateChanged);
        }
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
        // do nothing
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        // A resume reports the connection, also one with no suspension before it (the app started
        // again while a session was up).
        if (callback != null) {
            callback.onConnectionChanged(true);
        }
    }

    @Override
    public void onSessionStarting(CastSession session) {
    }

    @Override
    public void onSessionEnded(CastSession session, int reason) {
        if (callback != null) {
            callback.onConnectionChanged(false);
        }
    }

    @Override
    public void onQueueStatusUpdated() {
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        // Hooks this listener to the new session's player, since addListener only did so for a
        // session that was already running.
        CastManager.getRemoteMediaClient().registerCallback(this);

        if (callback != null) {
            callback.onConnectionChanged(true);
        }
    }

    @Override
    public void onPreloadStatusUpdated() {
    }

    @Override
    public void onSessionStartFailed(CastSession session, int errorCode) {
        // The error dialog is shown only while the callback reports playback.
        // PlayTrackingCastListener always answers false, so the tracking listener never shows it.
        if (callback != null && callback.isPlaying()) {
            if (TheChurchApp.getCurrentActivity() != null) {
                // Only these codes, which include the FAILED code sent by
                // CastManager.notifyListeners, show the dialog; any other code is silently
                // ignored.
                switch (errorCode) {
                    case CastStatusCodes.NETWORK_ERROR:
                    case CastStatusCodes.INTERNAL_ERROR:
                    case CastStatusCodes.UNKNOWN_ERROR:
                    case CastStatusCodes.TIMEOUT:
                    case CastStatusCodes.INVALID_REQUEST:
                    case CastStatusCodes.NOT_ALLOWED:
                    case CastStatusCodes.FAILED:
                    case CastStatusCodes.MESSAGE_TOO_LARGE:
                    case CastStatusCodes.MESSAGE_SEND_BUFFER_TOO_FULL:
                        AlertDialog.Builder builder = new AlertDialog.Builder(TheChurchApp.getCurrentActivity());
                        builder.setMessage(R.string.error_something_went_wrong)
                                .setPositiveButton(R.string.error_try_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Playing is checked again at tap time, so a retry only
                                        // restarts a callback that is still playing.
                                        if (callback.isPlaying()) {
                                            callback.onPlay();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cast_tracks_chooser_dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (callback.isPlaying()) {
                                            callback.onPause();
                                        }
                                    }
                                })
                                .create().show();
                        break;
                }
            }
        }

    }

    @Override
    public void onSendingRemoteMediaRequest() {
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int reason) {
    }

    @Override
    public void onAdBreakStatusUpdated() {
    }

    @Override
    public void onMetadataUpdated() {
    }

    @Override
    public void onSessionEnding(CastSession session) {
        // Undoes the registration made in onSessionStarted while the session's client can still be
        // reached.
        if (CastManager.getRemoteMediaClient() != null) {
            CastManager.getRemoteMediaClient().unregisterCallback(this);
        }
    }
}
