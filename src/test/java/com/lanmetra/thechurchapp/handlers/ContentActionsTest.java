/*
 * Checks that CommonHandler.CreateHandler, given a one-action JSON array, builds the class that
 * matches the handler name. Content kinds map to their content handler classes, and "browser" and
 * "notes" map to navigation handlers. It also checks that a ContentHandler keeps its value and
 * subclass through a Parcel.
 */
package com.lanmetra.thechurchapp.handlers;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Parcel;

import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ItemContentHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteContentHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Content actions resolve by kind; navigation names win over the content names they contain. */
@RunWith(RobolectricTestRunner.class)
public class ContentActionsTest {
    private static CommonHandler action(String name) {
        // Every action shares one URL, so only the handler name changes which class is made.
        return CommonHandler.CreateHandler("[{\"handler\": \"" + name + "\", \"url\": \"https://church.example/c\"}]");
    }

    @Test
    public void contentKindsResolveAndNavigationNamesComeFirst() {
        assertEquals(ItemContentHandler.class, action("item").getClass());
        assertEquals(NoteContentHandler.class, action("note").getClass());
        assertEquals(CarouselContentHandler.class, action("carousel").getClass());
        assertEquals(ShowcaseContentHandler.class, action("showcase").getClass());
        assertEquals(BrowserContentHandler.class, action("browserContent").getClass());
        // "browser" is contained in "browserContent", and "note" in "notes". Each full name still
        // gets its own class, so the navigation names are not read as content kinds.
        assertEquals(BrowserHandler.class, action("browser").getClass());
        assertEquals(NoteHandler.class, action("notes").getClass());
        // ContentHandler.CreateHandler returns null for a name it does not know.
        assertNull(ContentHandler.CreateHandler("unknown", Uri.parse("https://church.example/c")));
    }

    @Test
    public void contentHandlerSurvivesAParcel() {
        ContentHandler carousel = ContentHandler.CreateHandler("carousel", Uri.parse("https://church.example/c"));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(carousel, 0);
        // The read must start where the write began, so the position is rewound first.
        parcel.setDataPosition(0);
        // The class loader is passed so that the stored parcelable class can be found when it is
        // read back.
        ContentHandler read = parcel.readParcelable(ContentHandler.class.getClassLoader());
        parcel.recycle();
        // The read value equals the original, and the subclass is restored.
        assertEquals(carousel, read);
        assertTrue(read instanceof CarouselContentHandler);
    }
}
