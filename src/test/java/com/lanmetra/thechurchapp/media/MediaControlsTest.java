/*
 * Drives MediaActivity under Robolectric the way the app reaches it: a PlaylistHandler, or a
 * handler built from a feed link, navigates, and the next started intent builds the activity. The
 * test then waits until the shared PlaybackController reports Started. Each test taps one control
 * and reads the bottom sheet the tap opened from the latest dialog. It then checks the
 * controller's player (speed, current item, played source) or the visibility of a view. Setup
 * binds the playback service through MediaPlaybackTest's helper, and teardown resets and releases
 * the controller singleton so the next test builds its own player.
 */
package com.lanmetra.thechurchapp.media;

import static com.lanmetra.thechurchapp.media.MediaPlaybackTest.item;
import static com.lanmetra.thechurchapp.media.MediaPlaybackTest.runUntil;
import static com.lanmetra.thechurchapp.media.MediaPlaybackTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** MediaActivity's own controls, tapped on the screen that PlaylistHandler opens for a playlist. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest {
    /**
     * Holds the generated WAV and HLS files for one test; JUnit deletes it afterwards, so a media
     * URL never outlives its test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Drops any controller left by an earlier test and registers the service binder before an
        // activity tries to bind to it.
        MediaPlaybackTest.bindService();
    }

    @After
    public void tearDown() {
        // Reset runs on the live instance first, then the instance is released, so nothing of this
        // test's playback reaches the next one.
        PlaybackController.getInstance().reset();
        PlaybackController.releaseInstance();
    }

    /** Navigates to the playlist as the app does: the handler's intent opens MediaActivity, which plays it. */
    private Activity open(PlaylistItem... items) throws Exception {
        // The handler's playlist is a new mutable list of the given items, in order; the first
        // item is the one expected to play.
        PlaylistHandler handler = new PlaylistHandler();
        handler.playlist = new ArrayList<>(Arrays.asList(items));
        return open(handler);
    }

    /**
     * navigate only records a started intent on the application, and getNextStartedActivity hands
     * that intent to buildActivity, so the activity sees exactly the extras the handler wrote;
     * setup runs create, start and resume, and visible attaches the window so clicks and dialogs
     * work.
     */
    private Activity open(NavigationHandler handler) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        handler.navigate(app);
        Activity activity = Robolectric.buildActivity(MediaActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().visible().get();
        // The handler only asks for playback, and loading happens on the player's thread, so
        // runUntil advances time until Started and fails the test after its 3000 rounds.
        runUntil(() -> PlaybackController.getInstance().getState() == PlaybackState.Started);
        return activity;
    }

    private static View tap(View view) {
        // performClick returns false when the view has no click listener, so the assertion catches
        // a control that lost its handler; idling afterwards lets posted work, such as showing a
        // sheet, run before the caller looks for it.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static View sheetView(int id) {
        // Sheets are dialogs, so their views live in the most recently shown dialog, not in the
        // activity; the result is null if that dialog has no view with the id.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private URL media(String name) throws Exception {
        // Writes a fresh 61 s WAV under the test folder and returns it as a file: URL the player
        // can open.
        return wav(folder.getRoot(), name).toURI().toURL();
    }

    @Test
    public void aPlaylistFeedPlaysOnTheScreenThatOpensForIt() throws Exception {
        // start(0) takes a free port and baseUrl reflects it, so the feed link is built only after
        // the server has started; files come from stubs/content.
        ContentServer server = new ContentServer(new File("stubs/content")).start(0);
        try {
            Activity activity = open(NavigationHandler.CreateHandler("audio", server.baseUrl() + "/v2/feeds/YOUR_APP_KEY/sermons"));
            assertEquals("Welcome", PlaybackController.getInstance().getCurrentItem().title);
            assertFalse("the screen stays while the feed loads", activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void speedSheetSetsThePlayersSpeed() throws Exception {
        Activity activity = open(item("One", media("one.wav"), "mp3"));
        tap(activity.findViewById(R.id.media_playback_speed));
        SeekBar seek = (SeekBar) sheetView(R.id.seek);
        // The press lands at the far right of the track, inside the right padding, so the bar
        // takes its maximum, which the assertion expects to be 2.0x.
        float x = seek.getWidth() - seek.getPaddingRight();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point with no move between them set the progress from the
        // touch position alone.
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals(2.0f, PlaybackController.getInstance().getPlayer().getPlaybackParameters().speed, 0.001f);
    }

    /** One drag of the slider from 1.0x to 1.5x through the sheet's window, a frame laid out between moves. */
    @Test
    public void oneDragOfTheSpeedSliderReachesItsSpeed() throws Exception {
        Activity activity = open(item("One", media("one.wav"), "mp3"));
        tap(activity.findViewById(R.id.media_playback_speed));
        // A second of idle lets posted layout, and any show animation, finish before the bar's
        // size and window position are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        SeekBar seek = (SeekBar) sheetView(R.id.seek);
        int[] at = new int[2];
        seek.getLocationInWindow(at);
        // Read against the assertions, position 15 gives 2.0x and position 5 gives 1.0x, so each
        // step is 0.1x and ten steps give 1.5x.
        float step = (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 15f;
        // Coordinates are relative to the window because the events enter through the dialog's
        // decor view and are routed down to the bar; y is the bar's vertical middle.
        float x0 = at[0] + seek.getPaddingLeft() + 5 * step, y = at[1] + seek.getHeight() / 2f;
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Ten moves of half a step each, 16 ms apart (about one frame), carry the finger from x0
        // to x0 + 5 step; idling between moves lets work posted by a speed change run in the
        // middle of the drag.
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x0 + i * step / 2, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        // The up lands exactly on the 1.5x point, five steps from where the drag began.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x0 + 5 * step, y, 0));
        assertEquals(1.5f, PlaybackController.getInstance().getPlayer().getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void playlistSheetListsTheItemsAndPlaysThePickedOne() throws Exception {
        Activity activity = open(item("One", media("one.wav"), "mp3"), item("Two", media("two.wav"), "mp3"));
        tap(activity.findViewById(R.id.media_playlist_button));
        ListView list = (ListView) sheetView(android.R.id.list);
        // Both rows are laid-out children, so child indexes match list positions here.
        assertEquals(2, list.getChildCount());
        assertEquals("Two", ((TextView) list.getChildAt(1).findViewById(R.id.row_track_title)).getText().toString());
        // Position 1 and id 1 go to the list's item click listener as a tap on the second row
        // would.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Switching items takes the controller through other states, so the test waits for Started
        // again before reading the current item.
        runUntil(() -> PlaybackController.getInstance().getState() == PlaybackState.Started);
        assertEquals("Two", PlaybackController.getInstance().getCurrentItem().title);
    }

    @Test
    public void captionsControlShowsAndHidesTheCaptions() throws Exception {
        File dir = folder.getRoot();
        // A master playlist with one subtitle rendition marked default and auto-select, and one
        // audio variant that uses it; both point at single-segment media playlists.
        write(dir, "talk.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"cc\",NAME=\"English\",LANGUAGE=\"en\","
                + "DEFAULT=YES,AUTOSELECT=YES,URI=\"cc.m3u8\"\n#EXT-X-STREAM-INF:BANDWIDTH=128000,SUBTITLES=\"cc\"\naudio.m3u8\n");
        write(dir, "audio.m3u8", segments("audio.mp3"));
        write(dir, "cc.m3u8", segments("cc.vtt"));
        // One cue spanning the first nine seconds, so there is caption text while playback is at
        // its start.
        write(dir, "cc.vtt", "WEBVTT\n\n00:00.000 --> 00:09.000\nIn the beginning\n");
        // 383 blocks of 417 bytes, each starting with the same four bytes and otherwise zero, make
        // up the audio segment's data.
        byte[] frames = new byte[417 * 383];
        for (int i = 0; i < frames.length; i += 417) {
            System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4}, 0, frames, i, 4);
        }
        Files.write(new File(dir, "audio.mp3").toPath(), frames);
        Activity activity = open(item("Talk", new File(dir, "talk.m3u8").toURI().toURL(), "m3u8"));
        View captions = activity.findViewById(R.id.exo_subtitles);
        // Captions start hidden even though the subtitle rendition is marked default; only the
        // menu item shows them.
        assertEquals(View.GONE, captions.getVisibility());

        // The same menu item toggles: the first tap shows the captions and the second hides them,
        // with the view fetched from the latest dialog before each tap.
        tap(activity.findViewById(R.id.media_action_menu_button));
        tap(sheetView(R.id.menuitem_closedcaption));
        assertEquals(View.VISIBLE, captions.getVisibility());
        tap(sheetView(R.id.menuitem_closedcaption));
        assertEquals(View.GONE, captions.getVisibility());
    }

    private static String segments(String name) {
        // A VOD media playlist with one 10 s segment and an end tag, so the stream has a fixed
        // length and is not reloaded as a live playlist.
        return "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:10.0,\n" + name + "\n#EXT-X-ENDLIST\n";
    }

    private static void write(File dir, String name, String text) throws Exception {
        // getBytes uses the platform charset; every text written here is ASCII, so the bytes are
        // the same under any default.
        Files.write(new File(dir, name).toPath(), text.getBytes());
    }

    @Test
    public void audioVideoSwitchPlaysTheItemsOtherSource() throws Exception {
        PlaylistItem talk = item("Talk", media("talk.wav"), "mp3");
        // A second source on the same item, in mp4 format; the item starts on its mp3 source, as
        // requestsVideo being false confirms.
        MediaSet.MediaItem video = talk.media.CreateMediaItem();
        video.url = media("talk-video.wav");
        video.formatString = "mp4";
        talk.media.add(video);
        Activity activity = open(talk);
        assertFalse(PlaybackController.getInstance().requestsVideo);

        tap(activity.findViewById(R.id.media_action_menu_button));
        tap(sheetView(R.id.menuitem_audiovideoswitch));
        // The switch reloads the item, so the test waits for Started before checking that the
        // player's current URI is the video source's URL.
        runUntil(() -> PlaybackController.getInstance().getState() == PlaybackState.Started);
        assertTrue(PlaybackController.getInstance().requestsVideo);
        assertEquals(video.url.toString(), PlaybackController.getInstance().getPlayer().getCurrentMediaItem()
                .localConfiguration.uri.toString());
    }
}
