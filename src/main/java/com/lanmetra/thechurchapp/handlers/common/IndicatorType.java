package com.lanmetra.thechurchapp.handlers.common;

/**
 * What a list row shows at its side: nothing, the default chevron, an image, its position or its
 * date.
 */
public enum IndicatorType {
    /**
     * The order of the constants fixes their ordinal() values.
     */
    NONE,
    DEFAULT,
    IMAGE,
    POSITION,
    DATE
}
