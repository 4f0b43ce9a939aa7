/*
 * Shows message groups in a RecyclerView backed either by a list of Data or by a JSONArray,
 * depending on the constructor; wherever data is non-null it takes precedence. A parallel list of
 * Checked entries, matched index for index with the rows, holds each row's selection for
 * getChecked. As ILoadMoreAble, it appends a null entry that renders as a progress row and later
 * removes it.
 */
package com.briralix.chris.concordian.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian._interface.ILoadMoreAble;
import com.briralix.chris.concordian.entities.Checked;
import com.briralix.chris.concordian.entities.response.get_group_message_res.Data;
import com.briralix.chris.concordian.view.ProgressView;
import com.briralix.chris.concordian.view.message_group.MessageGroupItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageGroupAdapter extends RecyclerView.Adapter implements ILoadMoreAble {
    private Context context;
    private ArrayList<Data> data;
    public MessageGroupItem.Mode mode = MessageGroupItem.Mode.VIEW;
    private ArrayList<Checked> checked;
    /**
     * Backs the adapter only while data is null, as after the JSONArray constructor.
     */
    private JSONArray jsonArray;

    public MessageGroupAdapter(Context context, ArrayList<Data> data, MessageGroupItem.Mode mode) {
        this.context = context;
        this.data = data;
        this.mode = mode;
        initChecker(true);
    }

    public MessageGroupAdapter(Context context, JSONArray data, MessageGroupItem.Mode mode) {
        this.context = context;
        this.jsonArray = data;
        this.mode = mode;
        initChecker(true);
    }

    public void addDataSet(ArrayList<Data> data) {
        // This is ignored for an adapter built from a JSONArray. Existing selections are kept
        // because initChecker(false) adds entries only for the new rows, and the insert starts at
        // the old size; 10 rows plus 5 new ones gives positions 10 to 14.
        if (this.data == null) return;

        this.data.addAll(data);
        initChecker(false);
        notifyItemRangeInserted(this.data.size() - data.size(), data.size());
    }

    public void updateDataSet(ArrayList<Data> data) {
        this.data = data;
        // Replacing the rows clears every selection.
        initChecker(true);
        notifyDataSetChanged();
    }

    public void updateJSONArray(JSONArray data) {
        this.jsonArray = data;
        initChecker(true);
        notifyDataSetChanged();
    }

    public ArrayList<Data> getItems() {
        return data;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void initChecker(boolean firstLoad) {
        if (firstLoad)
            checked = new ArrayList<Checked>();

        if (this.data != null) {
            // only add entries for items that have none yet
            for (int i = checked.size(); i < this.data.size(); i++) {
                // Each entry keeps its index, an unchecked state, the message appID and the group
                // title.
                Checked data = new Checked(i, false, this.data.get(i).message.appID, this.data.get(i).title);
                checked.add(data);
            }
        }else {
            // Rebuilds from index 0 using message.id and the element's own id; an element lacking
            // either is logged and gets no entry.
            for (int i = 0; i< jsonArray.length(); i++){
                try {
                    Checked data = new Checked(i, false, jsonArray.getJSONObject(i).getJSONObject("message").getString("id"), jsonArray.getJSONObject(i).getString("id"));
                    checked.add(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // JSON-backed rows are always type 1, while a null list entry, the load-more placeholder,
        // is type 0.
        if (this.data == null ) return 1;
        return this.data.get(position) == null ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        if (itemType == 1) {
            View convertView = LayoutInflater.from(context).inflate(R.layout.message_group_layout, parent, false);
            return new MessageGroupItem(convertView, this.mode);
        }
        View convertView = LayoutInflater.from(context).inflate(R.layout.load_more_pro, parent, false);
        return new ProgressView(convertView, R.id.progressBar);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (this.data != null){
            Data data = this.data.get(position);
            if (holder instanceof MessageGroupItem) {
                MessageGroupItem itemView = (MessageGroupItem) holder;
                // The mode is passed on each bind, so a setMode change reaches a row when it is
                // rebound.
                itemView.setData(data, position, this.mode);
                itemView.setOnItemChecked(this.checked.get(position));
            }
        }else {
            try {
                JSONObject jsonObject = this.jsonArray.getJSONObject(position);
                if (holder instanceof MessageGroupItem) {
                    MessageGroupItem itemView = (MessageGroupItem) holder;
                    itemView.setJsonObject(jsonObject, position, this.mode);
                    // A position past the selection list rebuilds it from the array, which clears
                    // earlier selections; a selection is then attached only if the index now
                    // exists.
                    if (position >= checked.size()){
                        initChecker(true);
                    }
                    if (position < checked.size()) {
                        itemView.setOnItemChecked(this.checked.get(position));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Checked> getChecked() {
        // Returns the adapter's own Checked objects, not copies.
        ArrayList<Checked> lists = new ArrayList<Checked>();
        for (Checked c : this.checked) {
            if (c.isChecked) lists.add(c);
        }

        return lists;
    }

    @Override
    public void showProgress() {
        // Only list-backed adapters show the progress row.
        if (this.data != null) {
            this.data.add(null);
            notifyItemInserted(this.data.size()-1);
        }
    }

    @Override
    public void hideProgress() {
        if (this.data != null){
            // Assumes the last entry is the placeholder: with 10 rows plus the placeholder, size
            // 11 drops to 10 and position 10 is announced as removed.
            this.data.remove(this.data.size()-1);
            notifyItemRemoved(this.data.size());
        }
    }

    @Override
    public int getItemCount() {
        if (this.data != null) return this.data.size();
        return this.jsonArray.length();
    }

    public void setMode(MessageGroupItem.Mode mode) {
        // No notify happens here, so visible rows keep their old mode until rebound.
        this.mode = mode;
    }
}
