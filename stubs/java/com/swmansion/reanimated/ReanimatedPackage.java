// Stand-in for react-native-reanimated's ReanimatedPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.swmansion.reanimated;

import com.facebook.react.ReactPackage;

public class ReanimatedPackage implements ReactPackage {
}
