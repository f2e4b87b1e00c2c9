/*
 * Checks the props Bundle that React Native handlers build, always read from copies so the values
 * must survive copying. JSON snake_case keys become camelCase props, a module command map becomes
 * a nested "moduleCommand" Bundle, and a block page keeps its top bar style.
 */
package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Rules: what a React Native handler hands its component, also after the Parcel that takes it to its screen. */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHandlerTest {

    @Test
    public void propsAndTheModuleCommandSurviveTheParcel() {
        BibleHandler bible = (BibleHandler) CommonHandler.CreateHandler("[{\"handler\": \"bible\", \"url\": \"https://feeds.example/b\","
                + " \"reading_plan_id\": \"plan-7\", \"reading_plan_title\": \"Lent\"}]");
        HashMap<String, String> command = new HashMap<>();
        command.put("name", "handle_notification");
        bible.setModuleCommand(command);
        Bundle props = ((BibleHandler) bible.copy()).getProps();
        assertEquals("https://feeds.example/b", props.getString("url"));
        assertEquals("plan-7", props.getString("readingPlanId"));
        assertEquals("Lent", props.getString("readingPlanTitle"));
        // The JSON has no reading_plan_url, so this prop is absent.
        assertNull(props.getString("readingPlanUrl"));
        assertEquals("handle_notification", props.getBundle("moduleCommand").getString("name"));

        // A block page can be made with no feed URL; the cast selects the String overload.
        BlockPageHandler page = (BlockPageHandler) NavigationHandler.CreateHandler("blockPage", (String) null);
        page.setTopBarStyle(TopBarStyle.TRANSPARENT);
        BlockPageHandler pageCopy = (BlockPageHandler) page.copy();
        assertEquals(TopBarStyle.TRANSPARENT, pageCopy.getTopBarStyle());
        // Without a module command, the props carry no "moduleCommand" Bundle at all.
        assertNull(pageCopy.getProps().getBundle("moduleCommand"));
    }
}
