/*
 * Loads "list" handlers from the content server's XML and JSON feeds and checks two things: the
 * parsed TableHandler (title, header style, rows and their handlers) and the RecyclerView rows
 * with their position, date, thumbnail and alt-text indicators. Tapping a row must start the next
 * activity or a VIEW intent. In a row, Android-specific tags override the generic ones without
 * leaking into the next row. An empty feed shows the empty view. A feed that answers 401 sends one
 * AuthProvider event, and retrying sends another.
 */
package com.lanmetra.thechurchapp.handlers;

import static com.lanmetra.thechurchapp.handlers.ContentScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.auth.AuthProvider;

import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.onenewman.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** "list": a table feed (XML or JSON) shown as rows with their indicators and header. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    @Before
    public void setUp() throws Exception {
        ContentScreens.setUp();
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Returns null for a view that is missing or not visible, so an assertNull covers hidden
        // indicators too.
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void xmlListShowsRowsWithPositionDateAndImageIndicatorsUnderItsBanner() {
        TableHandler list = handler("list", "list.xml");
        Activity activity = open(list);

        // The list handler shows its rows in a GridFragment.
        assertTrue(list.getFragment() instanceof GridFragment);
        assertEquals("Sermon series", list.tableTitle);
        assertEquals(Header.HeaderStyle.BANNER, list.header.getStyle());
        assertEquals(3, list.tableRows.size());
        assertEquals("Christmas Eve", list.tableRows.get(1).getName());
        assertNull("a row without a handler has no action", list.tableRows.get(2).getHandler());

        RecyclerView recycler = list(activity);
        assertEquals(Header.HeaderStyle.BANNER, list.getHeaderStyle());
        View banner = recycler.findViewById(R.id.table_banner);
        // Only the shape is checked: the banner's layout width exceeds its height.
        assertTrue("a wide banner", banner.getLayoutParams().width > banner.getLayoutParams().height);
        List<View> rows = rows(recycler);
        assertEquals("Advent", text(rows.get(0), R.id.row_name));
        // The first row shows its position, "1".
        assertEquals("1", text(rows.get(0), R.id.row_position));
        // A dated row shows its month in upper case and its day of the month: DEC and 24 here.
        assertEquals("DEC", text(rows.get(1), R.id.row_month));
        assertEquals("24", text(rows.get(1), R.id.row_dayOfMonth));
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.row_thumbnail).getVisibility());
        // The third row shows a thumbnail instead of a position.
        assertNull(text(rows.get(2), R.id.row_position));
    }

    @Test
    public void jsonListShowsFeaturedHeaderAndATappedRowOpensItsHandler() {
        TableHandler list = handler("list", "list.json");
        Activity activity = open(list);

        assertEquals(Header.HeaderStyle.FEATURED, list.getHeaderStyle());
        assertEquals("Good Friday", list.tableRows.get(0).getName());
        // The JSON row's date is parsed into a value, not left null.
        assertNotNull(list.tableRows.get(0).getDate());
        List<View> rows = rows(list(activity));
        // The row's alt text is read from row_alt.
        assertEquals("Service at noon", text(rows.get(0), R.id.row_alt));

        View cell = cell(rows.get(0));
        // The cell's tag carries the TableRow that the click acts on.
        assertTrue(cell.getTag() instanceof TableRow);
        cell.performClick();
        // getNextStartedActivity returns the intent that the click started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aTappedExternalRowSendsAViewIntentForItsUrl() {
        Activity activity = open(handler("list", "list.json"));

        // The third row of list.json opens its URL outside the app.
        cell(rows(list(activity)).get(2)).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://church.example/", String.valueOf(next.getData()));
    }

    @Test
    public void androidSpecificHandlerAndLinkWinAndRowsKeepNoStateOfTheRowBefore() throws Exception {
        // The feed is parsed straight from a string, with no server or activity, and the rows are
        // read as soon as parse returns.
        TableHandler list = new TableHandler();
        list.getParser().parse("<data><table>"
                + "<row><handlerandroid>pdf</handlerandroid><handler>list</handler><link>https://church.example/a.json</link>"
                + "<linkandroid>https://church.example/a.pdf</linkandroid><name>A</name><nameandroid>A for Android</nameandroid><title>A title</title></row>"
                + "<row><title>B</title></row></table></data>", list);

        // nameandroid wins over name, handlerandroid over handler, and linkandroid over link, so
        // row A becomes a pdf handler on the .pdf link.
        assertEquals("A for Android", list.tableRows.get(0).getName());
        assertEquals("pdf", list.tableRows.get(0).getHandler().getHandlerName());
        assertEquals("https://church.example/a.pdf", list.tableRows.get(0).getHandler().getFeedSource());
        // Row B has only a title, which becomes its name, and it has no handler: nothing from row
        // A is carried over.
        assertEquals("B", list.tableRows.get(1).getName());
        assertNull(list.tableRows.get(1).getHandler());
    }

    @Test
    public void emptyFeedShowsTheEmptyState() {
        TableHandler list = handler("list", "empty.json");
        Activity activity = open(list);

        assertTrue(list.tableRows.isEmpty());
        // With no rows, the list_empty view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void aFeedThatAnswers401AsksForSignInOnceAndTryAgainAsksAgain() {
        List<Intent> finished = new ArrayList<>();
        // Every AuthProvider event is recorded. The receiver is registered before open so that the
        // event from the first load is caught.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { finished.add(intent); }
        }, new IntentFilter(AuthProvider.EVENT_ACTION));
        // This feed path on the content server answers 401.
        TableHandler list = (TableHandler) NavigationHandler.CreateHandler("list", server().baseUrl() + "/v2/feeds/YOUR_APP_KEY/members/list");
        Activity activity = open(list);

        assertEquals(1, finished.size());
        // The event reports failure: success is false; true is used only as the fallback when the
        // extra is missing.
        assertFalse(finished.get(0).getBooleanExtra("success", true));
        TextView title = activity.findViewById(R.id.error_title);
        // The error screen uses the auth error title.
        assertEquals(context().getString(R.string.error_auth_title), title.getText().toString());
        // The error button loads the feed again, which sends a second event once the load ends.
        activity.findViewById(R.id.error_button).performClick();
        awaitLoaded(list);
        assertEquals(2, finished.size());
    }
}
