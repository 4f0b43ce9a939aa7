/*
 * Shows a leave-request form in three modes: creating a new request, editing an unreviewed one as
 * the requester, and reviewing one as HR. onCreate reads the intent extras, wires a click listener
 * to every selector, and, when the passed JSON has an "id", fills the fields and locks or hides
 * controls according to isHR and the stored "isChecked" flag. Choice dialogs store their answer as
 * the selector's text, with "Select" meaning unset, and the picker helpers write dateTimestamp and
 * endDateTimestamp through LongCallback. The submit button reads all of this back, validates it,
 * sends RequestParams to one of three Concordian calls, and closes the screen on success.
 */
package com.briralix.chris.concordian;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLeaveFormActivity extends AppCompatActivity {

    RecyclerView mainRecyclerView;

    TextView submitTextView;

    TextView typeOfLeaveTextView;
    TextView timeWindowTextView;
    TextView typeOfLeaveSelectTextView;
    TextView timeWindowSelectTextView;
    TextView explainRequestTextView;
    EditText explainRequestEditText;
    TextView dateTextView;
    ConstraintLayout endDateConstraintLayout;
    ConstraintLayout responseLayout;
    ConstraintLayout statusLayout;
    TextView dateSelectTextView;
    TextView endDateTextView;
    TextView endDateSelectTextView;
    TextView responseTextView;
    EditText responseEditText;
    TextView statusTextView;
    TextView statusSelectTextView;

    ProgressDialog mProgressDialog;

    /**
     * Switches the form into reviewer mode, where only status and response can be set; it is read
     * from the intent in onCreate.
     */
    Boolean isHR = false;

    /**
     * Stays an empty object for a new request. When it holds an "id", submit updates instead of
     * adding and onCreate prefills the form from it. A true "isChecked" marks a request as already
     * reviewed, and every picker listener then refuses to open.
     */
    JSONObject requestLeave = new JSONObject();
    /**
     * Sent only with addRequestLeave. It comes from the "code" extra and is replaced by the stored
     * "code" when a request is prefilled.
     */
    String code = "";

    /**
     * Item lists for the choice dialogs. The trailing "Cancel" entry is never stored: picking it
     * resets the selector to "Select". Any other entry is sent to the server exactly as shown.
     */
    String[] reasons = {"Sick leave","Personal leave", "Unpaid leave","Late arrival/Early leave (<30 min)","Professional leave","Compassionate leave","Compensatory leave","Visa renewal (with GLO)","Maternity/Paternity leave","Mental health day","Coaching leave","Child's in-school event","Counseling event", "Cancel"};
    /**
     * "Period days" and "Hourly" are the only windows that show the end-date row and pick a time
     * as well as a date. The other windows pick a date only.
     */
    String[] timeWindows = {"Period days","Full day","Half day (Morning)","Half day (Afternoon)", "Hourly","Cancel"};
    String[] statuses = {"Approved","Rejected", "Cancel"};



    /**
     * Both start at the moment the activity is created. If the user never opens a picker, submit
     * sends that moment, and endDate is sent even while its row is hidden.
     */
    long dateTimestamp = Calendar.getInstance().getTimeInMillis();
    long endDateTimestamp = Calendar.getInstance().getTimeInMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_leave_form);

        submitTextView = (TextView) findViewById(R.id.submitTextView);
        typeOfLeaveTextView = (TextView) findViewById(R.id.typeOfLeaveTextView);
        timeWindowTextView = (TextView) findViewById(R.id.timeWindowTextView);
        typeOfLeaveSelectTextView = (TextView) findViewById(R.id.typeOfLeaveSelectTextView);
        timeWindowSelectTextView = (TextView) findViewById(R.id.timeWindowSelectTextView);
        explainRequestTextView = (TextView) findViewById(R.id.explainRequestTextView);
        explainRequestEditText = (EditText) findViewById(R.id.explainRequestEditText);
        dateTextView = (TextView) findViewById(R.id.dateTextView);
        endDateConstraintLayout = (ConstraintLayout) findViewById(R.id.endDateConstraintLayout);
        responseLayout = (ConstraintLayout) findViewById(R.id.responseLayout);
        statusLayout = (ConstraintLayout) findViewById(R.id.statusLayout);
        dateSelectTextView = (TextView) findViewById(R.id.dateSelectTextView);
        endDateTextView = (TextView) findViewById(R.id.endDateTextView);
        endDateSelectTextView = (TextView) findViewById(R.id.endDateSelectTextView);
        responseTextView = (TextView) findViewById(R.id.responseTextView);
        responseEditText = (EditText) findViewById(R.id.responseEditText);
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        statusSelectTextView = (TextView) findViewById(R.id.statusSelectTextView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing extra defaults to false, so the form opens in requester mode.
        isHR = getIntent().getBooleanExtra("isHR", false);

        if (getIntent().hasExtra("code")) {
            code = getIntent().getStringExtra("code");
        }

        // Malformed JSON throws and ends the activity instead of opening an empty form that would
        // silently take the add path.
        if (getIntent().hasExtra("requestLeave")) {
            try {
                requestLeave = new JSONObject(getIntent().getStringExtra("requestLeave"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Kept hidden until the chosen window, or the prefilled one, needs an end value.
        endDateConstraintLayout.setVisibility(View.GONE);

        // Replaced by the stored "nameEN" when a request is prefilled further down.
        setTitle("Create Request Leave");


        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        // Together with the dismiss calls in every callback, this keeps the spinner up until the
        // server answers.
        mProgressDialog.setCanceledOnTouchOutside(false);


        submitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // HR submits only a decision. The request is identified by the prefilled "id" and
                // the typed response is sent alongside it.
                if (isHR) {
                    // "Select" is the placeholder text, so it means no status has been chosen yet.
                    if (statusSelectTextView.getText().toString().equalsIgnoreCase("Select")) {
                        Toast.makeText(RequestLeaveFormActivity.this, "Please select status", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    RequestParams params = new RequestParams();
                    // Past the guard, the text is either "Approved" or "Rejected", whether it came
                    // from the dialog or from the prefill, so anything other than "Approved" is
                    // sent as a rejection.
                    if (statusSelectTextView.getText().toString().equalsIgnoreCase("Approved")) {
                        params.put("isApproved", true);
                    } else {
                        params.put("isApproved", false);
                    }
                    params.put("response", responseEditText.getText().toString());
                    params.put("id", requestLeave.optString("id"));
                    // Each of the three server calls follows the same pattern. Success closes the
                    // form, and an error shows the message and leaves the form open for another
                    // try.
                    mProgressDialog.show();
                    Concordian.getInstance().approveRequestLeave(params, new Concordian.JSONObjectCallback() {
                        @Override
                        public void done(JSONObject object) {
                            mProgressDialog.dismiss();
                            Toast.makeText(RequestLeaveFormActivity.this, "Save Success", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void error(String message) {
                            mProgressDialog.dismiss();
                            Toast.makeText(RequestLeaveFormActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    // The time window is checked before the type of leave, so with both unset the
                    // user sees the time-window message first. The explanation text is not checked
                    // and may be sent empty.
                    if (timeWindowSelectTextView.getText().toString().equalsIgnoreCase("Select")) {
                        Toast.makeText(RequestLeaveFormActivity.this, "Please select time window", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (typeOfLeaveSelectTextView.getText().toString().equalsIgnoreCase("Select")) {
                        Toast.makeText(RequestLeaveFormActivity.this, "Please select type of leave", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    RequestParams params = new RequestParams();
                    params.put("chooseTimeWindow", timeWindowSelectTextView.getText().toString());
                    params.put("typeOfLeave", typeOfLeaveSelectTextView.getText().toString());
                    params.put("reason", explainRequestEditText.getText().toString());
                    // Epoch milliseconds, exactly as the pickers or the prefill left them.
                    params.put("startDate", dateTimestamp);
                    params.put("endDate", endDateTimestamp);
                    // Whether the request has an "id" decides between update and add. An update
                    // carries the id and an add carries code instead.
                    if (requestLeave.has("id")) {
                        params.put("id", requestLeave.optString("id"));
                        mProgressDialog.show();
                        Concordian.getInstance().updateRequestLeave(params, new Concordian.JSONObjectCallback() {
                            @Override
                            public void done(JSONObject object) {
                                mProgressDialog.dismiss();
                                Toast.makeText(RequestLeaveFormActivity.this, "Save Success", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            @Override
                            public void error(String message) {
                                mProgressDialog.dismiss();
                                Toast.makeText(RequestLeaveFormActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        params.put("code", code);
                        mProgressDialog.show();
                        Concordian.getInstance().addRequestLeave(params, new Concordian.JSONObjectCallback() {
                            @Override
                            public void done(JSONObject object) {
                                mProgressDialog.dismiss();
                                Toast.makeText(RequestLeaveFormActivity.this, "Save Success", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            @Override
                            public void error(String message) {
                                mProgressDialog.dismiss();
                                Toast.makeText(RequestLeaveFormActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });


        typeOfLeaveSelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same guard is used on every requester field: nothing opens for HR or for a
                // request that has already been reviewed.
                if (isHR || (requestLeave.optBoolean("isChecked") == true)) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(RequestLeaveFormActivity.this, R.style.DialogTheme);
                builder.setTitle("Select Type of Leave");
                builder.setItems(reasons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedText = reasons[which];
                        if (selectedText.equalsIgnoreCase("Cancel")) {
                            typeOfLeaveSelectTextView.setText("Select");
                        } else {
                            typeOfLeaveSelectTextView.setText(selectedText);
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        statusSelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reverse guard: status can be chosen only by HR, and only while the request
                // is still unreviewed.
                if (!isHR || (requestLeave.optBoolean("isChecked") == true)) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(RequestLeaveFormActivity.this, R.style.DialogTheme);
                builder.setTitle("Select Status");
                builder.setItems(statuses, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedText = statuses[which];
                        if (selectedText.equalsIgnoreCase("Cancel")) {
                            statusSelectTextView.setText("Select");
                        } else {
                            statusSelectTextView.setText(selectedText);
                        }

                        // The colour is recomputed from the resulting text, so choosing Cancel,
                        // which sets "Select", turns it back to black.
                        if (statusSelectTextView.getText().toString().equalsIgnoreCase("Approved")) {
                            statusSelectTextView.setTextColor(getResources().getColor(R.color.green));
                        } else if (statusSelectTextView.getText().toString().equalsIgnoreCase("Rejected")) {
                            statusSelectTextView.setTextColor(getResources().getColor(R.color.color_red));
                        } else {
                            statusSelectTextView.setTextColor(getResources().getColor(R.color.black));
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        timeWindowSelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isHR || (requestLeave.optBoolean("isChecked") == true)) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(RequestLeaveFormActivity.this, R.style.DialogTheme);
                builder.setTitle("Select Time Window");
                builder.setItems(timeWindows, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedText = timeWindows[which];
                        if (selectedText.equalsIgnoreCase("Cancel")) {
                            timeWindowSelectTextView.setText("Select");
                        } else {
                            timeWindowSelectTextView.setText(selectedText);
                            // Only a real choice changes the end row's visibility; "Cancel" leaves
                            // it as it was. The date already picked and its text are not reset
                            // when the window changes.
                            if (selectedText.equalsIgnoreCase("Period days") ||
                                    selectedText.equalsIgnoreCase("Hourly")) {
                                endDateConstraintLayout.setVisibility(View.VISIBLE);
                            } else {
                                endDateConstraintLayout.setVisibility(View.GONE);

                            }
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        dateSelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isHR || (requestLeave.optBoolean("isChecked") == true)) {
                    return;
                }
                // The window must be known first, because it decides whether a time is picked as
                // well.
                if (timeWindowSelectTextView.getText().toString().equalsIgnoreCase("Select")) {
                    Toast.makeText(RequestLeaveFormActivity.this, "Please select time window first", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (timeWindowSelectTextView.getText().toString().equalsIgnoreCase("Period days") ||
                        timeWindowSelectTextView.getText().toString().equalsIgnoreCase("Hourly")) {
                    // Shown as a 12-hour time with an AM/PM marker. For example, hour 14 and
                    // minute 5 appear as "02:05 PM".
                    showDateTimePicker(dateTimestamp, new Concordian.LongCallback() {
                        @Override
                        public void done(Long result) {
                            dateTimestamp = result;

                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(dateTimestamp);
                            String date = DateFormat.format("dd/MM/yyyy hh:mm aa", cal).toString();
                            dateSelectTextView.setText(date);
                        }

                        // The picker helpers only ever call done, so nothing reaches this handler
                        // from them.
                        @Override
                        public void error(Exception e) {

                        }
                    });
                } else {
                    // showDatePicker changes only the year, month and day, so the stored timestamp
                    // keeps its earlier time of day, which is the creation time unless a time was
                    // picked before.
                    showDatePicker(dateTimestamp, new Concordian.LongCallback() {
                        @Override
                        public void done(Long result) {
                            dateTimestamp = result;

                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(dateTimestamp);
                            String date = DateFormat.format("dd/MM/yyyy", cal).toString();
                            dateSelectTextView.setText(date);
                        }

                        @Override
                        public void error(Exception e) {

                        }
                    });
                }
            }
        });

        endDateSelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isHR || (requestLeave.optBoolean("isChecked") == true)) {
                    return;
                }
                // For "Hourly" only a time is picked, on the calendar day of the start date.
                if (timeWindowSelectTextView.getText().toString().equalsIgnoreCase("Hourly")) {
                    showTimePicker(dateTimestamp, new Concordian.LongCallback() {
                        @Override
                        public void done(Long result) {
                            endDateTimestamp = result;

                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(endDateTimestamp);
                            String date = DateFormat.format("hh:mm aa", cal).toString();
                            endDateSelectTextView.setText(date);
                        }

                        @Override
                        public void error(Exception e) {

                        }
                    });
                } else {
                    // For "Period days", the end value is seeded from its own previous value
                    // rather than from the start.
                    showDateTimePicker(endDateTimestamp, new Concordian.LongCallback() {
                        @Override
                        public void done(Long result) {
                            endDateTimestamp = result;

                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(endDateTimestamp);
                            String date = DateFormat.format("dd/MM/yyyy hh:mm aa", cal).toString();
                            endDateSelectTextView.setText(date);
                        }

                        @Override
                        public void error(Exception e) {

                        }
                    });
                }
            }
        });


        // Prefill. On a missing key, optString gives "" and optLong gives 0, so an absent
        // startDate or endDate shows as the epoch date.
        if (requestLeave.has("id")) {
            typeOfLeaveSelectTextView.setText(requestLeave.optString("typeOfLeave"));
            timeWindowSelectTextView.setText(requestLeave.optString("chooseTimeWindow"));
            dateTimestamp = requestLeave.optLong("startDate");
            endDateTimestamp = requestLeave.optLong("endDate");
            explainRequestEditText.setText(requestLeave.optString("reason"));
            code = requestLeave.optString("code");
            responseEditText.setText(requestLeave.optString("response"));
            setTitle(requestLeave.optString("nameEN"));

            // Uses the same formats the date listeners produce, so the text looks the same before
            // and after the user edits it.
            if (timeWindowSelectTextView.getText().toString().equalsIgnoreCase("Period days") ||
                    timeWindowSelectTextView.getText().toString().equalsIgnoreCase("Hourly")) {
                String date = DateFormat.format("dd/MM/yyyy hh:mm aa", dateTimestamp).toString();
                dateSelectTextView.setText(date);
            } else {
                String date = DateFormat.format("dd/MM/yyyy", dateTimestamp).toString();
                dateSelectTextView.setText(date);
            }

            if (timeWindowSelectTextView.getText().toString().equalsIgnoreCase("Period days") ||
                    timeWindowSelectTextView.getText().toString().equalsIgnoreCase("Hourly")) {
                endDateConstraintLayout.setVisibility(View.VISIBLE);

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(endDateTimestamp);
                if (timeWindowSelectTextView.getText().toString().equalsIgnoreCase("Period days")) {
                    String date = DateFormat.format("dd/MM/yyyy hh:mm aa", cal).toString();
                    endDateSelectTextView.setText(date);
                } else {
                    String date = DateFormat.format("hh:mm aa", cal).toString();
                    endDateSelectTextView.setText(date);
                }
            } else {
                endDateConstraintLayout.setVisibility(View.GONE);
            }

            // For a reviewed request the stored outcome is shown and its dropdown drawable is
            // removed. The requester loses the submit button, while HR keeps it.
            if (requestLeave.optBoolean("isChecked") == true) {
                statusSelectTextView.setCompoundDrawables(null, null, null, null);
                if (requestLeave.optBoolean("isApproved") == true) {
                    statusSelectTextView.setText("Approved");
                    statusSelectTextView.setTextColor(getColor(R.color.color_green));
                } else {
                    statusSelectTextView.setText("Rejected");
                    statusSelectTextView.setTextColor(getColor(R.color.color_red));
                }
                if (!isHR) {
                    submitTextView.setVisibility(View.GONE);
                }
            } else {
                // For an unreviewed request, HR gets the "Select" placeholder to choose from, and
                // the requester sees a yellow "Waiting" with no dropdown drawable.
                if (isHR) {
                    statusSelectTextView.setText("Select");
                } else {
                    statusSelectTextView.setText("Waiting");
                    statusSelectTextView.setTextColor(getColor(R.color.yellow));
                    statusSelectTextView.setCompoundDrawables(null, null, null, null);
                }
            }

            // Removing the compound drawables takes away the selectors' indicator icons, matching
            // the listeners that ignore taps in this state. Otherwise the requester can still
            // edit, and only status loses its icon.
            if (isHR || (requestLeave.optBoolean("isChecked") == true)) {
                typeOfLeaveSelectTextView.setCompoundDrawables(null, null, null, null);
                timeWindowSelectTextView.setCompoundDrawables(null, null, null, null);
                dateSelectTextView.setCompoundDrawables(null, null, null, null);
                endDateSelectTextView.setCompoundDrawables(null, null, null, null);
                explainRequestEditText.setEnabled(false);
            } else {
                statusSelectTextView.setCompoundDrawables(null, null, null, null);
            }

            // Once reviewed, the response is read-only for everyone, including HR.
            if (requestLeave.optBoolean("isChecked") == true) {
                responseEditText.setEnabled(false);
            }

            // The status and response rows appear only to HR or on a reviewed request. A requester
            // editing a pending request sees neither.
            if (isHR || (requestLeave.optBoolean("isChecked") == true)) {
                responseLayout.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.VISIBLE);
            } else {
                responseLayout.setVisibility(View.GONE);
                statusLayout.setVisibility(View.GONE);
            }
        } else {
            // A new request has no decision yet, so both rows stay hidden.
            responseLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Chains a date dialog and then a time dialog on one Calendar seeded from the given timestamp.
     * The callback runs only after both are set, so dismissing either dialog leaves the caller's
     * value unchanged. Seconds and milliseconds carry over from the seed.
     */
    public void showDateTimePicker(Long selectedTimestamp, final Concordian.LongCallback callback) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(selectedTimestamp);
        new DatePickerDialog(RequestLeaveFormActivity.this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, final int year, final int monthOfYear,
                                  final int dayOfMonth) {
                date.set(year, monthOfYear, dayOfMonth);
                // Opened with the seed's hour and minute, and with is24HourView false so it uses a
                // 12-hour clock.
                new TimePickerDialog(RequestLeaveFormActivity.this, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        date.set(Calendar.MINUTE, minute);
                        callback.done(date.getTimeInMillis());
                    }
                }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), false).show();
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();

    }

    /**
     * Changes only the calendar date and reports it as soon as a date is set, so the hour, minute
     * and seconds of the seed are kept.
     */
    public void showDatePicker(Long selectedTimestamp, final Concordian.LongCallback callback) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(selectedTimestamp);
        new DatePickerDialog(RequestLeaveFormActivity.this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, final int year, final int monthOfYear,
                                  final int dayOfMonth) {
                date.set(year, monthOfYear, dayOfMonth);
                callback.done(date.getTimeInMillis());
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();

    }

    /**
     * Changes only the hour and minute. The day, seconds and milliseconds are taken from the seed,
     * which for "Hourly" is the start timestamp.
     */
    public void showTimePicker(Long selectedTimestamp, final Concordian.LongCallback callback) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(selectedTimestamp);
        new TimePickerDialog(RequestLeaveFormActivity.this, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                date.set(Calendar.MINUTE, minute);
                callback.done(date.getTimeInMillis());
            }
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), false).show();

    }
}
