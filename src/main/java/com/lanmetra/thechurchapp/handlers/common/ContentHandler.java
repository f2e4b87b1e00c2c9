/*
 * Builds section content handlers from JSON or from a parcel and notifies a listener once parsing
 * ends. Both paths end in CreateHandler(String, Uri), which picks a subclass by substring match on
 * the handler name and stores the trimmed name and feed URI. createParceledHandler then restores
 * the remaining fields through readFromParcel. After the base parse completes, onParseCompleted
 * passes the handler to the single registered ContentLoadedListener, if there is one.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * Base handler for section content. CreateHandler picks the subclass
 * that matches the handler name.
 */

public class ContentHandler extends CommonHandler implements Parcelable {

    private ContentLoadedListener contentListener = null;

    // Builds a ContentHandler with the given parameters. ContentHandler is
    // extended based on what the type of content is.
    public static ContentHandler CreateHandler(JsonObject jsonObj) {
        // If getString gives null for "url", the Uri stays null and CreateHandler returns null.
        String feedUrlStr = StringUtils.getString(jsonObj, "url");
        return CreateHandler(StringUtils.getString(jsonObj, "handler"),
                feedUrlStr != null ? Uri.parse(feedUrlStr) : null);
    }

    public static ContentHandler CreateHandler(String contentStr, Uri feedUrl) {
        // Both inputs are required; either one null yields no handler rather than an exception.
        if(contentStr == null || feedUrl == null)
            return null;

        ContentHandler handler = null;
        // Checks run in this order and use contains, so the first match wins: "browser item"
        // becomes a BrowserContentHandler, and "carouselitem" a CarouselContentHandler.
        if(contentStr.contains(BROWSER))
        {
            handler = new BrowserContentHandler();
        }
        else if(contentStr.contains(CAROUSEL))
        {
            handler = new CarouselContentHandler();
        }
        else if(contentStr.contains(ITEM))
        {
            handler = new ItemContentHandler();
        }
        else if(contentStr.contains(NOTE))
        {
            handler = new NoteContentHandler();
        }
        else if(contentStr.contains(SHOWCASE))
        {
            handler = new ShowcaseContentHandler();
        }
        else
        {
            // Empty and unsupported handlers.
            return null;
        }

        // The name is trimmed only after matching, so surrounding whitespace never affects which
        // subclass is chosen.
        handler.handlerName = contentStr.trim();
        handler.feedUri = feedUrl;

        return handler;
    }

    public static final String ITEM = "item";
    public static final String CAROUSEL = "carousel";
    public static final String NOTE = "note";
    public static final String BROWSER = "browser";
    public static final String SHOWCASE = "showcase";

    @Expose public String title;

    @Override
    protected void onParseCompleted() {
        // The listener is called only after super.onParseCompleted returns.
        super.onParseCompleted();

        // Utilize the Content loaded listener
        if (contentListener != null)
            contentListener.onContentLoaded(this);
    }

    //	Access to contentListener
    //----------------------------

    public interface ContentLoadedListener {
        public abstract void onContentLoaded(ContentHandler handler);
    }

    public void setOnContentLoadedListener(ContentLoadedListener listener) {
        // Only one listener is held; a later call replaces the earlier one, and null removes it.
        contentListener = listener;
    }

    //	Parcelable Interface
    //----------------------------

    public static ContentHandler createParceledHandler(Parcel data) {
        // The first two strings are the handler name and the feed URL, read in that order.
        String contentStr = data.readString();
        String feedUrlStr = data.readString();
        ContentHandler handler = CreateHandler(contentStr, feedUrlStr != null ? Uri.parse(feedUrlStr) : null);
        // Fields after those two strings are read by readFromParcel on the newly created handler.
        handler.readFromParcel(data);

        return handler;
    }

    /**
     * Unparcelling through CREATOR goes to createParceledHandler, so the subclass is rebuilt from
     * the stored handler name.
     */
    public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandlerCreator();

    public static class ContentHandlerCreator implements Parcelable.Creator<ContentHandler> {
        @Override
        public ContentHandler createFromParcel(Parcel in) {
            return ContentHandler.createParceledHandler(in);
        }

        @Override
        public ContentHandler[] newArray(int size) {
            return new ContentHandler[size];
        }
    }
}
