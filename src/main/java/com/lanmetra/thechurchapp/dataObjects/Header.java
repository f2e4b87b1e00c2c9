package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The header above a list: banner, featured pages or an icon, made of header items.
 */
public class Header {
    public enum HeaderStyle { NONE, BANNER, FEATURED, ICON }

    @Expose private HeaderStyle style = HeaderStyle.NONE;
    @Expose public List<HeaderItem> items = new ArrayList<>();

    public HeaderStyle getStyle() { return style; }
    public void setStyle(HeaderStyle style) { this.style = style; }

    /** At the position, or at the end when the position is past it. */
    public void addItem(HeaderItem item, int position) {
        // Negative or too-large positions append. For example, position 5 in a 3-item list adds at
        // index 3.
        if (position >= 0 && position <= items.size()) items.add(position, item); else items.add(item);
    }

    public HeaderItem getItem(int index) {
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** The image of each item at the width (items without one are left out). */
    public List<URL> getImageUrls(int width) {
        List<URL> urls = new ArrayList<>();
        for (HeaderItem item : items) {
            // Null items are skipped, so this also works before onParseComplete.
            URL url = item != null ? item.getImageUrl(width) : null;
            if (url != null) urls.add(url);
        }
        return urls;
    }

    /** After JSON parsing: drops empty entries; a missing style is NONE. */
    public void onParseComplete() {
        // JSON can set these to null despite the initialisers.
        if (items == null) items = new ArrayList<>();
        items.removeIf(item -> item == null);
        if (style == null) style = HeaderStyle.NONE;
    }
}
