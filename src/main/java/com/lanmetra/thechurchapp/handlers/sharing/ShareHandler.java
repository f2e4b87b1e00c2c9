package com.lanmetra.thechurchapp.handlers.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.SharingData;

/**
 * Sharing ("share"): offers the apps that can send its text. {"handler": "share", "url": link,
 * "body": text, "style": "default" (text and link) or "html" (HTML text)}.
 */
public class ShareHandler extends NavigationHandler {
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationCreator();

    public enum ShareStyle {
        @SerializedName("default") DEFAULT_SHARE,
        @SerializedName("html") HTML_SHARE
    }

    @Expose
    public String body;

    @Expose
    private ShareStyle style = ShareStyle.DEFAULT_SHARE;

    public ShareStyle getStyle() {
        return style;
    }

    public void setStyle(ShareStyle style) {
        this.style = style;
    }

    /** The chooser of the apps that take the send intent of this share. */
    @Override
    public Intent getIntent(Context context) {
        SharingData data = new SharingData();
        data.applyShareHandler(this);
        // A null title leaves the chooser's title to the system.
        return Intent.createChooser(data.toIntent(), null);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields go in the order readFromParcel reads them, so both methods must change together.
        super.writeToParcel(out, flags);
        out.writeString(body);
        // Written by enum name, not by the JSON value such as "html", because valueOf reads it
        // back by name.
        out.writeString(style.name());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        body = in.readString();
        style = ShareStyle.valueOf(in.readString());
    }
}
