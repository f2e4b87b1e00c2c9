// Stand-in for @react-native-community/async-storage's AsyncStoragePackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.ReactPackage;

public class AsyncStoragePackage implements ReactPackage {
}
