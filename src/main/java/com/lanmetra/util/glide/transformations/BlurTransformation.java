/*
 * A Glide bitmap transformation that shrinks the image by a whole-number factor, then runs a
 * separable box blur over its pixels. It returns the smaller blurred bitmap rather than one at the
 * requested output size. equals, hashCode and the disk cache key are all built from radius and
 * sampling.
 */
package com.lanmetra.util.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Blurs an image: it is first scaled down by {@code sampling} (which also keeps the blur cheap), then
 * box-blurred three times with {@code radius}, which comes close to a gaussian blur.
 */
public class BlurTransformation extends BitmapTransformation {
    private static final String ID = "com.lanmetra.util.glide.transformations.BlurTransformation";

    private final int radius;
    private final int sampling;

    public BlurTransformation(Context context, int radius, int sampling) {
        this.radius = radius;
        // A sampling below 1 is raised to 1, which keeps the divisions in transform valid.
        this.sampling = Math.max(1, sampling);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Example: a 300×200 image with sampling 4 becomes 75×50; each side is at least 1 pixel.
        int width = Math.max(1, toTransform.getWidth() / sampling);
        int height = Math.max(1, toTransform.getHeight() / sampling);

        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by the ratio of target to source draws the whole source into the
        // small bitmap; the filter flag smooths the downscale.
        canvas.scale(width / (float) toTransform.getWidth(), height / (float) toTransform.getHeight());
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Each pass blurs rows from pixels into buffer, then columns from buffer back into pixels,
        // so after the loop the result is in pixels again.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Averages each pixel with up to {@code r} neighbours on either side, along rows or along columns. */
    private static void boxBlur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, green = 0, blue = 0, count = 0;
                // The window is clipped at the edges, so near a border fewer neighbours are
                // averaged, and count stays at least 1.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int c = in[horizontal ? line * width + k : k * width + line];
                    // Channels are read from the packed ARGB int; the unsigned shift keeps alpha
                    // positive.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    green += (c >> 8) & 0xff;
                    blue += c & 0xff;
                    count++;
                }
                out[horizontal ? line * width + i : i * width + line] =
                        (a / count) << 24 | (red / count) << 16 | (green / count) << 8 | (blue / count);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius
                && ((BlurTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        // Example: radius 25 and sampling 3 add 25030 to the hash of the id.
        return ID.hashCode() + radius * 1000 + sampling * 10;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius + sampling).getBytes(Charset.forName("UTF-8")));
    }
}
