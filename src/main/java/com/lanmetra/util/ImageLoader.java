package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes an image from a local file or a URL into bitmaps, off the main thread; the callback
 * runs on the main thread (it gets no image view: the bitmaps go into the given list).
 */
public class ImageLoader {
    public interface Callback {
        void onLoadFailed(ImageView imageView);
        void onLoaded(ImageView imageView, boolean fromLocalFile);
    }

    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    /** With background false the image is decoded on the calling thread. */
    public static void loadBitmaps(final ArrayList<Bitmap> bitmaps, final String location, boolean background, final Callback callback) {
        Runnable load = new Runnable() {
            @Override
            public void run() {
                final boolean fromLocalFile = new File(location).isFile();
                Bitmap bitmap = null;
                try (InputStream in = fromLocalFile ? new java.io.FileInputStream(location) : new URL(location).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // reported as a failed load below
                }
                final Bitmap loaded = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            callback.onLoadFailed(null);
                        } else {
                            bitmaps.add(loaded);
                            callback.onLoaded(null, fromLocalFile);
                        }
                    }
                });
            }
        };
        if (background) {
            loader.execute(load);
        } else {
            load.run();
        }
    }
}
