/*
 * Content handler for browser content. Its URL comes from JSON or, when that is absent, from the
 * feed source. Beyond the base fields, only the sapid value is added to the parcel.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.net.URL;

public class BrowserContentHandler extends ContentHandler {
    public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandler.ContentHandlerCreator();
    /**
     * Gson fills this field from actionSheet when reading JSON but leaves it out when writing
     * JSON.
     */
    @Expose(serialize = false)
    @SerializedName("actionSheet")
    public SharingData sharingData = null;
    @Expose
    public URL contentUrl = null;
    @Expose
    @SerializedName("sapid")
    public String sapId = null;

    public URL getContentUrl() {
        // A null contentUrl falls back to parsing getFeedSource, so the feed source then serves as
        // the address.
        return contentUrl == null ? StringUtils.parseUrl("ActionHandler", getFeedSource()) : contentUrl;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        sapId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(sapId);
    }
}
