// Stand-in for React Native's ViewManager: React Native can't run here; only the type that ReactPackage lists.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
