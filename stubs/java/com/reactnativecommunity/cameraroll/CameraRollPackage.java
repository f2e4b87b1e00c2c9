// Stand-in for @react-native-community/cameraroll's CameraRollPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.reactnativecommunity.cameraroll;

import com.facebook.react.ReactPackage;

public class CameraRollPackage implements ReactPackage {
}
