package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.api.ResponseParser;
import com.lanmetra.thechurchapp.dataObjects.TriggerData;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.HttpStatusException;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.network.HttpRequest;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base of every handler: something named by a handler name ("list", "browser", ...) with a feed
 * URL. It loads its feed through FeedClient, parses it (JSON into its own @Expose fields, XML
 * through getParser()) and travels in intents as a Parcelable.
 */
public class CommonHandler implements FeedCallback, Parcelable {
    private static final String TAG = "CommonHandler";

    public enum DataState { NOT_LOADED, DOWNLOADING, DOWNLOAD_COMPLETE, DOWNLOAD_FAILED, REFRESHING }

    public enum LoadError { NONE, AUTH_FAILED }

    @Expose
    @SerializedName("handler")
    public String handlerName;

    @Expose
    @SerializedName("url")
    public Uri feedUri;

    /**
     * Not in the JSON; setHandlerName sets it from the name.
     */
    public HandlerType type;
    public DataState dataState = DataState.NOT_LOADED;
    /** Key of the local copy of the feed; with no feed URI, loadData reads that copy. */
    public String feedCacheKey;
    public String authProviderId;
    @Expose public String command;
    @Expose public String identifier;
    @Expose public List<TriggerData> triggers;
    public boolean hasAttemptedAuthLogin;

    //	Creation
    //----------------------------

    /**
     * The handler named by the object's "handler" with its "url": a navigation handler when the
     * name is one (see HandlerType), else a content handler, else null.
     */
    public static CommonHandler CreateHandler(JsonObject json) {
        if (json == null) return null;
        String url = StringUtils.getString(json, "url");
        // A missing "url" gives a null feed URI.
        return CreateHandler(StringUtils.getString(json, "handler"), url != null ? Uri.parse(url) : null);
    }

    static CommonHandler CreateHandler(String name, Uri feedUri) {
        if (name == null) return null;
        // A HandlerType name goes to NavigationHandler first. When that gives no handler, for
        // example because its class is absent, the content handler is tried.
        CommonHandler handler = HandlerType.forName(name) != null ? NavigationHandler.CreateHandler(name, feedUri) : null;
        return handler != null ? handler : HandlerType.createContentHandler(name, feedUri);
    }

    /**
     * The first handler of a JSON array of actions, fully parsed. Throws on bad JSON.
     */
    public static CommonHandler CreateHandler(String json) {
        List<CommonHandler> handlers = createHandlers(json);
        // An empty array gives null.
        return handlers.isEmpty() ? null : handlers.get(0);
    }

    /** Every handler of a JSON array of actions (or of one action object). */
    static List<CommonHandler> createHandlers(String json) {
        JsonElement element = JsonParser.parseString(json);
        // A single object becomes a one-item array. Any other JSON, such as a number or null,
        // gives no handlers.
        JsonArray array = element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
        if (element.isJsonObject()) array.add(element);
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(HandlerTypeAdapter.factory).create();
        List<CommonHandler> handlers = new java.util.ArrayList<>();
        for (JsonElement e : array) {
            CommonHandler handler = gson.fromJson(e, CommonHandler.class);
            // Elements that Gson reads as null are dropped.
            if (handler != null) handlers.add(handler);
        }
        return handlers;
    }

    /**
     * The handler of an app link: sap://handler?handler=NAME&url=FEED, or the first action of
     * sap://actions?data=BASE64_JSON_ARRAY.
     */
    public static CommonHandler createSapActionItem(Uri uri) {
        List<CommonHandler> handlers = NavigationHandler.getSapHandlersFromUri(uri);
        return handlers != null && !handlers.isEmpty() ? handlers.get(0) : null;
    }

    //	Properties
    //----------------------------

    public String getHandlerName() { return handlerName; }

