/*
 * A menu-item action provider with no action view of its own. setupMenuItem attaches it to an
 * item, reusing one already there, and stores the sharing data and chooser title. A tap then wraps
 * the data's send intent in a chooser and starts it. setupMenuItem must run before the tap; until
 * it does, the tap is left unhandled.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;

import com.lanmetra.util.SharingData;

/**
 * A menu item that shares: choosing it offers the apps that take its sharing data's send intent.
 */
public class TCAShareActionProvider extends ActionProvider {
    /**
     * This is set only through setupMenuItem. While it is null, getShareIntent returns null and
     * the default action returns false.
     */
    private SharingData sharingData;
    private CharSequence chooserTitle;

    public TCAShareActionProvider(Context context) {
        super(context);
    }

    /** Gives the item's share provider its data and chooser title (null for the system's). */
    public static void setupMenuItem(Context context, MenuItem item, SharingData sharingData, CharSequence chooserTitle) {
        ActionProvider provider = MenuItemCompat.getActionProvider(item);
        // A provider of another type, or none at all, is replaced. One of this type is reused, so
        // calling again only swaps the data and the title.
        if (!(provider instanceof TCAShareActionProvider)) {
            provider = new TCAShareActionProvider(context);
            MenuItemCompat.setActionProvider(item, provider);
        }
        ((TCAShareActionProvider) provider).sharingData = sharingData;
        ((TCAShareActionProvider) provider).chooserTitle = chooserTitle;
    }

    public Intent getShareIntent() {
        // A new chooser is built on each call from the current data, so data set after the menu
        // was built takes effect on the next tap.
        return sharingData != null ? Intent.createChooser(sharingData.toIntent(), chooserTitle) : null;
    }

    @Override
    public View onCreateActionView() {
        // With no action view, the menu shows a plain item and routes a tap to
        // onPerformDefaultAction.
        return null;
    }

    @Override
    public boolean onPerformDefaultAction() {
        Intent intent = getShareIntent();
        if (intent == null) return false;
        // The provider's context need not be an Activity, and starting an activity from a
        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
