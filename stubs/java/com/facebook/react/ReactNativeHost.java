// Stand-in for React Native's ReactNativeHost: React Native can't run here; it keeps the app's packages and makes one ReactInstanceManager from them.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }

    public boolean hasInstance() {
        return reactInstanceManager != null;
    }

    public abstract boolean getUseDeveloperSupport();

    /** No JavaScript engine here: the bundle file and the main module name are not loaded. */
    protected String getJSBundleFile() {
        return null;
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    protected abstract List<ReactPackage> getPackages();
}
