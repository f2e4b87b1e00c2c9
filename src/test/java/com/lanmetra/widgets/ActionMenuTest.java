/*
 * Builds an ActionMenu with two items: id 1, a toggle the listener handles, and id 2, which the
 * listener declines. Returning true from the listener keeps the menu showing, and returning false
 * lets it close. An item's alpha shows whether it is active: 0.5 when off, 1 when on.
 */
package com.lanmetra.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanmetra.thechurchapp.onenewman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionMenuTest {

    @Test
    public void aToggleKeepsTheMenuOpenAndAnyOtherChoiceClosesIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(R.style.AppTheme);
        ActionMenu menu = new ActionMenu(activity);
        menu.addItem(new ActionMenuItem(1, R.string.nowplaying_button_shuffle, 0));
        menu.addItem(new ActionMenuItem(2, R.string.button_share, 0, true));
        menu.setListener((actionMenu, item) -> {
            if (item.getId() != 1) {
                return false;
            }
            // Flipping the active flag is what moves the item's alpha from 0.5 to 1 below.
            item.setActive(!item.isActive());
            return true;
        });
        menu.show();
        assertEquals("Shuffle", ((android.widget.TextView) menu.findViewById(1)).getText().toString());
        assertEquals(0.5f, menu.findViewById(1).getAlpha(), 0f);

        menu.findViewById(1).performClick();
        // Runs whatever the click posted to the main looper before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isShowing());
        assertEquals(1f, menu.findViewById(1).getAlpha(), 0f);

        menu.findViewById(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener returned false for id 2, so the menu closes.
        assertFalse(menu.isShowing());
    }
}
