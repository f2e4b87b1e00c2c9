package com.lanmetra.util;

import com.lanmetra.thechurchapp.TheChurchApp;

/** Start work of the app utility screen: each app opened from a typed code starts a new session. */
public final class StartupHelper {
    private StartupHelper() {
    }

    /**
     * Call once for each app opened, so that every app gets a session of its own.
     */
    public static void initialize() {
        TheChurchApp.refreshSessionId();
    }
}
