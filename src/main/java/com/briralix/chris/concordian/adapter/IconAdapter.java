/*
 * Shows a list of IconFile icons in a RecyclerView, inflating each row from icon_view_layout into
 * an IconItemView. Row taps are forwarded, with the tapped IconFile and its position, to the
 * listener set through addInteraction. The list is kept by reference, so changes the caller makes
 * show up after a notify.
 */
package com.briralix.chris.concordian.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian.entities.IconFile;
import com.briralix.chris.concordian.view.IconItemView;

import java.util.ArrayList;

public class IconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<IconFile> lists;
    private Context context;
    private OnClickListener listener;

    public IconAdapter(Context context, ArrayList<IconFile> lists){
        this.context = context;
        this.lists = lists;
    }

    public void addInteraction(OnClickListener listener){
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.icon_view_layout, parent, false);
        return new IconItemView(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IconFile iconFile = this.lists.get(position);
        ((IconItemView) holder).setIcon(iconFile.getIcon());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after binding still receives taps;
                // with none set, taps are ignored.
                if(listener != null){
                    listener.onClick(iconFile, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    public interface OnClickListener{
        void onClick(IconFile iconFile, int pos);
    }
}
