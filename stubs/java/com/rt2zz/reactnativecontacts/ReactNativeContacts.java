// Stand-in for react-native-contacts' ReactNativeContacts package: React Native can't run here and its native code isn't either, so it gives no modules.
package com.rt2zz.reactnativecontacts;

import com.facebook.react.ReactPackage;

public class ReactNativeContacts implements ReactPackage {
}
