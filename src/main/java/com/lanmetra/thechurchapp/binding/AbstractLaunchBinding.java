/*
 * Holds the launch screen's views for a binding subclass: four image views and a footer container.
 * The constructor forwards the root and observable count to ViewDataBinding and stores each
 * already-located view in a final field without touching it.
 */
package com.lanmetra.thechurchapp.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.widgets.BetterImageView;

public abstract class AbstractLaunchBinding extends ViewDataBinding {
    public final BetterImageView launchBackground;

    public final BetterImageView launchBranding;

    public final ConstraintLayout launchFooter;

    public final BetterImageView launchIcon;

    public final BetterImageView launchLogo;

    protected AbstractLaunchBinding(
            final Object bindingComponent,
            final View root,
            final int localFieldCount,
            final BetterImageView launchBackground,
            final BetterImageView launchBranding,
            final ConstraintLayout launchFooter,
            final BetterImageView launchIcon,
            final BetterImageView launchLogo) {
        super(bindingComponent, root, localFieldCount);
        this.launchBackground = launchBackground;
        this.launchBranding = launchBranding;
        this.launchFooter = launchFooter;
        this.launchIcon = launchIcon;
        this.launchLogo = launchLogo;
    }
}
