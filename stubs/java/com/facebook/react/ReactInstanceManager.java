// Stand-in for React Native's ReactInstanceManager: React Native can't run here; it makes the React context with the packages' native modules and follows the host activity's lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application application;
    private final List<ReactPackage> packages;
    private final List<ReactInstanceEventListener> listeners = new ArrayList<>();
    private ReactApplicationContext currentReactContext;
    private Activity currentActivity;
    private DefaultHardwareBackBtnHandler defaultBackButtonImpl;
    private LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = new ArrayList<>(packages);
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.remove(listener);
    }

    /** With no JavaScript to load, the context is made at once, on the caller's thread. */
    public void createReactContextInBackground() {
        // Each call builds a fresh context and module list, whereas React Native's manager asserts
        // that initial context creation starts only once per instance.
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.setNativeModules(modules);
        if (lifecycleState == LifecycleState.RESUMED) {
            context.onHostResume(currentActivity);
        }
        currentReactContext = context;
        for (ReactInstanceEventListener listener : new ArrayList<>(listeners)) {
            listener.onReactContextInitialized(context);
        }
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        currentActivity = activity;
        this.defaultBackButtonImpl = defaultBackButtonImpl;
        lifecycleState = LifecycleState.RESUMED;
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        // A pause from any other activity is silently ignored here, where React Native's manager
        // fails an assertion; the context also gets no pause call, unlike React Native's.
        if (activity == currentActivity) {
            lifecycleState = LifecycleState.BEFORE_RESUME;
        }
    }

    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
            defaultBackButtonImpl = null;
            lifecycleState = LifecycleState.BEFORE_CREATE;
            if (currentReactContext != null) {
                currentReactContext.onHostDestroy();
            }
        }
    }

    /** No JavaScript handles the back press here, so the activity's default back handling runs. */
    public void onBackPressed() {
        if (defaultBackButtonImpl != null) {
            defaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }
}
