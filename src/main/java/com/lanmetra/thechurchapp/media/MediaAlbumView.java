/*
 * Shows the current track's album art with a tinted background, a shadow and rounded corners, plus
 * a badge for the track's download state, all read from the shared PlaybackController. It inflates
 * its layout and refreshes once at construction; after that, refresh runs only when called from
 * outside. While attached to a window it listens to PlaylistLibrary, so the badge follows download
 * changes. In the layout editor it only inflates.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.request.RequestOptions;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.LayoutUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.glide.GlideEntryPoint;
import com.lanmetra.util.glide.GlideImageLoader;
import com.lanmetra.util.glide.transformations.GlideCornerTransform;

public class MediaAlbumView extends ConstraintLayout implements PlaylistLibrary.Listener {
    /**
     * Last playback state seen by refresh; it starts as Idle, so the first refresh always updates.
     */
    private PlaybackState playbackState = PlaybackState.Idle;

    public MediaAlbumView(Context context) {
        super(context);
        commonInit();
    }

    public MediaAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public MediaAlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode()) {
            return;
        }

        // The listener is registered only while the view is attached and is removed on detach, so
        // a detached view receives no library callbacks.
        PlaylistLibrary.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode()) {
            return;
        }

        PlaylistLibrary.removeListener(this);
    }

    @Override
    public void onItemUpdated(PlaylistItem item) {
        // Updates for any item other than the current one are ignored.
        if (item.matches(PlaybackController.getInstance().getCurrentItem())) {
            updateDownloadIndicator();
        }
    }

    @Override
    public void onLibraryChanged() {
        updateDownloadIndicator();
    }

    private void commonInit() {
        if (isInEditMode()) {
            ViewHelper.inflate(R.layout.media_album_view, this, getContext());
        } else {
            // Data-binding inflation attaches the layout to this view before refresh looks up its
            // children.
            DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.media_album_view, this, true);

            refresh();
        }
    }

    public void refresh() {
        PlaybackState oldState = playbackState;
        playbackState = PlaybackController.getInstance().getState();

        // Redraws only when leaving Idle or entering Preparing. Example: the first refresh sees
        // oldState as Idle and updates; repeated refreshes in the same state, if that state is not
        // Preparing, do nothing.
        if (oldState == PlaybackState.Idle || playbackState == PlaybackState.Preparing) {
            updateArtwork();
            updateDownloadIndicator();
        }
    }

    private void updateArtwork() {
        ImageView artwork = (ImageView) findViewById(R.id.artwork);

        if (artwork != null) {
            // fall back to a dark color when the accent color is missing or doesn't contrast with white
            int color = ColorUtil.parseColorOrDefault(PlaybackController.getInstance().getColorHex());
            if (color == 0 || !ColorUtil.isContrasting(color, Color.WHITE)) {
                color = ColorUtil.parseColorOrDefault("#141414");
            }

            ViewHelper.setImageTint(findViewById(R.id.background_view_tintable), color);

            // use pre-draw listener to make sure we've had a layout pass
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (getWidth() > 0) {
                        int width = getWidth();
                        int height = getHeight();

                        // The shadow color is white with alpha factor 0.2f, and the shadow is
                        // applied across the measured width and height.
                        int shadowColor = ColorUtil.withAlpha(Color.WHITE, 0.2f);

                        LayoutUtils.applyShadow(GlideEntryPoint.with(TheChurchApp.getAppContext()), MediaAlbumView.this, width, height, shadowColor, 0.6f, false);

                        // image
                        int cornerRadius = ViewHelper.dpToPx(3.0);
                        RequestOptions transformation = GlideImageLoader.defaultOptions().transform(new GlideCornerTransform(getContext(), cornerRadius, 0));

                        // Reuses the artwork view found before the listener was added; the image
                        // source is read at draw time, not at the time refresh ran.
                        GlideImageLoader.load(PlaybackController.getInstance().getAlbumArtSource(), GlideEntryPoint.with(getContext()), transformation, null).into(artwork);

                        if (getViewTreeObserver().isAlive()) {
                            getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                    }

                    return true;
                }
            });
        }
    }

    private void updateDownloadIndicator() {
        ImageView downloadIndicator = (ImageView) findViewById(R.id.download_indicator);

        if (downloadIndicator != null) {
            // Looks the current item up in the library to get its stored download state; if there
            // is no current item, or the library returns none, the state counts as UNKNOWN.
            PlaylistItem currentItem = PlaybackController.getInstance().getCurrentItem() != null ? PlaylistLibrary.getItem(PlaybackController.getInstance().getCurrentItem()) : null;
            PlaylistItem.DownloadState downloadState = currentItem != null ? currentItem.downloadState : PlaylistItem.DownloadState.UNKNOWN;

            boolean showIndicator = false;

            // Complete shows the downloaded badge, pending and in-progress share the downloading
            // badge, and any other state, including UNKNOWN, hides the indicator.
            switch (downloadState) {
                case DOWNLOAD_COMPLETE:
                    downloadIndicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloaded);
                    showIndicator = true;
                    break;
                case DOWNLOAD_PENDING:
                case DOWNLOAD_IN_PROGRESS:
                    downloadIndicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloading);
                    showIndicator = true;
                    break;
            }

            ViewHelper.setVisible(downloadIndicator, showIndicator);
        }
    }
}
