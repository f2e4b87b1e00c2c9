package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binds the side menu's icon header with a settings button. The layout has no variables and no views
 * besides its root.
 */
public class AppMenuIconHeaderWithSettingsBinding extends ViewDataBinding {
    public AppMenuIconHeaderWithSettingsBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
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
