package com.lanmetra.util;

/**
 * States of local or cast media playback, as PlaybackController moves through them.
 */
public enum PlaybackState {
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Seeking,
    Stopped,
    PlaybackCompleted,
    Error,
    End,
    PlaybackLocationChanged
}
