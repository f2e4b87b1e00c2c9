/*
 * Hosts the full-screen media player. It draws behind the system bars, tints those bars to follow
 * the shared PlaybackController's state, and reports picture-in-picture mode and its own presence
 * back to that controller. A property-change callback is added to the controller in onCreate and
 * removed in onDestroy, and each notification re-runs the bar tint check. Leaving the activity
 * while video is requested enters picture-in-picture, and leaving picture-in-picture brings the
 * launcher to the front.
 */
package com.lanmetra.thechurchapp.media;

import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PlaybackState;

public class MediaActivity extends FullscreenFragmentActivity {
    /**
     * Last state seen by updateStatusBarColor; comparing against it is how state transitions are
     * detected.
     */
    private PlaybackState playbackState = PlaybackState.Idle;

    /**
     * Fires for any controller property; updateStatusBarColor decides whether to act.
     */
    private Observable.OnPropertyChangedCallback playbackCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            updateStatusBarColor();
        }
    };

    private void updateStatusBarColor() {
        PlaybackState oldState = playbackState;
        playbackState = PlaybackController.getInstance().getState();

        // Recolors only when coming out of Idle or entering Preparing, and only on Lollipop or
        // later, where bar colors can be set. Example: going from Idle to Preparing passes both
        // tests, while two calls in the same state that is neither Idle nor Preparing leave the
        // bars alone.
        if ((oldState == PlaybackState.Idle || playbackState == PlaybackState.Preparing) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Uses the now-playing color only when video is requested and the controller is ready;
            // otherwise the bars are transparent, so the content drawn behind them shows through.
            int colorRes = PlaybackController.getInstance().requestsVideo && PlaybackController.getInstance().isReady() ? R.color.now_playing_status_bar : R.color.transparent;
            final int barColor = ContextCompat.getColor(TheChurchApp.getAppContext(), colorRes);
            getWindow().setNavigationBarColor(barColor);
            getWindow().setStatusBarColor(barColor);
        }
    }

    @Override
    protected boolean usesDefaultTopBar() {
        return false;
    }

    @Override
    protected boolean allowsMenu() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit animation replaces the default transition; 0 means
        // the returning screen gets no enter animation.
        overridePendingTransition(0, R.anim.showcase_content_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so anything that starts during creation sees the screen as
        // not paused.
        PlaybackController.getInstance().screenPaused = false;

        super.onCreate(savedInstanceState);

        setActionBarVisible(false);

        // lay out content behind the system bars (nav bar, status bar)
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // we will adjust bar background color dynamically
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // Compares the keep-screen-on flag before and after updating the controller's activity
        // flag; this activity applies the flag itself only when the update left it unchanged.
        final boolean hadFlag = PlaybackController.getInstance().isKeepScreenOn();
        PlaybackController.getInstance().updateMediaActivityFlag();
        final boolean hasFlag = PlaybackController.getInstance().isKeepScreenOn();

        if (hadFlag == hasFlag) {
            setKeepScreenOn(hadFlag);
        }

        PlaybackController.getInstance().addOnPropertyChangedCallback(playbackCallback);

        updateStatusBarColor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        PlaybackController.getInstance().removeOnPropertyChangedCallback(playbackCallback);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        // Tells the controller whether the activity is in picture-in-picture.
        PlaybackController.getInstance().setPictureInPicture(isInPictureInPictureMode);

        if (!isInPictureInPictureMode) {
            AppUtil.bringLauncherToFront();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // don't offer menu options in player
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the controller's activity flag each time the activity returns to the
        // foreground.
        PlaybackController.getInstance().updateMediaActivityFlag();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // enter picture-in-picture mode when the user leaves and video is requested
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && PlaybackController.getInstance().requestsVideo) {
            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }
}
