package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binds the player's bottom controls (seek bar, play, skips, speed, action menu, live badge). Its variables, 10 the playback controller and 14 the fraction width, are taken; the views read the controller themselves.
 */
public class MediaBottomControlsBinding extends RootOnlyBinding {
    public MediaBottomControlsBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Returns true for 10 and 14 without storing them, so setting them always succeeds and
        // never rebinds.
        return 10 == variableId || 14 == variableId;
    }
}
