/*
 * Keeps a BottomNavigationView in step with the tab list of the pager adapter it extends, and
 * drives that pager from bar selections. When tabs change, the base class calls onTabsChanged,
 * which grows or shrinks the menu to one item per tab (adding no more than five) and then sets
 * each item's title, tooltip and icon, either from a remote image loaded with Glide or from a
 * bundled drawable. Selecting a bar item switches tabs by the item's id. Activating a tab moves
 * the pager, updates the activity title and whether it is clickable, and then lets the base class
 * load the tab's data. The host activity is held only weakly, and every use checks that it is
 * still there.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.MenuItemCompat;

import com.bumptech.glide.RequestBuilder;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.glide.GlideEntryPoint;
import com.lanmetra.util.glide.GlideImageLoader;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.widgets.ViewPagerWithSwipeDisabled;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class is responsible for handling functionality required to support items located
 * specifically in the bottom navigation bar.
 */
public final class BottomTabAdapter extends FragmentTabAdapter implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Both views come from the content view given to the constructor and may be null when the
     * layout lacks them; the menu methods then do nothing.
     */
    private final BottomNavigationView bottomTabBar;
    private final ViewPagerWithSwipeDisabled viewPager;
    /**
     * A weak reference does not keep the activity alive, so get() can return null once the
     * activity is gone.
     */
    private WeakReference<MainActivity> hostActivityRef;

    /**
     * Icon edge in pixels, read once when the class loads and passed as both width and height when
     * asking an image set for a remote icon URL.
     */
    private final static int tabIconSize;

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // With no tab list there is nothing to switch to; returning false tells the bar not to
        // mark the item as selected.
        if (getTabItems() == null) {
            return false;
        }
        // The item id is taken as the tab index; items added by adjustMenuItemCount get their
        // position as id, e.g. the third item has id 2.
        switchTab(menuItem.getItemId());
        return true;
    }

    @Override
    public void onTabActivated(int index) {
        if (viewPager != null)
            viewPager.setCurrentItem(index);

        // The title follows the tab only when the bottom bar is in use.
        if(ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
            BaseActivity activity = hostActivityRef.get();
            if (activity != null) {
                List<NavigationItem> list = this.getTabItems();
                activity.setTitle(list.get(index).getName());
            }
        }
        List<NavigationItem> list;
        list = getTabItems();
        // The title is made clickable exactly when the tab's handler supports the title action; a
        // tab with no handler leaves the clickable state as it was.
        NavigationHandler navigationHandler = list.get(index).getNavigationHandler();
        if(navigationHandler != null) {
            BaseActivity activity = hostActivityRef.get();
            if(activity != null) {
                activity.setTitleClickable(navigationHandler.supportsActionItem(R.id.actionbar_title));
            }
        }
        // Runs last, so the pager and title are already updated when the base class loads the
        // tab's data and marks its fragment active.
        super.onTabActivated(index);
    }

    @Override
    public void onTabsChanged() {
        // setTabItems calls this before it refreshes the pager and selects a tab, so the menu
        // already matches the new list when selection happens.
        super.onTabsChanged();
        // With no tabs, or with the bottom bar turned off, the menu is left unchanged.
        if (getTabItems() == null || !ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) return;
        adjustMenuItemCount();
        bindMenuItems();
    }

    private final Drawable getTabIcon(String iconName) {
        MainActivity context = hostActivityRef.get();
        if (context == null) {
            // Returns no icon when the activity is gone.
            return null;
        }
        // Falls back to the blank icon when no name is given or no drawable named
        // icon_tabbar_<name> exists; getIdentifier returns 0 for a missing resource, e.g. name
        // "home" looks up icon_tabbar_home.
        int iconId = R.drawable.icon_tabbar_blank;
        if (iconName != null) {
            int identifier = context.getResources().getIdentifier("icon_tabbar_" + iconName, "drawable", context.getPackageName());
            if (identifier != 0) {
                iconId = identifier;
            }
        }
        return AppCompatResources.getDrawable(context, iconId);
    }

    /* Adds or removes menu entries so the bottom bar has one per tab, at most five */
    private final void adjustMenuItemCount() {
        Menu menu;
        if (viewPager != null && bottomTabBar != null) {
            if (getTabItems() == null) {
                return;
            }

            menu = bottomTabBar.getMenu();
            // A positive delta means surplus menu items; a negative one means missing items.
            int delta = menu.size() - this.getTabItems().size();
            int counter;
            int i;
            if (delta > 0) {
                // Removes by id from the highest down, e.g. 5 items and 3 tabs give delta 2,
                // counter 4 and i 3, so ids 4 and 3 are removed; this needs each item's id to
                // equal its position.
                counter = menu.size() - 1;
                i = counter - delta + 1;
                if (counter >= i) {
                    while (true) {
                        menu.removeItem(counter);
                        if (counter == i) {
                            break;
                        }
                        counter--;
                    }
                }
            } else if (delta < 0) {
                // Adds items whose id and order equal their position, until there is one per tab
                // or five in all, e.g. 2 items and 7 tabs give delta -5 and max 7, and ids 2, 3
                // and 4 are added.
                i = menu.size();
                int max = delta * -1 + i;
                for (counter = i; counter < max && counter < 5; ++counter) {
                    menu.add(0, counter, counter, "").setIcon(R.drawable.icon_tabbar_blank);
                }
            }
        }
    }

    private final void bindMenuItems() {
        if (viewPager != null) {
            if (bottomTabBar != null) {
                if (getTabItems() == null) {
                    return;
                }
                int index = 0;
                for (NavigationItem tabItem : getTabItems()) {
                    // Only the first five tabs get a menu item, matching the pager's five-page
                    // count.
                    if (index >= 5) {
                        break;
                    }

                    Menu menu = bottomTabBar.getMenu();
                    // Reads the item at position index, which adjustMenuItemCount has just sized
                    // to the tab list.
                    MenuItem item = menu.getItem(index);
                    MenuItemCompat.setTooltipText(item, tabItem.getName());
                    item.setTitle(tabItem.getName());
                    String iconUrl = null;
                    ImageSet images = tabItem.images;
                    if (images != null) {
                        iconUrl = images.getOptimalUrlString(tabIconSize, tabIconSize, null);
                    }

                    // A remote icon is loaded with the blank icon as its placeholder and set by
                    // MenuIconTarget once ready; without a URL or a live activity, a bundled
                    // drawable named by the tab is used instead.
                    if (iconUrl != null && hostActivityRef.get() != null) {
                        GlideRequests glideRequests = GlideEntryPoint.with(hostActivityRef.get());
                        RequestBuilder<Drawable> request = GlideImageLoader.Companion.load(iconUrl, glideRequests).placeholder(R.drawable.icon_tabbar_blank);
                        request.into(new MenuIconTarget(item));
                    } else {
                        item.setIcon(this.getTabIcon(tabItem.icon));
                    }
                    ++index;
                }
            }
        }
    }

    public final BottomNavigationView getBottomTabBar() {
        return bottomTabBar;
    }

    public BottomTabAdapter(MainActivity hostActivity, View contentView) {
        super(hostActivity.getSupportFragmentManager());
        // Either lookup may return null when the layout has no such view.
        bottomTabBar = contentView.findViewById(R.id.bottom_tabbar);
        viewPager = contentView.findViewById(R.id.viewPager);
        hostActivityRef = new WeakReference<>(hostActivity);
        if (bottomTabBar != null)
            bottomTabBar.setOnNavigationItemSelectedListener(this);
        MainActivity mainActivity = hostActivityRef.get();
        if (mainActivity != null)
            mainActivity.showBottomBar();
        if (viewPager != null)
            viewPager.setOffscreenPageLimit(4);
        if (viewPager != null)
            viewPager.setAdapter(this);
    }

    static {
        // Runs at class load, so the application context must already exist; getDimension gives
        // pixels as a float and the cast drops the fraction, e.g. 24.75 becomes 24.
        Context context = TheChurchApp.getAppContext();
        tabIconSize = (int)context.getResources().getDimension(R.dimen.bottom_tab_icon_size);
    }
}
