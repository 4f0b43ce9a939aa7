/*
 * Sends the registration described by the intent extras to the server through
 * Concordian.addActivity as soon as the screen is created. Whatever the outcome, it then closes:
 * RESULT_OK when the server answers, or RESULT_CANCELED after toasting the error message.
 */
package com.briralix.chris.concordian;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Completes a registration confirmed on the consent screen and answers RESULT_OK, or
 * RESULT_CANCELED when the server refuses it.
 */
public class CheckOptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        setTitle(getIntent().getStringExtra("title"));
        // Missing string extras are sent as JSON null by Concordian.params; missing boolean extras
        // count as false.
        Concordian.getInstance().addActivity(getIntent().getStringExtra("key"), getIntent().getStringExtra("type"),
                getIntent().getStringExtra("module"), getIntent().getStringExtra("studentId"),
                getIntent().getStringExtra("semesterKey"), getIntent().getBooleanExtra("isAdmin", false),
                getIntent().getBooleanExtra("translator", false), getIntent().getStringExtra("teacherId"),
                getIntent().getStringExtra("subject"), getIntent().getStringExtra("activityTimeKey"), new Concordian.BooleanCallback() {
                    @Override
                    public void done(Boolean result) {
                        // The boolean value of the result is not checked; any answer without an
                        // "error" field counts as success.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void error(Exception e) {
                        // The message is the server's "error" text or the connection failure text.
                        Toast.makeText(CheckOptionActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }
}
