// Stand-in for react-native-appearance's RNCAppearancePackage: React Native can't run here and its native code isn't either, so it gives no modules.
package io.expo.appearance;

import com.facebook.react.ReactPackage;

public class RNCAppearancePackage implements ReactPackage {
}
