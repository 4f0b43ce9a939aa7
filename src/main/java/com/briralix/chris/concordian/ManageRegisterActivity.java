/*
 * Screen where an admin picks a student and opens that student's activity registration for one
 * semester. On start it loads the semester named by the semesterKey and module extras, keeps it in
 * mSemester and puts its title into the prompt. The search button looks up the typed student ID
 * and shows the student's prefix, names and classroom in a dialog. That dialog's Manage button
 * opens CheckYourActivityActivity with the semester, an admin flag and the student's keys. Manage
 * works only after the semester load has finished, so it checks mSemester first.
 */
package com.briralix.chris.concordian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageRegisterActivity extends AppCompatActivity {
    ProgressDialog mProgressDialog;
    EditText studentEditTxt;
    Button searchBt;
    TextView studentTxt;
    JSONObject mSemester;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_register);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A single spinner dialog, which an outside touch cannot cancel, is reused for the
        // semester load and for every student search.
        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProgressDialog.setMessage("Please wait...");
        this.mProgressDialog.setIndeterminate(true);
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        studentEditTxt = (EditText) findViewById(R.id.studentEditTxt);
        this.searchBt = (Button) findViewById(R.id.searchBt);
        studentTxt = (TextView) findViewById(R.id.studentTxt);

        // Declared final so the callbacks below can read them; module is passed on when Manage is
        // pressed, while semesterKey is read again from the intent at that point.
        final String semesterKey = getIntent().getStringExtra("semesterKey");
        final String module = getIntent().getStringExtra("module");

        this.mProgressDialog.show();
        Concordian.getInstance().getSemester(semesterKey, module, new Concordian.JSONObjectCallback() {
            @Override
            public void error(String err) {
                mProgressDialog.hide();
                Concordian.showToastRed(ManageRegisterActivity.this, err, null);
            }

            @Override
            public void done(JSONObject semester) {
                mProgressDialog.dismiss();
                // A null semester is shown as a connection problem and leaves mSemester null,
                // which later makes Manage show a warning instead of opening the next screen.
                if (semester == null) {
                    new AlertDialog.Builder(ManageRegisterActivity.this, R.style.DialogTheme).setTitle("Internet connection").setMessage("Please check your internet connection and try again later").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    return;
                }
                // "Manage" reads the semester and its showCost from mSemester.
                mSemester = semester;
                try {
                    // getString throws when title is missing, and the prompt then keeps its text
                    // from the layout.
                    studentTxt.setText("Enter Student ID (" + semester.getString("title") + ")");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        this.searchBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the empty check, so it closes even when nothing
                // was typed.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(studentEditTxt.getWindowToken(), 0);
                // An empty field sends no request and shows no message.
                if (studentEditTxt.length() == 0) {
                    return;
                }

                mProgressDialog.show();
                Concordian.getInstance().getStudent(studentEditTxt.getText().toString(), false, new Concordian.JSONObjectCallback() {
                    @Override
                    public void error(String err) {
                        mProgressDialog.hide();
                        Concordian.showToastRed(ManageRegisterActivity.this, err, null);
                    }

                    @Override
                    public void done(final JSONObject child) {
                        mProgressDialog.dismiss();
                        // A null child means no student matched the typed ID.
                        if (child == null) {
                            new AlertDialog.Builder(ManageRegisterActivity.this, R.style.DialogTheme).setTitle("Not found child").setMessage("").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            return;
                        }
                        // Each part is read in its own try, so a missing field drops only that
                        // part. For example, with no firstname the text is the prefix, then a
                        // space and the lastname, then a space and the classroom.
                        String msg = "";
                        try {
                            msg += child.getString("prefix");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            msg += " " + child.getString("firstname");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            msg += " " + child.getString("lastname");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            msg += " " + child.getString("classroom");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The dialog shows only that text, and its Cancel button does nothing
                        // beyond closing it.
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ManageRegisterActivity.this, R.style.Theme_AppCompat_Light_Dialog);
                        builder.setMessage(msg).setPositiveButton("Manage", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Without a loaded semester there is nothing to manage.
                                if (mSemester == null) {
                                    Concordian.showToastRed(ManageRegisterActivity.this, "Please check your internet connection and try again later", null);
                                    return;
                                }

                                Intent intent = new Intent(ManageRegisterActivity.this, CheckYourActivityActivity.class);
                                intent.putExtra("color", getIntent().getStringExtra("color"));
                                intent.putExtra("semesterKey", getIntent().getStringExtra("semesterKey"));
                                intent.putExtra("semester", mSemester.toString());
                                intent.putExtra("admin", true);
                                intent.putExtra("module", module);
                                // showCost is false when the semester has no such key, or when its
                                // value is neither a boolean nor the string true or false.
                                intent.putExtra("showCost", getSafeJSONBool(mSemester, "showCost"));
                                // Uses student_code if present, otherwise studentCode, otherwise
                                // an empty string.
                                intent.putExtra("studentCode", (child.has("student_code")) ? child.optString("student_code") : (child.has("studentCode")) ? child.optString("studentCode") : "");
                                // These four reads share one try, so if studentKey is missing the
                                // later extras are not set either, and the activity still starts
                                // without them.
                                try {
                                    intent.putExtra("studentKey", child.getString("studentKey"));
                                    intent.putExtra("studentId", child.getString("studentId"));
                                    intent.putExtra("gradeLevel", child.getString("gradeLevel"));
                                    intent.putExtra("classroom", child.getString("classroom"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.create().show();
                    }
                });
            }
        });
        setTitle("Manage Register");
    }




    /**
     * Returns the key's boolean value, or false when the key is absent or cannot be read as a
     * boolean, so callers never have to handle JSONException.
     */
    private boolean getSafeJSONBool(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
