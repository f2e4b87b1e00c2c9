package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * What a favorites list holds.
 */
public enum FavoritesType {
    /**
     * The constant's name forms the stored key, e.g. "favorites_MEDIA_ITEMS".
     */
    APPS,
    MEDIA_ITEMS,
    MEDIA_SERIES
}
