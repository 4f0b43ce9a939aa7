/*
 * Shows the list of teachers and activities a student can book for one semester, and opens the
 * booking screen for the row the user taps. Each resume or swipe-to-refresh calls
 * reloadDataAndStudentActivity, which chains Firebase single-value queries one after another and
 * fills the shared activityHash and activityTeacherList. When the last query finishes it calls
 * reloadStudentActivity, which fetches the student's registrations through Concordian and copies
 * their status onto the loaded activities. That method then sorts and groups the rows and hands
 * them to a SelectTeacherActivityAdapter whose handler either reloads or starts
 * ActivityRegisterActivity with extras chosen by module and row position.
 */
package com.briralix.chris.concordian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briralix.chris.concordian.entities.ActivityModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is kept in fields because every Firebase and Concordian callback runs later and
 * reads or replaces them, so the reload methods must run in the order reloadDataAndStudentActivity
 * then reloadStudentActivity.
 */
public class SelectTeacherActivity extends AppCompatActivity {
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Full weekday names that activity.day is compared against; a day's position here is the index
     * passed on as the booking day and returned as the result code.
     */
    String[] days= {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};

    String[] shortDays= {"Mon", "Tue", "Wed", "Thu", "Fri"};
    Button totalButton;
    SelectTeacherActivityAdapter mAdapter;

    /**
     * Rows handed to the adapter; reloadStudentActivity replaces this reference with a new sorted
     * list, so each adapter built holds the list from its own load.
     */
    List activityList = new ArrayList();
    /**
     * Conference activities gathered only by the "conf" branch of the reload; for other modules it
     * stays empty after the clear at the start of a reload.
     */
    List activityTeacherList = new ArrayList();
    private DatabaseReference mDatabase;
    private Query mDatabaseActivity;
    private Query mDatabaseActivityTime;
    private Query mDatabaseStudentActivity;
    private Query mDatabaseStudentActivityTime;
    /**
     * hideSeat, hideWaiting and mShowCost come from the launching intent and default to true when
     * the extra is absent.
     */
    private Boolean hideSeat;
    private Boolean hideWaiting;
    private String semesterKey;
    private String module;
    private String classroom;
    private String gradeLevel;
    private String studentId;
    private String studentCode;
    private Boolean mShowCost;
    private Boolean showConference;
    private Boolean showEvent;

    private DecimalFormat formatter = new DecimalFormat("#,###");
    TextView mDescTxt;
    ListView mListView;
    ProgressDialog mProgressDialog;
    /**
     * Every activity loaded so far, keyed by its database key, so a registration can be matched by
     * either activityKey or activityTimeKey; it is not cleared on reload, so a later load with the
     * same key replaces the earlier entry and other entries remain.
     */
    Hashtable<String, ActivityModel> activityHash = new Hashtable<String, ActivityModel>();
    /**
     * Builds the toolbar, progress dialog and swipe refresh listener and reads the booking context
     * from the intent; loading itself is left to onResume, which runs right after onCreate and
     * again on every return to the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_your_activity);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        // The toolbar back arrow closes this screen without setting a result.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Both flags start false and are set to true only by the "conf" loading chain; nothing
        // resets them on reload, so once true they stay true while this instance lives.
        showEvent=showConference=false;
        // The spinner cannot be dismissed by touching outside it; it is closed by the Concordian
        // callback or by an onCancelled handler.
        mProgressDialog = new ProgressDialog(SelectTeacherActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        totalButton = findViewById(R.id.cost_button);
        swipeRefreshLayout =  (SwipeRefreshLayout) findViewById(R.id.swiperefresh);

        mDescTxt = findViewById(R.id.descTxt);
        mDescTxt.setVisibility(View.GONE);

        // semesterKey and gradeLevel feed the database paths and the grade filter, while
        // studentCode is used as a child key in the "conf" queries.
        semesterKey = getIntent().getStringExtra("semesterKey");
        gradeLevel = getIntent().getStringExtra("gradeLevel");
        studentId = getIntent().getStringExtra("studentId");

        studentCode  = getIntent().getStringExtra("studentCode");

        getIntent().getStringExtra("semester");
        module = getIntent().getStringExtra("module");
        classroom = getIntent().getStringExtra("classroom");
        mShowCost  =getIntent().getBooleanExtra("showCost",true);
        hideSeat = getIntent().getBooleanExtra("hideSeat",true);
        hideWaiting = getIntent().getBooleanExtra("hideWaiting",true);


        mDescTxt.setVisibility(View.GONE);
        // The total cost button is hidden here and nothing in this class shows it again, although
        // reloadStudentActivity still sets its text.
        totalButton.setVisibility(View.GONE);

        mListView = (ListView) findViewById(R.id.listview);

        setTitle("Choose Teacher");
        // Pulling down repeats the same full reload that onResume runs.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadDataAndStudentActivity();
                    }
                }
        );

    }
    /**
     * Reloading here means the list is refreshed whenever the user comes back from
     * ActivityRegisterActivity after booking.
     */
    protected void onResume() {
        super.onResume();

        reloadDataAndStudentActivity();
    }

