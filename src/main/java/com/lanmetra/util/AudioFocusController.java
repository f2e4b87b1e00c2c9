/*
 * Turns system audio-focus changes, and below API 21 phone call states, into volume and
 * play/pause/stop requests on a callback for a weakly held player. requestFocus and releaseFocus
 * form a pair, and focusHeld stops either one from running twice in a row; the call listener is
 * registered only while focus is held. Both event handlers call get() on callbackRef and playerRef
 * directly, so setCallback and setPlayer need to run before focus is requested. Each handler
 * ignores events once the callback or player is collected, or while the player is not ready.
 * focusPending and resumeAfterCall remember whether playback was running when it was interrupted,
 * so that the next focus gain or idle call state can restart it once.
 */
package com.lanmetra.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.ref.WeakReference;

public class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {
    public interface PlaybackCallback {
        void setVolume(float volume);
        void setState(PlaybackState state);
    }

    public interface PlaybackSource {
        boolean isReady();
        boolean isPlaying();
    }

    /**
     * Weak references keep this controller from holding the callback or player alive; once either
     * is collected, every event is ignored.
     */
    public WeakReference<PlaybackCallback> callbackRef = null;
    public WeakReference<PlaybackSource> playerRef = null;

    /**
     * True between requestFocus and releaseFocus; it makes repeated calls of either method do
     * nothing.
     */
    public boolean focusHeld = false;
    /**
     * Set while a call rings or is answered, and cleared when the phone returns to idle.
     */
    public boolean interruptedByCall = false;
    public boolean interruptedByFocus = false;
    private boolean resumeAfterCall = false;
    /**
     * Set when a focus loss stops or pauses a player that was playing; the next AUDIOFOCUS_GAIN
     * consumes it and restarts playback once.
     */
    public boolean focusPending = false;

    public void setCallback(PlaybackCallback callback) {
        callbackRef = new WeakReference<>(callback);
    }

    public void setPlayer(PlaybackSource player) {
        playerRef = new WeakReference<>(player);
    }

    public void requestFocus() {
        if (focusHeld) {
            return;
        }

        // The flag is set before the result is known, so a refused request still counts as held
        // until releaseFocus runs.
        focusHeld = true;

        // Request audio focus
        AudioManager am = (AudioManager)TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // AUDIOFOCUS_GAIN asks for long-lived focus on the music stream; later changes arrive in
        // onAudioFocusChange because this object is the listener.
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("AudioManager", "Could not get audio focus");
            // Returning here skips registering the call listener.
            return;
        }

        // Listen for incoming phone calls to determine if audio should be paused (only below API 21).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            TelephonyManager telephonyManager = (TelephonyManager)TheChurchApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The same listener instance is unregistered with LISTEN_NONE in releaseFocus.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void releaseFocus() {
        if (!focusHeld) {
            return;
        }

        focusHeld = false;

        // Relinquish audio focus
        AudioManager am = (AudioManager)TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // Abandoning with this same listener ends the focus changes delivered to it.
        am.abandonAudioFocus(this);

        // Stop listening for incoming phone calls (only below API 21).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            TelephonyManager telephonyManager = (TelephonyManager)TheChurchApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onAudioFocusChange(int mediaFocus) {
        PlaybackCallback callback = callbackRef.get();
        if (callback == null) {
            return;
        }

        PlaybackSource player = playerRef.get();
        if (player == null) {
            return;
        }

        // Events that arrive before the player is ready are dropped, leaving the flags and
        // playback state unchanged.
        if (!player.isReady()) {
            return;
        }

        if (mediaFocus == AudioManager.AUDIOFOCUS_GAIN) {
            // Resume playback if nessesary
            interruptedByFocus = false;
            if (focusPending) {
                callback.setState(PlaybackState.Started);
                focusPending = false;
            }

            // Restore the player's volume if nessesary.
            if (player.isPlaying()) {
                // Full volume undoes the 0.1 duck, but only while playing.
                callback.setVolume(1.0f);
            }
        } else if (mediaFocus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player.isPlaying()) {
                // Ducks to 10% volume while another app briefly needs the output; playback
                // continues.
                callback.setVolume(0.1f);
            }
        } else if (mediaFocus == AudioManager.AUDIOFOCUS_LOSS) {
            // Stop the player, since this has lasted a long time.
            interruptedByFocus = true;
            // focusPending is set even on a permanent loss, so a later gain restarts playback
            // stopped here.
            if (player.isPlaying()) {
                focusPending = true;
            }
            // Stopped is sent even when the player was not playing.
            callback.setState(PlaybackState.Stopped);
        } else if (mediaFocus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Pause the player for a temporary loss.
            interruptedByFocus = true;
            if (player.isPlaying()) {
                focusPending = true;
            }
            // Unlike a permanent loss, the player is only paused here.
            callback.setState(PlaybackState.Paused);
        }
    }

    /*
     * Listen for incoming phone calls to determine if audio should be paused (only below API 21).
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        PlaybackCallback callback = callbackRef.get();
        if (callback == null) {
            return;
        }

        PlaybackSource player = playerRef.get();
        if (player == null) {
            return;
        }

        if (!player.isReady()) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                interruptedByCall = false;
                // resumeAfterCall is set only when the call was answered during playback, so
                // playback that was already paused stays paused after the call.
                if (resumeAfterCall) {
                    callback.setState(PlaybackState.Started);
                    resumeAfterCall = false;
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // A ringing call only sets the flag; playback keeps going until the call is
                // answered.
                interruptedByCall = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                interruptedByCall = true;
                if (player.isPlaying()) {
                    resumeAfterCall = true;
                }
                // Paused is sent whether or not the player was playing.
                callback.setState(PlaybackState.Paused);
                break;
            default:
                Log.i("PhoneStateListener", "Unknown phone state: " + state);
        }
    }
};
}
