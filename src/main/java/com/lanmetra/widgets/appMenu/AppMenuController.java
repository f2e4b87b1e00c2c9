/*
 * Drives the side navigation drawer of a BaseActivity, built from an AppMenuHandler's rows, an
 * optional favorites list, a badge, an expand bar and an ActionBarDrawerToggle. A row tap only
 * highlights the row, records pendingPosition and pendingSource, and closes the drawer; the
 * toggle's onDrawerClosed performs the navigation, and a drag or a reopen cancels it. A static
 * stack of main-menu positions is shared by all instances and decides the current row. A local
 * broadcast receiver rebuilds the views on a favorites refresh until destroy unregisters it and
 * drops every reference.
 */
package com.lanmetra.widgets.appMenu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesAdapter;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.glide.GlideEntryPoint;
import com.lanmetra.util.touch.GestureTouchListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Controls the app menu drawer.
 */
public class AppMenuController {
    /**
     * Cast from the constructor's context, so the context must be a BaseActivity. destroy sets it
     * to null, after which the null-guarded methods return early.
     */
    private BaseActivity activity = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private RecyclerView menuList = null;
    private RecyclerView favoritesList = null;
    private DrawerLayout drawerLayout = null;
    private AppMenuHandler menuHandler = null;
    private FavoritesHandler favoritesHandler = null;
    private AppMenuAdapter menuAdapter = null;
    private FavoritesAdapter favoritesAdapter = null;
    /**
     * Static, so it outlives each controller and activity; the last entry is the current row. Only
     * consecutive duplicates are avoided, so a sequence such as 2, 5, 2 can occur.
     */
    private static ArrayList<Integer> navigationStack = new ArrayList<>();

