/*
 * A RecyclerView view holder for a loading row that finds a progress bar by the given id inside
 * the row and can switch it to indeterminate spinning.
 */
package com.briralix.chris.concordian.view;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

public class ProgressView extends RecyclerView.ViewHolder {
    ProgressBar progressBar;

    public ProgressView(View parent, int progressBarId) {
        super(parent);
        progressBar = parent.findViewById(progressBarId);
    }

    public void setIndeterminate() {
        progressBar.setIndeterminate(true);
    }

}
