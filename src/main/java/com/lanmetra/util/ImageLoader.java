package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.glide.GlideEntryPoint;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads images as bitmaps for places that show no view, such as the lock screen and the media
 * notification.
 */
public final class ImageLoader {

    public interface Callback {
        void onLoadFailed(ImageView imageView);

        void onLoaded(ImageView imageView, boolean fromLocalFile);
    }

    private ImageLoader() {
    }

    /**
     * Loads the image at {@code location} (a URL, or the path of a downloaded file when
     * {@code checkLocalFile} and the file exists) into {@code out}, then calls back on the main thread.
     */
    public static void loadBitmaps(final ArrayList<Bitmap> out, String location, boolean checkLocalFile, final Callback callback) {
        // The location is read as a file path only when checkLocalFile is set and the file exists.
        // Otherwise Glide gets the string as given.
        File file = new File(location);
        final boolean fromLocalFile = checkLocalFile && file.exists();
        GlideEntryPoint.requestsFor(TheChurchApp.getAppContext()).asBitmap().load(fromLocalFile ? file : location)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        // The result goes into the caller's list. The callback gets a null
                        // ImageView because no view is involved.
                        out.add(bitmap);
                        callback.onLoaded(null, fromLocalFile);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        callback.onLoadFailed(null);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }
}
