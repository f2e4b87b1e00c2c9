/*
 * Hosts an app's main screen. It asks FeedClient to load an app by key and shows a splash or
 * loading layout in the meantime. When the load callback reports the current ApplicationInstance,
 * it swaps in the inflated main layout, with a bottom tab bar built from the structure's
 * navigation items. Deep-link handlers queued in TheChurchApp.deepLinkHandlers are then drained:
 * each either switches to a matching tab or navigates directly, while a queued AppHandler starts
 * loading another app instead. Back presses, key events and permission results go to the current
 * tab's fragment. The structure survives configuration changes as the retained non-configuration
 * object, and the selected tab index survives in the saved state bundle.
 */
package com.lanmetra.thechurchapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStateKey;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.GeofenceReceiverHolder;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ThemeApplier;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.glide.GlideEntryPoint;
import com.lanmetra.util.glide.GlideImageLoader;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenuController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own load listener, since loadAppByKey passes this activity to FeedClient.
 */
public class MainActivity extends BaseActivity implements AppLoadListener {
    /**
     * Static entry point used by start() to choose between this screen and the sub-app screen.
     */
    public static final Companion Companion = new Companion();
    /**
     * Created in onCreate over the inflated main layout, so it exists before any load callback
     * arrives; it drives both the bottom bar and the tab fragments.
     */
    private BottomTabAdapter bottomBarController;
    /**
     * Set from the current instance in initializeContent, from applyInstance, or from the retained
     * object after a configuration change; getNavigationHandler also returns it.
     */
    private ApplicationStructure structure;
    /**
     * Restored from the saved bundle in onCreate and stored again in onSaveInstanceState; passed
     * along whenever tab items are set.
     */
    private int selectedIndex;
    /**
     * False until initializeContent has run to the end; while it is false, showLoadingScreen may
     * still change the layout.
     */
    public boolean contentLoaded;
    /**
     * Inflated in onCreate but only set as content in initializeContent, so the splash stays on
     * screen until there is something to show.
     */
    private View contentView;

