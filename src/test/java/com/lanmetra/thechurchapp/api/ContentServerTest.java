package com.lanmetra.thechurchapp.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.util.ServiceRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Base of the tests that run the app's own code against the content server stand-in, with the
 * sample content copied to a temporary folder.
 */
public abstract class ContentServerTest {
    /**
     * TemporaryFolder deletes its contents after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected ContentServer server;
    protected File content;

    @Before
    public void startServer() throws IOException {
        // Each test gets its own copy, so files a test writes (put, images, token files) never
        // reach another test.
        content = folder.newFolder("content");
        Path from = new File("stubs/content").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = content.toPath().resolve(from.relativize(p).toString());
                // Files.walk visits a directory before its contents, so the target directory
                // exists before anything is copied into it.
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 takes any free port. baseUrl() reports the port that was chosen.
        server = new ContentServer(content).start(0);
        // Set before anything loads, so feed requests in this test reach this server.
        System.setProperty("thechurchapp.feeds", server.baseUrl());
        // A fresh registry, so nothing registered by an earlier test's load carries over.
        ServiceRegistry.instance = new ServiceRegistry();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("thechurchapp.feeds");
    }

    /** Runs the main looper until the condition holds (the downloads run on other threads). */
    protected static void await(Callable<Boolean> done) throws Exception {
        // Ten seconds for the whole wait, not for each check.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the work posted to the main thread. Callbacks that land there would never fire
            // without it.
            shadowOf(Looper.getMainLooper()).idle();
            // Leaves time for the worker threads between checks.
            Thread.sleep(5);
        }
    }

    /** Puts a document on the server (it serves it back at that path). */
    protected void put(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request and waits until the server has stored the
        // body.
        c.getResponseCode();
        c.disconnect();
    }
}
