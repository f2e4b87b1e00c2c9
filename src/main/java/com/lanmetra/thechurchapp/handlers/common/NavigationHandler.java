package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BackNavigation;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.HttpStatusException;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A handler that opens a screen: navigate() starts getTargetActivityClass() with the handler in
 * the intent ("keyHandlerParcel"), and the screen shows getFragment().
 */
public class NavigationHandler extends CommonHandler {
    /**
     * Log tag, also passed to StringUtils.parseUri when reading a sap link's url.
     */
    private static final String TAG = "NavigationHandler";
    /**
     * Intent extra key under which getIntent puts this handler as a Parcelable.
     */
    public static final String KEY_HANDLER_PARCEL = "keyHandlerParcel";

    @Expose
    public BackNavigation backNavigation;
    @Expose
    public Header header;

    /**
     * Title, short URL, external flag and extras are set in code and carried across screens
     * through writeToParcel and readFromParcel.
     */
    private String title;
    private String shortUrl;
    private boolean external;
    /**
     * Extra strings copied into the intent of non-external handlers; a key set twice keeps its
     * last value.
     */
    private final HashMap<String, String> extras = new HashMap<>();

    //	Creation
    //----------------------------

    /** The handler of the name (see HandlerType), or null for an unknown name. */
    public static NavigationHandler CreateHandler(String name, Uri feedUri) {
        // An unknown name gives a null HandlerType, so no handler is created and null is returned.
        HandlerType handlerType = HandlerType.forName(name);
        NavigationHandler handler = handlerType != null ? handlerType.create() : null;
        if (handler != null) {
            handler.handlerName = name;
            handler.type = handlerType;
            handler.feedUri = feedUri;
            // Types marked external make every handler of that name open its URL in another app
            // (see getIntent).
            if (handlerType.external) handler.forceExternal();
        }
        return handler;
    }

    public static NavigationHandler CreateHandler(String name, String feedUrl) {
        // A null URL string gives a null feed URI rather than parsing null.
        return CreateHandler(name, feedUrl != null ? Uri.parse(feedUrl) : null);
    }

    public static NavigationHandler CreateHandler(String name, URL feedUrl) {
        return CreateHandler(name, feedUrl != null ? Uri.parse(feedUrl.toString()) : null);
    }

    /** See HttpStatus: sap://handler?handler=..&url=.. or sap://actions?data=BASE64. */
    public static List<CommonHandler> getSapHandlersFromUri(Uri uri) {
        // Links that are not sap links give null, as do action links with no readable data.
        if (!HttpStatus.isSapUri(uri)) return null;
        if (HttpStatus.isSapActionUri(uri)) return getSapHandlersFromBase64String(uri.getQueryParameter("data"));
        CommonHandler handler = CommonHandler.CreateHandler(uri.getQueryParameter("handler"),
                StringUtils.parseUri(TAG, uri.getQueryParameter("url")));
        // Wrapped in an ArrayList so callers get a modifiable list; null when no handler could be
        // made from the name and url.
        return handler != null ? new ArrayList<>(Collections.singletonList(handler)) : null;
    }

    /** The actions of a Base64 JSON array; null when there are none or they can't be read. */
    public static List<CommonHandler> getSapHandlersFromBase64String(String base64) {
        if (StringUtils.isEmpty(base64)) return null;
        try {
            // URL_SAFE decoding expects '-' and '_' in place of '+' and '/'; malformed Base64
            // throws IllegalArgumentException, which is caught below together with any parsing
            // error.
            String json = new String(Base64.decode(base64, Base64.URL_SAFE), StandardCharsets.UTF_8);
            List<CommonHandler> handlers = CommonHandler.createHandlers(json);
            // An empty array maps to null, so callers only test for null.
            return handlers.isEmpty() ? null : handlers;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unreadable actions", e);
            return null;
        }
    }

    /** The first action of the intent's "actions" JSON (a tapped notification), or null. */
    public static CommonHandler getSapHandlerFromIntent(Intent intent) {
        // A null intent and a missing extra both give null.
        String actions = intent != null ? intent.getStringExtra("actions") : null;
        if (StringUtils.isEmpty(actions)) return null;
        try {
            return CommonHandler.CreateHandler(actions);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unreadable actions", e);
            return null;
        }
    }

    /** Kept for the main screen, which opens them once the app is loaded. */
    public static void queueSapHandler(CommonHandler handler) {
        if (handler != null) TheChurchApp.deepLinkHandlers.add(handler);
    }

