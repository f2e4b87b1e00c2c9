/*
 * A RecyclerView holder for top-margin rows that keeps only the given item view.
 */
package com.lanmetra.widgets.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TopMarginViewHolder extends RecyclerView.ViewHolder {
    public TopMarginViewHolder(View itemView) {
        super(itemView);
    }
}
