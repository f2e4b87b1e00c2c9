package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binds the album art view (art, tintable background, download badge; several roots). It has no variables.
 */
public class MediaAlbumViewBinding extends RootOnlyBinding {
    public MediaAlbumViewBinding(final DataBindingComponent bindingComponent, final View[] root) {
        // The first root becomes the binding's root, and every root is tagged with the binding.
        super(bindingComponent, root);
    }
}
