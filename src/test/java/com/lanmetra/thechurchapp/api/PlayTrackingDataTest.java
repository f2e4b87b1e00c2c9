/*
 * Loads the app, then builds PlayTrackingData from JSON with segmentLength 300000 and an empty
 * segmentLog. It posts one play event and three positions. With 300000 per segment, positions 1000
 * and 2000 both lie in segment 0 and 301000 lies in segment 1, so only two position posts are
 * expected.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmetra.stubs.ContentServer;

import org.junit.Test;
import java.util.ArrayList;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: play tracking posts the play's events and, once per segment, its position. */
@RunWith(RobolectricTestRunner.class)
public class PlayTrackingDataTest extends ContentServerTest {

    private List<String> bodiesAt(String path) {
        List<String> bodies = new ArrayList<>();
        for (ContentServer.Upload u : server.uploads()) if (u.path.equals(path)) bodies.add(u.body);
        return bodies;
    }

    @Test
    public void postsEventsAndNewSegments() throws Exception {
        AppLoadTest.Listener listener = new AppLoadTest.Listener();
        FeedClient.getInstance().loadApp("YOUR_APP_KEY", listener);
        await(() -> listener.events.contains("completed"));

        PlayTrackingData tracking = PlayTrackingData.fromJson("{\"playId\":\"p1\",\"segmentLength\":300000,\"segmentLog\":[]}");
        tracking.trackEvent(PlayTrackingData.EVENT_PLAY, 1000);
        tracking.trackPlayPosition(1000);
        tracking.trackPlayPosition(2000);
        tracking.trackPlayPosition(301000);
        // Three uploads are awaited (one event, two positions). The 200 ms sleep then gives any
        // extra, unexpected post time to arrive and be counted.
        await(() -> server.uploads().size() >= 3);
        Thread.sleep(200);

        // The event body must match exactly, including the space before "position".
        assertEquals(List.of("{\"playId\":\"p1\",\"event\":\"play\", \"position\":1000}"), bodiesAt("/v2/callback/YOUR_APP_KEY/play/event"));
        List<String> positions = bodiesAt("/v2/callback/YOUR_APP_KEY/play/position");
        assertEquals(2, positions.size());
        // Either position post may carry [0,1], because the two posts can reach the server in
        // either order.
        assertTrue(positions.toString(), positions.get(0).contains("\"segmentLog\":[0,1]") || positions.get(1).contains("\"segmentLog\":[0,1]"));
    }
}
