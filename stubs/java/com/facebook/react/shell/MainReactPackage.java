// Stand-in for React Native's MainReactPackage: React Native can't run here; its core modules are native code, so it gives none.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
