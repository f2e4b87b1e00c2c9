/*
 * Builds the bottom transport strip for media playback and keeps it in step with the
 * PlaybackController singleton. The strip holds play/pause, rewind and forward buttons, a seek bar
 * with a floating scrub indicator, a speed button, a live badge and an action-menu button. Updates
 * come from three sources: controller and library listener callbacks registered while attached, a
 * local "playbackEvent" broadcast whose CAPTIONS events rebuild the action menu, and the view's
 * own seek bar, click and hold-touch listeners. refreshState is the full resync, and many paths
 * end in updateProgress, which redraws the seek bar range, time labels, skip buttons, buffered bar
 * and play button from controller state.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.gms.cast.MediaMetadata;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.touch.HoldTouchListener;
import com.lanmetra.widgets.ActionMenu;
import com.lanmetra.widgets.ActionMenuItem;
import com.lanmetra.widgets.LiveBadge;

import java.lang.ref.WeakReference;

/**
 * Acts as its own listener for playback, library, action-menu, seek bar and click events, so the
 * same instance is added to PlaybackController and PlaylistLibrary in onAttachedToWindow and
 * removed in onDetachedFromWindow.
 */
public class MediaBottomControls extends FrameLayout
    implements // Media Playback Listeners
               PlaybackController.PlaybackListener,
               PlaylistLibrary.Listener,
               ActionMenu.ActionMenuListener,
               // View Listeners
               SeekBar.OnSeekBarChangeListener,
               View.OnClickListener
{

    /**
     * Last controller state recorded by refreshState. Starting at Idle makes the first
     * refreshState build the action menu and color the seek bar. updateLiveBadge reads this field,
     * so the badge reflects the state at the last refreshState, not at every callback.
     */
    private PlaybackState playerState = PlaybackState.Idle;
    /**
     * Built lazily by setUpActionMenu and reused with clearItems on later rebuilds. It is set back
     * to null on detach, so the menu-button handler and the callbacks check it for null.
     */
    private ActionMenu actionMenu;
    /**
     * Created on the first tap of the speed button and reused until detach, which resets its
     * adapter and drops it.
     */
    private SpeedBottomSheet playbackSpeedDialog;

    public MediaBottomControls(Context context)
    {
        // Passing null attrs routes through the two-argument constructor, which supplies defStyle
        // 0.
        this(context, null);
    }

    public MediaBottomControls(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        // Every constructor ends in setUpViews, so the layout is inflated and wired whichever
        // constructor the inflater or caller picks.
        setUpViews();
    }

    public MediaBottomControls(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setUpViews();
    }

    /**
     * The four-argument FrameLayout constructor exists only from Lollipop on, which is what the
     * annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaBottomControls(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        setUpViews();
    }

    /**
     * Registered with LocalBroadcastManager for "playbackEvent" only between attach and detach. It
     * forwards each intent to handlePlaybackEvent and discards the returned event type.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handlePlaybackEvent(intent);
        }

    };

    /**
     * Reads the serialized EventType stored under "eventType". Only CAPTIONS acts, rebuilding the
     * whole action menu so the closed-caption entry follows the current text tracks. Every other
     * type falls through unchanged.
     */
    private PlaybackController.EventType handlePlaybackEvent(Intent intent)
    {
        PlaybackController.EventType eventType = (PlaybackController.EventType) intent.getSerializableExtra("eventType");

        switch (eventType) {
            case CAPTIONS:
                setUpActionMenu();
                break;
            default:
                break;
        }

        return eventType;
    }

    /**
     * Takes a position on the same scale as the controller's duration and redraws everything that
     * depends on it. The seek bar max is set before the progress, and updateSecondaryProgress runs
     * afterwards so it clamps against the new max.
     */
    private void updateProgress(int position)
    {
        PlaybackController playbackController = PlaybackController.getInstance();
        // With no controller instance the whole redraw is skipped and the views keep their
        // previous values.
        if (playbackController == null)
            return;

        SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);
        TextView elapsedView = (TextView) findViewById(R.id.nowplaying_elapsed);
        TextView elapsedViewScrub = (TextView) findViewById(R.id.nowplaying_elapsed_scrub);
        TextView remainingView = (TextView) findViewById(R.id.nowplaying_remaining);

        PlaylistItem item = playbackController.getCurrentItem();

        boolean isLive = playbackController.isLive();
        boolean canSeek = playbackController.canSeek();
        // The elapsed and remaining labels appear only for seekable, non-live media. The scrub
        // label is always updated, because it floats over the bar while dragging.
        ViewHelper.setVisible(elapsedView, !isLive && canSeek);
        ViewHelper.setVisible(remainingView, !isLive && canSeek);

        // the time labels are dimmed while busy (preparing, seeking), but not while scanning
        boolean isPlaying = playbackController.isPlaying();
        // Scanning is excluded so the labels stay at full strength while a held skip button moves
        // the position.
        boolean isBusy = (playbackController.loading ||
                          playbackController.getState() == PlaybackState.Preparing ||
                          playbackController.getState() == PlaybackState.Seeking
                          ) && !playbackController.isScanning();

        int duration = 0;

        // Picks the duration source. While playing, the controller's duration is used. Otherwise
        // the active media item's stored duration is scaled by 1000, so a stored 90.5 becomes
        // 90500. With no item, or no active media item, duration stays 0.
        if (item != null)
        {
            // get duration
            if (isPlaying)
                duration = playbackController.getDuration();
            else if (item.getActiveMediaItem() == null)
                duration = 0;
            else
                duration = (int)(item.getActiveMediaItem().duration * 1000.0);
        }

        // truncate current position to duration
        if (position > duration)
        {
            // Clamping keeps remaining non-negative. With duration 0 any position becomes 0.
            position = duration;
        }

        // set max progress
        int progressMax = duration;
        // A duration under 1000 would make a near-useless range, so the max jumps to 100000. For
        // example, duration 0 gives max 100000 and progress 0, which leaves an empty bar.
        if (progressMax < 1000)
            progressMax = 100000;
        seekBar.setMax(progressMax);

        // show and enable the skip buttons
        ImageButton rewindBtn = (ImageButton) findViewById(R.id.nowplaying_rewind);
        ImageButton forwardBtn = (ImageButton) findViewById(R.id.nowplaying_forward);
        // Skip buttons are hidden when the media cannot seek, matching the hidden time labels.
        ViewHelper.setVisible(rewindBtn, canSeek);
        ViewHelper.setVisible(forwardBtn, canSeek);
        boolean preparing = (playbackController.isPreparingState() || playbackController.loading);
        // Skip buttons work only when not loading or preparing and the state is Paused, Prepared,
        // Started or Seeking. Idle or Preparing disables them and dims them to 0.2.
        boolean enabled = !preparing
                && (playbackController.getState() == PlaybackState.Paused ||
                    playbackController.getState() == PlaybackState.Prepared ||
                    playbackController.getState() == PlaybackState.Started ||
                    playbackController.getState() == PlaybackState.Seeking);
        forwardBtn.setEnabled(enabled);
        rewindBtn.setEnabled(enabled);

        // set alpha
        float alpha = enabled ? 1f : 0.2f;
        forwardBtn.setAlpha(alpha);
        rewindBtn.setAlpha(alpha);

        // set progress
        seekBar.setProgress(position);
        // Computed from the clamped position, so with duration 60000 and position 45000 remaining
        // is 15000. The seek bar has already received the real position before the preparing
        // override below.
        int remaining = duration - position;
        if (preparing)
        {
            // Hide time information while preparing
            position = -1;
            remaining = -1;
        }
        String elapsedTime = FormatUtil.formatDuration(position, true);
        elapsedView.setText(elapsedTime);
        String remainingTime = FormatUtil.formatDuration(remaining, false);
        // For live streams the scrub label shows the remaining-time text instead of the elapsed
        // text.
        if (isLive)
        {
            elapsedViewScrub.setText(remainingTime);
        }
        else
        {
            elapsedViewScrub.setText(elapsedTime);
        }
        remainingView.setText(remainingTime);

        // set alpha of the time labels
        float timeAlpha = isBusy? 0.2f : 1f;
        elapsedView.setAlpha(timeAlpha);
        remainingView.setAlpha(timeAlpha);

        // Buffered progress must follow setMax so its clamp uses the current range. The play
        // button is refreshed on every progress update so loading and playing icons stay current.
        updateSecondaryProgress();
        updatePlayButton();
    }

    /**
     * Moves the scrub indicator so its centre sits over the thumb. The ratio is progress over max.
     * The x offset is the container's left plus the seek bar's left, and the usable width is the
     * bar width minus the thumb width. Example: container left 0, bar left 20, bar width 420,
     * thumb 20, ratio 0.5 gives centerX 220, and a 60-wide indicator lands at 220 - 30 + 10 = 200.
     */
    private void positionScrubIndicator(SeekBar seekBar)
    {
        View scrubIndicator = findViewById(R.id.now_playing_scrub_indicator);

        double ratio = (double) seekBar.getProgress() / (double) seekBar.getMax();

        Drawable thumb = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo);
        int thumbWidth = thumb.getIntrinsicWidth();

        View seekBarContainer = findViewById(R.id.seek_bar);
        // When the seek_bar container is absent, only the seek bar's own left edge is used as the
        // origin.
        double startX = seekBarContainer != null ? seekBarContainer.getLeft() : 0;
        startX += seekBar.getLeft();
        double rectWidth = seekBar.getWidth() - thumbWidth;

        int centerX = (int) (startX + rectWidth * ratio);
        int x = centerX - scrubIndicator.getWidth() / 2 + thumbWidth / 2;

        scrubIndicator.setX(x);
    }

    /**
     * Always active. The icon and title name the mode to switch to, so in video mode the entry
     * offers audio, and otherwise it offers video.
     */
    private void configureAudioVideoSwitch(ActionMenuItem item)
    {
        item.setActive(true);
        boolean isVideoMode = PlaybackController.getInstance().requestsVideo;
        item.setIcon(isVideoMode ? R.drawable.icon_actionmenu_switch_audio : R.drawable.icon_actionmenu_switch_video);
        item.setTitle(isVideoMode ? R.string.media_actionmenu_switchtoaudio : R.string.media_actionmenu_switchtovideo);
    }

    private void configureClosedCaptionItem(ActionMenuItem item)
    {
        // The active flag mirrors the controller's caption visibility, so toggling captions in
        // onActionMenuItemSelected and then refreshing flips it.
        item.setActive(PlaybackController.getInstance().isCaptionsVisible());
    }

    /**
     * Shows one of three states. A completed download shows "downloaded", a pending or in-progress
     * download shows "downloading", and anything else shows "download". With no current item it
     * falls back to the plain download state. The entry is always active.
     */
    private void configureDownloadItem(ActionMenuItem item)
    {
        PlaylistItem nowPlaying = PlaybackController.getInstance().getCurrentItem();
        int icon;
        int titleId;
        if (nowPlaying != null)
        {
            if (nowPlaying.isDownloadComplete())
            {
                icon = R.drawable.icon_actionmenu_downloaded;
                titleId = R.string.nowplaying_button_downloaded;
            }
            else if (nowPlaying.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING ||
                     nowPlaying.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS)
            {
                icon = R.drawable.icon_actionmenu_downloading;
                titleId = R.string.nowplaying_button_downloading;
            }
            else
            {
                icon = R.drawable.icon_actionmenu_download;
                titleId = R.string.nowplaying_button_download;
            }
        }
        else
        {
            icon = R.drawable.icon_actionmenu_download;
            titleId = R.string.nowplaying_button_download;
        }

        item.setActive(true);
        item.setIcon(icon);
        item.setTitle(titleId);
    }

    /**
     * Active unless repeat is off. REPEAT_ONE swaps both icon and title, while REPEAT_ALL keeps
     * the default repeat icon and changes only the title.
     */
    private void configureRepeatItem(ActionMenuItem item)
    {
        PlaybackController.RepeatMode repeatMode = PlaybackController.getInstance().getRepeatMode();

        item.setActive(repeatMode != PlaybackController.RepeatMode.REPEAT_NONE);

        int icon = R.drawable.nowplaying_actionmenu_repeat;
        int titleId = R.string.nowplaying_button_repeat;

        if (repeatMode == PlaybackController.RepeatMode.REPEAT_ONE)
        {
            icon = R.drawable.icon_actionmenu_repeatone;
            titleId = R.string.nowplaying_button_repeat_one;
        }
        else if (repeatMode == PlaybackController.RepeatMode.REPEAT_ALL)
        {
            titleId = R.string.nowplaying_button_repeat_all;
        }

        item.setIcon(icon);
        item.setTitle(titleId);
    }

    /**
     * In the layout editor only the plain layout is inflated and nothing else runs, so no
     * controller calls happen in preview. At runtime the data-binding layout is inflated and
     * attached to this view.
     */
    private void setUpViews()
    {
        // check for preview
        if (isInEditMode())
        {
            ViewHelper.inflate(R.layout.media_bottom_controls, this, getContext());
            return;
        }

        // inflate layout
        ViewDataBinding binding = DataBindingUtil.inflate((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.media_bottom_controls, this, true);
        // Hands the controller singleton to the binding under variable id 10, so binding
        // expressions in the layout can read it.
        binding.setVariable(10, PlaybackController.getInstance());
        ViewHelper.setBindingFractionWidth(binding, R.dimen.sdw_margin_percent_default);

        ImageButton actionMenuButton = (ImageButton) findViewById(R.id.media_action_menu_button);
        if (actionMenuButton != null)
        {
            // The click listener holds this view only weakly and shows the menu only once
            // setUpActionMenu has built it.
            final WeakReference<MediaBottomControls> actionMenuRef = new WeakReference<>(this);
            actionMenuButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MediaBottomControls mediaBottomControls = actionMenuRef.get();
                    if (mediaBottomControls != null && mediaBottomControls.actionMenu != null)
                    {
                        mediaBottomControls.actionMenu.show();
                    }
                }
            });
        }

        Button speedButton = (Button) findViewById(R.id.media_playback_speed);
        if (speedButton != null)
        {
            final WeakReference<MediaBottomControls> speedRef = new WeakReference<>(this);
            speedButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    MediaBottomControls mediaBottomControls = speedRef.get();
                    if (mediaBottomControls == null) {
                        return;
                    }
                    // Lazily creates the speed sheet on first tap, then reuses the same instance
                    // until onDetachedFromWindow clears it.
                    if (mediaBottomControls.playbackSpeedDialog == null) {
                        mediaBottomControls.playbackSpeedDialog = new SpeedBottomSheet(getContext());
                    }

                    mediaBottomControls.playbackSpeedDialog.show();
                }
            });
        }

        // Buttons and seek bar are wired before refreshState, because refreshState reads and
        // writes those same views.
        setUpPlayButton();
        setUpSkipButtons();
        setUpSeekBar();

        refreshState();
    }

    private void configureShuffleItem(ActionMenuItem item)
    {
        item.setActive(PlaybackController.getInstance().isShuffle());
    }

    /**
     * Resolves the item's download state first, so the check below sees current state. An
     * online-only file logs an analytics event and starts downloading. Any other state, or a null
     * item, opens the downloads screen and finishes the host activity when the context is an
     * Activity.
     */
    private void handleDownload()
    {
        PlaylistItem audioItem = PlaybackController.getInstance().getCurrentItem();
        PlaylistLibrary.resolveDownloadState(audioItem);

        if (audioItem != null && audioItem.downloadState == PlaylistItem.DownloadState.ONLINE_FILE)
        {
            AnalyticsTracker.INSTANCE.trackEvent("download_started_from_player", null);
            PlaylistLibrary.downloadItem(audioItem);
        }
        else
        {
            NavigationHandler.navigate("mediaDownloads", null, getContext());
            if (getContext() instanceof Activity)
            {
                ((Activity)getContext()).finish();
            }
        }
    }

    private void setUpPlayButton()
    {
        // Only the play button is wired here, and its clicks go to this class's onClick.
        int [] buttonIDs = { R.id.nowplaying_play };
        for (int id : buttonIDs)
        {
            View v = findViewById(id);
            if (v != null)
                v.setOnClickListener(this);
        }
    }

    /**
     * Sets the thumb offset and horizontal padding to half the thumb drawable's width, so the
     * thumb centre can reach both ends of the track. A 32-pixel thumb gives 16 for both. If the
     * drawable is missing, both are 0.
     */
    private void setUpSeekBar()
    {
        SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);

        Drawable thumb = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo);
        int thumbOffset = thumb != null ? thumb.getIntrinsicWidth()/2 : 0;
        seekBar.setThumbOffset(thumbOffset);
        seekBar.setPadding(thumbOffset, 0, thumbOffset, 0);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * One HoldTouchListener serves both skip buttons and branches on view id. A tap jumps with
     * fastForward or rewind, then resyncs through a weakly held reference. A hold starts a scan,
     * and releasing ends it.
     */
    private void setUpSkipButtons()
    {
        final WeakReference<MediaBottomControls> ref = new WeakReference<MediaBottomControls>(this);
        HoldTouchListener listener = new HoldTouchListener(getContext())
        {

            @Override
            public void onTap(View v)
            {
                int id = v.getId();
                switch (id)
                {
                    case R.id.nowplaying_forward:

                        // After a tap, refreshPlayback reads the new position, unless the
                        // controller reports loading, seeking or scanning.
                        PlaybackController.getInstance().fastForward();
                        break;

                    case R.id.nowplaying_rewind:

                        PlaybackController.getInstance().rewind();
                        break;
                }

                // sync UI
                if (ref.get() != null)
                    ref.get().refreshPlayback();
            }

            @Override
            public void onHoldStart(View v)
            {
                int id = v.getId();
                switch (id)
                {
                    case R.id.nowplaying_forward:

                        // Forward scans with false and rewind with true. The play button is
                        // refreshed because scanning changes its loading test.
                        PlaybackController.getInstance().scan(false);
                        break;

                    case R.id.nowplaying_rewind:

                        PlaybackController.getInstance().scan(true);
                        break;
                }

                if (ref.get() != null)
                    ref.get().updatePlayButton();
            }

            @Override
            public void onHold(View v)

            {

            }

            @Override
            public void onHoldEnd(View v)
            {
                // endScan is called for whichever button is released, without checking the view
                // id.
                PlaybackController.getInstance().endScan();
            }

        };

        // set up rewind
        ImageButton rewindBtn = (ImageButton) findViewById(R.id.nowplaying_rewind);
        if (rewindBtn != null)
            rewindBtn.setOnTouchListener(listener);

        // set up fast forward
        ImageButton forwardBtn = (ImageButton) findViewById(R.id.nowplaying_forward);
        if (forwardBtn != null)
            forwardBtn.setOnTouchListener(listener);
    }

    /**
     * The default progress color is white at 0.7 alpha. In video mode the brand palette's primary
     * color replaces it when it parses to a non-zero value that contrasts with black. A missing
     * palette or primary yields 0, which keeps the default. This runs only from refreshState when
     * the menu is rebuilt.
     */
    private void updateSeekBarColor()
    {
        int color = ColorUtil.withAlpha(Color.WHITE, 0.7f);
        PlaybackController playbackController = PlaybackController.getInstance();
        if (playbackController.requestsVideo) {
            // video mode, show accent color
            ColorPalette palette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
            int accentColor = palette != null && palette.primary != null ? ColorUtil.parseColorOrDefault(palette.primary) : 0;
            color = accentColor != 0 && ColorUtil.isContrasting(accentColor, Color.BLACK) ?
                accentColor : color;
        }

        // set the progress color
        ViewHelper.setSeekBarProgressTint((SeekBar) findViewById(R.id.nowplaying_seek), color);
    }

    /**
     * Rebuilds the menu from scratch by clearing the existing one or creating it. It adds entries
     * for the audio/video switch when the item has both media kinds and the player is ready or
     * casting supports movies, shuffle and repeat when the playlist has more than one item, share,
     * download and captions. refreshActionMenuItems then fills in icons and state. Without the
     * menu button nothing is built.
     */
    private void setUpActionMenu()
    {
        // add the action options
        ImageButton actionMenuButton = (ImageButton) findViewById(R.id.media_action_menu_button);
        if (actionMenuButton == null){
            return;
        }

        if (actionMenu != null)
        {
            actionMenu.clearItems();
        }
        else
        {
            actionMenu = new ActionMenu(getContext());
            actionMenu.setListener(this);
        }

        PlaylistItem item = PlaybackController.getInstance().getCurrentItem();

        if (item != null && item.getAudioMediaItem() != null && item.getVideoMediaItem() != null
                && (PlaybackController.getInstance().isReady() || CastManager.hasCapability(MediaMetadata.MEDIA_TYPE_MOVIE)))
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_audiovideoswitch, R.string.media_actionmenu_switchtoaudio, R.drawable.icon_actionmenu_switch_audio));

        if (PlaybackController.getInstance().getPlaylistSize() > 1)
        {
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_shuffle, R.string.nowplaying_button_shuffle, R.drawable.nowplaying_actionmenu_shuffle));
            // Repeat starts with icon 0. configureRepeatItem supplies the real icon during
            // refreshActionMenuItems.
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_repeat, R.string.nowplaying_button_repeat, 0));
        }

        int downloadIconID = 0;
        if (PlaybackController.getInstance().isSharingEnabled())
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_share, R.string.button_share, R.drawable.nowplaying_actionmenu_share));

        if (PlaybackController.getInstance().isOfflineAvailable())
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_download, R.string.nowplaying_button_download, downloadIconID));

        // add caption option, if there are tracks
        boolean hasCaptions = false;
        // Captions are offered when any current track selection has a text/vtt format. A null
        // selection array counts as zero groups, null groups or formats are skipped, and the first
        // match stops the scan.
        TrackSelectionArray tracks = PlaybackController.getInstance().getPlayer().getCurrentTrackSelections();
        int groupCount = tracks != null ? tracks.length : 0;
        for (int i=0; i<groupCount; i++)
        {
            ExoTrackSelection group = (ExoTrackSelection) tracks.get(i);
            Format format = group != null ? group.getSelectedFormat() : null;
            final String sampleMimeType = format != null ? format.sampleMimeType : null;
            if ("text/vtt".equals(sampleMimeType))
            {
                hasCaptions = true;
                break;
            }
        }

        if (hasCaptions)
        {
            int icon = R.drawable.icon_actionmenu_closedcaption;
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_closedcaption, R.string.nowplaying_button_closedcaption, icon));
        }

        // update the action menu items
        refreshActionMenuItems();

        // The menu button is hidden when no entry qualified, so an empty menu is never shown.
        boolean enabled = actionMenu.getItemCount() > 0;
        ViewHelper.setVisible(actionMenuButton, enabled);
    }

    /**
     * Refresh individual action menu items.
     */
    private void refreshActionMenuItems()
    {
        if (actionMenu == null)
            return;

        // update individual action menu items
        int itemCount = actionMenu.getItemCount();
        // Each entry is configured by its id. Share is simply marked active, and ids not listed
        // are left as they are.
        for (int i=0; i<itemCount; i++)
        {
            ActionMenuItem item = actionMenu.getItem(i);
            int itemId = item.getId();
            switch (itemId)
            {
                case R.id.menuitem_audiovideoswitch:
                    configureAudioVideoSwitch(item);
                    break;

                case R.id.menuitem_closedcaption:
                    configureClosedCaptionItem(item);
                    break;

                case R.id.menuitem_download:
                    configureDownloadItem(item);
                    break;

                case R.id.menuitem_repeat:
                    configureRepeatItem(item);
                    break;

                case R.id.menuitem_share:
                    item.setActive(true);
                    break;

                case R.id.menuitem_shuffle:
                    configureShuffleItem(item);
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Share and download are ignored while the controller is loading. Shuffle, repeat and captions
     * toggle controller state, then fall through to refresh the entries and return true. Share,
     * download, the audio/video switch and unknown ids return false without refreshing.
     */
    @Override
    public boolean onActionMenuItemSelected(ActionMenu actionMenu, ActionMenuItem item)
    {
        boolean isPreparing = PlaybackController.getInstance().loading;
        switch (item.getId())
        {
            case R.id.menuitem_share:
                if (isPreparing)
                {
                    return false;
                }
                shareMedia();
                return false;

            case R.id.menuitem_shuffle:
                PlaybackController.getInstance().setShuffle(!PlaybackController.getInstance().isShuffle());
                break;

            case R.id.menuitem_repeat:
                PlaybackController.getInstance().cycleRepeatMode();
                break;

            case R.id.menuitem_download:
                if (isPreparing)
                {
                    return false;
                }
                handleDownload();
                return false;

            case R.id.menuitem_audiovideoswitch:
                // The switch only asks the controller to reload the playlist; the entries are not
                // refreshed here.
                PlaybackController.getInstance().reloadPlaylist();
                return false;

            case R.id.menuitem_closedcaption:
                PlaybackController playbackController = PlaybackController.getInstance();
                playbackController.setCaptionsVisible(!playbackController.isCaptionsVisible());
                break;

            default:
                return false;
        }

        refreshActionMenuItems();
        return true;
    }

    /**
     * Wraps the controller's sharing intent in a chooser titled "Share via" and starts it from
     * this view's context.
     */
    public void shareMedia()
    {
        PlaybackController playbackController = PlaybackController.getInstance();
        Intent share = Intent.createChooser(playbackController.getSharingData().toIntent(), "Share via");
        getContext().startActivity(share);
    }

    /**
     * Takes the progress from the item's lastPlayedPosition, but only when the controller is not
     * loading, seeking, scanning or being dragged by the user, so the bar does not jump under the
     * finger. It then resets the skip images and labels the speed button with the current
     * multiplier.
     */
    private void refreshPlayback()
    {
        PlaybackController playbackController = PlaybackController.getInstance();

        PlaylistItem item = playbackController.getCurrentItem();

        // update the progress info
        boolean isPreparing = PlaybackController.getInstance().loading ||
                              PlaybackController.getInstance().getState() == PlaybackState.Seeking ||
                              PlaybackController.getInstance().isScanning() ||
                              playbackController.isUserSeeking();

        if (!isPreparing && item != null)
            updateProgress(item.lastPlayedPosition);

        updateSkipButtonImages();

        // update the playback speed button
        Button speedButton = (Button) findViewById(R.id.media_playback_speed);
        if (speedButton != null)
        {
            speedButton.setText(FormatUtil.formatMultiplier(PlaybackController.getInstance().getPlaybackSpeed()));
        }
    }

    /**
     * Records the new state, then resyncs every control.
     */
    public void refreshState()
    {
        PlaybackState previousState = playerState;
        playerState = PlaybackController.getInstance().getState();

        // The action menu and seek bar color are rebuilt only on leaving Idle or on entering
        // Preparing. Idle to Started rebuilds them, Started to Paused does not, and any change to
        // Preparing does.
        if (previousState == PlaybackState.Idle || playerState == PlaybackState.Preparing)
        {
            setUpActionMenu();
            updateSeekBarColor();
        }

        refreshPlayback();
        updatePlayButton();
        refreshSeekBar();
        updateLiveBadge();
    }

    /**
     * Clamps the buffered position to the bar's max and fills the rest when within 2% of the end.
     * With max 100000, a buffered 98500 is 1500 short, less than 2000, so it becomes 100000.
     */
    private void updateSecondaryProgress()
    {
        SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);

        PlaybackController playbackController = PlaybackController.getInstance();
        int bufferedPos = playbackController.getBufferedPosition();
        int max = seekBar.getMax();
        if (bufferedPos > max)
        {
            bufferedPos = max;
        }
        // fill the secondary bar if the buffered pos is close enough to the end
        else if (max - bufferedPos < max * 0.02)
        {
            bufferedPos = max;
        }
        seekBar.setSecondaryProgress(bufferedPos);
    }

    /**
     * Tears down in reverse of attach: the menu is dismissed, cleared and unhooked, the speed
     * sheet's adapter is reset, and the receiver and both listeners are removed. The menu and
     * sheet are then dropped, so after reattach the menu stays null until refreshState or a
     * CAPTIONS broadcast rebuilds it.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (isInEditMode())
            return;

        if (actionMenu != null)
        {
            actionMenu.dismiss();
            actionMenu.clearItems();
            actionMenu.setListener(null);
        }

        if (playbackSpeedDialog != null) {
            playbackSpeedDialog.resetAdapter();
        }

        unregisterReceiver();

        PlaybackController.removeListener(this);
        PlaylistLibrary.removeListener(this);

        actionMenu = null;
        playbackSpeedDialog = null;
    }

    /**
     * Mirrors onDetachedFromWindow. The layout editor skips registration, just as setUpViews skips
     * runtime setup.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (isInEditMode())
            return;

        registerReceiver();
        PlaybackController.addListener(this);
        PlaylistLibrary.addListener(this);
    }

    public void registerReceiver()
    {
        // set up local receiver
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
        // Uses the application context's LocalBroadcastManager, which must be the same instance
        // unregisterReceiver uses for the removal to match.
        broadcastManager.registerReceiver(playbackReceiver, new IntentFilter("playbackEvent"));
    }

    public void unregisterReceiver()
    {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(playbackReceiver);
    }

    /**
     * Resets both skip buttons to their 15 images on every playback refresh, skipping any button
     * the layout lacks.
     */
    private void updateSkipButtonImages()
    {
        ImageButton rewindBtn = (ImageButton) findViewById(R.id.nowplaying_rewind);
        if (rewindBtn != null)
            rewindBtn.setImageResource(R.drawable.nowplaying_button_rewind_15);

        ImageButton forwardBtn = (ImageButton) findViewById(R.id.nowplaying_forward);
        if (forwardBtn != null)
            forwardBtn.setImageResource(R.drawable.nowplaying_button_fastforward_15);
    }

    private void refreshSeekBar()
    {
        View seekBar = findViewById(R.id.nowplaying_seek);
        // The seek bar is hidden for non-seekable media, but the progress is still pushed from the
        // controller position.
        ViewHelper.setVisible(seekBar, PlaybackController.getInstance().canSeek());
        updateProgress(PlaybackController.getInstance().getPosition());
    }

    /**
     * Active only when the state recorded by refreshState is Started. Non-seekable media then
     * always shows live. Seekable media shows live within 11000 of the end: position 50000 with
     * duration 60000 passes because 50000 >= 49000.
     */
    private void updateLiveBadge()
    {
        LiveBadge liveBadge = (LiveBadge) findViewById(R.id.media_playback_live_badge);
        if (liveBadge != null) {
            PlaybackController playbackController = PlaybackController.getInstance();
            int position = playbackController.getPosition();
            int duration = playbackController.getDuration();

            boolean isLive = false;
            if (playerState == PlaybackState.Started) {
                // if position is near end, show live icon
                if (playbackController.canSeek()) {
                    if (position >= duration - 11000) {
                        isLive = true;
                    }
                } else {
                    isLive = true;
                }
            }

            liveBadge.setActive(isLive);
        }
    }

    /**
     * Reads the controller's current state, not the playerState field. Loading means the
     * controller is loading, or it is not scanning and is Preparing, Seeking or reports active
     * playback. While loading, the spinner replaces the button and the button is disabled.
     */
    private void updatePlayButton()
    {
        PlaybackController playbackController = PlaybackController.getInstance();
        ImageButton playBtn = (ImageButton) findViewById(R.id.nowplaying_play);

        PlaybackState playerState = playbackController.getState();
        boolean isLoading = playbackController.loading ||
                            (!playbackController.isScanning() &&
                             (playerState == PlaybackState.Preparing ||
                              playerState == PlaybackState.Seeking ||
                              playbackController.isPlaybackActive()));

        // set image
        playBtn.setEnabled(!isLoading);
        // Loading shows the pause image, as does playing. Every other case shows play.
        int resId = isLoading || playbackController.isPlaying() ? R.drawable.nowplaying_button_pause : R.drawable.nowplaying_button_play;
        playBtn.setImageResource(resId);

        // set visibility
        ViewHelper.setVisible(findViewById(R.id.nowplaying_play_loading), isLoading);
        ViewHelper.setVisible(playBtn, !isLoading);
    }

    /**
     *
     * Progress Listener Methods
     *
     */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags are handled here. Progress set by updateProgress arrives with fromUser
        // false and is ignored. Drags redraw the labels from the thumb value and move the
        // indicator.
        if (fromUser)
        {
            updateProgress(progress);
            positionScrubIndicator(seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Marks the user as seeking so refreshPlayback and onPositionChanged stop overwriting the
        // bar during the drag.
        PlaybackController.getInstance().setUserSeeking(true);
        findViewById(R.id.now_playing_scrub_indicator).setVisibility(View.VISIBLE);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // The indicator fades out before the seek. The seek target is the bar's progress, on the
        // same scale as the duration used for its max.
        ViewHelper.animateVisibility(findViewById(R.id.now_playing_scrub_indicator), false, getContext());

        // Seek to requested position
        PlaybackController playbackController = PlaybackController.getInstance();
        playbackController.seekTo(seekBar.getProgress());

        // Update Play button to let the user know we are seeking
        if (playbackController.getBufferedPosition() < seekBar.getProgress())
            updatePlayButton();
        PlaybackController.getInstance().setUserSeeking(false);
    }

    /**
     *
     * Click Handler Methods
     *
     */

    @Override
    public void onClick(View v)
    {
        // Taps are ignored while the controller is loading, and only the play button id toggles
        // playback.
        if (PlaybackController.getInstance().loading)
            return;
        int id = v.getId();
        if (id == R.id.nowplaying_play)
        {
            PlaybackController.getInstance().togglePlayPause();
            updatePlayButton();
        }
    }

    /**
     *
     * Playback State Listener Methods
     *
     */

    @Override
    public void onBufferedChanged(int percent)
    {
        // The percent argument is not used; the buffered position is read from the controller
        // against the bar's current max.
        updateSecondaryProgress();
    }

    @Override
    public void onSeekComplete(PlaybackController playbackController)
    {
        updatePlayButton();
        // The button is refreshed first, because the seek's end changes its loading test, and then
        // the progress is refreshed from the settled position.
        updateProgress(playbackController.getPosition());
    }

    @Override
    public void onScan(PlaybackController playbackController)
    {
        updateProgress(playbackController.getPosition());
    }

    @Override
    public void onPlayerStateChanged(PlaybackState playerState)
    {
    }

    /**
     *
     * Playlist Library Listener Methods
     *
     */

    @Override
    public void onLibraryChanged()
    {

    }

    @Override
    public void onItemUpdated(PlaylistItem updatedItem)
    {
        // Reacts only when the updated item matches the one now playing and a menu exists. Only
        // download entries are reconfigured, so a finished download changes the icon from
        // downloading to downloaded while the menu is open.
        if (updatedItem == null || !updatedItem.matches(PlaybackController.getInstance().getCurrentItem()) || actionMenu == null)
            return;

        // cycle through and update any download items
        int size = actionMenu.getItemCount();
        for (int i=0; i<size; i++)
        {
            ActionMenuItem item = actionMenu.getItem(i);
            if (item.getId() == R.id.menuitem_download)
                configureDownloadItem(item);
        }
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem pItem, PlaybackController playbackController)
    {
        PlaylistItem currentItem = PlaybackController.getInstance().getCurrentItem();
        // Deletions of other items are ignored. With no current item, the refresh still runs.
        if (currentItem != null && !currentItem.matches(pItem))
            return;

        refreshPlayback();
        updatePlayButton();
    }

	@Override
	public void onPositionChanged(PlaylistItem pItem, int pPosition, int pDuration) {
		PlaybackController playbackController = PlaybackController.getInstance();
        // Position ticks are ignored while the controller is seeking, scanning or the user is
        // dragging, so the thumb is not pulled away mid-gesture.
        boolean isSeeking = playbackController.getState() == PlaybackState.Seeking || playbackController.isScanning() || playbackController.isUserSeeking(); 
        if (!isSeeking)
            updateProgress(pPosition);
	}
}
