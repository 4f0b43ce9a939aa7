/*
 * Shows one student's activity registrations for a semester as a list of slots, and lets the user
 * open a slot to register or change it. onCreate reads the student, semester and module settings
 * from the launching Intent. reloadDataAndStudentActivity then rebuilds placeholder slots and runs
 * one-shot Firebase queries that fill activityHash, and each query callback calls
 * reloadStudentActivity. That method fetches the student's registration records through
 * Concordian, matches them against activityHash, places them into slots according to the module
 * ("summer", "conf" or a day-based module such as "asa"), totals the cost and installs a new
 * adapter. Selecting a row starts ActivityRegisterActivity or SelectTeacherActivity, copying the
 * settings forward as extras.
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State here is shared between the Firebase callbacks, the Concordian callback and the adapter
 * handler: activityList, activityHash, the two show flags and the cost totals. Several callbacks
 * can rebuild the list during a single reload, so every method that touches it must accept a list
 * left behind by an earlier callback.
 */
public class CheckYourActivityActivity extends AppCompatActivity {

    /**
     * Position in this array is the day index used throughout. It picks the slot for day-based
     * modules, and onSelected passes it to setResult. There are six entries, Monday to Saturday,
     * so any other day name falls back to index 0 in indexFromDay.
     */
    static String[] days = new String[]{"Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
    String[] shortDays = new String[]{"Mon","Tue","Wed","Thu","Fri","Sat"};


    /**
     * Backing list for the adapter; it holds ActivityModel rows and is cleared and refilled on
     * each reload. Positions carry meaning. For summer, 0 is the main course, 1 is the addon
     * requiring it and 2 is the other addon. For conf, 0 is the conference and 1 is the event. For
     * other modules the position is the day index, though field trips have only the Monday slot.
     * Extra rows are appended after the fixed slots.
     */
    final List activityList = new ArrayList();
    CheckYourActivityActivityAdapter mAdapter;


    /**
     * Set to true by the activitiesTime queries when they return any row, archived or not. It is
     * set to false only in onCreate, so once a reload sees a row the flag stays true for the life
     * of the screen. It gates opening the conference slot.
     */
    private Boolean showConference;
    /**
     * Set to true when the classroom activities query returns any row of type "event". It gates
     * opening the event slot in the conf module.
     */
    private Boolean showEvent;

    ListView mListView;
    JSONObject semesterObject;
    TextView mDescTxt;
    private String gradeLevel;
    private String studentId, studentCode;
    private String semesterKey;
    private String module, classroom;
    /**
     * The pattern groups thousands and prints no fraction digits, so a total of 12345.6 is shown
     * as "12,346".
     */
    private DecimalFormat formatter = new DecimalFormat("#,###");
    /**
     * These flags come from the launching Intent. They are handed to the adapter and copied into
     * every Intent this screen starts.
     */
    private Boolean mShowCost, hideWaiting, hideSeat;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_your_activity);

        // The toolbar's back arrow only finishes this screen; the list has no other exit path.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both flags start false and are raised only by query results in
        // reloadDataAndStudentActivity.
        showEvent = showConference = false;

        // Created before any reload, because reloadDataAndStudentActivity and
        // reloadStudentActivity show this dialog without a null check.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);


