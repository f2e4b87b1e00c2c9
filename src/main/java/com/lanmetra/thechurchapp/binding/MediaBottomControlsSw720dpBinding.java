package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binds the Sw720dp variant of the bottom controls layout, which has the same views and variables.
 */
public class MediaBottomControlsSw720dpBinding extends MediaBottomControlsBinding {
    public MediaBottomControlsSw720dpBinding(final DataBindingComponent bindingComponent, final View root) {
        // Adds nothing: the Sw720dp layout binds exactly like the base one.
        super(bindingComponent, root);
    }
}
