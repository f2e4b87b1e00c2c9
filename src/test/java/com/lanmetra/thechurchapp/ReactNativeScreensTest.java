/*
 * Opens screens from handler JSON with open, or runs a navigation and then startNext, both from
 * ReactNativeTest. It then inspects the React root view's module name and app properties, the
 * React instance manager's lifecycle state, and the events sent to JavaScript. Each bridge() call
 * is followed by idle(), so posted work runs before the assertions.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.facebook.react.common.LifecycleState;
import com.lanmetra.thechurchapp.handlers.bible.BibleFragment;
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageActivity;
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageHandler;
import com.lanmetra.thechurchapp.handlers.chat.ChatActivity;
import com.lanmetra.thechurchapp.handlers.chat.ChatFragment;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** Jobs: the React Native screens (Bible, BlockPage and its top bar, Chat). */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeScreensTest extends ReactNativeTest {

    @Test
    public void eachScreenLoadsItsComponentWithItsPropsAndForwardsBackAndLifecycle() throws Exception {
        // The handler's reading_plan_id field reaches the props as readingPlanId.
        ActivityController<? extends FragmentHostActivity> bible = open("{\"handler\": \"bible\", \"reading_plan_id\": \"plan-7\"}");
        assertTrue(fragment(bible) instanceof BibleFragment);
        assertEquals("Bible", rootView(bible).getJSModuleName());
        assertEquals("plan-7", rootView(bible).getAppProperties().getString("readingPlanId"));
        // The shared instance manager follows the hosting activity: RESUMED after open,
        // BEFORE_RESUME after pause and BEFORE_CREATE after destroy.
        assertEquals(LifecycleState.RESUMED, reactInstanceManager().getLifecycleState());
        assertSame(bible.get(), reactInstanceManager().getCurrentReactContext().getCurrentActivity());
        bible.pause();
        assertEquals(LifecycleState.BEFORE_RESUME, reactInstanceManager().getLifecycleState());
        bible.resume();
        // The fragment reports back as handled, and the activity is finishing afterwards.
        assertTrue(fragment(bible).onBackKeyPressed());
        assertTrue(bible.get().isFinishing());
        // The Bible screen is destroyed before the next screen opens, so the BEFORE_CREATE check
        // sees no other host.
        bible.pause().stop().destroy();
        assertEquals(LifecycleState.BEFORE_CREATE, reactInstanceManager().getLifecycleState());

        ActivityController<? extends FragmentHostActivity> page = open("{\"handler\": \"blockPage\", \"topBarStyle\": \"TRANSPARENT\"}");
        assertTrue(page.get() instanceof BlockPageActivity);
        assertEquals("BlockPage", rootView(page).getJSModuleName());
        // The style is passed through to the props as its plain string.
        assertEquals("TRANSPARENT", rootView(page).getAppProperties().getString("topBarStyle"));

        NavigationHandler.navigate("chat", (String) null, TheChurchApp.getAppContext());
        // startNext builds the activity that the navigate call just queued.
        ActivityController<? extends FragmentHostActivity> chat = startNext();
        assertTrue(chat.get() instanceof ChatActivity);
        assertTrue(fragment(chat) instanceof ChatFragment);
        assertEquals("Chat", rootView(chat).getJSModuleName());
        // The Chat screen's url prop comes from the test base's CHAT_URL.
        assertEquals(CHAT_URL, rootView(chat).getAppProperties().getString("url"));
    }

    @Test
    public void javaScriptRestylesTheBlockPageTopBar() throws Exception {
        ActivityController<? extends FragmentHostActivity> page = open("{\"handler\": \"blockPage\"}");
        // The style is sent as JSON text: "\"TRANSPARENT\"" parses to the string TRANSPARENT.
        bridge().setTopBarStyle("\"TRANSPARENT\"", false);
        idle();
        assertEquals(TopBarStyle.TRANSPARENT, ((BlockPageHandler) page.get().getNavigationHandler()).getTopBarStyle());
        // The new style reaches both the handler and the drawn top bar, whose color becomes fully
        // transparent.
        ColorDrawable topBar = (ColorDrawable) page.get().findViewById(R.id.top_bar_background).getBackground();
        assertEquals(Color.TRANSPARENT, topBar.getColor());
    }

    @Test
    public void aChatActionWhileChatIsOpenSendsAModuleCommandAndTheUnreadCountSetsTheBadge() throws Exception {
        ChatHandler first = new ChatHandler();
        // With no chat open, navigating starts the Chat activity, and the command arrives as the
        // moduleCommand bundle in its mount props.
        first.setModuleCommand(command("handle_notification"));
        first.navigate(TheChurchApp.getAppContext());
        ActivityController<? extends FragmentHostActivity> chat = startNext();
        Bundle mounted = rootView(chat).getAppProperties().getBundle("moduleCommand");
        assertEquals("handle_notification", mounted.getString("name"));

        ChatHandler second = new ChatHandler();
        second.setModuleCommand(command("open_channel"));
        // With chat already open, navigating starts no activity. The command goes to JavaScript as
        // a ModuleCommand event instead.
        second.navigate(chat.get());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Map<String, Object> sent = events("ModuleCommand").get(0);
        // The event's map must equal a fresh map with the same entries, which HashMap equality
        // compares by content.
        assertEquals(command("open_channel"), sent.get("moduleCommand"));

        // The unread count from JavaScript becomes the app's chat badge number.
        bridge().updateChatTotalUnreadNumber(4);
        idle();
        assertEquals(4, AppUtil.getChatBadgeNumber());
    }

    @Test
    public void aTopBarStyleIsOnlyAppliedOnABlockPageAndAnUnreadableOneIsTheDefault() throws Exception {
        ActivityController<? extends FragmentHostActivity> page = open("{\"handler\": \"blockPage\", \"topBarStyle\": \"TRANSPARENT\"}");
        BlockPageHandler handler = (BlockPageHandler) page.get().getNavigationHandler();
        // Text that is not JSON resets the style to DEFAULT, even though the page was opened as
        // TRANSPARENT.
        bridge().setTopBarStyle("{not json", true);
        idle();
        assertEquals(TopBarStyle.DEFAULT, handler.getTopBarStyle());

        // With the Bible screen open on top, a restyle request leaves the paused block page's
        // handler at DEFAULT.
        page.pause();
        open("{\"handler\": \"bible\"}");
        bridge().setTopBarStyle("\"TRANSPARENT\"", false);
        idle();
        assertEquals(TopBarStyle.DEFAULT, handler.getTopBarStyle());
    }

    /**
     * Builds the one-entry command map that is used both to set a command and to compare the event
     * that is sent.
     */
    private static HashMap<String, String> command(String name) {
        HashMap<String, String> command = new HashMap<>();
        command.put("name", name);
        return command;
    }
}
