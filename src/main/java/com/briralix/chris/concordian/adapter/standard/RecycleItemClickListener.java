/*
 * Turns a touch that goes down and comes back up on the same RecyclerView row into an item click,
 * without taking any touch away from the list. onInterceptTouchEvent remembers the row and point
 * of ACTION_DOWN; on ACTION_UP it calls the listener only when the finger lifts over that same
 * row, close to where it went down; ACTION_CANCEL forgets the row.
 */
package com.briralix.chris.concordian.adapter.standard;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a RecyclerView row with its position. It only watches the touches: the row and
 * its buttons still get them. The context may be null.
 */
public class RecycleItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private View pressed;
    private float downX, downY;

    public RecycleItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = recyclerView.findChildViewUnder(e.getX(), e.getY());
                downX = e.getX();
                downY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Eight density-independent pixels in screen pixels: on a density-2 screen the
                // slop is 16 px, so a lift 20 px from the down point counts as a scroll, not a
                // tap.
                float slop = recyclerView.getResources().getDisplayMetrics().density * 8;
                View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (row != null && row == pressed && Math.abs(e.getX() - downX) < slop && Math.abs(e.getY() - downY) < slop) {
                    listener.onItemClick(row, recyclerView.getChildAdapterPosition(row));
                }
                // Cleared after each up, so an up that comes without a fresh down cannot match an
                // old row.
                pressed = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = null;
                break;
        }
        // Returning false leaves the whole gesture with the list and its rows, so onTouchEvent
        // below is not called for it.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
