/*
 * Binds a HeaderItem to a header row by copying its title and subtitle into two text views.
 * setItem and property-change notifications only set dirty bits and request a rebind.
 * executeBindings later takes and clears those bits under the lock and updates only the views the
 * bits cover. Construction ends with invalidateAll, so the first pass binds everything.
 */
package com.lanmetra.thechurchapp.binding;

import android.os.Build;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.onenewman.R;

public class HeaderItemBinding extends AbstractHeaderItemBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the views found by resource id rather than by tag to their slots in the bindings array:
     * the background circle goes to 3 and the header icon to 4.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * Dirty bits: 0x1 means the item was replaced, 0x2 and 0x4 mean one of its two watched
     * properties changed, and 0x8 means everything is invalid. Every read and write goes through
     * synchronized(this).
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.background_circle, 3);
        sViewsWithIds.put(R.id.header_icon, 4);
    }

    public HeaderItemBinding(final DataBindingComponent bindingComponent, final View root) {
        // Fills a five-slot array: slots 0 to 2 come from tagged views in the layout, and slots 3
        // and 4 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private HeaderItemBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // A local field count of 1 matches the single observable, the item, which setItem
        // registers at slot 0.
        super(bindingComponent, root, 1, (View) bindings[3], (LinearLayout) bindings[0], (ImageView) bindings[4], (TextView) bindings[1], (TextView) bindings[2]);

        headerContainer.setTag(null);
        subtitleView.setTag(null);
        titleView.setTag(null);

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
        // Only variable id 7 is accepted; any other id returns false, which tells the caller the
        // variable was not set.
        if (7 == variableId) {
            setItem((HeaderItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(final HeaderItem Item) {
        // Watches the new item at slot 0 so that its property changes reach onFieldChange, then
        // marks the item dirty, notifies listeners and schedules a rebind.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeItem((HeaderItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(final HeaderItem Item, final int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
            case 18: {
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
            case 22: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        String subtitleItem = null;
        String titleItem = null;
        HeaderItem ItemJavaLangObjectNull = null;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ItemJavaLangObjectNull = item;

        if ((dirtyFlags & 0xfL) != 0) {


            // Mask 0xb is 0x1 | 0x2 | 0x8. Example: a change with field id 18 sets 0x2, so 0x2 &
            // 0xb is nonzero and the subtitle updates, while 0x2 & 0xd is zero and the title is
            // left alone.
            if (((dirtyFlags & 0xbL) != 0)) {

                    if (ItemJavaLangObjectNull != null) {
                        // read item.subtitle
                        subtitleItem = ItemJavaLangObjectNull.subtitle;
                    }
            }
            if (((dirtyFlags & 0xdL) != 0)) {

                    if (ItemJavaLangObjectNull != null) {
                        // read item.title
                        titleItem = ItemJavaLangObjectNull.title;
                    }
            }
        }
        if ((dirtyFlags & 0xbL) != 0) {
            TextViewBindingAdapter.setText(subtitleView, subtitleItem);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            // The title also serves as the view's content description on API levels that support
            // one.
            if ((getBuildSdkInt()) >= Build.VERSION_CODES.DONUT) {
                titleView.setContentDescription(titleItem);
            }
            TextViewBindingAdapter.setText(titleView, titleItem);
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            // Replaces the bits rather than ORing them in; 0x8 falls in both masks, so both text
            // views are rebound.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }
}
