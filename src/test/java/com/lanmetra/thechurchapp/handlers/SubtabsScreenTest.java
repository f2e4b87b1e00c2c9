/*
 * Opens a subtabs screen from subtabs.json and checks that its TabLayout holds one tab per child
 * handler, titled from the feed. It also checks that children load lazily: the first child
 * finishes downloading on open, while the second stays NOT_LOADED until its tab is selected.
 */
package com.lanmetra.thechurchapp.handlers;

import static com.lanmetra.thechurchapp.handlers.ContentScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.google.android.material.tabs.TabLayout;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.onenewman.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "subtabs": one tab per child handler; a child loads when its tab is selected. */
@RunWith(RobolectricTestRunner.class)
public class SubtabsScreenTest {
    @Before
    public void setUp() throws Exception {
        ContentScreens.setUp();
    }

    @Test
    public void oneTabPerChildAndEachChildLoadsWhenSelected() {
        SubtabsHandler subtabs = handler("subtabs", "subtabs.json");
        Activity activity = open(subtabs);

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Upcoming", tabs.getTabAt(0).getText().toString());
        assertEquals("Groups", tabs.getTabAt(1).getText().toString());
        // The children are the navigation handlers of the handler's tab items, in tab order.
        NavigationHandler first = subtabs.tabs.get(0).getNavigationHandler();
        NavigationHandler second = subtabs.tabs.get(1).getNavigationHandler();
        awaitLoaded(first);
        assertEquals(CommonHandler.DataState.DOWNLOAD_COMPLETE, first.dataState);
        // Shows the second child is not fetched in advance.
        assertEquals(CommonHandler.DataState.NOT_LOADED, second.dataState);

        tabs.getTabAt(1).select();
        awaitLoaded(second);
        assertEquals(CommonHandler.DataState.DOWNLOAD_COMPLETE, second.dataState);
    }
}
