// Stand-in for react-native-screens' RNScreensPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.swmansion.rnscreens;

import com.facebook.react.ReactPackage;

public class RNScreensPackage implements ReactPackage {
}
