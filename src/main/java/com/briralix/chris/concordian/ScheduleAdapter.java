/*
 * Feeds a ListView with schedule rows, each a JSONObject from the list given to the constructor.
 * getView fills in course name, meeting time, room and staff name from the object's keys. It also
 * shows a separator line after the last entry of a run whose meetingTime is G.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

class ScheduleAdapter extends BaseAdapter {
    /**
     * Static, so the inflater from the most recently constructed adapter is shared by all
     * instances.
     */
    private static LayoutInflater inflater=null;

    ProgressDialog mProgressDialog;
    ArrayList mResult;
    ArrayList mResultFull;
    Context mContext;

    // Constructor
    public ScheduleAdapter(Context pContext, ArrayList pResults){

        this.mContext = pContext;
        this.mResult = pResults;
        // A shallow copy of the original list, kept apart from mResult.
        this.mResultFull = (ArrayList)pResults.clone();
        inflater = (LayoutInflater)mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public int getCount() {
        return mResult.size();


    }

    @Override
    public Object getItem(int i) {
        return mResult.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports an id of 0.
        return 0;
    }

    @Override
    public View getView(final int i, View v, ViewGroup viewGroup) {
        // Inflates a new row on each call and does not reuse v.
        final View vi = inflater.inflate(R.layout.schdule_view_holder, null);

        JSONObject jsonObject = (JSONObject)mResult.get(i);
        TextView titleTextView = (TextView)vi.findViewById(R.id.textView_title);
        TextView nameTextView = (TextView)vi.findViewById(R.id.textView_name);
        TextView staffName = (TextView)vi.findViewById(R.id.textView_staff);
        TextView dateTextView = (TextView)vi.findViewById(R.id.textView_date);
        View lineView = vi.findViewById(R.id.lineView);

        titleTextView.setText(jsonObject.optString("courseName"));
        nameTextView.setText(jsonObject.optString("meetingTime"));

        // The separator shows when this row's meetingTime equals G, ignoring case, and the next
        // row's does not, or when this is the last row and it equals G. For the times G, g, TTh,
        // row 0 is hidden, row 1 is shown and row 2 is hidden.
        if(mResult.size() > (i+1)) {

            JSONObject jsonObjectNext = (JSONObject)mResult.get(i+1);


            if (jsonObject.optString("meetingTime").equalsIgnoreCase("G")){

                if (!jsonObjectNext.optString("meetingTime").equalsIgnoreCase("G")){

                    lineView.setVisibility(View.VISIBLE);

                } else {

                    lineView.setVisibility(View.GONE);
                }

            } else {

                lineView.setVisibility(View.GONE);

            }

        }else if (jsonObject.optString("meetingTime").equalsIgnoreCase("G")){

            lineView.setVisibility(View.VISIBLE);

        } else {

            lineView.setVisibility(View.GONE);

        }

        // The value under the Room key is shown in the date field.
        dateTextView.setText(jsonObject.optString("Room"));
        staffName.setText(jsonObject.optString("staffName"));


        return(vi);
    }}
