// Stand-in for React Native's WritableMap: React Native can't run here; a JavaScript object as native code fills it.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putMap(String key, ReadableMap value);
}
