/*
 * Renders a list of ActivityModel rows for a registration screen and handles registering, viewing
 * descriptions and cancelling. getView builds a new row for each position and fills its labels by
 * module string ("summer", "conf" or any other). It then styles the row by state: placeholder rows
 * titled "Please proceed" or "Add Activity", canceled, registered, waiting or open. Most taps go
 * to SelectRowHandler. Cancelling asks for confirmation, calls Concordian.deleteActivity, turns
 * the affected models back into placeholders and requests a reload. setImage separately fetches a
 * bitmap off the main thread, crops it square and posts it to the main looper.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.briralix.chris.concordian.entities.ActivityModel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Rows are read from mResult by position. Each row view carries its ActivityModel as a tag, so
 * click listeners recover the model from the clicked view instead of from a position.
 */
class SelectTeacherActivityAdapter extends BaseAdapter {

    /**
     * Groups thousands with commas and shows no fraction, so a cost of 12500 is shown as "Cost
     * 12,500 Baht".
     */
    private DecimalFormat formatter = new DecimalFormat("#,###");
    /**
     * onSelected receives the tapped row's model. onNeedReload is called after each successful
     * cancellation so the owner can refresh its data.
     */
    interface SelectRowHandler {
        void onSelected(ActivityModel activityModel);
        void onNeedReload();
    }

    /**
     * Raw list whose elements getView and the cancel handler cast to ActivityModel.
     */
    List mResult;
    Context mContext;
    /**
     * Static, so each new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;
    SelectRowHandler mSelectRowHandler;
    String mModule;
    String mStudentId;
    String mSemesterKey;
    /**
     * Boxed, so it must be non-null: getView and the click handlers unbox it with ! and ||.
     */
    Boolean isAdmin;
    /**
     * When true, non-admin rows start dimmed and the register button ignores taps. It starts false
     * and is only read in this class.
     */
    Boolean mFoundRegister = false;
    /**
     * Only read in the conference branch, where it decides whether the cost is shown before the
     * venue.
     */
    Boolean mShowCost = true;
    /**
     * When true, a waiting row's button is left without text instead of showing its wait-list
     * position.
     */
    Boolean mHideWaiting = false;
    Boolean mShowEvent = false;
    Boolean mShowConference = false;

    /**
     * Stores the settings that getView reads on every redraw. module must be non-null because
     * getView calls equals on it.
     */
    public SelectTeacherActivityAdapter(@NonNull Context context, List resource, String semesterKey, String studentId, SelectRowHandler selectRowHandler, Boolean isAdmin, String module, Boolean showCost, Boolean showEvent, Boolean showConference, Boolean hideWaiting) {
        this.mContext = context;
        this.mResult = resource;
        inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mSelectRowHandler = selectRowHandler;
        this.isAdmin = isAdmin;
        this.mSemesterKey = semesterKey;
        this.mStudentId = studentId;
        this.mModule = module;
        this.mShowCost = showCost;
        this.mShowEvent = showEvent;
        this.mShowConference = showConference;
        this.mHideWaiting = hideWaiting;
    }

    /**
     * The list reference is stored as given. notifyDataSetChanged makes the attached list view
     * call getView again for its visible rows.
     */
    public void updateResults(List result) {
        //Triggers the list update
        this.mResult = result;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts every entry, placeholders included.
        return mResult.size();
    }

