/*
 * Checks the PDF screen from download to viewer. A served file is downloaded and a launch button
 * appears; clicking it starts an ACTION_VIEW intent for a content URI under the app's provider
 * authority, with read permission granted. A missing file puts the fragment into its error view
 * state. A download whose result arrives when no screen was shown must be handled on the main
 * looper without failing.
 */
package com.lanmetra.thechurchapp.handlers;

import static com.lanmetra.thechurchapp.handlers.ContentScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.onenewman.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** "pdf": downloads the file and offers it to a viewer through the app's FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class PdfScreenTest {
    @Before
    public void setUp() throws Exception {
        ContentScreens.setUp();
        // Every test here sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void downloadedPdfIsOfferedThroughTheFileProvider() {
        PDFHandler pdf = handler("pdf", "order.pdf");
        Activity activity = show(pdf);
        View launch = activity.findViewById(R.id.pdf_launch);
        // The launch button only turns visible once the download has finished.
        await(() -> launch.getVisibility() == View.VISIBLE);

        launch.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.lanmetra.thechurchapp.onenewman.provider", view.getData().getAuthority());
        // Without the read grant the viewing app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadShowsTheError() {
        PDFHandler pdf = handler("pdf", "missing.pdf");
        show(pdf);
        HandlerFragment fragment = pdf.getFragment();
        await(() -> fragment.getViewState() == HandlerFragment.VIEW_STATE_ERROR);
    }

    @Test
    public void aDownloadEndingWithNoScreenIsDropped() throws Exception {
        PDFHandler pdf = handler("pdf", "order.pdf");
        // Runs whatever the handler's creation posted, so the looper is idle before the download
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Loads directly without show(), so no screen or fragment exists when the result comes
        // back.
        pdf.loadData(pdf.getFeedSource());
        // the download's message waits on the main looper (awaiting would run it unseen)
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10))
            assertTrue("the download's message", System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle(); // it finds no screen to update
    }
}
