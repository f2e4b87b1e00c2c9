package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that the user can't swipe: only the code (the tab bar) changes its page.
 */
public class ViewPagerWithSwipeDisabled extends ViewPager {

    public ViewPagerWithSwipeDisabled(Context context) {
        super(context);
    }

    public ViewPagerWithSwipeDisabled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Not intercepting leaves touches to the pages' own views; ignoring them here means no drag,
     * while setCurrentItem still changes page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
