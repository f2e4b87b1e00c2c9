package com.lanmetra.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Scales sizes given in density-independent points to pixels of this screen. The density is
 * read once and kept until reset() (the app calls it when it restarts).
 */
public final class SizeUtils {
    private static SizeUtils instance;
    private float density = 0f;

    public static synchronized SizeUtils getInstance() {
        if (instance == null) instance = new SizeUtils();
        return instance;
    }

    public void reset() {
        density = 0f;
    }

    /**
     * Scales the point in place, so scaling the same point twice doubles the effect.
     */
    public void scale(Point point) {
        if (point == null) return;
        if (density == 0f) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // 0 means the density hasn't been read yet. A reported 0 falls back to 1 so sizes
            // never collapse to zero.
            density = metrics.density > 0 ? metrics.density : 1f;
        }
        // For example, 100 at a density of 2.75 gives 275, rounded to the nearest pixel.
        point.x = Math.round(point.x * density);
        point.y = Math.round(point.y * density);
    }
}