    /**
     * The structure is read before the isAlive check, so a dead activity still keeps the new
     * structure even though nothing else here runs.
     */
    private final void initializeContent() {
        Log.i("MainActivity", "initializeContent()");
        ApplicationInstance applicationInstance = ApplicationInstance.getCurrentInstance();
        this.structure = applicationInstance.getStructure();
        ApplicationInstance.removeSavedAppStack();
        if (!this.isAlive()) {
            return;
        }
        // Phones are held to sensor portrait; tablets keep free rotation.
        if (!DeviceUtils.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // A pending deep link to another app takes precedence over showing this one
        for (CommonHandler deepLink : TheChurchApp.deepLinkHandlers) {
            if (deepLink instanceof AppHandler) {
                // Removing the handler and returning at once stops the for-each from going on over
                // the changed list. An AppHandler with an empty key is dropped without loading
                // anything, and in both cases this screen shows no content.
                TheChurchApp.deepLinkHandlers.remove(deepLink);
                AppHandler appHandlerFromDeepLink = (AppHandler) deepLink;
                if (StringUtils.isNotEmpty(appHandlerFromDeepLink.appKey)) {
                    this.loadAppByKey(appHandlerFromDeepLink.appKey);
                }

                return;
            }
        }

        this.setContentView(this.contentView);
        boolean showBottomBar = ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar;
        // With showBottomBar off, the bar is only hidden; selectNavigationHandler still calls
        // switchTab and skips only the bar's own selection.
        ViewHelper.setVisible(this.contentView.findViewById(R.id.bottom_tabbar), showBottomBar);
        this.applyToolbarSetup();
        this.showBottomBar();
        // A null structure hands null items to the tab controller, which keeps the saved selected
        // index.
        this.bottomBarController.setTabItems(this.structure != null ? this.structure.navigationItems : null, this.selectedIndex);
        // Runs once the tab items are set, so handlers queued before content existed are sent
        // either to a matching tab or to a plain navigation.
        this.clearPendingHandlers();
        CastManager.initialize();
        // From here on, showLoadingScreen does nothing.
        this.contentLoaded = true;
    }

    private final void logDebugModeState() {
        // Shows the toast each time it is called; no setting is read here, and onStart decides
        // when it runs.
        AppUtil.showToast("Debug mode is ON");
    }

    /**
     * Thin static wrapper over Companion.launch, so callers need not reach the nested object.
     */
    public static final void start(String appKey, Context context, int flags) {
        Companion.launch(appKey, context, flags);
    }

    @Override
    public boolean showsActionBar() {
        // The top bar needs both the base class's condition and the current instance's showTopBar
        // option.
        return super.showsActionBar() && ApplicationInstance.getCurrentInstance().displayOptions.showTopBar;
    }

    @Override
    public void showBottomBar() {
        // Without the drawer layout in the current content there is nothing to theme;
        // initializeContent calls this again right after setting the main layout.
        if (super.findViewById(R.id.main_drawer_layout) == null) {
            return;
        }

        // The palette named bottomBar is applied to the tab bar view, anchored to the bottom edge.
        ThemeApplier.Builder builder = new ThemeApplier.Builder(this);
        builder.setPaletteName("bottomBar");
        builder.setGravity(Gravity.BOTTOM);
        builder.setTarget(this.bottomBarController.getBottomTabBar());
        builder.apply();
    }

    public final void clearPendingHandlers() {
        // Takes from the head each time rather than iterating, because the list shrinks as it is
        // drained. With two queued handlers, the first is selected and then the second, so
        // whatever the second causes is what ends up shown.
        while (TheChurchApp.deepLinkHandlers.size() > 0) {
            CommonHandler handler = TheChurchApp.deepLinkHandlers.get(0);
            TheChurchApp.deepLinkHandlers.remove(handler);
            this.selectNavigationHandler(handler);
        }

    }

    public final BottomTabAdapter getTabController() {
        return this.bottomBarController;
    }

    /**
     * Does nothing once content has loaded.
     */
    public final void showLoadingScreen() {
        if (!this.contentLoaded) {
            View loadingImageView = super.findViewById(R.id.loading_image_view);
            int currentLayoutId = R.layout.app_loading_view;
            // Which layout is on screen is read from whether the loading image view exists:
            // present means app_loading_view, absent means splash. The wanted layout is
            // app_loading_view for a sub-app and splash otherwise. Example: a sub-app starting
            // over the splash gives shown splash and wanted app_loading_view, so the layout is
            // swapped; a root app on the splash keeps it.
            int shownLayoutId = loadingImageView != null ? R.layout.app_loading_view : R.layout.splash;
            ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
            if (!currentInstance.getIsSubApp()) {
                currentLayoutId = R.layout.splash;
            }

            if (shownLayoutId != currentLayoutId) {
                DataBindingUtil.setContentView(this, currentLayoutId);
            }

            // Only the loading layout gets themed and filled with a title and an image; the splash
            // is left as it is.
            if (currentLayoutId != R.layout.splash) {
                // Two separate builders give the top and bottom edges the same white and black
                // colours, one for each gravity.
                ThemeApplier.Builder topTheme = new ThemeApplier.Builder(this);
                // Neutral loading theme: black on white, top and bottom.
                topTheme.setPrimaryColor(Color.WHITE);
                topTheme.setPrimaryAccentColor(Color.BLACK);
                topTheme.setGravity(Gravity.TOP);
                topTheme.apply();
                ThemeApplier.Builder bottomTheme = new ThemeApplier.Builder(this);
                bottomTheme.setPrimaryColor(Color.WHITE);
                bottomTheme.setPrimaryAccentColor(Color.BLACK);
                bottomTheme.setGravity(Gravity.BOTTOM);
                bottomTheme.apply();
                NavigationItem loadingNavItem = null;
                NavigationItemStates states = ApplicationInstance.getCurrentInstance().states;
                // With no states, loadingNavItem stays null, so no image is requested and a null
                // title goes to the text view.
                if (states != null) {
                    loadingNavItem = ApplicationInstance.getCurrentInstance().states
                            .getNavigationItemForState(NavigationItemStateKey.LOADING);
                }

                ImageView imageView = (ImageView) super.findViewById(R.id.loading_image_view);
                if (imageView != null) {
                    // The image URL is picked for a square of the configured pixel size, in the
                    // icon_circle style.
                    int dimensionsPixelSize = this.getResources().getDimensionPixelSize(R.dimen.app_loading_view_image_size);
                    URL loadingImageUrl = null;
                    if ((loadingNavItem != null ? loadingNavItem.images : null) != null) {
                        loadingImageUrl = loadingNavItem.images.getOptimalUrl(dimensionsPixelSize, dimensionsPixelSize, "icon_circle");
                    }

                    if (loadingImageUrl != null) {
                        GlideImageLoader.GlideLoader glideLoader = GlideImageLoader.glideLoader;
                        String urlString = loadingImageUrl.toString();
                        GlideRequests glideRequests = GlideEntryPoint.with(this);
                        // The image container is only shown once the image has loaded
                        glideLoader.load(urlString, glideRequests)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        View imageContainer = MainActivity.this.findViewById(R.id.loading_image_view_container);
                                        ViewHelper.setVisible(imageContainer, true);
                                        // Returning false lets Glide still put the drawable into
                                        // the image view; this callback only reveals the
                                        // container.
                                        return false;
                                    }

                                    @Override
                                    public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // On failure the container's visibility is left unchanged
                                        // and Glide goes on with its own failure handling.
                                        return false;
                                    }
                                }).into(imageView);
                    }
                }

