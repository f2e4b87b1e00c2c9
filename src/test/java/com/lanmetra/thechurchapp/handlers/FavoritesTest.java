/*
 * Uses the APPS favorites handler from FavoritesHandlers. AppHandlers built with just a key and a
 * title are added and removed. Both the handler's table rows and a FavoritesAdapter for the app
 * menu follow these changes once the main looper runs. The default app set on FeedClient counts as
 * the home favorite and as a held resource.
 */
package com.lanmetra.thechurchapp.handlers;

import static org.junit.Assert.*;

import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesAdapter;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesState;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.glide.GlideEntryPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Favorite apps: added, listed (the app menu's favorites rows), removed; the default app is home. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Before
    public void setUp() throws Exception {
        ContentScreens.setUp();
        // the handlers outlive a test; its preferences don't
        FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS).refresh();
    }

    private static AppHandler app(String key, String title) {
        // Made with no feed source; only appKey and the title are set, and the removal and lookup
        // calls below pass the title as null.
        AppHandler app = (AppHandler) com.lanmetra.thechurchapp.handlers.common.NavigationHandler.CreateHandler("app", (String) null);
        app.appKey = key;
        app.setTitle(title);
        return app;
    }

    @Test
    public void favoriteAppsAreAddedListedInTheMenuAndRemoved() {
        FavoritesHandler apps = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);
        // The click listener does nothing. initialize ties the adapter to the favorites so that
        // its item count follows them, and destroy at the end undoes that.
        FavoritesAdapter<TableRow> menuRows = new FavoritesAdapter<>(ContentScreens.context(), v -> { }, GlideEntryPoint.with(ContentScreens.context()));
        menuRows.initialize();

        apps.add(app("first", "First Church"));
        apps.add(app("second", "Second Church"));
        // "FIRST" differs from "first" only by case and is not added as a third entry, so
        // duplicates are found by key regardless of case.
        apps.add(app("FIRST", "Again"));
        // The list updates are posted to the main looper, so it is idled before the state and rows
        // are read.
        ShadowLooper.idleMainLooper();
        assertEquals(FavoritesState.READY_FOR_ACTION, apps.state);
        assertEquals(2, apps.tableRows.size());
        // Rows keep the order in which they were added: the second app is at index 1.
        assertEquals("Second Church", apps.tableRows.get(1).getName());
        assertEquals("second", ((AppHandler) apps.tableRows.get(1).getHandler()).appKey);
        assertEquals(2, menuRows.getItemCount());

        // Removal is given only the key, with a null title.
        apps.remove(app("first", null));
        ShadowLooper.idleMainLooper();
        assertFalse(apps.hasResource(app("first", null)));
        assertEquals(1, menuRows.getItemCount());
        // Frees the adapter from the handler that outlives this test.
        menuRows.destroy();

        FavoritesHandler media = FavoritesHandlers.getInstance().getHandler(FavoritesType.MEDIA_ITEMS);
        assertFalse("lists are apart", media.hasResource(app("second", null)));
    }

    @Test
    public void theDefaultAppIsTheHomeFavorite() {
        FavoritesHandler apps = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);
        // Setting the default app alone makes it the home handler, and it counts as held without
        // any add call.
        FeedClient.setDefaultApp(app("home", "Home Church"));
        assertEquals("home", apps.getHomeHandler().appKey);
        assertTrue(apps.hasResource(app("home", null)));
    }
}
