/*
 * Joins the Uri, URL and colour palette map adapter factories into one factory. It asks each
 * factory in turn and returns the first adapter offered. If none offers one, it returns null so
 * Gson uses its other factories.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * The adapters every handler's JSON needs: Uri, URL and colour palette maps.
 */
public final class CommonGsonAdapters {
    private CommonGsonAdapters() {}

    /**
     * Order matters: when two factories can handle a type, the earlier one wins.
     */
    private static final TypeAdapterFactory[] FACTORIES = {
            UriTypeAdapter.factory, UrlTypeAdapter.factory, ColorPaletteMapTypeAdapter.factory
    };

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            for (TypeAdapterFactory factory : FACTORIES) {
                TypeAdapter<T> adapter = factory.create(gson, type);
                if (adapter != null) return adapter;
            }
            return null;
        }
    };
}
