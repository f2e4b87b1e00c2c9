// Stand-in for React Native's ReactRootView: React Native can't run here; a plain FrameLayout that records the component name and props it was started with.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private String jsModuleName;
    private Bundle appProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        jsModuleName = moduleName;
        appProperties = initialProperties;
        if (reactInstanceManager.getCurrentReactContext() == null) {
            reactInstanceManager.createReactContextInBackground();
        }
    }

    public String getJSModuleName() {
        return jsModuleName;
    }

    public Bundle getAppProperties() {
        return appProperties;
    }
}