    public static void queueSapHandlers(List<CommonHandler> handlers) {
        if (handlers == null) return;
        for (CommonHandler handler : handlers) queueSapHandler(handler);
    }

    //	Navigation
    //----------------------------

    public static void navigate(String handlerName, String url, Context context) {
        NavigationHandler handler = CreateHandler(handlerName, url);
        if (handler != null) handler.navigate(context);
    }

    public static void navigate(NavigationHandler handler, Context context) {
        if (handler != null) handler.navigate(context);
    }

    public static void navigateOrShowError(NavigationHandler handler, Context context, int errorStringRes, int intentFlags) {
        // The intent is built here only to check that one can be made, e.g. an external handler
        // without a request URI shows the toast; navigate builds it again.
        if (handler == null || handler.getIntent(context) == null) {
            Toast.makeText(context, errorStringRes, Toast.LENGTH_SHORT).show();
            return;
        }
        handler.navigate(context, intentFlags, 0);
    }

    public void navigate(Context context) {
        navigate(context, 0, 0);
    }

    /** Starts the handler's intent with the flags; with a request code from an activity, for a result. */
    public void navigate(Context context, int intentFlags, int requestCode) {
        // A null context starts nothing.
        if (context == null) return;
        Intent intent = getIntent(context);
        if (intent == null) return;
        intent.addFlags(intentFlags);
        // A non-Activity context, such as the application context, needs FLAG_ACTIVITY_NEW_TASK,
        // and the request code is dropped there because only an Activity can get a result; e.g.
        // navigate(appContext, 0, 7) starts the screen with no result.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (requestCode != 0) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            // A request code of 0 means no result is wanted.
            context.startActivity(intent);
        }
    }

    /** An external handler opens its URL in another app; others open the target activity. */
    public Intent getIntent(Context context) {
        if (external) {
            // Without a request URI an external handler has nothing to open and gives no intent.
            Uri uri = getRequestUri();
            if (uri == null) return null;
            // Neither the handler nor its extras go into this intent; only the prepared URI
            // reaches the other app.
            Intent intent = new Intent(Intent.ACTION_VIEW, NetworkUtils.prepareUri(uri));
            // Opens the other app in its own task, whichever context started it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        Intent intent = new Intent(context, getTargetActivityClass());
        // The target screen reads the handler back from this extra through the class's CREATOR;
        // the extras go in afterwards and replace any earlier value under the same key.
        intent.putExtra(KEY_HANDLER_PARCEL, this);
        for (Map.Entry<String, String> extra : extras.entrySet()) intent.putExtra(extra.getKey(), extra.getValue());
        return intent;
    }

    public Class<?> getTargetActivityClass() {
        // Subclasses return another activity to host their screen.
        return FragmentHostActivity.class;
    }

    public void forceExternal() {
        // Only readFromParcel can set the private flag back to false.
        external = true;
    }

    public void setExtra(String key, String value) {
        extras.put(key, value);
    }

    public void setExtraWithRootAppAssociation() {
        // Tells the target screen which app key it belongs to, under associated_appkey; only
        // non-external intents carry it.
        setExtra("associated_appkey", ApplicationInstance.getRootInstance().getAppKey());
    }

    public void setExtraWithChatAssociation() {
        // Same as the root association, under associated_chat, with the chat provider's app key.
        setExtra("associated_chat", ApplicationInstance.getChatProviderInstance().getAppKey());
    }

    //	Screen
    //----------------------------

    /** Subclasses create their fragment here; a plain navigation handler has none. */
    public HandlerFragment getFragment() {
        return null;
    }

    /**
     * Hook for subclasses that hold a fragment; destroy calls it before marking the data not
     * loaded.
     */
    public void resetFragment() {}

    public void destroy() {
        resetFragment();
        dataState = DataState.NOT_LOADED;
    }

    /** An equal handler without a fragment (through a Parcel, like a screen gets it). */
    public NavigationHandler copy() {
        // writeParcelable records the class name before the fields, so readParcelable finds the
        // subclass's CREATOR through this class's loader; only what writeToParcel writes survives
        // the copy.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(this, 0);
            // Rewinds so reading starts at the first byte written.
            parcel.setDataPosition(0);
            return parcel.readParcelable(getClass().getClassLoader());
        } finally {
            // Recycled even when reading throws, so the parcel goes back to the pool.
            parcel.recycle();
        }
    }

    public boolean supportsActionItem(int viewId) { return false; }

    public void onActionItemClicked(int viewId) {}

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public Header.HeaderStyle getHeaderStyle() {
        // A missing header and a header without a style both count as NONE.
        return header != null && header.getStyle() != null ? header.getStyle() : Header.HeaderStyle.NONE;
    }

    /** The app this handler belongs to. */
    public AppHandler getAssociatedAppHandler() {
        // Returns whichever app instance is current at the call, not one stored on this handler.
        return ApplicationInstance.getCurrentInstance();
    }

    public void setShortUrl(String shortUrl) { this.shortUrl = shortUrl; }

    public String getShortUrl() { return shortUrl; }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();
        HandlerFragment fragment = getFragment();
        // A fragment whose view doesn't exist is skipped, since it has no content to draw into.
        if (fragment != null && fragment.getView() != null) fragment.initializeContent();
    }

    @Override
    public void loadDataFailed(LoadError error) {
        super.loadDataFailed(error);
        HandlerFragment fragment = getFragment();
        if (fragment != null && fragment.getView() != null) fragment.showError(error);
    }

    //	Sign-in
    //----------------------------

    /** True when the handler needs no sign-in, or its provider has a session. */
    public boolean isAuthorized() {
        // With no provider the auth manager is never consulted; otherwise a session for that
        // provider is needed.
        return authProviderId == null
                || ApplicationInstance.getCurrentInstance().getAuthManager().getSession(authProviderId) != null;
    }

    /** A feed that asks for sign-in asks for it once; the error view's "Try again" clears the flag. */
    @Override
    public void FeedLoadError(Exception e) {
        super.FeedLoadError(e);
        // Errors that carry no HTTP status are checked as status 0.
        int status = e instanceof HttpStatusException ? ((HttpStatusException) e).statusCode : 0;
        if (HttpStatus.isAuthFailure(status) && !hasAttemptedAuthLogin) {
            Map<String, String> reply = new HashMap<>();
            reply.put("status", Integer.toString(status));
            // This map stands in for the response headers that handleAuthErrorResponse reads; it
            // has no provider list, so the current authProviderId is kept.
            reply.put("url", getFeedSource());
            handleAuthErrorResponse(reply);
        }
    }

    /** A reply that asked for sign-in: its login providers (sap_login_provider_ids) get a sign-in. */
    public void handleAuthErrorResponse(Map<String, String> headers) {
        // Set before login is requested, so another failure during or after sign-in doesn't
        // request it again.
        hasAttemptedAuthLogin = true;
        String providers = headers != null ? headers.get("sap_login_provider_ids") : null;
        // Only the first listed provider is used: "a, b" becomes "a". An absent or empty header
        // keeps the provider already set.
        if (StringUtils.isNotEmpty(providers)) authProviderId = providers.split(",")[0].trim();
        ApplicationInstance.getCurrentInstance().getAuthManager().requestLogin(this);
    }

    //	Parcelable
    //----------------------------

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match readFromParcel exactly, after the fields the superclass
        // writes.
        super.writeToParcel(out, flags);
        out.writeString(title);
        out.writeString(shortUrl);
        // The boolean goes as int 1 or 0.
        out.writeInt(external ? 1 : 0);
        out.writeMap(extras);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        title = in.readString();
        shortUrl = in.readString();
        external = in.readInt() == 1;
        // readMap adds into the final map rather than replacing it; on a newly created handler the
        // map starts empty.
        in.readMap(extras, String.class.getClassLoader());
    }

    /**
     * Subclasses such as NoteHandler reuse NavigationCreator as their CREATOR, so unparcelling
     * always goes through the name lookup.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationCreator();

    /** Reads the name and feed URL, builds the handler of that name and lets it read the rest. */
    public static class NavigationCreator implements Parcelable.Creator<NavigationHandler> {
        @Override
        public NavigationHandler createFromParcel(Parcel in) {
            // The name and feed URL lead the parcel, so the right subclass can be built before
            // readFromParcel reads the remaining fields.
            String name = in.readString();
            String url = in.readString();
            NavigationHandler handler = CreateHandler(name, url);
            // An unknown name still yields a plain NavigationHandler that keeps its name and URL,
            // so unparcelling never returns null.
            if (handler == null) {
                handler = new NavigationHandler();
                handler.handlerName = name;
                handler.feedUri = url != null ? Uri.parse(url) : null;
            }
            handler.readFromParcel(in);
            return handler;
        }

        @Override
        public NavigationHandler[] newArray(int size) {
            return new NavigationHandler[size];
        }
    }
}
