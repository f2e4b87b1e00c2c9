package com.lanmetra.thechurchapp.handlers.common;

import java.util.HashMap;

/**
 * The navigation items of app states, by state ("states": {"loading": {...}} in the setup).
 */
public class NavigationItemStates extends HashMap<String, NavigationItem> {
    /**
     * A null key gives null, and so does a state the setup leaves out.
     */
    public NavigationItem getNavigationItemForState(NavigationItemStateKey key) {
        return key != null ? get(key.key) : null;
    }
}
