/*
 * A list adapter for emergency-message receivers, where each row is a JSONObject that shows a
 * name, a role and a safe-status button. mResultFull keeps a copy of every receiver and mResult
 * holds the rows on screen, so searchText can rebuild the visible list from the copy. Tapping a
 * push receiver's button calls sendFeedback. That method posts the toggled feedback along with the
 * adapter's messageId, and on success writes the new value into both lists and redraws.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.briralix.chris.concordian._interface.CallbackListener;
import com.briralix.chris.concordian.connection.BaseDataLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ManageEmergencyActivityAdapter extends BaseAdapter {
    Context mContext;
    List mResult;
    /**
     * Static, so every instance shares it, and each constructor call reassigns it.
     */
    private static LayoutInflater inflater;
    ProgressDialog mProgressDialog;
    List mResultFull;
    String mMessageId;

    public ManageEmergencyActivityAdapter(Context context, List list, String messageId) {
        this.mContext = context;
        this.mResult = list;
        // A separate copy of the incoming list, whereas mResult is the caller's list itself, so
        // clearing mResult in searchText also empties the caller's list.
        this.mResultFull = new ArrayList(list);
        this.mMessageId = messageId;
        inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the rows whose fullname, userId or mobile contains the query, ignoring case, and
     * rebuilds mResult from mResultFull in stored order. An empty query matches every row, because
     * every string contains the empty string, so the full list comes back. For example, the query
     * "AN" keeps a row whose fullname contains "an".
     */
    public void searchText(String query) {
        if(query.length() == 0){
            this.mResult.clear();
            this.mResult = new ArrayList(this.mResultFull);
            this.notifyDataSetChanged();
        }
        this.mResult.clear();
        for (int i = 0;i < this.mResultFull.size();i ++) {
            JSONObject obj = (JSONObject) this.mResultFull.get(i);
            if ((obj.optString("fullname").toLowerCase().contains(query.toLowerCase())) || (obj.optString("userId").toLowerCase().contains(query.toLowerCase())) || (obj.optString("mobile").toLowerCase().contains(query.toLowerCase()))) {
                this.mResult.add(obj);
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.mResult.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = inflater.inflate(R.layout.manage_emergency_view_holder, null);
        JSONObject receiverJSON = (JSONObject) this.mResult.get(i);
        vi.setTag(receiverJSON);

        TextView title = (TextView) vi.findViewById(R.id.textView_title);
        TextView desc = (TextView) vi.findViewById(R.id.textView_desc);
        Button button = (Button) vi.findViewById(R.id.safe_button);

        title.setText(receiverJSON.optString("fullname"));
        // Maps type p to Parent, e to Staff and s to Student, ignoring case. Any other value, or
        // no type at all, gives a blank line.
        desc.setText(receiverJSON.optString("type").equalsIgnoreCase("p") ? "Parent" : (receiverJSON.optString("type").equalsIgnoreCase("e")) ? "Staff" : (receiverJSON.optString("type").equalsIgnoreCase("s") ? "Student" : ""));

        // Only push receivers can be toggled. Feedback Y shows a green "Safed" label with no
        // background, and any other feedback shows a "Mark Safe" button. Every other send method
        // shows a disabled "SMS" button.
        if (receiverJSON.optString("sendMethod").equalsIgnoreCase("Push")) {
            if (receiverJSON.optString("feedback").equalsIgnoreCase("Y")) {
                button.setEnabled(true);
                button.setText("Safed");
                button.setBackground(null);
                button.setTextColor(mContext.getResources().getColor(R.color.green));
            } else {
                button.setEnabled(true);
                button.setText("Mark Safe");
                button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.waiting_button));
                button.setTextColor(mContext.getResources().getColor(R.color.white));
            }
        } else {
            button.setEnabled(false);
            button.setText("SMS");
            button.setBackground(null);
            button.setTextColor(mContext.getResources().getColor(R.color.white));
        }

        // The row's JSONObject is stored on the button, so the click handler acts on that receiver
        // rather than on a list position.
        button.setTag(receiverJSON);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject tag = (JSONObject) v.getTag();
                // Toggles the value: Y sends N, and anything else, including missing feedback,
                // sends Y.
                if (tag.optString("feedback").equalsIgnoreCase("Y")) {
                    sendFeedback("N", tag);
                } else {
                    sendFeedback("Y", tag);
                }
            }
        });
        return vi;
    }

    protected BaseDataLoader loader;

    /**
     * Blocks the screen with a progress dialog while the request runs, and both callbacks dismiss
     * it. The request sends the receiver's userId, the new feedback, this adapter's messageId, and
     * 0 for both bookingId and bookingNumber.
     */
    private void sendFeedback(final String feedback, final JSONObject receiverJSON) {
        mProgressDialog = ProgressDialog.show(mContext, "", "Loading. Please wait...", true);

        JSONObject params = new JSONObject();

        try {
            params.put("userId", receiverJSON.optString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            params.put("feedback", feedback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            params.put("bookingId", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            params.put("bookingNumber", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            params.put("messageId", this.mMessageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loader = BaseDataLoader.init(mContext).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/feedbackMessage", params, new CallbackListener() {
            @Override
            public void onSuccess(Object response) {
                mProgressDialog.dismiss();
                try {
                    // receiverJSON is the same object stored in the lists, so this put updates it
                    // in place. The two list writes then replace every entry that shares its
                    // fUserId in both the shown and the full list, so a later search keeps the new
                    // state.
                    receiverJSON.put("feedback", feedback);
                    setReceiverToArray(receiverJSON, mResult);
                    setReceiverToArray(receiverJSON, mResultFull);
                    notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Toast.makeText(mContext, "Send Successfully", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailed(String message) {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                mProgressDialog.dismiss();
            }
        });
    }


    /**
     * Replaces each entry whose fUserId string equals the receiver's and leaves every other entry
     * as it is.
     */
    private void setReceiverToArray(JSONObject receiverJSON, List list) {
        for (int i = 0;i < list.size();i ++) {
            JSONObject object = (JSONObject) list.get(i);
            if (object.optString("fUserId").equals(receiverJSON.optString("fUserId"))) {
                list.set(i, receiverJSON);
            }
        }
    }
}
