/*
 * Shows one attendance row per student JSON object, lets staff set a new status for a student and,
 * with permission, contact a parent. The activity passes in the list, a date and five total
 * labels, and searchText filters the shown list against a full copy taken at construction. In
 * getView each row's status button opens a chooser that calls sendFeedback. sendFeedback posts the
 * status for mDateStr and, on success, updates the row's own object, swaps it into both lists,
 * redraws and asks the owning ManageAttandnaceActivity to reload. A row tap goes through
 * showContact, which fetches the student and offers to call or mail the chosen parent.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.briralix.chris.concordian._interface.CallbackListener;
import com.briralix.chris.concordian.connection.BaseDataLoader;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are held in raw lists, and every cast here assumes each element is a JSONObject.
 */
class ManageAttandnaceActivityAdapter extends BaseAdapter {

    Context mContext;
    /**
     * The list that getCount and getView read. It starts as the caller's own list object, so
     * clearing it in searchText empties that list too, and searchText may later replace it with a
     * new one.
     */
    List mResult;  //temp array to hold n search
    /**
     * Filled once in the constructor. searchText filters from it, and setReceiverToArray keeps it
     * matched after a status change, so rows added to the caller's list afterwards never reach it.
     */
    List mResultFull;   //the original full array
    /**
     * Static, so every adapter instance shares the inflater set by the most recent constructor.
     */
    private static LayoutInflater inflater = null;
    /**
     * Totals labels owned by the activity; only setReceiverToArray writes them.
     */
    TextView mTextViewPresent, mTextViewAbsent, mTextViewLate, mTextViewWasHere, mTextViewOnline;
    protected BaseDataLoader loader;
    /**
     * Reassigned by each showContact and sendFeedback call, and their callbacks dismiss whichever
     * dialog is held when they run.
     */
    ProgressDialog mProgressDialog;
    /**
     * Sent unchanged as the date field of every status update.
     */
    String mDateStr;


    public ManageAttandnaceActivityAdapter(Context context, List result,
                                           String dateStr,
                                           TextView textViewPresent,
                                           TextView textViewAbsent,
                                           TextView textViewLate,
                                           TextView textViewWasHere,
                                           TextView textViewOnline) {
        mContext = context;
        mResult = result;
        // Copied before any filtering, so searchText can bring back rows it removed from mResult.
        mResultFull = new ArrayList<>(result);

        mDateStr = dateStr;
        mTextViewAbsent = textViewAbsent;
        mTextViewPresent = textViewPresent;
        mTextViewLate = textViewLate;
        mTextViewWasHere = textViewWasHere;
        mTextViewOnline = textViewOnline;

        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }


