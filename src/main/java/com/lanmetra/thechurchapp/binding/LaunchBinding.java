/*
 * Binds the launch screen layout. It locates the root, two tagged images and three views found by
 * id. It has no variables or observables, so its only binding work is the pass triggered by
 * invalidateAll at construction. That pass makes the branding and icon images visible.
 */
package com.lanmetra.thechurchapp.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.widgets.BetterImageView;

public class LaunchBinding extends AbstractLaunchBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the views found by id to their slots: background to 3, logo to 4, footer to 5. Slots 0
     * to 2 come from tags.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * Root ConstraintLayout taken from slot 0; it is held so that its tag can be cleared.
     */
    private final ConstraintLayout rootLayout;

    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.launch_background, 3);
        sViewsWithIds.put(R.id.launch_logo, 4);
        sViewsWithIds.put(R.id.launch_footer, 5);
    }

    public LaunchBinding(final DataBindingComponent bindingComponent, final View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private LaunchBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // A local field count of 0 means nothing is observed, which is why onFieldChange always
        // returns false.
        super(bindingComponent, root, 0, (BetterImageView) bindings[3], (BetterImageView) bindings[2], (ConstraintLayout) bindings[5], (BetterImageView) bindings[1], (BetterImageView) bindings[4]);

        launchBranding.setTag(null);
        launchIcon.setTag(null);

        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);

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
        return true;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            dirtyFlags = dirtyFlags | 0x2L;
        }

        // Bit 0x1 is set only by invalidateAll, so the two images are made visible on the first
        // bind and after any later invalidateAll.
        if ((dirtyFlags & 0x1L) != 0) {
            launchBranding.setVisibility(View.VISIBLE);
            launchIcon.setVisibility(View.VISIBLE);
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
}
