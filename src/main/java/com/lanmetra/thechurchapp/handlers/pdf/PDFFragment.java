/*
 * Shows a screen for a PDF that PDFHandler downloads on a background thread. When the handler's
 * main-thread message reports completion, initializeContent hides the progress view and reveals a
 * launch button. Pressing the button builds a FileProvider content URI for the downloaded file and
 * asks another app to view it. If no app can, it shows a toast and closes the activity.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FileUtil;

import java.io.File;

public class PDFFragment extends HandlerFragment {
    private static final String TAG = "PDFActivity";
    public static final String MIME_TYPE_PDF = "application/pdf";
    private View.OnClickListener createPdfButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get reference to PDF file
                File pdfDir = FileUtil.getExternalFilesDirectory();
                PDFHandler handler = (PDFHandler) PDFFragment.this.handler;
                // The name matches the file name PDFHandler passes to FileUtil.downloadFile, so
                // this points at the copy the download thread saved.
                File pdfFile = new File(pdfDir, PDFHandler.TEMP_FILENAME);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The read-grant flag lets the receiving viewer open the content URI, which it
                // could not read on its own.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                // The authority must equal the one declared for the FileProvider, or getUriForFile
                // throws IllegalArgumentException.
                String authority = String.format("%s.provider", "com.lanmetra.thechurchapp.onenewman");
                Uri pdfUri = FileProvider.getUriForFile(getActivity(), authority, pdfFile);
                intent.setDataAndType(pdfUri, MIME_TYPE_PDF);

                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    AppUtil.showContextToast(getActivity(), getString(R.string.error_cannot_handle_pdf));
                    Log.e(TAG, ex.toString(), ex);
                    getActivity().finish();
                }
            }
        };
    }

    public PDFFragment() {  }

    /**
     * Lint flags fragments whose constructors take arguments, because the framework re-creates
     * fragments through the no-argument constructor above, which passes no handler.
     */
    @SuppressLint("ValidFragment")
    public PDFFragment(PDFHandler handler) {
        super(handler);
    }
    
    @Override
    public int getLayoutResourceId() {
        return R.layout.pdf;
    }
    
    @Override
    public void initializeContent() {
        setTitle(handler.getTitle() != null ? handler.getTitle() : handler.getFeedUri().toString());
        // This can be called from the download-complete message before the view exists; in that
        // case the button is not set up here.
        if (getView() != null) {
            View progressBar = getView().findViewById(R.id.pdf_downloading);
            progressBar.setVisibility(View.GONE);

            Button pdfButton = (Button)getView().findViewById(R.id.pdf_launch);
            pdfButton.setVisibility(View.VISIBLE);
            pdfButton.setOnClickListener(createPdfButtonListener());
            
            showContent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        root.setBackgroundColor(Color.parseColor("#ffD9D9D9"));
        return root;
    }
    
}