    /**
     * Starts a fresh load: shows the spinner, clears both row lists and then queries Firebase;
     * every path that reaches the data ends in reloadStudentActivity, which builds the adapter.
     */
    public void reloadDataAndStudentActivity() {
        mProgressDialog.show();
        activityList.clear();
        activityTeacherList.clear();
        // Without a module neither query path nor the later module checks can run, so an alert is
        // shown and the load stops here.
        if (module == null) {
            new AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle("Cannot load type of booking")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }
        // For conferences four queries run strictly in sequence, each started from the previous
        // one's onDataChange: time slots for the classroom, activities for the classroom, time
        // slots for the student code, then activities for the student code.
        if (module.equals("conf")) {

            activityTeacherList.clear();
            mDatabase = FirebaseDatabase.getInstance().getReference();
            // Filters the semester's time slots to those whose classroom key child is true;
            // Concordian.getClasskey turns the classroom into that child name.
            mDatabaseActivityTime = mDatabase.child("activitiesTime").child(semesterKey).orderByChild(Concordian.getClasskey(classroom)).equalTo(true);
            mDatabaseActivityTime.addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Time slots only go into activityHash so registrations can later find
                            // them by activityTimeKey; any slot found switches on the conference
                            // display flag.
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                ActivityModel activity = postSnapshot.getValue(ActivityModel.class);
                                activity.key = postSnapshot.getKey();
                                activityHash.put(activity.key, activity);
                                showConference = true;
                            }

                            mDatabase = FirebaseDatabase.getInstance().getReference();
                            mDatabaseActivity = mDatabase.child("activities").child(semesterKey).orderByChild(Concordian.getClasskey(classroom)).equalTo(true);
                            mDatabaseActivity.addListenerForSingleValueEvent(
                                    new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                ActivityModel activity = postSnapshot.getValue(ActivityModel.class);
                                                activity.key = postSnapshot.getKey();
                                                activityHash.put(activity.key, activity);
                                                // Activities of type "event" switch on the event
                                                // flag; only "conference" ones become teacher rows.
                                                if (activity.type.equals("event")) {
                                                    showEvent = true;
                                                }
                                                if (activity.type.equals("conference")) {

                                                    activityTeacherList.add(activity);

                                                }

                                            }

                                            mDatabase = FirebaseDatabase.getInstance().getReference();
                                            // Same as the classroom query but filtered by the
                                            // student's own code, so activities assigned directly
                                            // to this student are also picked up.
                                            mDatabaseStudentActivityTime = mDatabase.child("activitiesTime").child(semesterKey).orderByChild(studentCode).equalTo(true);
                                            mDatabaseStudentActivityTime.addListenerForSingleValueEvent(
                                                    new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                                ActivityModel activity = postSnapshot.getValue(ActivityModel.class);
                                                                activity.key = postSnapshot.getKey();
                                                                activityHash.put(activity.key, activity);
                                                                showConference = true;
                                                            }
                                                            // The student-code activity query repeats the
                                                            // classroom pass; an activity matching both the
                                                            // classroom and the student code is added to
                                                            // activityTeacherList twice, which
                                                            // reloadStudentActivity removes.
                                                            mDatabase = FirebaseDatabase.getInstance().getReference();
                                                            mDatabaseStudentActivity = mDatabase.child("activities").child(semesterKey).orderByChild(studentCode).equalTo(true);
                                                            mDatabaseStudentActivity.addListenerForSingleValueEvent(
                                                                    new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                                                ActivityModel activity = postSnapshot.getValue(ActivityModel.class);
                                                                                activity.key = postSnapshot.getKey();
                                                                                activityHash.put(activity.key, activity);
                                                                                if (activity.type.equals("event")) {
                                                                                    showEvent = true;
                                                                                }
                                                                                if (activity.type.equals("conference")) {

                                                                                    activityTeacherList.add(activity);

                                                                                }

                                                                            }
                                                                            // All four results are now in activityHash and
                                                                            // activityTeacherList, so registrations can be
                                                                            // merged.
                                                                            reloadStudentActivity();

                                                                        }

