/*
 * Holds one app's setup values, mapped from the setup feed's JSON keys, and its parsed structure,
 * and loads both through a chain of feed callbacks: setup, then structure, then the side menu
 * feed, then the kebab menu feed. Every static method goes through the AppStackManager that
 * ServiceRegistry holds, so which instance counts as current, root or search provider depends on
 * that stack. The constants map, display options and managers are created on first read. The
 * structure field is set only once a structure feed has parsed with content, and onLoadStarted
 * follows right after it.
 */
package com.lanmetra.util;

import androidx.databinding.BaseObservable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates;
import com.lanmetra.util.network.HttpRequest;
import com.lanmetra.util.trigger.TriggerManager;
import com.lanmetra.widgets.appMenu.AppMenuHandler;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * One loaded app: its setup (constants, display options, states, flags) from the setup feed and
 * its structure (tabs and menu) from the structure feed. The app instances form a stack (see
 * AppStackManager); the statics reach it.
 */
public class ApplicationInstance extends AppHandler {
    /**
     * Appended to the app key to name cache entries; for example, app key "abc" caches its setup
     * under "abc_setup" and its structure under "abc_structure".
     */
    public static final String SETUP_CACHE_SUFFIX = "_setup";
    public static final String STRUCTURE_CACHE_SUFFIX = "_structure";
    /**
     * These are names of setup constants, not URLs: loadStructure and loadMenu pass them to
     * getConstant to find the actual feed addresses.
     */
    public static final String STRUCTURE_URL = "structure_url";
    public static final String APP_MENU_URL = "app_menu_url";
    public static final String KEBAB_MENU_URL = "kebab_menu_url";

    /** The "connection bar" above the content: shown offline, with a spinner while reconnecting. */
    public static class ConnectionBarData extends BaseObservable {
        public boolean visible;
        public boolean limited;
        public boolean connecting;
        public String text;
    }

    /** The signed-in app user's token for the app's own services. */
    public static class AppUser {
        private String sapToken;

        public String getSapToken() { return sapToken; }
        public void setSapToken(String sapToken) { this.sapToken = sapToken; }
    }

    @Expose @SerializedName("title") private String appTitle;
    @Expose private HashMap<String, String> constants;
    /**
     * Starts as an empty DisplayOptions, and getPalette recreates it if it is null, so palette
     * lookups always have an object to ask.
     */
    @Expose public DisplayOptions displayOptions = new DisplayOptions();
    @Expose public NavigationItemStates states;
    @Expose @SerializedName("guest_token") private String guestToken;
    @Expose @SerializedName("subapp") private boolean isSubApp;
    @Expose @SerializedName("container") private boolean containerApp;
    @Expose @SerializedName("favorites_enabled") private boolean favoritesEnabled;
    @Expose @SerializedName("chat_enabled") private boolean chatEnabled;
    @Expose @SerializedName("search_enabled") private boolean searchEnabled;
    @Expose @SerializedName("can_become_home") private boolean canBecomeHome;

    /**
     * Runtime state that is not mapped from the setup feed; the two managers stay null until their
     * getters first run.
     */
    public CommonHandler activeShowcaseHandler;
    public final ConnectionBarData connectionBarData = new ConnectionBarData();
    private final AppUser appUser = new AppUser();
    private AuthManager authManager;
    private TriggerManager triggerManager;
    /**
     * Null until loadStructure's finish accepts a completed, non-empty feed; a failed load leaves
     * any earlier value in place.
     */
    private ApplicationStructure structure;

    public ApplicationInstance(String appKey) {
        this.appKey = appKey;
    }

    //	The stack
    //----------------------------

    private static AppStackManager stack() {
        // The stack is looked up in ServiceRegistry on every call rather than kept in a field, so
        // each static method sees whatever stack the registry holds at that moment.
        return ServiceRegistry.instance.getAppStack();
    }

    public static ApplicationInstance getCurrentInstance() { return stack().getCurrentInstance(); }
    public static void setCurrentInstance(ApplicationInstance instance) { stack().setCurrentInstance(instance); }
    public static ApplicationInstance getRootInstance() { return stack().getBaseInstance(); }
    /**
     * Home, chat provider and root all resolve to the base of the stack, while theming follows the
     * current instance.
     */
    public static ApplicationInstance getHomeInstance() { return getRootInstance(); }
    public static ApplicationInstance getInstanceForTheming() { return getCurrentInstance(); }
    public static ApplicationInstance getChatProviderInstance() { return getRootInstance(); }
    public static ApplicationInstance getSearchProviderInstance() {
        // Falls back to the root when the current app's search_enabled is false; for example, a
        // sub-app without search sends its queries to the base app.
        ApplicationInstance current = getCurrentInstance();
        return current.isSearchEnabled() ? current : getRootInstance();
    }
    /** The instance of the key, created and stacked when there is none. */
    public static ApplicationInstance getInstance(String appKey) { return stack().getInstanceByKey(appKey); }
    public static boolean hasInstanceForKey(String appKey) { return stack().containsAppKey(appKey); }
    public static int getInstanceCount() { return stack().getStackSize(); }
    public static ApplicationInstance popInstance() { return stack().popInstance(); }
    public static void saveStack() { stack().backup(); }
    public static void removeSavedAppStack() { stack().clearBackup(); }

