package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binds the side menu's icon header with a settings button. The layout has no variables and no views
 * besides its root.
 */
public class AppMenuIconHeaderWithSettingsBinding extends RootOnlyBinding {
    public AppMenuIconHeaderWithSettingsBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root);
        // Clears the root's plain tag; the binding itself stays under the keyed tag setRootTag
        // set.
        root.setTag(null);
    }
}
