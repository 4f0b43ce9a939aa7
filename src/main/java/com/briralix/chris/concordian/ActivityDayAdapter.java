/*
 * Shows a list of ActivityModel rows, one per activity, and lets the user register for or cancel
 * each one. A row's title, leader or grade, cost, seat and date text depend on the module and type
 * strings given at construction. The register button runs one or more confirmation dialogs, then
 * callRegisterAPI, which either calls Concordian.addActivity or opens PDFConfirmActivity for field
 * trips. The cancel label calls Concordian.deleteActivity. Both paths change the model's flags and
 * mFoundRegister in place, tell ChangeRowHandler, then call notifyDataSetChanged so getView
 * redraws every row from the new state.
 */
package com.briralix.chris.concordian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briralix.chris.concordian.entities.ActivityModel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The lists are untyped, but every element is cast to ActivityModel, so callers must only put
 * ActivityModel objects in them.
 */
class ActivityDayAdapter extends BaseAdapter {

    Context mContext;
    /**
     * These are the rows on screen. Both the constructor and updateResults sort this list in
     * place, so the caller's own list is reordered too.
     */
    List mResult;
    /**
     * Read only when a summer registration is cancelled. Index 1 of this list is then treated as
     * the companion entry that may also need deleting.
     */
    List mAllResult;
    /**
     * True when at least one row is registered or waiting. getView dims the other rows when it is
     * set, and the register button refuses new registrations unless the row is an add-on or the
     * user is an admin.
     */
    Boolean mFoundRegister = false;
    /**
     * updateResults calls a method on this view without a null check, so it has to be assigned
     * before updateResults is first called.
     */
    TextView mEmptyTextView;
    /**
     * Static, so it is shared by all instances. Each constructor replaces it with an inflater from
     * its own context.
     */
    private static LayoutInflater inflater = null;
    SelectRowHandler mSelectRowHandler;
    ChangeRowHandler mChangeRowHandler;
    /**
     * Called with null after a successful registration, before the row handler is told.
     */
    ActivityDayFragment.OnFragmentInteractionListener mListener;
    /**
     * Passed to the backend on add and delete. It also lets the register button ignore
     * mFoundRegister and keeps the cancel label visible for summer rows.
     */
    Boolean isAdmin = false;
    String mSemesterKey;
    String mStudentId;
    String mModule;
    String mType;
    Boolean mShowCost;
    String mSubject;
    String mTeacherId;
    /**
     * When non-empty, this key replaces the row's own key as the main key for add and delete. The
     * row's own key is still sent as the second key.
     */
    String mActivityKey;
    /**
     * mIsFieldTrip sends registration to PDFConfirmActivity and blanks the date and seat text.
     * mHideSeat and mHideWaiting blank the seat count and the wait-list position or length.
     */
    Boolean mIsFieldTrip,mHideSeat,mHideWaiting;
    String mStudentKey;
    /**
     * Groups thousands with commas, so a cost of 12500 is shown as "12,500".
     */
    private DecimalFormat formatter = new DecimalFormat("#,###");

    /**
     * Stores the configuration and works out mFoundRegister from the initial rows. It then sorts
     * by title only. The underscore rule and the registered-first ordering are applied only by
     * updateResults.
     */
    public ActivityDayAdapter(
            Context context
            , List result
            , String semesterKey
            , String studentId
            , SelectRowHandler selectRowHandler
            , ChangeRowHandler changeRowHandler
            ,Boolean admin
            ,String module
            , List allResult
            ,String type
            ,Boolean showCost
            ,String subject
            ,String teacherId
            ,String activityKey
            ,Boolean hideSeat
            , Boolean hideWaiting
            , Boolean isFieldTrip
            , String studentKey
    ) {
        mContext = context;
        mResult = result;
        mAllResult = allResult;
        // getView inflates every row with this inflater, so it must be set before the list is
        // first drawn.
        inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectRowHandler = selectRowHandler;
        mChangeRowHandler = changeRowHandler;
        mSemesterKey = semesterKey;
        mStudentId = studentId;
        isAdmin = admin;
        mModule = module;
        mType = type;
        mShowCost = showCost;
        mHideSeat = hideSeat;
        mHideWaiting = hideWaiting;
        mSubject = subject;
        mActivityKey = activityKey;
        mTeacherId = teacherId;
        mIsFieldTrip = isFieldTrip;
        mStudentKey = studentKey;
        mFoundRegister = false;
        // Any single registered or waiting row is enough to set the flag. An empty list leaves it
        // false.
        for (int i = 0; i <  mResult.size(); i++) {
            ActivityModel model = (ActivityModel) mResult.get(i);
            if (model.isRegister || model.isWaiting) {
                mFoundRegister = true;
            }
        }

        // sort by title
        Collections.sort( mResult, new Comparator<ActivityModel>() {
            // compareTo is case-sensitive, so capital letters sort before small ones: "Zumba"
            // comes before "art". A null title throws here.
            public int compare( final ActivityModel a, final ActivityModel b ) {
                return a.title.compareTo( b.title );
            }
        } );

    }

