/*
 * Shows the current item's title and subtitle. When the local player is not ready and a cast
 * device name is known, the subtitle shows that name with a cast icon instead. commonInit inflates
 * the layout: plain in the layout editor, otherwise data-bound to PlaybackController, followed by
 * a first refreshPlaybackState. refreshPlaybackState always refreshes the album view but re-reads
 * the text only on some state changes.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.cast.CastManager;

public class MediaInfoView
        extends ConstraintLayout {

    // Private
    private PlaybackState playerState = PlaybackState.Idle;

    public MediaInfoView(Context context) {
        super(context);
        commonInit();
    }

    public MediaInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public MediaInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    private void updateInfo() {
        PlaylistItem item = PlaybackController.getInstance().getCurrentItem();
        // Title and subtitle are null when nothing is current.
        String title = item != null ? item.title : null;
        ViewHelper.setTextOrHide((TextView) findViewById(R.id.title), title, true);
        String subtitle = item != null ? item.getSubtitle() : null;

        Drawable castImage = null;
        // The cast branch replaces the item's subtitle and adds the connected-cast icon.
        if (!PlaybackController.getInstance().isReady() && CastManager.getDeviceName() != null) {
            castImage = ContextCompat.getDrawable(TheChurchApp.getAppContext(),
                    com.lanmetra.thechurchapp.onenewman.R.drawable.ic_mr_button_connected_30_dark);
            subtitle = CastManager.getDeviceName();
        }
        Button button = (Button) findViewById(com.lanmetra.thechurchapp.onenewman.R.id.subtitle);
        // A null drawable is passed when not casting, which clears an icon left over from an
        // earlier cast.
        if (button != null) button.setCompoundDrawablesWithIntrinsicBounds(castImage, null, null, null);
        ViewHelper.setTextOrHide(button, subtitle, true);
    }

    private void commonInit() {
        // The layout editor preview gets only the plain layout. The binding to PlaybackController
        // and the state refresh run on a device.
        if (this.isInEditMode()) {
            ViewHelper.inflate(com.lanmetra.thechurchapp.onenewman.R.layout.media_info_view, this, this.getContext());
        } else {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewDataBinding viewDataBinding = DataBindingUtil.inflate(inflater,
                    com.lanmetra.thechurchapp.onenewman.R.layout.media_info_view, this, true);
            viewDataBinding.setVariable(10, PlaybackController.getInstance());
            ViewHelper.setBindingFractionWidth(viewDataBinding,
                    com.lanmetra.thechurchapp.onenewman.R.dimen.sdw_margin_percent_default);
            // Turning off clipping lets child views draw beyond this view's bounds and padding.
            this.setClipChildren(false);
            this.setClipToPadding(false);
            this.refreshPlaybackState();
        }
    }

    public void refreshPlaybackState() {
        MediaAlbumView v = (MediaAlbumView) this.findViewById(com.lanmetra.thechurchapp.onenewman.R.id.album_view);
        if (v != null) v.refresh();
        PlaybackState oldState = this.playerState;
        this.playerState = PlaybackController.getInstance().getState();
        // The text is re-read only when the previous state was Idle or the new state is Preparing.
        // Example: Idle to Playing updates it, Playing to Paused does not, and Paused to Preparing
        // does.
        if (oldState == PlaybackState.Idle || this.playerState == PlaybackState.Preparing) {
            this.updateInfo();
        }
    }
}
