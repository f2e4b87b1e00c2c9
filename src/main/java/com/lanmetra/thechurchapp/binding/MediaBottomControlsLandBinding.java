package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binds the Land variant of the bottom controls layout, which has the same views and variables.
 */
public class MediaBottomControlsLandBinding extends MediaBottomControlsBinding {
    public MediaBottomControlsLandBinding(final DataBindingComponent bindingComponent, final View root) {
        // Adds nothing: the Land layout binds exactly like the base one.
        super(bindingComponent, root);
    }
}
