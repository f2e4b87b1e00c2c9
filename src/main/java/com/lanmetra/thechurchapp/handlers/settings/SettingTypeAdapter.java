/*
 * Lets Gson read and write any Setting by its runtime class. Reading picks the class from the
 * object's "type" member, fills a fresh instance using that class's base Gson, and then overlays
 * any value saved in preferences. Writing hands the setting to the Gson its own class builds.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public class SettingTypeAdapter extends TypeAdapter<Setting> {

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    	@Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            if (!Setting.class.isAssignableFrom(rawType)) {
                return null;
            }
            return (TypeAdapter<T>) new SettingTypeAdapter(gson, type);
        }
    };

    private final Gson gson;

    public SettingTypeAdapter(Gson gson, TypeToken<?> type) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter writer, Setting setting) throws IOException {
        if (setting == null) {
            writer.nullValue();
            return;
        }
        // That Gson lacks this factory, so it serializes the setting's class by reflection instead
        // of coming back here.
        setting.createGsonBuilder().create().toJson(setting, setting.getClass(), writer);
    }

    @Override
    public Setting read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        // The whole object is buffered so that "type" can be read before the class is chosen.
        JsonObject json = gson.getAdapter(JsonObject.class).read(reader);

        Setting object = createSettingForType(StringUtils.getStringMember(json, "type"));
        if (object != null) {
        	// The base builder has no instance creator, so Gson builds a new object of the chosen
        	// class; the placeholder only supplies the class and the builder.
        	object = object.createBaseGsonBuilder().create().fromJson(json, object.getClass());
        	object.applySavedValue();
        }
        return object;
    }
    
    private Setting createSettingForType(String typeId)
    {
    	Setting setting = null;
    	// A missing "type" is treated as a boolean setting, and unknown ids fall back to plain
    	// Setting.
    	if (typeId == null || typeId.equals("bool"))
    	{
    		setting = new BooleanSetting();
    	}
		else if (typeId.equals("string"))
		{
			setting = new StringSetting();
		}
		else
		{
			setting = new Setting();
		}
    	return setting;
    }
}
