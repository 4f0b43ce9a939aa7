/*
 * Binds a list of leave-request JSONObjects to RecyclerView rows of a single view type, each shown
 * through RequestLeaveItemHolder. onBindViewHolder writes the name with its code, the leave type,
 * a time range shaped by the time-window string, the submit time and a coloured status. It also
 * wires each row's click to the supplied ItemClickListener. The adapter keeps the list reference
 * it was given, so later changes by the caller appear once the adapter is notified.
 */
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

public class RequestLeaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each element must be a JSONObject, because onBindViewHolder casts it without checking.
     */
    ArrayList mResult;
    Context mContext;
    private LayoutInflater inflater;
    ItemClickListener itemClickListener;
    public RequestLeaveAdapter(Context context, ArrayList result, ItemClickListener itemClickListener) {
        mContext = context;
        mResult = result;
        inflater = LayoutInflater.from(mContext);
        this.itemClickListener = itemClickListener;
    }
    ProgressDialog mProgressDialog;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // CELL_TAG is the only view type that getItemViewType returns. Any other type would
        // return a null holder, which RecyclerView does not accept.
        if(viewType == RequestLeaveItemHolder.CELL_TAG) {
            View view = inflater.inflate(RequestLeaveItemHolder.layoutXML, parent, false);
            return new RequestLeaveItemHolder(view);
        }
        return null;
    }
    /**
     * The formats use the device's default locale and time zone and are shared by every bind.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm aa");
    DateFormat dateFormatTimeOnly = new SimpleDateFormat("HH:mm aa");
    DateFormat dateFormatDateOnly = new SimpleDateFormat("dd/MM/yyyy");
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder.getItemViewType()==RequestLeaveItemHolder.CELL_TAG) {
            RequestLeaveItemHolder holder = ((RequestLeaveItemHolder)viewHolder);
            JSONObject request = (JSONObject) mResult.get(position);
            holder.nameTextView.setText(request.optString("nameEN")+" "+request.optString("code"));
            holder.typeTextView.setText(request.optString("typeOfLeave"));
            holder.windowTextView.setText(request.optString("chooseTimeWindow"));
            String startTime = "";
            String chooseTimeWindow = request.optString("chooseTimeWindow");
            // Window names are matched ignoring case. "Period days" and "Hourly" show date and
            // time, the three day-based windows show only the date, and any other value falls back
            // to date and time. A missing startDate reads as 0, the epoch.
            Date date = new Date(request.optLong("startDate"));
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
            // Only "Period days" and "Hourly" get an end part appended after " - ". "Hourly" shows
            // only the end time, giving "<start date and time> - <end time>", while "Period days"
            // repeats the full date and time.
            if(chooseTimeWindow.equalsIgnoreCase("Period days")||chooseTimeWindow.equalsIgnoreCase("Hourly")){
                Date date2 = new Date(request.optLong("endDate"));
                if(chooseTimeWindow.equalsIgnoreCase("Hourly")){
                    endTime = dateFormatTimeOnly.format(date2);
                }
                else {
                    endTime = dateFormat.format(date2);
                }
                startTime += " - " + endTime;
            }
            holder.timeTextView.setText(startTime);
            Date createdDate = new Date(request.optLong("createdTime"));
            holder.submitTextView.setText("Submit Date " + dateFormat.format(createdDate));
            // An unchecked request shows Waiting in yellow. Once checked, isApproved chooses
            // Approved in green or Rejected in red. A missing key reads as false, so a request
            // without isChecked shows Waiting.
            if(request.optBoolean("isChecked")){

                if(request.optBoolean("isApproved")){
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
                    // The position is read at click time, so it tracks moves since binding, and it
                    // is NO_POSITION if the item is gone. The JSONObject is the one captured when
                    // the row was bound.
                    itemClickListener.itemClicked(viewHolder.getBindingAdapterPosition(),request);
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
        return RequestLeaveItemHolder.CELL_TAG;
    }

    /**
     * Receives the clicked row's adapter position together with its request object.
     */
    public interface ItemClickListener {
        void itemClicked(int index,JSONObject object);
    }

}
