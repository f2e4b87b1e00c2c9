/*
 * Shows the user's notes in a single-column list through NoteListAdapter, which holds the
 * selection for deletion. Taps go through onClick. In the adapter's action mode a tap toggles a
 * row; otherwise a row whose action is a navigation handler opens.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.glide.GlideEntryPoint;

import java.util.ArrayList;

/**
 * The notes list: a long press selects a note (and starts the action mode whose delete removes
 * the selected notes); while selecting, a tap toggles a note, otherwise it opens it.
 */
public class NoteListFragment extends HandlerListFragment {
    private NoteListAdapter<TableRow> adapter = null;

    public NoteListFragment() {
    }

    @SuppressLint("ValidFragment")
    public NoteListFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.note_row;
    }

    @Override
    protected void setupTableRowAdapter() {
        NoteHandler notes = (NoteHandler) handler;
        // The adapter gets an empty list rather than null when the notes aren't loaded.
        if (notes.tableRows == null) notes.tableRows = new ArrayList<>();
        // A new adapter, given the notes handler itself, is made on each call and replaces the
        // previous one.
        adapter = new NoteListAdapter<>(getActivity(), this, GlideEntryPoint.with(this), getRowLayoutResourceId(), notes);
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
        setRecyclerViewAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // canClickItem isn't checked in action mode, so every tap toggles a selection.
        if (adapter != null && adapter.isInActionMode()) {
            adapter.toggleSelection(view);
        } else if (canClickItem(view) && view.getTag() instanceof TableRow
                && ((TableRow) view.getTag()).getHandler() instanceof NavigationHandler) {
            ((NavigationHandler) ((TableRow) view.getTag()).getHandler()).navigate(getActivity());
        }
    }
}
