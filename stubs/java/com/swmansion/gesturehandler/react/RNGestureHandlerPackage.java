// Stand-in for react-native-gesture-handler's RNGestureHandlerPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
