// Stand-in for React Native's LifecycleState: React Native can't run here; the host activity's state as the instance manager follows it.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED
}
