/*
 * Lets the user pick one string from a list chosen by the OPTION_TYPE extra, and returns it to the
 * caller. Degree and Gender use fixed lists built in place. Religion, Language, Country and
 * Nationality are fetched from the Concordian singleton while a spinner shows, with one field read
 * from each entry. The adapter is built only once the list is full; after that the search field
 * filters it, and a tap returns RESULT_OK with "RESULT" and "OPTION_TYPE", while the back control
 * returns RESULT_CANCELED.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class OptionActivity extends AppCompatActivity {

    ListView listView;
    /**
     * Raw option strings handed to the adapter. The adapter filters this same list in place and
     * copies the full set once at construction, so each branch fills it completely before building
     * the adapter.
     */
    ArrayList optionData;

    /**
     * Read from the launching intent; picks the title and the data source, and is sent back in the
     * result intent with the chosen value.
     */
    OPTION_TYPE option_type;
    /**
     * Null until a list is ready; in the remote branches it is assigned inside the callback, so
     * listeners must allow for null.
     */
    OptionAdapter optionAdapter;
    TextView backButton;
    /**
     * Shown only while a remote list is loading and dismissed in each callback.
     */
    ProgressDialog mProgressDialog;
    EditText searchEditText;
    TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);
        listView = (ListView) findViewById(R.id.optionListView);
        backButton = (TextView) findViewById(R.id.cancelTextView);
        searchEditText=(EditText) findViewById(R.id.editSearchText);
        titleTextView=(TextView) findViewById(R.id.textTitleView);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel carries an empty intent, so the caller gets no "RESULT" extra.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // the adapter is missing until the list has loaded
                if (optionAdapter == null) {
                    return;
                }
                // Case-insensitive substring filter in the adapter; an empty string restores the
                // full list.
                optionAdapter.searchText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is the index in the filtered list. For example, with Degree and the
                // search "ma" only "Master" is left, so position 0 returns "Master", not
                // "Associate".
                String result = (String)optionAdapter.getItem(position);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("RESULT", result);
                // The type is returned so one caller can tell which of its fields the value
                // belongs to, for example Language1 versus Language2.
                resultIntent.putExtra("OPTION_TYPE", option_type);

                setResult(RESULT_OK, resultIntent);

                finish();
            }
        });
        optionData = new ArrayList();

        // Indeterminate spinner that an outside touch cannot dismiss.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // If the extra is missing or matches no branch, nothing is added, the adapter stays null
        // and the screen shows an empty list.
        option_type=(OPTION_TYPE)getIntent().getSerializableExtra("OPTION_TYPE");

        // Fixed lists need no network call, so the adapter is set at once.
        if(option_type == OPTION_TYPE.Degree)
        {
            titleTextView.setText("Degree");
            optionData.add("Associate");
            optionData.add("Bachelor");
            optionData.add("Master");
            optionData.add("Doctoral");
            optionData.add("Other");
            optionAdapter=new OptionAdapter(this, optionData);
            listView.setAdapter(optionAdapter);
        }
        else if(option_type == OPTION_TYPE.Gender)
        {
            titleTextView.setText("Gender");
            optionData.add("Male");
            optionData.add("Female");
            optionAdapter=new OptionAdapter(this, optionData);
            listView.setAdapter(optionAdapter);
        }
        else if(option_type == OPTION_TYPE.Religion)
        {
            titleTextView.setText("Religion");
            // Shown before the request starts; the callback dismisses it on every path, including
            // a null result.
            mProgressDialog.show();
            Concordian.getInstance().listReligion(new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray result) {
                    mProgressDialog.dismiss();
                    // On a null result the list stays empty and the adapter stays null, so search
                    // input is ignored.
                    if(result==null)
                    {
                        return;
                    }
                    for(int i=0;i<result.length();i++)
                    {
                        try {
                            // Religion entries are plain strings; an entry that is not a string is
                            // logged and skipped, and the rest are still added.
                            optionData.add(result.getString(i));
                        }catch(JSONException e){e.printStackTrace();}
                    }
                    optionAdapter=new OptionAdapter(OptionActivity.this, optionData);
                    listView.setAdapter(optionAdapter);
                }
            });
        }
        else if(option_type == OPTION_TYPE.Language1 || option_type == OPTION_TYPE.Language2)
        {
            titleTextView.setText("Language");
            mProgressDialog.show();
            Concordian.getInstance().listLanguage(new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray result) {
                    mProgressDialog.dismiss();
                    if(result==null)
                    {
                        return;
                    }
                    for(int i=0;i<result.length();i++)
                    {
                        try {
                            // Language entries are objects, and only their "name" field is shown.
                            optionData.add(result.getJSONObject(i).getString("name"));
                        }catch(JSONException e){e.printStackTrace();}
                    }
                    optionAdapter=new OptionAdapter(OptionActivity.this, optionData);
                    listView.setAdapter(optionAdapter);
                }
            });
        }
        else if(option_type == OPTION_TYPE.OfficeCountry || option_type == OPTION_TYPE.HomeCountry)
        {
            titleTextView.setText("Country");
            mProgressDialog.show();
            // Country uses the nationality list, but reads a different field than the Nationality
            // branch below.
            Concordian.getInstance().listNationality(new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray result) {
                    mProgressDialog.dismiss();
                    if(result==null)
                    {
                        return;
                    }
                    for(int i=0;i<result.length();i++)
                    {
                        try {
                            // The "en_short_name" field holds the country name; entries without it
                            // are skipped.
                            optionData.add(result.getJSONObject(i).getString("en_short_name"));
                        }catch(JSONException e){e.printStackTrace();}
                    }
                    optionAdapter=new OptionAdapter(OptionActivity.this, optionData);
                    listView.setAdapter(optionAdapter);
                }
            });
        }
        else if(option_type == OPTION_TYPE.Nationality1 || option_type == OPTION_TYPE.Nationality2) {
            titleTextView.setText("Nationality");
            mProgressDialog.show();
            Concordian.getInstance().listNationality(new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray result) {
                    mProgressDialog.dismiss();
                    if(result==null)
                    {
                        return;
                    }
                    for(int i=0;i<result.length();i++)
                    {
                        try {
                            // The same list as Country, but this reads each entry's "nationality"
                            // field.
                            optionData.add(result.getJSONObject(i).getString("nationality"));
                        }catch(JSONException e){e.printStackTrace();}
                    }
                    optionAdapter=new OptionAdapter(OptionActivity.this, optionData);
                    listView.setAdapter(optionAdapter);
                }
            });
        }
    }
}
