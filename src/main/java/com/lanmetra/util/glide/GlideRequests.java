package com.lanmetra.util.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * The app's handle on Glide's {@link RequestManager} for one context, made by {@link GlideEntryPoint}.
 */
public class GlideRequests {
    private final RequestManager requestManager;

    /**
     * Package-private, so instances are made within this package, by GlideEntryPoint.
     */
    GlideRequests(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /** Starts a drawable load of a URL string, File, Uri, resource id or any model Glide knows. */
    public RequestBuilder<Drawable> load(Object model) {
        // The request follows the lifecycle that the manager's context gives it.
        return requestManager.load(model);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        // These loads decode to a Bitmap rather than a Drawable.
        return requestManager.asBitmap();
    }

    /** Cancels the view's pending load and frees its image, as a recycled row needs. */
    public void clear(View view) {
        requestManager.clear(view);
    }
}
