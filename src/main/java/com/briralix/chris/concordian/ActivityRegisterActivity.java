/*
 * Shows one registration page of a module: on creation it builds (or, after recreation, recovers)
 * an ActivityDayFragment from the intent extras and titles the screen. It then reads the
 * semester's activities from the Firebase database and keeps the ones that are flagged for the
 * grade or classroom, are not archived and belong on this page. Once that read is done, it asks
 * the server for the student's registrations and marks the matching entries. Last, it copies them
 * into the fragment's lists. The fragment triggers the same reload after a registration changes,
 * as does returning to the screen, and any fragment interaction closes the screen.
 */
package com.briralix.chris.concordian;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briralix.chris.concordian.entities.ActivityModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registration for one slot of a module: hosts the ActivityDayFragment page that its extras name
 * (the day for asa, the type for summer and conf, the teacher for a conference) and fills it with
 * the semester's activities and the student's registrations.
 */
public class ActivityRegisterActivity extends AppCompatActivity implements ActivityDayFragment.OnFragmentInteractionListener {

    /**
     * The fragment in R.id.container, either made in onCreate or found again after recreation;
     * showRegistrations writes into its lists.
     */
    private ActivityDayFragment page;
    /**
     * Activities of this page keyed by their database key, in the order the query returned them;
     * cleared and refilled on every load.
     */
    private final Map<String, ActivityModel> activities = new LinkedHashMap<>();

    /** The title without its leading "<number>." or "<number>)" prefix, for sorting. */
    public static String removePrefix(String title) {
        // Only one leading prefix is removed: "3. Chess" gives "Chess", " 12) Art" gives "Art",
        // and "3.5 Math" gives "5 Math"; null gives "".
        return title == null ? "" : title.replaceFirst("^\\s*\\d+\\s*[.)]\\s*", "");
    }

