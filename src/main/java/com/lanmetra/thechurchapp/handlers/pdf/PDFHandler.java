package com.lanmetra.thechurchapp.handlers.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.FileUtil;

/**
 * This handler allows the user to view PDF documents delivered to the app through the API
 */
public class PDFHandler extends NavigationHandler {
    private static final String TAG = "PDFHandler";
    public static final String JSON_VALUE = "pdf";

    protected PDFFragment fragment = null;

    public static final String TEMP_FILENAME = "download.pdf";

    // This Handler is used to handle messages from the download thread
    protected Handler messageHandler;


    public PDFHandler() {
        type = HandlerType.PDF;
        Log.i(TAG, "Creating PDF handler");

        // Callback for passing along download failed/complete messages
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case R.id.FILE_DOWNLOAD_COMPLETE: {
                        Log.i(TAG, "Got download complete message");
                        // The fragment is null when getFragment was not called before the download
                        // finished, or after resetFragment; then there is no screen to update.
                        if (fragment != null) {
                            fragment.initializeContent();
                        }
                        break;
                    }
                    case R.id.FILE_DOWNLOAD_FAILED: {
                        if (fragment != null) {
                            fragment.showError();
                        }
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                }
            }
        };  // end Callback

        Log.i(TAG, "Message handler created");
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new PDFFragment(this);
        }
        return fragment;
    }

    @Override
    public boolean loadData(final String url) {
        if (url == null) {
            return false;
        }

        Log.i(TAG, "Loading data from " + url);

        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetch a copy of the PDF so we can create an intent to handle it.
                Log.i(TAG, "Beginning download");
                // Every PDF goes to the same TEMP_FILENAME, so concurrent loads overwrite each
                // other's file.
                if (FileUtil.downloadFile(url, TEMP_FILENAME, null)) {
                    // If the download was successful, tell the main thread so the fragment can show its launch button
                    Log.i(TAG, "Download complete");
                    messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_COMPLETE);
                } else {
                    Log.i(TAG, "Download failed");
                    messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_FAILED);
                }
            }   // end run()
        });

        downloadThread.start();
        return true;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
