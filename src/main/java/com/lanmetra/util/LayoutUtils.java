package com.lanmetra.util;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.glide.GlideRequests;

/**
 * Sizes and colours the placeholder box ({@code R.id.loader}) that shows behind an image until it has
 * loaded, and the shadow ({@code R.id.row_thumbnail_shadow}) under it. Both views are optional in a layout.
 */
public final class LayoutUtils {
    private LayoutUtils() {
    }

    /** Sizes the placeholder to {@code width} x {@code height}, fills it with {@code color}, and drops any image a recycled view still shows in it. */
    public static void bindLoader(GlideRequests glide, View view, int height, int width, int color) {
        // bindLoader takes height before width, while sizeLoader takes width first.
        View loader = sizeLoader(glide, view, width, height);
        if (loader != null) {
            loader.setBackgroundColor(color);
        }
    }

    public static void bindThumbnailLoader(GlideRequests glide, View view, int width, int height, int backgroundColor, float shadowAlpha, boolean shadowEnabled) {
        // Height comes before width here, matching bindLoader's parameter order.
        bindLoader(glide, view, height, width, backgroundColor);
        View shadow = view.findViewById(R.id.row_thumbnail_shadow);
        if (shadow != null) {
            setSize(shadow, width, height);
            shadow.setAlpha(shadowAlpha);
            // GONE, not INVISIBLE, so a disabled shadow takes no space.
            shadow.setVisibility(shadowEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the shadow, {@code width} x {@code height} in {@code color} at {@code alpha}, as an oval when {@code oval}. */
    public static void applyShadow(GlideRequests glide, View view, int width, int height, int color, float alpha, boolean oval) {
        View shadow = view.findViewById(R.id.row_thumbnail_shadow);
        if (shadow == null) {
            return;
        }
        // Each call sets a new drawable, so shape and colour never carry over from a recycled
        // view.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(oval ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        shadow.setBackground(drawable);
        setSize(shadow, width, height);
        shadow.setAlpha(alpha);
        shadow.setVisibility(View.VISIBLE);
    }

    /** Sizes the placeholder of a cell and hides it until a load shows it. */
    public static void prepareCell(GlideRequests glide, View cellView, int width, int height) {
        View loader = sizeLoader(glide, cellView, width, height);
        if (loader != null) {
            // Sized now so the cell keeps its shape, but hidden until a load shows it.
            loader.setVisibility(View.GONE);
        }
    }

    /** The view's placeholder, if it has one, sized and cleared of any image a recycled view still shows in it. */
    private static View sizeLoader(GlideRequests glide, View view, int width, int height) {
        View loader = view.findViewById(R.id.loader);
        if (loader == null) {
            return null;
        }
        if (loader instanceof ImageView) {
            // Clearing cancels a recycled view's earlier request so its image can't land in this
            // cell.
            glide.clear(loader);
        }
        setSize(loader, width, height);
        return loader;
    }

    /** Fills the placeholder with {@code color} at {@code alpha}. */
    public static void loadBackground(GlideRequests glide, View view, int width, int height, int color, float alpha) {
        // The alpha is applied to the colour, not to the view through setAlpha.
        bindLoader(glide, view, height, width, ColorUtil.withAlpha(color, alpha));
    }

    public static void setLoaderVisibility(View view, int visibility) {
        // A null view is tolerated and does nothing.
        View loader = view != null ? view.findViewById(R.id.loader) : null;
        if (loader != null) {
            loader.setVisibility(visibility);
        }
    }

    public static void setVisibility(View view, int visibility) {
        setLoaderVisibility(view, visibility);
    }

    private static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params, such as one not yet attached, keeps its size.
        if (params != null) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}
