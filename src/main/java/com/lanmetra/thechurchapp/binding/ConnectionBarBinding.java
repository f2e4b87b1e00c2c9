/*
 * Keeps the connection bar in step with its two variables through a dirty-flag bitmask:
 * setVariable and observed data changes set bits and request a rebind, and executeBindings clears
 * the bits and redraws the whole bar from the current data and palette.
 */
package com.lanmetra.thechurchapp.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.util.ApplicationInstance;

/**
 * Binds the connection bar: variable 2 is the instance's connection bar data (shown while its
 * visible flag is set, with its text), variable 11 the palette that colours it. Bit 0x1 is a
 * change of the observed data, 0x2 the data itself, 0x4 the palette.
 */
public class ConnectionBarBinding extends ViewDataBinding {
    public final TextView connectionBar;

    private ApplicationInstance.ConnectionBarData data;

    private ColorPalette palette;

    /**
     * Starts at -1, every bit set, so the binding counts as pending before anything is set.
     */
    private long mDirtyFlags = -1L;

    public ConnectionBarBinding(final DataBindingComponent bindingComponent, final View root) {
        // One local field slot, index 0, which observes the connection bar data.
        super(bindingComponent, root, 1);
        connectionBar = (TextView) root;
        connectionBar.setTag(null);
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
        if (2 == variableId) {
            // Registering in slot 0 makes later changes to this data object call onFieldChange; a
            // new object replaces the old registration.
            updateRegistration(0, (ApplicationInstance.ConnectionBarData) variable);
            data = (ApplicationInstance.ConnectionBarData) variable;
            return setDirty(0x2L);
        } else if (11 == variableId) {
            palette = (ColorPalette) variable;
            return setDirty(0x4L);
        }
        return false;
    }

    private boolean setDirty(final long flags) {
        synchronized (this) {
            mDirtyFlags |= flags;
        }
        super.requestRebind();
        return true;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        synchronized (this) {
            // Any observed change marks 0x1; returning true asks for a rebind.
            mDirtyFlags |= 0x1L;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        // Null data hides the bar with GONE, so it takes no space.
        connectionBar.setVisibility(data != null && data.visible ? View.VISIBLE : View.GONE);
        connectionBar.setText(data != null ? data.text : null);
        // With no palette the colours from an earlier binding stay.
        if (palette != null) {
            connectionBar.setBackgroundColor(palette.getPrimaryAccentColor());
            connectionBar.setTextColor(palette.getPrimaryColor());
        }
    }

    @Override
    public void invalidateAll() {
        // 0x7 sets all three bits: data change, data and palette.
        setDirty(0x7L);
    }
}