                                                                        @Override
                                                                        public void onCancelled(DatabaseError databaseError) {
                                                                            // A cancelled query dismisses the spinner and logs
                                                                            // the error; the chain stops, so
                                                                            // reloadStudentActivity is not called and the list
                                                                            // keeps its previous adapter.
                                                                            mProgressDialog.dismiss();
                                                                            Log.w(getClass().getSimpleName(), "loadPost:onCancelled", databaseError.toException());
                                                                        }
                                                                    });

                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {
                                                            mProgressDialog.dismiss();
                                                            Log.w(getClass().getSimpleName(), "loadPost:onCancelled", databaseError.toException());
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            mProgressDialog.dismiss();
                                            Log.w(getClass().getSimpleName(), "loadPost:onCancelled", databaseError.toException());
                                        }
                                    });

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            mProgressDialog.dismiss();
                            Log.w(getClass().getSimpleName(), "loadPost:onCancelled", databaseError.toException());
                        }
                    });

        } else {


            mDatabase = FirebaseDatabase.getInstance().getReference();


            // Other modules load one query: the semester's activities whose grade flag child, such
            // as "isG7" for "Grade 7", is true.
            mDatabaseActivity = mDatabase.child("activities").child(semesterKey).orderByChild(getChildBoolKey(gradeLevel)).equalTo(true);
            mDatabaseActivity.addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                ActivityModel activity = postSnapshot.getValue(ActivityModel.class);
                                activity.key = postSnapshot.getKey();
                                activityHash.put(activity.key, activity);
                            }

                           // Only activityHash is filled here; the rows themselves come from
                           // placeholders and teacher rows built in reloadStudentActivity.
                           reloadStudentActivity();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            mProgressDialog.dismiss();
                            Log.w(getClass().getSimpleName(), "loadPost:onCancelled", databaseError.toException());
                        }
                    });
        }
    }


    /**
     * Returns the position of a full day name in days, or 0 when no name matches, so "Wednesday"
     * gives 2 and an unknown or short name such as "Wed" gives 0, the same as Monday.
     */
    public int indexFromDay(String day) {
        for (int i=0;i< days.length;i++) {
            if (days[i].equals(day)) return i;
        }
        return 0;
    }
    /**
     * Runs once per load after the Firebase data is in, merges the student's registrations into
     * the rows, orders them and builds a new adapter for the list view.
     */
    public void reloadStudentActivity() {

        // Keeps the first teacher row for each activity key, so an activity found by both the
        // classroom and the student-code query appears once.
        List seenKeys = new ArrayList();
        List uniqueActivities = new ArrayList();
        for(int i=0;i< activityTeacherList.size();i++) {
            ActivityModel activity = (ActivityModel)activityTeacherList.get(i);
            if (!seenKeys.contains(activity.key)) {
                seenKeys.add(activity.key);
                uniqueActivities.add(activity);
            }
        }
        activityTeacherList  = uniqueActivities;
        // The student's registrations for this module and semester arrive asynchronously as a JSON
        // array; everything below runs inside that callback.
        Concordian.getInstance().listActivityStudent(studentId,module,semesterKey,new Concordian.JSONArrayCallback() {
            @Override
            public void done(JSONArray registrations) {
                mProgressDialog.dismiss();
                // A null result leaves the spinner closed and the existing adapter in place.
                if (registrations == null) return;
                double total = 0;

                // Admins get "Please proceed" placeholder rows: three for "summer" (Monday to
                // Wednesday), one per weekday for other modules, and none for "conf".
                if (getIntent().getBooleanExtra("admin", false) == true) {
                    activityList.clear();
                    if (module.equals("summer")) {
                        for (int i=0; i< 3;i++) {

                            ActivityModel activity = new ActivityModel();
                            activity.title = "Please proceed";
                            activity.day = days[i];
                            activityList.add(activity);

                        }
                    }
                    else if (!module.equals("conf")) {
                        for (int i=0; i< days.length;i++) {

                            ActivityModel activity = new ActivityModel();
                            activity.title = "Please proceed";
                            activity.day = days[i];
                            activityList.add(activity);

                        }

                    }

                }
                //go through the student's records and copy the attend properties {isRegister, isWaiting} onto the activities

                ArrayList<ActivityModel> registeredActivities = new ArrayList<ActivityModel>();


                // Only an admin keeps the placeholder rows built above.
                if (getIntent().getBooleanExtra("admin", false) == false) {
                    activityList.clear();
                }
                // Each registration is matched to a loaded activity; a JSONException, for example
                // a missing "activityKey", "isRegister" or "isWaiting", skips only that
                // registration.
                for(int i=0;i< registrations.length();i++) {
                    try {
                        JSONObject registration = registrations.getJSONObject(i);
                        if (activityHash.containsKey(registration.getString("activityKey")) || activityHash.containsKey(registration.optString("activityTimeKey"))) {
                            ActivityModel activity;
                            // When the registration carries a time slot key known in activityHash,
                            // that time slot wins over the plain activity.
                            if (activityHash.containsKey(registration.optString("activityTimeKey"))) {
                                activity = activityHash.get(registration.getString("activityTimeKey"));
                            } else {
                                activity = activityHash.get(registration.getString("activityKey"));
                            }
                            // The registration status is written onto the shared ActivityModel in
                            // activityHash, so the same object is what appears in the list and
                            // keeps these values until a later load replaces it.
                            activity.isRegister = registration.getBoolean("isRegister");

                            activity.isWaiting = registration.getBoolean("isWaiting");
                            activity.activityKey = registration.getString("activityKey");

                            if (registration.has("isCancelByActivity")) {
                                activity.isCancelByActivity = registration.getBoolean("isCancelByActivity");
                            }

                            // Cost counts unless the registration was cancelled by the activity; a
                            // missing flag counts as not cancelled, so two registrations costing
                            // 1500 and 2500 with one cancelled give a total of 2500.
                            if (activity.isCancelByActivity == null || activity.isCancelByActivity == false) {
                                total += activity.cost;
                            }

                            registeredActivities.add(activity);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Each teacher row is replaced by every registration whose activityKey matches its
                // key, carrying over the teacher row's subject; registrations whose key matches no
                // teacher row are not added to activityList.
                for (int i=0;i< activityTeacherList.size();i++) {
                    ActivityModel activity =  (ActivityModel)activityTeacherList.get(i);
                    Boolean hasExists=false;
                    for (int a=0;a< registeredActivities.size();a++) {
                        ActivityModel registeredActivity = registeredActivities.get(a);
                        if (registeredActivity.activityKey.equals(activity.key)) {
                            hasExists = true;
                            registeredActivity.subject = activity.subject;
                            activityList.add(registeredActivity);
                        }
                    }
                    // An unregistered teacher row is added as is, with activityKey set to its own
                    // key so the booking screen still receives a key.
                    if (hasExists == false) {
                        activity.activityKey = activity.key;
                        activityList.add(activity);
                    }
                }

                // These four sorts rely on Collections.sort being stable, so the last sort is the
                // primary key. The final order is by weekday, then by 24-hour "HH.mm" time, then by
                // "HH:mm" time, then by title without its prefix. For example, two Monday rows at
                // "09.30" and "08.15" end up with 08.15 first, whatever their titles.
                Collections.sort(activityList, new Comparator() {
                    // Lowest-priority key: titles compared after
                    // ActivityRegisterActivity.removePrefix strips their prefix.
                    public int compare(Object a, Object b) {
                        ActivityModel activityA = (ActivityModel)a;
                        ActivityModel activityB = (ActivityModel)b;
                        return ActivityRegisterActivity.removePrefix(activityA.title).compareTo(ActivityRegisterActivity.removePrefix(activityB.title));

                    }
                });
                // A startTime written with a dot fails this parse and keeps the current time,
                // while a parsed "HH:mm" value falls on 1 January 1970, so here unparseable times
                // sort after all parsed ones.
                SimpleDateFormat colonFormat = new SimpleDateFormat("HH:mm");

                Collections.sort(activityList, new Comparator() {
                    public int compare(Object a, Object b) {
                        ActivityModel activityA = (ActivityModel)a;
                        ActivityModel activityB = (ActivityModel)b;
                        Date date1 = new Date();
                        Date date2 = new Date();
                        try {
                            date1 = colonFormat.parse(activityA.startTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        try {
                            date2 = colonFormat.parse(activityB.startTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return date1.compareTo(date2);

                    }
                });

                SimpleDateFormat dotFormat = new SimpleDateFormat("HH.mm");

                // This pass orders the dot-style times the same way, and since it runs later it
                // takes priority over the colon-style pass among rows of the same day.
                Collections.sort(activityList, new Comparator() {
                    public int compare(Object a, Object b) {
                        ActivityModel activityA = (ActivityModel)a;
                        ActivityModel activityB = (ActivityModel)b;
                        Date date1 = new Date();
                        Date date2 = new Date();
                        try {
                            date1 = dotFormat.parse(activityA.startTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        try {
                            date2 = dotFormat.parse(activityB.startTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return date1.compareTo(date2);

                    }
                });

                Collections.sort(activityList, new Comparator() {
                    public int compare(Object a, Object b) {
                        ActivityModel activityA = (ActivityModel)a;
                        ActivityModel activityB = (ActivityModel)b;
                        // Rows are ranked by the position ActivityRegisterActivity.find reports
                        // for their day in days; equal positions return 0, so the earlier sort
                        // orders are kept within a day.
                        if (ActivityRegisterActivity.find(days,activityA.day) <  ActivityRegisterActivity.find(days,activityB.day)) {
                            return -1;
                        } else if (ActivityRegisterActivity.find(days,activityA.day) >  ActivityRegisterActivity.find(days,activityB.day))  {
                            return 1;
                        } else {
                            return 0;
                        }

                    }
                });

                // Splits the sorted rows into registered or waitlisted ones and the rest, keeping
                // the sorted order inside each group.
                ArrayList<ActivityModel> orderedList =  new ArrayList<ActivityModel>();
                ArrayList<ActivityModel> unregisteredList =  new ArrayList<ActivityModel>();
                for (int i=0;i < activityList.size();i++) {
                    ActivityModel activity = (ActivityModel)activityList.get(i);
                    if (activity.isRegister == true || activity.isWaiting == true) {
                        orderedList.add(activity);
                    } else {
                        unregisteredList.add(activity);
                    }
                }
                // Booked and waiting rows come first, so a student sees their current choices at
                // the top.
                orderedList.addAll(unregisteredList);

                // The list reference is replaced, so the adapter built below receives this new
                // list.
                activityList = orderedList;
                // For an admin in the "asa" module the "Please proceed" placeholders are taken out
                // and one "Add Activity" row per weekday is appended at the end.
                if (getIntent().getBooleanExtra("admin", false)) {
                    //for asa admin append add activity at the end
                    if (module.equals("asa")) {

                        // Removing at index i shifts the next row into position i, which the loop
                        // then steps past; the second identical pass below runs after the "Add
                        // Activity" rows are appended.
                        for (int i=0;i< activityList.size();i++) {
                            ActivityModel activity = (ActivityModel) activityList.get(i);
                            if (activity.title.equals("Please proceed")) {
                                activityList.remove(i);
                            }
                        }
                        for (int a=0;a<days.length;a++) {
                            ActivityModel activity = new ActivityModel();
                            activity.title = "Add Activity";
                            activity.day = days[a];
                            activityList.add(activity);
                        }
                        for (int i=0;i< activityList.size();i++) {
                            ActivityModel activity = (ActivityModel) activityList.get(i);
                            if (activity.title.equals("Please proceed")) {
                                activityList.remove(i);
                            }
                        }


                    }
                }


                // Whole Baht with thousands separators, so a total of 12500 shows as "Total Cost:
                // 12,500 Baht".
                totalButton.setText("Total Cost:  "+formatter.format(total)+" Baht");
                // A new adapter is built on every load; its handler reloads this screen on request
                // or opens ActivityRegisterActivity for the chosen row.
                mAdapter = new SelectTeacherActivityAdapter(SelectTeacherActivity.this,activityList,semesterKey,studentId, new SelectTeacherActivityAdapter.SelectRowHandler() {
                    @Override
                    public void onNeedReload() {
                        reloadDataAndStudentActivity();
                    }

                    @Override
                    public void onSelected(ActivityModel row) {

                        row.title.equals("Please proceed");


                        // The result code is the row's weekday index, so Monday and any unknown
                        // day both give 0, which is also the value of RESULT_CANCELED.
                        setResult(indexFromDay(row.day));
                        // The booking screen receives the same semester, student, class and
                        // display settings this screen was opened with.
                        Intent intent = new Intent(SelectTeacherActivity.this, ActivityRegisterActivity.class);
                        intent.putExtra("color", getIntent().getStringExtra("color"));
                        intent.putExtra("semesterKey", getIntent().getStringExtra("semesterKey"));
                        intent.putExtra("admin",getIntent().getBooleanExtra("admin",false));
                        intent.putExtra("studentId",studentId);
                        intent.putExtra("gradeLevel",gradeLevel);
                        intent.putExtra("classroom", classroom);
                        intent.putExtra("showCost", mShowCost);




                        intent.putExtra("studentCode", studentCode);
                        intent.putExtra("hideSeat",hideSeat);

                        // "asa" bookings only need the weekday index of the tapped row.
                        if (module.equals("asa")) {
                            intent.putExtra("day",indexFromDay(row.day));
                        } else if (module.equals("conf")) {
                            // Conference bookings pass the teacher and subject of the row along
                            // with its activity key.
                            intent.putExtra("type", "conference");
                            intent.putExtra("teacherId", row.teacherId);
                            intent.putExtra("subject", row.subject);
                            intent.putExtra("activityKey", row.activityKey);

                        } else {


                            // Other modules decide by the row's position in the ordered list:
                            // position 0 is a main course, position 1 is a main course or a
                            // required-main add-on, and later positions are add-ons.
                            int indexOf = activityList.indexOf(row);
                            // These checks read activityList.get(2) and get(0), so the list must
                            // hold at least three rows, as the three summer placeholders provide;
                            // with fewer rows get(2) throws IndexOutOfBoundsException.
                            if (indexOf == 0) {
                                intent.putExtra("type", "mainCourse");
                                // Returning here leaves the tap without effect: a main course
                                // cannot be opened while the row at position 2 is registered.
                                if (((ActivityModel)activityList.get(2)).isRegister == true) {
                                    return;
                                }
                            } else if (indexOf == 1) {

                                // If the first row is not registered the second row is booked as a
                                // main course; otherwise it becomes an add-on that needs a main
                                // course.
                                if (((ActivityModel)activityList.get(0)).isRegister == false ) {
                                    intent.putExtra("type", "mainCourse");
                                } else {
                                    intent.putExtra("type", "addon");
                                    intent.putExtra("requiredMainCourse", true);
                                }
                                if (((ActivityModel)activityList.get(2)).isRegister == true) {
                                    return;
                                }
                            } else {
                                // Rows from position 2 on are add-ons; a placeholder never
                                // requires a main course, a real row passes its own
                                // requiredMainCourse value.
                                intent.putExtra("type", "addon");

                                if (row.title.equals("Please proceed")) {
                                    intent.putExtra("requiredMainCourse", false);
                                } else {
                                    intent.putExtra("requiredMainCourse", row.requiredMainCourse);
                                }

                                // An add-on row is not opened while the first row is registered.
                                if (((ActivityModel)activityList.get(0)).isRegister == true) {
                                    return;
                                }
                            }


                        }
                        // Every module that reaches this point also passes its module and the
                        // row's activity key, which for "conf" repeats the key already put above.
                        intent.putExtra("module", module);
                        intent.putExtra("activityKey",row.activityKey);
                        startActivity(intent);

                    }
                },getIntent().getBooleanExtra("admin",false),module,mShowCost,showEvent,showConference,hideWaiting);
                // Attaching the new adapter replaces whatever the list showed from the previous
                // load.
                mListView.setAdapter(mAdapter);

                // Stops the pull-to-refresh spinner once the new list is in place; on the
                // null-registration and cancelled paths this line is not reached.
                swipeRefreshLayout.setRefreshing(false);

            }
        });
    }


    /**
     * Maps a grade label to the boolean child name that marks an activity as open to that grade,
     * used as the orderByChild key in the non-conference query; for example "Kindergarten 2" gives
     * "isK2" and "Pre-K" gives "isPreK", and a null gradeLevel throws NullPointerException on the
     * first comparison.
     */
    public String getChildBoolKey(String gradeLevel) {

        if (gradeLevel.equals("Grade 1")) {
            return "isG1";
        } else if (gradeLevel.equals("Grade 2")) {
            return "isG2";
        } else if (gradeLevel.equals("Grade 3")) {
            return "isG3";
        }else if (gradeLevel.equals("Grade 4")) {
            return "isG4";
        }else if (gradeLevel.equals("Grade 5")) {
            return "isG5";
        }else if (gradeLevel.equals("Grade 6")) {
            return "isG6";
        }else if (gradeLevel.equals("Grade 7")) {
            return "isG7";
        }else if (gradeLevel.equals("Grade 8")) {
            return "isG8";
        }else if (gradeLevel.equals("Grade 9")) {
            return "isG9";
        }else if (gradeLevel.equals("Grade 10")) {
            return "isG10";
        }else if (gradeLevel.equals("Grade 11")) {
            return "isG11";
        }else if (gradeLevel.equals("Grade 12")) {
            return "isG12";
        }else if (gradeLevel.equals("Kindergarten 1")) {
            return "isK1";
        }else if (gradeLevel.equals("Kindergarten 2")) {
            return "isK2";
        }
        else if (gradeLevel.equals("Kindergarten 3")) {
            return "isK3";
        }
        else if (gradeLevel.equals("Nursery")) {
            return "isN";
        }
        else if (gradeLevel.equals("Pre-K")) {
            return "isPreK";
        } else {
            // Any unlisted label yields "Unknown", so the query then only returns activities that
            // have a child of that name set to true.
            return "Unknown";
        }

    }
}
