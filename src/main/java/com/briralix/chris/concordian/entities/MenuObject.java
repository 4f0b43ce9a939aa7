/*
 * Menu entries live in a single JSONObject, and four parallel static arrays describe the audience
 * flags a menu can carry. saveData and deleteData hand the work to the Concordian singleton and
 * forward its outcome to the caller's callback. The icon File is held in its own field, while
 * setIcon stores the icon's URL in the JSON.
 */
package com.briralix.chris.concordian.entities;

import android.util.Log;

import com.briralix.chris.concordian.Concordian;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a menu JSONObject, and every getter and setter reads or writes that object directly. It is
 * serialized as its JSON text.
 */
public class MenuObject implements Serializable {

    /**
     * The four arrays are read by the same index, and each holds 26 entries that must be kept in
     * step. For example, index 10 means key forGrade1, title "Show in grade 1 menu", short label
     * G1 and long label Grade 1.
     */
    public static final String[] CELL_KEYS = new String[]{
            "forParent",        "forStaff",         "forStudent",       "forStaffWithChild" ,"forAdmin"
            ,"forNursery",      "forPreK",          "forKindergarten1", "forKindergarten2"  ,"forKindergarten3"
            ,"forGrade1",       "forGrade2",        "forGrade3",        "forGrade4"         ,"forGrade5"
            ,"forGrade6",       "forGrade7",        "forGrade8",        "forGrade9"         ,"forGrade10"
            ,"forGrade11",      "forGrade12",       "forLevel1",        "forLevel2"         ,"forLevel3"
            , "forLevel4"
    };

    public static final String[] CELL_TITLE = new String[]{
            "Show in parent menu"       ,"Show in staff menu"           ,"Show in student menu"         ,"Show in staff with child menu","Show in admin menu"
            ,"Show in nursery menu"     ,"Show in Pre-K menu"           ,"Show in kindergarten 1 menu"  ,"Show in kindergarten 2 menu" ,"Show in kindergarten 3 menu"
            ,"Show in grade 1 menu"     ,"Show in grade 2 menu"         ,"Show in grade 3 menu"         ,"Show in grade 4 menu"         ,"Show in grade 5 menu"
            ,"Show in grade 6 menu"     ,"Show in grade 7 menu"         ,"Show in grade 8 menu"         ,"Show in grade 9 menu"         ,"Show in grade 10 menu"
            ,"Show in grade 11 menu"    ,"Show in grade 12 menu"        ,"Show in level 1 menu"         ,"Show in level 2 menu"         ,"Show in level 3 menu"
            , "Show in level 4 menu"
    };

    public static final String[] CELL_SHORT = new String[]{
            "P"     ,"S"    ,"ST"   ,"SC"   ,"A"
            ,"N"    ,"PK"   ,"K1"   ,"K2"   ,"K3"
            ,"G1"   ,"G2"   ,"G3"   ,"G4"   ,"G5"
            ,"G6"   ,"G7"   ,"G8"   ,"G9"   ,"G10"
            ,"G11"  ,"G12"  ,"1"    ,"2"    ,"3"
            , "4"
    };

    public static final String[] CELL_LONG = new String[]{
            "Parent"    ,"Staff"        ,"Student"              ,"Staff with Child","Admin"
            ,"Nursery"  ,"Pre-K"        ,"Kindergarten 1"       ,"Kindergarten 2"   ,"Kindergarten 3"
            ,"Grade 1"  ,"Grade 2"      ,"Grade 3"              ,"Grade 4"          ,"Grade 5"
            ,"Grade 6"  ,"Grade 7"      ,"Grade 8"              ,"Grade 9"          ,"Grade 10"
            ,"Grade 11" ,"Grade 12"     ,"Level 1"              ,"Level 2"          ,"Level 3"
            ,"Level 4"
    };

    /**
     * PARENT_MENU, STAFF_MENU and STUDENT_MENU are the same keys as CELL_KEYS[0], [1] and [2].
     */
    private final String ICON = "icon", ICON_URL = "iconUrl", TITLE = "title", URL = "url", PARENT_ID = "parentId",
            PARENT_MENU = "forParent", STAFF_MENU = "forStaff", STUDENT_MENU = "forStudent", ORDER = "order",
            COLOR = "color", EDITABLE = "editable", BUILD_VERSION = "buildVersion";
    /**
     * The field is transient, so default serialization skips it; writeObject and readObject carry
     * it as its JSON text instead.
     */
    private transient JSONObject jsonObject;
    File icon;

