/*
 * Holds the video layout's three views for subclasses: the aspect-ratio frame, the subtitle view
 * and the video surface, which the subclass constructor passes in and which stay fixed for the
 * binding's life.
 */
package com.lanmetra.thechurchapp.binding;

import android.view.SurfaceView;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;

/**
 * Base holder for the video layout views: the aspect-ratio frame, the subtitles and the surface.
 */
public abstract class AbstractMediaVideoBinding extends ViewDataBinding {
    public final AspectRatioFrameLayout videoFrame;

    public final SubtitleView subtitles;

    public final SurfaceView surfaceView;

    protected AbstractMediaVideoBinding(
            final DataBindingComponent bindingComponent,
            final View root,
            final int localFieldCount,
            final AspectRatioFrameLayout videoFrame,
            final SubtitleView subtitles,
            final SurfaceView surfaceView) {
        // The base binding is set up first; localFieldCount is how many observable fields the
        // subclass watches.
        super(bindingComponent, root, localFieldCount);
        this.videoFrame = videoFrame;
        this.subtitles = subtitles;
        this.surfaceView = surfaceView;
    }
}
