/*
 * Shows a list of schedule entries for either a staff member or a student, whose codes arrive as
 * Intent extras. onCreate binds the views, prepares a spinner dialog, reads the extras, sets the
 * title and then calls loadSchedule, which asks the Concordian singleton for the data. The
 * callback hides the spinner and then either shows the no-data label or wraps each returned JSON
 * object in a ScheduleAdapter for the list. The back label closes the screen with RESULT_CANCELED.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class ScheduleActivity extends AppCompatActivity {

    ListView listView;
    TextView backButton;
    TextView noDataTextView;
    ScheduleAdapter scheduleAdapter;
    ProgressDialog mProgressDialog;
    TextView titleTextView;
    String studentName;
    String studentCode;
    String staffCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        listView =(ListView)findViewById(R.id.optionListView);
        backButton = (TextView)findViewById(R.id.cancelTextView);
        titleTextView = (TextView)findViewById(R.id.textTitleView);
        noDataTextView = (TextView)findViewById(R.id.nodata);
        // Hidden until a load returns an empty array, so the label never shows while data is still
        // loading.
        noDataTextView.setVisibility(View.GONE);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        // The spinner cannot be dismissed by touching outside it, so only the load callback hides
        // it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // A non-null staffCode wins over studentCode in loadSchedule, so if both are passed only
        // the staff code is used.
        staffCode = getIntent().getStringExtra("staffCode");
        studentCode = getIntent().getStringExtra("studentCode");
        studentName = getIntent().getStringExtra("studentName");

        // For example, a studentName of "A" gives the title "A's Schedule", and without the extra
        // the plain title is used.
        if (studentName != null){
            titleTextView.setText(studentName+"'s Schedule");
        } else {
            titleTextView.setText("Schedule");
        }

        loadSchedule();

    }



    /**
     * Shows the spinner, then requests staff schedule data when staffCode is set and student
     * schedule data otherwise. Both callbacks handle the result in the same way.
     */
    void loadSchedule(){
        mProgressDialog.show();
        if (staffCode != null) {
            Concordian.getInstance().listScheduleStaff(staffCode, new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray result) {
                    // Returning here skips every view update once the activity is finishing, so a
                    // late result does not touch a screen that is closing.
                    if (isFinishing()) {
                        //detached from activity
                        return;
                    }

                    mProgressDialog.dismiss();


                    // A null result leaves the list empty and the no-data label hidden, with the
                    // spinner already gone.
                    if (result == null) {
                        return;
                    }

                    if (result.length() == 0) {
                        //show your not found text view
                        noDataTextView.setVisibility(View.VISIBLE);
                        return;
                    }
                    // optJSONObject puts null into the list for any element that is not a JSON
                    // object.
                    ArrayList list = new ArrayList();
                    for(int i=0;i<result.length();i++)
                    {
                        list.add(result.optJSONObject(i));
                    }

                    //your response is fine here. Set all your adapter
                    scheduleAdapter = new ScheduleAdapter(ScheduleActivity.this,list);
                    listView.setAdapter(scheduleAdapter);
                }
            });
        } else {
            // Same handling as the staff branch. studentCode is null here if neither code was
            // passed.
            Concordian.getInstance().listSchedule(studentCode, new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray result) {
                    if (isFinishing()) {
                        //detached from activity
                        return;
                    }

                    mProgressDialog.dismiss();


                    if (result == null) {
                        return;
                    }

                    if (result.length() == 0) {
                        //show your not found text view
                        noDataTextView.setVisibility(View.VISIBLE);
                        return;
                    }
                    ArrayList list = new ArrayList();
                    for(int i=0;i<result.length();i++)
                    {
                        list.add(result.optJSONObject(i));
                    }

                    //your response is fine here. Set all your adapter
                    scheduleAdapter = new ScheduleAdapter(ScheduleActivity.this,list);
                    listView.setAdapter(scheduleAdapter);
                }
            });
        }
    }
}
