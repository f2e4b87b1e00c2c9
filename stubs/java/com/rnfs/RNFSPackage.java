// Stand-in for react-native-fs' RNFSPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.rnfs;

import com.facebook.react.ReactPackage;

public class RNFSPackage implements ReactPackage {
}
