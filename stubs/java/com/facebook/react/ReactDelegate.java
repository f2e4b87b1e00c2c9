// Stand-in for React Native's ReactDelegate: React Native can't run here; it mounts a ReactRootView for one component and forwards the host's lifecycle and back presses.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactDelegate {
    private final Activity activity;
    private final ReactNativeHost reactNativeHost;
    private final String mainComponentName;
    private final Bundle launchOptions;
    private ReactRootView reactRootView;

    public ReactDelegate(Activity activity, ReactNativeHost reactNativeHost, String appKey, Bundle launchOptions) {
        this.activity = activity;
        this.reactNativeHost = reactNativeHost;
        this.mainComponentName = appKey;
        this.launchOptions = launchOptions;
    }

    public void loadApp() {
        // A second loadApp here silently replaces the root view, whereas React Native's
        // ReactDelegate throws IllegalStateException when a root view already exists.
        reactRootView = new ReactRootView(activity);
        reactRootView.startReactApplication(reactNativeHost.getReactInstanceManager(), mainComponentName, launchOptions);
    }

    public ReactRootView getReactRootView() {
        return reactRootView;
    }

    public void onHostResume() {
        if (reactNativeHost.hasInstance()) {
            DefaultHardwareBackBtnHandler backHandler =
                    activity instanceof DefaultHardwareBackBtnHandler ? (DefaultHardwareBackBtnHandler) activity : null;
            reactNativeHost.getReactInstanceManager().onHostResume(activity, backHandler);
        }
    }

    public void onHostPause() {
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.getReactInstanceManager().onHostPause(activity);
        }
    }

    public void onHostDestroy() {
        // Only the reference is dropped here; React Native's delegate first unmounts the React
        // application from the root view.
        reactRootView = null;
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.getReactInstanceManager().onHostDestroy(activity);
        }
    }

    public boolean onBackPressed() {
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.getReactInstanceManager().onBackPressed();
            return true;
        }
        return false;
    }

    /** No native module here listens for activity results. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, boolean shouldForwardToReactInstance) {
    }

    /** No developer menu here. */
    public boolean shouldShowDevMenuOrReload(int keyCode, KeyEvent event) {
        return false;
    }
}
