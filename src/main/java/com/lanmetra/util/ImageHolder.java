/*
 * Contract for an object exposing a drawable, a DrawerArrowDrawable image source, and a title.
 */
package com.lanmetra.util;

import android.graphics.drawable.Drawable;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

public interface ImageHolder {
    Drawable getDrawable();
    void setDrawable(Drawable value);
    void setImageSource(DrawerArrowDrawable value);
    DrawerArrowDrawable getImageSource();
    void setTitle(String value);
}
