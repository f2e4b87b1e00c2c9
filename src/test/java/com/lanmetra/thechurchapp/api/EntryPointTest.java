/*
 * Base class for tests that enter the app from outside. Before each test, the app is marked
 * foreground, deep-link handlers and the upload queue are cleared, and the YOUR_APP_KEY app is
 * loaded. openApp follows the real hand-off: it creates SplashActivity, takes the next activity
 * that was started, checks that it is MainActivity, runs that activity's full setup, and then
 * waits for contentLoaded. metrics reads back what reached the metrics URL as "action:id" strings.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Base of the tests of the ways into the app: the YOUR_APP_KEY app loaded from the content server stand-in. */
public abstract class EntryPointTest extends ContentServerTest {
    protected Application app;

    @Before
    public void loadDemoApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TheChurchApp.markForeground();
        TheChurchApp.deepLinkHandlers.clear();
        AsyncDataUploader.getInstance().getQueue().clear();
        // The anonymous listener can set the flag through a one-element array, because a captured
        // local variable must be effectively final.
        final boolean[] loaded = {false};
        FeedClient.getInstance().loadApp("YOUR_APP_KEY", new AppLoadListener() {
            public void onLoadStarted(ApplicationInstance ai) {}
            // A failed load is ignored here, so it shows up as the await below timing out after 10
            // seconds.
            public void onLoadFailed(ApplicationInstance ai, AppLoadContext context, Exception e) {}
            public void onLoadCompleted(ApplicationInstance ai) { loaded[0] = true; }
        });
        await(() -> loaded[0]);
    }

    /** SplashActivity started with the intent, then the main screen that it starts, once loaded. */
    protected MainActivity openApp(Intent splash) throws Exception {
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).create();
        // getNextStartedActivity takes the intent off Robolectric's list of started activities, so
        // the next call in a test returns whatever was started after it.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        await(() -> activity.contentLoaded);
        return activity;
    }

    /** "action:id" of each metric the server received. */
    protected List<String> metrics() {
        List<String> found = new ArrayList<>();
        for (ContentServer.Upload u : server.uploads()) {
            if (!u.path.equals("/v2/metrics/YOUR_APP_KEY")) continue;
            // Each body at the metrics path is an object with a "metrics" array, and every element
            // in it adds one entry. Uploads to other paths are skipped.
            for (JsonElement m : JsonParser.parseString(u.body).getAsJsonObject().getAsJsonArray("metrics")) {
                JsonObject metric = m.getAsJsonObject();
                // A metric without an id gives an empty suffix; for example, {"action":"opened"}
                // becomes "opened:".
                found.add(metric.get("action").getAsString() + ":" + (metric.has("id") ? metric.get("id").getAsString() : ""));
            }
        }
        return found;
    }
}
