package com.lanmetra.widgets.showcase;

import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content of a showcase section (handler names containing "showcase").
 */
public class ShowcaseContentHandler extends ContentHandler {
    /**
     * Parcel looks up CREATOR on the concrete class, so each subclass declares its own.
     */
    public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandler.ContentHandlerCreator();
}
