package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.util.ColorUtil;

/**
 * A named set of colours as "#RRGGBB" or "#AARRGGBB" strings; the int getters parse them
 * (transparent when unset or unparsable).
 */
public class ColorPalette {
    @Expose public String primary;
    @Expose public String primaryAccent;
    @Expose public String secondaryAccent;
    @Expose public String block;
    @Expose public String blockAccent;

    public int getPrimaryColor() { return ColorUtil.parseColorOrDefault(primary); }
    public int getPrimaryAccentColor() { return ColorUtil.parseColorOrDefault(primaryAccent); }
    public int getSecondaryAccentColor() { return ColorUtil.parseColorOrDefault(secondaryAccent); }
    public int getBlockColor() { return ColorUtil.parseColorOrDefault(block); }
    public int getBlockAccentColor() { return ColorUtil.parseColorOrDefault(blockAccent); }

    /** Fills the colours this palette lacks from the given one. */
    void fillFrom(ColorPalette other) {
        // Only null fields are filled. A colour that is already set is kept, even when it cannot
        // be parsed.
        if (other == null) return;
        // Only the strings are copied, so reassigning other's fields later does not reach this
        // palette.
        if (primary == null) primary = other.primary;
        if (primaryAccent == null) primaryAccent = other.primaryAccent;
        if (secondaryAccent == null) secondaryAccent = other.secondaryAccent;
        if (block == null) block = other.block;
        if (blockAccent == null) blockAccent = other.blockAccent;
    }
}
