package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binds the player background (blurred art and colour; several roots). It has no variables.
 */
public class MediaBackgroundViewBinding extends ViewDataBinding {
    public MediaBackgroundViewBinding(final DataBindingComponent bindingComponent, final View[] root) {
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
