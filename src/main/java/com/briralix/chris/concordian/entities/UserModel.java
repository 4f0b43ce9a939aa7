/*
 * User record that can be filled in two ways. Gson fills it through the SerializedName keys. The
 * JSONObject constructor first reads the snake_case keys, then lets camelCase and role-id keys
 * override them. getMenuUserId then chooses which of the parent, staff, student or general ids to
 * use for a given menu, and getUserIdType names the role key.
 */
package com.briralix.chris.concordian.entities;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class UserModel {
    @SerializedName("email")
    private String email;
    @SerializedName("nationality")
    private String nationality;
    @SerializedName("fullname")
    private String fullname;
    @SerializedName("token")
    private String token;
    @SerializedName("mobile")
    private String mobile;
    @SerializedName("url")
    private String url;
    @SerializedName("nationality_id")
    private String nationalityId;
    @SerializedName("parent_user_id")
    private String parentUserId;
    @SerializedName("student_user_id")
    private String studentUserId;
    @SerializedName("staff_user_id")
    private String staffUserId;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("target_user_id")
    private String targetUserId;
    @SerializedName("iedu_id")
    private String ieduId;
    @SerializedName("id")
    private String id;
    @SerializedName("welcome_message")
    private String welcomeMessage;
    @SerializedName("isAdmin")
    private Boolean isAdmin = false;
    @SerializedName("isActive")
    private Boolean isActive = true;

    public UserModel(){

    }
    public UserModel(JSONObject object) {
        if(object == null){
            return;
        }
        // optString falls back to an empty string, so after this block every string field read
        // here is non-null. optBoolean falls back to false, so a JSON object without isActive
        // leaves isActive false, even though the field's own default is true.
        welcomeMessage = object.optString("welcome_message");
        nationality = object.optString("nationality");
        fullname = object.optString("fullname");
        ieduId = object.optString("iedu_id");
        token = object.optString("token");
        mobile = object.optString("mobile");
        url = object.optString("url");
        email = object.optString("email");
        nationalityId = object.optString("nationality_id");
        parentUserId = object.optString("parent_user_id");
        studentUserId = object.optString("student_user_id");
        staffUserId = object.optString("staff_user_id");
        userId = object.optString("user_id");
        isAdmin = object.optBoolean("isAdmin");
        isActive = object.optBoolean("isActive");
        id = object.optString("id");

        // A key that is present here overrides the value from the first pass. For nationalityId,
        // the camelCase key nationalityId takes the place of nationality_id.
        if(object.has("email")){
            email = object.optString("email");
        }
        if(object.has("nationality")){
            nationality = object.optString("nationality");
        }
        if(object.has("fullname")){
            fullname = object.optString("fullname");
        }
        if(object.has("token")){
            token = object.optString("token");
        }
        if(object.has("mobile")){
            mobile = object.optString("mobile");
        }
        if(object.has("url")){
            url = object.optString("url");
        }
        if(object.has("nationalityId")){
            nationalityId = object.optString("nationalityId");
        }
        if(object.has("id")){
            id = object.optString("id");
        }
        // The order matters: each non-empty role id overwrites userId, so parentId wins over
        // staffId, and staffId wins over studentId. For example, {studentId:"s1", parentId:"p1"}
        // gives studentUserId "s1", parentUserId "p1" and userId "p1".
        if(object.has("studentId") && object.optString("studentId").length() > 0){
            userId = studentUserId = object.optString("studentId");
        }
        if(object.has("staffId") && object.optString("staffId").length() > 0){
            userId = staffUserId = object.optString("staffId");
        }
        if(object.has("parentId") && object.optString("parentId").length() > 0){
            userId = parentUserId = object.optString("parentId");
        }
        if(object.has("isAdmin")){
            isAdmin = object.optBoolean("isAdmin");
        }
        if(object.has("isActive")){
            isActive = object.optBoolean("isActive");
        }
        // ieduId always ends up equal to userId, which replaces the iedu_id value read earlier.
        ieduId = userId;
    }

    public Boolean getActive() {
        return isActive;
    }

    public void setActive(Boolean active) {
        isActive = active;
    }

    /**
     * Returns null only when none of studentId, staffId or parentId is present and non-empty;
     * otherwise it builds a user with the constructor. The local values serve only for this check.
     * The object must be non-null, because has is called on it straight away.
     */
    public static UserModel getUser(JSONObject object){
        String student = null;
        String staff = null;
        String parent = null;

        if(object.has("studentId") && object.optString("studentId").length() > 0){
            student = object.optString("studentId");
            staff = student;
        }
        if(object.has("staffId") && object.optString("staffId").length() > 0){
            staff = object.optString("staffId");
        }
        if(object.has("parentId") && object.optString("parentId").length() > 0){
            parent = object.optString("parentId");
        }else{
            parent = staff;
        }
        if(parent == null){
            return null;
        }else{
            return new UserModel(object);
        }
    }

    private String getString(String input){
        return TextUtils.isEmpty(input) ? "" : input;
    }

    public String getEmail() {
        return email;
    }
    public String getFullname() {
         return fullname == null ? "" : fullname;
    }

    public String getIeduId() {
        return ieduId;
    }

    public String getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNationality() {
        return nationality;
    }

    public String getNationalityId() {
        return nationalityId;
    }

    public String getParentUserId() {
        return parentUserId;
    }

    public String getStaffUserId() {
        return staffUserId;
    }

    public String getStudentUserId() {
        return studentUserId;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null role ids are first replaced with empty strings, which changes the fields themselves.
     * The menu flags are then tried in the order parent, staff, student, and the first flag that
     * is true and has a non-empty id is used. For example, with forParent and forStaff both true,
     * parentUserId "" and staffUserId "t9", the result is "t9". With no match it falls back to
     * userId. A null menu returns userId as it is, which can still be null.
     */
    public String getMenuUserId(MenuObject menu) {
        if(menu != null){
            if(staffUserId == null){
                staffUserId = "";
            }
            if(parentUserId == null){
                parentUserId = "";
            }
            if(studentUserId == null){
                studentUserId = "";
            }
            if(userId == null){
                userId = "";
            }
            if(menu.getIsParentMenu() && parentUserId.length() > 0){
                return parentUserId;
            }else if(menu.getIsStaffMenu() && staffUserId.length() > 0){
                return staffUserId;
            }else if(menu.getIsStudentMenu() && studentUserId.length() > 0){
                return studentUserId;
            }else{
                return userId;
            }
        }else{
            return userId;
        }
    }

    /**
     * Checks the ids in the order parent, staff, student. If all three are null or empty, it still
     * returns "parentId".
     */
    public String getUserIdType() {
        if(parentUserId != null && parentUserId.length() > 0){
            return "parentId";
        }else if(staffUserId != null && staffUserId.length() > 0){
            return "staffId";
        }else if(studentUserId != null && studentUserId.length() > 0){
            return "studentId";
        }else{
            return "parentId";
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }
}