    public static ColorPalette getThemePalette() {
        return getInstanceForTheming().getPalette(DisplayOptions.THEME_PALETTE);
    }

    /** The side menu's palette, else the theme. */
    public static ColorPalette getSideMenuThemePalette() {
        // For example, a setup that defines no "sideMenu" palette gets the current instance's
        // theme palette instead.
        ColorPalette palette = getInstanceForTheming().getPalette("sideMenu");
        return palette != null ? palette : getThemePalette();
    }

    private ColorPalette getPalette(String name) {
        // Runs ensureColorPalettes and validate on every call before the lookup, so palettes a
        // setup left out are filled in first; a null result for a name is handled by
        // getSideMenuThemePalette.
        if (displayOptions == null) displayOptions = new DisplayOptions();
        displayOptions.ensureColorPalettes();
        displayOptions.validate();
        return displayOptions.getPalette(name);
    }

    //	Setup values
    //----------------------------

    public HashMap<String, String> getConstants() {
        // Created on first read, so a setup without constants makes lookups return null instead of
        // throwing.
        if (constants == null) constants = new HashMap<>();
        return constants;
    }

    public String getConstant(String key) { return getConstants().get(key); }

    @Override
    public String getPushTokenUrl() {
        // A push_token_url constant in the setup overrides the URL that the base handler would
        // give.
        String url = getConstant("push_token_url");
        return url != null ? url : super.getPushTokenUrl();
    }

    public String getChatUrl() { return getConstant("chat_url"); }
    public String getGuestToken() { return guestToken; }
    /** The analytics session (one for the app). */
    public String getSessionId() { return TheChurchApp.getSessionId(); }
    @Override
    public String getTitle() { return appTitle; }
    public boolean getIsSubApp() { return isSubApp; }
    public boolean isContainerApp() { return containerApp; }
    public boolean isFavoritesEnabled() { return favoritesEnabled; }
    public boolean isChatEnabled() { return chatEnabled; }
    public boolean isSearchEnabled() { return searchEnabled; }
    public boolean canBecomeHome() { return canBecomeHome; }
    public int getTintColor() { return ColorUtil.parseColorOrDefault(getPalette(DisplayOptions.THEME_PALETTE).primaryAccent); }
    public ApplicationStructure getStructure() { return structure; }
    public AppUser getAppUser() { return appUser; }

    public TriggerManager getTriggerManager() {
        // Created once on first call and then kept for the life of this instance.
        if (triggerManager == null) triggerManager = new TriggerManager();
        return triggerManager;
    }

    public AuthManager getAuthManager() {
        // The AuthManager is built with the application context taken from TheChurchApp.
        if (authManager == null) authManager = new AuthManager(TheChurchApp.getAppContext());
        return authManager;
    }

    /** Offers to make this app the one that opens at start. */
    public void dispatchPromptForSetAsHome() {
        // Does nothing when can_become_home is false or this app is already the default; otherwise
        // it makes this app the default at once through FeedClient.
        if (canBecomeHome() && !FeedClient.isDefaultApp(this)) FeedClient.setDefaultApp(this);
    }

    /** Asks for push notifications when the app has them. */
    public void dispatchTriggers() {
        if (supportsPushNotifications()) dispatchPromptForPushNotification();
    }

    public void showConnectionBar(boolean show, boolean limited, boolean connecting, String text) {
        connectionBarData.visible = show;
        connectionBarData.limited = limited;
        connectionBarData.connecting = connecting;
        connectionBarData.text = text;
        // notifyChange tells bound views that every property may have changed, so all four fields
        // are set first and a single notification follows.
        connectionBarData.notifyChange();
    }

    //	Loading
    //----------------------------

