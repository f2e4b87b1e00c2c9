package com.lanmetra.thechurchapp.testing;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The app probes only https links, and the content server stand-in speaks plain HTTP on 127.0.0.1:
 * https URLs of 127.0.0.1 are opened as http there; https to any other host fails, so no test
 * leaves this machine.
 */
public final class LoopbackHttps {
    private static boolean installed;

    public static synchronized void install() {
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call, so repeated installs must return here.
        if (installed) return;
        // Returning null for any other protocol leaves it to the JDK's built-in handler.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!"127.0.0.1".equals(u.getHost())) throw new IOException("no network: " + u);
                return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
            }
        });
        installed = true;
    }
}
