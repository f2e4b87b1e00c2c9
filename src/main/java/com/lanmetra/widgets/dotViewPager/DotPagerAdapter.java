/*
 * Holds ready-made views in a list and hands them to a ViewPager. instantiateItem attaches the
 * view at a position and returns that view as the page key, destroyItem detaches it, and
 * isViewFromObject matches them by identity.
 */
package com.lanmetra.widgets.dotViewPager;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages made of ready views, one view a page.
 */
public class DotPagerAdapter extends PagerAdapter {
    /**
     * List order is page order. Views are only detached by destroyItem and are never removed from
     * this list.
     */
    private final List<View> views = new ArrayList<>();

    public void add(View view, int position) {
        // Position must lie between 0 and size inclusive, and later pages shift up by one.
        // notifyDataSetChanged makes the pager read the new count.
        views.add(position, view);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
