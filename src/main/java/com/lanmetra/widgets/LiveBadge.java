/*
 * A small text badge that paints its own rounded background and switches it between two fixed
 * colors through setActive. The constructor sets the text, size, padding and centering once, then
 * starts the badge in the inactive color, so a badge is grey until a caller marks it active.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.lanmetra.thechurchapp.onenewman.R;

/**
 * The player's "LIVE" badge: red while playback is at the live edge, grey otherwise.
 */
public class LiveBadge extends AppCompatTextView {
    private static final int ACTIVE_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);
    private static final int INACTIVE_COLOR = Color.rgb(0x75, 0x75, 0x75);

    /**
     * This is the only background drawable the view holds. setActive recolors it in place rather
     * than replacing it, so the corner radius set in the constructor is kept.
     */
    private final GradientDrawable background = new GradientDrawable();

    public LiveBadge(Context context) {
        this(context, null);
    }

    public LiveBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text already given, such as from layout attributes, is kept. Only an empty label falls
        // back to the string resource.
        if (TextUtils.isEmpty(getText())) {
            setText(R.string.live_badge);
        }
        float density = getResources().getDisplayMetrics().density;
        // Density turns dp into pixels: at density 2.0 the radius is 2 × 2.0 = 4 px.
        background.setCornerRadius(2 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        // For example, density 1.5 gives round(6.0) = 6 px at the sides, and integer division
        // gives 6 / 2 = 3 px at the top and bottom.
        int padding = Math.round(4 * density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setActive(false);
    }

    public void setActive(boolean active) {
        background.setColor(active ? ACTIVE_COLOR : INACTIVE_COLOR);
        // The view's activated state follows the color, so isActivated and any activated-state
        // resources agree with the badge.
        setActivated(active);
    }
}
