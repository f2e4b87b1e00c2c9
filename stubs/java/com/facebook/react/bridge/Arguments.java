// Stand-in for React Native's Arguments: React Native can't run here; makes the maps native code hands to JavaScript.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
