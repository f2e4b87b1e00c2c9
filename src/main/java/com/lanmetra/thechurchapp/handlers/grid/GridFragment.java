package com.lanmetra.thechurchapp.handlers.grid;

import android.annotation.SuppressLint;
import android.view.View;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.glide.GlideEntryPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen of a list: its rows in a GridAdapter laid out by the list's display options (rows,
 * grid or stacked cells), with its header; an empty list shows the empty state. A tapped row opens
 * its action.
 */
public class GridFragment extends HandlerListFragment {
    protected GridAdapter<TableRow> gridAdapter = null;

    public GridFragment() {
    }

    @SuppressLint("ValidFragment")
    public GridFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    protected void setupTableRowAdapter() {
        // The handler must be a TableHandler.
        TableHandler tableHandler = (TableHandler) handler;
        // A list without rows is shown as empty.
        List<TableRow> rows = tableHandler.tableRows != null ? tableHandler.tableRows : new ArrayList<TableRow>();
        // The first setup of a view builds the adapter, and later setups update it in place.
        if (gridAdapter == null) {
            gridAdapter = new GridAdapter<>(getActivity(), getRecyclerView(), this, tableHandler.displayOptions,
                    GlideEntryPoint.with(this), rows, tableHandler.header);
        } else {
            gridAdapter.setHeader(tableHandler.header);
            gridAdapter.setItems(rows);
            gridAdapter.applyDisplayOptions(tableHandler.displayOptions, getRecyclerView());
        }
        setRecyclerViewAdapter(gridAdapter);
        applyBackground();
        // The empty state follows the rows on every setup.
        ViewHelper.setVisible(findViewById(R.id.list_empty), rows.isEmpty());
    }

    /** The list's palette primary, under the rows' accent-coloured text; none until the list has its palettes. */
    @Override
    public String getBackgroundColorHex() {
        // A missing "theme" palette, or a handler that isn't a TableHandler, gives no colour.
        ColorPalette theme = handler instanceof TableHandler ? ((TableHandler) handler).displayOptions.getPalette("theme") : null;
        return theme != null ? theme.primary : null;
    }

    @Override
    public void onClick(View view) {
        if (!canClickItem(view) || !(view.getTag() instanceof TableRow)) return;
        TableRow row = (TableRow) view.getTag();
        // The row's name becomes the title of the opened screen.
        if (row.getHandler() instanceof NavigationHandler) {
            ((NavigationHandler) row.getHandler()).setTitle(row.getName());
            ((NavigationHandler) row.getHandler()).navigate(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view gets a new adapter for its new RecyclerView.
        gridAdapter = null;
    }
}
