package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binds the player background (blurred art and colour; several roots). It has no variables.
 */
public class MediaBackgroundViewBinding extends RootOnlyBinding {
    public MediaBackgroundViewBinding(final DataBindingComponent bindingComponent, final View[] root) {
        // roots[0] serves as the binding's root, and every root gets the binding's tag.
        super(bindingComponent, root);
    }
}
