package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * Whether a favorites list has been read and may be changed.
 */
public enum FavoritesState {
    NOT_LOADED,
    /**
     * refresh() sets this, and readers reload the list whenever the state is anything else.
     */
    READY_FOR_ACTION
}
