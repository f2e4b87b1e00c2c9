/*
 * Tests ReactPlatformBridge, the native module that JavaScript calls, on top of the RN app that
 * ReactNativeTest loads. Its query methods answer through a Callback, and its actions start
 * activities, show toasts or finish the screen. Native broadcasts come back as events on the React
 * context. Other tests follow the authorization flow, which covers authFailed, the AuthProvider
 * FINISHED broadcast and the access token. They also follow the logout command that clearing
 * sessions mounts as a "Common" React component once MainActivity resumes. The private helpers at
 * the end send local broadcasts and find the mounted logout components by reflection.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactDelegate;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.thechurchapp.handlers.chat.ChatActivity;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ServiceRegistry;
import com.lanmetra.util.network.HttpHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Ref;

/** Jobs: the native module that JavaScript calls, and the logout relay. */
@RunWith(RobolectricTestRunner.class)
public class ReactPlatformBridgeTest extends ReactNativeTest {

    @Test
    public void theBridgeIsRegisteredThroughTheHostAndAnswersActsAndSendsEvents() throws Exception {
        // Opening the bible handler's screen creates the React context, which bridge() needs in
        // order to find the module.
        ActivityController<? extends FragmentHostActivity> bible = open("{\"handler\": \"bible\"}");
        ReactPlatformBridge bridge = bridge();
        assertNotNull(bridge);
        List<Object> answers = new ArrayList<>();
        // Keeps only the first argument of each answer. The indexes below follow the order of the
        // calls, which holds only if every getter calls back before returning.
        Callback callback = args -> answers.add(args[0]);
        bridge.getHeaders(callback);
        bridge.getTheme(callback);
        bridge.getTopBarHeight(callback);
        bridge.getBottomBarHeight(callback);
        bridge.getMediaDownloadState("no-such-item", callback);
        // The headers come back as one string that must name sap-app-version. The theme, bar
        // heights and media state for an unknown item are expected as "dark", 56, 0 and "none".
        assertTrue(((String) answers.get(0)).contains("sap-app-version"));
        assertEquals("dark", answers.get(1));
        assertEquals(56, answers.get(2));
        assertEquals(0, answers.get(3));
        assertEquals("none", answers.get(4));

        bridge.dispatchLink("sap://handler?handler=chat");
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        bridge.showPopupMessage("Saved");
        // The toast is checked only after idle, so any main-thread work of showPopupMessage has
        // run.
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // A local mediaDownloadEvent for key sermon-1 is relayed to JavaScript as
        // DownloadStatusChanged with that key. Its status is "none" because nothing was
        // downloaded.
        broadcast(new Intent("mediaDownloadEvent").putExtra("downloadKey", "sermon-1"));
        Map<String, Object> download = events("DownloadStatusChanged").get(0);
        assertEquals("sermon-1", download.get("key"));
        assertEquals("none", download.get("status"));

        bridge.dismiss();
        // dismiss must leave the hosting activity finishing once the looper is drained.
        idle();
        assertTrue(bible.get().isFinishing());
    }

    @Test
    public void aDownloadThatJavaScriptAsksForReportsItsProgressAndEnd() throws Exception {
        // PlaylistLibrary's items are static, so they are cleared first. Otherwise entries left by
        // an earlier test could change the statuses reported here.
        PlaylistLibrary.getItems().clear();
        reactInstanceManager().createReactContextInBackground();
        // The action arrives as JavaScript would send it: a map with handler audio, command
        // download and the served sermons feed URL.
        bridge().dispatchAction(JavaOnlyMap.of("handler", "audio", "command", "download", "url", server.baseUrl() + "/v2/feeds/YOUR_APP_KEY/sermons"));

        // Waits for exactly two DownloadStatusChanged events. The first names the feed's item
        // keyed welcome, and the second reports completed.
        await(() -> events("DownloadStatusChanged").size() == 2);
        assertEquals("welcome", events("DownloadStatusChanged").get(0).get("key"));
        assertEquals("completed", events("DownloadStatusChanged").get(1).get("status"));
    }

    @Test
    public void aSignOutMountsTheLogoutCommandOnceMainActivityResumes() throws Exception {
        reactInstanceManager().createReactContextInBackground();
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        // A session with the Authorization header token-1 is added and then cleared, which is what
        // should trigger the logout command.
        app.getAuthManager().addSession(new AuthSession(app.getAuthManager(), "church", "user-1",
                Collections.singletonList(new HttpHeader("Authorization", "token-1"))));
        ServiceRegistry.instance.getAppStack().clearSessions();
        idle();
        // No MainActivity exists yet, so nothing is mounted at this point.
        assertEquals(0, logoutMounts().size());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("appKey", "RN");
        // setup resumes MainActivity, which is when the logout command is expected to be mounted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Bridges of earlier tests in this process hear the broadcast too: each mounts it once.
        List<Bundle> mounts = logoutMounts();
        assertFalse(mounts.isEmpty());
        // Every mount carries the cleared session's token as the accessToken prop.
        for (Bundle props : mounts) assertEquals("token-1", props.getString("accessToken"));
        main.pause().resume();
        // A second pause and resume mounts nothing new, so the command is mounted once and not on
        // every resume.
        assertEquals(mounts.size(), logoutMounts().size());
    }

