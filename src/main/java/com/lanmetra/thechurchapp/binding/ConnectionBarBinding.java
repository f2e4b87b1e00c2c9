package com.lanmetra.thechurchapp.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.util.ApplicationInstance;

/**
 * Binds the connection bar: variable 2 is the app's ConnectionBarData (observed, so the bar follows
 * the connection state), variable 11 the theme palette that colours it.
 */
public class ConnectionBarBinding extends ViewDataBinding {
    private final TextView connectionBar;
    private ApplicationInstance.ConnectionBarData data;
    private ColorPalette theme;

    public ConnectionBarBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 1);
        connectionBar = (TextView) root;
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        if (variableId == 2) {
            data = (ApplicationInstance.ConnectionBarData) variable;
            updateRegistration(0, data);
        } else if (variableId == 11) {
            theme = (ColorPalette) variable;
        } else {
            return false;
        }
        requestRebind();
        return true;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return localFieldId == 0;
    }

    @Override
    protected void executeBindings() {
        connectionBar.setVisibility(data != null && data.visible ? View.VISIBLE : View.GONE);
        connectionBar.setText(data != null ? data.text : null);
        if (theme != null) {
            connectionBar.setBackgroundColor(theme.getPrimaryColor());
            connectionBar.setTextColor(theme.getPrimaryAccentColor());
        }
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }
}
