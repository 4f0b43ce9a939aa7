/*
 * Binds one row of a RecyclerView list of message groups, filled either from a typed Data record
 * or from a raw JSONObject. setData or setJsonObject stores the source, position and mode, and
 * then calls initView to fill the title, the HTML detail, the date label, the read styling and the
 * icon, and initModeView to shift the row for the current mode. initView reads data whenever it is
 * non-null and otherwise reads jsonObject, so JSON is shown only while data is still null.
 * setOnItemChecked ties the radio button to a Checked object that keeps the selection while the
 * holder is reused.
 */
package com.briralix.chris.concordian.view.message_group;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian.entities.Checked;
import com.briralix.chris.concordian.entities.response.get_group_message_res.Data;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageGroupItem extends RecyclerView.ViewHolder {


    /**
     * In EDIT the row layout is translated along x by the message_edit_mode dimension. In VIEW it
     * is put back at 0.
     */
    public static enum Mode {
        VIEW, EDIT
    }

    private static final String TAG = "MessageGroupItem";
    private Context context;
    private Data data;
    private JSONObject jsonObject;
    private int position;
    private Mode mode;
    private View message_group;
    private LinearLayout message_layout, msgTime;
    private TextView txtTitle, txtDetail, date;
    /**
     * Used both to parse data.message.date and to cut the current time down to whole minutes.
     */
    private String dateFormat = "yyyy-MM-dd HH:mm";
    private ImageView icon;
    /**
     * Now, formatted and then parsed again with dateFormat, so seconds and millis are dropped:
     * 10:15:42.500 becomes 10:15:00.000.
     */
    private Date currentDate;
    private RadioButton radioButton;
    private boolean isChecked = false;

    public MessageGroupItem(View itemView, Mode mode) {
        super(itemView);
        this.mode = mode;
        context = itemView.getContext();
        icon = (ImageView) itemView.findViewById(R.id.sms_icon);
        message_group = itemView.findViewById(R.id.message_group);
        message_layout = itemView.findViewById(R.id.linearLayout);
        txtTitle = (TextView) message_group.findViewById(R.id.txt_title);
        txtDetail = (TextView) message_group.findViewById(R.id.txt_detail);
        date = (TextView) message_group.findViewById(R.id.date);
        msgTime = (LinearLayout) message_group.findViewById(R.id.msg_time);
        radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);

    }

    /**
     * A ParseException comes from an unparsable data.message.date before any view is touched. It
     * skips initModeView too, so the row keeps whatever it showed last.
     */
    public void setData(Data data, int position, Mode mode) {
        this.data = data;
        this.position = position;
        this.mode = mode;

        try {

            initView(context);
            initModeView();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each JSON field is read in its own try, so a missing key only leaves that field at its
     * default ("" or false) rather than stopping the bind.
     */
    public void setJsonObject(JSONObject jsonObject, int position, Mode mode) {
        this.jsonObject = jsonObject;
        this.position = position;
        this.mode = mode;
        try {
            initView(context);
            initModeView();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * The current state is copied from Checked when the row is bound. Each click then flips it and
     * writes the result back to that same Checked object, so it can be restored when the holder is
     * rebound.
     */
    public void setOnItemChecked(Checked checked) {
        radioButton.setChecked(checked.isChecked);
        isChecked = checked.isChecked;
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain RadioButton cannot be unchecked by a click, so the listener drives the
                // state itself and alternates true and false on every click.
                if (!isChecked) {
                    isChecked = true;
                    radioButton.setChecked(isChecked);
                    checked.isChecked = isChecked;
                } else {
                    isChecked = false;
                    radioButton.setChecked(isChecked);
                    checked.isChecked = isChecked;
                }

            }
        });
    }

    public void initModeView() {

        if (mode == Mode.EDIT) {
            float offset = context.getResources().getDimensionPixelOffset(R.dimen.message_edit_mode);
            message_layout.setTranslationX(offset);

        } else {

            message_layout.setTranslationX(0);
        }

    }

    private void initView(Context context) throws ParseException {

        String title = "";
        String msg = "";
        Boolean isFeedback = false;
        Boolean isRead = false;
        String dates = "";

        // get currentDate for compare
        currentDate = new SimpleDateFormat(dateFormat, Locale.getDefault()).parse(
                new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date()));

        if (data != null) {

            title = data.title;
            msg = data.last_message;
            // In this source isFeedback is the string "1" and isRead is the integer 1. JSON uses
            // real booleans instead.
            isFeedback = data.message.isFeedback.equals("1");
            isRead = 1 == data.message.isRead;

            // Parsed with the same minute pattern as currentDate, so the two compare to the
            // minute.
            Date msgDate = new SimpleDateFormat(dateFormat, Locale.getDefault()).parse(data.message.date);

            // check if date of message and date current diff 1 minute
            if (msgDate.getTime() < currentDate.getTime() - (60 * 1000) ||
                    msgDate.getTime() > currentDate.getTime() + (60 * 1000)) {
                // Outside the one-minute window, only the text before the first space is shown,
                // which is the yyyy-MM-dd part. Example: now 10:15, message 10:13 is 120000 ms
                // older, so the date is shown.
                dates = data.message.date.split(" ")[0];

            } else {
                // Within the window on either side, the label is "Now" with a chevron. A message
                // at 10:14 against now 10:15:00 is exactly 60000 ms older, which is not less than
                // the bound, so it still shows "Now".
                dates = "Now \u276F";

            }
        } else {

            try {
                title = jsonObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                msg = jsonObject.getJSONObject("message").getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // createdTime is taken as epoch milliseconds and is not truncated, while
                // currentDate is.
                long createdTime = jsonObject.getJSONObject("message").getLong("createdTime");
                Date msgDate = new Date(createdTime);

                // check if date of message and date current diff 1 minute
                if (msgDate.getTime() < currentDate.getTime() - (60 * 1000) ||
                        msgDate.getTime() > currentDate.getTime() + (60 * 1000)) {
                    // Uses the day/month/two-digit-year format rather than the Data branch's raw
                    // date text.
                    dates = new SimpleDateFormat("dd/MM/yy").format(msgDate);

                } else {
                    dates = "Now \u276F";

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                isFeedback = jsonObject.getJSONObject("message").getBoolean("isFeedback");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                isRead = jsonObject.getJSONObject("message").getBoolean("isRead");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        Log.i(TAG, "initView: "+currentDate.toString());
        txtTitle.setText(title);
        // The message may hold HTML markup, which is rendered rather than shown as literal tags.
        txtDetail.setText(Html.fromHtml(msg));
        // This weight is overwritten by setIsReadView below, which always leaves txtDetail NORMAL.
        if (isRead) {
            txtDetail.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        } else {
            txtDetail.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
        date.setText(dates);
        setIsReadView(isRead);

        // A feedback group gets the feedback icon through Picasso. Every other group gets the
        // message icon set directly, which also replaces any feedback icon left by an earlier
        // bind.
        if (isFeedback) {
            Picasso.with(context).load(R.drawable.feedback_icon).into(icon);
        } else {
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_message_icon));

        }
    }

    /**
     * Unread rows get a bold blue date and a bold title. Read rows get a normal date and detail in
     * darkLight. The title stays textDark and the detail stays NORMAL weight in both cases.
     */
    public void setIsReadView(Boolean isRead) {
        if (!isRead) {
            date.setTextColor(ContextCompat.getColor(context, R.color.colorBlue));
            date.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            date.setTextColor(ContextCompat.getColor(context, R.color.colorBlue));
            txtTitle.setTextColor(ContextCompat.getColor(context, R.color.textDark));
            txtTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            txtDetail.setTextColor(ContextCompat.getColor(context, R.color.textDark));
            txtDetail.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        } else {
            date.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            date.setTextColor(ContextCompat.getColor(context, R.color.darkLight));
            txtTitle.setTextColor(ContextCompat.getColor(context, R.color.textDark));
            txtTitle.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            txtDetail.setTextColor(ContextCompat.getColor(context, R.color.darkLight));
            txtDetail.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        }
    }


}
