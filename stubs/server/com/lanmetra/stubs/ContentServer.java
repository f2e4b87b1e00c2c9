package com.lanmetra.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the app's content server (https://feeds.example/...), which can't be had here. It
 * serves an app's feeds from the files of a folder on 127.0.0.1, and writes its own address in
 * place of https://feeds.example in what it serves. The app is pointed at it with the system
 * property thechurchapp.feeds (its baseUrl()).
 * <ul>
 * <li>GET and HEAD of /a/b give the file a/b (or a/b.json, a/b.xml) with an ETag; a request whose
 * If-None-Match holds that ETag gets 304. A missing file gives 404.</li>
 * <li>A path listed in the folder's redirects.properties ("/s/abc = sap://...") answers 302 with
 * that Location (a short URL).</li>
 * <li>POST and PUT keep their body under the path (GET reads it back); DELETE removes what was
 * kept. Every upload is also listed by uploads(), and every request by requests().</li>
 * <li>Under a folder holding a file ".token", requests without "Authorization: Bearer" and that
 * token get 401.</li>
 * </ul>
 * Run it alone with: java com.lanmetra.stubs.ContentServer CONTENT_DIR [PORT]
 */
public final class ContentServer {
    public static final String REAL_BASE = "https://feeds.example";

    /** One received upload. */
    public static final class Upload {
        public final String method, path, body;
        /** Request headers, names in any case. */
        public final Map<String, List<String>> headers;

        Upload(String method, String path, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
        }
    }

    private final File root;
    private final Map<String, byte[]> kept = new HashMap<>();
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public ContentServer(File contentDir) {
        this.root = contentDir;
    }

    public ContentServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Upload> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** Every request received, in order: "METHOD /path" or "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (query != null ? "?" + query : ""));
            Headers out = ex.getResponseHeaders();

            String token = requiredToken(path);
            if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, null);
                return;
            }

            if (method.equals("POST") || method.equals("PUT") || method.equals("DELETE")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (kept) {
                    if (method.equals("DELETE")) kept.remove(path); else kept.put(path, body);
                }
                Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                headers.putAll(ex.getRequestHeaders());
                uploads.add(new Upload(method, path, new String(body, StandardCharsets.UTF_8), headers));
                send(ex, method.equals("DELETE") ? 204 : 200, null);
                return;
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, null);
                return;
            }

            String location = redirects().getProperty(query != null ? path + "?" + query : path, redirects().getProperty(path));
            if (location != null) {
                out.set("Location", location.replace(REAL_BASE, baseUrl()));
                send(ex, 302, null);
                return;
            }

            byte[] content;
            synchronized (kept) {
                content = kept.get(path);
            }
            String type = "application/json";
            if (content == null) {
                File file = find(path);
                if (file == null) {
                    send(ex, 404, null);
                    return;
                }
                content = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".xml")) type = "text/xml";
            }
            content = new String(content, StandardCharsets.ISO_8859_1).replace(REAL_BASE, baseUrl()).getBytes(StandardCharsets.ISO_8859_1);
            String etag = "\"" + sha1(content) + "\"";
            out.set("ETag", etag);
            out.set("Cache-Control", "no-cache");
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                send(ex, 304, null);
                return;
            }
            out.set("Content-Type", type + "; charset=utf-8");
            send(ex, 200, method.equals("HEAD") ? null : content);
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0 && !head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private File find(String path) {
        String rel = path.replaceFirst("^/+", "");
        if (rel.contains("..")) return null;
        for (String suffix : new String[]{"", ".json", ".xml"}) {
            File f = new File(root, rel + suffix);
            if (f.isFile() && !f.getName().startsWith(".")) return f;
        }
        return null;
    }

    private String requiredToken(String path) throws IOException {
        File dir = new File(root, path.replaceFirst("^/+", "")).getParentFile();
        for (; dir != null && dir.getPath().startsWith(root.getPath()); dir = dir.getParentFile()) {
            File tokenFile = new File(dir, ".token");
            if (tokenFile.isFile()) return new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8).trim();
        }
        return null;
    }

    private Properties redirects() throws IOException {
        Properties p = new Properties();
        File f = new File(root, "redirects.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        ContentServer s = new ContentServer(new File(args.length > 0 ? args[0] : "stubs/content"))
                .start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.baseUrl());
    }
}
