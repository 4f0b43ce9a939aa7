/*
 * Lets a RecyclerView row be swiped left only when the listener allows its position, and allows no
 * dragging; subclasses handle the swipe itself.
 */
package com.briralix.chris.concordian;

import android.content.Context;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-left-to-delete for a list; the listener decides which rows may be swiped, and the owner
 * implements onSwiped.
 */
public abstract class SwipeToDeleteCallback extends ItemTouchHelper.Callback {

    public interface CanSwipeListener {
        boolean canSwipe(int index);
    }

    private final CanSwipeListener canSwipeListener;

    public SwipeToDeleteCallback(Context context, CanSwipeListener canSwipeListener) {
        this.canSwipeListener = canSwipeListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The position can be RecyclerView.NO_POSITION (-1) while a row is being removed, so
        // canSwipe must accept that value.
        boolean canSwipe = canSwipeListener.canSwipe(viewHolder.getBindingAdapterPosition());
        return makeMovementFlags(0, canSwipe ? ItemTouchHelper.LEFT : 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Never reached for drags, because no drag direction is allowed.
        return false;
    }
}
