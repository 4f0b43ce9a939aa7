package com.briralix.chris.concordian;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

/**
 * Registration for one slot of a module: hosts the ActivityDayFragment page that its extras name.
 */
public class ActivityRegisterActivity extends AppCompatActivity implements ActivityDayFragment.OnFragmentInteractionListener {

    /** The title without its leading "<number>." or "<number>)" prefix, for sorting. */
    public static String removePrefix(String title) {
        return title == null ? "" : title.replaceFirst("^\\s*\\d+\\s*[.)]\\s*", "");
    }

    /** The index of the value in the array, or -1. */
    public static int find(String[] array, String value) {
        return Arrays.asList(array).indexOf(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        setTitle(getIntent().getStringExtra("title"));
        if (savedInstanceState == null) {
            ActivityDayFragment page = ActivityDayFragment.newInstance(getIntent().getStringExtra("semesterKey"),
                    getIntent().getStringExtra("studentId"), getIntent().getStringExtra("module"), getIntent().getStringExtra("type"),
                    getIntent().getBooleanExtra("showCost", false), getIntent().getStringExtra("subject"),
                    getIntent().getStringExtra("activityKey"), getIntent().getStringExtra("teacherId"),
                    getIntent().getBooleanExtra("hideSeat", false), getIntent().getBooleanExtra("hideWaiting", false),
                    getIntent().getBooleanExtra("isFieldTrip", false), getIntent().getStringExtra("studentKey"));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        finish();
    }

    @Override
    public void onFragmentShow(int position) {
    }

    @Override
    public void onNeedReloadAllData() {
    }

    @Override
    public void onNeedReloadStudentActivity(int index) {
    }
}
