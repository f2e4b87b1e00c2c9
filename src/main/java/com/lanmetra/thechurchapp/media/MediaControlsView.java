/*
 * Wraps the media layout in a view that shows playback controls over the video, fades them out
 * after a delay while video is actively playing, and brings them back on a tap or when the
 * navigation bar reappears. PlaybackController's singleton state drives every decision.
 * updateMediaViews refreshes the child views and ends in refreshControlVisibility, which cancels
 * and reschedules the hide message. ControlsHandler delivers the delayed hide and fullscreen-exit
 * messages. A hide starts the shared AnimatorSet, and onAnimationEnd commits the hidden state and
 * restores alpha. System insets reach the layout through the binding, from onApplyWindowInsets on
 * Android 9 and later and from the decor view before that.
 */
package com.lanmetra.thechurchapp.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewHelper;

import java.lang.ref.WeakReference;

public final class MediaControlsView extends ConstraintLayout implements Animator.AnimatorListener, View.OnClickListener
{
    /**
     * Static, so every instance shares the last system UI flags seen; the visibility listener
     * diffs each new value against it.
     */
    private static int lastSystemUiVisibility = 0;

    private ViewDataBinding binding;
    /**
     * The controller state seen by the previous updateMediaViews call; starting at Idle makes the
     * first call choose between the video and background views.
     */
    private PlaybackState playbackState = PlaybackState.Idle;
    private Handler messageHandler = new ControlsHandler(this);
    /**
     * Built once in setupControls and reused for every fade; its first child doubles as the check
     * for whether a fade is already running.
     */
    private AnimatorSet controlsAnimator = null;
    /**
     * The intended visibility of the controls; the views themselves lag behind it while a fade
     * runs.
     */
    private boolean controlsVisible = true;

    /**
     * Null until insets arrive from onApplyWindowInsets or captureDecorInsets.
     */
    private Rect systemInsets = null;

    public MediaControlsView(Context context)
    {
        super(context);
        commonInit();
    }

    /**
     * Fades from opaque to transparent; resetAnimations reverses these to bring alpha back to 1.
     */
    private Animator createFadeAnimator(View view)
    {
        return ObjectAnimator.ofFloat(view, "alpha", 1, 0);
    }

    private void scheduleMessage(int msgType, int delayMillis, boolean reset)
    {
        // A pending message of this type is always dropped first, so a false reset only cancels,
        // and a true one restarts the delay instead of queuing a second message.
        messageHandler.removeMessages(msgType);

        // The message is reposted only while the controller is Started and playing, so nothing is
        // scheduled while playback is paused or preparing.
        if (!reset || PlaybackController.getInstance().getState() != PlaybackState.Started || !PlaybackController.getInstance().isPlaying())
        {
            return;
        }

        Message msg = messageHandler.obtainMessage(msgType);
        messageHandler.sendMessageDelayed(msg, delayMillis);
    }

    private void scheduleFullscreenExit(boolean schedule)
    {
        // One second after the controls hide, the handler passes false to setFullscreenMode if
        // playback is still active.
        scheduleMessage(ControlsHandler.MSG_EXIT_FULLSCREEN, 1000, schedule);
    }

    /**
     * In picture-in-picture every control and gradient stays hidden whatever show is. The top
     * gradient also needs video to be requested.
     */
    private void setControlsShown(boolean show)
    {
        ViewHelper.setVisibilityOrEnabled(findViewById(R.id.top_controls), show && !PlaybackController.getInstance().isPictureInPicture(), View.INVISIBLE, false);
        ViewHelper.setVisibilityOrEnabled(findViewById(R.id.bottom_controls), show && !PlaybackController.getInstance().isPictureInPicture(), View.INVISIBLE, false);
        ViewHelper.setVisibilityOrEnabled(findViewById(R.id.media_top_gradient), show && PlaybackController.getInstance().requestsVideo && !PlaybackController.getInstance().isPictureInPicture(), View.INVISIBLE, false);
        ViewHelper.setVisibilityOrEnabled(findViewById(R.id.media_bottom_gradient), show && !PlaybackController.getInstance().isPictureInPicture(), View.INVISIBLE, false);
    }

    private void commonInit()
    {
        // In layout preview only the layout is inflated; the binding, controls and listeners are
        // skipped.
        if (isInEditMode())
        {
            ViewHelper.inflate(R.layout.media_layout, this, getContext());
            return;
        }

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(inflater, R.layout.media_layout, this, true);
        // binding variable id of the media instance
        binding.setVariable(10, PlaybackController.getInstance());

        ViewHelper.setBindingFractionWidth(binding, R.dimen.sdw_margin_percent_default);

        setClipChildren(false);
        setClipToPadding(false);

        // setupControls builds controlsAnimator, which a hide message scheduled from
        // updateMediaViews will need.
        setupControls();
        updateMediaViews();
    }

