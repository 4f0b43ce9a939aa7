/*
 * ViewHolder that only wraps an item view, adding no fields or binding logic of its own.
 */
package com.briralix.chris.concordian.adapter.standard;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DataObjectHolder extends RecyclerView.ViewHolder {
    public DataObjectHolder(View itemView) {
        super(itemView);
    }
}
