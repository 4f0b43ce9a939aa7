/*
 * Feeds a RecyclerView of history messages from one of two backing sources: a list of Data items,
 * or a raw JSONArray of message objects. Each constructor leaves the other source null, and most
 * methods check whether data is non-null to pick the source. Alongside the rows it keeps a
 * parallel checked list with one Checked per position. initChecked rebuilds or extends that list
 * after each data change, and onBindViewHolder hands each entry to its row. Paging goes through
 * showProgress and hideProgress, which append and later drop a placeholder that maps to view type
 * 0 and a ProgressView.
 */
package com.briralix.chris.concordian.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian._interface.ILoadMoreAble;
import com.briralix.chris.concordian._interface.OnFeedbackClickListener;
import com.briralix.chris.concordian.entities.Checked;
import com.briralix.chris.concordian.entities.response.get_history_message_res.Data;
import com.briralix.chris.concordian.view.ProgressView;
import com.briralix.chris.concordian.view.history_message.HistoryMessageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends RecyclerView.Adapter implements ILoadMoreAble {

    private static final String TAG = "MessageListAdapter";
    /**
     * Holds whichever HistoryMessageItem was bound last; every bind overwrites it.
     */
    private HistoryMessageItem historyMessageItem;
    private HistoryMessageItem.Mode mode = HistoryMessageItem.Mode.VIEW;
    /**
     * Backing list in list mode, null when built from a JSONArray; a trailing null entry is the
     * progress placeholder.
     */
    private ArrayList<Data> data;
    /**
     * checked.get(i) belongs to row i, so its size has to reach the position of every message row
     * that gets bound.
     */
    private ArrayList<Checked> checked;
    private FragmentActivity context;
    private OnFeedbackClickListener listener;
    private String title;
    /**
     * Backing array in JSON mode; the progress placeholder is the number 0 rather than an object.
     */
    private JSONArray jsonArray;

    public MessageListAdapter(FragmentActivity context, ArrayList<Data> data, HistoryMessageItem.Mode mode, String title) {
        this.context = context;
        // Only items whose deleted flag is "N" (any case) survive, so positions count visible
        // messages only.
        this.data = filterRemoveDeletedItem(data);
        this.mode = mode;
        this.title = title;
        initChecked(true);
    }

    public MessageListAdapter(FragmentActivity context, JSONArray jsonArray, HistoryMessageItem.Mode mode, String title) {
        this.context = context;
        this.jsonArray = jsonArray;
        this.mode = mode;
        this.title = title;
        initChecked(true);
    }

    public void addDataSet(ArrayList<Data> dataSet) {
        if (data == null) {
            data = new ArrayList<>();
        }
        // New items go after the existing ones, and initChecked(false) adds Checked entries only
        // for the new positions, so earlier ticks are kept.
        this.data.addAll(filterRemoveDeletedItem(dataSet));
        initChecked(false);
        notifyDataSetChanged();
    }

    public void addJSONArray(JSONArray jsonArray) {
        if (this.jsonArray == null) {
            this.jsonArray = new JSONArray();
        }
        // The adapter's own array is appended to element by element instead of being replaced.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                this.jsonArray.put(jsonArray.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        initChecked(false);
        notifyDataSetChanged();
    }

    public void updateDataSet(ArrayList<Data> dataSet) {
        // Replacing the list makes every old position meaningless, so checked is rebuilt from
        // scratch.
        this.data = filterRemoveDeletedItem(dataSet);
        initChecked(true);
        notifyDataSetChanged();
    }

    public void updateJSONArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        initChecked(true);
        notifyDataSetChanged();
    }

    public void setMode(HistoryMessageItem.Mode mode) {
        // No notify is issued here, so only rows bound after this call pick up the new mode.
        this.mode = mode;
    }

    public ArrayList<Checked> getCheckedItem() {
        // Returns the ticked entries in position order; an empty list if none are ticked.
        ArrayList<Checked> result = new ArrayList<>();
        for (Checked c : checked) {
            if (c.isChecked) {
                result.add(c);
            }
        }
        return result;
    }

    public ArrayList<Data> getUnreadItems() {
        // Unread means readDate is null; this reads data, so it needs list mode.
        ArrayList<Data> result = new ArrayList<>();
        for (Data item : data) {
            if (item.readDate == null) {
                result.add(item);
            }
        }
        return result;
    }

    public void setOnFeedbackClick(OnFeedbackClickListener listener) {
        this.listener = listener;
    }

    /**
     * Passing false appends entries only for the items that have none yet.
     */
    public void initChecked(boolean reset) {
        if (reset) {
            checked = new ArrayList<>();
        }
        if (data != null) {

            // Example: with reset false, 10 existing entries and 15 items, the loop starts at 10
            // and appends five unticked entries indexed 10 to 14.
            for (int i = checked.size(); i < data.size(); i++) {
                Checked check = new Checked(i, false, data.get(i).appID, title);
                checked.add(check);
            }
        } else {
            // In JSON mode the key is each object's "id"; an element that is not an object or
            // lacks "id" is logged and gets no entry.
            for (int i = checked.size(); i < jsonArray.length(); i++) {
                try {
                    Checked check = new Checked(i, false, jsonArray.getJSONObject(i).getString("id"), title);
                    checked.add(check);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public ArrayList<Data> filterRemoveDeletedItem(ArrayList<Data> data) {
        ArrayList<Data> out = new ArrayList<>();
        // Expects a non-null list; a new list is returned and the argument is left as it was.
        for (Data d : data) {
            if ("N".equalsIgnoreCase(d.deleted)) {
                out.add(d);
            }
        }
        return out;
    }

    public ArrayList<Data> getItems() {
        return data;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the progress placeholder and gets type 0; any message gets type 1.
        if (data != null) {
            return data.get(position) == null ? 0 : 1;
        }
        JSONObject jsonObject;
        try {
            // The placeholder 0 is not a JSONObject, so getJSONObject throws and the row is typed
            // 0.
            jsonObject = jsonArray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        if (jsonObject != null) {
            return 1;
        }
        return 0;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates a message row in the current mode; every other type inflates the
        // load-more spinner.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.history_message_layout, parent, false);
            return new HistoryMessageItem(context, view, mode);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.load_more_pro, parent, false);
            return new ProgressView(view, R.id.progressBar);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (jsonArray != null) {
            JSONObject jsonObject;
            try {
                jsonObject = jsonArray.getJSONObject(position);
                if (holder instanceof HistoryMessageItem) {
                    historyMessageItem = (HistoryMessageItem) holder;
                    historyMessageItem.setMode(mode);
                    historyMessageItem.setJSONObject(jsonObject, position);
                    historyMessageItem.setOnFeedbackClickListener(listener);
                    historyMessageItem.setOnItemCheck(checked.get(position));
                } else {
                    ((ProgressView) holder).setIndeterminate();
                }
                // Keeps this holder out of the recycled pool, so it is never rebound to another
                // position.
                holder.setIsRecyclable(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Data d = data.get(position);
            if (holder instanceof HistoryMessageItem) {
                historyMessageItem = (HistoryMessageItem) holder;
                historyMessageItem.setMode(mode);
                historyMessageItem.setDataSet(d, position);
                historyMessageItem.setOnFeedbackClickListener(listener);
                historyMessageItem.setOnItemCheck(checked.get(position));
            } else {
                ((ProgressView) holder).setIndeterminate();
            }
            holder.setIsRecyclable(false);
        }

    }

    @Override
    public int getItemCount() {
        // The count includes the progress placeholder while it is shown.
        if (data != null) {
            return data.size();
        } else {
            return jsonArray.length();
        }
    }


    @Override
    public void showProgress() {
        if (data != null) {
            // Appending null makes the last position a type-0 progress row until hideProgress
            // drops it.
            data.add(null);
            notifyItemInserted(data.size() - 1);
        } else {
            jsonArray.put(0);
            notifyItemInserted(jsonArray.length() - 1);
        }
    }

    @Override
    public void hideProgress() {
        if (data != null) {
            // Removes whatever is last, so it needs a matching showProgress first; after removal
            // the old last index equals the new size.
            data.remove(data.size() - 1);
            notifyItemRemoved(data.size());
        } else {
            jsonArray.remove(jsonArray.length() - 1);
            notifyItemRemoved(jsonArray.length());

        }
    }

}
