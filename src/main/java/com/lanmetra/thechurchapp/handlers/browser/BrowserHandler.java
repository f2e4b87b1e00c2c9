/*
 * Decides how browser content is shown: Internal style opens BrowserActivity with a cached
 * BrowserFragment, while External style builds a VIEW intent for another app. When a content URI
 * is present, loadData skips the download and starts the fragment directly. Parcel round trips
 * carry the URI, the style, the controls flag and a JSON copy of the handler, read back in the
 * same order. The nested classes are Gson models for a callback payload: a list of requests, each
 * with a method, a request id and a callback that names its arguments.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.util.List;

/**
 * Handler that shows content in an internal or an external browser
 */
public class BrowserHandler extends NavigationHandler {
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationCreator();

    public static final String JSON_VALUE = "browser";

    public static final String CALLBACK_SCHEME = "browser";
    public static final String CALLBACK_HOST = "callback";

    private static final String TAG = "BrowserHandler";

    /**
     * Set by getFragment for Internal style or by setFragment; with External style it stays null
     * unless setFragment assigns one.
     */
    protected HandlerFragment fragment = null;
    @Expose
    protected BrowserStyle style = BrowserStyle.Internal;

    @Expose
    @SerializedName("contentUrl")
    public Uri contentUri;

    @Expose(serialize = false)
    @SerializedName("actionSheet")
    public SharingData sharingData = null;

    @Expose
    public boolean showBrowserControls;

    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public HandlerFragment getFragment() {
        // No fragment is ever built here for External style, so callers may receive null.
        if (fragment == null && style == BrowserStyle.Internal) {
            fragment = new BrowserFragment(this);
        }
        return fragment;
    }

    @Override
    public Intent getIntent(Context context) {
        if (style == BrowserStyle.External) {
            Uri uri = getContentUri();
            // With no URI there is no external intent; null is returned instead of falling back to
            // the base intent.
            if (uri == null) return null;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK allows the intent to be started from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri modifiedUri = NetworkUtils.prepareUri(getContentUri());
            intent.setData(modifiedUri);
            return intent;
        }

        return super.getIntent(context);
    }

    @Override
    protected Uri getRequestUri() {
        Uri uri = getContentUri();
        // Falls back to the base request URI only when no content URI was given.
        return uri == null ? super.getRequestUri() : uri;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return style == BrowserStyle.Internal ? BrowserActivity.class : super.getTargetActivityClass();
    }

    @Override
    public boolean loadData() {
        if (getContentUri() != null) {
            // Marks the data as complete without a download, because the content URI is the
            // content itself; the fragment is initialized only once it is attached to an activity.
            dataState = CommonHandler.DataState.DOWNLOAD_COMPLETE;
            if (fragment != null) {
                fragment.showLoading();

                if (fragment.getActivity() != null) {
                    fragment.initializeContent();
                }
            }
            return true;
        }

        return super.loadData();
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The order must match writeToParcel: the URI string (which may be null), the style name,
        // the controls flag as 1 or 0, then the JSON.
        contentUri = StringUtils.parseUri(TAG, in.readString());
        style = Enum.valueOf(BrowserStyle.class, in.readString());
        showBrowserControls = in.readInt() > 0;
        parseJson(in.readString());
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    public void setFragment(HandlerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(contentUri == null ? null : contentUri.toString());
        out.writeString(style.name());
        out.writeInt(showBrowserControls ? 1 : 0);
        out.writeString(toJson());
    }

    public enum BrowserStyle {
        @SerializedName("internal")
        Internal,

        @SerializedName("external")
        External
    }

    /**
     * One request in a callback payload: which method to use, which value is wanted, and which
     * callback receives it.
     */
    public static class RequestItem {
        @Expose
        public MethodType method;

        @Expose
        public RequestId id;

        @Expose
        public CallbackMethod callback;

        public enum MethodType {
            @SerializedName("none")
            NONE,

            @SerializedName("get")
            GET,

            @SerializedName("unknown")
            UNKNOWN
        }

        public enum RequestId {
            @SerializedName("none")
            NONE,

            @SerializedName("currentLocation")
            CURRENT_LOCATION,

            @SerializedName("unknown")
            UNKNOWN
        }
    }

    public static class CallbackMethod {
        @Expose
        public String name;

        @Expose
        public List<CallbackArg> args;
    }

    /**
     * Describes one callback argument by its value type and its name, each mapped from a lowercase
     * JSON string.
     */
    public static class CallbackArg {
        @Expose
        public ArgType type;

        @Expose
        public ArgName name;

        public enum ArgType {
            @SerializedName("none")
            NONE,

            @SerializedName("double")
            DOUBLE,

            @SerializedName("string")
            STRING,

            @SerializedName("unknown")
            UNKNOWN
        }

        public enum ArgName {
            @SerializedName("none")
            NONE,

            @SerializedName("error")
            ERROR,

            @SerializedName("lat")
            LAT,

            @SerializedName("lng")
            LNG,

            @SerializedName("unknown")
            UNKNOWN
        }
    }

    /**
     * Root of a callback payload; Gson fills the requests list from JSON.
     */
    public static class CallbackContent {
        @Expose
        public List<RequestItem> requests;
    }
}
