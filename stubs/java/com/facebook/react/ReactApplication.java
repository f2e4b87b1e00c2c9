// Stand-in for React Native's ReactApplication: React Native can't run here; the application gives its React Native host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
