// Stand-in for React Native's DefaultHardwareBackBtnHandler: React Native can't run here; the activity's back handling that runs when JavaScript doesn't take the back press.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
