// Stand-in for SoLoader: React Native can't run here; no native library is loaded, so init does nothing.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
