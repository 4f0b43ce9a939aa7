/*
 * Lists the receivers of one message, chosen by the messageId intent extra, sorted by full name
 * and filtered by a search box. onCreate wires up the toolbar, spinner, swipe refresh and search
 * listener, then calls loadMessage, which posts the id to /getMessage. On success the receivers
 * are sorted, copied into arrayListFull and passed with messageId to a new
 * ManageEmergencyActivityAdapter. A swipe refresh repeats the load and replaces the adapter, and
 * search text reaches the adapter only once one exists.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briralix.chris.concordian._interface.CallbackListener;
import com.briralix.chris.concordian.connection.BaseDataLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageEmergencyActivity extends AppCompatActivity {

    private ListView mListView;
    String title, messageId;
    /**
     * Sorted receivers from the latest load; cleared at the start of each successful load and then
     * refilled.
     */
    ArrayList<JSONObject> arrayList = new ArrayList<>();
    /**
     * Replaced by a new copy on each load, and that copy is the list given to the adapter.
     */
    ArrayList<JSONObject> arrayListFull = new ArrayList<>();
    EditText searchEditText;
    protected BaseDataLoader loader;
    ProgressDialog mProgressDialog;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_emergency);

        mListView = findViewById(R.id.listView);
        searchEditText = findViewById(R.id.editText_search);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // One spinner is reused for every load, and a tap outside does not dismiss it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // messageId is sent as the id field of the getMessage request.
        title = getIntent().getStringExtra("title");
        messageId = getIntent().getStringExtra("messageId");

        setTitle(title);


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMessage();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before the first successful load there is no adapter, so typing is ignored.
                // After that, each change passes the whole current text rather than only the edit.
                if (mListView.getAdapter() == null) {
                    return;
                }
                ((ManageEmergencyActivityAdapter)mListView.getAdapter()).searchText(searchEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        loadMessage();
    }

    /**
     * Shows both the spinner and the refresh indicator, and both callbacks clear them.
     */
    private void loadMessage() {
        mProgressDialog.show();
        swipeRefreshLayout.setRefreshing(true);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", messageId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        loader = BaseDataLoader.init(this).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/getMessage",
                jsonObject, new CallbackListener() {
                    @Override
                    public void onSuccess(Object response) {
                        swipeRefreshLayout.setRefreshing(false);
                        mProgressDialog.dismiss();
                        arrayList.clear();

                        try{
                            JSONObject jsonObject = new JSONObject(response.toString());
                            JSONObject data = jsonObject.getJSONObject("data");
                            // Reads data.recievers using the key exactly as spelled. A missing key
                            // throws and is only logged, which leaves the old adapter in place
                            // while arrayList is already cleared.
                            JSONArray receivers = data.getJSONArray("recievers");

                            for(int i = 0; i < receivers.length(); i++){
                                arrayList.add(receivers.getJSONObject(i));
                            }

                            // Sorted by fullname ignoring case, and a missing fullname reads as
                            // empty and sorts first.
                            Collections.sort(arrayList, new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject jsonObject, JSONObject t1) {
                                    return jsonObject.optString("fullname").compareToIgnoreCase(t1.optString("fullname"));
                                }
                            });

                            arrayListFull = new ArrayList<>(arrayList);

                            // A new adapter is set on every load, and text still in the search box
                            // is applied only when it next changes.
                            mListView.setAdapter(new ManageEmergencyActivityAdapter(ManageEmergencyActivity.this,
                                    arrayListFull, messageId));
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        swipeRefreshLayout.setRefreshing(false);
                        mProgressDialog.dismiss();
                        Toast.makeText(ManageEmergencyActivity.this, message, Toast.LENGTH_LONG).show();
                    }
        });
    }


}
