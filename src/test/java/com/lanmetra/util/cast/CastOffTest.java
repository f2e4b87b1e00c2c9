package com.lanmetra.util.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.PopupMenu;

import com.lanmetra.thechurchapp.media.PlaybackController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without Google Play services (as here) the app's own check keeps Cast off, and playback stays local. */
@RunWith(RobolectricTestRunner.class)
public class CastOffTest {
    @Test
    public void castStaysOffAndPlaybackIsLocal() {
        // This is false before and after initialize, because Play services are absent.
        assertFalse(CastManager.isCastAvailable());
        CastManager.initialize();
        Menu menu = new PopupMenu(RuntimeEnvironment.getApplication(), null).getMenu();
        CastManager.addCastButton(menu, RuntimeEnvironment.getApplication());
        // No Cast button is added, so the menu stays empty.
        assertEquals(0, menu.size());
        assertFalse(CastManager.isCasting());
        // The local player is still ready with Cast off.
        assertTrue(PlaybackController.getInstance().isReady());
    }

    /** A session resumed with no suspension before it (the app started again while casting) reports the connection. */
    @Test
    public void aResumedSessionReportsTheConnection() {
        // This is an array so the anonymous listener can write to it.
        boolean[] connected = {false};
        new CastSessionListener(new CastPlaybackListener() {
            public void onPlaybackStateChanged(int playerState, boolean stateChanged) {}
            public void onConnectionChanged(boolean isConnected) { connected[0] = isConnected; }
            public boolean isPlaying() { return false; }
            public void onPlay() {}
            public void onPause() {}
        }).onSessionResumed(null, false);
        assertTrue(connected[0]);
    }
}
