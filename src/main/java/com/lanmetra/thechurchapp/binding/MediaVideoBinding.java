/*
 * Binds a video layout supplied as several root views. It locates the aspect-ratio frame, the
 * surface and the subtitle view, and on its first bind sets the frame to fit mode. It accepts a
 * current index and a player as variables and observes the player in slot 0. executeBindings
 * applies only bit 0x4, which comes from invalidateAll.
 */
package com.lanmetra.thechurchapp.binding;

import android.util.SparseIntArray;
import android.view.SurfaceView;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.onenewman.R;

public class MediaVideoBinding extends AbstractMediaVideoBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the views found by id to their slots: the surface view to 1 and the subtitle view to 2.
     * Slot 0 holds the tagged frame.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.surface_view, 1);
        sViewsWithIds.put(R.id.exo_subtitles, 2);
    }

    public MediaVideoBinding(final DataBindingComponent bindingComponent, final View[] root) {
        // mapBindings scans every root in the array into a three-slot array; root[0] becomes the
        // binding's root view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private MediaVideoBinding(final DataBindingComponent bindingComponent, final View[] root, final Object[] bindings) {
        // A local field count of 1 reserves slot 0 for the player, which matches case 0 in
        // onFieldChange.
        super(bindingComponent, root[0], 1, (AspectRatioFrameLayout) bindings[0], (SubtitleView) bindings[2], (SurfaceView) bindings[1]);

        videoFrame.setTag(null);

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
        boolean variableSet = true;
        // Id 14 carries an Integer index and id 10 a PlaybackController; any other id returns
        // false.
        if (14 == variableId) {
            setCurrentIndex((Integer) variable);
        } else if (10 == variableId) {
            setPlayer((PlaybackController) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setCurrentIndex(final int CurrentIndex) {

    }
    public void setPlayer(final PlaybackController Player) {

    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangePlayer((PlaybackController) object, fieldId);
        }
        return false;
    }
    /**
     * Field id 0 sets bit 0x1 and reports the change as handled; every other field id returns
     * false.
     */
    private boolean onChangePlayer(final PlaybackController Player, final int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        if ((dirtyFlags & 0x4L) != 0) {
            videoFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }
}
