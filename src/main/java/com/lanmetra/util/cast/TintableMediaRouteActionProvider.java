/*
 * Supplies media route buttons whose remote indicator is tinted with a stored colour. Both
 * creating and fetching a button pass it through applyColor, which reads the button's
 * route-enabled drawable from the MediaRouter theme style, mutates it, tints it and sets it back
 * on the button. setForegroundColor changes no button by itself; the new colour appears the next
 * time a button is created or fetched.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

import com.lanmetra.thechurchapp.onenewman.R;

/**
 * allows for tinting the mediaroutebutton
 */
public final class TintableMediaRouteActionProvider extends MediaRouteActionProvider {
    public final void applyColor(MediaRouteButton button) {
        // Guards the case where the superclass hands back no button.
        if(button==null) return;

        TypedArray attributes = new ContextThemeWrapper(getContext(), R.style.Theme_MediaRouter)
                .obtainStyledAttributes(null, androidx.mediarouter.R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0);
        // drawable used as the button's remote indicator
        Drawable drawable = attributes.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The attributes are released as soon as the drawable has been read.
        attributes.recycle();

        if(drawable != null) {
            // Mutating gives this button its own drawable state, so the tint does not alter other
            // users of the same resource.
            Drawable wrappedDrawable = drawable.mutate();
            DrawableCompat.setTint(wrappedDrawable, foregroundColor);
            button.setRemoteIndicatorDrawable(wrappedDrawable);
        }
    }

    public TintableMediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        MediaRouteButton button = super.onCreateMediaRouteButton();
        applyColor(button);
        return button;
    }

    @Override
    public MediaRouteButton getMediaRouteButton() {
        // Fetching re-tints as well, so a colour set after the button was created reaches it here.
        MediaRouteButton button = super.getMediaRouteButton();
        applyColor(button);
        return button;
    }

    /**
     * Starts as opaque white.
     */
    private int foregroundColor = Color.WHITE;

    /**
     * @return the tint color of the button
     */
    public final int getForegroundColor() {
        return this.foregroundColor;
    }

    /**
     * @param value the tint color of the button
     */
    public final void setForegroundColor(int value) {
        this.foregroundColor = value;
    }
}
