package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.TypeAdapterFactory;

/**
 * The app's settings as a settings feed gives them: each setting is made of the class its
 * "type" names (see SettingTypeAdapter).
 */
public final class AppContext {
    public static final TypeAdapterFactory FACTORY = SettingTypeAdapter.FACTORY;

    private AppContext() {
    }
}
