/*
 * Screen for viewing and marking attendance for one classroom on a chosen day. After onCreate
 * wires the views, admins fetch every classroom and pick one from a dialog, while other users get
 * their own classrooms with the first one selected. Any change of classroom, date or filter, and
 * any swipe refresh, ends in loadAttendance, which posts the classroom and the date text and
 * rebuilds the counters and the list. Fields carry the shared state: classroom and the date
 * TextView's text go into every request, filter decides which records reach the adapter, and
 * loader holds the latest request so onPause and onDestroy can cancel it.
 */
package com.briralix.chris.concordian;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briralix.chris.concordian._interface.CallbackListener;
import com.briralix.chris.concordian.connection.BaseDataLoader;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAttandnaceActivity extends AppCompatActivity {
    /**
     * The five status TextViews are both counters and filter toggles; they are also passed to the
     * list adapter on every reload.
     */
    TextView mTextViewClassroom, mTextViewDate, mTextViewAbsent, mTextViewPresent, mTextViewAttendance,mTextViewLate, mTextViewWasHere, mTextViewOnline;
    LinearLayout mLayoutClassroom, mLayoutDate;
    ProgressDialog mProgressDialog;
    Button mButtonCheckAll;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read once in onCreate from the "mainPrefs" preferences and unboxed by the if there; it
     * decides which classroom loader runs and whether "All" is offered.
     */
    Boolean isAdmin;
    private ListView mListView;
    /**
     * Empty means no classroom is chosen yet, and loadAttendance and the check-all handler then do
     * nothing; "All" (admins only) means no classroom filter.
     */
    String classroom = "";

    /**
     * Only narrows which records are listed; the counters always cover every returned record.
     */
    FILTER filter = FILTER.NONE;
    public enum FILTER {
        NONE, ABSENT, LATE, WASHERE, PRESENT, ONLINE
    }

    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    Calendar myCalendar = new GregorianCalendar();
    /**
     * Records handed to the list adapter, cleared and refilled on each successful attendance load.
     */
    ArrayList<JSONObject> arrayList = new ArrayList<>();
    /**
     * Filled by whichever loader runs first and reused afterwards, so loadClassroom only goes to
     * the server while this list is empty.
     */
    ArrayList<String> classroomList = new ArrayList<>();

    protected BaseDataLoader loader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_attandnace);
        // isAdmin defaults to false when the key is absent, so such users take the teacher path.
        SharedPreferences mSharedPreferences = getSharedPreferences("mainPrefs", MODE_PRIVATE);
        isAdmin = mSharedPreferences.getBoolean("isAdmin", false);
        mListView = findViewById(R.id.listView);
        mTextViewClassroom = findViewById(R.id.textView_grade);
        mTextViewDate = findViewById(R.id.textView_date);
        mLayoutClassroom = findViewById(R.id.layout_classroom);
        mLayoutDate = findViewById(R.id.layout_date);
        mTextViewAbsent = findViewById(R.id.textView_absent);
        mTextViewWasHere = findViewById(R.id.textView_wasHere);
        mTextViewPresent = findViewById(R.id.textView_present);
        mTextViewLate = findViewById(R.id.textView_late);
        mTextViewOnline = findViewById(R.id.textView_online);
        mTextViewAttendance = findViewById(R.id.textView_attandance);
        mButtonCheckAll = findViewById(R.id.button_checkall);
        swipeRefreshLayout =  findViewById(R.id.swiperefresh);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // The calendar starts at today and later keeps the last picked day, so the picker reopens
        // on the day already chosen.
        myCalendar.setTime(new Date());
        String today = dateFormat.format(myCalendar.getTime());
        // The request date is read back from this TextView's text, so it must hold a dd/MM/yyyy
        // date before any load runs.
        mTextViewDate.setText(today);
        mTextViewClassroom.setText(classroom);
        mLayoutDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerDialog(ManageAttandnaceActivity.this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // DatePicker months are zero-based like Calendar's, so monthOfYear 2 is
                        // formatted as month 03 with no adjustment.
                        myCalendar.set(year, monthOfYear, dayOfMonth);
                        String today = dateFormat.format(myCalendar.getTime());
                        // The text is set before loadAttendance so that the request carries the
                        // newly picked date.
                        mTextViewDate.setText(today);
                        mTextViewClassroom.setText(classroom);
                        loadAttendance();
                    }
                }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar
                        .get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        mLayoutClassroom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // For a non-admin whose teacher classrooms are already loaded, this shows those
                // cached classrooms instead of the full list.
                loadClassroom();
            }
        });
        setTitle("Attendance");
        // These starting labels are replaced by the shorter forms ("0 Absent") as soon as
        // loadAttendance runs.
        mTextViewAbsent.setText("0 Absent(s)");
        mTextViewAbsent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFilter(FILTER.ABSENT);
            }
        });
        mTextViewPresent.setText("0 Present(s)");
        mTextViewPresent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFilter(FILTER.PRESENT);
            }
        });
        mTextViewLate.setText("0 Late(s)");
        mTextViewLate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFilter(FILTER.LATE);
            }
        });
        mTextViewWasHere.setText("0 Was here(s)");
        mTextViewWasHere.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFilter(FILTER.WASHERE);
            }
        });
        // The online counter gets no starting text here; loadAttendance labels it from the remote
        // config value.
        mTextViewOnline.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFilter(FILTER.ONLINE);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads with the current classroom, date and filter; nothing is cached between
                // loads.
                loadAttendance();
            }
        });
        // Both branches end, once a classroom is known, in loadAttendance, which fills the
        // counters and the list.
        if (isAdmin) {
            loadClassroom();
        } else {
            loadDefaultClassroom();
        }
        // The button stays laid out but invisible, so it keeps its space in the layout.
        mButtonCheckAll.setVisibility(View.INVISIBLE);
        mButtonCheckAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no classroom chosen there is nothing to mark, so no request is sent.
                if (classroom.length() == 0) {
                    return;
                }
                // The field now points to this new dialog, so later show and dismiss calls in the
                // other methods act on it.
                mProgressDialog = ProgressDialog.show(ManageAttandnaceActivity.this, "", "Loading. Please wait...", true);
                JSONObject params = new JSONObject();
                // Each put has its own try, so one failing key does not stop the following keys
                // from being added.
                try {
                    params.put("classroom", classroom);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    params.put("date", mTextViewDate.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Marks the classroom present for the shown date: present is true and every
                    // other status flag is false.
                    params.put("present", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    params.put("absent", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    params.put("online", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    params.put("late", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    params.put("wasHere", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loader = BaseDataLoader.init(ManageAttandnaceActivity.this).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL+"/setPresentStudent",params, new CallbackListener() {
                    @Override
                    public void onSuccess(Object result) {
                        mProgressDialog.dismiss();
                        // Reloads so the counters and list show the statuses as now stored.
                        loadAttendance();
                        Toast.makeText(ManageAttandnaceActivity.this, "Send Successfully", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailed(String error) {
                        Toast.makeText(ManageAttandnaceActivity.this, error, Toast.LENGTH_LONG).show();
                        mProgressDialog.dismiss();
                    }
                });
            }
        });
    }

    private void setFilter(FILTER filter) {
        // Tapping the active filter again turns it off; for example, with ABSENT active a second
        // tap on Absent gives NONE, leaves every counter white and lists every record.
        if (filter == this.filter) {
            this.filter = FILTER.NONE;
        } else {
            this.filter = filter;
        }
        // All five counters are reset to white first, so at most one is highlighted after the
        // branch below.
        mTextViewPresent.setTextColor(getResources().getColor(R.color.white));
        mTextViewAbsent.setTextColor(getResources().getColor(R.color.white));
        mTextViewLate.setTextColor(getResources().getColor(R.color.white));
        mTextViewWasHere.setTextColor(getResources().getColor(R.color.white));
        mTextViewOnline.setTextColor(getResources().getColor(R.color.white));
        if (this.filter == FILTER.PRESENT) {
            mTextViewPresent.setTextColor(getResources().getColor(R.color.color_check_activity));
        } else if (this.filter == FILTER.ABSENT) {
            mTextViewAbsent.setTextColor(getResources().getColor(R.color.color_check_activity));
        } else if (this.filter == FILTER.LATE) {
            mTextViewLate.setTextColor(getResources().getColor(R.color.color_check_activity));
        } else if (this.filter == FILTER.WASHERE) {
            mTextViewWasHere.setTextColor(getResources().getColor(R.color.color_check_activity));
        } else if (this.filter == FILTER.ONLINE) {
            mTextViewOnline.setTextColor(getResources().getColor(R.color.color_check_activity));
        }
        // Filtering is done while parsing the server response, so a filter change refetches the
        // data.
        loadAttendance();
    }

    private void loadDefaultClassroom() {
        // The current user object is needed for its staff user id; without it no request is made.
        mProgressDialog.show();
        if (Concordian.getInstance().getCurrentUserObject() == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("staffId", Concordian.getInstance().getCurrentUserObject().getStaffUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response is expected to hold a "data" array whose entries each carry a "classroom"
        // string.
        loader = BaseDataLoader.init(ManageAttandnaceActivity.this).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL+"/getTeacherClassroom",params, new CallbackListener() {
            @Override
            public void onSuccess(Object result) {
                mProgressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Appends without clearing, so the list collected here is what
                        // loadClassroom later shows from cache.
                        classroomList.add(jsonArray.optJSONObject(i).optString("classroom"));
                    }
                    // The teacher's first classroom is selected; a teacher with none picks one.
                    if (classroomList.isEmpty()) {
                        return;
                    }
                    classroom = classroomList.get(0);
                    mTextViewClassroom.setText(classroom);
                    loadAttendance();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                mProgressDialog.dismiss();
                Toast.makeText(ManageAttandnaceActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }


    private void loadClassroom() {
        // A non-empty list is reused as is; use classroomList.clear() first to force a fresh
        // fetch.
        if (classroomList.size() != 0) {
            showClassroomDialog();
            return;
        }
        mProgressDialog.show();
        JSONObject params = new JSONObject();
        // Sends an empty body; the response's "data" entries each hold a "classrooms" array, which
        // is flattened into one list.
        loader = BaseDataLoader.init(ManageAttandnaceActivity.this).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL+"/listClassroom",params, new CallbackListener() {
            @Override
            public void onSuccess(Object result) {
                mProgressDialog.dismiss();
                // Cleared only on success, so a failed request leaves the list empty and the next
                // tap retries.
                classroomList.clear();
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // For admins "All" is added at index 0. loadAttendance treats it as no
                    // classroom filter.
                    if (isAdmin) {
                        classroomList.add("All");
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        JSONArray classes = object.optJSONArray("classrooms");
                        for (int j = 0; j < classes.length(); j++) {
                            classroomList.add(classes.optString(j));
                        }
                    }
                    showClassroomDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                mProgressDialog.dismiss();
                Toast.makeText(ManageAttandnaceActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showClassroomDialog() {
        // Items are listed in classroomList order, so the tapped index maps straight back to the
        // same entry.
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle("Select Classroom")
                .setItems(classroomList.toArray(new CharSequence[classroomList.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // For admins index 0 is "All", which loadAttendance sends with no
                        // classroom key.
                        classroom = classroomList.get(which);
                        mTextViewClassroom.setText(classroom);
                        loadAttendance();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel leaves the previous classroom and the shown attendance unchanged.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loader is replaced by each new request, so this cancels through the most recently
        // created loader.
        if (loader!=null)
            loader.cancelAll();
        if (mProgressDialog!=null){
            if (mProgressDialog.isShowing() ){
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen cancels pending work and hides the spinner; returning does not reload
        // on its own.
        super.onPause();
        if (loader!=null)
            loader.cancelAll();
        if (mProgressDialog!=null){
            if (mProgressDialog.isShowing() ){
                mProgressDialog.dismiss();
            }
        }
    }

    void loadAttendance() {
        // Counters are reset before the classroom check, so with no classroom they show zero and
        // the list is not touched.
        mTextViewAttendance.setText("Attendance");
        mTextViewAbsent.setText("0 Absent");
        mTextViewPresent.setText("0 Present");
        mTextViewLate.setText("0 Late");
        mTextViewWasHere.setText("0 Was here");
        // The label of the fifth status comes from remote config rather than a fixed string.
        String customAttendanceStatus = FirebaseRemoteConfig.getInstance().getString("customAttendanceStatus");
        mTextViewOnline.setText("0 "+customAttendanceStatus);
        if (classroom.length() == 0) {
            return;
        }
        mProgressDialog.show();
        swipeRefreshLayout.setRefreshing(true);
        JSONObject params = new JSONObject();
        try {
            // Leaving out the classroom key is how "All" asks for every classroom on the chosen
            // date.
            if (!classroom.equals("All")) {
                params.put("classroom", classroom);
            }
            params.put("date", mTextViewDate.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loader = BaseDataLoader.init(ManageAttandnaceActivity.this).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL+"/listPresentStudent",params, new CallbackListener() {
            @Override
            public void onSuccess(Object result) {
                swipeRefreshLayout.setRefreshing(false);
                mProgressDialog.dismiss();
                // The filter is read when the response arrives, not when the request was sent.
                arrayList.clear();
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    int present = 0;
                    int absent = 0;
                    int late = 0;
                    int wasHere = 0;
                    int online = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // With no filter every record is listed, and the branches below only count
                        // it.
                        if (filter == FILTER.NONE) {
                            arrayList.add(jsonArray.getJSONObject(i));
                        }
                        // Flags are checked in the order absent, late, wasHere, online, so a
                        // record with several true flags counts once, under the first; optBoolean
                        // treats a missing key as false.
                        if (jsonArray.getJSONObject(i).optBoolean("absent")) {
                            absent++;
                            if (filter == FILTER.ABSENT) {
                                arrayList.add(jsonArray.getJSONObject(i));
                            }
                        } else if (jsonArray.getJSONObject(i).optBoolean("late")) {
                            late++;
                            if (filter == FILTER.LATE) {
                                arrayList.add(jsonArray.getJSONObject(i));
                            }
                        } else if (jsonArray.getJSONObject(i).optBoolean("wasHere")) {
                            wasHere++;
                            if (filter == FILTER.WASHERE) {
                                arrayList.add(jsonArray.getJSONObject(i));
                            }
                        } else if (jsonArray.getJSONObject(i).optBoolean("online")) {
                            online++;
                            if (filter == FILTER.ONLINE) {
                                arrayList.add(jsonArray.getJSONObject(i));
                            }
                        } else {
                            present++;
                            if (filter == FILTER.PRESENT) {
                                arrayList.add(jsonArray.getJSONObject(i));
                            }
                        }
                    }
                    mTextViewAbsent.setText(absent + " Absent");
                    mTextViewPresent.setText(present + " Present");
                    mTextViewLate.setText(late + " Late");
                    mTextViewWasHere.setText(wasHere + " Was here");
                    String customAttendanceStatus = FirebaseRemoteConfig.getInstance().getString("customAttendanceStatus");
                    mTextViewOnline.setText(online + " "+customAttendanceStatus);
                    // The total is every returned record, whatever the filter, so it equals the
                    // sum of the five counters.
                    mTextViewAttendance.setText("Attendance (" + jsonArray.length() + ")");
                    // A new adapter is built on each load with the filtered records, the shown
                    // date and all five counter views.
                    mListView.setAdapter(new ManageAttandnaceActivityAdapter(ManageAttandnaceActivity.this, arrayList, mTextViewDate.getText().toString(), mTextViewPresent, mTextViewAbsent,mTextViewLate,mTextViewWasHere, mTextViewOnline));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                // Both the swipe indicator and the spinner are cleared on failure too, so neither
                // stays on screen.
                swipeRefreshLayout.setRefreshing(false);
                mProgressDialog.dismiss();
                Toast.makeText(ManageAttandnaceActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
