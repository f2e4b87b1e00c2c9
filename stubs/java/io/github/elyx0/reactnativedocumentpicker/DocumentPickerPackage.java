// Stand-in for react-native-document-picker's DocumentPickerPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package io.github.elyx0.reactnativedocumentpicker;

import com.facebook.react.ReactPackage;

public class DocumentPickerPackage implements ReactPackage {
}
