// Stand-in for React Native's ReadableMap: React Native can't run here; a JavaScript object as native code reads it.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    double getDouble(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}
