/*
 * Full-screen activity that hosts a block page and lets the page change its top bar.
 * updateTopBarStyle writes a new style into the current BlockPageHandler and asks that handler's
 * fragment to redraw the bar. createTopBarBuilder takes the top bar theme from the content
 * fragment tagged FragmentContent when one is attached, and from the base activity otherwise.
 */
package com.lanmetra.thechurchapp.handlers.blockPage;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ThemeApplier;

import kotlin.jvm.internal.Intrinsics;

public final class BlockPageActivity extends FullscreenFragmentActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.fullscreen_fragment_host_activity;
    }

    public final void updateTopBarStyle(TopBarStyle style, boolean animated) {
        Intrinsics.checkParameterIsNotNull(style, "style");
        // Nothing happens unless the current handler is a BlockPageHandler and the new style
        // differs from the stored one, so repeated calls with the same style never trigger a
        // redraw.
        NavigationHandler currentHandler = _navigationHandler;
        if (currentHandler instanceof BlockPageHandler) {
            if (style != ((BlockPageHandler)currentHandler).getTopBarStyle()) {
                ((BlockPageHandler)currentHandler).setTopBarStyle(style);
                HandlerFragment fragment = ((BlockPageHandler)currentHandler).getFragment();
                // The style is stored on the handler even when its fragment is not a
                // BlockPageFragment; only the redraw is skipped in that case.
                if (fragment instanceof BlockPageFragment) {
                    ((BlockPageFragment) fragment).updateTopBar(animated);
                    return;
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = this.getWindow();
        Intrinsics.checkExpressionValueIsNotNull(window, "this.window");
        View decorView = window.getDecorView();
        Intrinsics.checkExpressionValueIsNotNull(decorView, "decorView");
        // Lets content lay out behind the system bars while keeping the insets stable; these flags
        // are set on the decor view before the base onCreate runs.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public ThemeApplier.Builder createTopBarBuilder() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "supportFragmentManager");
        Fragment contentFragment = fragmentManager.findFragmentByTag("FragmentContent");
        HandlerFragment fragment;
        // instanceof is false for null, so a missing tagged fragment and a fragment of another
        // type both fall back to the base builder.
        if (contentFragment instanceof HandlerFragment) {
            fragment = (HandlerFragment)contentFragment;
        } else {
            fragment = null;
        }

        ThemeApplier.Builder themeBuilder;
        if (fragment != null) {
            themeBuilder = fragment.getThemeBuilderForTopBar();
            Intrinsics.checkExpressionValueIsNotNull(themeBuilder, "fragment.themeBuilderForTopBar");
        } else {
            themeBuilder = super.createTopBarBuilder();
            Intrinsics.checkExpressionValueIsNotNull(themeBuilder, "super.createTopBarBuilder()");
        }

        return themeBuilder;
    }
}
