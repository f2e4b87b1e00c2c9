// Stand-in for react-native-code-push's CodePush: React Native can't run here and there is no CodePush server, so no update is ever installed: the bundle is the one shipped in the app's assets.
package com.microsoft.codepush.react;

import android.content.Context;

import com.facebook.react.ReactPackage;

public class CodePush implements ReactPackage {
    private static String appVersion;

    public CodePush(String deploymentKey, Context context, boolean isDebugMode) {
    }

    public static void overrideAppVersion(String appVersionOverride) {
        appVersion = appVersionOverride;
    }

    public static String getJSBundleFile() {
        return "assets://index.android.bundle";
    }
}
