package com.lanmetra.thechurchapp.handlers.notes;

import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content of a note section (handler names containing "note").
 */
public class NoteContentHandler extends ContentHandler {
    /**
     * Parcels are read back through ContentHandler's own creator.
     */
    public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandler.ContentHandlerCreator();
}
