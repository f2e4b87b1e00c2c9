/*
 * A RecyclerView holder for footer rows that keeps only the given item view.
 */
package com.lanmetra.widgets.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FooterViewHolder extends RecyclerView.ViewHolder {
    public FooterViewHolder(View itemView) {
        super(itemView);
    }
}
