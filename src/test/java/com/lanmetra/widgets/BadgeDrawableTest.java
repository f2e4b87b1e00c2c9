/*
 * getCountText is empty at 0 and before any count is set, gives the number itself up to 99, and
 * gives "99+" above that (120 becomes "99+").
 */
package com.lanmetra.widgets;

import static org.junit.Assert.assertEquals;

import com.lanmetra.thechurchapp.onenewman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadgeDrawableTest {

    @Test
    public void theBadgeShowsTheUnreadCountUpTo99() {
        BadgeDrawable badge = new BadgeDrawable(R.drawable.icon_bar_chat);
        assertEquals("", badge.getCountText());
        badge.setCount(7);
        assertEquals("7", badge.getCountText());
        badge.setCount(120);
        assertEquals("99+", badge.getCountText());
        badge.setCount(0);
        assertEquals("", badge.getCountText());
    }
}
