// Stand-in for react-native-haptic-feedback's RNReactNativeHapticFeedbackPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.mkuczera;

import com.facebook.react.ReactPackage;

public class RNReactNativeHapticFeedbackPackage implements ReactPackage {
}
