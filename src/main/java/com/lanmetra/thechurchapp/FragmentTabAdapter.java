/*
 * Pager adapter that shows up to five tabs, with each page being the fragment supplied by that
 * tab's navigation handler. setTabItems swaps in a new tab list: it copies the old and new lists,
 * lets subclasses react through onTabsChanged, and reuses the handler of any tab whose handler
 * equals the one at the same position before. It then refreshes the pager while updatingTabs is
 * set, so only the pages of reused handlers are kept, and selects a tab. Selecting records
 * currentIndex and calls onTabActivated, which loads the handler's data and marks its fragment
 * active; switchTab first marks the previous tab's fragment inactive.
 */
package com.lanmetra.thechurchapp;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

/**
 * Base pager adapter for tabs. Each tab's fragment is supplied by the navigation handler
 * of its navigation item.
 */
public class FragmentTabAdapter extends FragmentStatePagerAdapter {
    /**
     * Copy of the list given to setTabItems; null before any list is set, after setTabItems(null)
     * and after releaseTabs.
     */
    private List<? extends NavigationItem> tabItems;
    /**
     * Set at the start of setTabItems and cleared at its end, so getItemPosition can match pager
     * objects to their old positions.
     */
    private List<? extends NavigationItem> previousTabItems;
    /**
     * True only while notifyDataSetChanged runs inside setTabItems; it changes how getItemPosition
     * and destroyItem behave.
     */
    private boolean updatingTabs;
    /**
     * One flag per position present in both the old and new lists, true when that position kept
     * its previous handler; rebuilt on each setTabItems.
     */
    private ArrayList<Boolean> carriedOverFlags = new ArrayList<>();
    /**
     * -1 means no tab is selected.
     */
    private int currentIndex = -1;

    @Override
    public int getCount() {
        // The pager never shows more than five tabs, e.g. 7 tabs give a count of 5.
        return tabItems != null ? Math.min(tabItems.size(), 5) : 0;
    }

    @Override
    public Fragment getItem(int position) {
        if(tabItems == null) {
            return new ErrorFragment();
        }
        Log.d("FragmentTabAdapter", "getItem(" + position + ")");
        // The page is whatever fragment the tab's handler supplies; a tab without a handler shows
        // an ErrorFragment.
        NavigationHandler navigationHandler = tabItems.get(position).getNavigationHandler();
        return (navigationHandler != null) ?
                navigationHandler.getFragment() : new ErrorFragment();
    }

