package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.cast.CastManager;

/**
 * Top bar over the media player with cast, playlist and close buttons. Every constructor runs
 * commonInit so the layout is inflated once however the view is created.
 */
public class MediaTopControls extends ConstraintLayout {
	
	private PlaylistBottomSheet playlistDialog;
	private PlaybackState playbackState = PlaybackState.Idle;
	
	public MediaTopControls(Context context) {
		super(context);
		commonInit();
	}
	public MediaTopControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	public MediaTopControls(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		commonInit();
	}
	
	/**
	 * First call only creates the sheet; later calls dismiss it and refresh its adapter, and the
	 * click handler shows it again right after, so the sheet reappears with current data.
	 */
	private void togglePlaylistDialog() {
		if (findViewById(R.id.media_playlist_button) != null) {
			if(playlistDialog != null) {
				// dialog exists, dismiss it and refresh its adapter
				playlistDialog.dismiss();
				playlistDialog.notifyAdapterChanged();
			} else {
				// dialog doesn't exist yet, create it
				playlistDialog = new PlaylistBottomSheet(getContext());
			}
		}
	}
	
	private void commonInit() {
		ViewHelper.inflate(R.layout.media_top_controls, this, getContext());

		// Layout inflation still happens first so the designer preview has views; the cast button,
		// listeners and controller state are not set up there.
		if(isInEditMode()) {
			// skip the remaining setup in edit mode
			return;
		}

		// setup cast route button
		ActionMenuView mediaRouteActionMenuView = findViewById(R.id.media_route_action_menu_view);
		if (mediaRouteActionMenuView != null) {
			CastManager.addCastButton(mediaRouteActionMenuView.getMenu(), getContext());
		}
		
		// setup playlist button
		ImageButton button = findViewById(R.id.media_playlist_button);
		if(button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					togglePlaylistDialog();
					if (playlistDialog != null) {
						playlistDialog.show();
					}
				}
			});
		}

		// setup close button
		button = findViewById(R.id.media_close_button);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (TheChurchApp.getCurrentActivity() != null)
						TheChurchApp.getCurrentActivity().finish();
				}
			});
		}
		
		// Runs with playbackState still Idle, so the first call always fills in the title text.
		updateState();
	}
	
	private void updateTitleText() {
		PlaylistItem item = PlaybackController.getInstance().getCurrentItem();
		String title = null;
		String itemTitle = item != null ? item.title : null;
		String subtitle = item != null ? item.getSubtitle() : null;
		
		// we don't show the title or subtitle if there is no video content
		if(!PlaybackController.getInstance().requestsVideo) {
			subtitle = null;
		} else {
			title = itemTitle;
		}
		
		// set the title
		ViewHelper.setTextOrHide((TextView)findViewById(R.id.title), title, true);
		
		// set subtitle
		ViewHelper.setTextOrHide((TextView)findViewById(R.id.subtitle), subtitle, true);
	}
	
	/**
	 * After this the playlist button does nothing until a new listener is set, and a later toggle
	 * builds a fresh sheet.
	 */
	public void release() {
		// remove playlist on click event, it will be recreated on each use
		ImageButton button = findViewById(R.id.media_playlist_button);
		if(button != null) {
			button.setOnClickListener(null);
		}

		// release the playlist bottom sheet if we currently have one
		if(playlistDialog != null) {
			playlistDialog.dismiss();
			playlistDialog.resetAdapter();
		}
		playlistDialog = null;
	}
	
	public void updateState() {
		PlaybackState oldState = playbackState;
		PlaybackState newState = PlaybackController.getInstance().getState();
		playbackState = newState;
		
		// update the title text if we were previously "Idle" or we're now "Preparing"
		if(oldState == PlaybackState.Idle || newState == PlaybackState.Preparing) {
			updateTitleText();
		}
		
		// hide the playlist button if the playlist doesn't have more than one item in it.
		ViewHelper.setVisible(findViewById(R.id.media_playlist_button), PlaybackController.getInstance().getPlaylistSize() > 1);

		// update the playlist dialog
		if(playlistDialog != null) {
			playlistDialog.notifyAdapterChanged();
		}
	}
	
	/**
	 * Dismisses any open sheet so it is not left showing after the view leaves the window; the
	 * sheet itself is kept for reuse.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if(isInEditMode()) {
			return;
		}

		if(playlistDialog != null) {
			playlistDialog.dismiss();
		}
	}
}
