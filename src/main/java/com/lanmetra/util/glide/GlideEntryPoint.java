package com.lanmetra.util.glide;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Where the app gets its {@link GlideRequests}: loads follow the lifecycle of the activity, fragment
 * or view they are made for.
 */
public final class GlideEntryPoint {
    private GlideEntryPoint() {
    }

    public static GlideRequests with(Context context) {
        // Loads made for an activity or a fragment stop and clear with its lifecycle.
        return new GlideRequests(Glide.with(context));
    }

    public static GlideRequests with(Fragment fragment) {
        return new GlideRequests(Glide.with(fragment));
    }

    public static GlideRequests with(View view) {
        return new GlideRequests(Glide.with(view));
    }

    /** Requests tied to no screen (the application's), for loads off the main thread such as a notification's image. */
    public static GlideRequests requestsFor(Context context) {
        // The application's request manager follows no screen, so its loads are not cancelled when
        // a screen closes.
        return with(context.getApplicationContext());
    }
}
