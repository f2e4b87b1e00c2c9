/*
 * Static view helpers: height as a ConstraintLayout percentage or in pixels, margins that change
 * only the positive values given, and tint calls passed on to ViewHelper.
 */
package com.lanmetra.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

public class LayoutUtil {

    public static void setHeightRatio(View view, float heightRatio) {
        // Only a ratio strictly between 0 and 1 on a ConstraintLayout child becomes a
        // percent-of-parent height; height 0 is what lets the constraint size the view.
        if ((view.getLayoutParams() instanceof ConstraintLayout.LayoutParams) && heightRatio > 0 && heightRatio < 1) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = 0;
            layoutParams.matchConstraintPercentHeight = heightRatio;
            layoutParams.matchConstraintDefaultHeight = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT;
            view.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams viewParams = view.getLayoutParams();
            // In all other cases the ratio is truncated and used as a pixel height: 250.7 gives
            // 250, 0.5 outside ConstraintLayout gives 0, and -1f gives MATCH_PARENT.
            viewParams.height = (int)heightRatio;
            view.setLayoutParams(viewParams);
        }
    }

    public static void setViewColor(View view, int color) {
        ViewHelper.setTintColor(view, color);
    }

    public static void setMargins(View view, int all, int top, int bottom, int left, int right) {
        ViewGroup.LayoutParams viewParams = view.getLayoutParams();
        if (!(viewParams instanceof ViewGroup.MarginLayoutParams)) {
            // Views whose layout params have no margins are left unchanged.
            return;
        }
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)viewParams;
        // A positive all overrides the four sides; a side that is zero or negative keeps its
        // current margin, so this cannot set a margin to 0.
        if (all > 0) {
            marginParams.setMargins(all, all, all, all);
        } else {
            if (top > 0) {
                marginParams.topMargin = top;
            }
            if (bottom > 0) {
                marginParams.bottomMargin = bottom;
            }
            if (left > 0) {
                marginParams.leftMargin = left;
            }
            if (right > 0) {
                marginParams.rightMargin = right;
            }
        }
        view.setLayoutParams(marginParams);
    }

    public static void setViewTint(View view, int color) {
        ViewHelper.setImageTint(view, color);
    }
}
