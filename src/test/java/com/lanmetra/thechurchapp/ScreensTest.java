/*
 * Drives the app's start path end to end under Robolectric against the served feed content.
 * SplashActivity finishes and starts MainActivity, whose tabs, toolbar colour, side menu, handler
 * screens, error view and kebab menu are then checked. DebugActivity, ErrorActivity,
 * AppUtilityActivity and the background-restart rule are tested on their own. Before each test,
 * putApp serves one setup under two keys: YOUR_APP_KEY, which the splash path loads, and SCREENS.
 * It also serves six tabs whose list feeds are all served except Broken's, and a side menu with a
 * list row and a sub-app row. started builds whatever the previous activity started, startApp
 * waits until the first tab has data, and openFromSideMenu lays the drawer list out by hand so a
 * row can be clicked.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.api.ContentServerTest;
import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.appMenu.AppMenuController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Jobs of the start path: Splash → Main with its tabs, side menu, handler screens, error and debug screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ContentServerTest {
    /**
     * A format for a list feed: the first %s is its title, and the second names its one row. For
     * example, "Events" gives the title Events and the row "Events row". The theme draws it with a
     * white primary.
     */
    private static final String LIST = "{\"title\": \"%s\", \"displayOptions\": {\"palettes\": {\"theme\": {\"primary\": \"#FFFFFFFF\","
            + " \"primaryAccent\": \"#FF000000\", \"block\": \"#FFEEEEEE\", \"blockAccent\": \"#FF222222\"}}}, \"items\": [{\"title\": \"%s row\"}]}";

    @Before
    public void putApp() throws Exception {
        // The setup carries structure_url and app_menu_url, a white theme primary, and a topBar
        // primary of #FF1E3A5F. The start test expects that topBar colour as the toolbar's
        // background.
        String setup = "{\"title\": \"Screens\", \"constants\": {\"structure_url\": \"https://feeds.example/v2/structure/SCREENS\","
                + " \"app_menu_url\": \"https://feeds.example/v2/menu/SCREENS\"}, "
                + "\"displayOptions\": {\"palettes\": {"
                + "\"theme\": {\"primary\": \"#FFFFFFFF\", \"primaryAccent\": \"#FF000000\"},"
                + "\"topBar\": {\"primary\": \"#FF1E3A5F\", \"primaryAccent\": \"#FFFFFFFF\"}}}}";
        put("/v2/setup/YOUR_APP_KEY", setup);
        // The same setup is served under both keys, so the splash path and an app opened as
        // SCREENS see the same structure and menu.
        put("/v2/setup/SCREENS", setup);
        StringBuilder tabs = new StringBuilder();
        // The structure lists six tabs. The start test expects only five of them in the bottom
        // bar.
        for (String tab : new String[]{"Home", "Events", "Broken", "Four", "Five", "Six"}) {
            // Each tab after the first is preceded by a comma, which gives a valid JSON array of
            // tab items.
            tabs.append(tabs.length() == 0 ? "" : ",").append("{\"title\": \"").append(tab).append("\", \"icon\": \"blank\", \"actions\": ")
                    .append("[{\"handler\": \"list\", \"url\": \"https://feeds.example/v2/feeds/").append(tab).append("\"}]}");
            // Broken's feed is never served, so its tab's load fails.
            // aFailedLoadShowsTheErrorViewAndRetryLoadsAgain relies on that.
            if (!tab.equals("Broken")) put("/v2/feeds/" + tab, String.format(LIST, tab, tab));
        }
        put("/v2/structure/SCREENS", "{\"items\": [" + tabs + "]}");
        // The side menu has two rows. "About us" opens the served Events list, and "Youth group"
        // opens the sub-app YOUTH.
        put("/v2/menu/SCREENS", "{\"items\": [{\"title\": \"About us\", \"actions\": [{\"handler\": \"list\", \"url\": \""
                + server.baseUrl() + "/v2/feeds/Events\"}]}, {\"title\": \"Youth group\", \"actions\": [{\"handler\": \"app\", \"appkey\": \"YOUTH\"}]}]}");
    }

    /** The side menu's stack of tapped rows is static: left filled, it reaches the next class's screens. */
    @After
    public void clearTheSideMenuStack() {
        AppMenuController.clearNavigationStack();
    }

    private Activity next(Activity from) {
        return started(from).get();
    }

    /** The activity the last one started, created, started and resumed. */
    private ActivityController<? extends Activity> started(Activity from) {
        // Pops the start intent recorded last. The assertion names the activity that started
        // nothing instead of failing later with a NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(from + " started nothing", intent);
        try {
            // asSubclass checks at run time that the named class is an Activity before Robolectric
            // builds it with the intent.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Application → Splash → Main, until the first tab has its content. */
    private MainActivity startApp() throws Exception {
        // Splash is built with no extras. It must be finishing right after setup, having started
        // MainActivity.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        MainActivity main = (MainActivity) next(splash);
        // Waits for both MainActivity's contentLoaded flag and data in the first tab's handler, so
        // tests start from a filled screen.
        await(() -> main.contentLoaded && tab(main, 0).hasData());
        return main;
    }

    private static NavigationHandler tab(MainActivity main, int index) {
        return main.getTabController().getTabItems().get(index).getNavigationHandler();
    }

    @Test
    public void startShowsTheStructuresTabsThemedAndLoadsTheFirst() throws Exception {
        MainActivity main = startApp();
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).getMenu();
        // Six tabs in the structure show as five menu items: Home first and Five last.
        assertEquals(5, tabs.size());
        assertEquals("Home", tabs.getItem(0).getTitle().toString());
        assertEquals("Five", tabs.getItem(4).getTitle().toString());
        assertNotNull(tabs.getItem(1).getIcon());
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // The toolbar's background comes from the setup's topBar palette, not from its theme.
        assertEquals(0xFF1E3A5F, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0, main.getTabController().getCurrentIndex());
        // The first tab is selected and its fragment is in the content state, not loading or
        // error.
        assertEquals(HandlerFragment.VIEW_STATE_CONTENT, tab(main, 0).getFragment().getViewState());
    }

    @Test
    public void anAppWithAnXmlStructureStartsWithItsTabs() throws Exception {
        // This setup gives only a structure_url, pointing at the XMLDEMO structure. The app must
        // start with that structure's two tabs, the second titled Events.
        put("/v2/setup/YOUR_APP_KEY", "{\"constants\": {\"structure_url\": \"https://feeds.example/v2/structure/XMLDEMO\"}}");
        MainActivity main = startApp();
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).getMenu();
        assertEquals(2, tabs.size());
        assertEquals("Events", tabs.getItem(1).getTitle().toString());
    }

    @Test
    public void selectingATabLoadsItsHandlerAndShowsItsFragment() throws Exception {
        MainActivity main = startApp();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        await(() -> tab(main, 1).hasData());
        assertEquals(1, main.getTabController().getCurrentIndex());
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        // The selected tab's fragment must have a view once its handler has data.
        assertNotNull(tab(main, 1).getFragment().getView());
    }

    @Test
    public void theSideMenuListsItsFeedAndATapOpensTheHandler() throws Exception {
        Activity opened = openFromSideMenu(startApp(), "About us").get();
        assertTrue(opened instanceof FragmentHostActivity);
        // The row opens a FragmentHostActivity whose handler is the list named in the menu action.
        assertEquals("list", ((FragmentHostActivity) opened).getNavigationHandler().getHandlerName());
    }

    /** Taps the side menu's row of that title and starts the screen it opens. */
    private ActivityController<? extends Activity> openFromSideMenu(MainActivity main, String title) throws Exception {
        RecyclerView list = main.findViewById(R.id.drawer_list);
        // The menu feed loads on its own schedule, so the test waits until the adapter exists and
        // has rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        // Opened and closed without animation, so no animation frames need to run.
        drawer.openDrawer(Gravity.START, false);
        // The list is measured and laid out at 600 by 1200 by hand, because a RecyclerView only
        // creates and binds its rows during layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        View row = findText(list, title);
        assertNotNull(row);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        drawer.closeDrawer(Gravity.START, false);
        return started(main);
    }

    @Test
    public void aSideMenuRowOpensItsScreenUnderItsTitle() throws Exception {
        Activity opened = openFromSideMenu(startApp(), "About us").get();
        await(((FragmentHostActivity) opened).getNavigationHandler()::hasData);
        // The title bar shows the menu row's title, "About us", not the Events feed's own title.
        assertEquals("About us", ((TextView) opened.findViewById(R.id.actionbar_title)).getText().toString());
    }

    @Test
    public void backFromASubAppMakesTheParentCurrentAgainAndItsSideMenuScreensTakeItsColours() throws Exception {
        MainActivity main = startApp();
        // The Youth group row opens another MainActivity, for the sub-app YOUTH.
        ActivityController<? extends Activity> youth = openFromSideMenu(main, "Youth group");
        await(() -> ((MainActivity) youth.get()).contentLoaded);
        youth.get().onBackPressed();
        // Back, then a full pause, stop and destroy, so the parent is current again before its
        // menu is used.
        youth.pause().stop().destroy();
        // The Events feed now has no palette of its own, so the colour checked below can only come
        // from the parent app.
        put("/v2/feeds/Events", "{\"items\": [{\"title\": \"In the app's palette\"}]}");
        FragmentHostActivity about = (FragmentHostActivity) openFromSideMenu(main, "About us").get();
        await(about.getNavigationHandler()::hasData);
        // The list's background is the parent setup's theme primary, #FFFFFFFF, because the
        // reserved feed has no palette.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) about.getNavigationHandler().getFragment().getView().getBackground()).getColor());
    }

    @Test
    public void aListIsDrawnOnItsPalettesPrimary() throws Exception {
        // The Home feed brings its own theme, with primary #FF1E3A5F, which must win over the app
        // theme's white for that list's background.
        put("/v2/feeds/Home", "{\"displayOptions\": {\"palettes\": {\"theme\": {\"primary\": \"#FF1E3A5F\","
                + " \"primaryAccent\": \"#FFFFFFFF\"}}}, \"items\": [{\"title\": \"Light on dark\"}]}");
        MainActivity main = startApp();
        assertEquals(0xFF1E3A5F, ((ColorDrawable) tab(main, 0).getFragment().getView().getBackground()).getColor());
    }

    @Test
    public void aHandlerThatIsNoTabOpensInFragmentHostActivityAndBackLeaves() throws Exception {
        startApp();
        // The handler is created by name and feed URL. Its getIntent targets FragmentHostActivity,
        // which shows the handler's fragment under the tag FragmentContent.
        NavigationHandler handler = NavigationHandler.CreateHandler("list", server.baseUrl() + "/v2/feeds/Events");
        ActivityController<FragmentHostActivity> host = Robolectric.buildActivity(FragmentHostActivity.class, handler.getIntent(RuntimeEnvironment.getApplication())).setup();
        NavigationHandler shown = host.get().getNavigationHandler();
        await(shown::hasData);
        assertEquals(shown.getFragment(), host.get().getSupportFragmentManager().findFragmentByTag("FragmentContent"));
        host.get().onBackPressed();
        // Back on a handler that is not a tab finishes the host.
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void aFailedLoadShowsTheErrorViewAndRetryLoadsAgain() throws Exception {
        MainActivity main = startApp();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(2);
        // Tab 2 is Broken, whose feed is not served, so its fragment ends in the error state with
        // the retry button shown.
        HandlerFragment broken = tab(main, 2).getFragment();
        await(() -> broken.getViewState() == HandlerFragment.VIEW_STATE_ERROR);
        View retry = broken.getView().findViewById(R.id.error_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Serves the feed before the click, so the retried load succeeds and the same fragment
        // object returns to the content state.
        put("/v2/feeds/Broken", String.format(LIST, "Broken", "Fixed"));
        retry.performClick();
        await(() -> tab(main, 2).hasData() && broken.getViewState() == HandlerFragment.VIEW_STATE_CONTENT);
    }

    @Test
    public void theKebabShowsItsFeedAndItsFavoritesItemAddsTheApp() throws Exception {
        put("/v2/setup/YOUR_APP_KEY", new String(java.nio.file.Files.readAllBytes(new java.io.File(content, "v2/setup/YOUR_APP_KEY.json").toPath()))); // the sample app: favorites on, a kebab feed
        FavoritesHandler favorites = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);
        favorites.refresh(); // the handlers outlive a test; its preferences don't
        MainActivity main = startApp();
        Menu kebab = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
        await(() -> kebab.findItem(1) != null); // the kebab's feed loads after the first tab's
        // The kebab's feed item with id 1 is titled Events.
        assertEquals("Events", kebab.findItem(1).getTitle().toString());
        assertTrue(kebab.findItem(R.id.menuitem_favorites_addremove).isVisible());
        kebab.performIdentifierAction(R.id.menuitem_favorites_addremove, 0);
        // Tapping the favorites item stores the current instance in the APPS favorites handler.
        assertTrue(favorites.hasResource(ApplicationInstance.getCurrentInstance()));
    }

    @Test
    public void errorActivityShowsItsExtras() {
        // The extras give string resource ids for the title and text, and ask for the default
        // retry action. The screen must show both strings and a visible retry button.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra(ErrorFragment.KEY_ERROR_TITLE_ID, R.string.error_content_is_unavailable)
                .putExtra(ErrorFragment.KEY_ERROR_TEXT_ID, R.string.error_try_again)
                .putExtra(ErrorFragment.KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION, true);
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals(error.getString(R.string.error_content_is_unavailable), ((TextView) error.findViewById(R.id.error_title)).getText().toString());
        assertEquals(error.getString(R.string.error_try_again), ((TextView) error.findViewById(R.id.error_text)).getText().toString());
        assertEquals(View.VISIBLE, error.findViewById(R.id.error_button).getVisibility());
    }

    @Test
    public void theDebugScreenListsTheInfoAndCopyPutsItOnTheClipboard() {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // The debug screen has one child view for each entry in FeedClient's debug info.
        assertEquals(FeedClient.getDebugInfo().size(), ((ViewGroup) debug.findViewById(R.id.debugContent)).getChildCount());
        // The copy button sits inside the first button grid. After ClipboardActivity starts, the
        // clipboard's first item must equal getDebugInfoString.
        debug.findViewById(R.id.debugOverlay_buttonGrid1).findViewById(R.id.debugCopy).performClick();
        Activity clipboard = next(debug);
        assertTrue(clipboard instanceof ClipboardActivity);
        ClipboardManager manager = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(FeedClient.getDebugInfoString(), manager.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void appUtilityOpensTheTypedAppAndAnEmptyCodeLoadsNothing() throws Exception {
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        EditText input = utility.findViewById(R.id.utility_input);
        // The code is typed in lower case. The started MainActivity receives "SCREENS", so the
        // input is upper-cased before use.
        input.setText("screens");
        utility.findViewById(R.id.utility_submit).performClick();
        MainActivity demo = (MainActivity) next(utility);
        assertEquals("SCREENS", demo.getIntent().getStringExtra("appKey"));
        await(() -> demo.contentLoaded);
        assertEquals("SCREENS", ApplicationInstance.getCurrentInstance().getAppKey());

        input.setText("");
        utility.findViewById(R.id.utility_submit).performClick();
        MainActivity none = (MainActivity) next(utility);
        // Drains the main looper, so any load the empty code started would have had its chance to
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(none.contentLoaded);
        // The empty code loads nothing, and the current instance stays the SCREENS app loaded
        // before.
        assertEquals("SCREENS", ApplicationInstance.getCurrentInstance().getAppKey());
    }

    @Test
    public void moreThanTwelveHoursInTheBackgroundRestartsTheAppAShortAbsenceDoesNot() throws Exception {
        // backgroundTimestamp is a private static field, so it is set by reflection with a null
        // target.
        Field stopped = TheChurchApp.class.getDeclaredField("backgroundTimestamp");
        stopped.setAccessible(true);
        ActivityController<DebugActivity> screen = Robolectric.buildActivity(DebugActivity.class).setup();
        screen.pause().stop();
        // Sets the background time to 60 seconds ago. Clearing the recorded starts means any
        // restart would come from screen.start alone, and none happens.
        stopped.setLong(null, System.currentTimeMillis() - 60 * 1000L);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screen.start();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        screen.pause().stop();
        // 13 hours ago, which is 46,800,000 ms, is past the twelve hours in the test's name. The
        // next start must launch SplashActivity.
        stopped.setLong(null, System.currentTimeMillis() - 13 * 60 * 60 * 1000L);
        screen.start();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    private static View findText(View v, String text) {
        // A depth-first search that returns the first TextView whose text matches, or null.
        // contentEquals compares the characters, so styled text still matches a plain string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
