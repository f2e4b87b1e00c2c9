package com.lanmetra.util.http;

import com.lanmetra.util.network.HttpRequest;

/**
 * Asks a URL for its status and headers (HEAD) and hands them to the callback (on the main thread).
 */
public class HttpFetchTask {
    private final DownloadCallback callback;

    public HttpFetchTask(DownloadCallback callback) {
        this.callback = callback;
    }

    public void execute(String url) {
        HttpRequest request = new HttpRequest();
        // A HEAD response has no body, so only statusCode and headers carry the answer.
        request.method = "HEAD";
        new AsyncHttpDownloader(callback).download(url, null, request);
    }
}
