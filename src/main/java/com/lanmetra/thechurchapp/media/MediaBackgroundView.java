/*
 * Draws the player background: a blurred copy of the current album art under a color layer taken
 * from the controller's color hex. The layout is inflated and refreshed once at construction;
 * later refresh calls redraw only on the same Idle and Preparing transitions that MediaAlbumView
 * uses. In the layout editor it only inflates.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.request.RequestOptions;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.glide.GlideEntryPoint;
import com.lanmetra.util.glide.GlideImageLoader;
import com.lanmetra.util.glide.transformations.BlurTransformation;

public class MediaBackgroundView extends RelativeLayout {
    /**
     * Starts as Idle, so the refresh run during construction always draws.
     */
    private PlaybackState playbackState = PlaybackState.Idle;

    public MediaBackgroundView(Context context) {
        super(context);
        inflateLayout();
    }

    public MediaBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public MediaBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    private void inflateLayout() {
        if (isInEditMode()) {
            ViewHelper.inflate(R.layout.media_background_view, this, getContext());
        } else {
            // Attaches the layout to this view before refresh looks up its children.
            DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.media_background_view, this, true);

            refresh();
        }
    }

    public void refresh() {
        PlaybackState oldState = playbackState;
        playbackState = PlaybackController.getInstance().getState();

        // Example: the first refresh sees oldState as Idle and draws; a later call while the state
        // stays the same, if that state is not Preparing, does nothing.
        if (oldState == PlaybackState.Idle || playbackState == PlaybackState.Preparing) {
            updateBackgroundImage();

            updateColorView();
        }
    }

    private void updateBackgroundImage() {
        ImageView view = (ImageView) findViewById(R.id.background_image);

        if (view != null) {
            // Both values are passed straight to BlurTransformation along with the context.
            int blurSize = 20;
            int downSample = 128;
            RequestOptions transformation = GlideImageLoader.defaultOptions().transform(new BlurTransformation(getContext(), blurSize, downSample));

            String albumArt = PlaybackController.getInstance().getAlbumArtSource();

            // only load if activity is alive
            if (getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isAlive()) {
                GlideImageLoader.load(albumArt, GlideEntryPoint.with(getContext()), transformation, null).into(view);
            }
        }
    }

    private void updateColorView() {
        View colorView = findViewById(R.id.color_view);

        if (colorView != null) {
            String colorHexString = PlaybackController.getInstance().getColorHex();
            // A null hex string gives color 0 without any parsing.
            int color = colorHexString != null ? ColorUtil.parseColorOrDefault(colorHexString) : 0;
            // When album art is present the color is applied with alpha 0.7f; without art the
            // parsed color is used unchanged. Example: a hex value with no album art sets the
            // parsed color directly.
            int newBgColor = PlaybackController.getInstance().getAlbumArtSource() != null ? ColorUtil.withAlpha(color, 0.7f) : color;
            colorView.setBackgroundColor(newBgColor);
        }
    }
}