                TextView loadingTextView = (TextView) super.findViewById(R.id.loading_text_view);
                if (loadingTextView != null) {
                    String loadingTitle = null;
                    if (loadingNavItem != null) {
                        loadingTitle = loadingNavItem.title;
                    }

                    ViewHelper.setTextOrHide(loadingTextView, loadingTitle, true);
                }

                Button buttonCancel = (Button) super.findViewById(R.id.loading_cancel_button);
                if (buttonCancel != null) {
                    buttonCancel.setOnClickListener(view -> {
                    });
                }

            }
        }
    }

    @Override
    protected View.OnClickListener createTitleClickListener(FadingTextView titleView) {
        // A tap on the title is forwarded to the current tab item's navigation handler as a click
        // on the action bar title id. With no controller, item or handler, the tap does nothing.
        return new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NavigationItem navigationItem = null;
                if (MainActivity.this.getTabController() != null) {
                    navigationItem = MainActivity.this.getTabController().getCurrentTabItem();
                }

                NavigationHandler navigationHandler = null;
                if (navigationItem != null) {
                    navigationHandler = navigationItem.getNavigationHandler();
                }

                if (navigationHandler != null) {
                    navigationHandler.onActionItemClicked(R.id.actionbar_title);
                }

            }
        };
    }

    /**
     * A null handler, or one that is not a NavigationHandler, is ignored.
     */
    public final void selectNavigationHandler(CommonHandler handler) {
        if (handler != null) {
            if (handler instanceof NavigationHandler) {
                NavigationHandler navigationHandler = (NavigationHandler) handler;
                // Looks for the first tab whose handler equals the given one under the handler's
                // equals; -1 means no match. Example: a handler equal to the third item's handler
                // gives tabIndex 2.
                int tabIndex = -1;
                if (this.structure != null) {
                    List<NavigationItem> tabNavItems = this.structure.navigationItems;
                    if (tabNavItems != null) {
                        int size = tabNavItems.size();
                        for (int i = 0; i < size; ++i) {
                            NavigationHandler itemHandler = tabNavItems.get(i).getNavigationHandler();
                            if (navigationHandler.equals(itemHandler)) {
                                tabIndex = i;
                                break;
                            }
                        }
                    }
                }

                if (tabIndex >= 0) {
                    if (this.bottomBarController != null) {
                        if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
                            BottomNavigationView bottomNavigationView = this.bottomBarController.getBottomTabBar();
                            // The tab index is passed as the bar's item id. switchTab below
                            // changes the fragment even when the bar is hidden.
                            bottomNavigationView.setSelectedItemId(tabIndex);
                        }

                        this.bottomBarController.switchTab(tabIndex);
                    }
                } else {
                    // A handler with no matching tab is stamped with the current time in
                    // milliseconds under sapTimestamp. It is then handed to navigateOrShowError
                    // along with the content-unavailable message.
                    navigationHandler.setExtra("sapTimestamp", String.valueOf(System.currentTimeMillis()));
                    NavigationHandler.navigateOrShowError(navigationHandler, this, R.string.error_content_is_unavailable, 0);
                }
            }
        }
    }

    @Override
    public void onLoadStarted(ApplicationInstance appInstance) {
        // Callbacks for any instance other than the current one are ignored, so loading another
        // app does not rebuild this screen.
        if (appInstance == ApplicationInstance.getCurrentInstance()) {
            this.initializeContent();
        }
    }

    @Override
    public void onLoadFailed(ApplicationInstance appInstance, AppLoadContext appLoadContext, Exception ex) {
        // A null exception and an exception whose toString gives null both log as unknown.
        String message = ex == null ? null : ex.toString();
        if (message == null) {
            message = "unknown";
        }

        Log.e("MainActivity", "App Key Resolver Error: " + message);
        if (this.isAlive()) {
            if (appInstance == ApplicationInstance.getCurrentInstance()) {
                // A Setup failure with empty constants returns without showing anything. A
                // Structure failure returns when the instance already holds a structure with
                // content. Every other case goes on to build a screen with placeholder tabs.
                switch (appLoadContext) {
                    case Setup:
                        if (StringUtils.isEmpty(appInstance.getConstants())) {
                            return;
                        }
                        break;
                    case Structure:
                        if (appInstance.getStructure() != null && appInstance.getStructure().hasContent()) {
                            return;
                        }
                        break;
                    default:
                        break;
                }

                // Content is set up first so the bottom bar is in the view hierarchy; the
                // placeholder items then replace whatever tabs it was given.
                this.initializeContent();
                // Placeholder tabs so the bottom bar still has items
                ArrayList<NavigationItem> navItems = new ArrayList<>();

                // i runs from 0 to 3 inclusive, making four items, each with a list handler
                // created with a null argument.
                for (int i = 0; i <= 3; ++i) {
                    NavigationItem navItem = new NavigationItem();
                    navItem.setNavigationHandler(NavigationHandler.CreateHandler("list", (String) null));
                    navItems.add(navItem);
                }

                this.showBottomBar();
                this.bottomBarController.setTabItems(navItems, this.selectedIndex);
            }
        }
    }

    @Override
    public void onLoadCompleted(ApplicationInstance applicationInstance) {
        // appMenu comes from the base class and may be null here.
        if (this.appMenu != null) {
            this.appMenu.reload();
        }
        // the kebab menu is built again with the rows of its feed, now kept
        this.invalidateOptionsMenu();
        // the app's triggers (the push prompt, then the push registration) once this screen is up
        AppUtil.dispatchTriggersWhenReady();
    }

    public final void loadAppByKey(String appKey) {
        // The result comes back through this activity's onLoadStarted, onLoadFailed and
        // onLoadCompleted.
        FeedClient.getInstance().loadApp(appKey, this);
    }

    /**
     * A null instance is ignored. With content, each tab handler's fragment is reset before the
     * screen is rebuilt, so the tabs are recreated for this structure. Without content, the app is
     * loaded again by its key and the load callbacks take over.
     */
    public final void applyInstance(ApplicationInstance appInstance) {
        if (appInstance != null) {
            if (appInstance.getStructure() != null && appInstance.getStructure().hasContent()) {
                this.structure = appInstance.getStructure();

                for (NavigationItem item : this.structure.navigationItems) {
                    NavigationHandler subHandler = item.getNavigationHandler();
                    if (subHandler != null) {
                        subHandler.resetFragment();
                    }
                }

                this.initializeContent();
            } else {
                this.loadAppByKey(appInstance.appKey);
            }
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The current tab's React Native fragment sees the key event first; the default dispatch
        // runs only when that fragment does not consume it.
        boolean reactHandled = false;
        if (this.bottomBarController != null) {
            int index = this.bottomBarController.getCurrentIndex();
            Fragment fragment = this.bottomBarController.getItem(index);
            if (fragment instanceof ReactNativeHandlerFragment) {
                reactHandled = ((ReactNativeHandlerFragment) fragment).dispatchKeyEvent(event);
            }
        }

        return reactHandled || super.dispatchKeyEvent(event);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Paired with getLastCustomNonConfigurationInstance in onCreate, so a configuration change
        // keeps the loaded structure.
        return this.structure;
    }

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        Log.i("MainActivity", "starting onCreate()");
        super.onCreate(savedInstanceState);
        ReactPlatformBridge.Companion.startReactActivity(this, null);
        this.contentLoaded = false;
        TheChurchApp.refreshSessionId();
        this.overridePendingTransition(0, 0);
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        // The splash is set only on a fresh start; after recreation, only the selected tab index
        // is taken from the bundle.
        if (savedInstanceState == null) {
            DataBindingUtil.setContentView(this, R.layout.splash);
        } else {
            this.selectedIndex = savedInstanceState.getInt("selected_index");
        }

        PlaylistLibrary.checkAndMigrateMediaDownloads(this);
        AppUtil.installSecurityProvider(this);
        this.contentView = ViewHelper.inflate(R.layout.main_activity, null, this);
        this.bottomBarController = new BottomTabAdapter(this, this.contentView);
        // With a retained structure that has content, the screen is built at once without a new
        // load. This skips the orientation, app key, analytics and geofence steps below.
        Object savedStructure = this.getLastCustomNonConfigurationInstance();
        this.structure = savedStructure instanceof ApplicationStructure ? (ApplicationStructure) savedStructure : null;
        if (this.structure != null && this.structure.hasContent()) {
            this.initializeContent();
            return;
        }

        // Set here as well, so the splash and loading layouts are held to portrait on phones
        // before initializeContent runs.
        if (!DeviceUtils.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        String appKey = this.getIntent().getStringExtra("appKey");
        // With no appKey extra and the dispatched flag false, a fixed key string is used; when the
        // flag is true, the null key goes on to loadAppByKey.
        if (appKey == null && !FeedClient.getDispatchedFlag().booleanValue()) {
            appKey = "YOUR_APP_KEY";
        }

        this.loadAppByKey(appKey);
        AnalyticsTracker.INSTANCE.logUserProperties();
        GeofenceReceiverHolder.INSTANCE.registerGeofenceReceiver();
        Log.i("MainActivity", "finishing onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tabs are released only when the activity is not being destroyed for a configuration
        // change.
        if (!this.isChangingConfigurations()) {
            if (this.bottomBarController != null) {
                this.bottomBarController.releaseTabs();
            }
        }

        // Sets the foreground flag that the next onStart checks.
        TheChurchApp.markForeground();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back: an open menu closes first, then the current tab may use the
        // back press, and only then the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.isMenuOpen()) {
                this.closeMenu();
                return true;
            }

            // The current tab is only asked when a structure is loaded and the tab controller
            // exists; a true result consumes the back press.
            if (this.getNavigationHandler() != null && this.bottomBarController != null) {
                int index = this.bottomBarController.getCurrentIndex();
                Fragment fragment = this.bottomBarController.getItem(index);
                if (fragment instanceof HandlerFragment && ((HandlerFragment) fragment).onBackKeyPressed()) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the current tab's fragment, and only when it is a
        // HandlerFragment.
        if (this.bottomBarController != null) {
            int index = this.bottomBarController.getCurrentIndex();
            Fragment fragment = this.bottomBarController.getItem(index);
            if (fragment instanceof HandlerFragment) {
                ((HandlerFragment) fragment).handleRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // A sub-app's screen that ends makes the app below it current again, before that app's
        // screen resumes (the same pop AppUtilityActivity makes when it ends).
        if (this.isFinishing() && ApplicationInstance.getCurrentInstance() != ApplicationInstance.getRootInstance()) {
            ApplicationInstance.popInstance();
        }
    }

    @Override
    public void onResume() {
        // The menu navigation stack is cleared before the base class resumes.
        AppMenuController.clearNavigationStack();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BottomTabAdapter tabController = this.bottomBarController;
        // With no tab controller, index 0 is saved and kept in selectedIndex.
        int currentIndex = tabController == null ? 0 : tabController.getCurrentIndex();
        this.selectedIndex = currentIndex;
        outState.putInt("selected_index", currentIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only while the foreground flag is set and then clears it through markBackground. So
        // the launch count and toast fire once per start that follows an onDestroy, or whatever
        // else sets the flag.
        if (TheChurchApp.isForeground()) {
            this.logDebugModeState();
            TheChurchApp.incrementLaunchCount();
            TheChurchApp.markBackground();
        }

    }

    @Override
    public NavigationHandler getNavigationHandler() {
        // The loaded structure serves as the navigation handler; it is null until a structure is
        // known.
        return this.structure;
    }

    @Override
    protected void applyToolbarSetup() {
        super.applyToolbarSetup();
        // Triggers are registered only when the action bar shows, a structure is loaded, and the
        // app menu has a drawer toggle. The search trigger also needs search enabled on the search
        // provider instance and a current instance that is not a container app. Both triggers use
        // the same menu button id.
        if (this.showsActionBar() && this.getNavigationHandler() != null && this.appMenu != null) {
            if (this.appMenu.getDrawerToggle() != null) {
                ApplicationInstance.getCurrentInstance().getTriggerManager()
                        .register(TriggerKey.SIDEMENU, R.id.app_menu_button);
                ApplicationInstance searchProviderInstance = ApplicationInstance.getSearchProviderInstance();
                if (searchProviderInstance.isSearchEnabled()) {
                    ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
                    if (!currentInstance.isContainerApp()) {
                        ApplicationInstance.getCurrentInstance().getTriggerManager()
                                .register(TriggerKey.SEARCH, R.id.app_menu_button);
                    }
                }
            }
        }

    }

    public static final class Companion {
        public final void launch(String appKey, Context context, int flags) {
            // The instance stack is saved before the instance for the key is looked up.
            ApplicationInstance.saveStack();
            ApplicationInstance appInstance = ApplicationInstance.getInstance(appKey);
            // Sub-apps open SubAppMainActivity; every other app opens this class. The key travels
            // as the appKey extra that onCreate reads.
            Class<?> activityClass = appInstance.getIsSubApp() ? SubAppMainActivity.class : MainActivity.class;
            Intent intent = new Intent(context, activityClass);
            intent.addFlags(flags);
            intent.putExtra("appKey", appKey);
            context.startActivity(intent);
            // A zero-length transition on the calling activity matches the one onCreate sets, so
            // the switch happens without animation.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(0, 0);
            }

        }

        /**
         * Private, so the static Companion field is the only instance.
         */
        private Companion() {
        }
    }
}
