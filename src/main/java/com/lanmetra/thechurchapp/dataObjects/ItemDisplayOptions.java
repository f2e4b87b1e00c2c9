package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * Per-item display options of a list, with these defaults applying when JSON leaves a field out.
 */
public class ItemDisplayOptions {
    public enum TextPosition { Below, Overlay, None }

    @Expose public boolean indicatorShadowEnabled = true;
    @Expose public TextPosition textPosition = TextPosition.Below;
    /** Width divided by height of an item's image. */
    @Expose public float indicatorAspectRatio = 1f;
    /** Widest an item may be, in dp: a list has as many columns as keep its items this narrow. */
    @Expose public int maxWidth = 600;
}