    @Override
    public int getItemPosition(Object object) {
        // Finds the old position whose handler's fragment is this pager object, and stays -1 when
        // none matches.
        int prevItemIndex = -1;
        if (previousTabItems != null) {
            int tabItemCount = previousTabItems.size();
            for (int i = 0; i < tabItemCount; i++) {
                NavigationHandler navigationHandler = previousTabItems.get(i).getNavigationHandler();
                if (Objects.equals(navigationHandler != null ? navigationHandler.getFragment() : null, object)) {
                    prevItemIndex = i;
                    break;
                }
            }
        }
        // A fragment at an old position beyond the flags, e.g. the third of three old tabs when
        // only two remain, counts as not carried over.
        boolean itemWasCarriedOver =
                prevItemIndex >= 0 && prevItemIndex < carriedOverFlags.size()
                        && this.carriedOverFlags.get(prevItemIndex);
        // While tabs are being replaced, fragments that were not carried over are dropped
        return updatingTabs && !itemWasCarriedOver ? POSITION_NONE : super.getItemPosition(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // During setTabItems, handlers are left to carryOverNavigationHandlers and only the base
        // destroy runs.
        if(!updatingTabs) {
            if (!StringUtils.isNotEmpty(tabItems)) {
                return;
            }
            // The tab gets a fresh handler copy once its fragment is destroyed; a tab with no
            // handler (shown as an error fragment) has none to copy.
            NavigationItem item = tabItems.get(position);
            if (item.getNavigationHandler() != null)
                item.setNavigationHandler(item.getNavigationHandler().copy());
        }
        super.destroyItem(container, position, object);
    }

    private final int clampPosition(int position) {
      // Keeps the position inside the list, e.g. with 3 tabs -2 becomes 0 and 7 becomes 2; with an
      // empty list a non-negative position becomes -1, and with no list it is kept as is.
      return position < 0 ? 0 : tabItems != null ? (position >= tabItems.size() ? tabItems.size() - 1 : position) : position;
  }

    private final void selectTab(int index) {
        // No tabs, or an empty list, leave no tab current.
        currentIndex = (tabItems == null || index < 0) ? -1 : index;
        if(currentIndex < 0) return;
        onTabActivated(index);
    }

    /* Tabs whose handler is unchanged keep it; handlers of replaced tabs are swapped for copies */
    private final void carryOverNavigationHandlers() {
      carriedOverFlags.clear();
      if (!(previousTabItems == null || tabItems == null)) {
          // Only positions present in both lists are compared, e.g. old [A, B, C] and new [A, X]
          // with equal A handlers give flags [true, false].
          int min = Math.min(previousTabItems.size(), tabItems.size());
          for (int i = 0; i < min; i++) {
              NavigationItem prevItem = previousTabItems.get(i);
              NavigationItem item = tabItems.get(i);
              NavigationHandler prevHandler = prevItem.getNavigationHandler();
              NavigationHandler handler = item.getNavigationHandler();
              boolean isCarriedOver;
              if (prevHandler != null && prevHandler.equals(handler)) {
                  // The new item takes the old handler instance, so its page stays tied to the
                  // same handler object.
                  item.setNavigationHandler(prevHandler);
                  isCarriedOver = true;
              } else {
                  isCarriedOver = false;
              }
              carriedOverFlags.add(isCarriedOver);
          }
      }
      if (previousTabItems != null) {
          // Old items whose handler was not kept and has a fragment get a fresh copy; in the
          // example B gets one, while C, beyond the flags, keeps its handler.
          for (int i = previousTabItems.size() - 1; i >= 0; i--) {
              NavigationItem prevItem = previousTabItems.get(i);
              if ((prevItem.getNavigationHandler() == null ? null : prevItem.getNavigationHandler().getFragment()) != null && i < carriedOverFlags.size() && !carriedOverFlags.get(i)) {
                  prevItem.setNavigationHandler(prevItem.getNavigationHandler().copy());
              }
          }
      }
    }

  public final void setTabItems(List<? extends NavigationItem> value, int initialPosition) {
    // Both lists are copied, so later changes to the caller's list do not reach the adapter.
    previousTabItems = (tabItems == null) ? null : CollectionsKt.toList(tabItems);
    tabItems = (value == null) ? null : CollectionsKt.toList(value);
    // Subclasses see the new list before the pager is refreshed or a tab is selected.
    onTabsChanged();
    int clampedPosition = clampPosition(initialPosition);
    // The flag must be set while notifyDataSetChanged runs, because the pager calls
    // getItemPosition and destroyItem during that call.
    updatingTabs = true;
    carryOverNavigationHandlers();
    notifyDataSetChanged();
    updatingTabs = false;
    selectTab(clampedPosition);
    // The old list is dropped once the pager no longer needs it to match fragments.
    previousTabItems = null;
    }

    public void onTabsChanged() {
    }

  /**
   * Destroys the handlers of both the current and the previous lists, then forgets both lists and
   * the current tab.
   */
  public void releaseTabs() {
    if (tabItems != null) {
        for (NavigationItem item : tabItems) {
            NavigationHandler navigationHandler = item.getNavigationHandler();
            if (navigationHandler != null) {
                navigationHandler.destroy();
            }
        }
    }
        NavigationHandler navigationHandler;
        if (previousTabItems != null) {
            for (NavigationItem item : previousTabItems) {
              navigationHandler = item.getNavigationHandler();
              if (navigationHandler != null) {
                  navigationHandler.destroy();
              }
          }
        }
        tabItems = null;
        previousTabItems = null;
        currentIndex = -1;
    }

    public void onTabActivated(int index) {
        CommonHandler handler;
        Fragment fragment;
        // The handler must be a CommonHandler or the cast throws ClassCastException; a null
        // handler skips loading.
        handler = (CommonHandler) tabItems.get(index).getNavigationHandler();
        if (handler != null) {
            handler.loadData();
        }
        // The fragment is fetched through getItem, so a tab without a handler yields a new
        // ErrorFragment, which is marked only if it is a HandlerFragment.
        fragment = getItem(index);
        if (fragment instanceof HandlerFragment)
            ((HandlerFragment) fragment).onTabActive(true);
    }

    public final NavigationItem getCurrentTabItem() {
        if(currentIndex >= 0){
            // Returns null when no tab is selected.
            return tabItems.get(currentIndex);
        }
        return null;
    }
    
    public final void switchTab(int index) {
        Fragment fragment;
        if (currentIndex >= 0) {
            // Reselecting the current tab skips the deactivation but still runs onTabActivated
            // again.
            if (currentIndex != index) {
                fragment = getItem(currentIndex);
                if (fragment instanceof HandlerFragment)
                    ((HandlerFragment) fragment).onTabActive(false);
            }
        }
        selectTab(index);
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final List<NavigationItem> getTabItems() {
        // Returns the adapter's own copy of the list, not a new one; the raw cast widens the
        // element type.
        return (List) tabItems;
    }

    public FragmentTabAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
