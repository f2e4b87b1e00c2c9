package com.lanmetra.thechurchapp.handlers.common;

/**
 * App states that have their own navigation item (title and images) in the app's setup.
 */
public enum NavigationItemStateKey {
    /**
     * The key string is the name under "states" in the setup.
     */
    LOADING("loading");

    /**
     * This is the lookup key in NavigationItemStates, so it must match the setup's name exactly.
     */
    public final String key;

    NavigationItemStateKey(String key) {
        this.key = key;
    }
}
