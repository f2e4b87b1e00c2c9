/*
 * Writes a 40×40 red PNG to the cache directory and loads it through GlideImageLoader, with a
 * corner-rounding transform, into an ImageView. Glide decodes off the main thread, so the test
 * alternates short sleeps with idling the main looper until a BitmapDrawable appears. The centre
 * pixel must stay red and the corner pixel must become transparent.
 */
package com.lanmetra.util.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.lanmetra.util.glide.transformations.GlideCornerTransform;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlideImageLoaderTest {

    @Test
    public void aLocalImageLoadsIntoTheViewWithRoundedCorners() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        File file = new File(activity.getCacheDir(), "art.png");
        Bitmap art = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(activity);
        // Glide waits for a view target to have a size before loading; the fixed 40×40 layout
        // gives it one.
        activity.setContentView(view, new android.view.ViewGroup.LayoutParams(40, 40));

        GlideImageLoader.load(file, GlideEntryPoint.with(activity),
                GlideImageLoader.defaultOptions().transform(new GlideCornerTransform(activity, 10, 0)), null).into(view);
        // At most 200 rounds of 20 ms, about 4 s. The sleep lets the background decode run, and
        // idle runs the main-thread work that sets the drawable.
        for (int i = 0; i < 200 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(20, 20));
        // Pixel (0,0) lies outside the rounded corner, so an alpha of 0 shows the transform was
        // applied; the centre at (20,20) keeps the original red.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
    }
}
