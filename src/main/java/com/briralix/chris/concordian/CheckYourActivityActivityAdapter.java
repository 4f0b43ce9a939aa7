/*
 * Binds a list of ActivityModel entries to list rows for one module: "asa", "summer", "conf" or
 * any other value. getView builds a fresh row for each position. It fills the labels by module,
 * then styles the row by the entry's status (canceled, registered, waiting, open or full), and
 * forwards taps to the SelectRowHandler. The cancel label asks for confirmation and calls
 * Concordian.deleteActivity. On success it rewrites the model in place as a "Please proceed"
 * placeholder and asks the handler to reload. The conference summary row reads its totals from the
 * owning CheckYourActivityActivity, and setImage loads a picture on a worker thread.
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
import java.util.List;

class CheckYourActivityActivityAdapter extends BaseAdapter {
    /**
     * Holds ActivityModel entries as a raw List. getView casts each element, and the cancel
     * callbacks edit these same model objects in place before redrawing.
     */
    List mResult;
    Context mContext;
    /**
     * Static, so it is shared by every instance, and each constructor call replaces it with an
     * inflater from that call's context.
     */
    private static LayoutInflater inflater=null;
    SelectRowHandler mSelectRowHandler;
    Boolean isAdmin;
    String mSemesterKey;
    String mStudentId;
    String mModule;
    Boolean mShowCost;
    Boolean mShowEvent;
    /**
     * Supplies totalCostConf and numberOfConf for the conference summary row drawn at position 0.
     */
    CheckYourActivityActivity mCheckYourActivityActivity;
    Boolean mShowConference;
    Boolean mHideSeat;
    Boolean mHideWaiting;
    Boolean mIsFieldTrip;
    /**
     * When true, non-admin rows start at alpha 0.2 and the register button ignores taps for
     * everyone; the status pass in getView can still raise the alpha again.
     */
    Boolean mFoundRegister = false;
    /**
     * Groups thousands with commas and prints no fraction digits, so a cost of 12500 is shown as
     * "Cost 12,500 Baht".
     */
    private DecimalFormat formatter = new DecimalFormat("#,###");

    /**
     * The defaults assigned first are all replaced by the arguments further down, so the arguments
     * decide every flag. The flags are boxed Booleans that getView unboxes, so a null flag that is
     * read on the path taken throws NullPointerException.
     */
    public CheckYourActivityActivityAdapter(Context context, List result,String key
            ,String studentId,SelectRowHandler selectRowHandler,Boolean isAdmin,String module,Boolean showCost,Boolean showEvent,Boolean showConference,CheckYourActivityActivity checkYourActivityActivity,Boolean hideSeat,Boolean hideWaiting,Boolean isFieldTrip) {
        mShowCost = true;
        this.isAdmin = false;
        mShowEvent = false;
        mShowConference = false;
        mHideSeat = false;
        mHideWaiting = false;
        mIsFieldTrip = false;
        mContext = context;
        mResult = result;
        // Replaces the shared static inflater with one obtained from this adapter's context.
        inflater = ( LayoutInflater )mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectRowHandler = selectRowHandler;
        this.isAdmin = isAdmin;
        mSemesterKey = key;
        mStudentId = studentId;
        mModule = module;
        mShowCost = showCost;
        mShowEvent = showEvent;
        mShowConference = showConference;
        mHideSeat = hideSeat;
        mHideWaiting = hideWaiting;
        mIsFieldTrip = isFieldTrip;
        mCheckYourActivityActivity = checkYourActivityActivity;
    }

    /**
     * Stores the new list reference without copying it, so later in-place edits by the cancel
     * callbacks land in the caller's list.
     */
    public void updateResults(List result) {
        mResult = result;
        //notify the adapter that the data set has changed so the ListView redraws its rows
        notifyDataSetChanged();
    }


    /**
     * Counts every entry, including placeholder models titled "Please proceed" or "Add Activity".
     */
    public int getCount() {
        return mResult.size();
    }

    /**
     * Always returns null, and getItemId always returns 0; each row carries its model through
     * setTag instead, and the click handlers read it back with getTag.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds the row in three passes: labels chosen by module, then a status pass that styles the
     * register button and the cancel label, then the click listeners. The conference summary row
     * at position 0 returns early with its own listeners and skips the status pass and the cancel
     * listener.
     */
    public View getView(final int position, View vi, ViewGroup parent) {

        View rowView;

        // A new row is inflated on every call and vi is not reused, so each row starts from the
        // layout defaults and only the settings below apply.
        rowView = inflater.inflate(R.layout.activity_item, null);
        // The element at this position must be an ActivityModel, or the cast throws
        // ClassCastException.
        final ActivityModel model = (ActivityModel)this.mResult.get(position);
        // The model is stored on the row, on the register button and on the cancel label, so each
        // listener can recover it from the view it receives.
        rowView.setTag(model);
        TextView title = (TextView)rowView.findViewById(R.id.title_label);
        TextView leader = (TextView)rowView.findViewById(R.id.grade_label);
        TextView cost = (TextView)rowView.findViewById(R.id.cost_label);
        TextView detail = (TextView)rowView.findViewById(R.id.seat_label);
        TextView time = (TextView)rowView.findViewById(R.id.date_label);
        Button register = (Button)rowView.findViewById(R.id.register_button);
        TextView cancel = (TextView)rowView.findViewById(R.id.cancel_label);
        LinearLayout mainView = (LinearLayout) rowView.findViewById(R.id.mainView);
        TextView desc = (TextView)rowView.findViewById(R.id.desc_label);
        // description must be non-null. An empty string hides the label with INVISIBLE, which
        // still keeps its space in the layout.
        if (model.description.length()>0) {
            desc.setVisibility(View.VISIBLE);
            desc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, DescActivity.class);
                    i.putExtra("title",model.title);
                    i.putExtra("desc",model.description);
                    mContext.startActivity(i);
                }
            });
        } else {
            desc.setVisibility(View.INVISIBLE);
        }
        title.setText(model.title);
        // Cleared first, so modules that never set a time, and conference entries whose times are
        // both 00.00, show an empty time.
        time.setText("");
        // Default cost text for every module; the conference branch may replace it, and
        // placeholder rows overwrite it in the status pass.
        cost.setText("Cost "+ formatter.format(model.cost)+" Baht");

        // Visible by default; the placeholder and isMultiple branches hide it again.
        register.setVisibility(View.VISIBLE);

        register.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        register.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

        register.setTag(model);
        cancel.setTag(model);
        // Base colours are reset on every row; the registered, waiting and summary branches switch
        // the background to active_activity.
        rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        detail.setTextColor(ContextCompat.getColor(mContext, R.color.alert_color));
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        register.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        // asa rows show the day in the detail label unless this is a field trip, the time with the
        // venue, such as "15.30-16.30 Gym", and the leader with the grade, such as "Coach (G5)".
        if (mModule.equals("asa")) {
            if (mIsFieldTrip) {
                detail.setText("");
            } else {
                detail.setText(model.day);
            }
            time.setText(model.startTime + "-" + model.endTime + " "+model.venue);
            leader.setText(model.leaderName +" (" + model.gradeTitle + ")");
        } else if (mModule.equals("summer")) {
            // Summer placeholders are labelled by position: 0 is the main course, 1 is an add-on
            // with the main course and 2 is one without it. Positions from 3 on get no label.
            if (model.title.equals("Please proceed") || model.title.equals("Add Activity")) {
                if (position==0) {
                    detail.setText("Main Course");
                } else if (position==1) {
                    detail.setText("ASA/BSA with Main");
                    detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                } else if (position==2) {
                    detail.setText("ASA/BSA without Main");
                    detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                } else {
                    detail.setText("");
                }
            } else {
                // Real summer entries are labelled by type: mainCourse, then an addon with
                // requiredMainCourse. Every other case, including an addon without that flag,
                // reads "ASA/BSA without Main".
                if (model.type.equals("mainCourse")) {
                    detail.setText("Main Course");
                } else if (model.type.equals("addon") && model.requiredMainCourse) {
                    detail.setText("ASA/BSA with Main");
                    detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                } else {
                    detail.setText("ASA/BSA without Main");
                    detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                }
            }
            leader.setText(model.leaderName);
            time.setText(model.startTime + "-" + model.endTime);
        } else if (mModule.equals("conf")) {
            // Position 0 is always the Conference row and every other position is an
            // Event/Promotion. Each is hidden with INVISIBLE when its show flag is off, so the row
            // keeps its height.
            if (position==0) {
                detail.setText("Conference");
                if (!mShowConference) {
                    mainView.setVisibility(View.INVISIBLE);
                } else {
                    mainView.setVisibility(View.VISIBLE);
                }
            } else {
                detail.setText("Event/Promotion");
                if (!mShowEvent) {
                    mainView.setVisibility(View.INVISIBLE);
                } else {
                    mainView.setVisibility(View.VISIBLE);
                }
            }
            // Placeholders get no leader text, and only the one at position 0 gets the "No
            // Conference time chosen yet" title.
            if (model.title.equals("Please proceed") || model.title.equals("Add Activity")) {
                leader.setText("");
                if (position==0) {
                    title.setText("No Conference time chosen yet");
                }
            } else {
                // Both times equal to "00.00" mark an entry without a time, so only the venue is
                // shown and the time label stays empty.
                if (model.startTime.equalsIgnoreCase("00.00") && model.endTime.equalsIgnoreCase("00.00")) {
                    leader.setText(model.venue);
                } else {
                    leader.setText(model.venue);
                    time.setText(model.day + " " + model.startTime + "-" + model.endTime);
                }
                if (mShowCost) {
                    cost.setText("Cost " + formatter.format(model.cost) + " Baht");
                } else {
                    cost.setText("");
                }
                // The first real conference entry becomes a summary row: the leader is cleared,
                // the cost is the total from the owning activity, and a "View All" text button
                // replaces registration.
                if (position == 0) {
                    leader.setText("");
                    if (mShowCost) {
                        // With mShowCost off, the summary reads "Tap to view", while the other
                        // rows show no cost at all.
                        cost.setText("Cost " + formatter.format(mCheckYourActivityActivity.totalCostConf) + " Baht");;
                    } else {
                        cost.setText("Tap to view");
                    }
                    mainView.setAlpha(1.0f);
                    cancel.setVisibility(View.INVISIBLE);
                    register.setText("View All");
                    register.setTextColor(ContextCompat.getColor(mContext, R.color.buttonOK));
                    detail.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    register.setBackground(null);
                    register.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
                    rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.active_activity));

                    // numberOfConf is read when the row is drawn, so the title changes only when
                    // the list is redrawn.
                    title.setText("You have " + mCheckYourActivityActivity.numberOfConf + " conference(s)");

                    register.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityModel model = (ActivityModel) v.getTag();
                            mSelectRowHandler.onSelected(model);
                        }
                    });
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityModel model = (ActivityModel) v.getTag();
                            mSelectRowHandler.onSelected(model);
                        }
                    });
                    // Early return: this row skips the dimming and the status pass below, and its
                    // cancel label gets no listener.
                    return rowView;
                }
            }
        } else {
            // Any other module shows only the day and the grade title.
            detail.setText(model.day);
            leader.setText(model.gradeTitle);
        }
        // Non-admin rows are dimmed when a registration was found. The status pass can reset alpha
        // to 1.0 for registered or waiting entries or to 0.5 for canceled ones, while open, full
        // and wait-list entries keep 0.2.
        if (mFoundRegister && !isAdmin) {
            mainView.setAlpha(0.2f);
        } else {
            mainView.setAlpha(1.0f);
        }

        // Status pass for real entries. Branch order decides the result: hidden wins over
        // registered, registered over waiting, and the seat checks run only when none of these
        // holds. For example, available 0, waiting 5 and maxWaiting 5 give "Full", while waiting 2
        // gives "Waiting List" with "Current Waiting List = 2".
        if (!model.title.equals("Please proceed") && !model.title.equals("Add Activity")) {
            // Hidden entries read "Canceled". The cancel label stays hidden here and is shown only
            // when isCancelByActivity is true, in the next branch.
            if (!model.isCancelByActivity && model.isHidden) {
                mainView.setAlpha(0.5f);
                cancel.setVisibility(View.INVISIBLE);
                register.setText("Canceled");
                register.setTextColor(ContextCompat.getColor(mContext, R.color.colorGray));
                detail.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                register.setVisibility(View.VISIBLE);
                register.setBackground(null);
                register.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
                rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            } else if (model.isCancelByActivity && model.isHidden) {
                mainView.setAlpha(0.5f);
                cancel.setVisibility(View.VISIBLE);
                register.setText("Canceled");
                register.setVisibility(View.VISIBLE);
                register.setTextColor(ContextCompat.getColor(mContext, R.color.colorGray));
                detail.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                register.setBackground(null);
                register.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
                rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            } else if (model.isRegister) {
                mainView.setAlpha(1.0f);
                cancel.setVisibility(View.VISIBLE);
                register.setText("Registered");
                register.setTextColor(ContextCompat.getColor(mContext, R.color.buttonOK));
                detail.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));

                register.setBackground(null);
                register.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
                rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.active_activity));
                // isMultiple entries hide both the register button and the cancel label, and point
                // the user to the row tap instead.
                if (model.isMultiple) {
                    register.setVisibility(View.INVISIBLE);
                    cancel.setVisibility(View.INVISIBLE);
                    leader.setText("tap to view");
                }
                if (mHideSeat) {
                    detail.setText("");
                } else {
                    // Day and seat count go on two lines; a day of "Mon" with 3 seats shows "Mon",
                    // a line break, then "3 Seat(s) available".
                    detail.setText(model.day + "\n" + model.available + " Seat(s) available");
                }
            } else if (model.isWaiting) {
                mainView.setAlpha(1.0f);
                cancel.setVisibility(View.VISIBLE);

                register.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
                // A queue number below 1 is shown as 1, so both 0 and -2 read "#1 on wait list".
                int no = model.queueNo;
                if (no<1) {
                    no = 1;
                }
                if (mHideWaiting) {
                    register.setText("Waiting List");
                } else {
                    register.setText("#" + no + " on wait list");
                }
                register.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                register.setTextColor(ContextCompat.getColor(mContext, R.color.waiting_color));
                detail.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));

                register.setBackground(null);

                rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.active_activity));
            } else if (model.available > 0) {
                if (mHideSeat) {
                    detail.setText("");
                } else {
                    detail.setText(model.available + " Seat(s) available");
                }

                register.setText("Register");
                register.setBackground(ContextCompat.getDrawable(mContext, R.drawable.register_button));
                cancel.setVisibility(View.INVISIBLE);

            } else if (model.waiting>=model.maxWaiting) {

                // Reached when no seats remain and the waiting count is at or above maxWaiting,
                // which includes every entry whose maxWaiting is 0.
                detail.setText("");
                register.setText("Full");
                register.setBackground(ContextCompat.getDrawable(mContext, R.drawable.disable_button));
                cancel.setVisibility(View.INVISIBLE);
            } else {
                if (mHideSeat) {
                    detail.setText("");
                } else {
                    // Negative waiting counts are shown as 0.
                    int waiting = model.waiting;
                    if (waiting < 1) {
                        waiting = 0;
                    }
                    if (mHideWaiting) {
                        detail.setText("");
                    } else {
                        detail.setText("Current Waiting List = " + waiting);
                    }
                }
                register.setText("Waiting List");
                register.setBackground(ContextCompat.getDrawable(mContext, R.drawable.waiting_button));
                cancel.setVisibility(View.INVISIBLE);
            }
        } else {
            // Placeholder rows get no register button, and the cost label becomes the call to
            // action.
            register.setVisibility(View.INVISIBLE);
            detail.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            leader.setText("");
            cost.setText("");
            cancel.setText("");
            cost.setText("Tap to register");
            cost.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            // Summer options exclude each other. A registered main course (row 0) dims row 2, a
            // registered row 2 dims rows 0 and 1, and row 1 stays dimmed until row 0 is
            // registered. This code reads entries 0 and 2, so the list must hold at least three
            // entries whenever a summer placeholder is drawn. Dimming only lowers alpha; the row
            // tap still reaches onSelected.
            if (mModule.equals("summer")) {
                if (position==0) {
                    if ( ((ActivityModel)mResult.get(2)).isRegister ) {
                        leader.setText("");
                        cost.setText("");
                        mainView.setAlpha(0.5f);
                    }
                } else if (position==1) {
                    if ( !((ActivityModel)mResult.get(0)).isRegister ) {
                        leader.setText("(Please select main course first)");
                        detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                        mainView.setAlpha(0.5f);
                        cost.setText("Tap to register main course");
                        cost.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                    } else {
                        leader.setText("");
                        detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                        mainView.setAlpha(1.0f);
                        cost.setText("Tap to register");
                    }
                    if ( ((ActivityModel)mResult.get(2)).isRegister ) {
                        leader.setText("");
                        cost.setText("");
                        mainView.setAlpha(0.5f);
                    }
                } else if (position==2) {
                    if ( ((ActivityModel)mResult.get(0)).isRegister ) {
                        leader.setText("");
                        cost.setText("");
                        mainView.setAlpha(0.5f);
                    }
                }
            }
        }
        // Non-admins never see the summer cancel label, whatever the status pass chose; admins
        // keep whatever the status pass set.
        if (!isAdmin) {
            if (mModule.equals("summer")){
                cancel.setVisibility(View.INVISIBLE);
            }
        }
        // A model titled "Please proceed" is sent to onSelected instead of the dialog. Any other
        // title asks for confirmation before deleting.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActivityModel activityModel = (ActivityModel)v.getTag();
                if (activityModel.title.equals("Please proceed")) {
                    mSelectRowHandler.onSelected(activityModel);
                } else {
                    AlertDialog.Builder builder;
                    // The Material alert dialog theme is used only from API 21 up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(mContext);
                    }
                    builder.setTitle("Cancel Your Registration")
                            .setMessage("Canceling your registration\ncannot be undone")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The spinner ignores outside taps and is dismissed on every
                                    // outcome of the delete, including a false result.
                                    final ProgressDialog progressDialog = new ProgressDialog(mContext);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setMessage("Please wait while we process your request..");
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.show();
                                    // Deletes this entry for the current module, student and
                                    // semester, and passes the admin flag along.
                                    Concordian.getInstance().deleteActivity(activityModel.key, activityModel.key, activityModel.type, mModule, mStudentId, mSemesterKey, isAdmin, new Concordian.BooleanCallback() {
                                        @Override
                                        public void done(Boolean result) {
                                            if (result) {
                                                // Cascade case: in summer, with at least two rows,
                                                // cancelling a mainCourse entry also deletes row 1
                                                // when that entry is registered.
                                                if (mModule.equals("summer") && mResult.size()>1) {
                                                    final ActivityModel secondActivity = (ActivityModel) mResult.get(1);
                                                    if (activityModel.type.equals("mainCourse") && secondActivity.isRegister) {

                                                        // The second delete runs only after the first one
                                                        // succeeds. Row 1 is reset only when its own
                                                        // delete succeeded; the main course always is.
                                                        Concordian.getInstance().deleteActivity(secondActivity.key, secondActivity.key, secondActivity.type, mModule, mStudentId, mSemesterKey, isAdmin, new Concordian.BooleanCallback() {
                                                            @Override
                                                            public void done(Boolean result) {
                                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                                    progressDialog.dismiss();
                                                                }
                                                                if (result) {
                                                                    // Setting the title to "Please proceed" turns the
                                                                    // model back into a placeholder, so the next redraw
                                                                    // takes the placeholder branch of getView.
                                                                    secondActivity.title = "Please proceed";
                                                                    secondActivity.isRegister = false;
                                                                    secondActivity.isWaiting = false;
                                                                }
                                                                activityModel.title = "Please proceed";
                                                                activityModel.isRegister = false;
                                                                activityModel.isWaiting = false;
                                                                // onNeedReload is called before the local redraw, so
                                                                // the handler can refresh the data behind this list.
                                                                mSelectRowHandler.onNeedReload();
                                                                notifyDataSetChanged();
                                                            }

                                                            @Override
                                                            public void error(Exception e) {
                                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                                    progressDialog.dismiss();
                                                                }
                                                                new AlertDialog.Builder(mContext, R.style.DialogTheme)
                                                                        .setTitle("Something went wrong!")
                                                                        .setMessage("Cancelling is not available at this time, please contact the office")
                                                                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                 dialog.dismiss();
                                                                            }
                                                                         }
                                                                         ).show();
                                                            }
                                                        });
                                                    } else {
                                                        // Any other successful summer cancel resets only
                                                        // this entry.
                                                        if (progressDialog != null && progressDialog.isShowing()) {
                                                            progressDialog.dismiss();
                                                        }
                                                        activityModel.title = "Please proceed";
                                                        activityModel.isRegister = false;
                                                        activityModel.isWaiting = false;
                                                        mSelectRowHandler.onNeedReload();
                                                        notifyDataSetChanged();
                                                    }
                                                } else {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    activityModel.title = "Please proceed";
                                                    activityModel.isRegister = false;
                                                    activityModel.isWaiting = false;
                                                    mSelectRowHandler.onNeedReload();
                                                    notifyDataSetChanged();
                                                }
                                            } else {
                                                // A false result only closes the spinner; the row
                                                // keeps its state and no message is shown.
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                            }
                                        }

                                        @Override
                                        public void error(Exception e) {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            new AlertDialog.Builder(mContext, R.style.DialogTheme)
                                                    .setTitle("Something went wrong!")
                                                    .setMessage("Cancelling is not available at this time, please contact the office")
                                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                            ).show();
                                        }
                                    });

                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // Choosing No only closes the dialog.
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            }
        });
        // Taps on entries that are registered or waiting are ignored here. The row click below
        // still reports the same model for all of them.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActivityModel model = (ActivityModel)v.getTag();
                if (model.isRegister) {
                    return;
                }
                if (model.isWaiting) {
                    return;
                }
                // A found registration blocks the button for admins too, unlike the dimming above,
                // which applies only to non-admins.
                if (mFoundRegister) {
                    return;
                }
                mSelectRowHandler.onSelected(model);
            }
        });
        // The row click forwards the model in every state, including dimmed, canceled and full
        // rows.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityModel model = (ActivityModel) v.getTag();
                mSelectRowHandler.onSelected(model);
            }
        });
        return rowView;
    }

    /**
     * Callbacks from the rows: onSelected receives the tapped model, and onNeedReload is called
     * after a successful cancel.
     */
    interface SelectRowHandler {
        void onNeedReload();
        void onSelected(ActivityModel model);
    }

    /**
     * Picasso's get loads the image synchronously, so the work runs on a new thread rather than
     * the caller's.
     */
    public void setImage(final String url,float textSize,final CircleImageView imageView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // An IOException is printed and leaves bitmap null, so the view is left
                    // unchanged.
                    bitmap = Picasso.with(Concordian.getInstance().app.getBaseContext()).load(url).noPlaceholder().get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    // crop to a centered square
                    final Bitmap dstBmp;
                    // Landscape or square images keep a horizontally centred square: 400x300
                    // starts at x = 200-150 = 50 with side 300. Taller images keep the top square,
                    // so 300x400 keeps its top 300x300.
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
                    // setImageBitmap must run on the main thread, so the crop is posted through a
                    // Handler on the application's main looper.
                    new Handler(Concordian.getInstance().app.getBaseContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(dstBmp);
                        }
                    });

                }
            }
        }).start();
    }
}
