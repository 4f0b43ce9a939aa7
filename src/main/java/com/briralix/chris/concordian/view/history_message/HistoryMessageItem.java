/*
 * Binds one history message to a RecyclerView row: the sent date, an HTML body with inline images
 * and tappable links, a student avatar, optional yes/no feedback buttons with an expiry label, and
 * an edit-mode shift with a selection radio button. A bind goes through setDataSet or
 * setJSONObject, which store the record and position and then run setAddedDate, setFeedbackAble,
 * setMessage, setModeView and the avatar lookup in that order. Each helper reads dataSet whenever
 * it is non-null and jsonObject otherwise. A tapped link is first resolved through
 * FetchRedirectUrl, and after a write-storage permission check it is opened as a PDF, as a
 * downloaded image or in a browser. Feedback taps reach OnFeedbackClickListener with the row
 * position and the record id.
 */
package com.briralix.chris.concordian.view.history_message;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.Concordian;
import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian.Utilities.CircleTransform;
import com.briralix.chris.concordian.Utilities.FetchRedirectUrl;
import com.briralix.chris.concordian.Utilities.FileDownloader;
import com.briralix.chris.concordian._interface.OnFeedbackClickListener;
import com.briralix.chris.concordian.entities.Checked;
import com.briralix.chris.concordian.entities.response.get_history_message_res.Data;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class HistoryMessageItem extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Day-only pattern used both to parse feedbackExpired and to cut today's date down to
     * midnight, so the expiry check compares whole days.
     */
    private final String dateFormat = "yyyy-MM-dd";

    /**
     * Parses the 24-hour added-date string of Data records.
     */
    private final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Display pattern for Data added dates: weekday, month, day and a 12-hour clock with an AM/PM
     * marker.
     */
    private final String topDateFormat = "EEE MMMM, dd hh:mm aa";

    /**
     * Display pattern for the expiry label that follows the R.string.expire text.
     */
    private final String expireDateFormat = "MMMM dd,yyyy";
    private static final String TAG = "HistoryMessageItem";
    private Mode mode;
    private LinearLayout linearLayout;
    private RelativeLayout imageLayout;
    private CircleImageView mStudentImage;

    /**
     * Adapter position from the latest bind, passed back through the feedback listener callbacks.
     */
    private int position = 0;
    private View msg_group;
    private TextView message, addedDate, expiredDate;
    private LinearLayout feedBackGroup;
    private Button yes, no;
    /**
     * The backgrounds the layout gave the buttons, captured once so initFeedbackButton can restore
     * them after a recycled row had green, red or gray drawables set.
     */
    private final Drawable yesBackground, noBackground;
    /**
     * Mirrors the radio button so each tap in edit mode can flip it and write the new state into
     * the bound Checked.
     */
    private boolean isChecked = false;
    private RadioButton radioButton;
    private Html.ImageGetter getter;

    private OnFeedbackClickListener listener;
    private JSONObject jsonObject;
    private Data dataSet;
    private Context context;

    private final LinearLayout.LayoutParams params;
    private Picasso picasso;
    /**
     * Target width in pixels for inline message images, derived from the screen width in the
     * constructor.
     */
    private int imageWidth;
    private FragmentActivity mActivity;
    private final int REQUEST_CODE = 200;
    private ProgressDialog mProgressDialog;
    /**
     * The latest redirect lookup, kept so a new link tap can cancel one still pending.
     */
    private FetchRedirectUrl mFetchUrlTask;

    DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Looks up every child view once and works out the inline image width; the activity is kept
     * for window metrics, permission calls and starting viewers.
     */
    public HistoryMessageItem(FragmentActivity activity, View view, Mode mode) {
        super(view);
        this.mActivity = activity;
        this.mode = mode;
        this.context = view.getContext();
        linearLayout = view.findViewById(R.id.linearLayout);
        mProgressDialog = new ProgressDialog(mActivity);

        imageLayout = view.findViewById(R.id.imageLayout);
        mStudentImage = view.findViewById(R.id.imageView_studentImage);
        msg_group = view.findViewById(R.id.history_layout);

        message = msg_group.findViewById(R.id.txt_detail);
        addedDate = msg_group.findViewById(R.id.date);
        expiredDate = msg_group.findViewById(R.id.expired_date);
        feedBackGroup = msg_group.findViewById(R.id.feedBackGroupView);

        yes = msg_group.findViewById(R.id.yes_btn);
        // Both buttons carry this holder as their tag, which lets onClick hand the holder to
        // yesClicked through view.getTag().
        yes.setTag(this);
        no = msg_group.findViewById(R.id.no_btn);
        no.setTag(this);
        // Read before any bind replaces the backgrounds, so these are the layout's own drawables.
        yesBackground = yes.getBackground();
        noBackground = no.getBackground();

        radioButton = view.findViewById(R.id.radioButton);
        picasso = Picasso.with(context);

        message.measure(0, 0);
        params = (LinearLayout.LayoutParams) message.getLayoutParams();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen width less the message margins and a further 200 pixels; for example a
        // 1080-pixel-wide screen with 20-pixel side margins gives 1080 - 20 - 20 - 200 = 840.
        imageWidth = displayMetrics.widthPixels - params.leftMargin - params.rightMargin-200;

        // The row's root view carries the yes button, so code that holds only the item view can
        // reach it.
        view.setTag(yes);
    }

    @Override
    public void onClick(View view) {
        // Data records identify the message by appID. JSON records use their "id" string, and if
        // that key is missing the exception is logged and no callback fires. Only yesClicked
        // receives the holder.
        if (dataSet != null) {
            if (view == yes) {
                if (listener != null) {
                    listener.yesClicked((HistoryMessageItem) view.getTag(), position, dataSet.appID);
                }
            } else if (view == no) {
                if (listener != null) {
                    listener.noClicked(position, dataSet.appID);
                }
            }
        } else {
            if (view == yes) {
                if (listener != null) {
                    try {
                        listener.yesClicked((HistoryMessageItem) view.getTag(), position, jsonObject.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (view == no) {
                if (listener != null) {
                    try {
                        listener.noClicked(position, jsonObject.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public Button getYes() {
        return yes;
    }

    public enum Mode {
        VIEW,
        EDIT
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * The record and position are stored before the helpers run, because every helper reads them
     * from the fields.
     */
    public void setJSONObject(JSONObject jsonObject, int position) {
        this.jsonObject = jsonObject;
        this.position = position;
        setAddedDate();
        setFeedbackAble();
        setMessage();
        setModeView();

        // A record without "studentId" passes 0, which hides the avatar.
        if (jsonObject.has("studentId")) {
            try {
                String id=jsonObject.getString("studentId");
                setStudentImage(Integer.parseInt(id));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            setStudentImage(0);
        }
    }

    /**
     * Binds the typed record in the same order as setJSONObject, taking the avatar id straight
     * from the record.
     */
    public void setDataSet(Data dataSet, int position) {
        this.dataSet = dataSet;
        this.position = position;
        setAddedDate();
        setFeedbackAble();
        setMessage();
        setModeView();
        setStudentImage(dataSet.studentId);
    }

    /**
     * A non-zero id makes the avatar visible and fetches the children list on every bind. The
     * picture of the entry whose id matches is loaded as a circle, with the user drawable shown
     * while it loads. A null list hides the avatar.
     */
    private void setStudentImage(int studentId) {
        if (studentId != 0) {
            mStudentImage.setVisibility(View.VISIBLE);

            Concordian.getInstance().newListChildrenForUserId(null, true,
                    new Concordian.JSONArrayCallback() {
                        @Override
                        public void done(JSONArray array) {
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        JSONObject jsonObject = array.getJSONObject(i);
                                        // Entries may name the id "student_id" or "studentId".
                                        // With neither key local_id stays empty, which never
                                        // equals the string of a non-zero id.
                                        String local_id="";
                                        if (jsonObject.has("student_id")){
                                             local_id=jsonObject.optString("student_id");
                                        }
                                        else if (jsonObject.has("studentId")){
                                            local_id =jsonObject.optString("studentId");
                                        }

                                        if (jsonObject!=null && local_id.equals(String.valueOf(studentId))) {
                                            String pictureUrl = jsonObject.get("picture").toString();
                                            picasso.load(pictureUrl).placeholder(R.drawable.user).transform(new CircleTransform(pictureUrl)).into(mStudentImage);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            else {
                                mStudentImage.setVisibility(View.GONE);
                            }
                        }
                    });


        } else {
            mStudentImage.setVisibility(View.GONE);
        }
    }


    /**
     * Edit mode shifts the text and image columns right by the message_edit_mode dimension. View
     * mode sets the shift back to 0, so a recycled row does not keep an earlier offset.
     */
    public void setModeView() {
        if (mode == Mode.EDIT) {
            /*
             * move to right
             */

            float distance = context.getResources().getDimensionPixelOffset(R.dimen.message_edit_mode);
            linearLayout.setTranslationX(distance);
            imageLayout.setTranslationX(distance);
        } else {
            linearLayout.setTranslationX(0);
            imageLayout.setTranslationX(0);
        }
    }

    /**
     * Data records carry a 24-hour "yyyy-MM-dd HH:mm:ss" string. JSON records carry epoch milliseconds in
     * "createdTime".
     */
    private void setAddedDate() {
        try {
            if (dataSet != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());
                Date date = sdf.parse(dataSet.addedDate);
                SimpleDateFormat topFormat = new SimpleDateFormat(topDateFormat, Locale.getDefault());
                addedDate.setText(topFormat.format(date));
            } else {
                // If "createdTime" is missing, time stays 0 and the label shows the epoch date.
                long time = 0;
                try {
                    time = jsonObject.getLong("createdTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Date d = new Date(time);
                // JSON records show a short day/month/year form without a time, unlike Data
                // records.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
                addedDate.setText(sdf.format(d));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales by the smaller of two ratios and applies it to both axes, so the aspect ratio is
     * kept. For example, a 2000x500 bitmap with newWidth 1000 and newHeight 848 gives
     * min(1000/2000, 848/500) = 0.5, which yields 1000x250.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = (float) newWidth / (float) bm.getWidth() ;
        float scaleHeight = (float) newHeight / (float) bm.getHeight() ;
        scaleWidth = Math.min(scaleWidth, scaleHeight);
        scaleHeight = scaleWidth;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // The source bitmap is recycled, so callers must not use bm afterwards. The scale can also
        // enlarge: a 100x50 image with 840 and 1000 gives min(8.4, 20) = 8.4 and becomes 840x420.
        bm.recycle();
        return resizedBitmap;
    }

    /**
     * Renders the message in two passes. Plain HTML is set right away below. A background task
     * then rebuilds it with inline images and clickable links, and replaces the text when it
     * finishes, unless the holder was bound to another message meanwhile.
     */
    private void setMessage() {
        // Records which item this call is rendering; the background result is dropped if the
        // holder is bound to a different object by the time it arrives.
        final Object boundItem = dataSet != null ? dataSet : jsonObject;
		new AsyncTask<Void, Void, Spanned>() {

            @Override
            protected Spanned doInBackground(Void... params) {
                Spanned spanned = null;
                // Built inside doInBackground because fetching remote images with Picasso's get()
                // blocks and must stay off the main thread.
                getter = new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
						Drawable d=null;
						Log.i(TAG, "getDrawable: "+position);
                        try {
                            // Sources that start with neither "http" nor "www" are treated as data
                            // URIs: the text after the first comma is Base64-decoded. With no
                            // comma, indexOf gives -1, the +1 makes it 0, and the whole string is
                            // decoded.
                            if (!source.startsWith("http") && !source.startsWith("www")) {
                                byte[] decodedString = Base64.decode(source.substring(source.indexOf(",") + 1), Base64.DEFAULT);
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								// Embedded images are fitted within imageWidth by 1000 pixels
								// while keeping their proportions.
								Bitmap resizedBitmap=getResizedBitmap(decodedByte,imageWidth,1000);
                                d = new BitmapDrawable(context.getResources(), resizedBitmap);
                                d.setBounds(0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());
                                return d;
                            }
							// The image is resized to width imageWidth, and the height of 0 keeps its
							// aspect ratio.
							Bitmap bitmap = picasso.load(source).resize(imageWidth,0).get();
							d = new BitmapDrawable(context.getResources(), bitmap);
							d.setBounds( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
                        } catch (Exception e) {
							e.printStackTrace();
                        }
						// After any failure, d is still null and no image is drawn for that
						// source.
						return d;
                    }


                };

                if (dataSet != null) {
                    // The tag handler only logs tags that Html does not handle itself.
                    spanned = Html.fromHtml(dataSet.message_original,getter,new Html.TagHandler() {
                        @Override
                        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                            Log.i(TAG, "handleTag: "+tag);
                        }
                    });
                } else {
                    // A missing "messageOriginal" renders as empty text.
                    String messageOriginal = "";
                    try {
                        messageOriginal = jsonObject.getString("messageOriginal");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    spanned = Html.fromHtml(messageOriginal,getter,new Html.TagHandler() {
                        @Override
                        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                            Log.i(TAG, "handleTag: "+tag);
                        }
                    });
                }
                return spanned;
            }

            @Override
            protected void onPostExecute(Spanned spanned) {
                // The identity comparison with the object that is bound now discards results meant
                // for an earlier bind of this recycled holder.
                if (boundItem != (dataSet != null ? dataSet : jsonObject)) {
                    return;
                }
                setTextViewHTML(message, spanned);
            }
        }.execute();

		/*
		 * Show Movement Method
		 */
        Spanned s =null;
        // The first pass has no image getter, so the text shows at once without pictures, and its
        // links keep the default URLSpan behaviour until the background pass replaces them.
        if (dataSet != null) {
            s = Html.fromHtml(dataSet.message_original);
            message.setText(s);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            try {
                // If the key is missing, s stays null and setText clears the message view.
                s = Html.fromHtml(jsonObject.getString("messageOriginal"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.setText(s);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }




    /**
     * Puts a ClickableSpan over the same range and with the same flags as the URLSpan, then
     * removes the URLSpan, so a tap runs getCorrectUrl instead of the span's default open action.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                Log.i(TAG, "onClick: "+span.getURL());
                try {
                    getCorrectUrl(span.getURL());

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Any earlier lookup that is not yet cancelled is asked to cancel without interrupting it, and
     * a new one starts with the shared progress dialog.
     */
    private void getCorrectUrl(String url) throws IOException {
		if (mFetchUrlTask != null) {
			if (!mFetchUrlTask.isCancelled()) {
				mFetchUrlTask.cancel(false);
			}
		}

        mFetchUrlTask = new FetchRedirectUrl(mProgressDialog, false) {
            @Override
            protected void onPostExecute(String realUrl) {
                super.onPostExecute(realUrl);

                // A failed lookup only dismisses the dialog; nothing is opened.
                if (realUrl == null) {//if fetching the real URL fails
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    return;
                }

				// The resolved URL is routed by its suffix: ".pdf" to openPdf, ".jpg" or ".png" to
				// openImage, anything else to the browser. The check is case-sensitive, so a file
				// ending in ".PNG" opens in the browser.
				if(checkPermissionGranted()){
					if (realUrl.endsWith(".pdf")) {
						openPdf(realUrl);
					} else if(realUrl.endsWith(".jpg") || realUrl.endsWith(".png")) {
						openImage(realUrl);
					}else{
                        openWebView(realUrl);
                    }
				}else {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					requestWriteFilePermission();
				}
            }
        };
        mFetchUrlTask.execute(url);
    }
    /**
     * Dismisses the dialog left showing by the lookup, then hands the URL to any app that can view
     * it.
     */
    private void openWebView(String url){
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mActivity.startActivity(browserIntent);
    }
    /**
     * The file is downloaded through FileDownloader, then shared with an image viewer through the
     * app's FileProvider authority, with a read grant on the content URI.
     */
    private void openImage(String url){
        FileDownloader downloader = new FileDownloader(mProgressDialog, "", mActivity) {
            @Override
            protected void onPostExecute(String downloadedPath) {
                super.onPostExecute(downloadedPath);

                Uri uri = FileProvider.getUriForFile(mActivity, "com.briralix.chris.concordian.provider", new File(downloadedPath));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mActivity.startActivity(intent);
            }
        };
        downloader.execute(url);

    }
    /**
     * Hands the PDF URL to an external viewer without downloading it.
     */
    private void openPdf(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    /**
     * Converts every URLSpan in the rendered text into a tap handler that resolves redirects.
     */
    private void setTextViewHTML(TextView text, Spanned s) {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(s);
        URLSpan[] urls = strBuilder.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // LinkMovementMethod is what passes taps on to the ClickableSpans.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Booking numbers are read only from JSON records, so for Data records bookingNumber stays 0
     * and the YES label never shows a count.
     */
    private void initFeedbackButton(boolean expired) {
        int bookingNumber = 0;
        String feedback = "";
        if (dataSet != null) {
            feedback = dataSet.feedback;
        } else {
            feedback = jsonObject.optString("feedback");
            try {
                bookingNumber = jsonObject.getInt("bookingNumber");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both labels are reset first so a recycled row does not keep an earlier booking count.
        yes.setText("YES");
        no.setText("NO");

        // Feedback "Y" or "N" colours the chosen button. With no answer, both buttons turn gray
        // when expired and get back their layout backgrounds otherwise.
        if ("Y".equals(feedback)) {
            yes.setBackground(ContextCompat.getDrawable(context, R.drawable.green_button));
            no.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_button));

            if (bookingNumber > 0) {
                // For example, feedback "Y" with bookingNumber 3 gives the label "YES (3)".
                yes.setText("YES" + " (" + bookingNumber + ")");
            } else {
                yes.setText("YES");
            }
        } else if ("N".equals(feedback)) {
            yes.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_button));
            no.setBackground(ContextCompat.getDrawable(context, R.drawable.red_button));
        } else {
            if (expired) {
                yes.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_button));
                no.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_button));
            } else {
                yes.setBackground(yesBackground);
                no.setBackground(noBackground);
            }
        }
    }

    public void setOnFeedbackClickListener(OnFeedbackClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the feedback row only for messages that request feedback, works out expiry and enables
     * the buttons. Missing JSON keys leave the flags false and the expiry empty.
     */
    private void setFeedbackAble() {

        Boolean isFeedback = false;
        Boolean isSendQRCode = false;

        String feedbackExpired = "";

        if (dataSet != null) {
            // Data records encode the flag as the string "1".
            isFeedback = dataSet.isFeedback.equals("1");
            feedbackExpired = dataSet.feedbackExpired;
        } else {
            try {
                isFeedback = jsonObject.getBoolean("isFeedback");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                isSendQRCode = jsonObject.getBoolean("isSendQRCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                feedbackExpired = jsonObject.getString("feedbackExpired");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        if (isFeedback) {
            feedBackGroup.setVisibility(View.VISIBLE);
            expiredDate.setVisibility(View.VISIBLE);

            try {
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
                // Formatting today and parsing it back drops the time of day, so on the expiry day
                // both dates are the same midnight, compareTo returns 0 and the buttons stay
                // active.
                Date todayDate = sdf.parse(sdf.format(new Date()));

                // An empty or malformed expiry throws ParseException, which skips the label, the
                // button styling and the enabling below.
                Date expiredDate = sdf.parse(feedbackExpired);

                // format expired date
                SimpleDateFormat sdfExpired = new SimpleDateFormat(expireDateFormat, Locale.getDefault());
                this.expiredDate.setText(context.getString(R.string.expire) + sdfExpired.format(expiredDate));

                boolean expired = isExpired(todayDate, expiredDate);

                initFeedbackButton(expired);

                if (!expired) {
                    this.yes.setEnabled(true);
                    this.no.setEnabled(true);
                    // Click listeners are attached only while the message is open for answers.
                    this.yes.setOnClickListener(this);
                    this.no.setOnClickListener(this);
                } else {
                    this.yes.setEnabled(false);
                    this.no.setEnabled(false);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Only JSON records can set isSendQRCode; when it is set, the feedback row and expiry
            // label are hidden even though feedback was requested.
            if (isSendQRCode) {
                feedBackGroup.setVisibility(View.GONE);
                expiredDate.setVisibility(View.GONE);
            }
        } else {
            feedBackGroup.setVisibility(View.GONE);
            expiredDate.setVisibility(View.GONE);
        }
    }

    /**
     * True only when targetDate is strictly after the expiry date.
     */
    private boolean isExpired(Date targetDate, Date feedbackExpired) {
        return (targetDate.compareTo(feedbackExpired) > 0);
    }

    /**
     * Only edit mode wires the radio button. The toggle starts from the item's checked.isChecked
     * and writes the new value into checked.
     */
    public void setOnItemCheck(final Checked checked) {

        if (mode == Mode.EDIT) {

            radioButton.setChecked(checked.isChecked);
            isChecked = checked.isChecked;
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips the state and writes it to both the radio button and the
                    // shared Checked object, so the selection survives recycling.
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

    }



	/**
	 * Checked before any resolved link is opened.
	 */
	private boolean checkPermissionGranted(){
		return ActivityCompat.checkSelfPermission(mActivity,
				WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for write access with request code 200; the result goes to mActivity.
	 */
	private void requestWriteFilePermission() {
		ActivityCompat.requestPermissions(mActivity,
				new String[]{WRITE_EXTERNAL_STORAGE},
				REQUEST_CODE);
	}

}
