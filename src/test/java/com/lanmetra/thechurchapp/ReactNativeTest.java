/*
 * Shared set-up for tests that drive React Native screens under Robolectric. Before each test it
 * serves a setup document for the app key "RN", with a chat URL constant and a theme palette, then
 * loads that app through FeedClient and blocks until the listener reports completion. Subclasses
 * open screens with open, which hands a JSON action to a NavigationHandler and builds whichever
 * activity that navigation started. They then reach the running React context through
 * reactInstanceManager, bridge and events. These helpers read process-wide state: the app's React
 * host, the shadow application's queue of started activities, and the main looper.
 */
package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReadableMap;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.ContentServerTest;
import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the React Native tests: an app loaded from the content server stand-in (with a chat
 * URL), and screens opened the way the app opens them.
 */
public abstract class ReactNativeTest extends ContentServerTest {
    /**
     * Served as the setup's chat_url constant, so subclasses can compare a chat screen's address
     * against it.
     */
    protected static final String CHAT_URL = "https://chat.example/rooms";

    /**
     * JUnit runs this before every test method of each subclass, so every test starts with the RN
     * app loaded.
     */
    @Before
    public void loadApp() throws Exception {
        // put, inherited from ContentServerTest, receives the setup JSON for key RN: its title,
        // the structure_url and chat_url constants, and a theme palette whose primary and
        // primaryAccent colours are ARGB hex.
        put("/v2/setup/RN", "{\"appkey\": \"RN\", \"title\": \"RN\", \"constants\": {"
                + "\"structure_url\": \"https://feeds.example/v2/structure/YOUR_APP_KEY\", \"chat_url\": \"" + CHAT_URL + "\"},"
                + "\"displayOptions\": {\"palettes\": {\"theme\": {\"primary\": \"#FF1E3A5F\", \"primaryAccent\": \"#FFF2A900\"}}}}");
        // A one-element array lets the anonymous listener set the flag, because a lambda or inner
        // class may only capture effectively final locals.
        final boolean[] loaded = new boolean[1];
        FeedClient.getInstance().loadApp("RN", new AppLoadListener() {
            public void onLoadStarted(ApplicationInstance app) {}
            // Throwing here turns a failed load into an AssertionError carrying the cause, rather
            // than leaving loaded false.
            public void onLoadFailed(ApplicationInstance app, AppLoadContext context, Exception e) { throw new AssertionError(e); }
            public void onLoadCompleted(ApplicationInstance app) { loaded[0] = true; }
        });
        // await, inherited, polls the condition, so the test body runs only after onLoadCompleted
        // has set the flag.
        await(() -> loaded[0]);
    }

    /** Opens the screen of a JSON action as the app does: navigate, then the started activity. */
    protected static ActivityController<? extends FragmentHostActivity> open(String action) throws Exception {
        ((NavigationHandler) CommonHandler.CreateHandler("[" + action + "]")).navigate(TheChurchApp.getAppContext());
        return startNext();
    }

    @SuppressWarnings("unchecked")
    protected static ActivityController<? extends FragmentHostActivity> startNext() throws Exception {
        // Takes the next recorded start intent off the shadow application. When nothing was
        // started this is null, and the next line fails with a NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends FragmentHostActivity> activity =
                (Class<? extends FragmentHostActivity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, post-create, resume and visible. idle
        // then runs the main-looper tasks posted during those steps.
        ActivityController<? extends FragmentHostActivity> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    protected static ReactNativeHandlerFragment fragment(ActivityController<? extends FragmentHostActivity> screen) {
        // Looks the fragment up by the tag "FragmentContent". It is null when no fragment has that
        // tag, and the cast fails if the fragment is not a ReactNativeHandlerFragment.
        return (ReactNativeHandlerFragment) screen.get().getSupportFragmentManager().findFragmentByTag("FragmentContent");
    }

    protected static ReactRootView rootView(ActivityController<? extends FragmentHostActivity> screen) {
        // Relies on the fragment's root view being the ReactRootView itself.
        return (ReactRootView) fragment(screen).getView();
    }

    protected static ReactInstanceManager reactInstanceManager() {
        // Uses the application's own React host, so tests see the same context that the screens
        // created.
        return TheChurchApp.getInstance().getReactNativeHost().getReactInstanceManager();
    }

    /** The bridge as JavaScript reaches it: the native module of the React context. */
    protected static ReactPlatformBridge bridge() {
        // getCurrentReactContext is null until a context exists. Call this only after a screen has
        // opened or createReactContextInBackground has run, or it throws NullPointerException.
        return reactInstanceManager().getCurrentReactContext().getNativeModule(ReactPlatformBridge.class);
    }

    /** The data of the events of that name sent to JavaScript, in order. */
    protected static List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        // Walks the recorded (name, payload) pairs of the current context. Each matching payload
        // is cast to ReadableMap and copied into a HashMap, so an event whose data is not a map
        // fails the cast.
        for (Map.Entry<String, Object> event : reactInstanceManager().getCurrentReactContext().getEmittedEvents()) {
            if (event.getKey().equals(name)) found.add(((ReadableMap) event.getValue()).toHashMap());
        }
        return found;
    }

    protected static void idle() {
        // Runs the tasks that are due on the main looper now. Broadcasts, toasts and posted UI
        // work only take effect after this.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