    /**
     * Loads the setup feed, then the structure feed (constant structure_url, JSON or XML), then
     * the side menu's feed (constant app_menu_url) and the kebab menu's feed (constant
     * kebab_menu_url) into the caches that AppMenuHandler reads. The listener hears onLoadStarted
     * and onLoadCompleted once the structure is there (a menu that fails to load leaves the menu
     * as it was), or onLoadFailed with the stage that failed.
     */
    public void load(final AppLoadListener listener) {
        final FeedClient client = FeedClient.getInstance();
        // The setup feed is cached under appKey plus "_setup"; both a cached copy and a network
        // copy arrive at FeedLoaded.
        client.loadFeed(client.getSetupUrl(appKey), appKey + SETUP_CACHE_SUFFIX, new FeedCallback() {
            @Override
            public void FeedLoaded(String data, int statusCode, Map<String, String> headers, boolean cached) {
                // A null body, or a parse that returns false, stops the chain at the Setup stage;
                // the structure is requested only after the constants, including structure_url,
                // are in place.
                if (data == null || !parseJson(data)) {
                    listener.onLoadFailed(ApplicationInstance.this, AppLoadContext.Setup, new IllegalArgumentException("Unreadable setup feed"));
                    return;
                }
                loadStructure(listener);
            }

            @Override
            public void FeedNotModified(String data, Map<String, String> headers) {
                // A 304 reuses the cached body and passes it on as a cached load with status 304,
                // so it is parsed exactly like a fresh one.
                FeedLoaded(data, HttpURLConnection.HTTP_NOT_MODIFIED, headers, true);
            }

            @Override
            public void FeedLoadError(Exception e) {
                listener.onLoadFailed(ApplicationInstance.this, AppLoadContext.Setup, e);
            }
        }, new HttpRequest());
    }

    private void loadStructure(final AppLoadListener listener) {
        String url = getConstant(STRUCTURE_URL);
        // Without structure_url there is nothing to fetch, so the Structure stage fails at once
        // and no request is made.
        if (StringUtils.isEmpty(url)) {
            listener.onLoadFailed(this, AppLoadContext.Structure, new IllegalStateException("No structure_url in the setup"));
            return;
        }
        // The feed is parsed into a fresh object, which replaces the field only after finish
        // accepts it, so a failed reload never leaves a half-parsed structure behind.
        final ApplicationStructure loading = new ApplicationStructure();
        FeedClient.getInstance().loadFeed(url, appKey + STRUCTURE_CACHE_SUFFIX, new FeedCallback() {
            @Override
            public void FeedLoaded(String data, int statusCode, Map<String, String> headers, boolean cached) {
                // The ApplicationStructure parses the body itself and records the outcome in
                // dataState, which finish then checks.
                loading.FeedLoaded(data, statusCode, headers, cached);
                finish();
            }

            @Override
            public void FeedNotModified(String data, Map<String, String> headers) {
                loading.FeedNotModified(data, headers);
                finish();
            }

            @Override
            public void FeedLoadError(Exception e) {
                listener.onLoadFailed(ApplicationInstance.this, AppLoadContext.Structure, e);
            }

            private void finish() {
                // Acceptance needs both a completed download state and parsed content, so a feed
                // that arrives but holds no content fails here as well.
                if (loading.dataState != DataState.DOWNLOAD_COMPLETE || !loading.hasContent()) {
                    listener.onLoadFailed(ApplicationInstance.this, AppLoadContext.Structure, new IllegalArgumentException("Unreadable structure feed"));
                    return;
                }
                structure = loading;
                // onLoadStarted comes after the structure is set, so a listener already sees
                // getStructure as non-null, and it comes before the menu feeds are fetched.
                listener.onLoadStarted(ApplicationInstance.this);
                loadAppMenu(listener);
            }
        }, new HttpRequest());
    }

    private void loadAppMenu(final AppLoadListener listener) {
        // The kebab menu is requested only after the app menu's callback has run, and
        // onLoadCompleted only after both, so the two fetches happen one after the other.
        loadMenu(APP_MENU_URL, AppMenuHandler.KEY_APP_MENU,
                () -> loadMenu(KEBAB_MENU_URL, AppMenuHandler.KEY_KEBAB_MENU, () -> listener.onLoadCompleted(this)));
    }

    /** Loads the feed of the setup constant into the cache key, then goes on (also with no feed or a failed one). */
    private void loadMenu(String constant, String cacheKey, final Runnable then) {
        String url = getConstant(constant);
        // A missing constant skips the fetch but still continues the chain, so an app without that
        // menu still completes.
        if (StringUtils.isEmpty(url)) {
            then.run();
            return;
        }
        // The body is ignored here; the feed lands in the cache under cacheKey for AppMenuHandler
        // to read, and every outcome, failures included, runs the next step so a menu never blocks
        // completion.
        FeedClient.getInstance().loadFeed(url, cacheKey, new FeedCallback() {
            @Override
            public void FeedLoaded(String data, int statusCode, Map<String, String> headers, boolean cached) {
                then.run();
            }

            @Override
            public void FeedNotModified(String data, Map<String, String> headers) {
                then.run();
            }

            @Override
            public void FeedLoadError(Exception e) {
                then.run();
            }
        }, new HttpRequest());
    }
}
