/*
 * Deserializes CommonHandler JSON objects into the concrete handler class they describe. For a
 * subclass token it first tries Gson's delegate adapter. When the token is CommonHandler itself,
 * or that attempt gives null, CreateHandler picks a handler instance from the object. The full
 * object is then parsed again with a reflective adapter for that instance's class, built from the
 * handler's own base GsonBuilder and cached per class. Values set by CreateHandler are restored
 * afterwards if the second parse lost them.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;

public final class HandlerTypeAdapter extends TypeAdapter<CommonHandler> {

    /**
     * Static, so it is shared by every instance and every Gson. Each concrete handler class gets
     * its adapter built once and reused on later reads.
     */
    public static HashMap<Class, TypeAdapter> adapterCache = new HashMap<Class, TypeAdapter>();

    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {

            if (!CommonHandler.class.isAssignableFrom(typeToken.getRawType())) {
                return null;
            }
            // The delegate is the adapter Gson would use if this factory did not exist, so calling
            // it does not loop back into this adapter.
            final TypeAdapter delegate = gson.getDelegateAdapter(this, typeToken);
            return (TypeAdapter<T>) new HandlerTypeAdapter(gson, typeToken, delegate);
        }
    };

    private final TypeAdapter delegate;
    private final Gson gson;
    private final TypeToken<?> typeToken;

    public HandlerTypeAdapter(Gson gson, TypeToken<?> typeToken, TypeAdapter delegate) {
        this.gson = gson;
        this.typeToken = typeToken;
        this.delegate = delegate;
    }

    @Override
    public void write(JsonWriter out, CommonHandler value) {
        return;
    }

    @Override
    public CommonHandler read(JsonReader reader) throws IOException {

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        JsonElement jsonElement = this.gson.getAdapter(JsonObject.class).read(reader);
        JsonObject jsonObj = null;

        if (jsonElement.isJsonObject()) {
            jsonObj = jsonElement.getAsJsonObject();

        }
        else {
            // We only work with objects
            return null;
        }

        CommonHandler result = null;

        // The delegate is tried only when a specific subclass was requested.
        if(jsonObj != null && typeToken.getRawType() != CommonHandler.class) {
            result = (CommonHandler) this.delegate.fromJsonTree(jsonObj);
        }

        if (result == null) {

            if (jsonObj != null) {
                result = CommonHandler.CreateHandler(jsonObj);
            }

            if (result != null) {
                String handlerName = result.getHandlerName();
                Uri feedUri = result.getFeedUri();
                // These values are captured now because the parse below replaces this instance
                // with a new one.
                boolean external = result.type != null && result.type.external;

                TypeAdapter adapter = adapterCache.get(result.getClass());

                if (adapter == null) {
                    // The TriggerDataTypeAdapter factory is added so that nested trigger data is
                    // parsed into its typed class.
                    adapter = result.createBaseGsonBuilder()
                            .registerTypeAdapterFactory(TriggerDataTypeAdapter.factory)
                            .create()
                            .getDelegateAdapter(null, TypeToken.get(result.getClass()));
                    adapterCache.put(result.getClass(), adapter);
                }

                // The whole original element is parsed into a fresh instance of the same class.
                // The instance from CreateHandler is used only for the values captured above.
                result = (CommonHandler) adapter.fromJsonTree(jsonElement);
                // The name and feed URI that CreateHandler set are put back when the full parse
                // dropped or changed them. The feed URI is only restored if the parse left it
                // empty. The external flag of an external type ("externalBrowser") is set again.
                if (!FormatUtil.equalsNullable(handlerName, result.getHandlerName())) {
                    result.setHandlerName(handlerName);
                }

                if (!StringUtils.hasValue(result.feedUri) && StringUtils.hasValue(feedUri)) {
                    result.setFeedUri(feedUri);
                }

                if (external) ((NavigationHandler) result).forceExternal();
            }
        }

        return result;
    }
}
