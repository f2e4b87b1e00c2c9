package com.lanmetra.util.trigger;

/**
 * The places in the app that a trigger (a hint shown once over a view) can point at.
 */
public enum TriggerKey {
    /**
     * name() forms the preference key, so renaming a constant shows its trigger again.
     */
    SIDEMENU,
    SEARCH,
    GOOGLECAST
}