    /** Also sets the type the name stands for. */
    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
        HandlerType named = HandlerType.forName(handlerName);
        // An unknown name leaves the type as it was.
        if (named != null) type = named;
    }

    public Uri getFeedUri() { return feedUri; }
    public void setFeedUri(Uri feedUri) { this.feedUri = feedUri; }

    public String getFeedSource() { return feedUri != null ? feedUri.toString() : null; }

    public boolean hasData() { return dataState == DataState.DOWNLOAD_COMPLETE; }

    public boolean shouldPopToMainTabsBeforeDeepLink() { return true; }

    //	Loading
    //----------------------------

    protected Uri getRequestUri() { return feedUri; }

    /** Options of the feed request; subclasses change them. */
    public HttpRequest getHttpURLConnectionOptions() {
        return new HttpRequest();
    }

    /**
     * Loads the feed unless it is loading or loaded: from the request URI, or from the local copy
     * under feedCacheKey when there is no URI. Returns false when there is nothing to load.
     */
    public boolean loadData() {
        // Only DOWNLOADING and DOWNLOAD_COMPLETE count as busy. An unloaded, failed or refreshing
        // handler loads again.
        if (dataState == DataState.DOWNLOADING || dataState == DataState.DOWNLOAD_COMPLETE) return true;
        Uri uri = getRequestUri();
        // A request URI takes precedence over the cache key.
        if (uri != null) return loadData(uri.toString());
        if (feedCacheKey != null) {
            dataState = DataState.DOWNLOADING;
            FeedClient.getInstance().loadCachedFeed(feedCacheKey, null, this);
            return true;
        }
        return false;
    }

    public boolean loadData(String url) {
        // Loading over finished data counts as a refresh (COMPLETE becomes REFRESHING); any other
        // state becomes DOWNLOADING.
        dataState = dataState == DataState.DOWNLOAD_COMPLETE ? DataState.REFRESHING : DataState.DOWNLOADING;
        FeedClient.getInstance().loadFeed(url, feedCacheKey, this, getHttpURLConnectionOptions());
        return true;
    }

    @Override
    public void FeedLoaded(String data, int statusCode, Map<String, String> headers, boolean cached) {
        boolean parsed;
        try {
            // XML goes to the subclass's parser. A handler without a parser fails the load.
            if (StringUtils.looksLikeXml(data)) {
                ResponseParser parser = getParser();
                if (parser == null) throw new IllegalStateException(getClass().getSimpleName() + " reads no XML");
                parser.parse(data, this);
                parsed = true;
            } else {
                // Anything else is read as JSON. Null data counts as unreadable.
                parsed = data != null && parseJson(data);
            }
        } catch (Exception e) {
            // Parse errors end in a failed load instead of being thrown.
            FeedLoadError(e);
            return;
        }
        if (!parsed) {
            FeedLoadError(new IllegalArgumentException("Unreadable feed"));
            return;
        }
        // Set only after a successful parse, and before onParseCompleted, so that hasData() is
        // already true there.
        dataState = DataState.DOWNLOAD_COMPLETE;
        onParseCompleted();
    }

    /** The feed did not change: the kept copy is parsed again when the handler has no data. */
    @Override
    public void FeedNotModified(String data, Map<String, String> headers) {
        if (dataState != DataState.DOWNLOAD_COMPLETE && data != null) {
            // Passed on as a cached 304 load so it goes through the same parsing.
            FeedLoaded(data, HttpURLConnection.HTTP_NOT_MODIFIED, headers, true);
        } else {
            // The handler already has data, or there is no kept copy: it is marked complete
            // without parsing.
            dataState = DataState.DOWNLOAD_COMPLETE;
        }
    }

    @Override
    public void FeedLoadError(Exception e) {
        if (shouldLogFeedLoadError()) Log.w(TAG, "Feed failed: " + getFeedSource(), e);
        // AUTH_FAILED only for an HttpStatusException whose status HttpStatus counts as an auth
        // failure.
        boolean auth = e instanceof HttpStatusException && HttpStatus.isAuthFailure(((HttpStatusException) e).statusCode);
        loadDataFailed(auth ? LoadError.AUTH_FAILED : LoadError.NONE);
    }

    public void loadDataFailed(LoadError error) {
        // The base records only the state and ignores which error it was.
        dataState = DataState.DOWNLOAD_FAILED;
    }

    /**
     * Off by default; a subclass returns true to log failed feeds.
     */
    protected boolean shouldLogFeedLoadError() { return false; }

    protected void onParseCompleted() {}

    //	JSON
    //----------------------------

    public ResponseParser getParser() { return null; }

    public GsonBuilder createBaseGsonBuilder() {
        // Only @Expose fields, with the shared Uri, URL and palette adapters and the trigger and
        // handler adapters.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(CommonGsonAdapters.FACTORY)
                .registerTypeAdapterFactory(TriggerDataTypeAdapter.factory)
                .registerTypeAdapterFactory(HandlerTypeAdapter.factory);
    }

    /** Parsing with this builder fills this handler instead of a new object. */
    public GsonBuilder createGsonBuilder() {
        final CommonHandler handler = this;
        // Registered for the exact runtime class, so fromJson(json, getClass()) fills this object.
        // Fields absent from the JSON keep their values.
        return createBaseGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<CommonHandler>() {
            @Override
            public CommonHandler createInstance(Type type) {
                return handler;
            }
        });
    }

    public boolean parseJson(String json) {
        try {
            // A null result, such as from JSON null, counts as a failure.
            return createGsonBuilder().create().fromJson(json, getClass()) != null;
        } catch (RuntimeException e) {
            Log.w(TAG, "Bad JSON for " + getClass().getSimpleName(), e);
            return false;
        }
    }

    /** Written without the handler adapter, which writes nothing. */
    public String toJson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(CommonGsonAdapters.FACTORY).create().toJson(this);
    }

    //	Equality: by name, feed and command
    //----------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so handlers of different subclasses with the same name
        // and feed are not equal.
        if (o == null || o.getClass() != getClass()) return false;
        CommonHandler other = (CommonHandler) o;
        return Objects.equals(handlerName, other.handlerName) && Objects.equals(feedUri, other.feedUri)
                && Objects.equals(command, other.command);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares.
        return Objects.hash(handlerName, feedUri, command);
    }

    //	Parcelable: the name and the feed URL come first (the creators read them to build the handler)
    //----------------------------

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Name and feed URL go first because the creators read them before readFromParcel.
        out.writeString(handlerName);
        out.writeString(feedUri != null ? feedUri.toString() : null);
        out.writeString(command);
        out.writeString(identifier);
        out.writeString(feedCacheKey);
        out.writeString(authProviderId);
    }

    public void readFromParcel(Parcel in) {
        // Starts after name and feed, which the creator has already read. The order must match
        // writeToParcel.
        command = in.readString();
        identifier = in.readString();
        feedCacheKey = in.readString();
        authProviderId = in.readString();
    }
}
