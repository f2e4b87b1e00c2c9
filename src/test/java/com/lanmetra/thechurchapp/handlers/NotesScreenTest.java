/*
 * Drives the notes screen through its list rows to check multi-select deletion. Long presses put
 * the list adapter into action mode and select rows. Deleting the selection sends one DELETE
 * upload per note to the content server, and the adapter drops those rows. A second case checks
 * that a row whose handler was swapped for a list handler is still removed.
 */
package com.lanmetra.thechurchapp.handlers;

import static com.lanmetra.thechurchapp.handlers.ContentScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** "notes": the notes list; long presses select notes, whose deletion goes through the uploader. */
@RunWith(RobolectricTestRunner.class)
public class NotesScreenTest {
    @Before
    public void setUp() throws Exception {
        ContentScreens.setUp();
    }

    @Test
    public void selectedNotesAreDeletedThroughTheUploader() {
        NoteHandler notes = handler("notes", "notes.json");
        Activity activity = open(notes);
        RecyclerView recycler = list(activity);
        List<View> rows = rows(recycler);
        // notes.json gives three rows, so deleting two below should leave 3 - 2 = 1.
        assertEquals(3, rows.size());

        rows.get(0).performLongClick();
        rows.get(2).performLongClick();
        NoteListAdapter<?> adapter = (NoteListAdapter<?>) recycler.getAdapter();
        assertTrue("action mode", adapter.isInActionMode());
        assertEquals(2, adapter.countSelected());
        // Two clicks on an already selected row must leave the selection as it was, so the count
        // stays at 2.
        rows.get(2).performClick();
        rows.get(2).performClick();
        assertEquals(2, adapter.countSelected());

        // The server's upload log may already hold uploads from other tests, so only the entries
        // after this index are checked.
        int before = server().uploads().size();
        adapter.deleteSelectedNotes();
        await(() -> server().uploads().size() >= before + 2);
        List<String> deleted = new ArrayList<>();
        for (ContentServer.Upload upload : server().uploads().subList(before, server().uploads().size())) {
            assertEquals("DELETE", upload.method);
            deleted.add(upload.path);
        }
        // Rows 0 and 2 are expected to map to notes 1 and 3 of notes.json.
        assertTrue(deleted.contains("/screens/notes/1"));
        assertTrue(deleted.contains("/screens/notes/3"));
        assertEquals(1, adapter.getItemCount());
        assertFalse(adapter.isInActionMode());
        assertEquals("2 notes deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSelectedRowOfAnotherHandlerIsDeletedToo() {
        NoteHandler notes = handler("notes", "notes.json");
        RecyclerView recycler = list(open(notes));
        // The first row now carries a list handler instead of its own note handler.
        notes.tableRows.get(0).setHandler(handler("list", "notes/4"));
        rows(recycler).get(0).performLongClick();

        ((NoteListAdapter<?>) recycler.getAdapter()).deleteSelectedNotes();
        // Nothing is awaited here: the row has already left the adapter, taking 3 rows to 2.
        assertEquals(2, recycler.getAdapter().getItemCount());
    }
}
