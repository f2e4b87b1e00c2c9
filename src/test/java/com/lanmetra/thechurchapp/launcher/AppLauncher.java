package com.lanmetra.thechurchapp.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanmetra.stubs.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app on this machine (no emulator): the content server stand-in serves a content folder on
 * 127.0.0.1, then the manifest's LAUNCHER activity starts under Robolectric; each started activity is
 * followed, as on a phone: external storage is mounted, an activity that is left is paused and stopped,
 * one that ends is destroyed (one that ends in its onCreate is never started, resumed or stopped) and the one below it resumes.
 * After the start and after each action it prints the screen (view tree with ids and texts, and the popups over it) and
 * writes target/screenshots/launch-N.png.
 *   ./run-app.sh [-Dlaunch.content=DIR] [-Dlaunch.actions=tap:ID,tap:"Text",link:URI,back]
 * An intent for another app (no activity of this one) and how each sign-in ends are printed. Not part of `mvn test` (excluded in pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * Every controller in start order, finished ones included. "stopped" holds those now stopped,
     * and those that finished in onCreate and were never started.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /**
     * A 1×1 target, only so that drawing runs; its pixels are never read.
     */
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    @Test
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl() reports it.
        ContentServer server = new ContentServer(new File(System.getProperty("launch.content", "stubs/content"))).start(0);
        System.setProperty("thechurchapp.feeds", server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("== content: " + server.baseUrl() + " application: " + app.getClass().getName());
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) throw new AssertionError("no LAUNCHER activity in the manifest");
            // The first LAUNCHER match, named explicitly so open() can load its class.
            main.setClassName(app, found.get(0).activityInfo.name);
            // a phone's location feature (the settings' location row); the player's service binds as TestTheChurchApp sets it
            Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION, true);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // how each sign-in the app asks for ends (the sign-in stand-in declines them all)
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context c, Intent i) {
                    System.out.println("== sign-in " + i.getSerializableExtra("eventType") + ", success " + i.getBooleanExtra("success", false));
                }
            }, new android.content.IntentFilter(com.lanmetra.thechurchapp.auth.AuthProvider.EVENT_ACTION));
            open(main);
            int shot = 0;
            report("start", shot++);
            // Splits on commas outside double quotes: a comma is taken only when an even number of
            // quotes follows it, so tap:"A, B",back gives two actions.
            for (String action : System.getProperty("launch.actions", "").split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                action = action.trim();
                if (action.isEmpty()) continue;
                // Each action applies to the activity on top at that moment.
                Activity activity = top();
                if (action.equals("back")) {
                    // A back press that finishes the activity is followed up by endFinished during
                    // settle.
                    activity.onBackPressed();
                } else if (action.startsWith("link:")) { // a link tapped in another app: its VIEW intent resolved through the manifest
                    Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(action.substring(5)))
                            .addCategory(Intent.CATEGORY_BROWSABLE);
                    ResolveInfo opener = app.getPackageManager().resolveActivity(view, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
                    if (opener == null) System.out.println("!! no activity opens " + view.getData());
                    else open(view.setClassName(app, opener.activityInfo.name));
                } else if (action.startsWith("tap:")) {
                    String target = action.substring(4);
                    View v = null;
                    // Quoted text is looked for in the popups first, topmost first, then in the
                    // activity. An id is looked up only in the activity.
                    for (View window : popups(activity)) if (v == null && target.startsWith("\"")) v = findByText(window, target.replace("\"", ""));
                    if (v == null) v = target.startsWith("\"") ? findByText(activity.getWindow().getDecorView(), target.replace("\"", ""))
                            : activity.findViewById(activity.getResources().getIdentifier(target, "id", app.getPackageName()));
                    while (v != null && !v.isClickable() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) v = (View) v.getParent();
                    if (v == null) System.out.println("!! nothing to tap for " + target);
                    else if (v.getParent() instanceof AdapterView) { // a row of a list (a popup menu's item)
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        int position = list.getPositionForView(v);
                        // A list row is clicked through its list, so the list's item listener
                        // runs.
                        list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    } else v.performClick();
                }
                // Settling after each action lets started activities and server answers show in
                // the report.
                settle();
                report(action, shot++);
            }
        } finally {
            // On the way out, each activity not yet destroyed is paused and stopped unless already
            // stopped, then destroyed; the server stops last.
            for (ActivityController<? extends Activity> c : screens) {
                if (c.get().isDestroyed()) continue;
                if (!stopped.contains(c)) c.pause().stop();
                c.destroy();
            }
            server.stop();
        }
    }

    /** Starts an activity, and any it starts in turn; the one it covers is paused, then stopped. */
    private void open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : topController();
        // A covered activity that is finishing or already stopped is not paused again.
        if (below != null && (below.get().isFinishing() || stopped.contains(below))) below = null;
        if (below != null) below.pause();
        // Only created at first, so a finish in onCreate is seen before any start.
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(cls, intent).create();
        // one that finishes in its onCreate is only destroyed later, as on a phone
        if (opened.get().isFinishing()) stopped.add(opened); else opened.start().postCreate(null).resume().visible();
        screens.add(opened);
        // The covered activity stops only after the new one has resumed, in that order, as on a
        // phone.
        if (below != null) {
            below.stop();
            stopped.add(below);
        }
        settle();
    }

    /** An activity that has finished is paused, stopped and destroyed; the one on top again restarts and resumes. */
    private void endFinished() {
        // Each finished activity not yet destroyed is destroyed. stopped.remove returns true for
        // those already stopped, so only the rest are paused and stopped first.
        for (ActivityController<? extends Activity> c : screens) {
            if (!c.get().isFinishing() || c.get().isDestroyed()) continue;
            if (!stopped.remove(c)) c.pause().stop();
            c.destroy();
        }
        ActivityController<? extends Activity> top = topController();
        // The activity now on top, if stopped, is restarted and resumed.
        if (stopped.remove(top)) top.restart().resume();
    }

    /** Runs the main looper (its clock and frames, for animations) while the content server answers, and follows startActivity. */
    private void settle() throws Exception {
        // 40 rounds of 50 ms looper time plus 50 ms real sleep: about 2 s of each, for answers
        // coming from the server's threads.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (!screens.isEmpty()) top().getWindow().getDecorView().draw(frame); // a frame: views scroll on draw
            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only an intent naming a component opens an activity of this app.
            if (started != null && started.getComponent() != null) open(started);
            else if (started != null) System.out.println("== sent to another app: " + started);
            endFinished();
            Thread.sleep(50);
        }
        // Runs whatever is due at the final clock time.
        ShadowLooper.idleMainLooper();
    }

    private Activity top() {
        return topController().get();
    }

    private ActivityController<? extends Activity> topController() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return screens.get(i);
        }
        // With every activity finished, the first is returned, and report finds it destroyed.
        return screens.get(0);
    }

    /** The windows over the activity's own (a popup menu, a dialog), topmost first. */
    @SuppressWarnings("unchecked")
    private static List<View> popups(Activity activity) throws Exception {
        // WindowManagerGlobal's mViews lists the root view of every window, in the order added.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> all = new ArrayList<>((List<View>) views.get(global));
        int own = all.indexOf(activity.getWindow().getDecorView());
        // Windows added after the activity's decor view lie over it. If the decor view is not in
        // the list, there are none.
        List<View> over = own < 0 ? new ArrayList<>() : new ArrayList<>(all.subList(own + 1, all.size()));
        java.util.Collections.reverse(over);
        return over;
    }

    private static View findByText(View v, String text) {
        // An invisible view hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matches a TextView's text or any view's content description; && binds tighter than ||.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) || text.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void report(String step, int n) throws Exception {
        Activity activity = top();
        if (activity.isDestroyed()) {
            System.out.println("== " + step + ": no activity left (the app has closed)");
            return;
        }
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at the current size, so the dump shows current bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("== " + step + ": " + activity.getClass().getName());
        dump(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        List<View> popups = popups(activity);
        // Reversed back to bottommost first, so the topmost popup is drawn last.
        java.util.Collections.reverse(popups);
        for (View popup : popups) { // drawn where their window is
            System.out.println("== over it: " + popup.getClass().getSimpleName());
            dump(popup, "  ");
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getLayoutParams();
            canvas.save();
            // A popup's window offset places it on the screenshot.
            canvas.translate(at.x, at.y);
            popup.draw(canvas);
            canvas.restore();
        }
        // "launch.out" overrides the folder. n counts from 0, which is the start.
        File out = new File(System.getProperty("launch.out", "target/screenshots"), "launch-" + n + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // An id with no resource entry throws; it is then left out.
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof android.webkit.WebView && ((android.webkit.WebView) v).getUrl() != null) sb.append(" page ").append(((android.webkit.WebView) v).getUrl()); // no web engine draws it here
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
