/*
 * Reads TriggerData polymorphically by its "type" field: "geofence" gives GeofenceTriggerData, any
 * other non-null type gives the base TriggerData, and a null type gives null. The object is then
 * parsed into the chosen class with a Gson built from that instance's createBaseGsonBuilder.
 * HandlerTypeAdapter registers this factory for nested trigger data.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.GeofenceTriggerData;
import com.lanmetra.thechurchapp.dataObjects.TriggerData;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public final class TriggerDataTypeAdapter extends TypeAdapter<TriggerData> {

    /**
     * Matches TriggerData and its subclasses. No delegate is needed because parsing goes through a
     * separate Gson.
     */
    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (!TriggerData.class.isAssignableFrom(typeToken.getRawType())) {
                return null;
            }
            return (TypeAdapter<T>) new TriggerDataTypeAdapter(gson, typeToken);
        }
    };

    private final Gson gson;

    public TriggerDataTypeAdapter(Gson gson, TypeToken<?> typeToken) {
        this.gson = gson;
    }

    /**
     * For example, "geofence" gives GeofenceTriggerData, "beacon" gives TriggerData, and null
     * gives null.
     */
    private TriggerData createTriggerData(String type) {
        if (type == null)
            return null;

        if (type.equals("geofence"))
            return new GeofenceTriggerData();

        return new TriggerData();
    }

    @Override
    public void write(JsonWriter out, TriggerData value) {
        return;
    }

    @Override
    public TriggerData read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        // The whole value is read as a tree so that "type" can be checked before the class is
        // chosen. This is the only use of the stored Gson.
        JsonObject jsonObject = this.gson.getAdapter(JsonObject.class).read(reader);
        TriggerData result = createTriggerData(StringUtils.getString(jsonObject, "type"));
        Gson gson;

        if (result != null) {
            // The instance from createTriggerData only chooses the class and the builder; fromJson
            // returns a new object.
            gson = result.createBaseGsonBuilder().create();
            result = gson.fromJson(jsonObject, result.getClass());
        }

        return result;
    }
}
