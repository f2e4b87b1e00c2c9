/*
 * Maps java.net.URL to and from a JSON string, with JSON null and a null URL mapping to each other
 * in both directions.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.net.URL;

public final class UrlTypeAdapter extends TypeAdapter<URL> {

    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {

        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {

            // Matches fields declared as URL. Returning null for other types lets Gson try its
            // remaining factories.
            if (!URL.class.isAssignableFrom(typeToken.getRawType())) {
                return null;
            }
            return (TypeAdapter<T>) new UrlTypeAdapter(gson, typeToken);
        }
    };

    public UrlTypeAdapter(Gson gson, TypeToken<?> typeToken) {
    }

    @Override
    public URL read(JsonReader reader) throws IOException {

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        // Parsing is handed to StringUtils.parseUrl, so the result for malformed text depends on
        // that helper.
        return StringUtils.parseUrl("UrlTypeAdapter", reader.nextString());
    }

    @Override
    public void write(JsonWriter out, URL value) throws IOException {

        if (value != null) {
            // The string form written here is what read parses back into a URL.
            out.value(value.toString());
        }
        else {
            out.nullValue();
        }
    }
}