        // The button is used as a label showing the student's total cost; it is hidden when
        // showCost is false.
        totalButton = (Button)findViewById(R.id.cost_button);


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);

        mDescTxt = (TextView)findViewById(R.id.descTxt);


        // semesterKey is used as a Firebase child path for every query. gradeLevel selects the
        // grade flag queried through getChildBoolKey.
        semesterKey = getIntent().getStringExtra("semesterKey");
        gradeLevel = getIntent().getStringExtra("gradeLevel");

        studentId = getIntent().getStringExtra("studentId");
        studentCode = getIntent().getStringExtra("studentCode");


        // "semester" is a JSON string; it is parsed below into semesterObject, which supplies
        // descCheckPage and isFieldTrip.
        String semester = getIntent().getStringExtra("semester");
        module = getIntent().getStringExtra("module");
        classroom = getIntent().getStringExtra("classroom");
        // showCost defaults to true, while hideSeat and hideWaiting default to false when the
        // extras are absent.
        mShowCost = getIntent().getBooleanExtra("showCost", true);
        hideSeat = getIntent().getBooleanExtra("hideSeat", false);
        hideWaiting = getIntent().getBooleanExtra("hideWaiting", false);


        // The description stays hidden unless the semester JSON has a non-empty descCheckPage. If
        // parsing fails, the stack trace is printed and semesterObject is left unset.
        mDescTxt.setVisibility(View.GONE);
        try {
            semesterObject = new JSONObject(semester);
            if(semesterObject.has("descCheckPage")) {
                if(semesterObject.getString("descCheckPage").length()>0) {
                    mDescTxt.setVisibility(View.VISIBLE);
                    mDescTxt.setText(semesterObject.getString("descCheckPage"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Builds the placeholder slots for the module: 3 for summer, 2 for conf, 1 (Monday only)
        // for a field trip, otherwise one per day. reloadDataAndStudentActivity clears the list
        // and rebuilds this same layout.
        if ("summer".equals(module)) {
            // 0 = mainCourse, 1 = addon requiring the main course, 2 = addon
            for (int i=0; i<3; i++) {
                ActivityModel activityModel = new ActivityModel();
                activityModel.title = "Please proceed";
                activityModel.day = days[i];
                activityList.add(activityModel);
            }
        } else if ("conf".equals(module)) {
            for (int i = 0; i < 2; i++) {
                ActivityModel activityModel = new ActivityModel();
                activityModel.title = "Please proceed";
                activityModel.day = days[i];
                activityList.add(activityModel);
            }
        } else {
            for (int i = 0; i < days.length; i++) {
                // optBoolean returns false when isFieldTrip is missing, so a semester without the
                // key gets all six day slots.
                if (semesterObject.optBoolean("isFieldTrip") ) {
                    if (i==0) {
                        ActivityModel activityModel = new ActivityModel();
                        activityModel.title = "Please proceed";
                        activityModel.day = days[i];
                        activityList.add(activityModel);
                    }
                } else {
                    ActivityModel activityModel = new ActivityModel();
                    activityModel.title = "Please proceed";
                    activityModel.day = days[i];
                    activityList.add(activityModel);
                }
            }
        }

        // Only visibility changes here; the label text is set later from the registration totals.
        if(mShowCost) {
            totalButton.setVisibility(View.VISIBLE);
        } else {
            totalButton.setVisibility(View.GONE);
        }

        // mListView must be assigned before any reload callback can run, since that callback
        // installs the adapter on it.
        mListView = (ListView) findViewById(R.id.listview);
        reloadDataAndStudentActivity();
        setTitle("Please start your registration below");

        // Pull-to-refresh runs the full reload; reloadStudentActivity turns the refresh indicator
        // off when the student records come back.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadDataAndStudentActivity();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadDataAndStudentActivity();
    }

    /**
     * Removes every row whose archive flag is set. After a removal, i is stepped back so the row
     * that shifted into the freed position is checked. For example, with [A, B(archived), C], B is
     * removed at i=1, C moves to 1, and i returns to 1 on the next pass to check C. remove(Object)
     * drops the first element equal to the row.
     */
    public void removeArchiveActivity () {
        Boolean admin = getIntent().getBooleanExtra("admin", false);

        for (int i=0; i<activityList.size(); i++) {
            ActivityModel activityStudentModel = (ActivityModel)activityList.get(i);
            if (activityStudentModel.archive) {
                activityList.remove(activityStudentModel);
                i--;
            }
        }
    }


    ProgressDialog mProgressDialog;

    /**
     * These two totals are reset in each reloadStudentActivity callback and count only records of
     * type "conference" that were not cancelled by the activity.
     */
    int numberOfConf = 0;
    double totalCostConf = 0;
    Button totalButton;

    private DatabaseReference mDatabase;
    private Query mDatabaseActivity, mDatabaseActivityTime, mDatabaseActivityStudentTime;

    /**
     * Starts a full refresh. It resets the slots, then fires one-shot queries: one for the grade
     * level and, for summer and conf, three more for classroom and student code. Each query result
     * merges rows into activityHash and calls reloadStudentActivity. A summer or conf reload can
     * therefore fetch the student records up to four times, each time using whatever activityHash
     * holds so far. activityHash is not cleared here, so rows from earlier reloads stay, and rows
     * with the same key are overwritten.
     */
    public void reloadDataAndStudentActivity() {

        // The dialog is dismissed by the student-records callback or by any onCancelled below.
        mProgressDialog.show();
        // The list is cleared so that rows placed by an earlier reload do not survive into this
        // one before the new results arrive.
        activityList.clear();
        if ("summer".equals(module)) {
            // 0 = mainCourse, 1 = addon requiring the main course, 2 = addon
            for (int i=0; i<3; i++) {
                ActivityModel activityModel = new ActivityModel();
                activityModel.title = "Please proceed";
                activityModel.day = days[i];
                activityList.add(activityModel);
            }
        } else if ("conf".equals(module)) {
            for (int i = 0; i < 2; i++) {
                ActivityModel activityModel = new ActivityModel();
                activityModel.title = "Please proceed";
                activityModel.day = days[i];
                activityList.add(activityModel);
            }
        } else {
            for (int i = 0; i < days.length; i++) {
                if (semesterObject.optBoolean("isFieldTrip") ) {
                    if (i==0) {
                        ActivityModel activityModel = new ActivityModel();
                        activityModel.title = "Please proceed";
                        activityModel.day = days[i];
                        activityList.add(activityModel);
                    }
                } else {
                    ActivityModel activityModel = new ActivityModel();
                    activityModel.title = "Please proceed";
                    activityModel.day = days[i];
                    activityList.add(activityModel);
                }
            }
        }


        // Every query below hangs off the database root, under a child named by semesterKey.
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Activities open to the student's grade level
        mDatabaseActivity = mDatabase.child("activities").child(semesterKey).orderByChild(getChildBoolKey(gradeLevel)).equalTo(true);

        ValueEventListener activityListener =  new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Rows that are archived are skipped, so only active activities can be matched to
                // student records. Missing or mistyped fields follow the Firebase mapping into
                // ActivityModel.
                for(DataSnapshot activitySnapshot : dataSnapshot.getChildren()) {
                    ActivityModel activityModel = activitySnapshot.getValue(ActivityModel.class);
                    activityModel.key = activitySnapshot.getKey();

                    if (activityModel.archive) {
                        continue;
                    }

                    activityHash.put(activityModel.key, activityModel);
                }
                // Called even when no rows match, so the student records are still loaded and the
                // list is rebuilt from whatever activityHash already holds.
                reloadStudentActivity();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure, the dialog is dismissed and the error is logged, but
                // reloadStudentActivity is not called. The list then keeps the placeholder slots
                // set at the start of this reload.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Log.w(getClass().getSimpleName(), "loadPost:onCancelled", databaseError.toException());
            }
        };
        mDatabaseActivity.addListenerForSingleValueEvent(activityListener);

        // Only summer and conf look up the per-classroom and per-student tables. Day-based modules
        // rely on the grade-level query alone.
        if ("conf".equals(module) || "summer".equals(module)) {
            // activityTime


            mDatabase = FirebaseDatabase.getInstance().getReference();
            // Selects activitiesTime rows whose flag, named by Concordian.getClasskey for this
            // classroom, is true.
            mDatabaseActivityTime = mDatabase.child("activitiesTime").child(semesterKey).orderByChild(Concordian.getClasskey(classroom)).equalTo(true);
            mDatabaseActivityTime.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot activitySnapshot : dataSnapshot.getChildren()) {
                        ActivityModel activityModel = activitySnapshot.getValue(ActivityModel.class);
                        activityModel.key = activitySnapshot.getKey();
                        if (!activityModel.archive) {
                            activityHash.put(activityModel.key, activityModel);
                        }
                        // Any returned row, archived or not, enables the conference slot.
                        showConference = true;
                    }

                    reloadStudentActivity();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Log.w(getClass().getSimpleName(), "loadPost:onCancelled", databaseError.toException());
                }
            });

            // Same table as above, but matched on a flag named by the student code, for rows aimed
            // at this one student.
            mDatabaseActivityStudentTime = mDatabase.child("activitiesTime").child(semesterKey).orderByChild(studentCode).equalTo(true);
            mDatabaseActivityStudentTime.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot activitySnapshot : dataSnapshot.getChildren()) {
                        ActivityModel activityModel = activitySnapshot.getValue(ActivityModel.class);
                        activityModel.key = activitySnapshot.getKey();
                        if (!activityModel.archive) {
                            activityHash.put(activityModel.key, activityModel);
                        }
                        showConference = true;
                    }

                    reloadStudentActivity();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Log.w(getClass().getSimpleName(), "loadPost:onCancelled", databaseError.toException());
                }
            });


            mDatabase = FirebaseDatabase.getInstance().getReference();
            // Activities flagged for the classroom. This is the only query that can set showEvent.
            mDatabaseActivity = mDatabase.child("activities").child(semesterKey).orderByChild(Concordian.getClasskey(classroom)).equalTo(true);
            mDatabaseActivity.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot activitySnapshot : dataSnapshot.getChildren()) {
                        ActivityModel activityModel = activitySnapshot.getValue(ActivityModel.class);
                        activityModel.key = activitySnapshot.getKey();

                        if (!activityModel.archive) {
                            activityHash.put(activityModel.key, activityModel);
                        }

                        // Archived events still count here, so showEvent can be true even when no
                        // event row entered activityHash.
                        if (activityModel.type.equals("event")) {
                            showEvent = true;
                        }
                    }
                    reloadStudentActivity();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Log.w(getClass().getSimpleName(), "loadPost:onCancelled", databaseError.toException());
                }
            });

        }



    }

    /**
     * Maps each Firebase key to its ActivityModel, merged from all queries. The same model objects
     * are later placed into activityList, so status fields written onto them in
     * reloadStudentActivity also show in the list. Hashtable rejects null keys and values.
     */
    Hashtable<String, ActivityModel> activityHash = new Hashtable();

    /**
     * Linear search for the day name's position in days. It returns 0 (Monday) for a null or
     * unknown day, so "Wednesday" gives 2 and "Sunday" gives 0.
     */
    public int indexFromDay (String day) {
        for (int i=0; i < days.length; i++) {
            if (days[i].equals(day)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Loads the student's registration records, matches them to activityHash, fills the slot list,
     * totals the cost and installs a new adapter. It can run several times per reload, once for
     * each query callback.
     */
    public void reloadStudentActivity() {
        // Callbacks can arrive after the screen is closing; returning here avoids showing dialogs
        // or adapters on a finishing activity.
        if(isFinishing()) {
            return;
        }

        // With no module there is no slot layout to fill, so an alert is shown and nothing is
        // fetched.
        if (module == null) {
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle("Cannot load type of booking")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            return;
        }

        // Each call starts its own listActivityStudent request, and each response rebuilds the
        // list independently.
        mProgressDialog.show();
        Concordian.getInstance().listActivityStudent(studentId, module, semesterKey, new Concordian.JSONArrayCallback() {
            @Override
            public void done(JSONArray array) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    if (module.equals("conf") && !showConference) {

                    } else if (showEvent) {

                    }
                }

                // The refresh indicator is turned off even if the response carries no data.
                swipeRefreshLayout.setRefreshing(false);

                // With a null array, the list and adapter are left as they were.
                if (array == null) {
                    return;
                }

                // Each response recomputes the totals from scratch, so repeated callbacks do not
                // add up.
                totalCostConf = 0;
                numberOfConf = 0;

                // For admins, the summer and day layouts are rebuilt fresh on each response, and
                // conf keeps its slots. Without admin, the list is not cleared here: slots set by
                // an earlier callback remain, and the contains checks below stop appended rows
                // from repeating.
                if (getIntent().getBooleanExtra("admin", false)) {
                    if (module.equals("summer")) {
                        activityList.clear();
                        // 0 = mainCourse, 1 = addon requiring the main course, 2 = addon
                        for (int i=0; i<3; i++) {
                            ActivityModel activityModel = new ActivityModel();
                            activityModel.title = "Please proceed";
                            activityModel.day = days[i];
                            activityList.add(activityModel);
                        }
                    }

                    // Summer keeps the three slots just built and conf its own layout; the
                    // others get the day layout.
                    else if (!module.equals("conf")) {
                        activityList.clear();
                        for (int i = 0; i < days.length; i++) {
                            if (semesterObject.optBoolean("isFieldTrip") ) {
                                if (i==0) {
                                    ActivityModel activityModel = new ActivityModel();
                                    activityModel.title = "Please proceed";
                                    activityModel.day = days[i];
                                    activityList.add(activityModel);
                                }
                            } else {
                                ActivityModel activityModel = new ActivityModel();
                                activityModel.title = "Please proceed";
                                activityModel.day = days[i];
                                activityList.add(activityModel);
                            }
                        }
                    }
                }

                // One bucket per day index, six in all. Day-based records are collected here first
                // and turned into slots only for the "asa" module.
                List registeredActivityArray = new ArrayList();
                for (int i=0; i < days.length; i++) {
                    registeredActivityArray.add(new ArrayList());
                }


                double totalMoney = 0;
                // A record that fails to parse throws JSONException, is logged by the catch and is
                // skipped; the loop goes on with the next record.
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject studentActivityObject = array.getJSONObject(i);
                        // A record is used when its activityKey or activityTimeKey names a loaded
                        // activity, and activityKey wins when both match. getString throws if
                        // activityKey is absent, and the catch below then skips that record.
                        if (activityHash.containsKey(studentActivityObject.getString("activityKey")) ||
                                activityHash.containsKey(studentActivityObject.optString("activityTimeKey"))){

                            ActivityModel activityStudentModel = null;

                            if (activityHash.containsKey(studentActivityObject.getString("activityKey"))) {
                                activityStudentModel = activityHash.get(studentActivityObject.getString("activityKey"));
                            } else {
                                activityStudentModel = activityHash.get(studentActivityObject.getString("activityTimeKey"));
                            }


                            // Registration status is written onto the shared model from
                            // activityHash, so it persists on that object into later reloads until
                            // a newer record overwrites it.
                            activityStudentModel.isRegister = studentActivityObject.getBoolean("isRegister");
                            activityStudentModel.isWaiting = studentActivityObject.getBoolean("isWaiting");

                            // isCancelByActivity is updated only when the record has the key;
                            // otherwise the model keeps its previous value.
                            if (studentActivityObject.has("isCancelByActivity")) {
                                activityStudentModel.isCancelByActivity = studentActivityObject.getBoolean("isCancelByActivity");
                            }

                            // optInt yields 0 when the record has no queueNo.
                            activityStudentModel.queueNo =studentActivityObject.optInt("queueNo");


                                // Cost is counted unless the activity cancelled the registration.
                                // The total covers every matched record, including ones not placed
                                // into a slot.
                                if (!activityStudentModel.isCancelByActivity || activityStudentModel.isCancelByActivity == null) {
                                    totalMoney += activityStudentModel.cost;

                                    if (activityStudentModel.type.equals("conference")) {
                                        totalCostConf += activityStudentModel.cost;
                                        numberOfConf++;
                                    }
                                }

                            // The admin and non-admin branches place records the same way: fixed
                            // slots for summer and conf, and day buckets otherwise.
                            if (getIntent().getBooleanExtra("admin", false)) {
                                if (module.equals("summer")) {
                                    // A main course always takes slot 0, replacing whatever was
                                    // there, including an earlier main course.
                                    if (activityStudentModel.type.equals("mainCourse")) {
                                        activityList.set(0, activityStudentModel);
                                    } else if (activityStudentModel.type.equals("addon")) {

                                        // An addon that needs the main course takes slot 1 while
                                        // it still holds the placeholder; later ones are appended
                                        // once. For example, with required addons A then B, A goes
                                        // to slot 1 and B is appended at index 3.
                                        if (activityStudentModel.requiredMainCourse) {
                                            ActivityModel checkActivity = (ActivityModel) activityList.get(1);
                                            if (checkActivity.title.equals("Please proceed")) {
                                                activityList.set(1, activityStudentModel);
                                            } else {
                                                if (!activityList.contains(activityStudentModel)) {
                                                    activityList.add(activityStudentModel);
                                                }
                                            }
                                        } else {
                                            // Other addons fill slot 2 in the same way and are
                                            // appended once that slot is taken.
                                            ActivityModel checkActivity = (ActivityModel) activityList.get(2);
                                            if (checkActivity.title.equals("Please proceed")) {
                                                activityList.set(2, activityStudentModel);
                                            } else {
                                                if (!activityList.contains(activityStudentModel))  {
                                                    activityList.add(activityStudentModel);
                                                }
                                            }
                                        }

                                    }
                                } else if (module.equals("conf")) {
                                    // The conference record takes slot 0; the first event takes
                                    // slot 1, and further events are appended after it.
                                    if (activityStudentModel.type.equals("conference")) {
                                        activityList.set(0, activityStudentModel);
                                    } else if (activityStudentModel.type.equals("event")){
                                        ActivityModel checkActivity = (ActivityModel)activityList.get(1);
                                        if (checkActivity.title.equals("Please proceed")) {
                                            activityList.set(1, activityStudentModel);
                                        } else {
                                            if (!activityList.contains(activityStudentModel)) {
                                                activityList.add(activityStudentModel);
                                            }
                                        }
                                    }

                                } else {
                                    // Records are bucketed by their day index; a record with an
                                    // unknown day lands in Monday's bucket.
                                    List arrayForDay = (List)registeredActivityArray.get(indexFromDay(activityStudentModel.day));
                                    arrayForDay.add(activityStudentModel);
                                }
                            } else {

                                if (module.equals("summer")) {
                                    if (activityStudentModel.type.equals("mainCourse")) {
                                        activityList.set(0, activityStudentModel);
                                    } else if (activityStudentModel.type.equals("addon")) {

                                        if (activityStudentModel.requiredMainCourse) {
                                            ActivityModel checkActivity = (ActivityModel)activityList.get(1);
                                            if (checkActivity.title.equals("Please proceed")) {
                                                activityList.set(1, activityStudentModel);
                                            } else {
                                                if (!activityList.contains(activityStudentModel)) {
                                                    activityList.add(activityStudentModel);
                                                }
                                            }
                                        } else {
                                            ActivityModel checkActivity = (ActivityModel)activityList.get(2);
                                            if (checkActivity.title.equals("Please proceed")) {
                                                activityList.set(2, activityStudentModel);
                                            } else {
                                                if (!activityList.contains(activityStudentModel)) {
                                                    activityList.add(activityStudentModel);
                                                }
                                            }
                                        }
                                    }
                                } else if (module.equals("conf")) {
                                    if (activityStudentModel.type.equals("conference")) {
                                        activityList.set(0, activityStudentModel);
                                    } else if (activityStudentModel.type.equals("event")){
                                        ActivityModel checkActivity = (ActivityModel)activityList.get(1);
                                        if (checkActivity.title.equals("Please proceed")) {
                                            activityList.set(1, activityStudentModel);
                                        } else {
                                            if (!activityList.contains(activityStudentModel)) {
                                                activityList.add(activityStudentModel);
                                            }
                                        }
                                    }

                                } else {
                                    List arrayForDay = (List)registeredActivityArray.get(indexFromDay(activityStudentModel.day));
                                    arrayForDay.add(activityStudentModel);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // For "asa", a day with one record puts that record in the day's slot. A day with
                // several records gets a summary row. For example, Tuesday records costing 500 and
                // 700 become "2 Activities Chosen" at index 1, with cost 1200, isMultiple and
                // isRegister set.
                if (module.equals("asa")) {
                    for (int i=0; i<registeredActivityArray.size(); i++) {
                        List arrayForDay = (List)registeredActivityArray.get(i);

                        if (arrayForDay.size() == 0) {
                            continue;
                        }

                        if (arrayForDay.size() == 1) {
                            activityList.set(indexFromDay(((ActivityModel) arrayForDay.get(0)).day), arrayForDay.get(0));
                        } else {
                            double sumCost = 0;
                            for (int j=0; j<arrayForDay.size(); j++) {
                                sumCost += ((ActivityModel)arrayForDay.get(j)).cost;
                            }

                            ActivityModel activityModel = new ActivityModel();
                            activityModel.title = arrayForDay.size() + " Activities Chosen";
                            activityModel.isMultiple = true;
                            activityModel.isRegister = true;
                            activityModel.day = days[i];
                            activityModel.cost = sumCost;

                            activityList.set(indexFromDay(activityModel.day), activityModel);

                        }
                    }
                }


                // For admins in "asa", unfilled placeholders are dropped and one "Add Activity"
                // row per day is appended. Registered Monday and Thursday rows then give 8 rows:
                // the two registered rows followed by the six add rows.
                if (getIntent().getBooleanExtra("admin", false) && module.equals("asa")) {

                    for (int i = 0; i < activityList.size(); i++) {
                        ActivityModel activityModel = (ActivityModel) activityList.get(i);
                        if (activityModel.title.equals("Please proceed")) {
                            activityList.remove(i);
                            i--;
                        }
                    }

                    for (int i=0; i<days.length; i++) {
                        ActivityModel activityModel = new ActivityModel();
                        activityModel.title = "Add Activity";
                        activityModel.day = days[i];
                        activityList.add(activityModel);
                    }

                    for (int i = 0; i < activityList.size(); i++) {
                        ActivityModel activityModel = (ActivityModel) activityList.get(i);
                        if (activityModel.title.equals("Please proceed")) {
                            activityList.remove(i);
                            i--;
                        }
                    }
                }

                // The label shows the cost summed over all matched, non-cancelled records.
                totalButton.setText("Total Cost:  " + formatter.format(totalMoney) + " Baht");


                // Archived rows are removed just before the adapter is built, so the adapter never
                // receives them.
                removeArchiveActivity();
                // A new adapter is built on each response. showEvent and showConference are passed
                // as they stand at this moment, so a query that sets them later takes effect only
                // on a later response.
                mAdapter = new CheckYourActivityActivityAdapter(CheckYourActivityActivity.this, activityList, semesterKey, studentId, new CheckYourActivityActivityAdapter.SelectRowHandler() {

                    @Override
                    public void onNeedReload() {
                        reloadDataAndStudentActivity();
                    }

                    @Override
                    public void onSelected(ActivityModel activityModel) {
                        activityModel.title.equals("Please proceed");
                        setResult(indexFromDay(activityModel.day));
                        Intent intent = new Intent(CheckYourActivityActivity.this, ActivityRegisterActivity.class);
                        intent.putExtra("color",
                                getIntent().getStringExtra("color"));
                        intent.putExtra("semesterKey",
                                getIntent().getStringExtra("semesterKey"));

                        intent.putExtra("studentKey",
                                getIntent().getStringExtra("studentKey"));
                        intent.putExtra("admin",
                                getIntent().getBooleanExtra("admin", false));
                        intent.putExtra("studentId",
                                studentId);
                        intent.putExtra("gradeLevel",
                                gradeLevel);
                        intent.putExtra("classroom",
                                classroom);
                        intent.putExtra("showCost",
                                mShowCost);

                        intent.putExtra("studentCode",
                                studentCode);

                        intent.putExtra("hideSeat",
                                hideSeat);
                        intent.putExtra("hideWaiting",
                                hideWaiting);

                        intent.putExtra("isFieldTrip",
                                semesterObject.optBoolean("isFieldTrip"));

                        // "asa" passes the day index so the registration screen opens on that day.
                        if (module.equals("asa")) {
                            intent.putExtra("day", indexFromDay(activityModel.day));
                        } else if (module.equals("conf")) {
                            int index = activityList.indexOf(activityModel);
                            if (index == 0) {
                                if (!showConference) {
                                    return;
                                }
                                // The conference path replaces the Intent completely, so every
                                // extra it needs is set again here.
                                intent = new Intent(CheckYourActivityActivity.this, SelectTeacherActivity.class);
                                intent.putExtra("color",
                                        getIntent().getStringExtra("color"));
                                intent.putExtra("semesterKey",
                                        getIntent().getStringExtra("semesterKey"));

                                intent.putExtra("admin",
                                        getIntent().getBooleanExtra("admin", false));
                                intent.putExtra("studentId",
                                        studentId);
                                intent.putExtra("gradeLevel",
                                        gradeLevel);
                                intent.putExtra("classroom",
                                        classroom);
                                intent.putExtra("showCost",
                                        mShowCost);
                                intent.putExtra("studentCode",
                                        studentCode);

                                intent.putExtra("type",
                                        "conference");

                                intent.putExtra("module",
                                        module);

                                intent.putExtra("hideSeat",
                                        hideSeat);
                                intent.putExtra("hideWaiting",
                                        hideWaiting);

                                intent.putExtra("isFieldTrip",
                                        semesterObject.optBoolean("isFieldTrip"));


                                startActivity(intent);
                                return;
                            } else if (index == 1){
                                intent.putExtra("type",
                                        "event");

                                if (!showEvent) {
                                    return;
                                }
                            }


                        } else {
                            // Summer and other modules use position rules. Position 0 asks for a
                            // main course but is blocked when slot 2's addon is registered.
                            // Position 1 asks for a main course until slot 0 is registered, then
                            // for a required addon; it is also blocked when slot 2 is registered.
                            // Later positions ask for an addon and are blocked once slot 0 is
                            // registered. A main course and an independent addon therefore exclude
                            // each other.
                            int index = activityList.indexOf(activityModel);
                            if (index == 0) {
                                intent.putExtra("type", "mainCourse");
                                if (((ActivityModel)activityList.get(2)).isRegister) {
                                    return;
                                }
                            } else if (index == 1) {
                                if (!((ActivityModel)activityList.get(0)).isRegister) {
                                    intent.putExtra("type", "mainCourse");
                                } else {
                                    intent.putExtra("type", "addon");
                                    intent.putExtra("requiredMainCourse", true);
                                }

                                if (((ActivityModel)activityList.get(2)).isRegister) {
                                    return;
                                }
                            } else {
                                intent.putExtra("type", "addon");

                                // The unfilled slot 2 always asks for an addon not tied to the
                                // main course; a registered row passes on its own
                                // requiredMainCourse.
                                if (activityModel.title.equals("Please proceed")) {
                                    intent.putExtra("requiredMainCourse", false);
                                } else {
                                    intent.putExtra("requiredMainCourse", activityModel.requiredMainCourse);
                                }

                                if (((ActivityModel)activityList.get(0)).isRegister) {
                                    return;
                                }
                            }
                        }

                        // Every path that reaches here passes the module, so the registration
                        // screen can apply the same rules.
                        intent.putExtra("module",
                                module);

                        startActivity(intent);

                    }
                }, getIntent().getBooleanExtra("admin", false), module, mShowCost, showEvent, showConference, CheckYourActivityActivity.this, hideSeat, hideWaiting, semesterObject.optBoolean("isFieldTrip"));

                // Replacing the adapter redraws the list with the rows placed by this response.
                mListView.setAdapter(mAdapter);

                swipeRefreshLayout.setRefreshing(false);
                

            }
        });
    }

    /**
     * Maps a grade name to the boolean field used to filter activities. Matching is exact and
     * case-sensitive, so "Grade 10" gives "isG10", "Pre-K" gives "isPreK", and anything else gives
     * "Unknown". grade must not be null, because equals is called on it.
     */
    public static String getChildBoolKey (String grade) {
        if (grade.equals("Grade 1")) {
            return "isG1";
        } else if (grade.equals("Grade 2")){
            return "isG2";
        } else if (grade.equals("Grade 3")){
            return "isG3";
        } else if (grade.equals("Grade 4")){
            return "isG4";
        } else if (grade.equals("Grade 5")){
            return "isG5";
        } else if (grade.equals("Grade 6")){
            return "isG6";
        } else if (grade.equals("Grade 7")){
            return "isG7";
        } else if (grade.equals("Grade 8")){
            return "isG8";
        } else if (grade.equals("Grade 9")){
            return "isG9";
        } else if (grade.equals("Grade 10")){
            return "isG10";
        } else if (grade.equals("Grade 11")){
            return "isG11";
        } else if (grade.equals("Grade 12")){
            return "isG12";
        } else if (grade.equals("Kindergarten 1")){
            return "isK1";
        } else if (grade.equals("Kindergarten 2")){
            return "isK2";
        } else if (grade.equals("Kindergarten 3")){
            return "isK3";
        } else if (grade.equals("Nursery")){
            return "isN";
        } else if (grade.equals("Pre-K")){
            return "isPreK";
        } else {
            return "Unknown";
        }
    }
}