    /** The index of the value in the array, or -1. */
    public static int find(String[] array, String value) {
        // Linear search with equals; for duplicates the first index is returned.
        return Arrays.asList(array).indexOf(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Only on first creation is a new fragment made; after recreation the restored one is
        // reused so its state is kept.
        if (savedInstanceState == null) {
            page = ActivityDayFragment.newInstance(extra("semesterKey"), extra("studentId"), extra("module"),
                    extra("type"), getIntent().getBooleanExtra("showCost", false), extra("subject"),
                    extra("activityKey"), extra("teacherId"), getIntent().getBooleanExtra("hideSeat", false),
                    getIntent().getBooleanExtra("hideWaiting", false), getIntent().getBooleanExtra("isFieldTrip", false),
                    extra("studentKey"));
            // commitNow attaches the fragment before onCreate goes on, so the page field refers to
            // an added fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commitNow();
        } else {
            page = (ActivityDayFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // The asa title is the weekday at the "day" extra index (0 when absent); other modules use
        // the subject, or the type when no subject was given.
        if ("asa".equals(extra("module"))) {
            setTitle(CheckYourActivityActivity.days[getIntent().getIntExtra("day", 0)]);
        } else if (extra("subject").isEmpty()) {
            setTitle(extra("type"));
        } else {
            setTitle(extra("subject"));
        }
        // Runs on every creation, including after recreation.
        onNeedReloadAllData();
    }

    /**
     * A missing string extra becomes "", so comparisons and database paths below never receive
     * null.
     */
    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    private boolean isConference() {
        return "conference".equals(extra("type"));
    }

    /** Whether the activity belongs on this page. */
    private boolean belongs(ActivityModel activity) {
        // The filter depends on the module: asa by weekday, summer by type plus the add-on rule,
        // and any other module by teacher for conferences, otherwise by type.
        switch (extra("module")) {
            case "asa":
                return activity.day.equals(CheckYourActivityActivity.days[getIntent().getIntExtra("day", 0)]);
            case "summer":
                if (!activity.type.equals(extra("type"))) {
                    return false;
                }
                // An add-on belongs to the page of its main-course requirement.
                return !activity.type.equals("addon")
                        || activity.requiredMainCourse == getIntent().getBooleanExtra("requiredMainCourse", false);
            default:
                if (isConference()) {
                    return activity.teacherId.equals(extra("teacherId"));
                }
                return activity.type.equals(extra("type"));
        }
    }

    /** Loads the semester's activities (a conference's time slots) for the grade or classroom. */
    @Override
    public void onNeedReloadAllData() {
        // The name of a boolean child that marks an activity as open to the grade (asa) or to the
        // classroom; the query keeps only children where it is true.
        String flag;
        if ("asa".equals(extra("module"))) {
            flag = CheckYourActivityActivity.getChildBoolKey(extra("gradeLevel"));
        } else {
            // For example classroom "G-5/A" becomes "isG5A".
            flag = Concordian.getClasskey(extra("classroom"));
        }
        String node = "activities";
        // Conferences read time slots instead of activities; their registrations are then matched
        // by activityTimeKey.
        if (isConference()) {
            node = "activitiesTime";
        }
        DatabaseReference semester = FirebaseDatabase.getInstance().getReference().child(node).child(extra("semesterKey"));
        // One-time read: later database changes only appear on the next reload.
        semester.orderByChild(flag).equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                activities.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    ActivityModel activity = child.getValue(ActivityModel.class);
                    // The key is not part of the stored value, so it is taken from the child and
                    // used as the map key and for matching registrations.
                    activity.key = child.getKey();
                    if (!activity.archive && belongs(activity)) {
                        activities.put(activity.key, activity);
                    }
                }
                // Registrations are fetched only after the map is filled, since they are applied
                // to its entries.
                showRegistrations();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(ActivityRegisterActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** A registration changed: the seats and the registrations are loaded again. */
    @Override
    public void onNeedReloadStudentActivity(int index) {
        // The index is not used; the whole page is reloaded.
        onNeedReloadAllData();
    }

    /** Marks the activities the student is registered for or waiting on, and shows the page. */
    private void showRegistrations() {
        Concordian.getInstance().listActivityStudent(extra("studentId"), extra("module"), extra("semesterKey"), new Concordian.JSONArrayCallback() {
            @Override
            public void done(JSONArray registrations) {
                // Null means the server call failed, and in that case the page keeps its previous
                // list; once the screen is finishing nothing is updated.
                if (registrations == null || isFinishing()) {
                    return;
                }
                // Flags are reset first so an activity whose registration was removed is no longer
                // shown as registered or waiting.
                for (ActivityModel activity : activities.values()) {
                    activity.isRegister = activity.isWaiting = false;
                    activity.queueNo = 0;
                }
                for (int i = 0; i < registrations.length(); i++) {
                    JSONObject registration = registrations.optJSONObject(i);
                    // Registrations for activities not on this page find no entry and are skipped.
                    ActivityModel activity = activities.get(registration.optString(isConference() ? "activityTimeKey" : "activityKey"));
                    if (activity != null) {
                        activity.isRegister = registration.optBoolean("isRegister");
                        activity.isWaiting = registration.optBoolean("isWaiting");
                        activity.queueNo = registration.optInt("queueNo");
                        activity.isCancelByActivity = registration.optBoolean("isCancelByActivity");
                    }
                }
                // Both lists get the same entries in map order; the adapter is only told when the
                // fragment has already created it.
                page.activityList.clear();
                page.activityList.addAll(activities.values());
                page.allActivityList.clear();
                page.allActivityList.addAll(activities.values());
                if (page.mActivityDayAdapter != null) {
                    page.mActivityDayAdapter.updateResults(page.activityList);
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen reloads seats and registrations.
        onNeedReloadStudentActivity(-1);
    }

    /** A registration went through: back to the overview. */
    @Override
    public void onFragmentInteraction(Uri uri) {
        // Any interaction from the fragment closes this screen.
        finish();
    }

    @Override
    public void onFragmentShow(int position) {
    }
}
