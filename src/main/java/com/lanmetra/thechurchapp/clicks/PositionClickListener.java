/*
 * Click listener that passes each click, together with the position fixed at construction, to a
 * callback, so one callback can serve many rows.
 */
package com.lanmetra.thechurchapp.clicks;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
    public interface ClickCallback {
        void onItemClick(int position, View v);
    }

    final ClickCallback callback;
    final int position;

    public PositionClickListener(ClickCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        callback.onItemClick(position, v);
    }
}
