/*
 * Shows a student's invoices or receipts in a filterable list. A year and semester filter and an
 * invoice/receipt tab pick what the list shows. On start, or on pull-to-refresh with no filter
 * set, the activity fetches the year list and selects the first year. Selecting a year or semester
 * reloads whichever tab is active. Each load clears the shared adapter, fetches from the new or
 * the old backend (chosen by an intent flag), and fills the adapter's array. With the new backend,
 * fields are first renamed and formatted to the keys the row view reads. The activity field
 * isSelectInvoice records the active tab, and callbacks check it to drop results for a tab the
 * user has left.
 */
package com.briralix.chris.concordian;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The year and semester fields start empty, and reloadSemester treats that empty pair as "nothing
 * selected yet". The list calls receive them as they stand, so an empty semester is what the "All"
 * choice sends.
 */
public class BillingActivity extends AppCompatActivity {
    LinearLayout titleLayout;
    TextView semesterTextView, invoiceTextView,receiptTextView,titleTextView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Two separate identifiers: student_id goes to the old backend calls and studentCode to the
     * new ones.
     */
    String student_id = "",studentCode = "";
    /**
     * The raw year/semester list from the last successful listYear call. The two picker dialogs
     * read their choices from it, so both show no entries (apart from "All") until it has loaded.
     */
    JSONArray semesters = new JSONArray();
    String year = "", semester = "";
    ListView listView;
    /**
     * Marks the active tab: true for invoices, false for receipts. The two reload methods set it,
     * and their callbacks compare against it to drop a response once the user has switched tabs.
     */
    Boolean isSelectInvoice = true;
    BillingAdapter billingAdapter;
    /**
     * The last raw array returned by a list call. With the new backend, its items are changed in
     * place while being copied into the adapter's array, so both arrays hold the same objects.
     */
    JSONArray results = new JSONArray();
    ProgressDialog mProgressDialog;
    /**
     * When true, requests go to the new backend keyed by studentCode, items are reshaped to the
     * row keys, and rows show an email button. When false, requests go to the older calls keyed by
     * student_id and carry the force-refresh flag.
     */
    Boolean isNewAPI = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        student_id = getIntent().getStringExtra("student_id");
        studentCode = getIntent().getStringExtra("studentCode");
        // Defaults to false, so an intent without this extra uses the old backend.
        isNewAPI = getIntent().getBooleanExtra("isNewAPI",false);
        initUI();

        // Starts loading before the adapter below is assigned. reloadInvoice and reloadReceipt
        // write billingAdapter.mResult, so neither may run before the adapter is set.
        reloadSemester(false);

