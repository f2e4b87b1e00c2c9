// Stand-in for react-native-image-crop-picker's PickerPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.reactnative.ivpusic.imagepicker;

import com.facebook.react.ReactPackage;

public class PickerPackage implements ReactPackage {
}
