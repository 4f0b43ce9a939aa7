/*
 * Shows a row of profile cards built from one JSONArray. The first card is the signed-in staff or
 * parent user, made from the app's current UserModel, followed by the student objects passed to
 * setJsonArray. Each time the list is built, entries marked "temp" are pruned. Binding reads the
 * display fields straight from each JSON object, and a remote config flag decides whether a
 * classroom line appears. With more than three profiles one extra slot is counted and drawn
 * invisible.
 */
package com.briralix.chris.concordian.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.Concordian;
import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian.adapter.standard.DataObjectHolder;
import com.briralix.chris.concordian.entities.UserModel;
import com.briralix.chris.concordian.view.ProfileItemView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRecyclerViewAdapter extends RecyclerView.Adapter<DataObjectHolder> {
    /**
     * Starts empty so counting and binding work before setJsonArray is called.
     */
    private JSONArray mProfileList = new JSONArray();
    private Context context;
    /**
     * Taken from the app singleton; each bind reads "display_grade" from it.
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    private String show_grade;

    public ProfileRecyclerViewAdapter(Context context) {
        this.context = context;
        // The current user goes in first, then temp entries are pruned.
        setUserToList();
        removeDummyUser();
        this.mFirebaseRemoteConfig = Concordian.getInstance().mFirebaseRemoteConfig;

    }

    private void removeDummyUser() {

        if (mProfileList == null) {
            return;
        }
        // A list of one entry is left untouched, so a lone temp entry stays.
        if (mProfileList.length() <= 1) {
            return;
        }

        for (int i = 0; i < mProfileList.length(); i++) {
            try {
                JSONObject child = mProfileList.getJSONObject(i);
                // A "mode" key takes precedence: when it is present, "user_type" is not looked at
                // for that entry.
                if (child.has("mode")) {
                    String mode = child.getString("mode");
                    if ("temp".equals(mode)) {
                        // The element that slides into slot i is looked at next.
                        mProfileList.remove(i);
                        i--;
                    }
                } else if (child.has("user_type")) {
                    String mode = child.getString("user_type");
                    if ("temp".equals(mode)) {
                        mProfileList.remove(i);
                        i--;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void setUserToList() {
        if (Concordian.getInstance().isStaffUser()) {
            UserModel userModel = Concordian.getInstance().getCurrentUserObject();
            try {
                JSONObject jsonObject = new JSONObject();
                // Shortens the full name to the first word plus the last word's initial: "First
                // Middle Last" becomes "First L.", and a single word stays as is.
                String[] split = userModel.getFullname().split(" ");
                String shortName = "";
                if (split.length > 0) {
                    shortName += split[0];
                }
                if (split.length > 1) {
                    if (split[split.length - 1].length() > 0) {
                        shortName = shortName + " " + split[split.length - 1].substring(0, 1).toUpperCase() + ".";
                    }
                }
                jsonObject.put("Nickname", shortName);
                jsonObject.put("picture", userModel.getUrl());
                // The staff id is stored under "student_id", but binding reads "studentCode", so
                // this card shows an empty id line.
                jsonObject.put("student_id", userModel.getStaffUserId());
                // Tagging "staff" means pruning never removes this entry.
                jsonObject.put("user_type", "staff");
                jsonObject.put("id", userModel.getId());
                mProfileList.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (Concordian.getInstance().isParentUser()) {
            // Same steps as the staff branch, with the parent id and a "parent" tag.
            UserModel userModel = Concordian.getInstance().getCurrentUserObject();
            try {
                JSONObject jsonObject = new JSONObject();
                String[] split = userModel.getFullname().split(" ");
                String shortName = "";
                if (split.length > 0) {
                    shortName += split[0];
                }
                if (split.length > 1) {
                    if (split[split.length - 1].length() > 0) {
                        shortName = shortName + " " + split[split.length - 1].substring(0, 1).toUpperCase() + ".";
                    }
                }
                jsonObject.put("Nickname", shortName);
                jsonObject.put("picture", userModel.getUrl());
                jsonObject.put("student_id", userModel.getParentUserId());
                jsonObject.put("user_type", "parent");
                jsonObject.put("id", userModel.getId());
                mProfileList.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void setParentUserToList() {
    }

    @NonNull
    @Override
    public DataObjectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each card is a ProfileItemView created in code and sized to wrap its content.
        ProfileItemView profileItemView = new ProfileItemView(parent.getContext());

        profileItemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        return new DataObjectHolder(profileItemView);

    }

    @Override
    public void onBindViewHolder(@NonNull DataObjectHolder holderProfile, int position) {
        setDataToView(holderProfile, position);
    }

    private void setDataToView(DataObjectHolder holderProfile, int position) {
        ProfileItemView profileItemView = (ProfileItemView) holderProfile.itemView;
        String name = null;
        String classroom = null;
        String pic_url = null;
        String student_id = null;
        String temp = null;
        JSONObject jsonObject;
        // Positions past the list end are the padding slot from getItemCount; INVISIBLE hides the
        // card but keeps its space.
        if (position > mProfileList.length() - 1) {
            profileItemView.mainLayout.setVisibility(View.INVISIBLE);
            return;
        } else {
            // Set visible again because a hidden card can be rebound to a real position.
            profileItemView.mainLayout.setVisibility(View.VISIBLE);

        }
        try {
            jsonObject = mProfileList.optJSONObject(position);
            // "Nickname" is preferred, then lowercase "nickname"; with neither, name stays null.
            if (jsonObject.has("Nickname")) {
                name = jsonObject.getString("Nickname");
            } else if (jsonObject.has("nickname")) {
                name = jsonObject.getString("nickname");

            }
            if (jsonObject.has("classroom")) {
                classroom = jsonObject.getString("classroom");
            }
            // A "display_grade" value of "N" blanks classroom, which drops that line from the
            // label.
            if(mFirebaseRemoteConfig.getString("display_grade").equals("N")){//hide classroom
                classroom = "";
            }
            if (jsonObject.has("picture")) {
                pic_url = jsonObject.getString("picture");
            }
            if (jsonObject.has("temp")) {
                temp = jsonObject.getString("temp");
            }
            // Without "studentCode" the id line is empty.
            if (jsonObject.has("studentCode")) {
                student_id = jsonObject.getString("studentCode");
            } else {
                student_id = "";
            }

        } catch (JSONException e) {
            // On a read error, fields already read are kept and the id line is empty.
            e.printStackTrace();
            student_id = "";
        }

        // A "temp" value of "temp", or no name at all, gives the default user drawable and no
        // label.
        if (temp != null && temp.equals("temp") || name == null) {
            profileItemView.setDrawableImage(R.drawable.user);
        } else {
            // Nickname, classroom and code give three lines; an empty classroom gives two.
            String label = name + (!TextUtils.isEmpty(classroom) ? "\n" + classroom : "") + "\n" + student_id;
            profileItemView.setName(label);
            // The count reaches 4 only when more than three profiles exist, so those larger rows
            // use the smaller 0.1 image factor.
            if (getItemCount() >= 4) {
                profileItemView.setImage(pic_url, 0.1f);
            } else {
                profileItemView.setImage(pic_url, 0.15f);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: four profiles give a count of five, the fifth being the hidden slot; three
        // profiles give three.
        if (mProfileList.length() > 3) {
            return mProfileList.length() + 1;
        } else {
            return mProfileList.length();
        }
    }

    public void setJsonArray(JSONArray jsonArray) {
        // Rebuilds the list from scratch: the current user first, then each given object.
        mProfileList = new JSONArray();
        JSONObject jsonObject;
        setUserToList();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonObject = jsonArray.optJSONObject(i);
                // Writing "student" over user_type means only a "mode" of "temp" can prune these
                // entries.
                jsonObject.put("user_type", "student");
                mProfileList.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Pruning runs once, after all entries are in.
        removeDummyUser();
    }

    public JSONObject getJsonObjectAtIndex(int index) {
        // optJSONObject gives null for the padding slot or any index past the end.
        return mProfileList.optJSONObject(index);
    }
}
