/*
 * Builds a full-screen dialog on a transparent, no-animation theme whose content is laid out
 * behind the status and navigation bars. The constructor records whether the bottom bar stays
 * hidden. onCreate sets the layout flags, then makes both system bars transparent on Lollipop and
 * later. Only when the bottom bar is shown does it hand the window to a ThemeApplier builder,
 * which styles it with the "bottomBar" palette at bottom gravity.
 */
package com.lanmetra.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ThemeApplier;

/**
 * Represents a full screen dialog built from
 * {@link R.style#TransparentTheme_NoWindowAnimation}
 */
public final class TransparentDialog extends Dialog {


    /**
     * The constructor always overwrites this default, and onCreate reads it once.
     */
    private boolean bottomBarHidden = true;
    /**
     * Create a new dialog with our custom transparent theme
     *
     * @param context the context
     */
    public TransparentDialog(final Context context, boolean bottomBarHidden) {
        super(context, R.style.TransparentTheme_NoWindowAnimation);
        this.bottomBarHidden = bottomBarHidden;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //lay the content out behind the status and navigation bars
        View decorView = null;

        // getWindow can return null; in that case the decor view stays null and the layout flags
        // are skipped rather than throwing.
        final Window window = this.getWindow();
        if (window != null) {
            decorView = window.getDecorView();
        }

        if (decorView != null) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        //update nav bar and status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (this.getWindow() != null) {
                // The window only draws the system bar backgrounds with this flag set, so without
                // it the transparent colours set below would have no effect.
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            // The colour is resolved through the application context, not through the dialog's
            // themed context.
            final Context appContext = TheChurchApp.getAppContext();
            final int transparent = ContextCompat.getColor(appContext, R.color.transparent);

            if (this.getWindow() != null) {
                this.getWindow().setNavigationBarColor(transparent);
            }
            if (this.getWindow() != null) {
                this.getWindow().setStatusBarColor(transparent);
            }
        }

        // Only a visible bottom bar gets palette styling; with the hidden default the window keeps
        // just the transparent bars.
        if (!bottomBarHidden) {
            //style the window with the bottom bar theme
            final ThemeApplier.Builder builder = new ThemeApplier.Builder(this.getContext());
            builder.setPaletteName("bottomBar");
            builder.setGravity(Gravity.BOTTOM);
            builder.setWindow(this.getWindow());
            builder.apply();
        }
    }
}
