/*
 * Adds fullscreen window controls to the fragment host activity. In both methods, passing true
 * leaves fullscreen and passing false enters it.
 */
package com.lanmetra.thechurchapp;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

public class FullscreenFragmentActivity extends FragmentHostActivity
{
    public boolean isActionBarShowing()
    {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void setFullscreenFlags(boolean exitFullScreen)
    {
        // The fullscreen and force-not-fullscreen flags are switched as a pair, one cleared and
        // the other added, so this method never leaves both set.
        if (exitFullScreen)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setImmersiveFullscreen(boolean exitFullScreen)
    {
        setFullscreenFlags(exitFullScreen);

        final View decorView = getWindow().getDecorView();
        // Only the hide-navigation bit changes. The mask and the or keep every other system UI bit
        // already set on the decor view.
        int currentVisibility = decorView.getSystemUiVisibility();
        // show the navigation bar when leaving fullscreen, hide it otherwise
        if (exitFullScreen)
            currentVisibility = currentVisibility & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        else
            currentVisibility = currentVisibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(currentVisibility);
    }
}
