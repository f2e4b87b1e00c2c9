/*
 * Tests AppHandler's feed loading through App, a subclass that points at a given URL, uses the
 * cache key setup_demo, and counts FeedNotModified calls. A first load downloads the setup. A
 * second load of the same URL gets a 304 and reads the kept copy. A load with no URL reads the
 * kept copy at once. A missing feed and broken JSON both end in DOWNLOAD_FAILED.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler.DataState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Job: a handler loads its feed; the kept copy answers a 304; an error fails the load. */
@RunWith(RobolectricTestRunner.class)
public class FeedLoadTest extends ContentServerTest {

    static class App extends AppHandler {
        int notModified;

        App(String url) {
            feedUri = url != null ? Uri.parse(url) : null;
            // Every App shares this key, so a later instance finds the copy that an earlier one
            // kept.
            feedCacheKey = "setup_demo";
        }

        @Override
        public void FeedNotModified(String data, Map<String, String> headers) {
            // The count is taken before calling super, so the parent's handling of the kept copy
            // still runs.
            notModified++;
            super.FeedNotModified(data, headers);
        }
    }

    @Test
    public void loadsThenGetsNotModifiedThenReadsTheKeptCopy() throws Exception {
        String url = server.baseUrl() + "/v2/setup/YOUR_APP_KEY";
        App first = new App(url);
        assertTrue(first.loadData());
        // loadData returns true with the state still DOWNLOADING, so the download finishes off
        // this thread and the test has to await it.
        assertEquals(DataState.DOWNLOADING, first.dataState);
        await(() -> first.dataState == DataState.DOWNLOAD_COMPLETE);
        assertEquals("YOUR_APP_KEY", first.appKey);
        assertEquals(0, first.notModified);

        App second = new App(url);
        second.loadData();
        await(() -> second.dataState == DataState.DOWNLOAD_COMPLETE);
        // The second instance counts exactly one not-modified answer, and its appKey is still
        // filled in from the kept copy.
        assertEquals(1, second.notModified);
        assertEquals("YOUR_APP_KEY", second.appKey);

        App offline = new App(null);
        assertTrue(offline.loadData());
        // With no URL, the state is already DOWNLOAD_COMPLETE when loadData returns, so no await
        // is needed.
        assertEquals(DataState.DOWNLOAD_COMPLETE, offline.dataState);
        assertEquals("YOUR_APP_KEY", offline.appKey);
    }

    @Test
    public void aFailedFeedGivesFeedLoadError() throws Exception {
        App missing = new App(server.baseUrl() + "/v2/setup/NONE");
        missing.loadData();
        // The wait is for any state other than DOWNLOADING, so a wrong final state fails the
        // assertion rather than timing out.
        await(() -> missing.dataState != DataState.DOWNLOADING);
        assertEquals(DataState.DOWNLOAD_FAILED, missing.dataState);

        // The served body is cut off inside an array, so the request succeeds but the JSON cannot
        // be parsed.
        put("/v2/setup/BROKEN", "{\"appkey\": [");
        App broken = new App(server.baseUrl() + "/v2/setup/BROKEN");
        // Clearing the cache key takes this load off the shared setup_demo key.
        broken.feedCacheKey = null;
        broken.loadData();
        await(() -> broken.dataState != DataState.DOWNLOADING);
        assertEquals(DataState.DOWNLOAD_FAILED, broken.dataState);
    }
}
