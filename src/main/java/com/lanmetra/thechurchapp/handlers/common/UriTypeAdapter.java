/*
 * Maps android.net.Uri to and from a JSON string, with JSON null and a null Uri mapping to each
 * other in both directions.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public final class UriTypeAdapter extends TypeAdapter<Uri> {

    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {

        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {

            // Matches fields declared as Uri or as any subtype of it.
            if (!Uri.class.isAssignableFrom(typeToken.getRawType())) {
                return null;
            }
            return (TypeAdapter<T>) new UriTypeAdapter(gson, typeToken);
        }
    };

    public UriTypeAdapter(Gson gson, TypeToken<?> typeToken) {
    }

    @Override
    public void write(JsonWriter out, Uri value) throws IOException {

        if (value != null) {
            // The string form written here is the same text that read parses back.
            out.value(value.toString());
        }
        else {
            out.nullValue();
        }
    }

    @Override
    public Uri read(JsonReader reader) throws IOException {

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        // Parsing is handed to StringUtils.parseUri, so the result for malformed text depends on
        // that helper.
        return StringUtils.parseUri("UrlTypeAdapter", reader.nextString());
    }
}
