package com.lanmetra.widgets;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A sheet that slides up from the bottom of the screen, opened fully so that all its rows show.
 */
public class BottomSheetBase extends BottomSheetDialog {

    public BottomSheetBase(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Expanded on every start, so a sheet with many rows opens fully instead of stopping at
        // the peek height.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
