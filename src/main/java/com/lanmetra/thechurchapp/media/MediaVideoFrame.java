package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewHelper;

import java.lang.ref.WeakReference;

/**
 * Holds the video surface, aspect-ratio frame and subtitle view and attaches the controller's
 * player to them only when video should be shown.
 */
public class MediaVideoFrame extends FrameLayout {

	private AspectRatioFrameLayout aspectRatioFrame;
	private SurfaceView surfaceView;
	private SubtitleView subtitleView;
	private AttachState attachState = AttachState.NONE;
	private PlayerListener listener;
	private ExoPlayer player;
	
	public MediaVideoFrame(Context context) {
		super(context);
		initViews();
	}

	public MediaVideoFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * Designer previews take the plain inflate path; on devices the layout is data-bound to the
	 * controller and the view references and listener exist only there.
	 */
	private void initViews() {
		if (isInEditMode()) {
			// we need to ensure that we inflate it in XML for designer
			ViewHelper.inflate(R.layout.media_video_frame, this, getContext());
		} else {
			// we need to ensure that we inflate it with data binding for real devices
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewDataBinding binding = DataBindingUtil.inflate(inflater, R.layout.media_video_frame, this, true);
			// bind the playback controller to the layout
			binding.setVariable(10, PlaybackController.getInstance());
			ViewHelper.setBindingFractionWidth(binding, R.dimen.sdw_margin_percent_default);

			// store our listener and set up our view references
			listener = new PlayerListener(this);
			aspectRatioFrame = findViewById(R.id.exo_content_frame);
			surfaceView = findViewById(R.id.surface_view);
			subtitleView = findViewById(R.id.exo_subtitles);

			// setup our subtitle style
			if (subtitleView != null) {
				subtitleView.setUserDefaultStyle();
				subtitleView.setUserDefaultTextSize();
			}
		}
	}

	private ExoPlayer getPlayer() {
		return player;
	}

	/**
	 * Drops view references without detaching the player, so setPlayer(null) must run first to
	 * unhook surface and listener.
	 */
	public void clearViews() {
		aspectRatioFrame = null;
		surfaceView = null;
		subtitleView = null;
		player = null;
	}

	public void updateAttachState() {
		// set subtitle visibility
		ViewHelper.setVisible(subtitleView, PlaybackController.getInstance().isCaptionsVisible());

		// save old attach state so we can compare after
		AttachState oldAttachState = attachState;

		// we don't show the video frame while the screen is paused, unless in picture-in-picture
		boolean showVideoFrame = !(PlaybackController.getInstance().screenPaused && !PlaybackController.getInstance().isPictureInPicture());

		// determine the attach state
		attachState = !showVideoFrame || !PlaybackController.getInstance().requestsVideo || PlaybackController.getInstance().getCurrentItem() == null || !PlaybackController.getInstance().isReady() ?
				AttachState.DETACHED : AttachState.ATTACHED;

		// attach or detach the player to match the attach state
		if(attachState == AttachState.ATTACHED) {
			if (getPlayer() != PlaybackController.getInstance().getPlayer()) {
				setPlayer(PlaybackController.getInstance().getPlayer());
			}
		} else if(attachState == AttachState.DETACHED) {
			if (getPlayer() != null) {
				setPlayer(null);
			}
		}

		// reset the attach state if it changed to attached while we're neither paused nor started
		if(showVideoFrame && oldAttachState != attachState) {
			PlaybackState state = PlaybackController.getInstance().getState();
			if(attachState == AttachState.ATTACHED && state != PlaybackState.Paused && state != PlaybackState.Started) {
				attachState = AttachState.NONE;
			}
		}
	}

	/**
	 * Passing the current player is a no-op. The old player always loses the surface and both
	 * listener registrations before the new one gets them, so no player keeps drawing into this
	 * surface.
	 */
	public void setPlayer(ExoPlayer newPlayer) {
		if (player == newPlayer) {
			return;
		}

		// If needed, remove the video output and listener from the current player.
		if (player != null) {
			player.removeListener(listener);
			player.clearVideoSurfaceView(surfaceView);
		}

		// configure the player to output to the surface view
		player = newPlayer;
		if (newPlayer != null) {
			newPlayer.setVideoSurfaceView(surfaceView);
			newPlayer.addListener(listener);
		}
	}

	// listeners
	private static final class PlayerListener implements Player.Listener {
		private WeakReference<MediaVideoFrame> frameRef;

		public PlayerListener(MediaVideoFrame frame) {
			frameRef = new WeakReference<MediaVideoFrame>(frame);
		}

		@Override
		public void onVideoSizeChanged(VideoSize videoSize) {
			int width = videoSize.width, height = videoSize.height;
			float pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio;
			MediaVideoFrame frame = frameRef.get();
			if(frame == null) return;

			if (frame.aspectRatioFrame != null) {
				// Aspect ratio is width times pixel ratio over height, e.g. 1920x1080 with ratio
				// 1.0 gives about 1.78; a zero height falls back to 1 to avoid dividing by zero.
				final float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
				frame.aspectRatioFrame.setAspectRatio(aspectRatio);
			}
		}

		@Override
		public void onCues(CueGroup cueGroup) {
			MediaVideoFrame frame = frameRef.get();
			if(frame == null) return;

			if (frame.subtitleView != null) {
				frame.subtitleView.setCues(cueGroup.cues);
			}
		}

		@Override
		public void onRenderedFirstFrame() {
			PlaybackController.getInstance().setVideoRendered(true);
		}
	}

	// attach states of the video frame
	public enum AttachState
	{
		NONE,
		ATTACHED,
		DETACHED
	}
}
