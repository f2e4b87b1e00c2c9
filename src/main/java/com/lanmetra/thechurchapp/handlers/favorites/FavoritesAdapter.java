/*
 * Shows the stored favorite apps as table rows and reloads them on each favorites broadcast.
 * initialize registers the receiver and fills the rows, and destroy unregisters it, so every
 * initialize needs a matching destroy.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.glide.GlideRequests;

import java.util.ArrayList;
import java.util.List;

/**
 * The favorite apps as menu rows, kept current while initialized (between initialize and destroy).
 */
public class FavoritesAdapter<T> extends TableAdapter<T> {
    /**
     * Runs for every favoritesEvent, including the one FavoritesHandler.refresh sends, and reloads
     * the rows.
     */
    private final BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateItems();
        }
    };

    public FavoritesAdapter(Context context, View.OnClickListener onClickListener, GlideRequests glideRequests) {
        // Starts with no rows; initialize supplies them.
        super(context, onClickListener, glideRequests, R.layout.table_row, new ArrayList<T>(), null);
    }

    public void initialize() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(favoritesReceiver, new IntentFilter(FavoritesHandler.EVENT_ACTION));
        updateItems();
    }

    public void destroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favoritesReceiver);
    }

    @SuppressWarnings("unchecked")
    private void updateItems() {
        FavoritesHandler apps = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);
        // A list not read yet is refreshed first. Its broadcast arrives later, once the state is
        // READY_FOR_ACTION, so the receiver only resets the rows once more instead of looping.
        if (apps.state != FavoritesState.READY_FOR_ACTION) apps.refresh();
        // The unchecked cast means T must be TableRow.
        setItems((List<T>) apps.tableRows);
    }
}
