/*
 * Exercises downloaded playlist items end to end. A local ContentServer serves WAV files from the
 * test's temporary folder, and PlaylistLibrary downloads them. The tests then play, reorder and
 * delete those items through the library directly or through the mediaDownloads screen's
 * RecyclerView. Rows are found by tag identity with the item after the window is laid out at a
 * fixed 1080×1920. PlaylistLibrary's item list is static, so setUp empties it, and tearDown stops
 * the server and resets and releases the controller singleton.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.PlaybackState;

import org.junit.Rule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A new server per test on a free port; it serves the temp folder and records uploads.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        MediaPlaybackTest.bindService();
        // The library's list outlives a test, so it is emptied first; the size and order
        // assertions count from zero.
        PlaylistLibrary.getItems().clear();
        // Serving the temp folder means a WAV written there becomes downloadable at baseUrl plus
        // its file name.
        server = new ContentServer(folder.getRoot()).start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        PlaybackController.getInstance().reset();
        PlaybackController.releaseInstance();
    }

    /** The item of that title (audio file "title.wav" on the server), downloaded through the library. */
    private PlaylistItem download(String title) throws Exception {
        // The file is written into the served folder before the request is made.
        MediaPlaybackTest.wav(folder.getRoot(), title + ".wav");
        // The URL points at the server, not at the disk, so the download goes over HTTP and ends
        // in a separate local copy.
        PlaylistItem item = MediaPlaybackTest.item(title, new URL(server.baseUrl() + "/" + title + ".wav"), "mp3");
        PlaylistLibrary.downloadItem(item);
        // Downloads finish in the background; runUntil polls completion and fails the test after
        // 3000 rounds.
        MediaPlaybackTest.runUntil(() -> item.isDownloadComplete());
        return item;
    }

    @Test
    public void downloadsThroughTheLibraryAndPlaysTheLocalFile() throws Exception {
        PlaylistItem item = download("sermon");
        assertEquals(1, PlaylistLibrary.getItems().size());
        // Equal lengths show the whole file arrived; the contents are not compared.
        assertEquals(new File(folder.getRoot(), "sermon.wav").length(), new File(item.downloadedFilePath).length());

        PlaybackController pc = PlaybackController.getInstance();
        // playWhenReady is set before loadPlaylist so the load goes on to Started; the library
        // list is copied into a new list for the controller.
        pc.playWhenReady = true;
        pc.loadPlaylist(new ArrayList<>(PlaylistLibrary.getItems()), 0, false);
        // A duration over 60000 ms shows the full 61 s local file was read.
        MediaPlaybackTest.runUntil(() -> pc.getState() == PlaybackState.Started && pc.getDuration() > 60000);

        // Deleting the playing item also stops the player: the state goes back to Idle, as
        // asserted just below.
        PlaylistLibrary.deleteItem(item, false);
        assertTrue(PlaylistLibrary.getItems().isEmpty());
        assertEquals(PlaybackState.Idle, pc.getState());
    }

    /** Lays out the window (the list's rows, the action mode's bar) and gives the view. */
    private static <T extends View> T laidOut(T view) {
        // Measures and lays out from the root at an exact 1080×1920 so the RecyclerView has a size
        // to fill with rows and the action mode bar gets bounds; idling afterwards runs the work
        // that layout posts.
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return view;
    }

    private static View row(RecyclerView list, PlaylistItem item) {
        // Laying out first makes the children reflect the adapter's current data.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Tags are compared by identity (==), so only the same PlaylistItem object matches;
            // the result is null when no row holds the item, which the tests use to confirm a
            // deletion.
            if (list.getChildAt(i).getTag() == item) return list.getChildAt(i);
        }
        return null;
    }

    private static View menuItem(View view, int id) {
        // A depth-first search of the view tree for the action bar button of that menu id,
        // returning the first match or null; only ActionMenuItemView counts, so an item moved into
        // an overflow menu is not found.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuItem(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the "mediaDownloads" screen as a tapped link would. */
    private static Activity openDownloads() {
        // The same factory a tapped link uses, with the link type and a null target; the activity
        // class and the intent both come from the handler.
        NavigationHandler handler = NavigationHandler.CreateHandler("mediaDownloads", (String) null);
        return Robolectric.buildActivity(handler.getTargetActivityClass().asSubclass(Activity.class),
                handler.getIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
    }

    /** The "mediaDownloads" screen lists the downloads; a tap plays one from its file, a drag moves it, the edit mode deletes it. */
    @Test
    public void downloadsScreenPlaysMovesAndDeletesItsItems() throws Exception {
        PlaylistItem one = download("One"), two = download("Two");
        Activity activity = openDownloads();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        assertEquals("One", ((TextView) row(list, one).findViewById(R.id.item_title)).getText().toString());
        // A tap on a row starts playback of that item.
        row(list, two).performClick();
        PlaybackController pc = PlaybackController.getInstance();
        MediaPlaybackTest.runUntil(() -> pc.getState() == PlaybackState.Started);
        assertEquals("Two", pc.getCurrentItem().title);
        // The player's URI is the downloaded file on disk, not the server URL.
        assertEquals(Uri.fromFile(new File(two.downloadedFilePath)), pc.getPlayer().getCurrentMediaItem().localConfiguration.uri);

        NowPlayingDownloadsAdapter adapter = (NowPlayingDownloadsAdapter) list.getAdapter();
        // onMove is called directly with Two's holder then One's, as a drag of Two over One would;
        // the library order follows, and the playing item stays Two.
        adapter.dragCallback.onMove(list, list.getChildViewHolder(row(list, two)), list.getChildViewHolder(row(list, one)));
        assertEquals(List.of(two, one), PlaylistLibrary.getItems());
        assertEquals("Two", pc.getCurrentItem().title);

        File oneFile = new File(one.downloadedFilePath);
        // A long press enters action mode; the delete button lives in the action mode's bar, so
        // the whole decor view is laid out and searched.
        row(list, one).performLongClick();
        assertTrue(adapter.isInActionMode());
        menuItem(laidOut(activity.getWindow().getDecorView()), R.id.menuitem_delete).performClick();
        assertEquals(List.of(two), PlaylistLibrary.getItems());
        assertEquals(null, row(list, one));
        // Deleting through the screen also removes the file on disk, and Two, which is playing, is
        // left untouched.
        assertFalse(oneFile.exists());
        assertEquals("Two", pc.getCurrentItem().title);
    }

    /** A row dragged by its gripper while a downloaded item plays moves below the next one, though a position tick comes under the drag. */
    @Test
    public void aRowDraggedByItsGripperWhileADownloadPlaysMoves() throws Exception {
        PlaylistItem one = download("One"), two = download("Two");
        Activity activity = openDownloads();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // One plays first, so the drag below happens while a download is playing and position
        // updates keep arriving.
        row(list, one).performClick();
        MediaPlaybackTest.runUntil(() -> PlaybackController.getInstance().getState() == PlaybackState.Started);
        // The long press puts the list into action mode, where the drag starts from the row's
        // item_action_menu_button.
        row(list, one).performLongClick();

        View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        row(list, one).findViewById(R.id.item_action_menu_button).getLocationInWindow(at);
        // 10 px inside the button's top-left corner; the row height turns row distances into
        // pixels.
        int x = at[0] + 10, y = at[1] + 10, height = row(list, one).getHeight();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of idle with the finger down lets playback post position updates while the
        // press is held, and lets any handling of the touch's start run.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Six moves of 0.3 row height each carry the finger 1.8 rows down, with a layout after
        // each move as a frame would run while the player keeps ticking.
        for (int step = 1; step <= 6; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, MotionEvent.ACTION_MOVE, x, y + step * height * 3 / 10, 0));
            laidOut(list);
        }
        // The up lands two row heights below the start, past the second row.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, y + height * 2, 0));
        assertEquals(List.of(two, one), PlaylistLibrary.getItems());
        // Besides the library order, the drawn rows must match: Two sits above One.
        assertTrue(row(list, two).getTop() < row(list, one).getTop());
    }

    /** A touch on a row that ends in a cancel (the list took it to scroll) leaves later library changes redrawing the rows. */
    @Test
    public void aRowTouchEndedByACancelLetsTheRowsRedraw() throws Exception {
        PlaylistItem one = download("One"), two = download("Two");
        Activity activity = openDownloads();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View row = row(list, one);
        // A down followed by a cancel, with no up, stands for the list taking the gesture to
        // scroll.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        // The delete goes through the library, not the screen, so the screen's rows must follow
        // the library's change on their own.
        PlaylistLibrary.deleteItem(one, false);
        assertEquals(null, row(list, one));
        assertEquals("Two", ((TextView) row(list, two).findViewById(R.id.item_title)).getText().toString());
    }

    /** A tap on a row while another item plays opens the player on the tapped item, playing. */
    @Test
    public void aRowTappedWhileAnotherPlaysPlaysOnThePlayerScreen() throws Exception {
        PlaylistItem one = download("One"), two = download("Two");
        PlaybackController pc = PlaybackController.getInstance();
        pc.playWhenReady = true;
        // One is already playing before the screen opens.
        pc.loadPlaylist(new ArrayList<>(List.of(one)), 0, false);
        MediaPlaybackTest.runUntil(() -> pc.getState() == PlaybackState.Started);
        Activity activity = openDownloads();

        // Tapping Two starts MediaActivity rather than switching tracks in place; building the
        // activity from the recorded intent lets it load Two, and the controller's state is what
        // is checked.
        row(activity.findViewById(R.id.recycler_view), two).performClick();
        Robolectric.buildActivity(MediaActivity.class, shadowOf(activity).getNextStartedActivity()).setup().visible();
        MediaPlaybackTest.runUntil(() -> pc.getState() == PlaybackState.Started);
        assertEquals("Two", pc.getCurrentItem().title);
    }
}
