package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;

/**
 * The deletion of one note, sent by the uploader's queued DELETE: once the server took it, the
 * note's loaded content is dropped, so nothing shows it again from memory.
 */
public class NoteDeleteRequest implements AsyncDataUploader.QueueItem.QueueItemListener {
    private final NoteHandler note;
    private final AsyncDataUploader.QueueItem item;

    public NoteDeleteRequest(NoteHandler note, AsyncDataUploader.QueueItem item) {
        this.note = note;
        this.item = item;
    }

    /** Follows the queued item; the uploader sends it with the queue. */
    public void send() {
        // Only attaches the listener, so the item must already be in the uploader's queue.
        item.listener = this;
    }

    @Override
    public void onQueueItemComplete(AsyncDataUploader.QueueItem item, byte[] returnData) {
        // Cleared so that the next showing loads the list again.
        note.tableRows = null;
        note.dataState = CommonHandler.DataState.NOT_LOADED;
    }

    /**
     * A failure leaves the loaded notes as they were.
     */
    @Override
    public void onQueueItemFailed(AsyncDataUploader.QueueItem item, byte[] returnData) {
    }
}
