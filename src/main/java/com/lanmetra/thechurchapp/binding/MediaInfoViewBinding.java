package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binds the title block of the player (album art, title, subtitle). Its variables, 10 the playback controller and 14 the fraction width, are taken; the views read the controller themselves.
 */
public class MediaInfoViewBinding extends RootOnlyBinding {
    public MediaInfoViewBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Returns true for 10 and 14 without storing them, so setting them succeeds and never
        // rebinds.
        return 10 == variableId || 14 == variableId;
    }
}
