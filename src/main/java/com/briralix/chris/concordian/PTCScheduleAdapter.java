/*
 * Renders a schedule row for each JSONObject in the list. From each object it shows day and times,
 * venue, and details taken from the first element of its "activityStudents" array and that
 * element's "student" object. A fresh row view is inflated on every getView call.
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

import org.json.JSONArray;
import org.json.JSONObject;

class PTCScheduleAdapter extends BaseAdapter {

    Context mContext;
    /**
     * The caller's list of JSONObjects, indexed directly by row position.
     */
    ArrayList mResult;
    ArrayList mResultFull;
    ProgressDialog mProgressDialog;
    private static LayoutInflater inflater = null;

    public PTCScheduleAdapter(Context context, ArrayList result) {
        mContext = context;
        mResult = result;
        mResultFull = (ArrayList) mResult.clone();//copy of the original result; it is not changed later on.

        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mResult.size();
    }

    public Object getItem(int item) {
        return mResult.get(item);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int id) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so each row inflates a new layout.
        View vi = inflater.inflate(R.layout.schdule_ptc_view_holder, null);
        JSONObject data = (JSONObject) mResult.get(position); //use index to get appropriate data pieces
        JSONArray activityStudents=data.optJSONArray("activityStudents");
        // Only the first student entry of each activity is shown.
        JSONObject studentData=activityStudents.optJSONObject(0);
        JSONObject student = studentData.optJSONObject("student");

        TextView uiTextTime=(TextView)vi.findViewById(R.id.textView_time);
        TextView uiTextStudent=(TextView)vi.findViewById(R.id.textView_student);
        TextView uiTextSubject=(TextView)vi.findViewById(R.id.textView_subject);
        TextView uiTextVenue=(TextView)vi.findViewById(R.id.textView_venue);

        // optString gives "" for missing keys; with day "Mon", startTime "9:00" and endTime "9:30"
        // the text is "Mon 9:00 - 9:30".
        uiTextTime.setText(data.optString("day") + " " + data.optString("startTime") + " - " + data.optString("endTime"));
        uiTextStudent.setText(student.optString("firstname") + " " + student.optString("lastname") + " (" + student.optString("nickname") + ") " + student.optString("studentCode") + " " + student.optString("classroom"));
        uiTextSubject.setText(studentData.optString("subject"));

        // A true translator flag appends "(Translator)" with no space, as in "Room 1(Translator)".
        if(studentData.optBoolean("translator")){
            uiTextVenue.setText(data.optString("venue")+ "(Translator)");
        }
        else{
            uiTextVenue.setText(data.optString("venue"));
        }

        return vi;
    }

}
