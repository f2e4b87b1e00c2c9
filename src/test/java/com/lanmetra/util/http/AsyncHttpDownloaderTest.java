/*
 * Runs AsyncHttpDownloader against the content server that ContentServerTest provides. recorder
 * turns each callback into one line of text, and fetch starts one download with redirects off,
 * waits for the next line and returns it. The tests cover a short URL handed to onRedirect rather
 * than followed, a HEAD with no body, and a cached GET that becomes 304 until
 * RequestCache.invalidate clears it.
 */
package com.lanmetra.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanmetra.thechurchapp.api.ContentServerTest;
import com.lanmetra.util.network.DownloadCallback;
import com.lanmetra.util.network.HttpRequest;
import com.lanmetra.util.network.RequestCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The downloader's branches: redirects left to the caller, HEAD, and an invalidated URL asked afresh. */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpDownloaderTest extends ContentServerTest {
    private final List<String> results = new ArrayList<>();

    private final DownloadCallback recorder = new DownloadCallback() {
        @Override
        public void onResponse(byte[] data, int status, Map<String, String> headers, boolean cached, boolean stale) {
            // Line format is "status length content-type", with "-" for no body; for example, a
            // HEAD gives "200 - application/json; charset=utf-8".
            results.add(status + " " + (data == null ? "-" : data.length) + " " + headers.get("content-type"));
        }

        @Override
        public void onNotModified(byte[] data, Map<String, String> headers) { results.add("304 " + data.length); }

        @Override
        public void onRedirect(String location) { results.add("redirect " + location); }
    };

    private String fetch(String path, String method, String cacheKey) throws Exception {
        HttpRequest request = new HttpRequest();
        request.method = method;
        request.followRedirects = false;
        request.cacheKey = cacheKey;
        // The next line added after this index belongs to this request, because fetch waits for it
        // before another download starts.
        int before = results.size();
        new AsyncHttpDownloader(recorder).download(server.baseUrl() + path, null, request);
        await(() -> results.size() > before);
        return results.get(before);
    }

    @Test
    public void shortUrlsRedirectAndHeadHasNoBody() throws Exception {
        assertEquals("redirect sap://handler?handler=list&url=" + server.baseUrl() + "/v2/feeds/YOUR_APP_KEY/news", fetch("/s/news", "HEAD", null));
        assertEquals("200 - application/json; charset=utf-8", fetch("/v2/feeds/YOUR_APP_KEY/news", "HEAD", null));
    }

    @Test
    public void anInvalidatedUrlIsAskedWithoutItsETag() throws Exception {
        String first = fetch("/v2/feeds/YOUR_APP_KEY/news", "GET", "news");
        // Field 1 is the body length, so the second reply only has to match the first in size. The
        // third is expected to come back through onNotModified.
        assertEquals(first.split(" ")[1], fetch("/v2/feeds/YOUR_APP_KEY/news", "GET", "news").split(" ")[1]);
        assertEquals("304", fetch("/v2/feeds/YOUR_APP_KEY/news", "GET", "news").split(" ")[0]);
        RequestCache.invalidate(server.baseUrl() + "/v2/feeds/YOUR_APP_KEY/news");
        // Once invalidated, the request goes out without its ETag, so the whole line matches the
        // first full response instead of a 304.
        assertEquals(first, fetch("/v2/feeds/YOUR_APP_KEY/news", "GET", "news"));
    }
}