    private float widthRatio = 0.84f;
    private final int maxContentWidth = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.app_menu_max_content_width);
    /**
     * Field initializers run in declaration order, so widthRatio and maxContentWidth are set
     * before this line. Example: a smallest width of 400 px gives 336 px, unless the max content
     * dimension is smaller.
     */
    private int menuWidth = Math.min((int) (DeviceUtils.getSmallestScreenWidth() * widthRatio), maxContentWidth);

    /**
     * Both stay -1 until applyThemeColors parses the side-menu palette; setupBadge later tints the
     * logo with accentColor.
     */
    private int accentColor = -1;
    private int backgroundColor = -1;
    /**
     * A pendingPosition of -1 means no navigation is waiting. A row click sets it together with
     * pendingSource, and onDrawerClosed consumes it.
     */
    private int pendingPosition = -1;
    private MenuSource pendingSource = MenuSource.DEFAULT;

    /**
     * Receives favorites updates
     */
    private BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleFavoritesEvent(intent);
        }
    };

    /**
     * Constructor
     */
    public AppMenuController(Context context) {
        // The order of the calls below matters. The menu handler must be loaded before
        // setupMenuList reads its rows. The drawer layout must be found before the toggle and the
        // lists, because both call methods on it. The theme colours must be parsed before
        // setupViews tints the badge.
        this.activity = (BaseActivity) context;

        // menu handler
        AppMenuHandler menuHandler = new AppMenuHandler();
        menuHandler.loadData();
        this.menuHandler = menuHandler;

        // no-op init hook
        this.initNoop();

        this.findDrawerLayout();

        this.applyThemeColors();

        this.setupDrawerToggle();

        this.applyMenuWidth();

        this.setupMenuList();

        this.setupFavoritesList();

        this.setupViews();

        this.registerReceiver();
    }

    /**
     * Handles the favoritesEvent
     *
     * @param intent Intent with extra "eventType".
     */
    private FavoritesHandler.EventType handleFavoritesEvent(final Intent intent) {
        //get the event
        final FavoritesHandler.EventType eventType = (FavoritesHandler.EventType) intent.getSerializableExtra("eventType");

        //given the eventType do something
        switch (eventType) {
            // Only REFRESHED does anything: it rebuilds the divider, expand bar, app bar and
            // badge, but not the favorites adapter. It is skipped once the activity is null or not
            // alive.
            case REFRESHED:
                if (this.activity != null && this.activity.isAlive()) {
                    this.setupViews();
                }
                break;
            default:
                break;
        }

        return eventType;
    }

    /**
     * Lock the drawer closed if context is an {@link AppCompatActivity}
     *
     * @param context App context
     * @param locked  true to lock
     */
    public static void lockDrawer(final Context context, boolean locked) {
        // Static so callers without a controller can lock the drawer. Non-AppCompat contexts, and
        // layouts without the main drawer, are ignored.
        if ((context instanceof AppCompatActivity)) {
            final DrawerLayout drawerLayout = (DrawerLayout) ((AppCompatActivity) context).findViewById(R.id.main_drawer_layout);
            if (null != drawerLayout) {
                drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    /**
     * Set the currently selected item
     *
     * @param adapter  The adapter
     * @param position The selected position
     */
    private void setSelectedPosition(TableAdapter adapter, int position) {
        if (null != adapter) {
            // The field is written directly and the whole list is redrawn, so the previous
            // highlight is repainted too.
            adapter.selectedPosition = position;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Navigate to a menu item
     *
     * @param source          The list the item belongs to
     * @param adapterPosition The position
     */
    private void navigateTo(final MenuSource source, int adapterPosition) {
        // A negative position means there is no row to navigate to, so this return avoids an
        // out-of-range get.
        if (adapterPosition < 0) {
            return;
        }

        //get the row at the position
        final TableRow tableRow = source == MenuSource.FAVORITES ? favoritesHandler.tableRows.get(adapterPosition) : menuHandler.rows.get(adapterPosition);
        final CommonHandler itemHandler = tableRow.getHandler();

        if (itemHandler instanceof NavigationHandler) {

            //navigate to the item (regardless of if row is disabled!)
            if ((!(itemHandler instanceof ApplicationStructure)) && (!(itemHandler instanceof AppHandler))) {
                ((NavigationHandler) itemHandler).setExtraWithRootAppAssociation();
            }
            ((NavigationHandler) itemHandler).setTitle(tableRow.getName());
            ((NavigationHandler) itemHandler).navigate(activity);

            //disable transition
            this.activity.overridePendingTransition(0, 0);

            //Update navigation stack
            if (source == MenuSource.DEFAULT) {
                // Only main-menu navigation is pushed, and never twice in a row. Example: with
                // stack [0, 3], navigating to 3 leaves it [0, 3], while navigating to 5 gives [0,
                // 3, 5].
                if ((navigationStack.size() == 0) || (navigationStack.get(navigationStack.size() - 1) != adapterPosition)) {
                    navigationStack.add(adapterPosition);
                }
            }
        }
    }

    /**
     * Create the badge touch listener, which opens the badge link on tap.
     *
     * @return TouchListener
     */
    private DebugTouchListener createBadgeTouchListener() {
        // A tap opens the badge destination in the external browser; a long press, inherited from
        // DebugTouchListener, opens the debug screen.
        return new DebugTouchListener(this.activity) {
            @Override
            public void onTap(View v) {

                Log.d("Touch", "onClick()");
                if (StringUtils.isNotEmpty("http://badge.example/app-badge")) {
                    NavigationHandler.navigate("externalBrowser", "http://badge.example/app-badge", activity);
                }
            }
        };
    }

    /**
     * Clear the navigation stack.
     */
    public static void clearNavigationStack() {
        // The list is replaced rather than cleared. Because it is static, this resets the current
        // row for every controller, and getCurrentPosition falls back to 0 or -1.
        navigationStack = new ArrayList<Integer>();
    }

    /**
     * Hide the active app bar.
     */
    private void hideActiveAppBar() {

        if (null == this.activity) {
            return;
        }
        // Runs on every setupViews call, so the bar is hidden again after each favorites refresh.
        final View appBar = this.activity.findViewById(R.id.app_menu_active_app_bar);
        ViewHelper.setVisible(appBar, false);
    }

    /**
     * Update bottomBarDivider
     */
    private void updateBottomBarDivider() {

        if (null == this.activity)
            return;

        final View bottomBarDivider = this.activity.findViewById(R.id.app_menu_bottom_bar_divider);
        // The divider is shown only when favorites are enabled, and it takes the palette's block
        // colour.
        ViewHelper.setVisible(bottomBarDivider, ApplicationInstance.getRootInstance().isFavoritesEnabled());
        if (null != bottomBarDivider) {
            bottomBarDivider.setBackgroundColor(ColorUtil.parseColor(ApplicationInstance.getSideMenuThemePalette().block));
        }
    }

    /**
     * Apply the theme colors to this controller's views
     */
    private void applyThemeColors() {

        if (null == this.activity) {
            return;
        }

        // Colours are parsed once here. A later palette change reaches the divider and expand bar
        // on the next setupViews, but not these containers or accentColor.
        final ColorPalette themePalette = ApplicationInstance.getSideMenuThemePalette();
        this.accentColor = ColorUtil.parseColor(themePalette.primaryAccent);
        this.backgroundColor = ColorUtil.parseColor(themePalette.primary);

        final View appMenuContainer = this.activity.findViewById(R.id.app_menu_container);
        if (null != appMenuContainer) {
            appMenuContainer.setBackgroundColor(this.backgroundColor);
        }

        final View appMenuBadgeContainer = this.activity.findViewById(R.id.app_menu_badge_container);
        if (null != appMenuBadgeContainer) {
            appMenuBadgeContainer.setBackgroundColor(this.backgroundColor);
        }

        final View badgeChevron = this.activity.findViewById(R.id.badge_chevron);
        if (null != badgeChevron) {
            ViewCompat.setBackgroundTintList(badgeChevron, ColorStateList.valueOf(this.accentColor));
        }
    }

    /**
     * Set up the app menu badge.
     */
    private void setupBadge() {

        if (null == this.activity) {
            return;
        }
        // The layout must contain the badge container and the logo view, because both are used
        // without a null check.
        final FrameLayout appMenuBadgeContainer = (FrameLayout) this.activity.findViewById(R.id.app_menu_badge_container);
        ViewHelper.setVisible(appMenuBadgeContainer, true);
        appMenuBadgeContainer.setOnTouchListener(this.createBadgeTouchListener());

        if (!StringUtils.isNotEmpty("http://badge.example/app-badge")) {
            appMenuBadgeContainer.setForeground(null);
            ViewHelper.setVisible(appMenuBadgeContainer.findViewById(R.id.badge_chevron), false);
        } else {
            ViewHelper.setVisible(appMenuBadgeContainer.findViewById(R.id.badge_chevron), true);
        }
        final int badgePadding = this.activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_padding);
        final int badgeChevronWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_chevron_width);
        // Example: menuWidth 336, padding 16 and chevron width 24 give a logo 336 - 32 - 24 = 280
        // px wide. The same width is passed to the cached branding bitmap lookup.
        final int logoWidth = menuWidth - 2 * badgePadding - badgeChevronWidth;
        final ImageView logoImageView = (ImageView) appMenuBadgeContainer.findViewById(R.id.badge_logo);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) logoImageView.getLayoutParams();
        layoutParams.width = logoWidth;
        logoImageView.setLayoutParams(layoutParams);
        final Bitmap cachedBitmap = LocalCache.getCachedBitmap("menu_branding", logoWidth);
        logoImageView.setImageBitmap(cachedBitmap);
        ViewHelper.setImageTint(logoImageView, this.accentColor);
    }

    /**
     * Setup the menu list
     */
    private void setupMenuList() {
        // grab the drawer view
        this.menuList = (RecyclerView) this.drawerLayout.findViewById(this.getListId());

        // setup the list (if it was found)
        if (this.menuList != null && (null != this.menuHandler.rows)) {

            //create listener
            final View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final TableRow tableRow = (TableRow) v.getTag();
                    if (tableRow != null && tableRow.getHandler() != null) {

                        // The row is found with indexOf in the handler's current rows. If reload
                        // has replaced the handler and no equal row exists, the result is -1, and
                        // onDrawerClosed then performs no navigation.
                        final int tappedPosition = menuHandler.rows.indexOf(tableRow);
                        setSelectedPosition(menuAdapter, tappedPosition);
                        // Navigation waits for onDrawerClosed. Without a drawer layout, the tap
                        // only changes the highlight.
                        if (drawerLayout != null) {
                            pendingPosition = tappedPosition;
                            pendingSource = MenuSource.DEFAULT;
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                    }
                }
            };
            //create adapter
            this.menuAdapter = new AppMenuAdapter<>(
                    activity,
                    /*onClickListener=*/ listener,
                    /*gsf=*/ GlideEntryPoint.with(activity),
                    /*layoutId=*/this.getItemLayoutId(),
                    /*table rows=*/ menuHandler.rows,
                    /*header=*/ menuHandler.header);
            // The highlight is restored from the navigation stack, so a list rebuilt by reload
            // keeps the current row.
            this.menuAdapter.selectedPosition = this.getCurrentPosition();

            this.menuList.setLayoutManager(new LinearLayoutManager(this.activity));
            this.menuList.setAdapter(menuAdapter);
        }
    }

    /**
     * Runs on every setupViews call, replacing the previous touch listener. The bar shows only
     * when favorites are enabled, and a tap animates the favorites list visible; onDrawerClosed
     * hides it again.
     */
    private void setupExpandBar() {
        if (null == this.activity) {
            return;
        }
        final View expandBar = this.activity.findViewById(R.id.app_menu_expand_bar);
        ViewHelper.setVisible(expandBar, ApplicationInstance.getRootInstance().isFavoritesEnabled());
        if (null != expandBar) {
            ViewHelper.setChildTextColor(expandBar, R.id.title, ApplicationInstance.getSideMenuThemePalette().getSecondaryAccentColor());
            final WeakReference<AppMenuController> controllerRef = new WeakReference<>(this);
            expandBar.setOnTouchListener(new DebugTouchListener(this.activity) {
                @Override
                public void onTap(View v) {
                    //get reference or return immediately
                    final AppMenuController controller = controllerRef.get();
                    if (controller == null) {
                        return;
                    }

                    if (ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
                        ViewHelper.animateVisibility(controller.activity.findViewById(R.id.favorites_list), true, controller.activity);
                    }
                }
            });
        }
    }

    /**
     * Setup the favorites list
     */
    private void setupFavoritesList() {
        // Returns when favorites are off, leaving favoritesList, favoritesHandler and
        // favoritesAdapter null; destroy checks the list and the adapter for null.
        if (!ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            return;
        }
        // grab the drawer view
        this.favoritesList = (RecyclerView) this.drawerLayout.findViewById(R.id.favorites_list);

        // setup the list (if it was found)
        if (this.favoritesList != null) {

            final ColorPalette themePalette = ApplicationInstance.getSideMenuThemePalette();
            this.favoritesList.setBackgroundColor(ColorUtil.parseColor(themePalette.primary));

            //create listener
            final View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final TableRow tableRow = (TableRow) v.getTag();
                    if (tableRow != null && tableRow.getHandler() != null) {

                        // The index comes from the APPS handler fetched at click time, while
                        // navigateTo reads favoritesHandler, set from the same getHandler call
                        // during setup. Both must hold the same rows for the position to match.
                        final int tappedPosition = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS).tableRows.indexOf(tableRow);
                        setSelectedPosition(favoritesAdapter, tappedPosition);
                        if (drawerLayout != null) {
                            pendingPosition = tappedPosition;
                            pendingSource = MenuSource.FAVORITES;
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                    }
                }
            };

            this.favoritesHandler = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);
            //create adapter
            this.favoritesAdapter = new FavoritesAdapter<>(
                    activity,
                    /*onClickListener=*/ listener,
                    /*gsf=*/ GlideEntryPoint.with(activity));
            // The adapter is initialized before it is attached to the list, and destroy later
            // calls its destroy.
            this.favoritesAdapter.initialize();

            this.favoritesList.setLayoutManager(new LinearLayoutManager(this.activity));
            this.favoritesList.setAdapter(this.favoritesAdapter);
        }
    }

    /**
     * Get id of list view
     */
    protected int getListId() {
        // Protected, as is getItemLayoutId, so a subclass can supply another list view or row
        // layout; setupMenuList reads both.
        return R.id.drawer_list;
    }

    /**
     * Get the layout id for a menu row
     *
     */
    protected int getItemLayoutId() {
        return R.layout.app_menu_item;
    }

    /**
     * No-op init hook
     */
    private void initNoop() {
    }

    /**
     * Find the drawer layout
     */
    private void findDrawerLayout() {
        // setupDrawerToggle and setupMenuList call methods on this layout, so the activity layout
        // must contain it.
        this.drawerLayout = (DrawerLayout) this.activity.findViewById(R.id.main_drawer_layout);
    }

    /**
     * Set up the divider, expand bar, active app bar and badge.
     */
    private void setupViews() {
        // Called from the constructor and on each favorites refresh. Each call reapplies
        // visibility, colours and touch listeners.
        this.updateBottomBarDivider();

        this.setupExpandBar();

        this.hideActiveAppBar();

        this.setupBadge();
    }

    /**
     * Set the width of the app menu
     */
    private void applyMenuWidth() {
        // menuWidth is computed once, when the controller is created, so a change in screen size
        // only takes effect with a new controller.
        final View container = null != this.activity ? this.activity.findViewById(R.id.app_menu_container) : null;

        if (null == container) {
            return;
        }

        // The cast requires the container to be a direct child of the DrawerLayout.
        final DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) container.getLayoutParams();

        params.width = menuWidth;
        container.setLayoutParams(params);
    }

    /**
     * Close the menu drawer
     */
    public void closeMenu() {
        if (this.drawerLayout != null) {
            this.drawerLayout.closeDrawers();
        }
    }

    /**
     * Mark a row of the menu as selected
     *
     * @param position The index of the row
     */
    public void navigateToRow(int position) {
        // Only changes the highlight; it neither navigates nor touches the stack.
        this.setSelectedPosition(this.menuAdapter, position);
    }

    /**
     * @param handler Update the app menu based on a change to a handler.
     */
    public void updateForHandler(final CommonHandler handler) {

        // select the current row
        this.navigateToRow(this.getCurrentPosition());

        // update active state of hamburger button if this is the root handler that corresponds to a menu item,
        // otherwise fall back to rendering "back" arrow
        if ((null != this.drawerToggle) && (null != handler)) {
            // The main activity always shows the hamburger. Other activities show it only when the
            // handler matches a main-menu row, and the back arrow otherwise.
            boolean isList = this.activity instanceof MainActivity;
            if (this.menuHandler.rows != null) {
                for (int i = 0; i < this.menuHandler.rows.size(); i++) {

                    final TableRow row = this.menuHandler.rows.get(i);
                    // The first row whose handler equals the given one becomes current. If it is
                    // not already on top of the stack, it is pushed and highlighted. Example:
                    // stack [0] with a match on row 4 gives [0, 4].
                    if ((null != row.getHandler()) && row.getHandler().equals(handler)) {
                        isList = true;
                        if (i != this.getCurrentPosition()) {
                            //update the stack
                            navigationStack.add(i);
                            this.navigateToRow(i);
                        }
                        break;
                    }
                }
            }

            // update the hamburger state
            this.drawerToggle.setDrawerIndicatorEnabled(isList);

            //update the content description: the hamburger opens the menu, the arrow goes back
            final ActionBar actionBar = this.activity.getSupportActionBar();
            if (null != actionBar) {
                // The label follows the indicator: the open-menu text with the hamburger, the back
                // text with the arrow.
                actionBar.setHomeActionContentDescription(TheChurchApp.getAppContext().getResources().getString(isList ? R.string.accessibility_app_menu_open : R.string.accessibility_navigate_back));
            }
        }
    }


    /**
     * Remove a row from the stack. Use for navigating previous item.
     *
     * @param navHandler The nav handler to remove from the stack
     */
    public void removeFromStack(NavigationHandler navHandler) {

        // Finds the first row whose handler equals navHandler, then removes only the most recent
        // stack entry holding that row index. Example: [0, 3, 5, 3] for row 3 becomes [0, 3, 5]. A
        // handler with no matching row leaves the stack unchanged.
        if (navigationStack.size() == 0) {
            return;
        }

        for (int i = 0; i < this.menuHandler.rows.size(); i++) {

            final TableRow row = this.menuHandler.rows.get(i);
            if ((null != row.getHandler()) && row.getHandler().equals(navHandler)) {
                int position = navigationStack.size() - 1;
                while ((position >= 0) && (navigationStack.get(position) != i)) {
                    --position;
                }
                if (position >= 0) {
                    navigationStack.remove(position);
                }
                break;
            }
        }
    }

    /**
     * Call when the activity is destroyed.
     */
    public void destroy() {

        // stop listening for favorites events
        this.unregisterReceiver();

        // The receiver is unregistered first, so a favorites refresh can no longer rebuild views
        // during teardown.
        if (null != this.favoritesAdapter) {
            this.favoritesAdapter.destroy();
        }

        // clear out the old list to avoid memory leaks
        if (this.menuList != null) {
            this.menuList.setLayoutManager(null);
            this.menuList.setAdapter(null);
        }

        // remove toggle from drawer layout
        if ((null != this.drawerLayout) && (null != this.drawerToggle)) {
            this.drawerLayout.removeDrawerListener(this.drawerToggle);
        }

        //detach the favorites adapter
        if (null != this.favoritesList) {
            this.favoritesList.setAdapter(null);
        }

        //destroy the badge touch listener
        final FrameLayout badgeLayout = (FrameLayout) this.activity.findViewById(R.id.app_menu_badge_container);
        // The badge lookup needs the activity, so it has to run before the fields are nulled
        // below.
        if (null != badgeLayout) {
            badgeLayout.setOnTouchListener(null);
        }

        // null out fields
        this.activity = null;
        this.drawerToggle = null;
        this.menuList = null;
        this.favoritesList = null;
        this.drawerLayout = null;
        this.menuHandler = null;
        this.favoritesHandler = null;
        this.menuAdapter = null;
        this.favoritesAdapter = null;
    }

    /**
     * Navigate to the home page.
     */
    public void navigateToHome() {
        final NavigationHandler navHandler;
        // Home is the first navigation item of the root structure; when there are no items,
        // nothing happens. Navigation goes through the application's current activity, not through
        // this controller's field.
        final List<NavigationItem> navItems = ApplicationInstance.getRootInstance().getStructure().navigationItems;
        if ((navItems != null) && (navItems.size() > 0)) {
            navHandler = navItems.get(0).getNavigationHandler();
        } else {
            navHandler = null;
        }
        if (null != navHandler) {
            navHandler.setExtraWithRootAppAssociation();
            navHandler.navigate(TheChurchApp.getCurrentActivity());
        }
    }

    /**
     * Get the drawer toggle
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        return this.drawerToggle;
    }

    /**
     * Get the current position
     */
    public int getCurrentPosition() {
        // Starts at -1, or at 0 when the first row is the application structure itself; a
        // non-empty stack overrides both with its top entry. Example: a structure first row with
        // stack [2, 6] gives 6, and with an empty stack gives 0.
        int position = -1;
        if ((null != this.menuHandler.rows) && (this.menuHandler.rows.size() > 0)) {
            final TableRow row = this.menuHandler.rows.get(0);
            if (row.getHandler() instanceof ApplicationStructure) {
                position = 0;
            }
        }
        if (navigationStack.size() > 0) {
            position = navigationStack.get(navigationStack.size() - 1);
        }
        return position;
    }

    /**
     * @return true if the menu is open
     */
    public boolean isMenuOpen() {
        return null != this.drawerLayout && this.drawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Call when we might be updating app menu
     */
    public void reload() {
        // Replaces the handler and rebuilds only the main list adapter; the favorites list, badge
        // and toggle stay as they were.
        if ((this.activity != null) && this.activity.isAlive()) {

            // menu handler
            AppMenuHandler menuHandler = new AppMenuHandler();
            menuHandler.loadData();
            this.menuHandler = menuHandler;

            // no-op init hook
            this.initNoop();

            // setup the menu list (safe to call multiple times)
            this.setupMenuList();
        }
    }

    public void registerReceiver() {
        // The constructor already calls this, and destroy undoes it through unregisterReceiver.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(this.favoritesReceiver, new IntentFilter("favoritesEvent"));
    }

    public void clearToggle() {
        // setupDrawerToggle only builds a toggle while this field is null, so clearing it lets a
        // later call create a new one.
        this.drawerToggle = null;
    }

    /**
     * Set up the drawer toggle and other related items.
     */
    public void setupDrawerToggle() {
        // Without a support action bar, or when a toggle already exists, nothing is built, so
        // repeated calls add no second drawer listener.
        if ((this.activity.getSupportActionBar() != null) && (this.drawerToggle == null)) {

            //set up weak reference to controller
            final WeakReference<AppMenuController> controllerRef = new WeakReference<>(this);

            final ActionBarDrawerToggle drawerToggle =
                    new ActionBarDrawerToggle(this.activity, this.drawerLayout, R.string.accessibility_app_menu_open, R.string.accessibility_app_menu_close) {

                        @Override
                        public void onDrawerStateChanged(int newState) {
                            super.onDrawerStateChanged(newState);

                            //get reference or return immediately
                            final AppMenuController controller = controllerRef.get();
                            if (controller == null) {
                                return;
                            }

                            // A manual drag cancels the pending tap and restores the highlight to
                            // the current row.
                            if (newState == DrawerLayout.STATE_DRAGGING) {
                                // Example: tap row 4, then start dragging before the close
                                // finishes. The pending navigation is dropped and the highlight
                                // returns to the stack's current row.
                                controller.pendingPosition = -1;
                                navigateToRow(getCurrentPosition());
                            }
                        }

                        @Override
                        public void onDrawerOpened(View drawerView) {
                            super.onDrawerOpened(drawerView);
                            //get reference or return immediately
                            final AppMenuController controller = controllerRef.get();
                            if (controller == null) {
                                return;
                            }
                            controller.activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                            // Opening discards any pending navigation, and the soft keyboard is
                            // hidden while the drawer holds focus.
                            controller.pendingPosition = -1;

                            drawerView.requestFocus();
                            ((InputMethodManager) TheChurchApp.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                        }

                        @Override
                        public void onDrawerClosed(View drawerView) {
                            super.onDrawerClosed(drawerView);
                            //get reference or return immediately
                            final AppMenuController controller = controllerRef.get();
                            if (controller == null) {
                                return;
                            }
                            controller.activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                            // Every close collapses the favorites list, then performs the
                            // navigation recorded by the last row tap, if any. The position is
                            // reset to -1 so it runs only once.
                            ViewHelper.setVisible(controller.activity.findViewById(R.id.favorites_list), false);
                            if (controller.pendingPosition != -1) {
                                navigateTo(controller.pendingSource, controller.pendingPosition);
                                controller.pendingPosition = -1;
                            }
                        }
                    };
            // The toggle receives the drawer events, and syncState aligns its indicator with the
            // drawer's current state.
            this.drawerLayout.addDrawerListener(drawerToggle);
            this.drawerToggle = drawerToggle;

            this.drawerToggle.syncState();
        }
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(this.favoritesReceiver);
    }

    /**
     * Tells navigateTo which handler's rows a pending position indexes.
     */
    public enum MenuSource {DEFAULT, FAVORITES}

    /**
     * A touch listener that can open the {@link DebugActivity}
     */
    private static class DebugTouchListener extends GestureTouchListener {
        private Context hostContext = null;

        public DebugTouchListener(Context hostContext) {
            super(hostContext);
            this.hostContext = hostContext;
            this.tapDelay = 0;
        }

        @Override
        public void onDoubleTap(View v) {
        }

        /**
         * Only an Activity context can start the debug screen; any other context ignores the long
         * press.
         */
        @Override
        public void onLongPress(View v) {
            //find an activity
            final Context context = this.hostContext;
            if (!(context instanceof Activity)) {
                return;
            }
            final Activity activity = (Activity) context;
            //found activity, open debug!
            activity.startActivity(new Intent(activity, DebugActivity.class));
        }

        @Override
        public void onTripleTap(View v) {
        }
    }

}
