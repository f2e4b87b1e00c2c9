/*
 * Turns headphone-unplug and media-button broadcasts into PlaybackController calls. onReceive maps
 * each key to play, pause, next, previous or stop. handleMediaKey does the shared play and pause
 * work and records each one with trackEvent. When the stream's duration is negative, a pause stops
 * the player instead.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaIntentReceiver
        extends BroadcastReceiver {

    private void handleMediaKey(int mediaKeyEvent) {
        PlaybackController playbackController = PlaybackController.getInstance();
        if (mediaKeyEvent == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            playbackController.trackEvent("pause");
            if (playbackController.getDuration() < 0) {
                // This is a live stream
                playbackController.stopPlayer();
            } else {
                PlaybackController.pausePlayback();
            }
        } else if (mediaKeyEvent == KeyEvent.KEYCODE_MEDIA_PLAY) {
            playbackController.trackEvent("play");
            playbackController.play();
        }
    }

    @Override
    public void onReceive(Context context, Intent incomingIntent) {
        String intentAction = incomingIntent.getAction();

        // Headphones unplugged
        if (intentAction.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Unplugging headphones only acts while playing, so it never starts or stops anything
            // that is already paused.
            if (!PlaybackController.getInstance().isPlaying()) return;
            this.handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        } else if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = incomingIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events act, so one button press triggers one action rather than two.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) return;
            PlaybackController playbackController = PlaybackController.getInstance();
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                    // The headset button and the play/pause key toggle based on whether the player
                    // is currently playing.
                    this.handleMediaKey((playbackController.isPlaying())
                            ? KeyEvent.KEYCODE_MEDIA_PAUSE
                            : KeyEvent.KEYCODE_MEDIA_PLAY);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    this.handleMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    this.handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    playbackController.playNext();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    playbackController.playPrevious();
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // Stop leaves the foreground state first and pauses only if something is
                    // playing.
                    playbackController.stopForeground();
                    if (playbackController.isPlaying()) {
                        this.handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    }
                    break;

            }
        }
    }
}
