/*
 * Converts a ColorPaletteMap to and from a JSON object keyed by palette name. On write, a key with
 * a non-empty entry in the map's template mapping becomes a placeholder string, and any other key
 * becomes a full palette object limited to @Expose fields. On read, a first pass parses every
 * object-valued entry into its own ColorPalette. A second pass then lets an entry whose "colors"
 * string names a parsed palette share that palette instance. Entries are filled in only when the
 * requested type is exactly ColorPaletteMap.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ColorPaletteMap;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.Map;

public class ColorPaletteMapTypeAdapter extends TypeAdapter<ColorPaletteMap> {
    private final Gson gson;
    private final TypeToken<?> typeToken;
    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Returning null for unrelated types lets Gson move on to its other factories. The
            // match also covers subclasses of ColorPaletteMap.
            return !ColorPaletteMap.class.isAssignableFrom(typeToken.getRawType()) ? null : (TypeAdapter<T>) new ColorPaletteMapTypeAdapter(gson, typeToken, gson.getDelegateAdapter(this, typeToken));
        }
    };

    public ColorPaletteMapTypeAdapter(Gson gson, TypeToken<?> typeToken, TypeAdapter adapter) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    public void write(JsonWriter writer, ColorPaletteMap value) throws IOException {
        if (value != null) {
            Map<String, String> mapping = value.getTemplateMapping();
            writer.beginObject();
            // Only @Expose fields of each palette are written. This Gson is built anew on every
            // call.
            Gson localGson = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create();

            for (Map.Entry<String, ColorPalette> entry : value.entrySet()) {
                String key = entry.getKey();
                try {
                    writer.name(key);
                    String template = mapping.get(key);

                    if (StringUtils.isNotEmpty(template)) {
                        // A key whose template is "dark" is written as the string
                        // "{{colors:dark}}" instead of a palette object.
                        writer.value(String.format("{{colors:%s}}", template));

                    } else {
                        localGson.toJson(entry.getValue(), ColorPalette.class, writer);
                    }
                } catch (Exception ignore) {

                }
            }
            writer.endObject();
        } else {
            // A null map is written as JSON null, which read turns back into null.
            writer.nullValue();
        }
    }

    @Override
    public ColorPaletteMap read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        JsonElement rootElement = this.gson.getAdapter(JsonObject.class).read(reader);
        ColorPaletteMap palettes = new ColorPaletteMap();
        JsonObject root = null;

        if (rootElement.isJsonObject()) {
            root = rootElement.getAsJsonObject();
        }

        Gson localGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        // For a subclass token, or a root that is not an object, the map comes back empty.
        if (root != null && typeToken.getRawType() == ColorPaletteMap.class) {

            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // Values that are not objects, such as plain strings, are skipped in this first
                // pass.
                if (entry.getKey() instanceof String && entry.getValue() instanceof JsonObject) {
                    palettes.put(entry.getKey(), localGson.fromJson((JsonObject) entry.getValue(), ColorPalette.class));
                }
            }

            // Entries whose "colors" value names another palette reuse that palette
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                String key = null;
                if (entry.getKey() instanceof String) {
                    key = entry.getKey();
                }

                // This pass runs only after the first one, so a palette can be named before or
                // after the entry that refers to it. For example, with
                // {"a":{...},"b":{"colors":"a"}}, "b" is first parsed on its own and then replaced
                // by the same instance as "a". If "colors" names a key with no palette, "b" keeps
                // its own parse.
                String templateKey = StringUtils.getString(entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : null, "colors");

                if (StringUtils.isNotEmpty(templateKey) && palettes.get(templateKey) != null) {
                    palettes.put(key, palettes.get(templateKey));
                }
            }
        }
        return palettes;
    }
}
