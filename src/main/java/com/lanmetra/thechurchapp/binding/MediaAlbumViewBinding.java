package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binds the album art view (art, tintable background, download badge; several roots). It has no variables.
 */
public class MediaAlbumViewBinding extends ViewDataBinding {
    public MediaAlbumViewBinding(final DataBindingComponent bindingComponent, final View[] root) {
        super(bindingComponent, root[0], 0);
        setRootTag(root);
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }
}
