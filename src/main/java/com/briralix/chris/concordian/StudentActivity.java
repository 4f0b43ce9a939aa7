/*
 * Lists the current user's children and opens a billing, drive, spending or schedule screen for
 * the child that is tapped. Boolean intent flags choose the target, with billing as the default.
 * The color extra sets the toolbar, status bar and spinner colors and is passed on to the next
 * screen. An optional menuItem JSON extra narrows the list to children whose grade matches the
 * menu's flags. onCreate requests a token for the logged-in user and loads the list;
 * reloadStudentData fetches the children and puts either the filtered or the full list into
 * StudentAdapter. A null mProgressDialog marks the no-user state, in which loads are skipped.
 */
package com.briralix.chris.concordian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.entities.UserModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentActivity extends AppCompatActivity {

    /**
     * Kept so anonymous listeners can pass the activity as a Context without qualifying this.
     */
    StudentActivity mActivity;
    JSONArray mArrayList;
    ListView mListView;
    StudentAdapter mStudentAdapter;
    Toolbar toolbar;
    ProgressDialog mProgressDialog;
    JSONObject menuItem;

    /**
     * Checked in the order billing, drive, spending, then schedule, both for the title and for the
     * row tap, so the first true flag wins.
     */
    boolean isNavToBilling = true;
    boolean isNavToDrive = false;
    boolean isNavToSpending = false;

    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student);

        mActivity = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mListView = (ListView) findViewById(R.id.listView);
        mArrayList = new JSONArray();

        // Billing defaults to true, so the drive and spending flags only take effect when the
        // caller sets isNavToBilling to false.
        isNavToBilling = getIntent().getBooleanExtra("isNavToBilling",true);
        isNavToDrive = getIntent().getBooleanExtra("isNavToDrive",false);
        isNavToSpending = getIntent().getBooleanExtra("isNavToSpending",false);

        if (isNavToBilling){
            toolbar.setTitle("Click to see billing");
        }
        else if (isNavToDrive){
            toolbar.setTitle("Click to see drive");
        }
        else if (isNavToSpending){
            toolbar.setTitle("Click to see spending");
        }
        else {
            toolbar.setTitle("Click to see schedule");
        }

        // If the extra is malformed, the exception is printed and menuItem stays null, so the list
        // is shown unfiltered.
        try {
            if (getIntent().hasExtra("menuItem")) menuItem = new JSONObject(getIntent().getStringExtra("menuItem"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every target receives the color and studentCode. Billing also gets iedusysId as
        // student_id plus the isNewAPI flag, while the other screens get the nickname as
        // studentName.
        mStudentAdapter = new StudentAdapter(this, mArrayList, new StudentAdapter.SelectRowHandler() {
            @Override
            public void onSelected(JSONObject object) {

                if (isNavToBilling){
                    Intent intent = new Intent(mActivity, BillingActivity.class);

                    String iedusysId = object.optString("iedusysId");

                    intent.putExtra("color",getIntent().getStringExtra("color"));
                    intent.putExtra("student_id",iedusysId);
                    intent.putExtra("studentCode",object.optString("studentCode"));
                    intent.putExtra("isNewAPI",getIntent().getBooleanExtra("isNewAPI",false));

                    mActivity.startActivity(intent);

                }
                else if (isNavToDrive){
                    Intent intent = new Intent(mActivity, FileListActivity.class);
                    intent.putExtra("color",getIntent().getStringExtra("color"));
                    intent.putExtra("studentName",object.optString("nickname"));
                    intent.putExtra("studentCode",object.optString("studentCode"));
                    mActivity.startActivity(intent);
                }
                else if (isNavToSpending){
                    Intent intent = new Intent(mActivity, SpendingMainActivity.class);
                    intent.putExtra("color",getIntent().getStringExtra("color"));
                    intent.putExtra("studentName",object.optString("nickname"));
                    intent.putExtra("studentCode",object.optString("studentCode"));
                    mActivity.startActivity(intent);
                }
                else{
                    Intent intent = new Intent(mActivity,ScheduleActivity.class);
                    intent.putExtra("color",getIntent().getStringExtra("color"));
                    intent.putExtra("studentName",object.optString("nickname"));
                    intent.putExtra("studentCode",object.optString("studentCode"));
                    mActivity.startActivity(intent);
                }
            }
        });
        mListView.setAdapter(mStudentAdapter);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadStudentData(false);
            }
        });

        // The color extra must be a string that Color.parseColor accepts, such as #RRGGBB. The
        // same value is parsed for the spinner, the toolbar and the status bar.
        swipeContainer.setColorSchemeColors(Color.parseColor(getIntent().getStringExtra("color")));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getIntent().getStringExtra("color"))));

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // color.
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(Concordian.darkerColor(Color.parseColor(getIntent().getStringExtra("color"))));

        UserModel userModel = Concordian.getInstance().getCurrentUserObject();
        // Without a logged-in user the screen shows an alert and stops. mProgressDialog is never
        // created in that case, and a refresh then loads nothing.
        if (userModel == null) {
            new AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle("Cannot load student data")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        // Created only when a user is logged in. reloadStudentData treats a null dialog as the
        // signal to stop the refresh spinner and load nothing.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        if (isFinishing()) return;

        mProgressDialog.show();

        // Requests a token for the user and loads the list again when it succeeds. Both callbacks
        // move to the UI thread before touching the dialog or the list.
        Concordian.getInstance().getToken(userModel.getId(), new Concordian.UserModelCallback() {
            @Override
            public void done(UserModel user) {

                if (isFinishing()) return;

                runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressDialog.hide();

                        // reload student data
                        reloadStudentData(false);
                    }
                });
            }

            @Override
            public void error(String err) {

                if (isFinishing()) return;

                runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressDialog.hide();
                        Toast.makeText(mActivity, err, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // The list also loads right away without waiting for the token, so after a successful
        // token request it loads twice.
        reloadStudentData(false);

    }

    /**
     * The flag is passed through to the children request; every call in this class passes false.
     */
    public void reloadStudentData(boolean isNewAPI){
        if (isFinishing()) return;
        if (mProgressDialog == null) {
            swipeContainer.setRefreshing(false);
            return;
        }

        mProgressDialog.show();

        Concordian.getInstance().newListChildrenForUserId(null, isNewAPI, new Concordian.JSONArrayCallback() {
            @Override
            public void done(JSONArray result) {

                // A response that arrives after the screen starts closing is dropped without
                // touching any views.
                if (isFinishing()) return;

                mProgressDialog.hide();
                swipeContainer.setRefreshing(false);

                if (result != null){
                    // check navigate item category
                    if (menuItem != null){

                        JSONArray filteredList = new JSONArray();
                        for (int i=0;i<result.length();i++){

                            for (int a=0;a<MenuObject.CELL_KEYS.length;a++) {

                                String keyName = MenuObject.CELL_KEYS[a];

                                try {
                                    // optBoolean short-circuits the check, so getBoolean runs only
                                    // when the key flag is false. When forStudent is missing, it
                                    // throws; the exception is caught and that index adds nothing.
                                    if (menuItem.optBoolean(keyName,false) || menuItem.getBoolean("forStudent")){

                                        String gradeLevel = "";

                                        if (result.optJSONObject(i).has("Grade level"))
                                            gradeLevel = result.optJSONObject(i).getString("Grade level");
                                        else if (result.optJSONObject(i).has("gradeLevel"))
                                            gradeLevel = result.optJSONObject(i).getString("gradeLevel");

                                        if (MenuObject.CELL_LONG[a].toLowerCase().equals(gradeLevel.toLowerCase())){
                                            filteredList.put(result.optJSONObject(i));
                                        }

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }

                        // Replaces the adapter's data with only the matches, which can be an empty
                        // list.
                        mStudentAdapter.updateResults(filteredList);

                    }
                    else mStudentAdapter.updateResults(result);
                }
                else{

                    // A null result means the request failed, so the previous list is left in
                    // place and an alert is shown.
                    new AlertDialog.Builder(mActivity)
                            .setTitle("Something wrong!")
                            .setMessage("Retrieve data failed")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
            }
        });
    }
}
