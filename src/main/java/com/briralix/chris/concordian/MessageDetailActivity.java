/*
 * Shows one announcement, taken from the Concordian singleton's currentMessage, and lets the user
 * answer it or delete it. onCreate styles the screen as an event or as news and fills in the
 * header, the HTML body, the pin, the dates and the yes/no feedback controls from the message
 * JSON. It then calls readMessage to post a read status to the server. The menu's delete item
 * opens DeleteDialogFragment, whose Delete button calls deleteMessage, and a successful reply
 * closes the screen. The yes and no buttons go through onBtnClicked, which posts the choice and,
 * on a JSON object reply, updates the feedback text and button alpha.
 */
package com.briralix.chris.concordian;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends AppCompatActivity {


    public static final String MESSAGE_PARAM = "message_param";

    /**
     * The announcement shown on this screen, set once in onCreate from the singleton; readMessage,
     * deleteMessage and onBtnClicked all read its appID, so it must be set before any of them
     * runs.
     */
    JSONObject message;
    /**
     * Display pattern with the full month name, used for both the added date and the expiry label.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");
    /**
     * Parses feedbackExpired as a date with no time, so the result is midnight at the start of
     * that day; the single d accepts both one-digit and two-digit days.
     */
    SimpleDateFormat feedbackFormat = new SimpleDateFormat("yyyy-MM-d");
    /**
     * Parses addedDate, which carries a time of day as well as the date.
     */
    SimpleDateFormat addedformat = new SimpleDateFormat("yyyy-MM-d HH:mm:ss") ;
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.delete) {
            // The dialog fragment reaches back to this activity through getActivity to run the
            // delete, so it must be shown from here.
            FragmentManager fm = getFragmentManager();
            DeleteDialogFragment dialog = new DeleteDialogFragment();
            dialog.show(fm, "");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The message comes from the shared singleton rather than from the launching intent, so
        // the caller must set currentMessage before starting this activity.
        message = Concordian.getInstance().currentMessage;
        getSupportActionBar().setTitle("");   // Disable the title
        final TextView headerTV = (TextView) findViewById(R.id.msg_detail_header);
        final WebView messageWV = (WebView) findViewById(R.id.msg_detail_webview);

        final ImageView pinIV = (ImageView) findViewById(R.id.msg_detial_pin);
        final TextView dateTV = (TextView) findViewById(R.id.msg_detail_date);
        final CircularImageView profileIV = (CircularImageView) findViewById(R.id.msg_detail_profileimage);
        final ImageView iconIV = (ImageView) findViewById(R.id.msg_detail_icon);
        final View lineV = findViewById(R.id.msg_detail_line);
        final Button yesBtn = (Button) findViewById(R.id.msg_detail_yes_button);
        final Button noBtn = (Button) findViewById(R.id.msg_detail_no_button);
        final LinearLayout feedbackLL = (LinearLayout) findViewById(R.id.msg_detail_feedback);
        final TextView feedbackMessageTV = (TextView)findViewById(R.id.msg_detail_feedback_message);
        final TextView expireTV = (TextView)findViewById(R.id.msg_detail_expire);

        final JSONObject user = Concordian.getInstance().getUser();
        // An empty url becomes null because Picasso rejects an empty path string; the image is
        // resized to 200x200 and center-cropped to fill the circular view.
        Picasso.with(getBaseContext())
                .load(user.optString("url").length() > 0 ? user.optString("url") : null)
                .resize(200, 200)
                .centerCrop()
                .into(profileIV);
        Log.d(getClass().getSimpleName(), message + "");

        // currentMessageEvent picks the event or news styling: toolbar color, the color of the
        // divider line, and the icon.
        if(Concordian.getInstance().currentMessageEvent){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#37A8FB")));
            lineV.setBackgroundColor(Color.parseColor("#37A8FB"));
            iconIV.setImageResource(R.drawable.event_icon);
        }
        else{
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#DA445D"))); //0xDA445D
            lineV.setBackgroundColor(Color.parseColor("#DA445D"));
            iconIV.setImageResource(R.drawable.news_icon);
        }

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);

            // This header text may be replaced by the feedback or news text below, and is then put
            // back at the end of onCreate if it is non-empty.
            headerTV.setText(message.optString("header"));
            messageWV.loadData(message.optString("message_original"), "text/html", "UTF-8");
            // An initial scale of 1 together with the wide viewport lets the page open fully
            // zoomed out to the screen width.
            messageWV.setInitialScale(1);
            messageWV.getSettings().setUseWideViewPort(true);
            messageWV.getSettings().setJavaScriptEnabled(true);
            messageWV.getSettings().setDefaultFontSize(40);
            messageWV.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            messageWV.getSettings().setSupportZoom(true);
            messageWV.getSettings().setBuiltInZoomControls(true);
            messageWV.getSettings().setDisplayZoomControls(false);
            // A color of 0 is fully transparent ARGB, so the layout behind the web view shows
            // through the HTML.
            messageWV.setBackgroundColor(0);

            // Reset to the normal color first; only an unanswered, unexpired feedback request
            // switches it to the alert color below.
            headerTV.setTextColor(getResources().getColor(R.color.headerNormal));  //Normal Color

            // Only messages with isFeedback "1" keep the yes/no controls; any other value falls
            // into the news branch, which hides them.
            if(message.optString("isFeedback").equals("1")){
               // Fallback header text, shown only when the message has no header of its own.
               headerTV.setText("Special Events - Will you Attend?");
               if(message.optString("feedback")!=null){
                   // An empty feedback value means the user has not answered yet; "Y" and "N" are
                   // the recorded answers.
                   if(message.optString("feedback").length()==0){
                       if(message.optString("feedbackExpired").length()>0){
                           try {
                               Date expireDate = feedbackFormat.parse(message.optString("feedbackExpired"));
                               Date now = new Date();
                               // The expiry parses to midnight, so the alert color stays on only
                               // until that day begins; if the date cannot be parsed, the header
                               // keeps the normal color.
                               if(expireDate.compareTo(now)>=0) {
                                   headerTV.setTextColor(getResources().getColor(R.color.headerAlert));
                               }
                           }catch(ParseException e){
                               e.printStackTrace();
                           }
                       }
                       else {
                               // An unanswered request with no expiry date always gets the alert
                               // color.
                               headerTV.setTextColor(getResources().getColor(R.color.headerAlert));
                       }

                   }
                   else if(message.optString("feedback").equals("Y")){
                       JSONObject feedbackMessages = message.optJSONObject("feedbackMessages");

                       try {
                           // Shows the server-supplied text for a "yes" answer; a missing "yes"
                           // key is caught and leaves the text unchanged.
                           feedbackMessageTV.setText(feedbackMessages.getString("yes"));
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }

                       // The chosen answer is drawn fully opaque and the other dimmed to 0.3
                       // alpha; onBtnClicked uses the same convention.
                       noBtn.setAlpha(0.3f);
                       yesBtn.setAlpha(1f);
                   }
                   else if(message.optString("feedback").equals("N")) {

                       JSONObject feedbackMessages = message.optJSONObject("feedbackMessages");

                       try {
                           feedbackMessageTV.setText(feedbackMessages.getString("no"));
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                    noBtn.setAlpha(1f);
                    yesBtn.setAlpha(0.3f);
                   }
               }

                // Runs whether or not the user has answered. It shows the expiry label and greys
                // out and disables both buttons once the date has passed.
                if(message.optString("feedbackExpired").length()>0){
                   try {
                        Date expire = feedbackFormat.parse(message.optString("feedbackExpired"));
                        expireTV.setText("Expire Date. " + sdf.format(expire));
                        Date now = new Date();
                        // Since the expiry is midnight at the start of its day, the buttons are
                        // disabled from the first moment of the expiry day itself, not after it.
                        if(expire.compareTo(now)<0){
                            yesBtn.setBackgroundColor(getResources().getColor(R.color.headerHint));
                            noBtn.setBackgroundColor(getResources().getColor(R.color.headerHint));
                            yesBtn.setEnabled(false);
                            noBtn.setEnabled(false);

                        }
                    }catch(ParseException e){
                       e.printStackTrace();
                    }
                }
                else{
                    // With no expiry date the label is hidden and the buttons stay enabled
                    // indefinitely.
                    expireTV.setVisibility(View.GONE);
                }
            }
            else {
                // News messages hide all the feedback controls and the profile image; the fallback
                // "News" header gives way to the message's own header if one is set.
                headerTV.setText("News");
                expireTV.setVisibility(View.GONE);
                feedbackMessageTV.setVisibility(View.GONE);
                feedbackLL.setVisibility(View.GONE);
                profileIV.setVisibility(View.GONE);
            }

            if(message.optString("priority").equals("pinned")){
                pinIV.setVisibility(View.VISIBLE);
            }
            else{
                // INVISIBLE rather than GONE keeps the pin's space in the layout, so the rest of
                // the row does not shift.
                pinIV.setVisibility(View.INVISIBLE);
            }
            // Restores the message's own header over the fallback texts set above, so those
            // fallbacks only appear when the header is empty or missing.
            if(message.optString("header")!=null&&message.optString("header").length() > 0)
                headerTV.setText(message.optString("header"));

            String addeddate = message.optString("addedDate");
            try {
                // An empty or malformed addedDate throws ParseException, which is caught and
                // leaves the date view with its layout text.
                Date d = addedformat.parse(addeddate);
                dateTV.setText(sdf.format(d));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            dateTV.setTextColor(getResources().getColor(R.color.headerHint));
        // Hold back drawing until the web view has been measured
        ViewTreeObserver vto = messageWV.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning false cancels each draw pass; once the web view has a non-zero height
                // the listener removes itself, so later passes draw normally.
                if(messageWV.getMeasuredHeight() != 0)
                    messageWV.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

        try {
            // Posts a read status on every onCreate, so recreating the activity, for example on
            // rotation, sends it again; a missing userId in the user object throws here and is
            // only logged.
            readMessage();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server this user has read the announcement; both success handlers only log the
     * reply and failures are ignored, so the screen does not depend on the result.
     */
    public void readMessage() throws JSONException {
        RequestParams params = new RequestParams();
        // get rather than optString, so a user object without userId throws JSONException before
        // any request is sent.
        params.put("user_id",  Concordian.getInstance().getUser().get("userId").toString());
        // optString sends an empty announcement_id if appID is missing, instead of throwing as
        // deleteMessage does.
        String id = message.optString("appID");
        params.put("announcement_id", id);
        params.put("type", "read");

        // The timestamp uses the same pattern as addedformat and is taken from the device clock in
        // its default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-d HH:mm:ss") ;
        Date d = new Date();
        String request_date = format.format(d);
        params.put("date", request_date);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post( Concordian.getInstance().url+"/apis_application/status.json",params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(getClass().getSimpleName(), response.toString());
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(getClass().getSimpleName(), response.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });


    }
    /**
     * Asks the server to delete this announcement for the user and closes the screen once it
     * answers successfully; on failure the screen stays open and nothing is shown.
     */
    public void deleteMessage() throws JSONException{
        RequestParams params = new RequestParams();
        params.put("user_id",  Concordian.getInstance().getUser().get("userId").toString());
        // getString throws JSONException when appID is missing, and the dialog's click handler
        // catches it, so no request is made.
        String id = message.getString("appID");
        params.put("announcement_id", id);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post( Concordian.getInstance().url+"/apis_application/delete.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(getClass().getSimpleName(), response.toString());
                // Stops any activity this one started with request code 1, then finish closes the
                // detail screen itself.
                finishActivity(1);
                finish();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(getClass().getSimpleName(), response.toString());
                finishActivity(1);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
    /**
     * The clicked view's id chooses the answer: the no button posts "N" and the yes button posts
     * "Y"; any other view does nothing.
     */
    public void onBtnClicked(View view) throws JSONException {

        if(view.getId()==R.id.msg_detail_no_button) {
            RequestParams params = new RequestParams();
            // optString sends an empty user_id if userId is missing, unlike readMessage and
            // deleteMessage, which throw.
            params.put("user_id", Concordian.getInstance().getUser().optString("userId"));
            // A missing appID throws JSONException out of this method before any request is sent.
            String id = message.getString("appID");
            params.put("announcement_id", id);
            params.put("feedback","N");

            AsyncHttpClient client = new AsyncHttpClient();
            // The UI changes only after the server replies with a JSON object; nothing changes
            // locally before that reply.
            client.post(Concordian.getInstance().url + "/apis_application/feedback.json", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d(getClass().getSimpleName(), response.toString());
                    try {
                        // getJSONObject throws if feedbackMessages is missing, which is caught
                        // here and leaves the text and buttons as they were.
                        JSONObject feedbackMessages = message.getJSONObject("feedbackMessages");

                        TextView feedMsg = (TextView) findViewById(R.id.msg_detail_feedback_message);
                        feedMsg.setText(feedbackMessages.getString("no"));

                        Button yes = (Button) findViewById(R.id.msg_detail_yes_button);
                        Button no = (Button) findViewById(R.id.msg_detail_no_button);

                        // The alpha pair mirrors the one onCreate uses for a stored "N" answer, so
                        // the screen looks the same after this answer as it will on a later visit.
                        yes.setAlpha(0.3f);
                        no.setAlpha(1f);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d(getClass().getSimpleName(), response.toString());


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });


        }
        else if(view.getId()==R.id.msg_detail_yes_button){
            // Same request as the no branch but with feedback "Y"; on an object reply the "yes"
            // text is shown and the yes button is made opaque.
            RequestParams params = new RequestParams();
            params.put("user_id", Concordian.getInstance().getUser().optString("userId"));
            String id = message.getString("appID");
            params.put("announcement_id", id);
            params.put("feedback","Y");

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(Concordian.getInstance().url+ "/apis_application/feedback.json", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d(getClass().getSimpleName(), response.toString());
                    try {
                        JSONObject feedbackMessages = message.getJSONObject("feedbackMessages");

                        TextView feedMsg = (TextView) findViewById(R.id.msg_detail_feedback_message);
                        feedMsg.setText(feedbackMessages.getString("yes"));

                        Button yes = (Button) findViewById(R.id.msg_detail_yes_button);
                        Button no = (Button) findViewById(R.id.msg_detail_no_button);

                        yes.setAlpha(1f);
                        no.setAlpha(0.3f);



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d(getClass().getSimpleName(), response.toString());

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });


        }
    }

    /**
     * Confirmation dialog for deleting the message. As a static nested DialogFragment it can be
     * rebuilt by the framework after a configuration change without holding a reference to an old
     * activity.
     */
    public static class DeleteDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // DialogTheme styles the AlertDialog; the Delete button calls deleteMessage on the
            // hosting activity, and Cancel only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            builder.setMessage("Are you sure to delete?")
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Handle DELETE
                            try {
                                ((MessageDetailActivity) getActivity()).deleteMessage();
                            } catch (JSONException e) {
                                // The JSONException from a missing appID or userId is only logged,
                                // so the user gets no message and the screen stays open.
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Handle CANCEL
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
