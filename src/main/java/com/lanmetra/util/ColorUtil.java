/*
 * Static helpers for packed ARGB colour ints: replacing alpha, parsing with a transparent
 * fallback, hex output, and a weighted luminance that the darkness and contrast tests build on.
 * getReadableColor uses the contrast test against white to choose between a colour and black.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.util.Log;

import java.util.Locale;

public abstract class ColorUtil {

    /***** Static Methods *****/
    public static int withAlpha(int color, float alpha) {
        // Alpha from 0 to 1 is scaled to 0–255 and truncated, so 0.5 gives 127; the old alpha is
        // dropped and RGB is kept.
        return Color.argb((int)(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /***** Private members *****/
    private static String TAG = "ColorUtil";

    public static int parseColorOrDefault(String colorString) {
        // Null and unparseable strings both give TRANSPARENT (0); only parse failures are logged.
        int parsedColor = Color.TRANSPARENT;
        try {
            if (colorString != null) {
                parsedColor = Color.parseColor(colorString);
            }
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, String.format("%s: %s", colorString, iae.getMessage()));
        }
        return parsedColor;
    }

    public static String toHexString(int color) {
        // %08X always prints eight hex digits with alpha first, so opaque red gives #FFFF0000.
        return String.format(Locale.US, "#%08X", 0xFFFFFFFF & color);
    }

    /**
     * Parses a colour string, like parseColorOrDefault.
     */
    public static int parseColor(String colorString) {
        return parseColorOrDefault(colorString);
    }

    /**
     * True when the colour is dark: its luminance (0 to 1) is below the threshold given in
     * percent, or below 50 % when the threshold is negative.
     */
    public static boolean isDark(int color, int thresholdPercent) {
        float threshold = thresholdPercent < 0 ? 0.5f : thresholdPercent / 100f;
        return luminance(color) < threshold;
    }

    public static boolean isContrasting(int firstColor, int secondColor) {
        float luminanceDiff = Math.abs(luminance(firstColor) - luminance(secondColor));
        float colorDiff = (
            Math.abs(Color.red(firstColor) - Color.red(secondColor)) +
            Math.abs(Color.green(firstColor) - Color.green(secondColor)) +
            Math.abs(Color.blue(firstColor) - Color.blue(secondColor))
        ) / 255.0f;

        // Both tests must pass. For black against white the luminance difference is 1 and the
        // colour difference is 3, so they contrast.
        return luminanceDiff > 0.125f && colorDiff > 0.5f;
    }

    public static int getReadableColor(int baseColor) {
        if (baseColor == Color.WHITE)
            return Color.BLACK;

        // Colours too close to white fall back to black, and so does transparent.
        if (baseColor == Color.TRANSPARENT || !isContrasting(baseColor, Color.WHITE))
            return Color.BLACK;

        return baseColor;
    }

    private static float luminance(int color) {
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);

        // Weighted RGB divided by 255 gives 0 to 1, and alpha is ignored; pure green (0,255,0)
        // gives 0.587.
        return ((r * 0.299f) + (g * 0.587f) + (b * 0.114f)) / 255;
    }
}
