package com.lanmetra.util;

import android.graphics.Bitmap;

public final class BitmapUtil {
    private BitmapUtil() {
    }

    /**
     * Makes artwork fit for the lock screen and the media notification: a side longer than
     * MAX_SIZE pixels is scaled down to it, keeping the aspect ratio.
     */
    public static final class Transformer {
        static final int MAX_SIZE = 512;

        private Transformer() {
        }

        public static Bitmap transform(Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest <= MAX_SIZE) {
                // The same bitmap is returned, not a copy.
                return bitmap;
            }
            // For example, 1024x768 gives a scale of 0.5 and a result of 512x384. Math.max keeps a
            // thin side from rounding to 0: 4000x1 becomes 512x1.
            float scale = MAX_SIZE / (float) longest;
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
    }
}
