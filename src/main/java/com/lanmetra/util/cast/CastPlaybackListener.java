package com.lanmetra.util.cast;

/**
 * Implemented by classes that react to remote playback and connection changes sent through
 * CastSessionListener.
 */
public interface CastPlaybackListener {
    /**
     * gets called when the remote player state changes
     *
     * @param playerState    @see com.google.android.gms.cast.framework.media.RemoteMediaClient
     * @param stateChanged is true if there was an actual state change
     */
    void onPlaybackStateChanged(int playerState, boolean stateChanged);

    /**
     * gets called when the connection state changes
     *
     * @param connected is true when a connection is established
     */
    void onConnectionChanged(boolean connected);

    /**
     * Query whether this client is currently playing something
     *
     * @return true if playing
     */
    boolean isPlaying();

    /**
     * Asks the controlled class to start playback
     */
    void onPlay();

    /**
     * Asks the controlled class to pause playback
     */
    void onPause();
}
