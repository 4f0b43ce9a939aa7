/*
 * Shows a list of leave requests loaded from the server in one of three modes chosen by intent
 * extras: the user's own requests, an HR list filtered by isChecked=false, or an HR cancel list
 * for a staff code typed into a dialog. Both onResume and pull-to-refresh first call getToken for
 * the logged-in user and only then call reloadData, which picks the query for the mode and refills
 * requestLeaveList. The adapter reads that same list instance. Swiping a row deletes it on the
 * server and reloads. Tapping a row opens RequestLeaveFormActivity with the row's JSON. The code
 * field is shared: the dialog or loadBio fills it, later reloads reuse it, and the form receives
 * it.
 */
package com.briralix.chris.concordian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briralix.chris.concordian.entities.UserModel;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestLeaveListActivity extends AppCompatActivity {
    /**
     * Read from the intent in onCreate; when both flags are set, isHRCancel wins in reloadData and
     * in canSwipe, while the title and the create button react to either flag.
     */
    Boolean isHR = false;
    RecyclerView mainRecyclerView;
    RequestLeaveAdapter requestLeaveAdapter;
    /**
     * Owned by this activity and handed to the adapter; reloads clear and refill this same
     * instance, so the adapter's reference never goes stale.
     */
    ArrayList<JSONObject> requestLeaveList = new ArrayList<>();

    TextView createTextView;
    SwipeRefreshLayout swiperefresh;
    TextView nodata;
                /**
                 * True when HR opened the screen to cancel requests; every row can then be swiped
                 * and the list is filtered by a typed staff code.
                 */
                Boolean isHRCancel = false;
                    /**
                     * Staff code used as the list filter; empty means not yet known. It is filled
                     * by the "Enter Staff Code" dialog in cancel mode or by loadBio in own-request
                     * mode, then passed to the form.
                     */
                    String code = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_leave_list);
        mainRecyclerView = findViewById(R.id.mainRecyclerView);
        createTextView = findViewById(R.id.createTextView);
        swiperefresh = findViewById(R.id.swiperefresh);
        nodata = findViewById(R.id.nodata);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        isHR = getIntent().getBooleanExtra("isHR", false);
        isHRCancel = getIntent().getBooleanExtra("isHRCancel", false);
        mainRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Only the own-request mode may create new requests, so the create link shows only when
        // neither HR flag is set.
        if (isHR == false && isHRCancel == false) {
            setTitle("Request Leave");
            createTextView.setVisibility(View.VISIBLE);
        } else {
            setTitle("Manage Request Leave");
            createTextView.setVisibility(View.GONE);
        }
        // One progress dialog serves every network call here, so it must exist before the refresh
        // listener, the swipe callback and onResume can show it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the swipe spinner at once because the modal progress dialog takes over
                // while the token refresh runs.
                swiperefresh.setRefreshing(false);
                mProgressDialog.show();

                UserModel loggedInUser = Concordian.getInstance().getCurrentUserObject();
                if (loggedInUser == null) {
                    mProgressDialog.dismiss();
                    Concordian.showToastRed(RequestLeaveListActivity.this, "No user, please re-login again", null);
                    return;
                }
                // The token is refreshed before each reload, as in onResume, so the list requests
                // run with a current token.
                Concordian.getInstance().getToken(loggedInUser.getId(), new Concordian.UserModelCallback() {
                    @Override
                    public void done(UserModel object) {
                        mProgressDialog.dismiss();
                        reloadData();
                    }

                    @Override
                    public void error(String message) {
                        mProgressDialog.dismiss();
                        // getActivity() is used because inside this anonymous callback "this" is
                        // the callback, not the activity.
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                });

            }
        });
        createTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code may still be empty here if loadBio has not answered yet.
                Intent intent = new Intent(RequestLeaveListActivity.this, RequestLeaveFormActivity.class);
                intent.putExtra("isHR", isHR);
                intent.putExtra("code", code);
                startActivity(intent);
            }
        });
        requestLeaveAdapter = new RequestLeaveAdapter(this, requestLeaveList, new RequestLeaveAdapter.ItemClickListener() {
            @Override
            public void itemClicked(int position, JSONObject object) {
                Intent intent = new Intent(RequestLeaveListActivity.this, RequestLeaveFormActivity.class);
                intent.putExtra("isHR", isHR);
                intent.putExtra("code", code);
                // The form gets the whole tapped row as a JSON string, along with the mode flag
                // and the staff code.
                intent.putExtra("requestLeave", object.toString());

                startActivity(intent);
            }
        });
        mainRecyclerView.setAdapter(requestLeaveAdapter);

        enableSwipeToDeleteAndUndo();

    }

    /**
     * The CanSwipeListener decides per row: an index past the list end returns false; in cancel
     * mode every row may be swiped; otherwise only rows whose isChecked is false or missing,
     * because optBoolean returns false for a missing key.
     */
    private void enableSwipeToDeleteAndUndo() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this, new SwipeToDeleteCallback.CanSwipeListener() {
            @Override
            public boolean canSwipe(int index) {
                if (index < requestLeaveList.size()) {
                    JSONObject object = requestLeaveList.get(index);
                    if (isHRCancel == true) {
                        return true;
                    }
                        return !object.optBoolean("isChecked");

                }
                return false;
            }
        }) {


            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                // The adapter position indexes requestLeaveList directly, since the adapter shows
                // that same list in order.
                final int position = viewHolder.getBindingAdapterPosition();


                // The row is not removed locally; it only leaves the list when reloadData replaces
                // the contents with the server's answer.
                JSONObject object = requestLeaveList.get(position);



                    final RequestParams params = new RequestParams();
                    // The server is sent only the request's id; an object without "id" sends an
                    // empty string, because optString returns "" for a missing key.
                    params.put("id", object.optString("id"));

                    mProgressDialog.show();
                    Concordian.getInstance().deleteRequestLeave(params, new Concordian.JSONObjectCallback() {
                        @Override
                        public void done(JSONObject object) {
                            // Callbacks can arrive after the activity is closing, so the dialog
                            // and list are left alone then.
                            if (isFinishing()) return;
                            mProgressDialog.dismiss();


                            reloadData();
                        }

                        @Override
                        public void error(String message) {
                            if (isFinishing()) return;
                            mProgressDialog.dismiss();
                            Toast.makeText(RequestLeaveListActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });

            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(mainRecyclerView);


    }

    /**
     * Runs on first display and on each return, for example from the form, so edits made there
     * show up. A missing user stops here with the spinner dismissed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mProgressDialog.show();
        UserModel loggedInUser =  Concordian.getInstance().getCurrentUserObject();
        if (loggedInUser == null) {
            mProgressDialog.dismiss();
            Concordian.showToastRed(this, "No user, please re-login again", null);
            return;
        } else {
            Concordian.getInstance().getToken(loggedInUser.getId(), new Concordian.UserModelCallback() {
                @Override
                public void done(UserModel object) {
                    mProgressDialog.dismiss();
                    reloadData();

                }

                @Override
                public void error(String message) {
                    mProgressDialog.dismiss();
                    Toast.makeText(getActivity() , message, Toast.LENGTH_LONG).show();
                    }


            });

        }

    }

    /**
     * Picks the request by mode: cancel mode needs a staff code first, HR mode asks for
     * isChecked=false, and own mode resolves the code through loadBio. Every success path replaces
     * requestLeaveList in place.
     */
    void reloadData() {
        UserModel loggedInUser =  Concordian.getInstance().getCurrentUserObject();
        if (loggedInUser == null) {
            Concordian.showToastRed(this, "No user, please re-login again", null);
            return;
        } else {
            if (isHRCancel == true) {
                // With no code yet, this asks for one and returns. OK stores the text and calls
                // reloadData again, so an empty entry simply brings the dialog back; Cancel leaves
                // the list and the code unchanged.
                if (code.length() == 0) {
                    final EditText codeEditText = new EditText(this);
                    codeEditText.setTextColor(getResources().getColor(R.color.black));
                    AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                            .setTitle("Enter Staff Code")
                            .setMessage("")
                            .setCancelable(false)
                            .setView(codeEditText)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    code = String.valueOf(codeEditText.getText());
                                    reloadData();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                    return;
                }
                RequestParams params = new RequestParams();
                params.put("code", code);

                mProgressDialog.show();
                Concordian.getInstance().listRequestLeave(params, new Concordian.JSONArrayWithErrorCallback() {
                    @Override
                    public void done(JSONArray array) {
                        if (isFinishing()) return ;
                        mProgressDialog.dismiss();

                        // A null array leaves the current list as it is; the dialog has already
                        // been dismissed.
                        if (array == null) return;
                        // An empty result clears the rows and shows the "no data" view rather than
                        // keeping stale entries.
                        if (array.length() == 0) {
                            nodata.setVisibility(View.VISIBLE);
                            requestLeaveList.clear();
                            requestLeaveAdapter.notifyDataSetChanged();
                        } else {
                            requestLeaveList.clear();
                            nodata.setVisibility(View.GONE);

                            for (int i =0; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);
                                requestLeaveList.add(object);
                            }
                            // This assigns the same list the adapter was built with, so the notify
                            // call below is what actually refreshes the rows.
                            requestLeaveAdapter.mResult = requestLeaveList;
                            requestLeaveAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void error(String message) {
                        mProgressDialog.dismiss();
                        if (isFinishing()) return;
                        Concordian.showToastRed(RequestLeaveListActivity.this, message, null);
                    }
                });
            } else if (isHR == true) {
                // HR mode sends no code, only isChecked=false, so the server decides which
                // requests match.
                RequestParams params = new RequestParams();
                params.put("isChecked", false);

                mProgressDialog.show();
                Concordian.getInstance().listRequestLeave(params, new Concordian.JSONArrayWithErrorCallback() {
                    @Override
                    public void done(JSONArray array) {
                        if (isFinishing()) return ;
                        mProgressDialog.dismiss();

                        if (array == null) return;
                        if (array.length() == 0) {
                            nodata.setVisibility(View.VISIBLE);
                            requestLeaveList.clear();
                            requestLeaveAdapter.notifyDataSetChanged();
                        } else {
                            requestLeaveList.clear();
                            nodata.setVisibility(View.GONE);

                            for (int i =0; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);
                                requestLeaveList.add(object);
                            }
                            requestLeaveAdapter.mResult = requestLeaveList;
                            requestLeaveAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void error(String message) {
                        mProgressDialog.dismiss();
                        if (isFinishing()) return;
                        Concordian.showToastRed(RequestLeaveListActivity.this, message, null);
                    }
                });
            } else {
                // Own-request mode. The new message stays on the shared dialog for later calls
                // too, since nothing sets it back.
                mProgressDialog.setMessage("Please wait while we load the page");
                mProgressDialog.show();
                // A code kept from an earlier load lists requests right away; loadBio below still
                // runs afterwards.
                if (code.length() > 0) {

                    RequestParams params = new RequestParams();
                    params.put("code", code);

                    mProgressDialog.show();
                    Concordian.getInstance().listRequestLeave(params, new Concordian.JSONArrayWithErrorCallback() {
                        @Override
                        public void done(JSONArray array) {
                            if (isFinishing()) return ;
                            mProgressDialog.dismiss();

                            if (array == null) return;
                            if (array.length() == 0) {
                                nodata.setVisibility(View.VISIBLE);
                                requestLeaveList.clear();
                                requestLeaveAdapter.notifyDataSetChanged();
                            } else {
                                requestLeaveList.clear();
                                nodata.setVisibility(View.GONE);

                                for (int i =0; i < array.length(); i++) {
                                    JSONObject object = array.optJSONObject(i);
                                    requestLeaveList.add(object);
                                }
                                requestLeaveAdapter.mResult = requestLeaveList;
                                requestLeaveAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void error(String message) {
                            mProgressDialog.dismiss();
                            if (isFinishing()) return;
                            Concordian.showToastRed(RequestLeaveListActivity.this, message, null);
                        }
                    });
                }
                // loadBio fetches the user's record; its "code" becomes the filter and is stored
                // in the field for the form and later reloads.
                Concordian.getInstance().loadBio(loggedInUser.getId(), new Concordian.JSONObjectCallback() {
                    @Override
                    public void done(JSONObject object) {
                        if (isFinishing()) return;
                        // Only the key's presence is checked, so a present but empty code is still
                        // stored and sent.
                        if (object.has("code") ) {
                            RequestParams params = new RequestParams();
                            code = object.optString("code");
                            params.put("code", code);

                            mProgressDialog.show();
                            Concordian.getInstance().listRequestLeave(params, new Concordian.JSONArrayWithErrorCallback() {
                                @Override
                                public void done(JSONArray array) {
                                    if (isFinishing()) return ;
                                    mProgressDialog.dismiss();

                                    if (array == null) return;
                                    if (array.length() == 0) {
                                        nodata.setVisibility(View.VISIBLE);
                                        requestLeaveList.clear();
                                        requestLeaveAdapter.notifyDataSetChanged();
                                    } else {
                                        requestLeaveList.clear();
                                        nodata.setVisibility(View.GONE);

                                        for (int i =0; i < array.length(); i++) {
                                            JSONObject object = array.optJSONObject(i);
                                            requestLeaveList.add(object);
                                        }
                                        requestLeaveAdapter.mResult = requestLeaveList;
                                        requestLeaveAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void error(String message) {
                                    mProgressDialog.dismiss();
                                    if (isFinishing()) return;
                                    Concordian.showToastRed(RequestLeaveListActivity.this, message, null);
                                }
                            });
                        } else {
                            // With no code on the record the list cannot be filtered, so the user
                            // is told to have an admin set it up.
                            if (isFinishing()) return;
                            mProgressDialog.dismiss();
                            Concordian.showToastRed(RequestLeaveListActivity.this, "Please contact admin setup id", null);
                        }
                    }

                    @Override
                    public void error(String message) {
                        mProgressDialog.dismiss();
                        if (isFinishing()) return;
                        Concordian.showToastRed(RequestLeaveListActivity.this, message, null);
                    }
                });
            }
        }
    }

    ProgressDialog mProgressDialog;

    /**
     * Gives anonymous callbacks a way to reach the activity as a Context.
     */
    public RequestLeaveListActivity getActivity() {
        return this;
    }


}
