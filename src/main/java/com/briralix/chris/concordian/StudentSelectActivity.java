/*
 * Lists the signed-in parent's children for one semester so one child can be picked to start
 * registration. onCreate reads the semester key, the module and an optional menu item JSON from
 * the launching intent, writes 0 to a Firebase notifications entry, requests a token and calls
 * refreshData. refreshData chains two asynchronous calls: it loads the semester JSON first and
 * then the children list. It inflates one clickable box per child, with a title and an optional
 * start/end time taken from per-grade semester fields. Tapping a box forwards the semester, the
 * student's identifiers and the display flags to CheckYourActivityActivity, and each Concordian
 * callback checks isFinishing before touching views.
 */
package com.briralix.chris.concordian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.entities.UserModel;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentSelectActivity extends AppCompatActivity {

    /**
     * Read from the launching intent and passed to every getSemester call; it also names the
     * Firebase notification node written in onCreate.
     */
    String semesterKey;
    LinearLayout linearLayout;
    String module;
    /**
     * Parsed from the optional 'menuItem' extra. When it is non-null it filters which children are
     * shown by grade; when it is null every child is shown.
     */
    JSONObject menuItem;
    TextView mDescTxt;
    SwipeRefreshLayout pullToRefresh;
    /**
     * The three formats render the per-grade start/end epoch values, and the semester's
     * enable*Date/enable*Time flags choose which one applies. They use the device's default locale
     * and time zone.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private DatabaseReference mDatabase;
    /**
     * One spinner reused across loads: hide keeps it for the next show, and dismiss closes it once
     * the children list arrives.
     */
    ProgressDialog mProgressDialog;

    /**
     * Views and the progress dialog are set up before any refreshData call, and the intent extras
     * are read before the Firebase write and the first load, because both need semesterKey.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_select);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        linearLayout = (LinearLayout) findViewById(R.id.mainView);
        setSupportActionBar(toolbar);
        mDescTxt = (TextView) findViewById(R.id.descTxt);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pullToRefresh = findViewById(R.id.pullToRefresh);

        // Pull-to-refresh reruns the whole semester-then-children load, and refreshData empties
        // the list first so boxes are not duplicated.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.setIndeterminate(true);
        // Taps outside the spinner do not close it while the list is still loading.
        mProgressDialog.setCanceledOnTouchOutside(false);

        toolbar.setTitle("Click on your child's name to start registration");
        setTitle("Click on your child's name to start registration");

        semesterKey = getIntent().getStringExtra("semesterKey");

        module = getIntent().getStringExtra("module");

        // A malformed menuItem string only logs the error; menuItem then stays null and no grade
        // filtering is applied.
        try {
            if (getIntent().hasExtra("menuItem")) {
                menuItem = new JSONObject(getIntent().getStringExtra("menuItem"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mDescTxt.setVisibility(View.GONE);

        // When a user is signed in, writes 0 to notifications/<userId>/register/<semesterKey> in
        // the Realtime Database before anything is loaded.
        if (Concordian.getInstance().getCurrentUserObject() != null) {
            mDatabase = FirebaseDatabase.getInstance().getReference();
            mDatabase.child("notifications").child(Concordian.getInstance().getCurrentUserObject().getUserId()).child("register").child(semesterKey).setValue(0);
        }

        UserModel user = Concordian.getInstance().getCurrentUserObject();

        // Without a current user nothing is loaded: the dialog only informs, and the activity
        // stays open with an empty list.
        if (user == null) {
            new AlertDialog.Builder(this, R.style.DialogTheme).setTitle("Cannot load student data").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
            return;
        }

        if (isFinishing()) {
            return;
        }

        mProgressDialog.show();
        // getToken is keyed by user.getId(). On success it reloads the list on the UI thread; on
        // failure it hides the spinner and shows the error text in a toast.
        Concordian.getInstance().getToken(user.getId(), new Concordian.UserModelCallback() {
            @Override
            public void done(final UserModel user) {

                if (isFinishing()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                });
            }

            @Override
            public void error(final String err) {
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.hide();
                        Toast.makeText(StudentSelectActivity.this, err, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // refreshData also runs at once without waiting for the token callback, so the list can be
        // built twice; each run empties linearLayout first.
        refreshData();

    }

    /**
     * Two-step load: only after getSemester succeeds does newListChildrenForUserId fetch the
     * children, and the semester object is then captured by every box's click listener. Each path
     * that ends the load stops both the spinner and the pull indicator.
     */
    private void refreshData() {
        if (isFinishing()) {
            return;
        }

        mProgressDialog.show();
        // Removes boxes from a previous run before the new data arrives.
        linearLayout.removeAllViews();

        Concordian.getInstance().getSemester(semesterKey, module, new Concordian.JSONObjectCallback() {
            @Override
            public void error(String message) {
                if (isFinishing()) {
                    return;
                }

                // hide rather than dismiss keeps the dialog so that the next refresh can show it
                // again.
                mProgressDialog.hide();
                pullToRefresh.setRefreshing(false);
                Concordian.showToastRed(StudentSelectActivity.this, message, null);
            }

            @Override
            public void done(final JSONObject semester) {
                if (isFinishing()) {
                    return;
                }

                // A null semester ends the load with a connectivity toast and builds no boxes.
                if (semester == null) {
                    mProgressDialog.dismiss();
                    pullToRefresh.setRefreshing(false);
                    Toast.makeText(StudentSelectActivity.this, "Please check your internet connection and try again later", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // The descChildPage text is shown only when it is present and non-empty;
                    // otherwise mDescTxt stays GONE as set in onCreate.
                    if (semester.has("descChildPage") && semester.getString("descChildPage").length() > 0) {
                        mDescTxt.setVisibility(View.VISIBLE);
                        mDescTxt.setText(semester.getString("descChildPage"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The null first argument and the true flag are passed through unchanged. The
                // result is a JSON array of child objects whose keys may be camelCase or
                // lowercase.
                Concordian.getInstance().newListChildrenForUserId(null, true, new Concordian.JSONArrayCallback() {
                    @Override
                    public void done(JSONArray students) {
                        // The spinner and the pull indicator are stopped before the isFinishing
                        // check, so they are cleared even while the activity is closing.
                        mProgressDialog.dismiss();
                        pullToRefresh.setRefreshing(false);
                        if (isFinishing()) {
                            return;
                        }

                        // A null list shows an alert and leaves the layout empty.
                        if (students == null) {
                            new AlertDialog.Builder(StudentSelectActivity.this, R.style.DialogTheme).setTitle("Not found child data").setMessage("Please contact the administrator and try again later").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                            return;
                        }

                        // Cleared again so that only the boxes of the latest completed load remain
                        // when refreshData has run more than once.
                        linearLayout.removeAllViews();

                        // Builds a comma-separated summary of short names. For example, prefix
                        // 'Ms', firstname 'Ann' and lastName 'smith' give 'Ms Ann S.', and two
                        // children give 'Ms Ann S., Mr Ben S.'. A child without prefix or
                        // firstname throws and is left out.
                        String studentNames = "";

                        for (int i = 0; i < students.length(); i++) {

                            String lastName = "";
                            try {
                                JSONObject object = students.getJSONObject(i);

                                // Either spelling of the last-name key is accepted, and 'lastName'
                                // wins when both exist.
                                if (object.has("lastName")) {
                                    lastName = object.getString("lastName");
                                } else if (object.has("lastname")) {
                                    lastName = object.getString("lastname");
                                }

                                if (lastName.length() > 0) {
                                    // Keeps only the first letter, upper-cased and followed by a
                                    // dot. An empty last name stays empty, which leaves a trailing
                                    // space in the built name.
                                    lastName = lastName.substring(0, 1).toUpperCase() + ".";
                                }
                                String studentName = object.getString("prefix") + " " + object.getString("firstname") + " " + lastName;

                                if (studentNames.length() > 0) {
                                    studentNames += ", ";
                                }

                                studentNames += studentName;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        for (int i = 0; i < students.length(); i++) {

                            // A family booking shows only a single entry
                            if (semester.optBoolean("bookAsFamily", false)) {
                                // return leaves the whole done callback, not just this loop, so
                                // with bookAsFamily only the first child's box is built and
                                // nothing after the loop runs.
                                if (i > 0) {
                                    return;
                                }
                            }

                            JSONObject object = null;
                            try {
                                object = students.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Inflated without a parent so the grade filter below decides whether
                            // the box is added. MATCH_PARENT with weight 1 lets the boxes share
                            // the layout's space.
                            View view = LayoutInflater.from(StudentSelectActivity.this).inflate(R.layout.student_box, null);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                            view.setLayoutParams(params);
                            // The child JSON is stored as the view's tag so the click listener can
                            // read the tapped child instead of a loop variable.
                            view.setTag(object);
                            final TextView titleTextView = view.findViewById(R.id.titleTextView);
                            final TextView timeTextView = view.findViewById(R.id.titleTextView2);

                            long startTime = 0;
                            long endTime = 0;
                            String title = "";
                            String gradeLevel = "";
                            try {
                                String lastName = "";
                                if (object.has("lastName")) {
                                    lastName = object.getString("lastName");
                                } else if (object.has("lastname")) {
                                    lastName = object.getString("lastname");
                                }

                                String nickName = "";

                                if (lastName.length() > 0) {
                                    lastName = lastName.substring(0, 1).toUpperCase() + ".";
                                }
                                if (object.has("Nickname")) {
                                    nickName = object.getString("Nickname");
                                } else if (object.has("nickname")) {
                                    nickName = object.getString("nickname");
                                }
                                // 'Grade level' (with a space) is tried before 'gradeLevel'. A
                                // child with neither keeps an empty grade, which maps to no start
                                // or end time.
                                if (object.has("Grade level")) {
                                    gradeLevel = object.getString("Grade level");
                                }else if(object.has("gradeLevel")){
                                    gradeLevel = object.getString("gradeLevel");
                                }

                                // Family bookings show the semester's bookAsFamilyLabel (default
                                // 'Concordian Family') plus a newline. Otherwise, remote config
                                // 'display_grade' equal to 'N' gives 'prefix firstname L.', and
                                // any other value appends the classroom, e.g. 'Ms Ann S. 3B'.
                                if(semester.optBoolean("bookAsFamily",false)){
                                    title = semester.optString("bookAsFamilyLabel","Concordian Family") + "\n";
                                }
                                else if (Concordian.getInstance().mFirebaseRemoteConfig.getString("display_grade").equals("N")){
                                    title = object.getString("prefix") + " " + object.getString("firstname") + " " + lastName;
                                }else {
                                    title = object.getString("prefix") + " " + object.getString("firstname") + " " + lastName + " " + object.getString("classroom");
                                }

                                // Both lookups return 0 for an unknown grade or a missing semester
                                // field, and 0 means no time in the formatting below.
                                startTime = getStartTimeGradeLevel(gradeLevel, semester);
                                endTime = getEndTimeGradeLevel(gradeLevel, semester);

                                // Runs only if every read above succeeded. A missing key leaves
                                // the title blank and both times at 0.
                                titleTextView.setText(title);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String startTimeTxt = "";
                            // For example, with enableStartDate true and enableStartTime false the
                            // text uses 'MMM dd, yyyy' only. With both flags false nothing is
                            // shown even though a time exists.
                            if (startTime != 0) {
                                Date date = new Date(startTime);

                                if (getSafeJSONBool(semester, "enableStartDate") && getSafeJSONBool(semester, "enableStartTime")) {
                                    startTimeTxt = dateTimeFormat.format(date);
                                } else if (getSafeJSONBool(semester, "enableStartDate")) {
                                    startTimeTxt = dateFormat.format(date);
                                } else if (getSafeJSONBool(semester, "enableStartTime")) {
                                    startTimeTxt = timeFormat.format(date);
                                }
                            }

                            String endTimeTxt = "";
                            if (endTime != 0) {
                                Date date = new Date(endTime);

                                // Same rule for the end value, using enableEndDate and
                                // enableEndTime.
                                if (getSafeJSONBool(semester, "enableEndDate") && getSafeJSONBool(semester, "enableEndTime")) {
                                    endTimeTxt = dateTimeFormat.format(date);
                                } else if (getSafeJSONBool(semester, "enableEndDate")) {
                                    endTimeTxt = dateFormat.format(date);
                                } else if (getSafeJSONBool(semester, "enableEndTime")) {
                                    endTimeTxt = timeFormat.format(date);
                                }
                            }

                            // Combines the parts: both present gives 'Start <start> End <end>',
                            // one part gives just that part with its label, and with neither the
                            // time line is hidden.
                            if (startTimeTxt.length() != 0 && endTimeTxt.length() != 0) {
                                timeTextView.setText("Start " + startTimeTxt + " End " + endTimeTxt);
                                timeTextView.setVisibility(View.VISIBLE);
                            } else if (startTimeTxt.length() != 0) {
                                timeTextView.setText("Start " + startTimeTxt);
                                timeTextView.setVisibility(View.VISIBLE);
                            } else if (endTimeTxt.length() != 0) {
                                timeTextView.setText("End " + endTimeTxt);
                                timeTextView.setVisibility(View.VISIBLE);
                            } else {
                                timeTextView.setVisibility(View.GONE);
                            }

                            // With a menu item, the box is added when some index k has
                            // CELL_KEYS[k] true in menuItem (or menuItem's 'forStudent' is true)
                            // and CELL_LONG[k] equals the child's grade ignoring case. The two
                            // arrays are read as parallel. If 'forStudent' is missing, getBoolean
                            // throws for each k whose cell flag is false, and that k is skipped.
                            if(menuItem != null) {
                                for (int k = 0; k < MenuObject.CELL_KEYS.length; k++) {
                                    String cellKey = MenuObject.CELL_KEYS[k];

                                    try {
                                        if (menuItem.optBoolean(cellKey, false) || menuItem.getBoolean("forStudent")) {
                                            if (MenuObject.CELL_LONG[k].toLowerCase().equals(gradeLevel.toLowerCase())) {
                                                linearLayout.addView(view);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else{
                                // Without a menu item every child is listed.
                                linearLayout.addView(view);
                            }

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reads the child from the tag set above, so each box opens
                                    // its own child.
                                    JSONObject object = (JSONObject) v.getTag();

                                    Intent intent = new Intent(StudentSelectActivity.this, CheckYourActivityActivity.class);
                                    // color and semesterKey are forwarded from this activity's own
                                    // intent, the semester goes as its JSON string, and the three
                                    // display flags read false when absent or not boolean.
                                    intent.putExtra("color", getIntent().getStringExtra("color"));
                                    intent.putExtra("semesterKey", getIntent().getStringExtra("semesterKey"));
                                    intent.putExtra("semester", semester.toString());
                                    intent.putExtra("showCost", getSafeJSONBool(semester, "showCost"));
                                    intent.putExtra("hideSeat", getSafeJSONBool(semester, "hideSeat"));
                                    intent.putExtra("hideWaiting", getSafeJSONBool(semester, "hideWaiting"));
                                    intent.putExtra("admin", false);
                                    intent.putExtra("module", module);

                                    try {
                                        String gradeLevel = "";
                                        if (object.has("Grade level")) {
                                            gradeLevel = object.getString("Grade level");
                                        } else if (object.has("gradeLevel")) {
                                            gradeLevel = object.getString("gradeLevel");
                                        }

                                        // Student id and code accept snake_case or camelCase keys
                                        // and default to an empty string.
                                        String studentId = "";
                                        if (object.has("student_id")) {
                                            studentId = object.optString("student_id");
                                        } else if(object.has("studentId")){
                                            studentId = object.optString("studentId");
                                        }

                                        String studentCode = "";
                                        if (object.has("student_code")) {
                                            studentCode = object.optString("student_code");
                                        } else if(object.has("studentCode")){
                                            studentCode = object.optString("studentCode");
                                        }

                                        intent.putExtra("studentCode", studentCode);
                                        intent.putExtra("studentId", studentId);
                                        intent.putExtra("gradeLevel", gradeLevel);
                                        intent.putExtra("studentKey", object.optString("studentKey"));
                                        // getString throws when the child has no classroom. The
                                        // catch then skips only this extra, since the extras above
                                        // are already set, and startActivity still runs.
                                        intent.putExtra("classroom", object.getString("classroom"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    startActivity(intent);

                                }
                            });

                            pullToRefresh.setRefreshing(false);

                        }



                    }
                });
            }
        });
    }

    /**
     * Returns the value only when the key exists and reads as a boolean; org.json also accepts the
     * strings 'true' and 'false'. Any other case gives false, so missing semester flags count as
     * off.
     */
    private boolean getSafeJSONBool(JSONObject object, String key) {

        if (object.has(key)) {
            try {
                return object.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Maps a grade label to its semester field: 'Grade 3' reads startTimeG3, 'Kindergarten 2'
     * reads startTimeK2, and 'Nursery' and 'Pre-K' share startTimeN. Labels must match exactly,
     * including case and spacing. An unknown label, or a matched label whose field is missing or
     * not numeric, returns 0, which the caller treats as no start time; other values are used as
     * epoch milliseconds by new Date.
     */
    public long getStartTimeGradeLevel(String gradeLevel, JSONObject semester) {
        try {
            if (gradeLevel.equals("Grade 1")) {
                return semester.getLong("startTimeG1");
            } else if (gradeLevel.equals("Grade 2")) {
                return semester.getLong("startTimeG2");
            } else if (gradeLevel.equals("Grade 3")) {
                return semester.getLong("startTimeG3");
            } else if (gradeLevel.equals("Grade 4")) {
                return semester.getLong("startTimeG4");
            } else if (gradeLevel.equals("Grade 5")) {
                return semester.getLong("startTimeG5");
            } else if (gradeLevel.equals("Grade 6")) {
                return semester.getLong("startTimeG6");
            } else if (gradeLevel.equals("Grade 7")) {
                return semester.getLong("startTimeG7");
            } else if (gradeLevel.equals("Grade 8")) {
                return semester.getLong("startTimeG8");
            } else if (gradeLevel.equals("Grade 9")) {
                return semester.getLong("startTimeG9");
            } else if (gradeLevel.equals("Grade 10")) {
                return semester.getLong("startTimeG10");
            } else if (gradeLevel.equals("Grade 11")) {
                return semester.getLong("startTimeG11");
            } else if (gradeLevel.equals("Grade 12")) {
                return semester.getLong("startTimeG12");
            } else if (gradeLevel.equals("Kindergarten 1")) {
                return semester.getLong("startTimeK1");
            } else if (gradeLevel.equals("Kindergarten 2")) {
                return semester.getLong("startTimeK2");
            } else if (gradeLevel.equals("Kindergarten 3")) {
                return semester.getLong("startTimeK3");
            } else if (gradeLevel.equals("Nursery") || gradeLevel.equals("Pre-K")) {
                return semester.getLong("startTimeN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Mirrors getStartTimeGradeLevel using the endTime* fields, with the same labels, the same
     * shared Nursery/Pre-K field and the same 0 result when nothing matches.
     */
    public long getEndTimeGradeLevel(String gradeLevel, JSONObject semester) {
        try {
            if (gradeLevel.equals("Grade 1")) {
                return semester.getLong("endTimeG1");
            } else if (gradeLevel.equals("Grade 2")) {
                return semester.getLong("endTimeG2");
            } else if (gradeLevel.equals("Grade 3")) {
                return semester.getLong("endTimeG3");
            } else if (gradeLevel.equals("Grade 4")) {
                return semester.getLong("endTimeG4");
            } else if (gradeLevel.equals("Grade 5")) {
                return semester.getLong("endTimeG5");
            } else if (gradeLevel.equals("Grade 6")) {
                return semester.getLong("endTimeG6");
            } else if (gradeLevel.equals("Grade 7")) {
                return semester.getLong("endTimeG7");
            } else if (gradeLevel.equals("Grade 8")) {
                return semester.getLong("endTimeG8");
            } else if (gradeLevel.equals("Grade 9")) {
                return semester.getLong("endTimeG9");
            } else if (gradeLevel.equals("Grade 10")) {
                return semester.getLong("endTimeG10");
            } else if (gradeLevel.equals("Grade 11")) {
                return semester.getLong("endTimeG11");
            } else if (gradeLevel.equals("Grade 12")) {
                return semester.getLong("endTimeG12");
            } else if (gradeLevel.equals("Kindergarten 1")) {
                return semester.getLong("endTimeK1");
            } else if (gradeLevel.equals("Kindergarten 2")) {
                return semester.getLong("endTimeK2");
            } else if (gradeLevel.equals("Kindergarten 3")) {
                return semester.getLong("endTimeK3");
            } else if (gradeLevel.equals("Nursery") || gradeLevel.equals("Pre-K")) {
                return semester.getLong("endTimeN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Loads the image at url on a new thread, crops it to a square and sets it on circleImageView.
     * Picasso's get() blocks, which is why the work runs off the main thread. A failed load logs
     * the error and leaves the view unchanged.
     */
    public void setImage(final String url, final float size, final CircleImageView circleImageView) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                Bitmap bitmap = null;

                try {
                    bitmap = Picasso.with(Concordian.getInstance().app.getBaseContext()).load(url).noPlaceholder().get();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (bitmap == null) {
                    return;
                }

                final Bitmap dstBmp;
                // Landscape or square images keep the centre square. For 400x300 the crop starts
                // at x = 200 - 150 = 50 and is 300x300.
                if (bitmap.getWidth() >= bitmap.getHeight()) {

                    dstBmp = Bitmap.createBitmap(
                            bitmap,
                            bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight()
                    );

                } else {

                    // Portrait images keep the top square. For 300x400 the crop is the top
                    // 300x300.
                    dstBmp = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.getWidth(),
                            bitmap.getWidth()
                    );
                }

                // Views may only be touched on the main thread, so the cropped bitmap is posted
                // through a Handler on the main looper.
                new Handler(Concordian.getInstance().app.getBaseContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        circleImageView.setImageBitmap(dstBmp);
                    }
                });

            }
        }).start();
    }
}
