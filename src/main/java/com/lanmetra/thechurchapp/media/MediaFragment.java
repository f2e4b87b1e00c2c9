/*
 * Hosts the full-screen media controls. onCreateView builds a MediaControlsView and subscribes to
 * property changes on the PlaybackController singleton. The subscription stays until onDestroy,
 * which also releases the view. Pause and resume set the controller's screenPaused flag and redraw
 * the controls. On resume the activity is closed if nothing is playing, loading or saved.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;

public class MediaFragment
        extends HandlerFragment {

    // Private
    private MediaControlsView layout = null;
    /**
     * Property id 12 only reapplies view visibility, and every other id redraws the media views.
     * Both branches check for null because the callback can fire while no layout exists.
     */
    private Observable.OnPropertyChangedCallback mediaPlaybackChangeCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            if (propertyId != 12) {
                if (layout != null) layout.updateMediaViews();
            } else {
                if (layout != null) layout.reapplyVisibility();
            }
        }
    };

    // Constructors
    public MediaFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public MediaFragment(PlaylistHandler handler) {
        super(handler);
    }

    @Override
    protected boolean supportsConnectionBar() {
        return false;
    }

    @Override
    public int getSupportedOrientations() {
        // From Android P on, the screen follows the user's rotation setting. Earlier versions
        // rotate with the sensor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen adds no options menu entries.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layout = new MediaControlsView(getActivity());
        // The controls are built in code rather than inflated. The callback registered here is
        // removed in onDestroy.
        PlaybackController.getInstance().addOnPropertyChangedCallback(this.mediaPlaybackChangeCallback);
        return this.layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PlaybackController.getInstance().removeOnPropertyChangedCallback(this.mediaPlaybackChangeCallback);
        // The view is released after the callback is removed, so no property change reaches a
        // released layout.
        if (this.layout != null) this.layout.release();
        this.layout = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // screenPaused is true while this screen is paused and false while it is resumed.
        PlaybackController.getInstance().screenPaused = true;
        // The controls are redrawn after the flag changes so they reflect the paused screen.
        if (this.layout != null) this.layout.updateMediaViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With nothing active, loading or saved there is nothing to control, so the activity is
        // closed instead of showing empty controls.
        if (!PlaybackController.getInstance().isActive() && !PlaybackController.getInstance().loading && !PlaybackController.getInstance().hasSavedPlaylist()) {
            getActivity().finish();
            return;
        }
        PlaybackController.getInstance().screenPaused = false;
        if (this.layout != null) this.layout.updateMediaViews();
    }

}
