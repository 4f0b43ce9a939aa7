/*
 * Holds the text views of one row built from the request_leave_item layout, looked up once when
 * the holder is created so that later binds reuse them. The holder registers itself as the click
 * listener for the whole row.
 */
package com.briralix.chris.concordian;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class RequestLeaveItemHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener {

    // static
	public static final int CELL_TAG = 83241;

	public static int layoutXML = R.layout.request_leave_item;

    // UI
    public TextView nameTextView;
    public TextView typeTextView;
    public TextView timeTextView;
    public TextView windowTextView;
    public TextView statusTextView;
    public TextView submitTextView;

	RequestLeaveItemHolder(View itemView) {
		super(itemView);

		nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);
        statusTextView = (TextView) itemView.findViewById(R.id.statusTextView);
        typeTextView = (TextView) itemView.findViewById(R.id.typeTextView);
        timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
        windowTextView = (TextView) itemView.findViewById(R.id.windowTextView);
        submitTextView = (TextView) itemView.findViewById(R.id.submitTextView);

		itemView.setOnClickListener(this);
	}

	/**
	 * The body is empty, so tapping a row does nothing through this holder.
	 */
	@Override
	public void onClick(View v) {

	}

}
