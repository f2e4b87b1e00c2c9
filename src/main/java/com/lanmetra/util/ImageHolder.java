package com.lanmetra.util;

import android.graphics.drawable.Drawable;

/**
 * Holds a drawable along with its image source and title.
 */
public interface ImageHolder {
    Drawable getDrawable();
    void setDrawable(Drawable value);
    void setImageSource(a.a.l.a.d_2 value);
    a.a.l.a.d_2 getImageSource();
    void setTitle(String value);
}
