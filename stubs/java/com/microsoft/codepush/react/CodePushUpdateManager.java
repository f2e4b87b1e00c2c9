// Stand-in for react-native-code-push's CodePushUpdateManager: there is no CodePush server here, so no update is installed and there is no current package.
package com.microsoft.codepush.react;

import org.json.JSONObject;

public class CodePushUpdateManager {
    public CodePushUpdateManager(String documentsDirectory) {
    }

    public JSONObject getCurrentPackage() {
        return null;
    }
}
