package com.lanmetra.util;

import android.content.res.Resources;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.net.URL;
import java.util.Locale;

/**
 * Gathers the variants of a feed item's images and icons while its XML is parsed. Each variant stands
 * for a nominal width (phone, phone at double density, tablet, tablet at double density), so the set
 * gives, like any {@link ImageSet}, the image that best fits a width.
 */
public class ImageCollector extends ImageSet {

    public enum ImageVariant {
        /**
         * Nominal widths in pixels, used when picking the best fit.
         */
        NONE(320), DOUBLE(640), IPAD(768), IPADDOUBLE(1536);

        final int width;

        ImageVariant(int width) {
            this.width = width;
        }
    }

    public enum ImageKind {IMAGE, ICON}

    public void add(ImageVariant variant, ImageKind kind, URL url) {
        // The type is "image" or "icon". Locale.ROOT keeps a Turkish locale from turning "I" into
        // a dotless i.
        addItem(url, variant.width, kind.name().toLowerCase(Locale.ROOT));
    }

    public boolean hasImages() {
        return !isEmpty();
    }

    /** The image of this kind that best fits the screen's width, or null without one. */
    public URL getUrl(ImageKind kind) {
        // Matches the system display's width in pixels, with height 0.
        return getOptimalUrl(Resources.getSystem().getDisplayMetrics().widthPixels, 0, kind.name().toLowerCase(Locale.ROOT));
    }
}
