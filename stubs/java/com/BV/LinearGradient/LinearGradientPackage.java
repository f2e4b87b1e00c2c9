// Stand-in for react-native-linear-gradient's LinearGradientPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {
}
