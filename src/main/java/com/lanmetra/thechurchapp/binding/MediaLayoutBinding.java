/*
 * Pads the player layout's top and bottom control rows by the system insets, searching each root
 * for them; the controller and fraction-width variables are accepted but not bound here. Setting
 * insets invalidates and rebinds, and executeBindings does nothing until insets exist.
 */
package com.lanmetra.thechurchapp.binding;

import android.graphics.Rect;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.onenewman.R;

/**
 * Binds the player screen layout (several roots). Variables: 10 the playback controller, 14 the
 * fraction width, 20 the system insets, which pad the top controls from the status bar and the
 * bottom controls from the navigation bar.
 */
public class MediaLayoutBinding extends ViewDataBinding {
    private final View[] roots;
    private Rect systemInsets;
    private long mDirtyFlags = -1L;

    public MediaLayoutBinding(final DataBindingComponent bindingComponent, final View[] root) {
        // The first root stands in as the binding's root, with no observed fields.
        super(bindingComponent, root[0], 0);
        roots = root;
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        if (20 == variableId) {
            systemInsets = (Rect) variable;
            invalidateAll();
        }
        // True for 10, 14 and 20 tells the caller these variables belong to this layout.
        return 10 == variableId || 14 == variableId || 20 == variableId;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    /**
     * Returns the first match in root order, or null when no root holds the id.
     */
    private View findRootView(int id) {
        for (View root : roots) {
            View view = root.findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        if (systemInsets == null) return;
        View top = findRootView(R.id.top_controls);
        View bottom = findRootView(R.id.bottom_controls);
        // With insets (0, 63, 0, 126), the top row gets 63 padding above and the bottom row 126
        // below.
        if (top != null) top.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, 0);
        if (bottom != null) bottom.setPadding(systemInsets.left, 0, systemInsets.right, systemInsets.bottom);
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
}
