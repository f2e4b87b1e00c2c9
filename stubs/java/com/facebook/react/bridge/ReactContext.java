// Stand-in for React Native's ReactContext: React Native can't run here; it holds the native modules and the current activity, and records the events emitted to JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private final List<Map.Entry<String, Object>> emittedEvents = new ArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
            (eventName, data) -> emittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
    private WeakReference<Activity> currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** What the bridge's module registry holds: the packages' native modules. */
    public void setNativeModules(Collection<NativeModule> modules) {
        nativeModules.clear();
        nativeModules.addAll(modules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : nativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    /** The device event emitter is the only JavaScript module called here. */
    public <T> T getJSModule(Class<T> jsInterface) {
        // Any other interface throws ClassCastException here, unlike React Native, which returns a
        // proxy for it.
        return jsInterface.cast(eventEmitter);
    }

    /** The events emitted to JavaScript, in order: name and data. */
    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return emittedEvents;
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy() {
        currentActivity = null;
    }
}
