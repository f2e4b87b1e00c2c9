/*
 * Holds the playback tests and the helpers the other media tests import. wav builds a playable
 * file, and item wraps a URL in a PlaylistItem with one source. runUntil advances time until a
 * condition holds, and bindService clears the controller and registers MediaPlaybackService's
 * binder with the application. Most tests hand items to PlaylistHandler.loadData and wait until
 * PlaybackController is Started with a full duration. They then drive the controller and check its
 * state, saved playlist, tracking posts, notification, session and audio focus. PlaybackController
 * is a static singleton, so each test clears it in setUp and resets and releases it in tearDown.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Playback of a playlist on the real ExoPlayer, from PlaylistHandler through PlaybackController and its service. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so the background test can send the start intent to the same service instance whose
     * binder was registered.
     */
    private ServiceController<MediaPlaybackService> serviceController;

    /** A 61 s, 8 kHz mono mu-law WAV (no decoder under Robolectric, so the player's clock runs it). */
    public static File wav(File dir, String name) throws IOException {
        // At 8000 one-byte samples per second, 0x77F10 = 491280 bytes last 491280 / 8000 ≈ 61.4 s,
        // which is why callers wait for a duration above 60000 ms.
        int dataSize = 0x77F10;
        // 44 bytes is a RIFF/WAVE header with a 16-byte fmt chunk ahead of the data chunk.
        byte[] wav = new byte[44 + dataSize];
        // WAV header fields are little-endian.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + data); fmt gives format 7, one channel,
        // 8000 Hz, byte rate 8000, block align 1 and 8 bits per sample, followed by the data
        // chunk's size.
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 7)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(dataSize);
        // Every sample gets the same byte, from offset 44 to the end.
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 0x7F);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        return file;
    }

    public static PlaylistItem item(String title, URL url, String format) {
        // subtitle is fixed, and sapId is the title, which the tracking test finds in the posted
        // body.
        PlaylistItem item = new PlaylistItem();
        item.title = title;
        item.subtitle = "Pastor";
        item.media = new MediaSet();
        // One source of the given format; callers can add more to item.media, as the audio/video
        // switch test does.
        MediaSet.MediaItem media = item.media.CreateMediaItem();
        media.url = url;
        media.formatString = format;
        media.sapId = title;
        item.media.add(media);
        return item;
    }

    /** Lets the player's thread and the main looper run, with the clock moving, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 rounds of 10 ms of looper time plus 2 ms of real sleep: about 30 s of
        // simulated time and at least 6 s of wall time before giving up; the sleep gives the
        // player's own thread real time to run between rounds.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        // Checked once more after the loop, so a timeout fails with a message rather than passing.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Drops, unreleased, a player that another test of the shared sandbox left behind: its threads' clock is gone. */
    public static void forgetLeftOverPlayer() throws Exception {
        // Sets the private static field instance to null by reflection without releasing the old
        // player, so its threads are left as they are; a rename of the field makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field instance = PlaybackController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        serviceController = bindService();
    }

    /** A fresh player's setup: no left-over player, an app instance, and the playback service to bind. */
    public static ServiceController<MediaPlaybackService> bindService() throws Exception {
        forgetLeftOverPlayer();
        // A new ApplicationInstance for each test; its constants are what the tracking test edits
        // to set callback_url.
        ApplicationInstance.setCurrentInstance(new ApplicationInstance("test"));
        // create runs onCreate only, without a start command.
        ServiceController<MediaPlaybackService> serviceController = Robolectric.buildService(MediaPlaybackService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // The binder from onBind is registered for the service's component, so a bindService call
        // for MediaPlaybackService connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                serviceController.get().onBind(null));
        return serviceController;
    }

    /** The player is a singleton that outlives a test in the shared sandbox: each test that makes it releases it. */
    @After
    public void tearDown() {
        PlaybackController.getInstance().reset();
        PlaybackController.releaseInstance();
    }

    private PlaybackController playThroughHandler(boolean video, PlaylistItem... items) throws Exception {
        PlaylistHandler handler = new PlaylistHandler();
        handler.playlist = new ArrayList<>(java.util.Arrays.asList(items));
        // requestsVideo is set before loadData so the first load already picks the source kind;
        // loadData starts playback directly, without an activity.
        handler.requestsVideo = video;
        handler.loadData();
        PlaybackController pc = PlaybackController.getInstance();
        // Waiting for a duration over 60000 ms as well as Started makes sure the full file is
        // known before any seek to 30 s or more.
        runUntil(() -> pc.getState() == PlaybackState.Started && pc.getDuration() > 60000);
        return pc;
    }

    @Test
    public void playsPlaylistWithItsControls() throws Exception {
        File dir = folder.getRoot();
        PlaybackController pc = playThroughHandler(false, item("One", wav(dir, "one.wav").toURI().toURL(), "mp3"),
                item("Two", wav(dir, "two.wav").toURI().toURL(), "mp3"));
        assertEquals("One", pc.getCurrentItem().title);
        assertTrue(pc.canSeek());

        // The first toggle pauses at once, checked without waiting; resuming is waited for.
        pc.togglePlayPause();
        assertEquals(PlaybackState.Paused, pc.getState());
        pc.togglePlayPause();
        runUntil(() -> pc.isPlaying());

        // Seek to 30 s, then fastForward must reach at least 45 s and rewind must bring the
        // position back under 45 s; each wait also asks for Started, since the state may leave
        // Started while seeking.
        pc.seekTo(30000);
        runUntil(() -> pc.getState() == PlaybackState.Started && pc.getPosition() >= 30000);
        pc.fastForward();
        runUntil(() -> pc.getState() == PlaybackState.Started && pc.getPosition() >= 45000);
        pc.rewind();
        runUntil(() -> pc.getState() == PlaybackState.Started && pc.getPosition() < 45000);

        // The speed is set on the player's parameters at once, without waiting.
        pc.setPlaybackSpeed(1.5f);
        assertEquals(1.5f, pc.getPlayer().getPlaybackParameters().speed, 0.001f);

        pc.playNext();
        runUntil(() -> pc.getState() == PlaybackState.Started);
        assertEquals("Two", pc.getCurrentItem().title);
        pc.playPrevious();
        runUntil(() -> pc.getState() == PlaybackState.Started);
        assertEquals("One", pc.getCurrentItem().title);

        // One cycle from the starting repeat mode gives REPEAT_ALL.
        pc.cycleRepeatMode();
        assertEquals(PlaybackController.RepeatMode.REPEAT_ALL, pc.getRepeatMode());
        pc.setShuffle(true);
        assertTrue(pc.isShuffle());
    }

    /** Shuffle turned on a second time, on the second track, still plays each track once in a pass. */
    @Test
    public void shuffleTurnedOnAgainPlaysEachTrackOnce() throws Exception {
        File dir = folder.getRoot();
        PlaybackController pc = playThroughHandler(false, item("One", wav(dir, "one.wav").toURI().toURL(), "mp3"),
                item("Two", wav(dir, "two.wav").toURI().toURL(), "mp3"), item("Three", wav(dir, "three.wav").toURI().toURL(), "mp3"));
        // On the second track, shuffle goes on, off and on again before the pass is counted.
        pc.selectItem(1);
        pc.setShuffle(true);
        pc.setShuffle(false);
        pc.setShuffle(true);
        java.util.Set<String> played = new java.util.HashSet<>();
        // playNext runs in the loop's update, after each read, so the three reads cover the
        // current track and two later ones; a set of three titles means no track came twice.
        for (int i = 0; i < 3; i++, pc.playNext()) {
            runUntil(() -> pc.getState() == PlaybackState.Started);
            played.add(pc.getCurrentItem().title);
        }
        assertEquals(3, played.size());
    }

    @Test
    public void savesAndRestoresPlaylistAndPosition() throws Exception {
        File dir = folder.getRoot();
        PlaybackController pc = playThroughHandler(false, item("One", wav(dir, "one.wav").toURI().toURL(), "mp3"),
                item("Two", wav(dir, "two.wav").toURI().toURL(), "mp3"));
        // The saved state to check is track index 1 at 20 s or more.
        pc.selectItem(1);
        runUntil(() -> pc.getState() == PlaybackState.Started);
        pc.seekTo(20000);
        runUntil(() -> pc.getState() == PlaybackState.Started && pc.getPosition() >= 20000);
        PlaybackController.pausePlayback();
        // Releasing drops the instance, so the next getInstance builds a new controller that must
        // restore the saved index, playlist and position.
        PlaybackController.releaseInstance();

        PlaybackController restored = PlaybackController.getInstance();
        assertEquals(1, restored.getSavedTrackIndex());
        assertEquals("Two", restored.getSavedPlaylist().get(1).title);
        // getSavedState gives the item as saved, with its last played position.
        PlaylistItem saved = restored.getSavedPlaylist().get(1).getSavedState();
        assertTrue(saved.lastPlayedPosition >= 20000);
    }

    /** The player reports a play (item, then position segment) to the setup's callback_url, and a pause as an event. */
    @Test
    public void playerPostsPlayTrackingToTheCallbackUrl() throws Exception {
        // The server serves the temp folder and records each upload's path and body.
        com.lanmetra.stubs.ContentServer server = new com.lanmetra.stubs.ContentServer(folder.getRoot()).start(0);
        try {
            // callback_url is set before playback starts, so the tracking posts go to the local
            // server.
            ApplicationInstance.getCurrentInstance().getConstants().put("callback_url", server.baseUrl() + "/callback/");
            PlaybackController pc = playThroughHandler(false, item("One", wav(folder.getRoot(), "one.wav").toURI().toURL(), "mp3"));
            java.util.Map<String, String> posts = new java.util.concurrent.ConcurrentHashMap<>();
            // Pulls everything the server has recorded into posts, with a later body for a path
            // replacing an earlier one, then checks for the path.
            java.util.function.Predicate<String> posted = path -> {
                server.uploads().forEach(u -> posts.put(u.path, u.body));
                return posts.containsKey(path);
            };
            runUntil(() -> posted.test("/callback/play/track") && posted.test("/callback/play/position"));
            // The track post carries sapid One, set by item() from the title; the message shows
            // the body if the check fails.
            assertTrue(posts.get("/callback/play/track"), posts.get("/callback/play/track").contains("\"sapid\":\"One\""));
            // The first position post logs segment 0.
            assertTrue(posts.get("/callback/play/position").contains("\"segmentLog\":[0]"));

            // Pausing through the controller produces an event post naming the pause.
            pc.togglePlayPause();
            runUntil(() -> posted.test("/callback/play/event"));
            assertTrue(posts.get("/callback/play/event").contains("\"event\":\"pause\""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void badItemReachesTheErrorPath() throws Exception {
        File bad = folder.newFile("bad.mp3");
        // A file of text instead of audio, under an mp3 name and format.
        java.nio.file.Files.write(bad.toPath(), "not audio".getBytes());
        PlaylistHandler handler = new PlaylistHandler();
        handler.playlist = new ArrayList<>(java.util.Collections.singletonList(item("Bad", bad.toURI().toURL(), "mp3")));
        handler.loadData();
        PlaybackController pc = PlaybackController.getInstance();
        // The test waits for the controller to report too many errors, then expects the Error
        // state and a toast.
        runUntil(() -> pc.tooManyErrors());
        assertEquals(PlaybackState.Error, pc.getState());
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void playsInTheBackgroundWithNotificationSessionAndMediaButtons() throws Exception {
        File dir = folder.getRoot();
        PlaybackController pc = playThroughHandler(false, item("One", wav(dir, "one.wav").toURI().toURL(), "mp3"));
        Context context = RuntimeEnvironment.getApplication();
        // Starting playback started MediaPlaybackService; Robolectric only records the intent, so
        // the test delivers it through the service controller to the instance whose binder was
        // registered.
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), started.getComponent().getClassName());
        MediaPlaybackService service = serviceController.withIntent(started).startCommand(0, 1).get();
        // updateNotification posts work, so the looper is idled before the foreground notification
        // is read.
        pc.updateNotification();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("One", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification carries the player's session, which reports it playing.
        assertEquals(pc.getMediaSessionToken().getToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING,
                new MediaControllerCompat(context, pc.getMediaSessionToken()).getPlaybackState().getState());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Playback requested audio focus.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        // A media-button intent carrying a play/pause key down, handed straight to the receiver;
        // the first call pauses at once, and the second resumes and is waited for.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        new MediaIntentReceiver().onReceive(context, button);
        assertEquals(PlaybackState.Paused, pc.getState());
        new MediaIntentReceiver().onReceive(context, button);
        runUntil(() -> pc.isPlaying());

        // Becoming noisy, as when headphones are unplugged, pauses playback; idling lets the
        // registered receiver run.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Paused, pc.getState());

        // Stopping the player abandons audio focus.
        pc.stopPlayer();
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
