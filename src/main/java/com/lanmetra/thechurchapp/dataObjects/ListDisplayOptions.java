/*
 * Display settings for a list screen. It adds a content width share and per-item options to the
 * inherited settings. Its equality compares the inherited style and bar flags, the width share and
 * four of the item options.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.util.Objects;

public class ListDisplayOptions extends DisplayOptions {
    /** Share of the screen width the content takes (1 = all of it). */
    @Expose public float contentWidthRatio = 1f;
    @Expose public ItemDisplayOptions itemOptions = new ItemDisplayOptions();
    public boolean isXMLFallbackEnabledForIndicatorAspectRatio;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ListDisplayOptions)) return false;
        ListDisplayOptions other = (ListDisplayOptions) o;
        ItemDisplayOptions a = itemOptions, b = other.itemOptions;
        // Two item option objects match when they are the same reference (both null included) or
        // when textPosition, indicatorAspectRatio, maxWidth and indicatorShadowEnabled all match.
        // The XML fallback flag is not compared.
        return style == other.style && contentWidthRatio == other.contentWidthRatio
                && showTopBar == other.showTopBar && showBottomBar == other.showBottomBar
                && (a == b || (a != null && b != null && a.textPosition == b.textPosition
                    && a.indicatorAspectRatio == b.indicatorAspectRatio && a.maxWidth == b.maxWidth
                    && a.indicatorShadowEnabled == b.indicatorShadowEnabled));
    }

    @Override
    public int hashCode() {
        // Hashes only style and contentWidthRatio, which equals also compares.
        return Objects.hash(style, contentWidthRatio);
    }
}