        // The adapter gets the initial results array and tab flag, but each later load replaces
        // its mResult and mIsInvoice directly instead of building a new adapter.
        billingAdapter = new BillingAdapter(BillingActivity.this, results,isSelectInvoice,isNewAPI);
        listView.setAdapter(billingAdapter);
    }

    void initUI() {
        invoiceTextView = findViewById(R.id.invoicetextView);
        receiptTextView = findViewById(R.id.receiptTextView);
        titleLayout = findViewById(R.id.titleLayout);
        listView = findViewById(R.id.listView);
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        titleTextView = findViewById(R.id.titleTextView);
        semesterTextView = findViewById(R.id.semesterTextView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull with a year or semester already chosen only reloads the current
                        // tab and passes the force flag. With neither chosen, it fetches the year
                        // list again.
                        reloadSemester(true);
                    }
                });
        titleTextView.setText("Billing");

        // This dialog is shown only while the year list loads. The adapter keeps its own dialog
        // for the email flow.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        invoiceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadInvoice(false);

            }
        });
        receiptTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadReceipt(false);
            }
        });
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects distinct years in the order they first appear. For entries with years
                // a, a, b, the dialog lists a then b. The chosen index maps straight back into
                // this list.
                ArrayList<String> arrayList = new ArrayList<>();
                for (int i = 0; i < semesters.length(); i++) {
                    JSONObject jsonObject = semesters.optJSONObject(i);

                    if (!arrayList.contains(jsonObject.optString("year"))) {
                        arrayList.add(jsonObject.optString("year"));
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BillingActivity.this,R.style.DialogTheme)
                        .setTitle("Select Semester")
                        .setItems(arrayList.toArray(new CharSequence[arrayList.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setSelectYear(arrayList.get(i));
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                builder.create().show();
            }
        });
        semesterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> arrayList = new ArrayList<>();
                // "All" is always the first choice. setSelectSemester turns it into an empty
                // semester, which removes the semester filter from the next request.
                arrayList.add("All");
                for (int i = 0; i < semesters.length(); i++) {
                    JSONObject jsonObject = semesters.optJSONObject(i);

                    // Semester values are deduplicated across all years. Entries with semesters 1,
                    // 2, 1, 2 give All, 1, 2, whatever year is selected.
                    if (!arrayList.contains(jsonObject.optString("semester"))) {
                        arrayList.add(jsonObject.optString("semester"));
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BillingActivity.this,R.style.DialogTheme)
                        .setTitle("Select Semester")
                        .setItems(arrayList.toArray(new CharSequence[arrayList.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setSelectSemester(arrayList.get(i));
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                builder.create().show();
            }
        });
    }

    void setSelectSemester(String selectedSemester) {
        // Matches "All" case-insensitively. For that choice the label reads just "Semester " with
        // nothing after it.
        if (selectedSemester.equalsIgnoreCase("All")) semester = "";
        else semester = selectedSemester;
        semesterTextView.setText("Semester " + semester);
        // Reloads the tab that is showing, keeping the user on invoices or receipts after a filter
        // change.
        if (isSelectInvoice) reloadInvoice(false);
        else reloadReceipt(false);
    }

    /**
     * Stores the year and reloads the active tab, leaving the semester filter as it was.
     */
    void setSelectYear(String year) {
        this.year = year;
        titleTextView.setText("Year " + this.year);
        if (isSelectInvoice) reloadInvoice(false);
            else reloadReceipt(false);
    }


    void reloadSemester(boolean isForceRefresh) {
        // Once either filter holds a value, the year list is not fetched again. The active tab is
        // reloaded with the given force flag instead.
        if (this.year.length() > 0 || this.semester.length() > 0) {
            if (isSelectInvoice) reloadInvoice(isForceRefresh);
            else reloadReceipt(isForceRefresh);
            return;
        }

        mProgressDialog.show();
        Concordian.getInstance().listYear(new Concordian.JSONArrayCallback() {
            @Override
            public void done(JSONArray listSemester) {
                // The activity may be closing by the time the response arrives. Returning early
                // avoids touching its views and dialogs then.
                if (isFinishing()) return;
                // Clears the refresh spinner on every outcome, including the pull-to-refresh path
                // that got here.
                swipeRefreshLayout.setRefreshing(false);
                mProgressDialog.dismiss();
                if (listSemester != null) {
                    semesters = listSemester;
                    // With both filters set, or an empty list, the user is told nothing is
                    // available. Otherwise the first entry's year is selected, which in turn loads
                    // the active tab.
                    if ((year.length() != 0 && semester.length() != 0) || semesters.length() <= 0) {
                        Toast.makeText(BillingActivity.this, "No semesters available, please check back later", Toast.LENGTH_LONG).show();
                    } else {
                        setSelectYear(semesters.optJSONObject(0).optString("year"));
                    }
                } else {
                    // A null array is taken as a failed request, kept apart from an empty one.
                    Toast.makeText(BillingActivity.this, "Cannot load semester", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Switches the UI to the invoice tab and loads invoices for the current year and semester. The
     * list is cleared at once, so stale rows from the other tab never show while waiting.
     */
    void reloadInvoice(boolean isForceRefresh) {
        invoiceTextView.setBackground(getResources().getDrawable(R.drawable.underline_bg));
        receiptTextView.setBackground(null);
        // Set before the request so its callback, and any older receipt callback, can tell which
        // tab is current.
        isSelectInvoice = true;
        billingAdapter.mResult = new JSONArray();
        billingAdapter.notifyDataSetChanged();

        swipeRefreshLayout.setRefreshing(true);
        // The new backend ignores isForceRefresh, and only the old call receives it.
        if (isNewAPI) {
            Concordian.getInstance().listInvoice(this.studentCode, this.year, this.semester, new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray listInvoice) {
                    // A receipt load started after this request flips the flag, and this response
                    // is then discarded.
                    if (!isSelectInvoice) return;
                    swipeRefreshLayout.setRefreshing(false);
                    if (listInvoice != null) {
                        results = listInvoice;
                        // An empty array leaves the cleared list in place and shows a toast
                        // instead.
                        if (results.length() > 0) {
                            JSONArray newArr = new JSONArray();
                            for(int i=0;i<results.length();i++) {
                                JSONObject itemObj = results.optJSONObject(i);
                                try {

                                    // Renames new-backend fields to the keys getView reads: no
                                    // becomes invoice_no and studentName becomes student_name.
                                    itemObj.put("invoice_no",itemObj.optString("no"));
                                    itemObj.put("student_name",itemObj.optString("studentName"));
                                    // Turns the numeric amount into a display string with grouping
                                    // and two decimals, so 1234.5 becomes "1,234.50". The row
                                    // prints the string as given.
                                    itemObj.put("total",moneyFormat.format(itemObj.optDouble("total")));
                                    itemObj.put("outstanding",moneyFormat.format(itemObj.optDouble("outstanding")));
                                    if (itemObj.has("link")) {
                                        itemObj.put("link",itemObj.optString("link"));
                                    } else {
                                        // No link supplied: build one for the print endpoint
                                        itemObj.put("link","https://print-service.example/printInvoice?id="+itemObj.optString("no") +"&key="+itemObj.optLong("createdTime"));
                                    }
                                    // Items are edited in place and then added to a fresh array.
                                    // An item whose put fails is logged and left out of the list.
                                    newArr.put(itemObj);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            billingAdapter.mResult = newArr;
                            // The adapter's tab flag is set only when data arrives, so rows are
                            // laid out for the tab that produced them.
                            billingAdapter.mIsInvoice = isSelectInvoice;
                            billingAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(BillingActivity.this, "No invoices available, please check back later", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(BillingActivity.this, "Cannot load invoice data", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {

            // Old backend path: items already carry the row keys and are handed to the adapter
            // without reshaping.
            Concordian.getInstance().ieduapi_listInvoice(this.student_id,this.year,this.semester,isForceRefresh,new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray listInvoice) {
                    if (!isSelectInvoice) return;
                    swipeRefreshLayout.setRefreshing(false);
                    if (listInvoice != null) {
                        results = listInvoice;
                        if (results.length() > 0) {
                            billingAdapter.mResult = results;
                            billingAdapter.mIsInvoice = isSelectInvoice;
                            billingAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(BillingActivity.this, "No invoices available, please check back later", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(BillingActivity.this, "Cannot load invoice data", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * The receipt twin of reloadInvoice. It clears the list, marks the receipt tab, and fetches
     * receipts for the current filters from whichever backend is active.
     */
    void reloadReceipt(boolean isForceRefresh) {
        invoiceTextView.setBackground(null);
        receiptTextView.setBackground(getResources().getDrawable(R.drawable.underline_bg));
        billingAdapter.mResult = new JSONArray();
        billingAdapter.notifyDataSetChanged();
        isSelectInvoice = false;
        swipeRefreshLayout.setRefreshing(true);
        if (isNewAPI) {
            Concordian.getInstance().listReceipt(this.studentCode,this.year,this.semester,new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray listReceipt) {
                    // An invoice load started after this request sets the flag back to true, and
                    // this response is then dropped.
                    if (isSelectInvoice) return;
                    swipeRefreshLayout.setRefreshing(false);
                    if (listReceipt != null) {
                        results = listReceipt;
                        if (results.length() > 0) {
                            JSONArray newArr = new JSONArray();
                            for(int i=0;i<results.length();i++) {
                                JSONObject itemObj = results.optJSONObject(i);
                                try {

                                    // Receipts carry two numbers: invoiceNo becomes invoice_no,
                                    // the invoice it pays, and no becomes receipt_no, the
                                    // receipt's own number. No outstanding amount is produced for
                                    // receipts.
                                    itemObj.put("invoice_no",itemObj.optString("invoiceNo"));
                                    itemObj.put("student_name",itemObj.optString("studentName"));
                                    itemObj.put("total",moneyFormat.format(itemObj.optDouble("total")));
                                    itemObj.put("receipt_no",itemObj.optString("no"));
                                    if (itemObj.has("link")) {
                                        itemObj.put("link",itemObj.optString("link"));
                                    } else {
                                        // No link supplied: build one for the print endpoint
                                        itemObj.put("link","https://print-service.example/printReceipt?id="+itemObj.optString("no") +"&key="+itemObj.optLong("createdTime"));
                                    }
                                    newArr.put(itemObj);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            billingAdapter.mResult = newArr;
                            billingAdapter.mIsInvoice = isSelectInvoice;
                            billingAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(BillingActivity.this, "No receipts available, please check back later", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(BillingActivity.this, "Cannot load receipt data", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            // Passes the force flag so a pull-to-refresh reaches the old backend's receipt call.
            Concordian.getInstance().ieduapi_listReceipt(student_id, year, semester, isForceRefresh, new Concordian.JSONArrayCallback() {
                @Override
                public void done(JSONArray listReceipt) {
                    if (isSelectInvoice) return;
                    swipeRefreshLayout.setRefreshing(false);
                    if (listReceipt != null) {
                        results = listReceipt;
                        if (results.length() > 0) {
                            billingAdapter.mResult = results;
                            billingAdapter.mIsInvoice = isSelectInvoice;
                            billingAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(BillingActivity.this, "No receipts available, please check back later", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(BillingActivity.this, "Cannot load receipt data", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Always prints two decimals and groups thousands with commas under the default locale, so 0
     * becomes "0.00".
     */
    DecimalFormat moneyFormat = new DecimalFormat("#,###,###,##0.00");

    /**
     * Builds one row per element of mResult. Rows show number, student, total and status, plus a
     * download button that opens the item's link and, with the new backend, an email button.
     */
    static class BillingAdapter extends BaseAdapter {

        Context mContext;
        JSONArray mResult;
        Boolean mIsInvoice;
        Boolean mIsNewAPI;
        /**
         * The field is static, so every adapter shares one inflater and the last adapter built
         * replaces it for all.
         */
        private static LayoutInflater inflater = null;
        ProgressDialog mProgressDialog;

        public BillingAdapter(Context mContext, JSONArray result, Boolean isInvoice,Boolean isNewAPI) {
            this.mContext = mContext;
            this.mResult = result;
            this.mIsInvoice = isInvoice;
            this.mIsNewAPI = isNewAPI;
            inflater = (LayoutInflater)mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            mProgressDialog = new ProgressDialog(this.mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Please wait while we load the page");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);

        }

        @Override
        public int getCount() {
            // The row count follows whatever array the activity last assigned, so
            // notifyDataSetChanged must follow each reassignment.
            return mResult.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is never reused. Each
            // row's JSON object is stored as its tag.
            View rowView = inflater.inflate(R.layout.billing_view_holder, null);

            final JSONObject jsonObject = mResult.optJSONObject(i);
            rowView.setTag(jsonObject);

            TextView titleTextView = (TextView) rowView.findViewById(R.id.textView_title);
            TextView idTextView = (TextView) rowView.findViewById(R.id.textView_no);
            TextView totalTextView = (TextView) rowView.findViewById(R.id.textView_total);
            TextView outText = (TextView) rowView.findViewById(R.id.textView_out);

            TextView statusTextView = (TextView) rowView.findViewById(R.id.textView_status);

            Button finishButton = (Button) rowView.findViewById(R.id.download_button);
            final Button emailButton = (Button) rowView.findViewById(R.id.email_button);
            // Receipt rows use the extra line for the invoice they pay and show the receipt
            // number. Invoice rows use it for the outstanding amount and show the invoice number.
            if (!this.mIsInvoice) {
                outText.setVisibility(View.VISIBLE);
                outText.setText("Invoice No. " + jsonObject.optString("invoice_no"));
                idTextView.setText("No. " + jsonObject.optString("receipt_no"));
            } else {
                outText.setVisibility(View.VISIBLE);
                outText.setText("Outstanding THB " + jsonObject.optString("outstanding"));
                idTextView.setText("No. " + jsonObject.optString("invoice_no"));
            }

            titleTextView.setText("" + jsonObject.optString("student_name"));
            totalTextView.setText("Total THB " + jsonObject.optString("total"));
            // Status matches case-insensitively against paid, waiting and cancel. Any other value
            // leaves the status view as the layout sets it.
            if (jsonObject.optString("status").toLowerCase().equals("paid")) {
                statusTextView.setText("Paid");
                statusTextView.setTextColor(mContext.getResources().getColor(R.color.color_green));
            } else if (jsonObject.optString("status").toLowerCase().equals("waiting")) {
                statusTextView.setText("Waiting");
                statusTextView.setTextColor(mContext.getResources().getColor(R.color.colorBlue));
            } else if (jsonObject.optString("status").toLowerCase().equals("cancel")) {
                statusTextView.setText("Cancel");
                statusTextView.setTextColor(mContext.getResources().getColor(R.color.grey));
            }
            if (mIsNewAPI) {
                emailButton.setVisibility(View.VISIBLE);
            } else {
                emailButton.setVisibility(View.GONE);
            }
            // The item travels as the button's tag, so the click handler reads the row it was
            // built for.
            emailButton.setTag(jsonObject);
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mProgressDialog.setMessage("Loading...");
                    mProgressDialog.show();

                    final JSONObject invoiceObject = (JSONObject) view.getTag();

                    // Fetches the current user's profile so the dialog can prefill their email.
                    // The spinner stays up until this call returns either way.
                    Concordian.getInstance().loadBio(Concordian.getInstance().getCurrentUserObject().getId(), new Concordian.JSONObjectCallback() {
                        @Override
                        public void done(JSONObject bioObject) {
                            mProgressDialog.dismiss();

                            final EditText emailEditText = new EditText(mContext);
                            // Prefills the stored address, which the user may edit before sending.
                            emailEditText.setText(bioObject.optString("email"));
                            emailEditText.setTextColor(mContext.getResources().getColor(R.color.black));

                              android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(mContext,R.style.DialogTheme)
                                    .setTitle("Send to Email")
                                    .setMessage("")
                                    .setCancelable(true)
                                    .setView(emailEditText)
                                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            String email = String.valueOf(emailEditText.getText());
                                            // An empty address closes the dialog without sending
                                            // anything.
                                            if (email.length() > 0) {
                                                // The confirmation is shown right away, without waiting for the send result
                                                if (mIsInvoice) {
                                                    mProgressDialog.show();
                                                    // The request uses the item's id field, not the
                                                    // displayed no.
                                                    Concordian.getInstance().sendEmailInvoice(invoiceObject.optString("id"), email, new Concordian.StringCallback() {
                                                        @Override
                                                        public void done(String result) {
                                                        }
                                                    });
                                                    mProgressDialog.dismiss();
                                                    new android.app.AlertDialog.Builder(mContext,R.style.DialogTheme).setTitle("Sent! Please wait 2-5 minutes to receive the email in your mailbox").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                        }
                                                    }).show();
                                                } else {
                                                    mProgressDialog.show();
                                                    Concordian.getInstance().sendEmailReceipt(invoiceObject.optString("id"), email, new Concordian.StringCallback() {
                                                        @Override
                                                        public void done(String result) {
                                                        }
                                                    });
                                                    mProgressDialog.dismiss();
                                                    new android.app.AlertDialog.Builder(mContext,R.style.DialogTheme).setTitle("Sent! Please wait 2-5 minutes to receive the email in your mailbox").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                        }
                                                    }).show();
                                                }
                                            }
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .create();

                            dialog.show();
                        }

                        @Override
                        public void error(String errorString) {
                            mProgressDialog.dismiss();
                        }

                     });

                }
            });
            // Download opens the item's link in any app that handles a view intent, such as a
            // browser.
            finishButton.setTag(jsonObject);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // checkPermissionGranted returns true, so the link always opens.
                    if (checkPermissionGranted()) {
                        JSONObject jsonObject = (JSONObject) view.getTag();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.optString("link")));
                        mContext.startActivity(browserIntent);
                    }
                }
            });


            return rowView;
        }

        private void requestWriteFilePermission() {
            ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        private boolean checkPermissionGranted() {
            return true;
        }
    }
}
