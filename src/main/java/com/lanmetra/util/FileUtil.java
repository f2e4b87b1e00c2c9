package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileUtil {

    private static boolean externalStorageWritable = false;

    /**
     * The bytes are gathered first and decoded as UTF-8 once, so a multibyte character split
     * across a 4096-byte boundary stays whole.
     */
    public static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;

        while ((len = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }

        return bytes.toString("UTF-8");
    }

    /*
      moves a file from src to targetDir, then returns new path (or null if failed).
     */
    public static String moveFileToDir(String src, String targetDir) {
        File f = new File(src);
        // Destination keeps the source file name under targetDir.
        String dest = String.format("%s/%s", targetDir, f.getName());

        try {
            File destDir = new File(targetDir);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dest)) {
                // copy data to the new file
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }

                out.flush();
            }

            // delete the original file
            f.delete();
        } catch (Exception ignored) {
            return null;
        }

        return dest;
    }

    public static void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalStorageWritable = false;
        } else {
            externalStorageWritable = false;
        }
    }

    public static void deleteFileIfExists(String filePath) {
        if (fileExists(filePath)) {
            File f = new File(filePath);
            f.delete();
        }
    }

    /**
     * Result: boolean that will be true if the download is successful
     */
    private static boolean downloadToStream(String urlString, FileOutputStream fileStream, ProgressBar progressBar) {
        // The caller hands the file stream's ownership here, so it is closed on failure as well.
        try (fileStream) {
            URL url = new URL(urlString);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            try (InputStream inputStream = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int bufferLength;

                // Stops on a read of zero bytes as well as end of stream; the progress bar is never
                // updated.
                while ((bufferLength = inputStream.read(buffer)) > 0 ) {
                    fileStream.write(buffer, 0, bufferLength);
                }
            }
        }
        catch (IOException exc) {
            Log.e("FileUtil", exc.toString(), exc);
            return false;
        }

        return true;
    }

    public static boolean downloadFile(String urlString, String fileName, ProgressBar progressBar) {
        // update external storage availability
        updateExternalStorageState();

        if (!externalStorageWritable) {
            Log.w("FileUtil", "Could not save file, external storage is not writable");
            return false;
        }

        File target = getExternalFilesDirectory();
        target.mkdirs();

        if (!target.exists()) {
            Log.w("FileUtil", target.toString() + " does not exist");
            return false;
        }

        File f = new File(target, fileName);

        try {
            // Creates the file if missing; an existing file is overwritten by the output stream.
            f.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(f);

            return downloadToStream(urlString, outputStream, progressBar);
        } catch (IOException exc) {
            Log.e("FileUtil", "[creating file in external storage] " + exc.toString(), exc);
            return false;
        }
    }

    /**
     * convenience method to get the TheChurchApp asset manager. we could call, TheChurchApp.getAppContext().getAssets(), but this is
     * much shorter and readable in code.
     * @return TheChurchApp asset manager
     */
    public static AssetManager getAssetManager() {
        return TheChurchApp.getAppContext().getAssets();
    }

    public static boolean fileExists(String filePath) {
        return ((filePath != null) && new File(filePath).isFile());
    }

    public static File getExternalFilesDirectory() {
        final Context context = TheChurchApp.getAppContext();

        // May be null when external storage is unavailable.
        return context.getExternalFilesDir(null);
    }

    public static String readAsset(String assetPath) {
        AssetManager assets = getAssetManager();
        String contents = null;

        try (InputStream stream = assets.open(assetPath)) {
            contents = readStream(stream);
        }
        catch (IOException exc) {
            Log.e("FileUtil", exc.toString());
        }

        return contents;
    }

    public static String getFileExtension(String filename) {
        if (filename == null) {
            return null;
        }

        String extension = "";

        int lastDot = filename.lastIndexOf(".");

        // if no extension found, return ""

        if (lastDot < 0) {
            return extension;
        }

        // split the part after the last dot on non word characters. the first split is the extension

        String pieces[] = filename.substring(lastDot+1, filename.length()).split("\\W");
        extension = pieces != null ? pieces[0].toLowerCase() : extension;

        return extension;
    }

    public static long getFileSize(String fileName) {
        if (fileName == null) {
            return 0;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return 0;
        }
        return file.length();
    }

    public static boolean isFileAvailable(String filename) {
        // Falls back to a network check when no local file exists.
        return fileExists(filename) || NetworkUtils.exists(filename);
    }
}
