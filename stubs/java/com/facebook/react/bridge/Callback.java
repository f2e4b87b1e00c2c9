// Stand-in for React Native's Callback: React Native can't run here; the JavaScript callback a native method answers through.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