    /**
     * The default fields are written first and the JSON string last, and readObject must read them
     * in that same order. A null jsonObject is written as null and read back as null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(jsonObject == null ? null : jsonObject.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            jsonObject = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            // A JSON string that cannot be parsed is reported to the stream reader as an
            // IOException that wraps the JSONException.
            throw new IOException(e);
        }
    }

    /**
     * With a null argument, jsonObject stays null. Of the methods that read jsonObject, only the
     * three getIs...Menu methods check for null before using it.
     */
    public MenuObject(JSONObject object){
        if(object != null){
            try {
                jsonObject = object;
                // This puts into the caller's own object, not a copy, and it overwrites any
                // editable or buildVersion value the object already had.
                jsonObject.put(EDITABLE, true);
                jsonObject.put(BUILD_VERSION, 0);
            }catch (Exception e){}
        }
    }

    public MenuObject() {
        try {
            jsonObject = new JSONObject();
        }catch (Exception e){}
    }

    public JSONObject getJSONObject(){
        return jsonObject;
    }

    /**
     * optString returns an empty string when the key is missing, and the getters below do the
     * same; getOrder and getBuildVersion return 0 when their key is missing.
     */
    public String getObjectId(){
        return jsonObject.optString("id");
    }

    public String getIconUrl(){
        return jsonObject.optString(ICON_URL);
    }

    public String getParentId() {
        return jsonObject.optString(PARENT_ID);
    }

    public String getTitle() {
        return jsonObject.optString(TITLE);
    }

    public String getUrl() {
        return jsonObject.optString(URL);
    }

    public int getOrder() {
        return jsonObject.optInt(ORDER);
    }

    /**
     * The same URL is stored under both the icon key and the iconUrl key.
     */
    public void setIcon(File icon, String url) {
        this.icon = icon;
        try {
            jsonObject.put(ICON_URL, url);
            jsonObject.put(ICON, url);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setColor(String color) {
        try {
            jsonObject.put(COLOR, color);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setEditable(boolean editable) {
        try {
            jsonObject.put(EDITABLE, editable);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setBuildVersion(int buildVersion) {
        try {
            jsonObject.put(BUILD_VERSION, buildVersion);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setParentId(String parentId){
        try {
            jsonObject.put(PARENT_ID, parentId);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setTitle(String title){
        try {
            jsonObject.put(TITLE, title);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setUrl(String url){
        try {
            jsonObject.put(URL, url);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setOrder(int order){
        try {
            jsonObject.put(ORDER, order);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String getColor() {
        return jsonObject.optString(COLOR);
    }

    /**
     * The value comes back boxed, and it is false when the key is missing or is not a boolean.
     */
    public Boolean getEditable() {
        return jsonObject.optBoolean(EDITABLE);
    }

    public int getBuildVersion() {
        return jsonObject.optInt(BUILD_VERSION);
    }

    /**
     * The menu passes itself to updateMenu and hands the result or error message to saveCallback
     * without changing it.
     */
    public void saveData(final Concordian.JSONObjectCallback saveCallback) {
        Concordian.getInstance().updateMenu(MenuObject.this, new Concordian.JSONObjectCallback() {
            @Override
            public void done(JSONObject result) {
                saveCallback.done(result);
            }

            @Override
            public void error(String message) {
                saveCallback.error(message);
            }
        });
    }

    /**
     * The JSON result of the delete is dropped, and callback.done() is called with no arguments.
     * An error is logged under the tag "error" before it is forwarded.
     */
    public void deleteData(final Concordian.Callback callback) {
        Concordian.getInstance().deleteMenu(this, new Concordian.JSONObjectCallback() {
            @Override
            public void done(JSONObject object) {
                callback.done();
            }

            @Override
            public void error(String message) {
                Log.d("error", message);
                callback.error(message);
            }
        });
    }

    /**
     * A menu with no JSON object counts as not being a parent menu; the staff and student checks
     * below follow the same rule.
     */
    public boolean getIsParentMenu() {
        if(jsonObject == null){
            return false;
        }else{
            return jsonObject.optBoolean(PARENT_MENU);
        }
    }

    public boolean getIsStaffMenu() {
        if(jsonObject == null){
            return false;
        }else{
            return jsonObject.optBoolean(STAFF_MENU);
        }
    }

    public boolean getIsStudentMenu() {
        if(jsonObject == null){
            return false;
        }else{
            return jsonObject.optBoolean(STUDENT_MENU);
        }
    }

    /**
     * getBoolean is strict: if the key is missing or its value cannot be read as a boolean, the
     * JSONException is caught and the method returns false. An index outside 0 to 25 throws
     * ArrayIndexOutOfBoundsException, which is not caught. For example, getGradeMenu(10) reads
     * forGrade1.
     */
    public boolean getGradeMenu(int index){
        try {
            return jsonObject.getBoolean(CELL_KEYS[index]);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the flag named by CELL_KEYS[index]. For example, setGradeMenu(0, true) sets
     * forParent, which getIsParentMenu then reads.
     */
    public void setGradeMenu(int index, boolean checked){
        try {
            jsonObject.put(CELL_KEYS[index], checked);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