    /**
     * The flag goes straight to the activity; outside a FullscreenFragmentActivity this does
     * nothing.
     */
    private void setFullscreenMode(boolean exitFullScreen)
    {
        if (getContext() instanceof FullscreenFragmentActivity)
        {
            ((FullscreenFragmentActivity) getContext()).setImmersiveFullscreen(exitFullScreen);
        }
    }

    /**
     * Records the intent and applies it to the four views, then cancels any pending fullscreen
     * exit. Showing passes true to setFullscreenMode at once, and hiding schedules a new exit
     * instead.
     */
    private void setControlsVisible(boolean visible)
    {
        controlsVisible = visible;
        setControlsShown(controlsVisible);

        // While playback is inactive this shows the views again even when visible is false, and it
        // re-arms the 3000 ms hide when auto-hide is allowed.
        refreshControlVisibility();
        // Cancelled before the branch so a show call cannot leave an earlier exit queued.
        scheduleFullscreenExit(false);

        if (visible)
        {
            setFullscreenMode(true);
        }
        else
        {
            scheduleFullscreenExit(true);
        }
    }

    private void setupControls()
    {
        // A tap anywhere on the view toggles the controls through onClick.
        setOnClickListener(this);

        Animator topControlsAnimation = createFadeAnimator(findViewById(R.id.top_controls));
        Animator bottomControlsAnimation = createFadeAnimator(findViewById(R.id.bottom_controls));
        Animator topGradientAnimation = createFadeAnimator(findViewById(R.id.media_top_gradient));
        Animator bottomGradientAnimation = createFadeAnimator(findViewById(R.id.media_bottom_gradient));

        // The four fades run together under one duration; onClick and the handler set the duration
        // again before each run.
        controlsAnimator = new AnimatorSet();
        controlsAnimator.playTogether(topControlsAnimation, bottomControlsAnimation, topGradientAnimation, bottomGradientAnimation);
        controlsAnimator.setDuration(750);
        controlsAnimator.setInterpolator(new AccelerateInterpolator());
        controlsAnimator.addListener(this);

        // The listener holds the view weakly and returns early once the view has been collected.
        final WeakReference<MediaControlsView> ref = new WeakReference<MediaControlsView>(this);
        this.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                MediaControlsView base = ref.get();
                if (base == null)
                {
                    return;
                }

                // XOR leaves only the bits that changed. For example, if the last flags held
                // SYSTEM_UI_FLAG_HIDE_NAVIGATION and the new ones don't, the bit is in diff and
                // absent from visibility, so the controls are shown; the reverse change is
                // ignored.
                int diff = lastSystemUiVisibility ^ visibility;
                lastSystemUiVisibility = visibility;
                if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                {
                    base.setControlsVisible(true);
                }
            }
        });

        // we're using window insets on 9 and above, so initialize manually
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            setControlsVisible(true);
        }
    }

    /**
     * The listener is removed first so the zero-length reversal below does not trigger
     * onAnimationEnd again. Reversing with zero duration returns every faded view to alpha 1 at
     * once. hideControls adds the listener back before the next run.
     */
    private void resetAnimations()
    {
        if (controlsAnimator != null)
        {
            controlsAnimator.removeListener(this);
            controlsAnimator.setDuration(0);

            for (Animator anim : controlsAnimator.getChildAnimations())
            {
                anim.setDuration(0);

                // The cast holds for the four createFadeAnimator results that make up the set.
                ObjectAnimator oa = (ObjectAnimator)anim;
                oa.reverse();
            }
        }
    }

    /**
     * True only for playing, Started video with window focus while the controls are meant to be
     * visible; it gates both scheduling and running the hide.
     */
    private boolean canAutoHide()
    {
        return isPlaybackActive() && !isInactive() && controlsVisible;
    }

    /**
     * Losing focus, a stop, a restore, a seek bar drag or any state other than Started all
     * count as inactive. In any of these the controls stay shown.
     */
    private boolean isInactive()
    {
        return !hasWindowFocus() || (PlaybackController.getInstance().getState() == PlaybackState.Stopped) || PlaybackController.getInstance().isRestoring() || PlaybackController.getInstance().isUserSeeking() || PlaybackController.getInstance().getState() != PlaybackState.Started;
    }

    private void updateInsets()
    {
        // After release has cleared binding, inset updates are skipped.
        if (binding == null)
        {
            return;
        }

        // binding variable id of the system insets
        binding.setVariable(20, systemInsets);
        binding.notifyPropertyChanged(20);
        // Applies the change now instead of waiting for the binding's next scheduled pass.
        binding.executePendingBindings();
    }

    /**
     * Path for versions below Android 9: waits for the first pre-draw with a nonzero width, then
     * reads the insets from the activity's decor view once.
     */
    private void captureDecorInsets()
    {
        View decor = null;
        if (getContext() instanceof FullscreenFragmentActivity)
        {
            decor = ((FullscreenFragmentActivity) getContext()).getWindow().getDecorView();
        }

        if (decor == null)
        {
            return;
        }

        final View decorFinal = decor;
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // Pre-draws at zero width keep the listener registered for a later try.
                if (getWidth() > 0)
                {
                    if (getViewTreeObserver().isAlive())
                    {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    if (decorFinal != null)
                    {
                        systemInsets = DeviceUtils.getSystemInsets(decorFinal);
                        updateInsets();
                    }
                }
                // Returning true lets the draw proceed in every case.
                return true;
            }
        });
    }

    /**
     * Cancels the pending hide first. While inactive, it forces the controls shown and passes true
     * to setFullscreenMode without changing controlsVisible. It then re-arms the 3000 ms hide only
     * when canAutoHide holds.
     */
    private void refreshControlVisibility()
    {
        scheduleHideControls(false);

        if (isInactive())
        {
            setControlsShown(true);
            setFullscreenMode(true);
        }

        if (canAutoHide())
        {
            scheduleHideControls(true);
        }
    }

    /**
     * Needs a current item, a video request, isPlaying and the Started state together; audio-only
     * playback never counts, so its controls never auto-hide.
     */
    private boolean isPlaybackActive()
    {
        PlaybackState state = PlaybackController.getInstance().getState();
        return PlaybackController.getInstance().getCurrentItem() != null && PlaybackController.getInstance().requestsVideo && PlaybackController.getInstance().isPlaying() && state == PlaybackState.Started;
    }

    /**
     * Dropping binding makes later inset updates no-ops, and resetAnimations removes this view as
     * the animator's listener.
     */
    public void release()
    {
        MediaTopControls top = findViewById(R.id.top_controls);
        if (top != null)
        {
            top.release();
        }

        MediaVideoFrame videoFrame = findViewById(R.id.video_frame);
        if (videoFrame != null)
        {
            videoFrame.clearViews();
        }

        binding = null;
        resetAnimations();
    }

    /**
     * A false argument only cancels the pending hide.
     */
    public void scheduleHideControls(boolean schedule)
    {
        scheduleMessage(ControlsHandler.MSG_HIDE_CONTROLS, 3000, schedule);
    }

    /**
     * Marks the controls hidden and cancels the queued hide; the views only become hidden in
     * onAnimationEnd. Callers set the fade duration first, since resetAnimations leaves it at 0.
     */
    public void hideControls()
    {
        controlsVisible = false;
        scheduleHideControls(false);

        Animator firstAnim = controlsAnimator.getChildAnimations().get(0);
        // A fade that is already running is left alone rather than restarted.
        if (!firstAnim.isStarted())
        {
            // Removing all listeners before adding this one keeps a single listener, so
            // onAnimationEnd runs once per fade.
            controlsAnimator.removeAllListeners();
            controlsAnimator.addListener(this);
            controlsAnimator.start();
        }
    }

    /**
     * Reapplies the stored intent through setControlsVisible, which re-evaluates
     * picture-in-picture and the hide and fullscreen schedules.
     */
    public void reapplyVisibility()
    {
        setControlsVisible(controlsVisible);
    }

    public void updateMediaViews()
    {
        MediaVideoFrame videoFrame = findViewById(R.id.video_frame);
        if (videoFrame != null)
        {
            videoFrame.updateAttachState();
        }

        MediaBackgroundView backgroundView = findViewById(R.id.media_background_view);
        if (backgroundView != null)
        {
            backgroundView.refresh();
        }

        MediaInfoView infoView = findViewById(R.id.media_info_view);
        if (infoView != null)
        {
            infoView.refreshPlaybackState();
        }

        MediaTopControls top = findViewById(R.id.top_controls);
        if (top != null)
        {
            top.updateState();
        }

        MediaBottomControls bottom = findViewById(R.id.bottom_controls);
        if (bottom != null)
        {
            bottom.refreshState();
        }

        // The video-or-background choice is recomputed only when the previous call saw Idle
        // (including the first call) or the controller is now Preparing; other transitions keep
        // the current choice.
        PlaybackState compareState = playbackState;
        playbackState = PlaybackController.getInstance().getState();
        if (compareState == PlaybackState.Idle || playbackState == PlaybackState.Preparing)
        {
            // Background is chosen for any state but Stopped when video is not requested or not
            // playing. Example: requestsVideo true and playing gives false, so the video frame
            // shows. requestsVideo false gives true, so the background and info views replace the
            // frame. Stopped always gives the video frame.
            boolean background = !(PlaybackController.getInstance().getState() == PlaybackState.Stopped) && (!PlaybackController.getInstance().requestsVideo || !PlaybackController.getInstance().isPlaying());

            ViewHelper.setVisible(findViewById(R.id.video_frame), !background);
            ViewHelper.setVisible(findViewById(R.id.media_background_view), background);
            ViewHelper.setVisible(findViewById(R.id.media_info_view), background);

            ImageView bottomGradient = findViewById(R.id.media_bottom_gradient);
            if (bottomGradient != null)
            {
                // Video gets the dark gradient and audio the light one.
                bottomGradient.setImageResource(PlaybackController.getInstance().requestsVideo ? R.drawable.nowplaying_bottom_controls_gradient_dark : R.drawable.nowplaying_bottom_controls_gradient_light);
            }
        }

        // The shutter covers the frame until the controller reports rendered video.
        ViewHelper.setVisible(findViewById(R.id.video_shutter_view), !PlaybackController.getInstance().isVideoRendered());
        refreshControlVisibility();
    }

    /** Animator.AnimatorListener methods **/
    @Override
    public void onAnimationStart(Animator animation) { }

    /**
     * Runs when a fade finishes; if playback became inactive meanwhile, the controls are kept
     * visible instead. setControlsVisible applies the hidden state before resetAnimations snaps
     * alpha back to 1, so the next show starts fully opaque.
     */
    @Override
    public void onAnimationEnd(Animator animation)
    {
        if (isInactive())
        {
            controlsVisible = true;
        }

        setControlsVisible(controlsVisible);
        resetAnimations();
    }

    @Override
    public void onAnimationCancel(Animator animation) { }

    @Override
    public void onAnimationRepeat(Animator animation) { }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets)
    {
        // The superclass result is returned unchanged; only its system window insets are copied.
        WindowInsets out = super.onApplyWindowInsets(insets);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            systemInsets = new Rect();
            systemInsets.top = out.getSystemWindowInsetTop();
            systemInsets.bottom = out.getSystemWindowInsetBottom();
            systemInsets.left = out.getSystemWindowInsetLeft();
            systemInsets.right = out.getSystemWindowInsetRight();
            updateInsets();
        }

        return out;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (isInEditMode())
        {
            return;
        }

        // Below Android 9 the insets come from the decor view once the view is attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            captureDecorInsets();
        }
    }

    /** View.OnClickListener methods **/
    @Override
    public void onClick(View v)
    {
        // Taps are ignored unless isPlaybackActive holds.
        if (!isPlaybackActive() || PlaybackController.getInstance().getState() != PlaybackState.Started)
        {
            return;
        }

        if (controlsVisible)
        {
            // A tap fades in 250 ms, faster than the 750 ms auto-hide.
            controlsAnimator.setDuration(250);
            hideControls();
        }
        else
        {
            // Restores alpha to 1 before showing, in case a fade left the views transparent.
            resetAnimations();
            setControlsVisible(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // A focus change alters isInactive, so visibility and the hide timer are re-evaluated.
        refreshControlVisibility();
    }

    /**
     * Holds the view weakly, so a queued message does nothing once the view has been collected.
     */
    private static class ControlsHandler extends Handler
    {
        private static final int MSG_HIDE_CONTROLS = 1;
        private static final int MSG_EXIT_FULLSCREEN = 2;

        private final WeakReference<MediaControlsView> controlsRef;

        ControlsHandler(MediaControlsView controls)
        {
            controlsRef = new WeakReference<MediaControlsView>(controls);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MediaControlsView controls = controlsRef.get();
            if (controls == null)
            {
                return;
            }

            switch (msg.what)
            {
                case MSG_HIDE_CONTROLS:
                {
                    // Conditions are checked again at delivery, because playback or focus may have
                    // changed during the 3000 ms wait.
                    if (controls.canAutoHide() && !controls.controlsAnimator.getChildAnimations().get(0).isStarted())
                    {
                        // Reset to 750 ms because a tap may have left 250 or resetAnimations may
                        // have left 0.
                        controls.controlsAnimator.setDuration(750);
                        controls.hideControls();
                    }
                }
                break;
                case MSG_EXIT_FULLSCREEN:
                {
                    // The fullscreen exit is skipped if playback went inactive during the 1000 ms
                    // delay.
                    if (!controls.isInactive())
                    {
                        controls.setFullscreenMode(false);
                    }
                }
                break;
            }
        }
    }
}
