package com.lanmetra.thechurchapp.handlers.subtabs;

import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

/**
 * Subtabs ("subtabs"): a feed {"items": [navigation items]} shown as one tab per item, each tab
 * the screen of the item's handler (SubtabsFragment).
 */
public class SubtabsHandler extends NavigationHandler {
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationCreator();

    @Expose
    @SerializedName("items")
    public List<NavigationItem> tabs;

    /**
     * Built once by getFragment and reused until resetFragment.
     */
    protected HandlerFragment fragment = null;

    public boolean hasContent() {
        // False for a missing or empty items list.
        return tabs != null && !tabs.isEmpty();
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new SubtabsFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        // The next getFragment then builds a new SubtabsFragment.
        fragment = null;
    }
}