    @Test
    public void authFailedAsksForSignInAndReportsOneOutcome() throws Exception {
        open("{\"handler\": \"bible\"}");
        // The status is 401.0 because numbers from JavaScript arrive in a ReadableMap as doubles.
        bridge().authFailed(JavaOnlyMap.of("status", 401.0, "url", "https://feeds.example/v2/feeds/YOUR_APP_KEY/news"));
        idle();
        // The 401 sends exactly one AuthorizationError to JavaScript.
        assertEquals(1, events("AuthorizationError").size());
        broadcast(finished());
        // A successful FINISHED broadcast afterwards sends no second error and no
        // AuthorizationChanged, so the failure has one reported outcome.
        assertEquals(1, events("AuthorizationError").size());
        assertEquals(0, events("AuthorizationChanged").size());
    }

    @Test
    public void aSignInPromptAfterA401IsDeclinedByTheSignInService() throws Exception {
        // This test uses the root instance, not the current one, for the session that is added and
        // then cleared.
        ApplicationInstance app = ApplicationInstance.getRootInstance();
        app.getAuthManager().addSession(new AuthSession(app.getAuthManager(), "church", "user-1",
                Collections.singletonList(new HttpHeader("Authorization", "Bearer abc"))));
        ServiceRegistry.instance.getAppStack().clearSessions();
        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("appKey", "RN")).setup();
        // a 401 on the main screen asks for no sign-in; its "Try again" prompts for one
        bridge().authFailed(JavaOnlyMap.of("status", 401.0, "url", "https://feeds.example/v2/feeds/YOUR_APP_KEY/news"));
        bridge().promptLogin();
        idle();

        // authFailed and promptLogin together lead to a single AuthorizationError.
        assertEquals(1, events("AuthorizationError").size());
    }

    @Test
    public void aSignInSendsTheSessionsAuthorizationToJavaScript() throws Exception {
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        app.getAuthManager().addSession(new AuthSession(app.getAuthManager(), "church", "user-1",
                Collections.singletonList(new HttpHeader("Authorization", "Bearer abc"))));
        // The context is created after the session exists, so the bridge can read the session's
        // header.
        reactInstanceManager().createReactContextInBackground();
        List<Object> answers = new ArrayList<>();
        bridge().getAccessToken(args -> answers.add(args[0]));
        // getAccessToken answers with the session's Authorization header value as it stands:
        // "Bearer abc".
        assertEquals("Bearer abc", answers.get(0));

        bridge().authFailed(JavaOnlyMap.of("status", 401.0, "url", "https://feeds.example/v2/feeds/YOUR_APP_KEY/news"));
        broadcast(finished());
        // After a 401, a successful FINISHED broadcast sends AuthorizationChanged carrying the
        // session's token.
        assertEquals("Bearer abc", events("AuthorizationChanged").get(0).get("token"));
    }

    @Test
    public void aModuleCommandWaitsForTheReactContextAndIsSentOnce() {
        // A null command neither throws nor creates a React context, as the next assertion shows.
        ReactPlatformBridge.Companion.sendModuleCommand(null);
        assertNull(reactInstanceManager().getCurrentReactContext());
        HashMap<String, String> command = new HashMap<>();
        command.put("name", "logout");
        ReactPlatformBridge.Companion.sendModuleCommand(command);
        // By the time events reads it, a current context exists and has received the command under
        // moduleCommand, although no context existed before the call.
        assertEquals(command, events("ModuleCommand").get(0).get("moduleCommand"));
        reactInstanceManager().createReactContextInBackground();
        // The context created afterwards has no ModuleCommand event, so the command is not sent a
        // second time.
        assertEquals(0, events("ModuleCommand").size());
    }

    private static Intent finished() {
        // This is the shape of the AuthProvider event the bridge listens for: action EVENT_ACTION,
        // eventType FINISHED and success true.
        return new Intent(AuthProvider.EVENT_ACTION).putExtra("eventType", AuthProvider.EventType.FINISHED).putExtra("success", true);
    }

    private static void broadcast(Intent intent) {
        // LocalBroadcastManager.sendBroadcast only queues delivery on the main thread. The idle
        // call that follows is what delivers it to receivers.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
        idle();
    }

    /** The props of the "Common" components that startReactActivity mounted with the logout command. */
    private static List<Bundle> logoutMounts() throws Exception {
        // Reads the Application's private list of registered activity lifecycle callbacks.
        Field callbacksField = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacksField.setAccessible(true);
        List<Bundle> mounts = new ArrayList<>();
        // toArray iterates over a snapshot, so registrations made while reading do not disturb the
        // loop.
        for (Object callbacks : ((List<?>) callbacksField.get(RuntimeEnvironment.getApplication())).toArray()) {
            // Callbacks are matched by the suffix of their class name,
            // ReactActivityLifecycleCallbacks, as a nested class.
            if (!callbacks.getClass().getName().endsWith("$ReactActivityLifecycleCallbacks")) continue;
            Field delegateRef = callbacks.getClass().getDeclaredField("delegateRef");
            delegateRef.setAccessible(true);
            // delegateRef holds a Kotlin Ref.ObjectRef, the box Kotlin uses for a captured var.
            // Its element is the ReactDelegate.
            ReactDelegate delegate = (ReactDelegate) ((Ref.ObjectRef<?>) delegateRef.get(callbacks)).element;
            // Callbacks whose delegate or root view is not set yet have mounted nothing and are
            // skipped.
            if (delegate == null || delegate.getReactRootView() == null) continue;
            Bundle props = delegate.getReactRootView().getAppProperties();
            // A mount counts only if the module is "Common" and its props hold a moduleCommand
            // bundle whose name is "logout".
            if ("Common".equals(delegate.getReactRootView().getJSModuleName()) && props != null
                    && props.getBundle("moduleCommand") != null && "logout".equals(props.getBundle("moduleCommand").getString("name"))) {
                mounts.add(props);
            }
        }
        return mounts;
    }
}
