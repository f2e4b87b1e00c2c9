package com.lanmetra.widgets.dotViewPager;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Endless paging over a {@link DotPagerAdapter}: its pages repeat, so swiping on from the last page
 * shows the first again. Each page view can stand in one place only, so the wrapped adapter needs at
 * least four pages (the pager keeps three of them attached).
 */
public class WrappedDotPagerAdapter extends PagerAdapter {
    private static final int REPEATS = 1000;

    private final DotPagerAdapter adapter;

    public WrappedDotPagerAdapter(DotPagerAdapter adapter) {
        this.adapter = adapter;
    }

    /** The number of distinct pages. */
    public int getRealCount() {
        return adapter.getCount();
    }

    /** The distinct page that a pager position shows. */
    public int getRealPosition(int position) {
        int count = getRealCount();
        // Example: with 5 pages, pager position 12 shows page 2. With no pages it yields 0 rather
        // than dividing by zero.
        return count > 0 ? position % count : 0;
    }

    @Override
    public int getCount() {
        // 1000 copies of each page; no pages gives a count of 0.
        return getRealCount() * REPEATS;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return adapter.instantiateItem(container, getRealPosition(position));
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view passed as object, which is the shared page view.
        adapter.destroyItem(container, getRealPosition(position), object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return adapter.isViewFromObject(view, object);
    }
}