    /**
     * Matches case-insensitively on any substring of fullname, userId or mobile, where a missing
     * key reads as empty and cannot match non-empty text. For text "an", a row with fullname
     * "Diana" is kept.
     */
    public void searchText(String text){
        if(text.length() == 0){
            mResult.clear();
            mResult = new ArrayList<>(mResultFull);
            notifyDataSetChanged();
        }

        // This also runs for empty text, which every row contains, so the list rebuilt above is
        // cleared and refilled with the same rows.
        mResult.clear();
        for(int i = 0; i < mResultFull.size(); i++)
        {
            JSONObject jsonObject = (JSONObject) mResultFull.get(i);

            if(jsonObject.optString("fullname").toLowerCase().contains(text.toLowerCase())
                    || jsonObject.optString("userId").toLowerCase().contains(text.toLowerCase())
                    || jsonObject.optString("mobile").toLowerCase().contains(text.toLowerCase())){
                mResult.add(jsonObject);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mResult.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * True when any of six medical or care fields holds text after trimming, and a missing key
     * reads as empty. For medicalNotes "  " and foodAllergies "nuts", the first check fails on the
     * trimmed empty string and the third returns true.
     */
    Boolean checkHaveMedical(JSONObject jsonObject){
        if(jsonObject.optString("medicalNotes").trim().length() > 0)
            return true;

        if(jsonObject.optString("medicalIssues").trim().length() > 0)
            return true;

        if(jsonObject.optString("foodAllergies").trim().length() > 0)
            return true;

        if(jsonObject.optString("nurseAdvice").trim().length() > 0)
            return true;

        if(jsonObject.optString("medicalCondition").trim().length() > 0)
            return true;

        return jsonObject.optString("specialRequest").trim().length() > 0;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // A new row is inflated on every call, so the listeners and tags below are set for exactly
        // the object at position.
        View view = inflater.inflate(R.layout.manage_emergency_view_holder, null);
        final JSONObject jsonObject = (JSONObject) mResult.get(position);
        view.setTag(jsonObject);
        TextView textView_title = (TextView) view.findViewById(R.id.textView_title);
        TextView textView_desc = (TextView) view.findViewById(R.id.textView_desc);
        Button button = (Button) view.findViewById(R.id.safe_button);
        ImageView healthImage = (ImageView) view.findViewById(R.id.healthImage);

        //Only the initial of the last name is shown
        String lastNameStr = "";
        // Both key spellings are accepted, with lastName taking precedence when both exist. A
        // lastName of "lee" becomes "L.", and an empty one adds nothing.
        if( jsonObject.has("lastName")){
            lastNameStr = jsonObject.optString("lastName");
        }else
        if( jsonObject.has("lastname")){
            lastNameStr = jsonObject.optString("lastname");
        }

        if(lastNameStr.length() > 0){
            lastNameStr = lastNameStr.substring(0, 1).toUpperCase() + ".";
        }

        // A missing nickname still leaves empty brackets after the name.
        textView_title.setText(jsonObject.optString("firstname") + " "
                + lastNameStr + " (" + jsonObject.optString("nickname") + ")");

        if(checkHaveMedical(jsonObject)){
            healthImage.setVisibility(View.VISIBLE);

            healthImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog rebuilds the same title and adds a labelled line for each medical
                    // key present. Presence is tested with has, so a key with a blank value still
                    // gets its label here, while the icon itself shows only when checkHaveMedical
                    // finds non-blank text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
                    String lastNameStr = "";
                    if( jsonObject.has("lastName")){
                        lastNameStr = jsonObject.optString("lastName");
                    }else
                    if( jsonObject.has("lastname")){
                        lastNameStr = jsonObject.optString("lastname");
                    }

                    if(lastNameStr.length() > 0){
                        lastNameStr = lastNameStr.substring(0, 1).toUpperCase() + ".";
                    }

                    builder.setTitle(jsonObject.optString("firstname") + " "
                            + lastNameStr + " (" + jsonObject.optString("nickname") + ")");

                    String text = "";

                    if(jsonObject.has("medicalNotes")) {
                        text += "Medical Notes: ";
                        text += jsonObject.optString("medicalNotes");
                        text += "\n";
                    }

                    if(jsonObject.has("medicalIssues")){
                        text += "Medical Issues: ";
                        text += jsonObject.optString("medicalIssues");
                        text += "\n";
                    }

                    if(jsonObject.has("foodAllergies")) {
                        text += "Food Allergies: ";
                        text += jsonObject.optString("foodAllergies");
                        text += "\n";
                    }

                    if(jsonObject.has("nurseAdvice")){
                        text += "Nurse Advice: ";
                        text += jsonObject.optString("nurseAdvice");
                        text += "\n";
                    }

                    if(jsonObject.has("medicalCondition")) {
                        text += "Medical Condition: ";
                        text += jsonObject.optString("medicalCondition");
                        text += "\n";
                    }

                    if(jsonObject.has("specialRequest")){
                        text += "Special Request: ";
                        text += jsonObject.optString("specialRequest");
                        text += "\n";
                    }
                    builder.setMessage(text);

                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
            });

        } else {
            // INVISIBLE keeps the icon's layout space, unlike GONE.
            healthImage.setVisibility(View.INVISIBLE);
        }
        textView_desc.setText(jsonObject.optString("studentCode") + " " + jsonObject.optString("classroom"));

        // Flags are tested in the order late, absent, wasHere, online, with present as the
        // fallback, so only the first true flag shows. A row with late and absent both true shows
        // Late. The online label comes from the remote config key customAttendanceStatus.
        if(jsonObject.optBoolean("late")){
            button.setEnabled(true);
            button.setText("Late");
            button.setBackground(ContextCompat.getDrawable(mContext, R.drawable.yellow_button));
            button.setTextColor(mContext.getResources().getColor(R.color.white));
        }else if(jsonObject.optBoolean("absent")){
            button.setEnabled(true);
            button.setText("Absent");
            button.setBackground(null);
            button.setBackground(ContextCompat.getDrawable(mContext,R.drawable.waiting_button));
            button.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        else if(jsonObject.optBoolean("wasHere")){
            button.setEnabled(true);
            button.setText("Was here");
            button.setBackground(null);
            button.setBackground(ContextCompat.getDrawable(mContext,R.drawable.waiting_button));
            button.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        else if(jsonObject.optBoolean("online")){
            button.setEnabled(true);
            button.setText(FirebaseRemoteConfig.getInstance().getString("customAttendanceStatus"));
            button.setBackground(null);
            button.setBackground(ContextCompat.getDrawable(mContext,R.drawable.online_button));
            button.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        else {
            button.setEnabled(true);
            button.setText("Present");
            button.setBackground(null);
            button.setBackground(ContextCompat.getDrawable(mContext,R.drawable.register_button));
            button.setTextColor(mContext.getResources().getColor(R.color.white));
        }


        // The click handler reads the row's object back from this tag.
        button.setTag(jsonObject);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final JSONObject receiverJSON = (JSONObject)v.getTag();
                // The order of these items fixes the index mapping below: 0 Present, 1 the remote
                // config label, 2 Late, 3 Absent, 4 Was here.
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("Present");
                arrayList.add(FirebaseRemoteConfig.getInstance().getString("customAttendanceStatus"));
                arrayList.add("Late");
                arrayList.add("Absent");
                arrayList.add("Was here/Not here now");

                AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                        .setTitle("Set Status")
                        .setItems(arrayList.toArray(new CharSequence[arrayList.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // sendFeedback takes online, absent, late, wasHere in that order,
                                // so index 2 passes true in the third slot for late, and Present
                                // sends all four as false. Each choice sets at most one flag.
                                if(which == 0){
                                    //Present
                                    sendFeedback(false, false, false, false, receiverJSON);
                                }else
                                if(which == 1){
                                    //Online
                                    sendFeedback(true, false, false, false, receiverJSON);
                                }else
                                if(which == 2){
                                    //Late
                                    sendFeedback(false, false, true, false, receiverJSON);
                                }else
                                if(which == 3){
                                    //Absent
                                    sendFeedback(false, true, false, false, receiverJSON);
                                }else
                                if(which == 4){
                                    //Was here
                                    sendFeedback(false, false, false, true, receiverJSON);
                                }else{
                                    // Any other index is sent as absent.
                                    sendFeedback(false, true, false, false, receiverJSON);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();

                alertDialog.show();

            }
        });

        view.setTag(jsonObject);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only users with the getParentContact permission get the parent menu, and for
                // others the tap does nothing.
                if(Concordian.getInstance().checkPermission("getParentContact")) {
                    String lastNameStr = "";
                    if (jsonObject.has("lastName")) {
                        lastNameStr = jsonObject.optString("lastName");
                    } else if (jsonObject.has("lastname")) {
                        lastNameStr = jsonObject.optString("lastname");
                    }

                    if (lastNameStr.length() > 0) {
                        lastNameStr = lastNameStr.substring(0, 1).toUpperCase() + ".";
                    }

                    String nameStr =
                            jsonObject.optString("firstname") + " "
                                    + lastNameStr + " (" + jsonObject.optString("nickname") + ")";
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                            .setTitle(nameStr)
                            .setItems(new CharSequence[]{"Father's Contact", "Mother's Contact"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Index 0 asks for Father and any other index for Mother.
                                    // showContact compares this word with each parent's relation,
                                    // ignoring case.
                                    if (which == 0) {
                                        showContact(jsonObject, "Father");

                                    } else
                                        showContact(jsonObject, "Mother");

                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    alertDialog.show();
                }
            }
        });


        return view;
    }

    /**
     * Fetches the student by studentId, then shows a dialog for the parent whose relation matches,
     * with options to call or mail them. A spinner covers the request until done or error
     * dismisses it.
     */
    void showContact(JSONObject jsonObject, String relation){
        String lastNameStr = "";
        if( jsonObject.has("lastName")){
            lastNameStr = jsonObject.optString("lastName");
        }else
        if( jsonObject.has("lastname")){
            lastNameStr = jsonObject.optString("lastname");
        }

        if(lastNameStr.length() > 0){
            lastNameStr = lastNameStr.substring(0, 1).toUpperCase() + ".";
        }

        final String nameStr = jsonObject.optString("firstname") + " "
                + lastNameStr + " (" + jsonObject.optString("nickname") + ")";
        mProgressDialog = ProgressDialog.show(mContext, "", "Loading. Please wait...", true);
        Concordian.getInstance().getStudent(jsonObject.optString("studentId"), true, new Concordian.JSONObjectCallback() {
            @Override
            public void done(JSONObject result) {
                mProgressDialog.dismiss();

                JSONObject targetParentBio = new JSONObject();
                JSONArray jsonArray = result.optJSONArray("parents");
                // When several parents match, the last one wins; when none match, or the match
                // has no bio, the empty object gives blank name, mobile and email.
                for(int i = 0; jsonArray != null && i < jsonArray.length(); i++){
                    // This inner jsonObject shadows the method parameter and names the parent
                    // entry inside the loop.
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if(jsonObject.optString("relation").equalsIgnoreCase(relation)){
                        targetParentBio = jsonObject.optJSONObject("bio") != null ? jsonObject.optJSONObject("bio") : new JSONObject();
                    }
                }
                // Copied to a final local so the click listener below can read it.
                final JSONObject finalTargetParentBio = targetParentBio;

                AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                        .setTitle(targetParentBio.optString("nameEN") + " (" + relation + ") " + nameStr)
                        .setItems(new CharSequence[]{"Call +" + targetParentBio.optString("mobile"),
                                "Mail " + targetParentBio.optString("email")},

                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            // ACTION_CALL places the call directly, without the
                                            // dialer, and needs the CALL_PHONE permission granted
                                            // at run time.
                                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                                            callIntent.setData(Uri.parse("tel:" + finalTargetParentBio.optString("mobile")));
                                            mContext.startActivity(callIntent);
                                        } else {
                                            // The chooser lists apps that accept the
                                            // message/rfc822 type, and the address goes into
                                            // EXTRA_EMAIL as a one-element array.
                                            Intent i = new Intent(Intent.ACTION_SEND);
                                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{finalTargetParentBio.optString("email")});
                                            i.setType("message/rfc822");
                                            mContext.startActivity(Intent.createChooser(i, "Choose an Email client :"));
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();
                alertDialog.show();


            }

            @Override
            public void error(String msg) {
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                mProgressDialog.dismiss();

            }
        });
    }

    /**
     * Posts one status change for receiverJSON's student on mDateStr to /setPresentStudent. The
     * body holds studentId, date and the four flags, each put in its own try so a failure leaves
     * the others in place. The row's local state changes only in onSuccess. On failure it stays as
     * before and the server message is shown.
     */
    private void sendFeedback(Boolean online,
                              Boolean absent,
                              Boolean late,
                              Boolean wasHere,
                              final JSONObject receiverJSON)
    {
        mProgressDialog = ProgressDialog.show(mContext, "", "Loading. Please wait...", true);
        final JSONObject jsonObject = new JSONObject();
        try{
            //add student's id
            jsonObject.put("studentId", receiverJSON.optString("studentId"));
        }catch (JSONException e){
            e.printStackTrace();
        }

        try{
            jsonObject.put("date", mDateStr);
        }catch (JSONException e){
            e.printStackTrace();
        }

        try{
            jsonObject.put("online", online);
        }catch (JSONException e){
            e.printStackTrace();
        }

        try{
            jsonObject.put("absent", absent);
        }catch (JSONException e){
            e.printStackTrace();
        }

        try{
            jsonObject.put("late", late);
        }catch (JSONException e){
            e.printStackTrace();
        }

        try{
            jsonObject.put("wasHere", wasHere);
        }catch (JSONException e){
            e.printStackTrace();
        }


        loader = BaseDataLoader.init(mContext).postJSONObject(
                Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/setPresentStudent",
                jsonObject, new CallbackListener() {
                    @Override
                    public void onSuccess(Object response) {
                        mProgressDialog.dismiss();
                        try {
                            // receiverJSON is the object tagged on the row, so these puts change
                            // what getView draws for that student.
                            receiverJSON.put("absent", absent);
                            receiverJSON.put("late", late);
                            receiverJSON.put("wasHere", wasHere);
                            receiverJSON.put("online", online);
                            // Run on both lists so the filtered view and the full list keep the
                            // same object; the rows are only those that passed the filter, so the
                            // classroom is loaded again for its totals.
                            setReceiverToArray(receiverJSON, mResult);
                            setReceiverToArray(receiverJSON, mResultFull);

                            // Redraws the rows with the new flags. The cast on the next line needs
                            // mContext to be a ManageAttandnaceActivity, or it throws
                            // ClassCastException.
                            notifyDataSetChanged();
                            ((ManageAttandnaceActivity) mContext).loadAttendance();
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }

                        // The toast shows even when a put above threw and was only logged.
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
     * Counts each status over list and writes the totals to the labels, swapping in receiverJSON
     * where the studentId matches.
     */
    private void setReceiverToArray(JSONObject receiverJSON, List list) {

        // Counting uses the same precedence as the button in getView, so each row lands in exactly
        // one total. For example, a row with late and absent both true counts only as late.
        int lateCount = 0, absentCount = 0, wasHereCount = 0, presentCount = 0, onlineCount = 0;
        for(int i = 0; i < list.size(); i++)
        {
            JSONObject jsonObject = (JSONObject) list.get(i);
            // An object is counted before it is replaced, but receiverJSON is the same instance
            // whose flags were already updated, so the new status is counted.
            if(jsonObject.optBoolean("late")){
                lateCount++;
            }else
            if(jsonObject.optBoolean("absent")){
                absentCount++;
            }else
            if(jsonObject.optBoolean("wasHere")){
                wasHereCount++;
            }else if(jsonObject.optBoolean("online")){
                onlineCount ++;
            }else
                presentCount++;

            // The labels are rewritten on every pass, so they end with the totals of the rows
            // last passed, until the reload writes the classroom's.
            mTextViewAbsent.setText(absentCount + " Absent");
            mTextViewPresent.setText(presentCount + " Present");
            mTextViewLate.setText(lateCount + " Late");
            mTextViewWasHere.setText(wasHereCount + " Was here");

            String onlineStatus = FirebaseRemoteConfig.getInstance().getString("customAttendanceStatus");
            mTextViewOnline.setText(onlineCount + " " + onlineStatus);

            // Rows are matched by comparing studentId as strings, and every matching row is
            // replaced by receiverJSON.
            if(jsonObject.optString("studentId").equals(receiverJSON.optString("studentId"))){
                list.set(i, receiverJSON);
            }
        }

    }

}
