package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.net.URL;
import java.util.ArrayList;

/**
 * The sizes of one image: JSON [{"url":..,"width":..,"type":..,"color":..}]. A request for a size
 * gets the smallest image at least that wide, else the widest one.
 */
public class ImageSet extends ArrayList<ImageSet.ImageSpec> {

    public static class ImageSpec {
        @Expose public URL url;
        @Expose public int width;
        @Expose public String type;
        /** Background colour to show while the image loads. */
        @Expose public String color;
    }

    public void addItem(URL url, int width, String type) {
        ImageSpec spec = new ImageSpec();
        spec.url = url;
        spec.width = width;
        spec.type = type;
        add(spec);
    }

    /** type null takes images of any type. */
    public ImageSpec getOptimalImageSpec(int width, int height, String type) {
        // The larger side decides: 300 by 500 wants 500.
        int wanted = Math.max(width, height);
        ImageSpec best = null;
        for (ImageSpec spec : this) {
            // Entries without a URL, or of another type, never win.
            if (spec == null || spec.url == null || (type != null && !type.equals(spec.type))) continue;
            if (best == null) {
                best = spec;
            } else if (best.width < wanted ? spec.width > best.width : (spec.width >= wanted && spec.width < best.width)) {
                best = spec;
            }
        }
        return best;
    }

    public URL getOptimalUrl(int width, int height, String type) {
        ImageSpec spec = getOptimalImageSpec(width, height, type);
        return spec != null ? spec.url : null;
    }

    public String getOptimalUrlString(int width, int height, String type) {
        URL url = getOptimalUrl(width, height, type);
        return url != null ? url.toString() : null;
    }
}
