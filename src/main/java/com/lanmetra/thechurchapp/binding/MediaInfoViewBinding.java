package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binds the title block of the player (album art, title, subtitle). Its variables, 10 the playback controller and 14 the fraction width, are taken; the views read the controller themselves.
 */
public class MediaInfoViewBinding extends ViewDataBinding {
    public MediaInfoViewBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        setRootTag(root);
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        return 10 == variableId || 14 == variableId;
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
