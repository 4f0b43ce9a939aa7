/*
 * Reads once the activities of the semester named by the semesterKey extra whose isFieldTrip is
 * true, and lists their titles. A tap opens FieldTripStudentListActivity with the chosen trip as
 * JSON text and the colour passed through.
 */
package com.briralix.chris.concordian;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The field trips of the semester; one opens the list of its students.
 */
public class TeacherFieldTripActivity extends AppCompatActivity {

    /**
     * Filled in the same order as the titles given to the adapter, so a list position indexes
     * straight into it.
     */
    private final List<JSONObject> trips = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle("Field trips");
        final String semesterKey = getIntent().getStringExtra("semesterKey");
        final ListView listView = findViewById(R.id.settingListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TeacherFieldTripActivity.this, FieldTripStudentListActivity.class);
                intent.putExtra("activity", trips.get(position).toString());
                intent.putExtra("color", getIntent().getStringExtra("color"));
                startActivity(intent);
            }
        });
        // equalTo(true) matches only a boolean true, and a single-value listener reads once, so
        // later changes appear only when the screen is opened again.
        FirebaseDatabase.getInstance().getReference().child("activities").child(semesterKey).orderByChild("isFieldTrip").equalTo(true)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<String> titles = new ArrayList<>();
                        for (DataSnapshot trip : dataSnapshot.getChildren()) {
                            JSONObject activity = (JSONObject) trip.getValue();
                            try {
                                // Stores the record's key and semester on the object passed on, so
                                // the next screen can address the record.
                                activity.put("key", trip.getKey());
                                activity.put("semesterKey", semesterKey);
                            } catch (JSONException e) {
                                // Skipped before being added to either list, so trips and titles
                                // stay aligned.
                                continue;
                            }
                            trips.add(activity);
                            titles.add(activity.optString("title"));
                        }
                        // The list stays empty until this read arrives, so no tap can reach trips
                        // before it is filled.
                        listView.setAdapter(new ArrayAdapter<>(TeacherFieldTripActivity.this, android.R.layout.simple_list_item_1, titles));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A refused or failed read leaves the list empty and shows the error.
                        Concordian.showToastRed(TeacherFieldTripActivity.this, null, databaseError.getMessage());
                    }
                });
    }
}
