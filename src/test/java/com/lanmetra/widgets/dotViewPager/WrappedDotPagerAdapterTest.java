/*
 * Wraps a four-page DotPagerAdapter in WrappedDotPagerAdapter and steps a ViewPager through
 * positions 1 to 5 without animation. Position 5 maps back to real page 1 (5 mod 4), so paging
 * past the last page wraps around. The measure and layout give the pager a 400×200 size so it
 * creates its pages.
 */
package com.lanmetra.widgets.dotViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrappedDotPagerAdapterTest {

    @Test
    public void pagingOnPastTheLastPageShowsTheFirstAgain() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DotPagerAdapter pages = new DotPagerAdapter();
        View[] views = new View[4];
        for (int i = 0; i < views.length; i++) {
            views[i] = new View(activity);
            pages.add(views[i], i);
        }
        WrappedDotPagerAdapter adapter = new WrappedDotPagerAdapter(pages);
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(adapter);
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 200);

        for (int position = 1; position <= 5; position++) {
            pager.setCurrentItem(position, false);
        }

        assertEquals(4, adapter.getRealCount());
        assertEquals(1, adapter.getRealPosition(pager.getCurrentItem()));
        // Adapter position 5 is real page 1. Its neighbours 4 and 6 are real pages 0 and 2, which
        // ViewPager's default offscreen limit of one page keeps attached.
        assertSame(pager, views[0].getParent());
        assertSame(pager, views[1].getParent());
        assertSame(pager, views[2].getParent());
    }
}
