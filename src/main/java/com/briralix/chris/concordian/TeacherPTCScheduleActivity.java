/*
 * Asks Concordian for the current staff user's conference slots and shows each slot as a row of a
 * PTCScheduleAdapter.
 */
package com.briralix.chris.concordian;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The teacher's conference slots with the students booked in them.
 */
public class TeacherPTCScheduleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle("Conference schedule");
        final ListView listView = findViewById(R.id.settingListView);
        // The adapter is set only in the callback, so the list stays empty until the answer
        // arrives.
        Concordian.getInstance().listActivityStudent(Concordian.getInstance().getCurrentUserObject().getStaffUserId(), "conf", null,
                new Concordian.JSONArrayCallback() {
                    @Override
                    public void done(JSONArray slots) {
                        ArrayList<Object> rows = new ArrayList<>();
                        // A null array gives an empty list instead of a crash.
                        for (int i = 0; slots != null && i < slots.length(); i++) {
                            // optJSONObject yields null for an entry that is not an object, so the
                            // adapter can receive null rows.
                            rows.add(slots.optJSONObject(i));
                        }
                        listView.setAdapter(new PTCScheduleAdapter(TeacherPTCScheduleActivity.this, rows));
                    }
                });
    }
}
