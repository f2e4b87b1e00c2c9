package com.lanmetra.widgets;

/**
 * A menu icon that carries a badge; the theme gives it its colours.
 */
public interface DrawableIconWithBadge {
    /**
     * BadgeDrawable fills its badge with this colour.
     */
    void setAccentColor(int color);

    /**
     * BadgeDrawable draws the count in this colour.
     */
    void setPrimaryColor(int color);
}