    /**
     * Returns no model: listeners read the ActivityModel from the view tag that getView sets.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // convertView is never reused, so each call inflates a fresh row from layout defaults and
        // no styling carries over from another position.
        View vi = inflater.inflate(R.layout.activity_item, null);

        // Lookup view for data population
        final ActivityModel activityModel = (ActivityModel) this.mResult.get(position);

        // The row click listener at the end of this method reads this tag back.
        vi.setTag(activityModel);

        TextView title_label = vi.findViewById(R.id.title_label);

        TextView grade_label = vi.findViewById(R.id.grade_label);

        TextView cost_label = vi.findViewById(R.id.cost_label);

        TextView seat_label = vi.findViewById(R.id.seat_label);

        TextView date_label = vi.findViewById(R.id.date_label);

        Button register_button = vi.findViewById(R.id.register_button);

        TextView cancel_label = vi.findViewById(R.id.cancel_label);

        LinearLayout mainView = vi.findViewById(R.id.mainView);

        title_label.setText(activityModel.title);

        final TextView desc_label = vi.findViewById(R.id.desc_label);
        // description must be non-null. An empty one sets the label to INVISIBLE, which keeps its
        // layout space while hiding it.
        if (activityModel.description.length() > 0) {
            desc_label.setVisibility(View.VISIBLE);
            // Tapping the description opens DescActivity with the title and text passed as the
            // "title" and "desc" extras.
            desc_label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, DescActivity.class);
                    intent.putExtra("title", activityModel.title);
                    intent.putExtra("desc", activityModel.description);
                    mContext.startActivity(intent);

                }
            });
        } else {
            desc_label.setVisibility(View.INVISIBLE);
        }

        // Default cost text. The conference branch and the placeholder styling below may replace
        // it.
        cost_label.setText("Cost " + formatter.format(activityModel.cost) + " Baht");
        register_button.setVisibility(View.VISIBLE);
        register_button.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        register_button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        // Both click targets carry the model as their tag so their listeners can read it from the
        // clicked view.
        register_button.setTag(activityModel);
        cancel_label.setTag(activityModel);
        // These resets give every row the same baseline colours and text sizes before the module
        // and state branches override them.
        vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        seat_label.setTextColor(ContextCompat.getColor(mContext, R.color.alert_color));
        cancel_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        seat_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        register_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        //Summer vs Event conferenct
        if (mModule.equals("summer")) {
            // Summer placeholders are labelled by slot, not by type: slot 0 is the main course,
            // slot 1 the add-on with a main course, slot 2 the add-on without one. A placeholder
            // at any later position keeps the layout's default seat text.
            if (activityModel.title.equals("Please proceed")||activityModel.title.equals("Add Activity")) {
                //dummy course
                if (position==0) {
                    seat_label.setText("Main Course");
                } else if (position==1) {
                    seat_label.setText("ASA/BSA with Main");
                    seat_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                }
                else if (position==2) {
                    seat_label.setText("ASA/BSA without Main");
                    seat_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                }
            }else {
                // Real summer rows use type instead: "mainCourse" gives Main Course, an "addon"
                // with requiredMainCourse gives the with-main label, and any other type falls
                // through to the without-main label.
                if (activityModel.type.equals("mainCourse")) {
                    seat_label.setText("Main Course");
                } else if (activityModel.type.equals("addon") && activityModel.requiredMainCourse == true) {
                    seat_label.setText("ASA/BSA with Main");
                    seat_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                } else {
                    seat_label.setText("ASA/BSA without Main");
                    seat_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                }
            }
            grade_label.setText(activityModel.gradeTitle);
            // Summer rows show only the time range, with no day.
            date_label.setText(activityModel.startTime+"-"+activityModel.endTime);
        } else if (mModule.equals("conf")) {
            // Every conference row is labelled Conference. Placeholders show only the subject,
            // while real rows also get the day and time range.
            seat_label.setText("Conference");

            if (activityModel.title.equals("Please proceed")||activityModel.title.equals("Add Activity")) {
                grade_label.setText(activityModel.subject);

            } else {

                // subject must be non-null. An empty subject leaves the grade label as inflated,
                // and the date line is set either way.
                if (activityModel.subject.length() > 0) {
                    grade_label.setText(activityModel.subject);
                    date_label.setText(activityModel.day + " " + activityModel.startTime + "-" + activityModel.endTime);
                } else {
                    date_label.setText(activityModel.day + " " + activityModel.startTime + "-" + activityModel.endTime);
                }

                // Example: a cost of 1500 at venue "Hall" gives "Cost 1,500 Baht ,Hall". With
                // mShowCost false, only "Hall" is shown.
                if (mShowCost) {
                    cost_label.setText("Cost " + formatter.format(activityModel.cost) + " Baht ," + activityModel.venue);
                } else {
                    cost_label.setText(activityModel.venue);
                }

            }


        } else {
            // Any other module shows the day in the seat label and the grade title below it.
            seat_label.setText(activityModel.day);
            grade_label.setText(activityModel.gradeTitle);
        }


        //Hide the content if already register.
        if (mFoundRegister && !isAdmin) {
            // This 0.20 dim only survives where later branches leave alpha alone, such as open
            // rows and some placeholders. Registered, waiting and canceled rows, and summer slot
            // 1, set alpha again.
            mainView.setAlpha((float)0.20);
        } else {
            mainView.setAlpha((float)1.0);
        }

        // A placeholder is recognised by its title alone. The cancel handler turns a deleted row
        // into one by setting its title to "Please proceed".
        if (activityModel.title.equals("Please proceed") || activityModel.title.equals("Add Activity")) {
            register_button.setVisibility(View.INVISIBLE);
            seat_label.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            grade_label.setText("");
            // The cost label ends up with the prompt, replacing any cost or venue text the module
            // branch wrote.
            cost_label.setText("");
            cancel_label.setText("");
            cost_label.setText("Tap to register");
            cost_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            // Summer slots exclude each other: a registered slot 2 (add-on without main) dims
            // slots 0 and 1, and a registered slot 0 dims slot 2. Example: with the main course
            // registered, slot 1 stays at full alpha with "Tap to register" and slot 2 is cleared
            // and dimmed to 0.5.
            if (mModule.equals("summer")) {
                if (position==0) {
                    // Reads position 2 directly, so a summer list with a placeholder in slot 0 or
                    // 1 needs at least three entries, or get throws IndexOutOfBoundsException.
                    ActivityModel actModel = (ActivityModel) this.mResult.get(2);
                    if (actModel.isRegister) {
                        grade_label.setText("");
                        cost_label.setText("");
                        mainView.setAlpha((float)0.5);
                    }
                } else if (position==1) {
                    ActivityModel mainModel = (ActivityModel) this.mResult.get(0);
                    if (mainModel.isRegister==false) {
                        //Dim the row until a main course is registered.
                        grade_label.setText("(Please select main course first)");
                        seat_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        mainView.setAlpha((float)0.5);
                        cost_label.setText("Tap to register main course");
                        cost_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                    } else {
                        grade_label.setText("");
                        seat_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        mainView.setAlpha((float)1.0);
                        cost_label.setText("Tap to register");
                    }

                    //Check if has activity already
                    ActivityModel actModel = (ActivityModel) this.mResult.get(2);
                    // This runs after the main-course check, so a registered slot 2 dims slot 1
                    // even when the main course is registered.
                    if (actModel.isRegister) {
                        grade_label.setText("");
                        cost_label.setText("");
                        mainView.setAlpha((float) 0.5);
                    }
                }
                else if (position==2) {
                    ActivityModel actModel = (ActivityModel) this.mResult.get(0);
                    if (actModel.isRegister==true) {
                        grade_label.setText("");
                        cost_label.setText("");
                        mainView.setAlpha((float)0.5);
                    }
                }
            } else {
                //conference and others behaviors..
                //Show the subject in the grade label..
                if (activityModel.subject.length()>0) {
                    grade_label.setText(activityModel.subject);
                }
            }

        } else {
            // Hidden rows are tested first, so a canceled row shows "Canceled" even if isRegister
            // or isWaiting is still true. The two canceled branches differ only in the cancel
            // label: hidden when the activity did not cancel it, visible when it did.
            if (activityModel.isCancelByActivity==false && activityModel.isHidden) {
                //dim the canceled activity
                mainView.setAlpha((float)0.5);

                cancel_label.setVisibility(View.INVISIBLE);
                register_button.setText("Canceled");
                register_button.setTextColor(ContextCompat.getColor(mContext, R.color.colorGray));
                seat_label.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                register_button.setVisibility(View.VISIBLE);
                // Without its background, the button becomes right-aligned status text rather than
                // a button shape.
                register_button.setBackground(null);
                register_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));

            }
            else if (activityModel.isCancelByActivity && activityModel.isHidden) {
                //dim the canceled activity
                mainView.setAlpha((float) 0.5);

                cancel_label.setVisibility(View.VISIBLE);
                register_button.setText("Canceled");
                register_button.setVisibility(View.VISIBLE);
                register_button.setTextColor(ContextCompat.getColor(mContext, R.color.colorGray));
                seat_label.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                register_button.setBackground(null);
                register_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            }
            else if (activityModel.isRegister) {
                //Set the normal background
                mainView.setAlpha((float)1.0);

                cancel_label.setVisibility(View.VISIBLE);
                register_button.setText("Registered");
                register_button.setTextColor(ContextCompat.getColor(mContext, R.color.buttonOK));
                seat_label.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                register_button.setBackground(null);
                register_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

                // Registered and waiting rows get the active_activity background, which sets them
                // apart from open rows.
                vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.active_activity));

            } else if (activityModel.isWaiting) {
                //Set the normal background
                mainView.setAlpha((float)1.0);

                cancel_label.setVisibility(View.VISIBLE);
                register_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                // The position is waiting minus queueNo. Example: waiting 5 and queueNo 3 give "#2
                // on wait list". Waiting 3 and queueNo 4 give -1, which is clamped to #1.
                int currentPos = activityModel.waiting - activityModel.queueNo;
                if (currentPos < 1) {
                    currentPos = 1;
                }
                if (mHideWaiting) {
                    register_button.setText("");
                } else {
                    register_button.setText("#"+currentPos+" on wait list");
                }
                register_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                register_button.setTextColor(ContextCompat.getColor(mContext, R.color.waiting_color));
                seat_label.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                register_button.setBackground(null);
                vi.setBackgroundColor(ContextCompat.getColor(mContext, R.color.active_activity));

            } else {
                // Open rows are styled like placeholders, with no button and a "Tap to register"
                // prompt, so the row click is how they get selected.
                register_button.setVisibility(View.INVISIBLE);
                seat_label.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                grade_label.setText("");
                cost_label.setText("");
                cancel_label.setText("");
                cost_label.setText("Tap to register");
                cost_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                if (mModule.equals("conf")) {
                    seat_label.setText("Conference");
                }
            }


        }

        if (isAdmin || !mModule.equals("summer")) {
            //admins and non-summer modules keep the cancel label
        } else {
            cancel_label.setVisibility(View.INVISIBLE); //change to hide. so can't cancel.
        }

        // A new listener is attached to each row. The model comes from the clicked view's tag
        // rather than from the enclosing variable.
        cancel_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ActivityModel activityModel = (ActivityModel) v.getTag();

                // Only registered or waiting rows not titled "Please proceed" get the confirmation
                // dialog. Any other tap on the label acts like selecting the row.
                if (!activityModel.title.equals("Please proceed") && (activityModel.isRegister || activityModel.isWaiting)) {

                    AlertDialog.Builder builder;
                    // Lollipop and later use the Material alert theme, while older versions use
                    // the default dialog theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(mContext);
                    }
                    builder.setTitle("Cancel Your Registration")
                            .setMessage("Canceling your registration\ncannot be undone")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //show loading process
                                    final ProgressDialog progressDialog = new ProgressDialog(mContext);
                                    // The spinner cannot be closed by tapping outside it, so it
                                    // stays until a delete callback dismisses it. Every path below
                                    // does so.
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setMessage("Please wait while we process your request..");
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.show();

                                    //cancel the registration
                                    Concordian.getInstance().deleteActivity(activityModel.activityKey, activityModel.key, activityModel.type, mModule, mStudentId, mSemesterKey, isAdmin, new Concordian.BooleanCallback() {
                                        @Override
                                        public void done(Boolean isSuccess) {
                                            // A false result only closes the spinner. No message
                                            // is shown and no model changes.
                                            if (isSuccess) {

                                                //Outside summer, or with a single row, only this activity is removed.
                                                if (!mModule.equals("summer") || mResult.size()<=1) {
                                                    //close loading, and update the screen.
                                                    progressDialog.dismiss();
                                                    // Retitling the model is what makes getView and this
                                                    // listener treat the row as a placeholder again.
                                                    activityModel.title="Please proceed";
                                                    activityModel.isRegister=false;
                                                    activityModel.isWaiting=false;
                                                    mSelectRowHandler.onNeedReload();
                                                    notifyDataSetChanged();
                                                } else {
                                                    //Continue to delete the second activty.
                                                    final ActivityModel secondActivity = (ActivityModel) mResult.get(1);
                                                    // Row 1 is read by position, matching the slot that
                                                    // the placeholder styling ties to the main course.
                                                    // Example: cancelling a main course while row 1 is
                                                    // registered runs two deletes, and both rows become
                                                    // placeholders if the second succeeds.
                                                    if (activityModel.type.equals("mainCourse") && secondActivity.isRegister) {

                                                        // Row 1 is deleted by its activity key and its own
                                                        // key, as the first row was.
                                                        Concordian.getInstance().deleteActivity(secondActivity.activityKey, secondActivity.key, secondActivity.type, mModule, mStudentId, mSemesterKey, isAdmin, new Concordian.BooleanCallback() {

                                                            @Override
                                                            public void done(Boolean isSuccess) {

                                                                // Row 1 is reset to a placeholder only when its
                                                                // delete succeeded; the main course always is.
                                                                progressDialog.dismiss();
                                                                if (isSuccess) {
                                                                    secondActivity.title="Please proceed";
                                                                    secondActivity.isRegister=false;
                                                                    secondActivity.isWaiting=false;
                                                                }
                                                                activityModel.title="Please proceed";
                                                                activityModel.isRegister=false;
                                                                activityModel.isWaiting=false;
                                                                mSelectRowHandler.onNeedReload();
                                                                notifyDataSetChanged();
                                                            }

                                                            // Only the message is shown here. Neither model is
                                                            // reset and onNeedReload is not called, so the list
                                                            // keeps its current state.
                                                            @Override
                                                            public void error(Exception e) {
                                                                //final activity cancelation might have a problem on the second part.
                                                                progressDialog.dismiss();
                                                                (new AlertDialog.Builder(mContext, R.style.DialogTheme))
                                                                        .setTitle("Something went wrong!")
                                                                        .setMessage(e.getMessage())
                                                                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                            }
                                                                        })
                                                                        .show();
                                                            }

                                                        });

                                                    } else {
                                                        // Any other summer cancellation, including a main
                                                        // course whose row 1 is not registered, resets only
                                                        // this row.
                                                        progressDialog.dismiss();
                                                        activityModel.title="Please proceed";
                                                        activityModel.isRegister=false;
                                                        activityModel.isWaiting=false;
                                                        mSelectRowHandler.onNeedReload();
                                                        notifyDataSetChanged();
                                                    }
                                                }

                                            } else {
                                                //close loading
                                                progressDialog.dismiss();
                                            }
                                        }

                                        // The exception's message is shown as it is, in a dialog
                                        // with a single neutral OK button.
                                        @Override
                                        public void error(Exception e) {
                                            //error cannot be delete!
                                            //close loading and show the error.
                                            progressDialog.dismiss();

                                            (new AlertDialog.Builder(mContext, R.style.DialogTheme))
                                                    .setTitle("Something went wrong!")
                                                    .setMessage(e.getMessage())
                                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        }

                                    });


                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();

                } else {
                    //pass the click to the row handler
                    mSelectRowHandler.onSelected(activityModel);
                }
            }
        });

        // The button is invisible on placeholders and open rows, so taps here come from canceled,
        // registered or waiting rows. Only canceled rows that are neither registered nor waiting
        // can reach the later checks.
        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityModel activityModel = (ActivityModel) v.getTag();

                // Example for the last check: with maxWaiting 10, a waiting count of 10 ignores
                // the tap, while 9 passes it to onSelected.
                if (activityModel.isRegister) {
                    //ignore that it's already registered
                } else if (activityModel.isWaiting) {
                    //ignore that it's already register
                } else if (mFoundRegister) {
                    //ignore while another registration was found
                } else if (activityModel.waiting >= activityModel.maxWaiting) {
                    //This wont' have a waiting list, so do nothing when it's full
                } else {
                    //pass the click to the row handler
                    mSelectRowHandler.onSelected(activityModel);
                }
            }
        });

        // Taps on the row itself always reach onSelected, whatever its state. Taps on the button,
        // cancel label or description go to their own listeners instead.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityModel activityModel = (ActivityModel) v.getTag();
                mSelectRowHandler.onSelected(activityModel);
            }
        });

        return vi;
    }

    /**
     * Picasso's get() loads synchronously, so the load runs on a new thread. An IOException leaves
     * bitmap null, and the image view is then left unchanged.
     */
    public void setImage(final String url,float alpha,final CircleImageView imageView) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = Picasso.with(Concordian.getInstance().app.getBaseContext()).load(url).noPlaceholder().get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Bitmap dstBmp;
                if (bitmap!=null) {
                    // crop to a centered square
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
                    // Views may only be changed on the main thread, so the cropped bitmap is
                    // posted to a Handler on the main looper.
                    new Handler(Concordian.getInstance().app.getBaseContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(dstBmp);
                        }
                    });
                }
            }
        });
        // Each call starts its own thread, so several calls for the same view finish in whatever
        // order their loads complete.
        thread.start();


    }

}
