/*
 * Binds a list of message JSON objects to list rows and handles deleting and opening them. getView
 * inflates a fresh row on each call and fills the header, preview, date, pin and colors from the
 * object's fields and the event flag. It also stores the object as the tag of both the row and its
 * delete button. The delete button shows DeleteDialogFragment, which shares this adapter's list;
 * once the server accepts the delete, it removes the message from that list and refreshes the
 * adapter. A row click either opens the profile editing web page or hands the message to
 * MessageDetailActivity through the Concordian singleton.
 */
package com.briralix.chris.concordian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {
    ArrayList result;
    Context context;
    private static LayoutInflater inflater=null;
    /**
     * Chooses event or news styling for all rows. It must be set before the first getView, because
     * the check there unboxes it and would throw on null.
     */
    public Boolean event;
    SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");
    /**
     * The parse patterns use a single d, which still accepts one- or two-digit days.
     */
    SimpleDateFormat feedbackFormat = new SimpleDateFormat("yyyy-MM-d");
    SimpleDateFormat addedformat = new SimpleDateFormat("yyyy-MM-d HH:mm:ss");
    private OnMessageInteractionListener listener;

    public MessageAdapter(Context context, ArrayList result) {
        this.result=result;
        this.context=context;
        // The inflater is static, so each construction replaces the one that every instance uses.
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateResults(ArrayList newResults) {
        // Replaces the list reference without copying it; a DeleteDialogFragment opened earlier
        // still removes from the old list.
        result = newResults;

        //Triggers the list update
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return result.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the message; the message is reached through the row's tag.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder
    {
        ImageView message_icon_imageview;
        View message_line_view;
        ImageView message_new_imageview;
        ImageView message_pin_imageview;
        Button message_delete_button;
        TextView message_date_textview;
        TextView message_header_textview;
        TextView message_preview_textview;
        JSONObject message;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The holder lives only for this call and is never attached to the row; it just groups the
        // looked-up views.
        final Holder holder=new Holder();
        View rowView;

        if (result.size() == 0)
        {
            rowView = inflater.inflate(R.layout.message_item, null);
            return rowView;
        }

        final JSONObject object = (JSONObject) result.get(position);
        // A new row is inflated every time and convertView is ignored, so no state from a recycled
        // row carries over.
        rowView = inflater.inflate(R.layout.message_item, null);
        rowView.setTag(object);
        holder.message = object;
        holder.message_icon_imageview = (ImageView) rowView.findViewById(R.id.message_icon_imageview);
        holder.message_line_view = rowView.findViewById(R.id.message_line_view);
        holder.message_header_textview = (TextView) rowView.findViewById(R.id.message_header_textview);
        holder.message_date_textview = (TextView) rowView.findViewById(R.id.message_date_textview);
        holder.message_delete_button = (Button) rowView.findViewById(R.id.message_delete_button);
        holder.message_pin_imageview = (ImageView) rowView.findViewById(R.id.message_pin_imageview);
        holder.message_preview_textview = (TextView) rowView.findViewById(R.id.message_preview_textview);
        holder.message_preview_textview.setText(object.optString("message"));
        holder.message_preview_textview.setTextColor(this.context.getResources().getColor(R.color.headerSubNormal));

        if (event)
        {
            holder.message_line_view.setBackgroundColor(Color.parseColor("#37A8FB"));// blue
            holder.message_icon_imageview.setImageResource(R.drawable.event_icon);
        }
        else
        {
            holder.message_line_view.setBackgroundColor(Color.parseColor("#DA445D"));//red
            holder.message_icon_imageview.setImageResource(R.drawable.news_icon);
        }

        holder.message_header_textview.setTextColor(this.context.getResources().getColor(R.color.headerNormal));

        //check if message feedback
        if (object.optString("isFeedback").equals("1"))
        {
            // Feedback messages get this default header, and the alert color below is applied only
            // while the feedback field is empty, meaning the question has not been answered.
            holder.message_header_textview.setText("Special Events - Will you Attend?");

            //check if user ever answer the question
            if (object.optString("feedback") != null && object.optString("feedback").length() == 0)
            {
                //case expiry date given
                if (object.optString("feedbackExpired").length() > 0)
                {
                    try {
                        // The expiry parses to the start of its day, so the alert color shows only
                        // while that moment is now or later; an unparsable date leaves the normal
                        // color.
                        Date feedbackExpired = feedbackFormat.parse(object.optString("feedbackExpired"));
                        if (feedbackExpired.compareTo(new Date()) >= 0) {
                            //can feedback
                            holder.message_header_textview.setTextColor(this.context.getResources().getColor(R.color.headerAlert));
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }                }
                else
                {
                    // With no expiry given, an unanswered feedback question is always highlighted.
                    holder.message_header_textview.setTextColor(this.context.getResources().getColor(R.color.headerAlert));

                }
            }
        }
        else
        {
            holder.message_header_textview.setText("News");
        }
        if (object.optString("priority").equals("pinned"))
        {
            holder.message_pin_imageview.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the pin's space, so rows with and without a pin lay out the same.
            holder.message_pin_imageview.setVisibility(View.INVISIBLE);
        }

        //Is this mean message is new?
        if (object.optString("readDate") != null)
        {
            if (object.optString("readDate").length() > 0)
            {
            }
        }
        if (object.optString("header") != null && object.optString("header").length() > 0)
        {
            // This runs after the feedback branch, so a non-empty header field overrides both
            // default labels.
            holder.message_header_textview.setText(object.optString("header"));
        }
        String addedDate = object.optString("addedDate");

        try {
            // The added time is shown as month name, day and year; on a parse failure the date
            // text keeps whatever the layout holds.
            Date addedDateObject = addedformat.parse(addedDate);

            holder.message_date_textview.setText(sdf.format(addedDateObject));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.message_date_textview.setTextColor(this.context.getResources().getColor(R.color.headerHint));
        // The tag lets the click listener read the message from the clicked view.
        holder.message_delete_button.setTag(object);
        holder.message_delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject message = (JSONObject) view.getTag();
                // The context must be an Activity. The platform FragmentManager is used because
                // the dialog extends android.app.DialogFragment.
                FragmentManager fm = ((Activity) MessageAdapter.this.context).getFragmentManager();
                DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment();
                deleteDialogFragment.deletingMessage = message;
                deleteDialogFragment.baseAdapter = MessageAdapter.this;
                // The dialog gets this adapter's current list reference, so its removal shows up
                // in this adapter.
                deleteDialogFragment.result = MessageAdapter.this.result;
                deleteDialogFragment.show(fm, "");
            }
        });
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject message = (JSONObject) view.getTag();
                // Verification messages open the profile editor instead of the detail screen.
                if (message.optString("isVerify").equals("1"))
                {
                    onEditProfilePressed();
                }
                else {
                    // The message and the event flag are set on the singleton before the detail
                    // activity starts, rather than being passed as Intent extras.
                    Concordian.getInstance().currentMessage = message;
                    Concordian.getInstance().currentMessageEvent = event;
                    Intent messageDetailIntent = new Intent(MessageAdapter.this.context, MessageDetailActivity.class);
                    MessageAdapter.this.context.startActivity(messageDetailIntent);
                }
            }
        });
        return rowView;
    }

    private void onEditProfilePressed()
    {
        Intent intent = new Intent(this.context, WebActivity.class);
        // A template with BASE_URL and TOKEN markers, passed through
        // MenuFragment.replaceVariableUrl before it goes out as the url extra.
        String joinedWebUrl = "BASE_URL/login/auto/TOKEN/editprofile";
        String replaceVariableUrl = MenuFragment.replaceVariableUrl(joinedWebUrl);
        intent.putExtra("url", replaceVariableUrl);
        this.context.startActivity(intent);
    }
    /**
     * Fields are set directly before show; the instance is retained so that they outlive a
     * recreation of the screen, as on rotation.
     */
    public static class DeleteDialogFragment extends DialogFragment
    {
        public ArrayList result;
        public MessageAdapter baseAdapter;
        public JSONObject deletingMessage;
        public DeleteDialogFragment()
        {
            super();
            setRetainInstance(true);
        }
        public void deleteMessage() throws JSONException {
            RequestParams params = new RequestParams();
            // Sends the current user's userId and the message's appID. getString throws
            // JSONException when appID is missing; the Delete click catches it, so no request goes
            // out.
            String userId = Concordian.getInstance().getUser().get("userId").toString();
            params.put("user_id", userId);
            params.put("announcement_id", deletingMessage.getString("appID"));
            AsyncHttpClient client = new AsyncHttpClient();
            String deleteMessageUrl = Concordian.getInstance().url + "/apis_application/delete.json";
            client.post(deleteMessageUrl, params, new JsonHttpResponseHandler()
            {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d(getClass().getSimpleName(), response.toString());
                    // remove uses equals, which JSONObject does not override, so this removes that
                    // exact object from the shared list.
                    result.remove(deletingMessage);
                    baseAdapter.notifyDataSetChanged();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A JSON array reply counts as success in the same way.
                    super.onSuccess(statusCode, headers, response);
                    Log.d(getClass().getSimpleName(), response.toString());
                    result.remove(deletingMessage);
                    baseAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // On failure the message stays in the list and nothing is shown.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Delete starts the request, and the dialog closes at once without waiting for the
                // reply.
                builder.setMessage("Are you sure to delete?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    deleteMessage();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel only lets the dialog close.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                return builder.create();
            }

    }
    public interface OnMessageInteractionListener
    {
        public void onDeleteMessage();
    }
}
