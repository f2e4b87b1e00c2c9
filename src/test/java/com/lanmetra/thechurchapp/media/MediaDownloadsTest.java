package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.PlaybackState;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        PlaybackController.getInstance().reset();
        PlaybackController.releaseInstance();
    }

    @Test
    public void downloadsThroughTheLibraryAndPlaysTheLocalFile() throws Exception {
        MediaPlaybackTest.forgetLeftOverPlayer();
        com.lanmetra.util.ApplicationInstance.setCurrentInstance(new com.lanmetra.util.ApplicationInstance("test"));
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class),
                org.robolectric.Robolectric.setupService(MediaPlaybackService.class).onBind(null));
        MediaPlaybackTest.wav(folder.getRoot(), "sermon.wav");
        ContentServer server = new ContentServer(folder.getRoot()).start(0);
        try {
            PlaylistItem item = MediaPlaybackTest.item("Sermon", new URL(server.baseUrl() + "/sermon.wav"), "mp3");
            PlaylistLibrary.downloadItem(item);
            assertEquals(1, PlaylistLibrary.getItems().size());
            MediaPlaybackTest.runUntil(() -> item.isDownloadComplete());
            assertEquals(new File(folder.getRoot(), "sermon.wav").length(), new File(item.downloadedFilePath).length());

            PlaybackController pc = PlaybackController.getInstance();
            pc.playWhenReady = true;
            pc.loadPlaylist(new ArrayList<>(PlaylistLibrary.getItems()), 0, false);
            MediaPlaybackTest.runUntil(() -> pc.getState() == PlaybackState.Started && pc.getDuration() > 60000);

            PlaylistLibrary.deleteItem(item, false);
            assertTrue(PlaylistLibrary.getItems().isEmpty());
            assertEquals(PlaybackState.Idle, pc.getState());
        } finally {
            server.stop();
        }
    }
}
