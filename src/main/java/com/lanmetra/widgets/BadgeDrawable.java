/*
 * Wraps an icon drawable and paints a rounded count badge over its top-right corner. setCount
 * stores the number and asks for a redraw. draw paints the icon first, then uses getCountText to
 * decide whether to draw a badge and what it says. Bounds and intrinsic size come from the icon,
 * and so do alpha, colour filter and tint. Alpha also goes to both badge paints.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * A menu icon with a count badge at its top right corner (the chat's unread messages). The badge
 * shows only for a count above 0, and "99+" beyond 99. The theme colours the badge with its accent
 * and the count with its primary colour; a tint given to the icon leaves the badge alone.
 */
public class BadgeDrawable extends Drawable implements DrawableIconWithBadge {
    private static final int MAX_COUNT = 99;

    private final Drawable icon;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int count;

    public BadgeDrawable(int drawableResId) {
        this(TheChurchApp.getAppContext(), drawableResId);
    }

    BadgeDrawable(Context context, int drawableResId) {
        // mutate() gives this drawable its own icon state, so the alpha, filter and tint set here
        // do not reach other users of the same resource.
        icon = ContextCompat.getDrawable(context, drawableResId).mutate();
        density = context.getResources().getDisplayMetrics().density;
        // Red and white are the defaults until setAccentColor and setPrimaryColor are called.
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Sizes scale with density: 9 dp of text on a badge 14 dp tall.
        textPaint.setTextSize(9 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(int count) {
        this.count = count;
        invalidateSelf();
    }

    /** The text of the badge: empty when it doesn't show. */
    public String getCountText() {
        if (count <= 0) {
            return "";
        }
        // Example: 5 gives "5", 99 gives "99" and 100 gives "99+"; 0 or a negative count gives an
        // empty string.
        return count > MAX_COUNT ? MAX_COUNT + "+" : String.valueOf(count);
    }

    @Override
    public void setAccentColor(int color) {
        badgePaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void setPrimaryColor(int color) {
        textPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        icon.draw(canvas);
        String text = getCountText();
        if (text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        // The badge is 14 dp tall and at least 14 dp wide, which is a circle for short text.
        // Longer text widens it to the text width plus 3 dp on each side. At density 2, text 30 px
        // wide gives max(28, 42) = 42 px.
        float radius = 7 * density;
        float width = Math.max(2 * radius, textPaint.measureText(text) + 6 * density);
        float right = bounds.right;
        float top = bounds.top;
        // The badge's right edge and top line up with those of the bounds, so it sits inside the
        // icon's corner.
        canvas.drawRoundRect(right - width, top, right, top + 2 * radius, radius, radius, badgePaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent puts the text's visual
        // middle on the badge's vertical centre.
        canvas.drawText(text, right - width / 2, top + radius - (metrics.ascent + metrics.descent) / 2, textPaint);
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        icon.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the icon is filtered; the badge keeps its own paints.
        icon.setColorFilter(colorFilter);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        icon.setTintList(tint);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the badge and the icon may leave parts of the bounds
        // uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
