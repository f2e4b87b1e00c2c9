/*
 * A RecyclerView holder for ordinary item rows that keeps only the given item view.
 */
package com.lanmetra.widgets.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
