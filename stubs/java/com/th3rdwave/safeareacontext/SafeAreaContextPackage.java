// Stand-in for react-native-safe-area-context's SafeAreaContextPackage: React Native can't run here and its native code isn't either, so it gives no modules.
package com.th3rdwave.safeareacontext;

import com.facebook.react.ReactPackage;

public class SafeAreaContextPackage implements ReactPackage {
}
