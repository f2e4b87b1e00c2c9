/*
 * Helpers shared by the screen tests. setUp starts one ContentServer over stubs/content for the
 * whole test run, points the app's feeds at it through a system property, and makes the "demo"
 * ApplicationInstance current. handler makes a handler from a name and a path under /screens/.
 * open shows it in the activity its intent names, waits for its download to complete or fail, and
 * lays it out at 1080x1920. list, rows and cell then pick views out of that screen. setUp must run
 * before url or handler, because both read the static server.
 */
package com.lanmetra.thechurchapp.handlers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The content server stand-in with the sample feeds of stubs/content/screens, and screen helpers. */
final class ContentScreens {
    /**
     * Static so that one server serves every test in the run; null until the first setUp.
     */
    private static ContentServer server;

    private ContentScreens() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server once and gives the app a current instance. */
    static void setUp() throws IOException {
        if (server == null) {
            // Port 0 lets the server take any free port; baseUrl then reports the address it got.
            server = new ContentServer(new File("stubs/content")).start(0);
            System.setProperty("thechurchapp.feeds", server.baseUrl());
        }
        // Runs on every call, not only the first, so each test gets the demo instance as current
        // with its palettes filled and a new subtabBar palette.
        ApplicationInstance app = ApplicationInstance.getInstance("demo");
        ApplicationInstance.setCurrentInstance(app);
        app.displayOptions.ensureColorPalettes();
        app.displayOptions.palettes.put("subtabBar", new ColorPalette());
    }

    static ContentServer server() {
        return server;
    }

    static String url(String path) {
        // For example, url("list.json") is the server's base URL followed by /screens/list.json.
        return server.baseUrl() + "/screens/" + path;
    }

    static <T extends NavigationHandler> T handler(String name, String path) {
        // The unchecked cast lets callers assign the result to the handler type they expect. A
        // null path passes a null feed source.
        @SuppressWarnings("unchecked")
        T handler = (T) NavigationHandler.CreateHandler(name, path != null ? url(path) : null);
        return handler;
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // Each pass idles the main looper and sleeps 10 ms so that work on other threads can post
        // back. After 5000 ms it throws AssertionError, which fails the test.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Once the condition holds, a further 400 ms of looper time runs tasks posted with short
        // delays.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void awaitLoaded(CommonHandler handler) {
        // A failed download also ends the wait, so tests of error screens return instead of timing
        // out.
        await(() -> handler.dataState == CommonHandler.DataState.DOWNLOAD_COMPLETE
                || handler.dataState == CommonHandler.DataState.DOWNLOAD_FAILED);
    }

    /** The handler's screen in the activity its intent names, loaded and laid out. */
    static Activity open(NavigationHandler handler) {
        Activity activity = show(handler);
        // Layout comes after the load so that the rows to be measured exist.
        awaitLoaded(handler);
        layout(activity);
        return activity;
    }

    static Activity show(NavigationHandler handler) {
        Class<? extends Activity> target = handler.getTargetActivityClass().asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so that views can be measured and found.
        return Robolectric.buildActivity(target, handler.getIntent(context())).setup().visible().get();
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Exact specs fix the window at 1080x1920 px, so sizes asserted in tests do not depend on
        // the device.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Running the looper after layout lets work that layout posts finish before the caller
        // reads views.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** The laid-out children of the list that show a row name, in order. */
    static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Only children that contain a row_name view count, so header and banner views are
            // skipped.
            if (child.findViewById(R.id.row_name) != null) rows.add(child);
        }
        return rows;
    }

    static View cell(View row) {
        // When a row is a ViewGroup with one child and is not itself the row_container, that child
        // is the cell; otherwise the row is the cell.
        return row instanceof ViewGroup && row.findViewById(R.id.row_container) != row && ((ViewGroup) row).getChildCount() == 1
                ? ((ViewGroup) row).getChildAt(0) : row;
    }
}
