package com.lanmetra.thechurchapp.dataObjects;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Palettes by name. The template mapping names, for a palette, the palette whose colours it
 * reuses ("{{colors:name}}" in JSON).
 */
public class ColorPaletteMap extends LinkedHashMap<String, ColorPalette> {
    /**
     * Kept apart from the map's entries: each palette name maps to the name of the palette it
     * reuses.
     */
    private final HashMap<String, String> templateMapping = new HashMap<>();

    public HashMap<String, String> getTemplateMapping() {
        return templateMapping;
    }
}
