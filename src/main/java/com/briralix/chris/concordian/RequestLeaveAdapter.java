package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Lists leave requests held as JSONObjects in mResult, with one row layout for every item.
 */
public class RequestLeaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList mResult;
    Context mContext;
    private LayoutInflater inflater;
    ItemClickListener itemClickListener;
    public RequestLeaveAdapter(Context context, ArrayList result, ItemClickListener chatClickListener) {
        mContext = context;
        mResult = result;
        inflater = LayoutInflater.from(mContext);
        this.itemClickListener = chatClickListener;
    }
    ProgressDialog mProgressDialog;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 83241 is the only view type that getItemViewType returns. Any other type would return a
        // null holder, which RecyclerView does not accept.
        if(viewType == 83241) {
            View view = inflater.inflate(RequestLeaveItemHolder.layoutXML, parent, false);
            RequestLeaveItemHolder viewHolder = new RequestLeaveItemHolder(view);
            return viewHolder;
        }
        return null;
    }
    /**
     * HH is a 24-hour field, so the aa marker is redundant. These formats use the device's default
     * time zone and locale.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm aa");
    DateFormat dateFormatTimeOnly = new SimpleDateFormat("HH:mm aa");
    DateFormat dateFormatDateOnly = new SimpleDateFormat("dd/MM/yyyy");
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder.getItemViewType()==83241) {
            RequestLeaveItemHolder holder = ((RequestLeaveItemHolder)viewHolder);
            JSONObject object1 = (JSONObject) mResult.get(position);
            holder.nameTextView.setText(object1.optString("nameEN")+" "+object1.optString("code"));
            holder.typeTextView.setText(object1.optString("typeOfLeave"));
            holder.windowTextView.setText(object1.optString("chooseTimeWindow"));
            String startTime = "";
            String chooseTimeWindow = object1.optString("chooseTimeWindow");
            // startDate, endDate and createdTime are epoch milliseconds. A missing key gives 0,
            // which is shown as the epoch.
            Date date = new Date(object1.optLong("startDate"));;
            // Period and hourly windows show the date and time. Full-day and half-day windows show
            // only the date. Unknown windows fall back to date and time.
            if(chooseTimeWindow.equalsIgnoreCase("Period days")||chooseTimeWindow.equalsIgnoreCase("Hourly")){
                startTime = dateFormat.format(date);
            }
            else if(chooseTimeWindow.equalsIgnoreCase("Full day")||chooseTimeWindow.equalsIgnoreCase("Half day (Morning)")||chooseTimeWindow.equalsIgnoreCase("Half day (Afternoon)")){
                startTime = dateFormatDateOnly.format(date);
            }
            else {
                startTime = dateFormat.format(date);
            }
            String endTime = "";
            // Only period and hourly windows show an end. Hourly shows only the end time, because
            // it falls on the same day.
            if(chooseTimeWindow.equalsIgnoreCase("Period days")||chooseTimeWindow.equalsIgnoreCase("Hourly")){
                Date date2 = new Date(object1.optLong("endDate"));
                if(chooseTimeWindow.equalsIgnoreCase("Hourly")){
                    endTime = dateFormatTimeOnly.format(date2);
                }
                else {
                    endTime = dateFormat.format(date2);
                }
                startTime += " - " + endTime;
            }
            holder.timeTextView.setText(startTime);
            Date date2 = new Date(object1.optLong("createdTime"));;
            holder.submitTextView.setText("Submit Date " + dateFormat.format(date2));
            // An item counts as decided only when isChecked is true. isApproved then selects
            // between approved and rejected.
            if(object1.optBoolean("isChecked")){

                if(object1.optBoolean("isApproved")){
                    holder.statusTextView.setText("Approved");
                    holder.statusTextView.setTextColor(mContext.getResources().getColor(R.color.green));
                }
                else {
                    holder.statusTextView.setText("Rejected");
                    holder.statusTextView.setTextColor(mContext.getResources().getColor(R.color.color_red));
                }
            }
            else {
                holder.statusTextView.setText("Waiting");
                holder.statusTextView.setTextColor(mContext.getResources().getColor(R.color.yellow));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so the reported index follows later
                    // inserts or removals. It is NO_POSITION (-1) once the row is unbound.
                    itemClickListener.itemClicked(viewHolder.getBindingAdapterPosition(),object1);
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        return mResult.size();
    }
    @Override
    public int getItemViewType(int position) {
        return 83241;
    }

    public interface ItemClickListener {
        void itemClicked(int index,JSONObject object);
    }

}
