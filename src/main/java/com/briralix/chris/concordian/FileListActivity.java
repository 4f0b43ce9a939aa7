/*
 * Lists a student's folders or, when a folderId extra is given, the files in that folder, using
 * the studentCode extra for both. loadStudentFile picks the Concordian call by whether folderId is
 * empty and turns the returned JSON array into a FileListAdapter. Tapping a folder row starts
 * another instance of this screen with that folder's id, so each level is its own screen on the
 * back stack.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileListActivity extends AppCompatActivity {
    ListView listView;
    TextView backButton;
    /**
     * Empty means the top level of folders; it stays empty when the intent has no folderId extra.
     */
    String folderId = "";
    String studentCode;
    String studentName;
    FileListAdapter fileListAdapter;
    ProgressDialog mProgressDialog;
    TextView noDataTextView;
    TextView titleTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        listView = findViewById(R.id.optionListView);
        backButton = findViewById(R.id.cancelTextView);
        titleTextView = findViewById(R.id.textTitleView);
        noDataTextView = findViewById(R.id.nodata);
        noDataTextView.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        studentCode = getIntent().getStringExtra("studentCode");

        if(getIntent().hasExtra("folderId"))
            folderId = getIntent().getStringExtra("folderId");

        // The title follows the same empty-folderId test that loadStudentFile uses to choose its
        // request.
        if(folderId.length() == 0)
            titleTextView.setText("Folders");
        else
            titleTextView.setText("Files");

        loadStudentFile();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window when a request is
        // still running as the screen is destroyed.
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    void loadStudentFile() {
        mProgressDialog.show();
        if(folderId.length() == 0) {
            Concordian.getInstance().listFolder(studentCode, new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray jsonArray) {
                    // A result arriving after finish() is dropped, so the closing screen's dialog
                    // and views are left alone.
                    if (isFinishing()) return;
                    mProgressDialog.dismiss();
                    // A null array leaves the list blank without even the no-data label; an empty
                    // array shows the label.
                    if (jsonArray == null)
                        return;
                    if (jsonArray.length() == 0) {
                        noDataTextView.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Each element is added as it comes; an element that is not a JSON object
                    // becomes a null entry.
                    ArrayList resultList = new ArrayList();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        resultList.add(jsonObject);
                    }
                    fileListAdapter = new FileListAdapter(FileListActivity.this, resultList, FileListActivity.this);
                    listView.setAdapter(fileListAdapter);
                }
            });
        } else {
            // Same handling as the folder branch, but for the files inside folderId.
            Concordian.getInstance().listStudentFile(studentCode, folderId,new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray jsonArray) {
                    if (isFinishing()) return;
                    mProgressDialog.dismiss();
                    if(jsonArray == null)
                        return;
                    if(jsonArray.length() == 0) {
                        noDataTextView.setVisibility(View.VISIBLE);
                        return;
                    }
                    ArrayList resultList = new ArrayList();
                    for(int i=0;i<jsonArray.length();i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        resultList.add(jsonObject);
                    }
                    fileListAdapter = new FileListAdapter(FileListActivity.this, resultList,FileListActivity.this);
                    listView.setAdapter(fileListAdapter);
                }
            });
        }

    }
}
