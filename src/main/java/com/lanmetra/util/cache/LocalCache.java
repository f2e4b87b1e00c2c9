/*
 * Keeps downloaded bytes and their ETags as files named after cache keys in a feeds folder under
 * the cache directory. It reads them back as bytes, text or a bitmap scaled to a width, and
 * reports their count and size for debugging. An ETag lives in its own file under the key plus
 * ".etag"; store writes or deletes that file along with the data.
 */
package com.lanmetra.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Copies of feeds and images by cache key, in the app's cache folder ("feeds"), each with the
 * ETag it came with. They serve the app offline and answer a 304.
 */
public final class LocalCache {
    private LocalCache() {}

    private static File dir() {
        Context context = TheChurchApp.getAppContext();
        File dir = new File(context.getCacheDir(), "feeds");
        // Called on every access, so the folder comes back if the system has cleared the cache
        // directory.
        dir.mkdirs();
        return dir;
    }

    private static File file(String key) {
        // Characters other than letters, digits, dot, underscore and dash become underscores; the
        // hash prefix keeps apart keys that then read alike, such as "a/b" and "a?b".
        return new File(dir(), Integer.toHexString(key.hashCode()) + "_" + key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** The kept copy, or null. */
    public static byte[] getCachedFile(String cacheKey) {
        if (cacheKey == null) return null;
        File f = file(cacheKey);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static String getCachedEtag(String cacheKey) {
        byte[] etag = cacheKey != null ? getCachedFile(cacheKey + ".etag") : null;
        return etag != null ? new String(etag, StandardCharsets.UTF_8) : null;
    }

    /** Keeps the data (and its ETag, when there is one) under the key. */
    public static synchronized void store(String cacheKey, byte[] data, String etag) {
        if (cacheKey == null || data == null) return;
        write(file(cacheKey), data);
        File etagFile = file(cacheKey + ".etag");
        // Without a new ETag the old one is deleted, so a later request does not offer a validator
        // that belongs to older data.
        if (etag != null) write(etagFile, etag.getBytes(StandardCharsets.UTF_8)); else etagFile.delete();
    }

    private static void write(File f, byte[] data) {
        // Writing to a side file and then renaming it means a reader sees either the old copy or
        // the whole new one; a failed write leaves the old copy.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        tmp.renameTo(f);
    }

    /** The kept image scaled to the width (keeping its proportions), or null. */
    public static Bitmap getCachedBitmap(String cacheKey, int width) {
        byte[] data = getCachedFile(cacheKey);
        Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        if (bitmap == null || width <= 0 || bitmap.getWidth() == width) return bitmap;
        // The height follows the width's scale: a 400×300 image asked for at width 200 gets height
        // 150, and it is at least 1.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void debugAppendCacheData(List<Pair<String, String>> params) {
        File[] files = dir().listFiles();
        long bytes = 0;
        int count = 0;
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".etag")) continue;
                bytes += f.length();
                count++;
            }
        }
        params.add(Pair.create("local cache", count + " files, " + bytes + " bytes"));
    }
}
