package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.net.URL;

/**
 * One page of a list header: a navigation item with its image.
 */
public class HeaderItem extends NavigationItem {
    /** The image sizes read from an XML feed (JSON feeds give "images"). */
    public ImageSet imageResourceSet;

    /** The best image for the width, or null. */
    public URL getImageUrl(int width) {
        // The XML set wins when it has any image. Otherwise the inherited JSON images are used.
        ImageSet set = imageResourceSet != null && !imageResourceSet.isEmpty() ? imageResourceSet : images;
        // Height 0 leaves the width alone to decide, and a null type takes any image.
        return set != null ? set.getOptimalUrl(width, 0, null) : null;
    }
}
