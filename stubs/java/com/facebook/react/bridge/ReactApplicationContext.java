// Stand-in for React Native's ReactApplicationContext: React Native can't run here; the React context on the application context.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
