package com.lanmetra.thechurchapp.handlers.table;

import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content of a carousel section (handler names containing "carousel").
 */
public class CarouselContentHandler extends ContentHandler {
    /**
     * Every Parcelable class needs its own CREATOR; this one reuses ContentHandler's creator.
     */
    public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandler.ContentHandlerCreator();
}
