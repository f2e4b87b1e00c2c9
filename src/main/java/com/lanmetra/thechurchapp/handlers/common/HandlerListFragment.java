package com.lanmetra.thechurchapp.handlers.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.onenewman.R;

/**
 * A handler's screen that lists rows in the RecyclerView "recycler_view" of its layout; a tapped
 * row comes to onClick.
 */
public class HandlerListFragment extends HandlerFragment implements View.OnClickListener {
    protected RecyclerView recyclerView = null;

    public HandlerListFragment() {
    }

    @SuppressLint("ValidFragment")
    public HandlerListFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Looked up in contentRootView. A layout without recycler_view leaves it null, and every
        // use checks for that.
        recyclerView = (RecyclerView) contentRootView.findViewById(R.id.recycler_view);
        // A layout manager set in the layout is kept; otherwise the rows go in a vertical list.
        if (recyclerView != null && recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter is dropped with the view, so it holds no rows of a destroyed layout.
        if (recyclerView != null) recyclerView.setAdapter(null);
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.grid;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected void setRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
        // The same adapter is not set again, since setAdapter resets and rebinds every row.
        if (recyclerView != null && recyclerView.getAdapter() != adapter) recyclerView.setAdapter(adapter);
    }

    /** A row can be tapped while it is enabled and holds its item. */
    protected boolean canClickItem(View view) {
        return view != null && view.isEnabled() && view.getTag() != null;
    }

    public int getRowLayoutResourceId() {
        return R.layout.table_row;
    }

    /** Shows the handler's rows under its title. */
    @Override
    public void initializeContent() {
        // Does nothing before the view exists or without a handler.
        if (handler == null || getView() == null) return;
        setTitle(handler.getTitle());
        setupTableRowAdapter();
        showContent();
    }

    /** Builds the rows' adapter from the handler's data. */
    protected void setupTableRowAdapter() {
    }

    @Override
    public void onClick(View view) {
    }
}
