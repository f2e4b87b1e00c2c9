/*
 * Exposes native code to React Native. Each call to createNativeModules builds a fresh list
 * holding one ReactPlatformBridge bound to the given context, and createViewManagers returns an
 * empty list, so the package adds no custom views.
 */
package com.lanmetra.thechurchapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ChurchReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ReactPlatformBridge(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return CollectionsKt.emptyList();
    }
}
