/*
 * Keeps an ordered list of items and rebuilds every row view from it when the list changes, before
 * the sheet shows, and after a selection the listener keeps. Rows therefore always show each
 * item's current title, icon and active state. All rows sit in one vertical LinearLayout, which is
 * the sheet's content.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet of {@link ActionMenuItem} rows. A tapped row goes to the listener: when it returns
 * true the sheet stays open and its rows show the items' new state (a toggle such as shuffle),
 * otherwise the sheet closes.
 */
public class ActionMenu extends BottomSheetBase {

    public interface ActionMenuListener {
        boolean onActionMenuItemSelected(ActionMenu actionMenu, ActionMenuItem item);
    }

    private final List<ActionMenuItem> items = new ArrayList<>();
    private final LinearLayout rows;
    private ActionMenuListener listener;

    public ActionMenu(Context context) {
        super(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(8);
        rows.setPadding(0, padding, 0, padding);
        setContentView(rows);
    }

    public void setListener(ActionMenuListener listener) {
        this.listener = listener;
    }

    public void addItem(ActionMenuItem item) {
        items.add(item);
        refreshRows();
    }

    public void clearItems() {
        items.clear();
        refreshRows();
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * The index follows the order in which items were added; an index out of range throws from the
     * list.
     */
    public ActionMenuItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public void show() {
        // Rebuilt before showing, so changes made through an item's setters after it was added
        // appear in its row.
        refreshRows();
        super.show();
    }

    private void onItemClicked(ActionMenuItem item) {
        // With no listener set, every tap dismisses the sheet.
        if (listener != null && listener.onActionMenuItemSelected(this, item)) {
            refreshRows();
        } else {
            dismiss();
        }
    }

    private void refreshRows() {
        // Rows are thrown away and recreated rather than updated, one new view per item on each
        // refresh.
        rows.removeAllViews();
        for (final ActionMenuItem item : items) {
            TextView row = new AppCompatTextView(getContext());
            row.setId(item.getId());
            // A title of 0 counts as no string resource and leaves the row without text.
            if (item.getTitle() != 0) {
                row.setText(item.getTitle());
            }
            // The icon goes on the start side, which is the left in left-to-right layouts; an icon
            // of 0 shows no drawable.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
            row.setCompoundDrawablePadding(dp(24));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), 0, dp(16), 0);
            // An inactive row shows at half opacity but can still be clicked.
            row.setAlpha(item.isActive() ? 1f : 0.5f);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(item);
                }
            });
            rows.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels: 8 dp at density 2.75 gives 22 px after rounding.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
