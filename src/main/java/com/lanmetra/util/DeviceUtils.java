/*
 * Answers display and device questions from the application context's real display metrics, which
 * getRealDisplayMetrics fetches anew and logs on every call. The tablet checks combine the
 * configuration's screen-size bucket with the display's smaller side in dp, and matchesDeviceType
 * and getDeviceType both build on isTablet. getSmallestScreenWidth caches its pixel result in a
 * static field, while the other methods recompute each time. getTimezoneOffsetCode reads the
 * default time zone rather than the display.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("HardCodedStringLiteral")
public class DeviceUtils {
    /**
     * Smaller display side in pixels; 0 means not yet measured, and once set it is never
     * refreshed, even if the display later changes.
     */
    private static int smallestScreenWidthPx;

    public static Rect getSystemInsets(View root) {
        Rect rect = new Rect();
        if (root == null) {
            return rect;
        }

        Rect visibleRect = new Rect();
        root.getWindowVisibleDisplayFrame(visibleRect);

        rect.top = visibleRect.top;
        // Each inset is the gap between the visible window frame and the full real display, e.g. a
        // real height of 1920 with a visible bottom of 1776 gives a bottom inset of 144; a null
        // root yields all zeros.
        rect.bottom = getRealDisplayMetrics().heightPixels - visibleRect.bottom;
        rect.left = visibleRect.left;
        rect.right = getRealDisplayMetrics().widthPixels - visibleRect.right;

        return rect;
    }

    public static boolean isAutoRotateEnabled() {
        Context context = TheChurchApp.getAppContext();

        // A missing setting falls back to 0, so it reads as disabled.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean isTabletSize(float width, float height) {
        DisplayMetrics dm = getRealDisplayMetrics();
        // Taking the smaller side makes the test independent of orientation, e.g. 1920x1200 px at
        // density 2.0 gives 600 dp and just meets the threshold.
        float dpWidth = Math.min(width, height) / dm.density;
        return (dpWidth >= 600);
    }

    public static boolean isSmallestWidthAtLeast(int dp) {
        Point size = getScreenSizeDp();
        // Both sides are already truncated to whole dp by getScreenSizeDp, so a side of 719.9 dp
        // fails a check for 720.
        return Math.min(size.x, size.y) >= dp;
    }

    public static boolean hasSupportActionBar(Context context) {
        return context instanceof AppCompatActivity && ((AppCompatActivity) context).getSupportActionBar() != null;
    }

    public static boolean isAtLeast720dp() {
        return isSmallestWidthAtLeast(720);
    }

    public static boolean isHighDensity() {
        DisplayMetrics dm = getRealDisplayMetrics();
        return dm.density > 1.0;
    }

    public static boolean isTablet() {
        int screenSize = TheChurchApp.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Both conditions must hold: the configuration must report a large or xlarge layout, and
        // the real display's smaller side must reach 600 dp.
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            DisplayMetrics dm = getRealDisplayMetrics();
            return isTabletSize(dm.widthPixels, dm.heightPixels);
        }
        return false;
    }

    public static boolean matchesDeviceType(int value) {
        // value is a bit mask where bit 1 accepts tablets and bit 2 accepts handsets, so 3 matches
        // any device and 0 matches none.
        int phoneOrTablet = isTablet() ? 1 : 2;
        return (phoneOrTablet == 2 && (value & 2) == 2) || (phoneOrTablet == 1 && (value & 1) == 1);
    }

    public static String getTimezoneOffsetCode() {
        final TimeZone tz = TimeZone.getDefault();
        // getOffset includes any daylight saving in effect at the current instant, so the code can
        // change during the year.
        int offset = tz.getOffset(new Date().getTime());
        // Offset in whole hours; 5.5 hours becomes 5 and the sign always leads, e.g. -5 formats as
        // "-0500" and 5 as "+0500".
        offset = (offset / 3600000) % 24;
        return String.format(Locale.US, "%+03d00", offset);
    }

    public static String getDeviceType() {
        return isTablet() ? "tablet" : "handset";
    }

    public static DisplayMetrics getRealDisplayMetrics() {
        Context context = TheChurchApp.getAppContext();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getRealMetrics reports the whole display, including areas covered by system bars, so the
        // sizes here can exceed the app window's size.
        display.getRealMetrics(dm);
        Log.d("Device", "Display size: " + dm.widthPixels + "x" + dm.heightPixels + " @" + dm.density);

        return dm;
    }

    /*
     * Get the device's screen size in a sortable Orientation-agnostic WidthxHeight format.
     * example: "800x1440" if screen is 1440x800
     */
    public static String getScreenSizeString() {
        DisplayMetrics dm = getRealDisplayMetrics();

        // order as [width]x[height]
        // where [width] is always min dimension and [height] is always max dimension
        String frmt = "%dx%d";
        return String.format(Locale.US, frmt, Math.min(dm.widthPixels, dm.heightPixels), Math.max(dm.widthPixels, dm.heightPixels));
    }

    public static int getSmallestScreenWidth() {
        // Zero doubles as the not-yet-computed marker, so the metrics are read only on the first
        // call.
        if (smallestScreenWidthPx == 0) {
            DisplayMetrics dm = getRealDisplayMetrics();
            smallestScreenWidthPx = Math.min(dm.widthPixels, dm.heightPixels);
        }

        return smallestScreenWidthPx;
    }

    public static Point getScreenSizeDp() {
        DisplayMetrics dm = getRealDisplayMetrics();
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        // calculate width & height in dp based on screen scale factor
        final float scaleFactor = dm.density;
        final float widthDp = width / scaleFactor;
        final float heightDp = height / scaleFactor;
        Log.d(("Device" + ":displaySize()"), "scaleFactor=" + scaleFactor + " widthDp=" + widthDp + " heightDp=" + heightDp);

        // The casts truncate toward zero, e.g. 1080 px at density 2.625 is 411.43 dp and becomes
        // 411.
        return new Point((int) widthDp, (int)heightDp);
    }
}
