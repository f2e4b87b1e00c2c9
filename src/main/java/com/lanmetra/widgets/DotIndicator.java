/*
 * Draws one circle per page of the attached ViewPager and redraws on page changes. With a
 * WrappedDotPagerAdapter it uses the adapter's real count and maps the pager position through
 * getRealPosition, so there is still one dot per real page. The measured size follows the dot
 * count times the spacing.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.widgets.dotViewPager.WrappedDotPagerAdapter;

/**
 * A row of dots under a pager, one a page, with the current page's dot filled.
 */
public class DotIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private ViewPager viewPager;

    /**
     * Redraws on each page selection so that the filled dot follows the pager.
     */
    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public DotIndicator(Context context) {
        this(context, null);
    }

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 10 * density;
    }

    public void setViewPager(ViewPager pager) {
        // The old pager's listener is removed first, so a replaced pager no longer triggers
        // redraws here.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            // Attaching a pager makes the view visible; passing null detaches it but leaves the
            // visibility as it is.
            setVisibility(VISIBLE);
        }
        requestLayout();
        invalidate();
    }

    private int dotCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (adapter instanceof WrappedDotPagerAdapter) {
            return ((WrappedDotPagerAdapter) adapter).getRealCount();
        }
        return adapter != null ? adapter.getCount() : 0;
    }

    private int currentDot() {
        PagerAdapter adapter = viewPager.getAdapter();
        int position = viewPager.getCurrentItem();
        return adapter instanceof WrappedDotPagerAdapter ? ((WrappedDotPagerAdapter) adapter).getRealPosition(position) : position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes one spacing of width, and at least one slot is kept, so an empty pager
        // still measures. Example: 5 dots at density 2 give 5 × 20 = 100 px wide and 20 px tall,
        // plus padding.
        int width = getPaddingLeft() + getPaddingRight() + Math.round(Math.max(1, dotCount()) * spacing);
        int height = getPaddingTop() + getPaddingBottom() + Math.round(spacing);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        int count = dotCount();
        if (count == 0) {
            return;
        }
        int current = currentDot();
        // Centres the row by starting at half the width left over after the gaps between dots.
        // Example: width 100, 5 dots and spacing 20 give x = (100 − 80) / 2 = 10, with centres at
        // 10, 30, 50, 70 and 90.
        float x = (getWidth() - (count - 1) * spacing) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // The current dot is opaque white, and the others are white at half alpha.
            paint.setColor(i == current ? Color.WHITE : Color.argb(0x80, 0xFF, 0xFF, 0xFF));
            canvas.drawCircle(x + i * spacing, y, radius, paint);
        }
    }
}
