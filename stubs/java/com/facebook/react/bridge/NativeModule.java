// Stand-in for React Native's NativeModule: React Native can't run here; a module that JavaScript would reach by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
