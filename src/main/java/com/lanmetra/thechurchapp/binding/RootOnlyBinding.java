package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binds a layout that binds no views besides its root (or roots): nothing is ever pending, and no
 * variable is taken unless a subclass takes it.
 */
public abstract class RootOnlyBinding extends ViewDataBinding {
    protected RootOnlyBinding(final DataBindingComponent bindingComponent, final View root) {
        // Zero local fields, so nothing is observed.
        super(bindingComponent, root, 0);
        setRootTag(root);
    }

    protected RootOnlyBinding(final DataBindingComponent bindingComponent, final View[] roots) {
        super(bindingComponent, roots[0], 0);
        setRootTag(roots);
    }

    @Override
    public boolean hasPendingBindings() {
        // There is nothing to bind, so a pending rebind never has work.
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Subclasses override this to accept their variables.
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
