/*
 * Glide target that puts a loaded drawable onto a bottom-bar menu item, used by BottomTabAdapter
 * for remote tab icons.
 */
package com.lanmetra.thechurchapp;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

final class MenuIconTarget extends CustomTarget<Drawable> {
    final MenuItem item;

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        item.setIcon(resource);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // On clear, the item goes back to the blank tab icon rather than the placeholder passed
        // in.
        item.setIcon(com.lanmetra.thechurchapp.onenewman.R.drawable.icon_tabbar_blank);
    }

    MenuIconTarget(MenuItem item) {
        this.item = item;
    }
}
