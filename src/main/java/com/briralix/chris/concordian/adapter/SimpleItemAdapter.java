/*
 * Lets the user drag items up and down to reorder a JSONArray of menu entries, then saves the new
 * order. During a drag, onMove tells the RecyclerView adapter to animate the move and onMoved
 * swaps the two entries in lists, so the array follows what is on screen. On release, each entry
 * whose "order" no longer equals its 1-based position is renumbered and saved through MenuObject.
 * The listener shows loading and asks for a reload around each save.
 */
package com.briralix.chris.concordian.adapter;

import android.app.Activity;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.Concordian;
import com.briralix.chris.concordian.entities.MenuObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleItemAdapter extends ItemTouchHelper.Callback {

    private static final String TAG = "SimpleItemAdapter";
    public RecyclerView.Adapter<?> adapter;
    public JSONArray lists;
    Activity activity;
    SimpleItemAdapterListener simpleItemAdapterListener;
    /**
     * Position where the current drag began, or -1 between drags.
     */
    private int selected = -1;
    /**
     * True when the latest move left the dragged item away from its starting position.
     */
    private boolean hasMoved = false;

    public SimpleItemAdapter(RecyclerView.Adapter<?> adapter, JSONArray lists, Activity activity, SimpleItemAdapterListener simpleItemAdapterListener) {
        this.adapter = adapter;
        this.lists = lists;
        this.activity = activity;
        this.simpleItemAdapterListener = simpleItemAdapterListener;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Touch never starts a swipe, so only drags happen.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true makes ItemTouchHelper call onMoved, where lists is updated.
        adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        lists.remove(viewHolder.getAdapterPosition());

        adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {


        super.onSelectedChanged(viewHolder, actionState);

        // Idle follows the drop; nothing is saved when the item ended where it started.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && hasMoved) {
            // Persist the new 1-based order of every item whose position changed
            for (int n = 0; n < lists.length(); n++) {
                // Example: with orders 1, 2, 3 and the second item dragged to the top, positions 0
                // and 1 hold orders 2 and 1, so both get renumbered and saved, and the third is
                // skipped.
                if (lists.optJSONObject(n).optInt("order") != n + 1) {

                    // One showLoading per save, matched by one hideLoading in whichever callback
                    // fires.
                    simpleItemAdapterListener.showLoading();
                    try {
                        lists.optJSONObject(n).put("order", n + 1);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    MenuObject menuObject = new MenuObject(lists.optJSONObject(n));
                    menuObject.saveData(new Concordian.JSONObjectCallback() {
                        @Override
                        public void done(JSONObject jsonObject) {
                            simpleItemAdapterListener.hideLoading();
                            simpleItemAdapterListener.shouldReloadData();
                        }

                        @Override
                        public void error(String message) {
                            simpleItemAdapterListener.hideLoading();
                            simpleItemAdapterListener.shouldReloadData();
                        }
                    });
                }
            }
            // Clears the drag state so the next drag starts fresh.
            selected = -1;
            hasMoved = false;
        } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // Records where the drag started, for comparison in onMoved.
            selected = viewHolder.getAdapterPosition();
        }
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        // Swaps the two entries so lists matches the order on screen.
        JSONObject tempObject = lists.optJSONObject(toPos);
        try {
            lists.put(toPos, lists.optJSONObject(fromPos));
            lists.put(fromPos, tempObject);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Compares only with the start position, so dragging an item away and back again leaves
        // hasMoved false and nothing is saved.
        if (selected != toPos) {
            hasMoved = true;
        } else {
            hasMoved = false;
        }

    }

    public interface SimpleItemAdapterListener {
        void shouldReloadData();

        void showLoading();

        void hideLoading();
    }
}
