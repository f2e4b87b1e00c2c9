// Stand-in for React Native's JavaOnlyMap: React Native can't run here; a readable and writable map held in Java.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class JavaOnlyMap implements ReadableMap, WritableMap {
    private final Map<String, Object> values = new HashMap<>();

    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        // A trailing key with no value is dropped here, whereas React Native's JavaOnlyMap throws
        // IllegalArgumentException for an odd argument count.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public double getDouble(String name) {
        return ((Number) values.get(name)).doubleValue();
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> hashMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            hashMap.put(entry.getKey(), value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
        }
        return hashMap;
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        values.put(key, value);
    }
}