    /**
     * Replaces the rows and recomputes mFoundRegister the same way the constructor does. It then
     * sorts twice and updates the empty-state view before redrawing.
     */
    public void updateResults(List result) {
        mResult = result;
        mFoundRegister = false;
        for (int i = 0; i < mResult.size(); i++) {
            ActivityModel model = (ActivityModel) mResult.get(i);
            if (model.isRegister || model.isWaiting) {
                mFoundRegister = true;
            }
        }
        // titles starting with '_' go last
        Collections.sort( mResult, new Comparator<ActivityModel>() {
            public int compare( final ActivityModel a, final ActivityModel b ) {


                // Titles must be non-empty, because charAt(0) throws on "". Example: "_Extra"
                // against "Art" returns 1, so "_Extra" sorts after "Art" no matter which letters
                // follow.
                if(a.title.charAt(0) == '_' && b.title.charAt(0) != '_') return 1;
                if(a.title.charAt(0) != '_' && b.title.charAt(0) == '_') return -1;



                // Among titles in the same underscore group the order ignores case, so "art" and
                // "Art" are treated as equal here.
                return a.title.compareToIgnoreCase( b.title );
            }
        } );
        // registered or waiting entries first
        Collections.sort( mResult, new Comparator<ActivityModel>() {
            // Collections.sort is stable, so this pass keeps the title order from the previous
            // sort within each group. Example: registered "Yoga" and open "Art", "Chess" become
            // Yoga, Art, Chess, because Boolean.compare with b first puts true before false.
            public int compare( final ActivityModel a, final ActivityModel b ) {
                return Boolean.compare(b.isRegister || b.isWaiting, a.isRegister || a.isWaiting);
            }
        } );

        // An empty list shows the empty-state view. Any rows hide it completely (GONE), so it
        // takes no space.
        if (mResult.size() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
        else {
            mEmptyTextView.setVisibility(View.GONE);
        }

        // Redraws the list so every row picks up the new order and flags.
        this.notifyDataSetChanged();

    }

    /**
     * The row count comes from mResult, so it changes only when updateResults swaps the list.
     */
    public int getCount() {
        return mResult.size();
    }

    /**
     * Always returns null. A row's model is reached through the tag set on the row view and its
     * button in getView.
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Each call inflates a fresh row, so every setting below starts from the layout defaults and
     * not from a previously shown row. The order is: texts by module, then alpha, then status,
     * which overrides earlier seat and alpha settings, then listeners.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = inflater.inflate(R.layout.activity_item, null);
        final ActivityModel model = (ActivityModel)mResult.get(position);
        // The row click listener at the end reads the model back from this tag.
        vi.setTag(model);

        TextView titleLabel = (TextView) vi.findViewById(R.id.title_label);
        TextView gradeLabel = (TextView) vi.findViewById(R.id.grade_label);
        TextView costLabel = (TextView) vi.findViewById(R.id.cost_label);
        TextView seatLabel = (TextView) vi.findViewById(R.id.seat_label);
        TextView dateLabel = (TextView) vi.findViewById(R.id.date_label);
        final Button button = (Button) vi.findViewById(R.id.register_button);
        TextView cancelLabel = (TextView) vi.findViewById(R.id.cancel_label);
        LinearLayout mainView = (LinearLayout) vi.findViewById(R.id.mainView);

        TextView descLabel = (TextView) vi.findViewById(R.id.desc_label);

        // The description link is shown only when there is text. INVISIBLE rather than GONE keeps
        // its space, so rows stay aligned.
        if (model.description.length() > 0) {
            descLabel.setVisibility(View.VISIBLE);
            descLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, DescActivity.class);
                    intent.putExtra("title", model.title);
                    intent.putExtra("desc", model.description);
                    mContext.startActivity(intent);
                }
            });
        }
        else {
            // Hidden but still taking space, so the rows line up with and without a description.
            descLabel.setVisibility(View.INVISIBLE);
        }

        titleLabel.setText(model.title);
        gradeLabel.setText(model.gradeTitle);
        dateLabel.setText("");
        // With mShowCost true, a cost of 1500 reads "Cost 1,500 Baht". When it is false the text
        // is cleared in the else branch below.
        costLabel.setText("Cost " + formatter.format(model.cost) + " Baht");

        if (mShowCost) {
            costLabel.setText("Cost " + formatter.format(model.cost) + " Baht");
        }
        else {
            costLabel.setText("");


        }

        // These are defaults for an open row. The status branches further down change the colour,
        // alignment, size and background as needed.
        button.setTextColor(ContextCompat.getColor(mContext, R.color.white));

        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        // The register and cancel listeners read the model from these tags, not from the position
        // captured here.
        button.setTag(model);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        cancelLabel.setTag(model);

        // Registered and waiting rows replace this white background with the active colour.
        vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        seatLabel.setTextColor(ContextCompat.getColor(mContext, R.color.alert_color));

        // The module string chooses which model fields go into which label. Any module other than
        // asa, summer or conf falls to the last branch.
        if (mModule.equals("asa")) {

            // A field trip shows only the leader's name and no day, time, venue or cancel label.
            if (mIsFieldTrip) {
                seatLabel.setText("");
                cancelLabel.setVisibility(View.INVISIBLE);
                gradeLabel.setText(model.leaderName);
            }
            else {
                seatLabel.setText(model.day);
                gradeLabel.setText(model.leaderName + " (" + model.gradeTitle + ")");
            }
            dateLabel.setText(model.startTime + "-" + model.endTime + " " + model.venue);

            if (mIsFieldTrip) {
                dateLabel.setText("");
            }


        }
        else if (mModule.equals("summer")) {
            // course text
            if (position == 0) {
                // The seat label text depends on the row's position after sorting, not on the
                // model: the first three rows get fixed labels and later rows get none.
                seatLabel.setText("Main Course");
            }
            else if (position == 1) {
                seatLabel.setText("Addon with Main Course");
            }
            else if (position == 2) {
                seatLabel.setText("Addon");
            }
            else {
                seatLabel.setText("");
            }

            gradeLabel.setText(model.leaderName);
            dateLabel.setText(model.startTime + "-" + model.endTime);

        }
        else if (mModule.equals("conf")) {
            // For the conference type the title label shows the time range and the grade label
            // shows the subject when it has text, otherwise the title.
            if (mType.equals("conference")) {
                titleLabel.setText(model.startTime + "-" + model.endTime);
                dateLabel.setText(model.day);
                costLabel.setText(model.venue);
                gradeLabel.setText(model.title);
                if (model.subject.length() > 0) {
                    gradeLabel.setText(model.subject);
                }
            }
            else {
                gradeLabel.setText(model.venue);

                dateLabel.setText(model.day);

                // The time range is added unless both times are "00.00". Example: "00.00" to
                // "00.00" shows only the day, while "09.00" to "00.00" shows "day 09.00-00.00".
                if (!model.startTime.equalsIgnoreCase("00.00") || !model.endTime.equalsIgnoreCase("00.00")) {
                    dateLabel.setText(model.day + " " + model.startTime + "-" + model.endTime);
                }
            }
        }
        else {
            // Other modules show the day and the grade.
            seatLabel.setText(model.day);
            gradeLabel.setText(model.gradeTitle);
        }

        // Summer add-ons and asa rows can be taken alongside an existing registration, so they
        // stay fully opaque. In other modules, any registration dims every row to 0.2. The status
        // checks below reset the registered and waiting rows to 1.0.
        if (mModule.equals("summer") && mType.equals("addon")) {
            mainView.setAlpha(1.0f);
        }
        else if (mModule.equals("asa")) {
            mainView.setAlpha(1.0f);
        }
        else if (mFoundRegister) {
            mainView.setAlpha(0.2f);
        }
        else {
            mainView.setAlpha(1.0f);
        }

        // The status checks run in this order: hidden and cancelled by the activity, hidden only,
        // registered, waiting, then open. A hidden row shows "Canceled" even if isRegister is also
        // set.
        if (model.isCancelByActivity && model.isHidden) {
            mainView.setAlpha(0.5f);
            cancelLabel.setVisibility(View.VISIBLE);
            seatLabel.setText("");
            button.setText("Canceled");
            button.setTextColor(ContextCompat.getColor(mContext, R.color.colorGray));
            seatLabel.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            button.setBackground(null);
            button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        }
        else if (! model.isCancelByActivity && model.isHidden) {
            // This is the same look as the branch above, except the cancel label is kept
            // invisible.
            mainView.setAlpha(0.5f);
            cancelLabel.setVisibility(View.INVISIBLE);
            seatLabel.setText("");
            button.setText("Canceled");
            button.setTextColor(ContextCompat.getColor(mContext, R.color.colorGray));
            seatLabel.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            button.setBackground(null);
            button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        }
        else if (model.isRegister) {
            // A registered row is fully opaque even when mFoundRegister dimmed the others. Its
            // seat label is set again below with the day and seat count.
            mainView.setAlpha(1.0f);
            cancelLabel.setVisibility(View.VISIBLE);
            seatLabel.setText("");
            button.setText("Registered");
            button.setTextColor(ContextCompat.getColor(mContext, R.color.buttonOK));
            seatLabel.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            button.setBackground(null);
            button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.active_activity));
            // mHideSeat keeps the seat count off registered rows. Otherwise the day and count
            // appear on two lines.
            if (mHideSeat) {
                seatLabel.setText("");
            }
            else {
                seatLabel.setText(model.day + "\n" + model.available + " Seat(s) available");
            }
        }
        else if (model.isWaiting) {
            // A waiting row shows its queue position on the button instead of a seat count.
            mainView.setAlpha(1.0f);
            cancelLabel.setVisibility(View.VISIBLE);
            seatLabel.setText("");
            button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            int queue = model.queueNo;
            // Queue numbers below 1 are shown as 1, so queueNo 0 reads "#1 on wait list".
            if (queue < 1) queue = 1;
            if (mHideWaiting) {
                button.setText("Waiting List");
            }
            else {
                button.setText("#" + queue + " on wait list");
            }
            // This is smaller than the 16dp default so the longer wait-list text fits.
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

            button.setTextColor(ContextCompat.getColor(mContext, R.color.waiting_color));
            seatLabel.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            button.setBackground(null);
            vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.active_activity));
        }
        else {

            // Open rows choose a button as follows: seats left means Register, no seats at all
            // means Contact Office, a full wait list means Full, otherwise Waiting List. Example:
            // available 0, maxSeat 20, waiting 5, maxWaiting 5 gives Full.
            if (model.available > 0) {

                if (mHideSeat) {
                    seatLabel.setText("");
                }
                else {
                    seatLabel.setText(model.available + " Seat(s) available");
                }

                // A non-empty customRegisterTitle replaces the default "Register" label.
                if (model.customRegisterTitle.length() > 0) {
                    button.setText(model.customRegisterTitle);
                }
                else {
                    button.setText("Register");
                }

                button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.register_button));

                cancelLabel.setVisibility(View.INVISIBLE);
            }
            else if (model.maxSeat == 0) {
                // A maxSeat of 0 is checked only after available is not positive. Such a row
                // offers "Contact Office" instead of a wait list.
                seatLabel.setText("");
                button.setText("Contact Office");
                button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.waiting_button));
                cancelLabel.setVisibility(View.INVISIBLE);
            }
            else if (model.waiting >= model.maxWaiting) {
                seatLabel.setText("");
                button.setText("Full");
                button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.disable_button));
                cancelLabel.setVisibility(View.INVISIBLE);
            }
            else {

                if (mHideSeat) {
                    seatLabel.setText("");
                }
                else {
                    int currentWaiting = model.waiting;
                    // Negative waiting counts are shown as 0.
                    if (currentWaiting < 1) currentWaiting = 0;
                    if (mHideWaiting) {
                        seatLabel.setText("");
                    }
                    else {
                        seatLabel.setText("Current Waiting List = " + currentWaiting);
                    }
                }

                // This branch is reached when there are no free seats, maxSeat is non-zero and the
                // wait list has room.
                button.setText("Waiting List");
                button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.waiting_button));
                cancelLabel.setVisibility(View.INVISIBLE);
            }

        }

        // Runs after the status checks, so non-admin summer users never see the cancel label, even
        // on registered rows.
        if (!isAdmin && mModule.equals("summer")) {
            cancelLabel.setVisibility(View.INVISIBLE);
        }

        // The cancel flow is: confirm dialog, blocking progress dialog, then deleteActivity. On
        // success the row's flags and mFoundRegister are cleared so other rows can be registered
        // again.
        cancelLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The model is read from the view tag set above, so the listener follows whatever
                // model the label carries.
                final ActivityModel activityModelFromView = (ActivityModel)v.getTag();

                AlertDialog.Builder builder;
                // On API 21 and above the dialog uses the Material alert theme. Older versions use
                // the default builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(mContext);
                }
                builder.setTitle("Cancel Your Registration")
                        .setMessage("Canceling your registration\ncannot be undone")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with delete


                                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.setMessage("Please wait while we process your request..");
                                progressDialog.setIndeterminate(true);
                                // Touching outside cannot close the spinner, so the user waits for
                                // the backend callback.
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();


                                // By default the row's own key is the main key. A non-empty
                                // mActivityKey replaces it, while the row key is still passed as
                                // the second argument.
                                String activityMainKey = activityModelFromView.key;

                                if (mActivityKey != null && mActivityKey.length() > 0) {
                                    activityMainKey = mActivityKey;
                                }

                                // The callback either reports done with a success flag or reports
                                // an error. Each path dismisses the progress dialog.
                                Concordian.getInstance().deleteActivity(activityMainKey, activityModelFromView.key, activityModelFromView.type, mModule, mStudentId, mSemesterKey, isAdmin,
                                        new Concordian.BooleanCallback() {
                                            @Override
                                            public void done(Boolean success) {

                                                if (success) {

                                                    // for summer, need to cancel another cid type
                                                    if (mModule.equals("summer") && mAllResult.size() > 1) {
                                                        // For summer, the second entry of the full list is
                                                        // the companion. When the row being cancelled has
                                                        // type "mainCourse" and the companion is registered,
                                                        // a second delete is chained, and the progress
                                                        // dialog stays up until it answers.
                                                        final ActivityModel secondActivity = (ActivityModel) mAllResult.get(1);
                                                        if (activityModelFromView.type.equals("mainCourse") && secondActivity.isRegister) {
                                                            Concordian.getInstance().deleteActivity(secondActivity.key, secondActivity.key, secondActivity.type, mModule, mStudentId, mSemesterKey, isAdmin,
                                                                    new Concordian.BooleanCallback() {
                                                                        @Override
                                                                        public void done(Boolean success) {

                                                                            // The dialog is dismissed and the second entry is
                                                                            // cleared only when its delete succeeded.
                                                                            progressDialog.dismiss();

                                                                            if (success) {
                                                                                // Only the companion's flags depend on this second
                                                                                // result. The cancelled row below is cleared either
                                                                                // way, because its own delete already succeeded.
                                                                                secondActivity.isRegister = false;
                                                                                secondActivity.isWaiting = false;
                                                                            }

                                                                            // disable summer course
                                                                            activityModelFromView.isRegister = false;
                                                                            activityModelFromView.isWaiting = false;

                                                                            // allow others to add
                                                                            mFoundRegister = false;

                                                                            // The host is told about the cancelled row, then the
                                                                            // list is redrawn so alpha and buttons reflect the
                                                                            // cleared flag.
                                                                            mChangeRowHandler.onChanged(activityModelFromView);
                                                                            notifyDataSetChanged();

                                                                        }

                                                                        // If the second delete fails, the first row stays
                                                                        // registered locally even though its delete
                                                                        // succeeded.
                                                                        @Override
                                                                        public void error(Exception exception) {
                                                                            // something went wrong
                                                                            progressDialog.dismiss();

                                                                            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                                                                                    .setTitle("Something went wrong!")
                                                                                    .setMessage("Cancelling is not available at this time, please contact the office")
                                                                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            dialog.dismiss(); // Just dismiss
                                                                                        }
                                                                                    });
                                                                            builder.show();
                                                                        }
                                                                    });
                                                        }
                                                        else {
                                                            // This branch covers a summer row that has no
                                                            // registered mainCourse companion. Only this row is
                                                            // cleared.
                                                            progressDialog.dismiss();
                                                            // disable summer course
                                                            activityModelFromView.isRegister = false;
                                                            activityModelFromView.isWaiting = false;

                                                            // allow others to add
                                                            mFoundRegister = false;

                                                            mChangeRowHandler.onChanged(activityModelFromView);
                                                            notifyDataSetChanged();
                                                        }
                                                    }
                                                    else {
                                                        // Modules other than summer clear only the cancelled
                                                        // row.
                                                        progressDialog.dismiss();
                                                        activityModelFromView.isRegister = false;
                                                        activityModelFromView.isWaiting = false;

                                                        // allow others to add
                                                        mFoundRegister = false;

                                                        // The handler runs before the redraw, so the host
                                                        // sees the updated flags.
                                                        mChangeRowHandler.onChanged(activityModelFromView);
                                                        notifyDataSetChanged();
                                                    }

                                                }
                                                else {
                                                    // something went wrong
                                                    progressDialog.dismiss();

                                                    // A false result leaves every flag as it was and
                                                    // only shows a message.
                                                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                                                            .setTitle("Something went wrong!")
                                                            .setMessage("Cancelling is not available at this time, please contact the office")
                                                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss(); // Just dismiss
                                                                }
                                                            });
                                                    builder.show();
                                                }

                                            }

                                            // A null exception only dismisses the progress dialog,
                                            // with no message shown.
                                            public void error(Exception error) {
                                                progressDialog.dismiss();
                                                if (error != null) {
                                                    // show error
                                                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                                                            .setTitle("")
                                                            .setMessage("Cancelling is not available at this time, please contact the office")
                                                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss(); // Just dismiss
                                                                }
                                                            });
                                                    builder.show();
                                                }
                                            }
                                        });


                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // Choosing no leaves the registration unchanged.
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();

            }
        });


        // Registration is gated here. Taps on rows that are already registered or waiting are
        // ignored. Other taps go through a confirmation or a translator prompt, depending on
        // module, cancellable and isTranslate, and end in callRegisterAPI.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActivityModel activityModelFromView = (ActivityModel) v.getTag();
                // These two early returns keep a second add request from being sent for a row that
                // already holds a place.
                if (activityModelFromView.isRegister) return;
                if (activityModelFromView.isWaiting) return;

                // Summer add-ons and asa rows may be taken alongside an existing registration, so
                // they skip the mFoundRegister gate.
                boolean isAddonCourse = false;
                if (mModule.equals("summer") && mType.equals("addon")) {
                    isAddonCourse = true;
                }
                else if (mModule.equals("asa")) {
                    isAddonCourse = true;
                }

                // Example: a conf row, with another row already registered and a non-admin user,
                // fails this check, and the tap does nothing.
                if (isAddonCourse || ! mFoundRegister || isAdmin) {

                    // ========== REGISTER for SUMMER ====================
                    if (mModule.equals("summer")) {

                        // Summer always asks for confirmation and never asks about translators, so
                        // translate is always false here.
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(mContext);
                        }
                        builder.setTitle("Registration")
                                .setMessage("Are you sure you want to register? Registration cannot be cancelled")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        callRegisterAPI(activityModelFromView, false);

                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .show();


                    }
                    else {

                        // Rows that cannot be cancelled later need an explicit confirmation before
                        // anything is sent.
                        if (! activityModelFromView.cancellable) {
                            AlertDialog.Builder builder;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                            } else {
                                builder = new AlertDialog.Builder(mContext);
                            }
                            builder.setTitle("Registration")
                                    .setMessage("Are you sure you want to register? Registration cannot be cancelled")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // After confirming, rows with isTranslate also ask
                                            // whether a translator is needed. The answer becomes
                                            // callRegisterAPI's translate flag.
                                            if (activityModelFromView.isTranslate) {
                                                AlertDialog.Builder builder;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                                                } else {
                                                    builder = new AlertDialog.Builder(mContext);
                                                }
                                                builder.setTitle("Registration")
                                                        .setMessage("Do you need translators?")
                                                        .setPositiveButton("Register without Translator", new DialogInterface.OnClickListener() {
                                                            // The positive button means no translator, so
                                                            // translate is false. The negative button below
                                                            // sends true.
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                callRegisterAPI(activityModelFromView, false);

                                                            }
                                                        })
                                                        .setNegativeButton("Register with Translator", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                callRegisterAPI(activityModelFromView, true);
                                                            }
                                                        })
                                                        .show();
                                            }
                                            else {
                                                callRegisterAPI(activityModelFromView, false);
                                            }

                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    })
                                    .show();
                        }
                        else {
                            // Cancellable rows skip the confirmation and go straight to the
                            // translator question or to registration.
                            if (activityModelFromView.isTranslate) {
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(mContext);
                                }
                                builder.setTitle("Registration")
                                        .setMessage("Do you need translators?")
                                        .setPositiveButton("Register without Translator", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                callRegisterAPI(activityModelFromView, false);

                                            }
                                        })
                                        .setNegativeButton("Register with Translator", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                callRegisterAPI(activityModelFromView, true);
                                            }
                                        })
                                        .show();
                            }
                            else {
                                callRegisterAPI(activityModelFromView, false);
                            }
                        }
                    }
                }
            }
        });

        // Tapping the row anywhere except its button or links hands the tagged model to the select
        // handler.
        vi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSelectRowHandler.onSelected((ActivityModel)v.getTag());
            }

        });


        return vi;
    }

    /**
     * Registers the given row. The translate flag comes from the dialogs in getView's button
     * listener and is passed through unchanged to the backend or to the confirmation screen.
     */
    public void callRegisterAPI(final ActivityModel activityModelFromView, Boolean translate) {

        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Please wait while we process your request..");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        String activityKey = activityModelFromView.key;
        // The time key is always the row's own key, even when mActivityKey overrides the main key.
        String activityTimeKey = activityModelFromView.key;
        if (mActivityKey != null && mActivityKey.length() > 0) {
            activityKey = mActivityKey;
        }

        // Field trips make no backend call here. Registration is handed to PDFConfirmActivity with
        // all the parameters as extras, so this row's flags and mFoundRegister are not changed by
        // this method.
        if (mIsFieldTrip) {
            progressDialog.hide();

            Intent intent = new Intent(mContext, PDFConfirmActivity.class);

            intent.putExtra("key", activityKey);
            intent.putExtra("title", activityModelFromView.title);
            intent.putExtra("type", activityModelFromView.type);
            intent.putExtra("studentId", mStudentId);
            intent.putExtra("module", mModule);
            intent.putExtra("semesterKey", mSemesterKey);
            intent.putExtra("isAdmin", isAdmin);
            intent.putExtra("translator", translate);
            intent.putExtra("teacherId", mTeacherId);
            intent.putExtra("subject", mSubject);
            intent.putExtra("studentKey", mStudentKey);
            intent.putExtra("activityTimeKey", activityTimeKey);

            // The model is parked on the Concordian singleton, presumably for the next screen to
            // read, since the model object itself is not put in the intent.
            Concordian.getInstance().activityModel = activityModelFromView;

            mContext.startActivity(intent);

        }
        else {

            // The callback either reports done with a success flag or reports an error. Both paths
            // dismiss the progress dialog first.
            Concordian.getInstance().addActivity(activityKey, activityModelFromView.type, mModule, mStudentId, mSemesterKey, isAdmin, translate,
                    mTeacherId, mSubject, activityTimeKey,
                    new Concordian.BooleanCallback() {
                @Override
                public void done(Boolean success) {
                    progressDialog.dismiss();

                    if (success) {
                        // With no seats left the request joins the wait list. Example: available 0
                        // sets isWaiting, while available 3 sets isRegister.
                        if (activityModelFromView.available == 0) {
                            activityModelFromView.isWaiting = true;
                        }
                        else {
                            activityModelFromView.isRegister = true;
                        }
                        // Setting this dims other rows and blocks further non-addon, non-admin
                        // registrations until a cancel clears it.
                        mFoundRegister = true;

                        // The fragment listener gets null, not the model. The model goes to
                        // mChangeRowHandler just after.
                        mListener.onFragmentInteraction(null);
                        notifyDataSetChanged();

                        mChangeRowHandler.onChanged(activityModelFromView);
                        notifyDataSetChanged();
                    }
                    else {
                        // A false result leaves the row unchanged and asks the user to retry.
                        new AlertDialog.Builder(mContext, R.style.DialogTheme)
                                .setTitle("Something went wrong!")
                                .setMessage("Please check your internet connection and try again")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss(); // Just dismiss
                                    }
                                })
                                .show();
                    }
                }

                @Override
                public void error(Exception error) {

                    // A null exception only closes the spinner. Otherwise the exception's own
                    // message is shown.
                    progressDialog.dismiss();
                    if (error != null) {
                        // show error

                        new AlertDialog.Builder(mContext, R.style.DialogTheme)
                                .setTitle("")
                                .setMessage(error.getMessage())
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss(); // Just dismiss
                                    }
                                })
                                .show();
                    }
                }
            });

        }

    }


    // ====== SET IMAGE ======
    public void setImage(final String url, final float imageRotation, final CircleImageView circleImageView) {

        // Picasso's get() loads synchronously, so the download and crop run on a new thread, and
        // only the final set is posted to the main thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {

            Bitmap bitmap = null;


            try {
                // On IOException the trace is printed and bitmap stays null, so the image view is
                // left as it was.
                bitmap = Picasso.with(Concordian.getInstance().app.getBaseContext()).load(url).noPlaceholder().get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                // crop to a centered square
                final Bitmap dstBmp;
                // The bitmap is cropped to a square. A wide image keeps its centre: 400x300 starts
                // at x = 200 - 150 = 50 and gives 300x300. A tall image keeps its top: 300x400
                // gives the top 300x300.
                if (bitmap.getWidth() >= bitmap.getHeight()){

                    dstBmp = Bitmap.createBitmap(
                            bitmap,
                            bitmap.getWidth()/2 - bitmap.getHeight()/2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight()
                    );

                }else{

                    dstBmp = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.getWidth(),
                            bitmap.getWidth()
                    );
                }

                // Views may only be changed on the main thread, so the cropped bitmap is posted to
                // the main looper's handler.
                Handler mainHandler = new Handler(Concordian.getInstance().app.getBaseContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        circleImageView.setImageBitmap(dstBmp);
                    }
                };
                mainHandler.post(myRunnable);
            }

            }
        });
        thread.start();
    }

    /**
     * Receives the model of a row the user tapped.
     */
    interface SelectRowHandler {
        void onSelected(ActivityModel model);
    }

    /**
     * Receives a model whose isRegister or isWaiting was just changed by a successful register or
     * cancel.
     */
    interface ChangeRowHandler {
        void onChanged(ActivityModel model);
    }
}
