/*
 * Shows the students of a field-trip activity's classrooms with each one's registration state, and
 * lets staff open a confirmation screen for anyone not yet registered. onCreate parses the
 * activity JSON from the intent and starts one /listStudent request per classroom, and each
 * response appends to the shared students list. onResume then posts /listActivityStudent, whose
 * rows fill registerData keyed by studentCode. Both kinds of callback feed the same inner adapter,
 * creating it on first arrival and refreshing it afterwards, and both recompute the registered and
 * not-registered counts, so the screen settles once every request has returned.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.briralix.chris.concordian._interface.CallbackListener;
import com.briralix.chris.concordian.connection.BaseDataLoader;
import com.briralix.chris.concordian.entities.ActivityModel;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldTripStudentListActivity extends AppCompatActivity {

    ListView listView;
    ImageView backButton;
    /**
     * Read from the "mainPrefs" preferences in onCreate, false when never stored, and forwarded to
     * the confirmation screen as an extra.
     */
    Boolean isAdmin;
    private DatabaseReference mDatabase;
    private Query mDatabaseActivity;
    TeacherFieldTripListAdapter teacherFieldTripListAdapter;
    TextView titleTextView;
    ProgressDialog mProgressDialog;
    TextView noDataTextView;
    /**
     * Names offered in the classroom picker: the activity's classrooms in their given order,
     * followed by a trailing "All" entry.
     */
    ArrayList<String> classroomList = new ArrayList<String>();
    String semesterKey;
    /**
     * Student JSONObjects shared with the adapter by reference; every classroom response appends
     * to it, so clearing it also empties the shown rows until new responses arrive.
     */
    public ArrayList students = new ArrayList();
    protected BaseDataLoader loader;
    TextView statTextView;
    /**
     * Registration rows from /listActivityStudent keyed by studentCode, where a later row for the
     * same code replaces the earlier one. Shared by reference with the adapter and read by
     * updateStat.
     */
    JSONObject registerData = new JSONObject();
    /**
     * The field-trip activity this screen is about, parsed from the "activity" intent extra; it
     * supplies the classrooms, semesterKey, key and the extras forwarded on a row tap.
     */
    JSONObject activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_field_trip_student_list);
        SharedPreferences sharedPreferences = getSharedPreferences("mainPrefs", Context.MODE_PRIVATE);

        isAdmin = sharedPreferences.getBoolean("isAdmin",false);
        listView = (ListView)findViewById(R.id.optionListView);
        backButton =(ImageView)findViewById(R.id.backImageView);
        titleTextView = (TextView)findViewById(R.id.titleTextView);
        noDataTextView = (TextView)findViewById(R.id.nodata);
        statTextView = (TextView)findViewById(R.id.statTextView);
        noDataTextView.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports cancellation to whichever screen started this one for a result.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // A malformed "activity" extra is rethrown unchecked, so the screen fails at creation
        // instead of running with partial data.
        try {
            if (getIntent().hasExtra("activity")) {
                activity = new JSONObject(getIntent().getStringExtra("activity"));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        students.clear();
        JSONArray classrooms = activity.optJSONArray("classrooms");
        // One request is fired per classroom, and rows are appended in the order their responses
        // are handled, not necessarily the order of the classrooms array.
        for(int i=0;i<classrooms.length();i++) {
            classroomList.add(classrooms.optString(i));
            loadStudentClassroom(classrooms.optString(i));
        }

        // Added after the loop so "All" is always the last picker choice; it is never sent as a
        // classroom.
        classroomList.add("All");
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(FieldTripStudentListActivity.this
                        , R.style.DialogTheme).setTitle("Select Classroom").setItems(
                        classroomList.toArray(new CharSequence[classroomList.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "All" reloads every classroom from the activity's own array
                                // rather than from classroomList, which also holds the "All"
                                // entry.
                                if(classroomList.get(which).equalsIgnoreCase("All")) {
                                    titleTextView.setText("Select Classroom");
                                    students.clear();
                                    for(int i=0;i<classrooms.length();i++) {
                                        loadStudentClassroom(classrooms.optString(i));
                                    }
                                } else {
                                    titleTextView.setText(classroomList.get(which));
                                    // The list is emptied before the single-classroom request so
                                    // only that classroom's students remain once its response
                                    // appends them; registerData is kept because it is keyed by
                                    // student code.
                                    students.clear();
                                    loadStudentClassroom(classroomList.get(which));
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                    }
                }).create().show();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so registration states are fetched again after the
        // confirmation screen opened from a row finishes.
        reloadData();
    }

    /**
     * Counts each loaded student once. Example: students A, B and C, with registerData holding A
     * as isRegister true, B as false and nothing for C, gives "Registered: 1 Not Registered: 2".
     */
    void updateStat() {
        int isRegisterCount = 0;
        int isNotRegisterCount = 0;
        for(int i=0;i<students.size();i++) {
            JSONObject student = (JSONObject)students.get(i);
            // A student with no registration row counts as not registered.
            if(registerData.has(student.optString("studentCode"))) {
                if(registerData.optJSONObject(student.optString("studentCode")) == null) {
                    // entries that are not objects are left out of both counts
                    continue;
                } else {
                    // optBoolean gives false when isRegister is absent, so such rows also count as
                    // not registered.
                    if(registerData.optJSONObject(student.optString("studentCode")).optBoolean("isRegister")) {
                        isRegisterCount += 1;
                    } else {
                        isNotRegisterCount += 1;
                    }
                }
            } else {
                isNotRegisterCount += 1;
            }
        }
        statTextView.setText("Registered: "+isRegisterCount + " Not Registered: "+isNotRegisterCount);
    }

    void reloadData() {
        // The dialog is shown only here; the classroom loads never show it but do dismiss it on
        // failure.
        mProgressDialog.show();

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("semesterKey", activity.optString("semesterKey"));
            requestData.put("activityKey", activity.optString("key"));
            // The same fixed module name is passed as the "module" extra when a row is tapped.
            requestData.put("module", "asa");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The returned loader replaces whatever the field held; the callback works only on the
        // shared lists and views.
        loader = BaseDataLoader.init(FieldTripStudentListActivity.this).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/listActivityStudent",requestData, new CallbackListener() {
            @Override
            public void onSuccess(Object response) {
                mProgressDialog.dismiss();
                try {
                    String result = response.toString();
                    JSONObject jsonObject = new JSONObject(result);
                    // A response without a "data" array throws here; the exception is only logged,
                    // and the dialog has already been dismissed.
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    for(int i=0;i<dataArray.length();i++) {
                        JSONObject data = dataArray.optJSONObject(i);
                        // Each data row is expected to carry a student object, and the whole row
                        // is stored under that student's code.
                        registerData.put(data.optJSONObject("student").optString("studentCode"), data);
                    }

                    // Whichever of this call or a classroom load returns first creates the
                    // adapter; later callers hand it the same shared objects and refresh it.
                    if(teacherFieldTripListAdapter == null) {
                        teacherFieldTripListAdapter = new TeacherFieldTripListAdapter(
                                FieldTripStudentListActivity.this, students, registerData, FieldTripStudentListActivity.this);
                    } else {
                        teacherFieldTripListAdapter.mRegisterData = registerData;
                        teacherFieldTripListAdapter.mResult = students;
                        teacherFieldTripListAdapter.notifyDataSetChanged();
                    }
                    // Setting the adapter again on each response rebinds the list view, so every
                    // row is rendered anew.
                    listView.setAdapter(teacherFieldTripListAdapter);

                    updateStat();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                mProgressDialog.dismiss();
                Toast.makeText(FieldTripStudentListActivity.this, error,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches one classroom's students and appends them to students without clearing it, so
     * callers that want a fresh list clear it first.
     */
    private void loadStudentClassroom(String classroom) {

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("classroom", classroom);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loader = BaseDataLoader.init(FieldTripStudentListActivity.this).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/listStudent",requestData, new CallbackListener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    String result = response.toString();
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    if(isAdmin) {
                        for(int i=0;i<dataArray.length();i++) {
                            students.add(dataArray.optJSONObject(i));
                        }
                    } else {
                        for(int i=0;i<dataArray.length();i++) {
                            students.add(dataArray.optJSONObject(i));
                        }
                    }

                    if(teacherFieldTripListAdapter == null) {
                        teacherFieldTripListAdapter = new TeacherFieldTripListAdapter(
                                FieldTripStudentListActivity.this, students, registerData, FieldTripStudentListActivity.this);
                    } else {
                        teacherFieldTripListAdapter.mRegisterData = registerData;
                        teacherFieldTripListAdapter.mResult = students;
                        teacherFieldTripListAdapter.notifyDataSetChanged();
                    }
                    listView.setAdapter(teacherFieldTripListAdapter);

                    // Counts are refreshed per classroom response, so they grow as more classrooms
                    // arrive.
                    updateStat();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                mProgressDialog.dismiss();
                Toast.makeText(FieldTripStudentListActivity.this, error,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Renders one row per student with a status button: the register_button style reading
     * "Registered" when registerData marks the student registered, otherwise the yellow "Not
     * Registered" style, which opens the confirmation screen.
     */
    class TeacherFieldTripListAdapter extends BaseAdapter {
        Context mContext;
        ArrayList mResultFull;
        ArrayList mResult;
        JSONObject mRegisterData;
        FieldTripStudentListActivity mActivity;
        LayoutInflater inflater = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ProgressDialog mProgressDialog;

        public TeacherFieldTripListAdapter(Context context, ArrayList result, JSONObject registerData, FieldTripStudentListActivity activity) {
            mContext = context;
            mActivity = activity;
            mResult = result;
            mRegisterData = registerData;
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);

            mResultFull = (ArrayList) mResult.clone();
            inflater = (LayoutInflater) mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mResult.size();
        }

        @Override
        public Object getItem(int position) {
            return mResult.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so only positions identify rows.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view argument is ignored, so
            // the not-registered defaults below always start from a fresh layout.
            View vi=inflater.inflate(R.layout.manage_emergency_view_holder, null);

            final JSONObject jsonObject = (JSONObject)mResult.get(position);
            vi.setTag(jsonObject);
            TextView nameTextView = (TextView)vi.findViewById(R.id.textView_title);
            TextView descTextView = (TextView)vi.findViewById(R.id.textView_desc);
            Button button = (Button)vi.findViewById(R.id.safe_button);
            ImageView healthImageView = (ImageView)vi.findViewById(R.id.healthImage);

            healthImageView.setVisibility(View.GONE);
            // The last name comes from "lastName" or, failing that, "lastname", and is cut to its
            // capitalised initial: "smith" becomes "S.", giving e.g. "Anna S. (Ann)". With neither
            // key the name shows with an empty gap.
            String lastname = "";
            if(jsonObject.has("lastName")) {
                lastname = jsonObject.optString("lastName");
            } else if(jsonObject.has("lastname")) {
                lastname = jsonObject.optString("lastname");
            }
            if(lastname.length() > 0) {
                String firstChar = lastname.substring(0,1).toUpperCase();
                lastname = firstChar + ".";
            }

            nameTextView.setText(jsonObject.optString("firstname")
                    + " " + lastname
                    + " ("+jsonObject.optString("nickname") +")");
            descTextView.setText(jsonObject.optString("studentCode") + " "
                    + jsonObject.optString("classroom"));

            // Default state set first; only the branch below switches it to registered.
            button.setEnabled(true);
            button.setText("Not Registered");
            button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.yellow_button));
            button.setTextColor(mContext.getResources().getColor(R.color.white));

            if(mRegisterData.has(jsonObject.optString("studentCode"))) {
                // A registration entry that is not a JSON object leaves the row in the
                // not-registered state.
                if (mRegisterData.optJSONObject(jsonObject.optString("studentCode")) != null) {
                    if (mRegisterData.optJSONObject(jsonObject.optString("studentCode")).optBoolean("isRegister")) {
                        button.setEnabled(true);
                        button.setText("Registered");
                        button.setBackground(null);
                        button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.register_button));
                        button.setTextColor(mContext.getResources().getColor(R.color.white));
                    }
                }
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on a registered student do nothing; any other student goes to the
                    // confirmation screen.
                    if (mRegisterData.has(jsonObject.optString("studentCode"))) {
                        if (mRegisterData.optJSONObject(jsonObject.optString("studentCode")).optBoolean("isRegister")) {
                            return;
                        }
                    }
                    Intent intent = new Intent(mContext, PDFConfirmActivity.class);
                    // Activity-level extras come from the outer activity field, student-level ones
                    // from this row's JSON.
                    intent.putExtra("key", activity.optString("key"));
                    intent.putExtra("title", activity.optString("title"));
                    intent.putExtra("type", activity.optString("type"));
                    intent.putExtra("studentId", jsonObject.optString("studentId"));
                    intent.putExtra("module", "asa");
                    intent.putExtra("semesterKey",activity.optString("semesterKey"));
                    intent.putExtra("isAdmin",isAdmin);
                    intent.putExtra("translator",false);
                    intent.putExtra("teacherId", activity.optString("teacherId"));
                    intent.putExtra("subject", activity.optString("subject"));
                    intent.putExtra("studentKey", jsonObject.optString("studentKey"));

                    // The whole activity JSON is also mapped onto ActivityModel and stored on the
                    // Concordian singleton before the next screen starts, so that value is in
                    // place when it opens.
                    ActivityModel activityModel = new Gson().fromJson(activity.toString(), ActivityModel.class);
                    Concordian.getInstance().activityModel = activityModel;
                    mContext.startActivity(intent);
                }
            });

            return vi;
        }
    }
}
