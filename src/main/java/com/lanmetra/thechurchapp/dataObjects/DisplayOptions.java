package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * How an app or a list shows itself: bars, layout style and colour palettes by name ("theme",
 * "brandableElements", "subtabBar", ...).
 */
public class DisplayOptions {
    public enum Style { Rows, Grid, Stacked }

    public static final String THEME_PALETTE = "theme";

    @Expose public boolean showTopBar = true;
    @Expose public boolean showBottomBar = true;
    @Expose public Style style = Style.Rows;
    @Expose public ColorPaletteMap palettes;

    public ColorPalette getPalette(String name) {
        // Returns null for an unknown name, or when no palettes were parsed.
        return (name != null && palettes != null) ? palettes.get(name) : null;
    }

    /** A brand palette is one the app gave colours to. */
    public boolean isBrandPalette(ColorPalette palette) {
        // A palette without primary is not a brand palette, whatever its other colours.
        return palette != null && palette.primary != null;
    }

    /** Makes sure the palettes and a theme palette exist. */
    public void ensureColorPalettes() {
        if (palettes == null) palettes = new ColorPaletteMap();
        // Also replaces a null entry stored under theme.
        if (palettes.get(THEME_PALETTE) == null) palettes.put(THEME_PALETTE, new ColorPalette());
    }

    /** Makes the theme palette light: white bars and cells with dark text; the brand palette (an accent) comes from it. */
    public void applyLightTheme() {
        ensureColorPalettes();
        // putIfAbsent keeps a brand palette that already exists. A fresh one is empty until
        // validate fills it from the theme.
        palettes.putIfAbsent("brand", new ColorPalette());
        ColorPalette theme = palettes.get(THEME_PALETTE);
        // Overwrites whatever colours the theme had.
        theme.primary = theme.block = "#FFFFFF";
        theme.primaryAccent = theme.blockAccent = "#212121";
        theme.secondaryAccent = "#757575";
    }

    /** Fills colours a palette lacks from the theme palette. */
    public void validate() {
        // Without a theme palette, fillFrom returns at once and nothing changes.
        if (palettes == null) return;
        ColorPalette theme = palettes.get(THEME_PALETTE);
        for (ColorPalette palette : palettes.values()) {
            // The theme is skipped so it is never filled from itself.
            if (palette != null && palette != theme) palette.fillFrom(theme);
        }
    }
}
