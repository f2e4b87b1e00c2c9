/*
 * A RecyclerView holder for header rows that keeps only the given item view.
 */
package com.lanmetra.widgets.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public HeaderViewHolder(View itemView) {
        super(itemView);
    }
}
