/*
 * Declares the header row's views and its bound item for a binding subclass. The constructor
 * receives views that are already located, passes the root and observable count to
 * ViewDataBinding, and stores each view in a final field, so the view set is fixed once the
 * binding exists. The item is left for the subclass to assign and bind.
 */
package com.lanmetra.thechurchapp.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;

public abstract class AbstractHeaderItemBinding extends ViewDataBinding {
    public final View backgroundCircle;

    public final LinearLayout headerContainer;

    public final ImageView headerIcon;

    public final TextView subtitleView;

    public final TextView titleView;

    /**
     * Current header data; HeaderItemBinding.setItem assigns it, and executeBindings reads its
     * title and subtitle from it.
     */
    protected HeaderItem item;

    protected AbstractHeaderItemBinding(
            final Object bindingComponent,
            final View root,
            final int localFieldCount,
            final View backgroundCircle,
            final LinearLayout headerContainer,
            final ImageView headerIcon,
            final TextView subtitleView,
            final TextView titleView) {
        super(bindingComponent, root, localFieldCount);
        this.backgroundCircle = backgroundCircle;
        this.headerContainer = headerContainer;
        this.headerIcon = headerIcon;
        this.subtitleView = subtitleView;
        this.titleView = titleView;
    }
}
