/*
 * Holds one process-wide instance that App.onCreate sets up through init. init fixes the server
 * base address and restores the saved user from the "concordian" SharedPreferences. The session
 * methods read that user as JSON and as a UserModel that is built when first needed;
 * setCurrentUser updates both and saves the JSON. Each server call builds a JSON body with params
 * or json and posts it to GOOGLE_CONCORDIAN_URL plus the endpoint through BaseDataLoader. A
 * Response subclass parses the answer and hands it to the typed callback. init has to run before
 * any post or preference access, because both use the application it stores.
 */
package com.briralix.chris.concordian;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.widget.Toast;

import com.briralix.chris.concordian._interface.CallbackListener;
import com.briralix.chris.concordian.connection.BaseDataLoader;
import com.briralix.chris.concordian.entities.ActivityModel;
import com.briralix.chris.concordian.entities.IconFile;
import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.entities.request.SendAnnouncementFeedbackReq;
import com.briralix.chris.concordian.entities.UserModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The application and its client layer: the current user (kept in SharedPreferences), the session
 * helpers, the toasts, and one method per server call. Each call goes through BaseDataLoader.
 */
public class Concordian {

    /**
     * Created lazily by getInstance and shared by every screen in the process.
     */
    private static Concordian instance;
    public static boolean debug = false;

    /**
     * After init, this is the same object as the private application field.
     */
    public ContextWrapper app;
    /** The school server's address; the legacy API lies under "/apis_application/". */
    public String url;
    /** JSON API base; callers append "/listMessage" and the like. */
    public String GOOGLE_CONCORDIAN_URL;
    public FirebaseRemoteConfig mFirebaseRemoteConfig;

    public ActivityModel activityModel;
    public String lastChildId = "";
    public boolean currentMessageEvent = false;
    public JSONObject currentMessage;
    /**
     * Replaced by updateBadge with the server's "result", and reset by init and logout.
     */
    public JSONObject badgeObject = new JSONObject();
    public MenuObject editingMenu;
    /**
     * Never null: an empty object stands for nobody logged in, which getUser detects by the
     * missing "id".
     */
    public JSONObject currentUser = new JSONObject();

    /**
     * UserModel built from currentUser when first asked; null while nobody is logged in.
     */
    private UserModel currentUserObject;
    /**
     * Menus keyed by objectId in insertion order.
     */
    private final Map<String, JSONObject> menus = new LinkedHashMap<>();

    /**
     * done receives the answer's "result" object, or null when it has none; error receives the
     * failure message.
     */
    public interface JSONObjectCallback {
        void done(JSONObject object);

        void error(String message);
    }

    /**
     * There is no error method: array() reports a failed call as done(null).
     */
    public interface JSONArrayCallback {
        void done(JSONArray array);
    }

    public interface JSONArrayWithErrorCallback {
        void done(JSONArray array);

        void error(String message);
    }

    public interface UserModelCallback {
        void done(UserModel user);

        void error(String message);
    }

    /**
     * error receives an Exception wrapping the server or connection message.
     */
    public interface BooleanCallback {
        void done(Boolean result);

        void error(Exception e);
    }

    public interface LongCallback {
        void done(Long result);

        void error(Exception e);
    }

    /**
     * A failed call arrives as done(null).
     */
    public interface StringCallback {
        void done(String result);
    }

    public interface Callback {
        void done();

        void error(String message);
    }

    /** The application: it sets up the client layer when the process starts. */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            getInstance().init(this);
        }
    }

    /**
     * Synchronized so two first calls on different threads still create a single instance.
     */
    public static synchronized Concordian getInstance() {
        if (instance == null) {
            instance = new Concordian();
        }
        return instance;
    }

    private Application application;

    private void init(Application application) {
        this.application = application;
        app = application;
        // The one place the servers are set: the "concordian.server" system property, else the
        // server_url setting.
        String server = System.getProperty("concordian.server", application.getString(R.string.server_url));
        System.setProperty("concordian.server", server);
        url = server;
        GOOGLE_CONCORDIAN_URL = server + "/api";
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Cached state is reset in case init runs again on the same instance.
        currentUserObject = null;
        menus.clear();
        badgeObject = new JSONObject();
        try {
            // Unreadable saved JSON falls back to an empty user, meaning logged out.
            currentUser = new JSONObject(prefs().getString("user", "{}"));
        } catch (JSONException e) {
            currentUser = new JSONObject();
        }
    }

    private SharedPreferences prefs() {
        return application.getSharedPreferences("concordian", Context.MODE_PRIVATE);
    }

    // ---- session ----

    /** The logged-in user's record, or null when nobody is logged in. */
    public JSONObject getUser() {
        // Returns the live session object rather than a copy, so changes made by callers affect
        // the session.
        return currentUser.has("id") ? currentUser : null;
    }

    public UserModel getCurrentUserObject() {
        // While nobody is logged in getUser is null, so the model stays null and this check
        // repeats on each call.
        if (currentUserObject == null) {
            setCurrentUserObject(getUser());
        }
        return currentUserObject;
    }

    public void setCurrentUserObject(JSONObject user) {
        currentUserObject = user == null ? null : new UserModel(user);
    }

    /** Keeps the server's user record as the logged-in user. */
    public void setCurrentUser(JSONObject user) {
        currentUser = user == null ? new JSONObject() : user;
        // commit writes synchronously; a null user is saved as "{}", which init reads back as
        // logged out.
        prefs().edit().putString("user", currentUser.toString()).commit();
        currentUserObject = user == null ? null : new UserModel(user);
    }

    public boolean isParentUser() {
        UserModel user = getCurrentUserObject();
        // These role checks are independent: a user whose record carries several of these ids
        // passes more than one of them.
        return user != null && notEmpty(user.getParentUserId());
    }

    public boolean isStaffUser() {
        UserModel user = getCurrentUserObject();
        return user != null && notEmpty(user.getStaffUserId());
    }

    public boolean isStudentUser() {
        UserModel user = getCurrentUserObject();
        return user != null && notEmpty(user.getStudentUserId());
    }

    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** The logged-in user's id; empty after a logout, when a late answer still asks for it. */
    private String currentId() {
        UserModel user = getCurrentUserObject();
        return user == null ? "" : user.getId();
    }

    public boolean checkPermission(String permission) {
        // Permissions are strings in the user record; a missing array grants nothing, and matching
        // is exact and case-sensitive.
        JSONArray permissions = currentUser.optJSONArray("permissions");
        if (permissions == null) {
            return false;
        }
        for (int i = 0; i < permissions.length(); i++) {
            if (permission.equals(permissions.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public String getfToken() {
        // Gives "" when the record has no token.
        return currentUser.optString("token");
    }

    public void logout(Activity activity) {
        // The installation is removed before the user is cleared; the call's answer is not read.
        removeInstallation();
        setCurrentUser(null);
        menus.clear();
        badgeObject = new JSONObject();
        lastChildId = "";
        Context context = activity != null ? activity : application;
        // Uses the application context when no activity is given, and clears the otp and isAdmin
        // flags kept in "mainPrefs".
        context.getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).edit().putBoolean("otp", false).putBoolean("isAdmin", false).commit();
    }

    public void updateInstallation() {
        // Nothing is sent while logged out.
        if (getUser() == null) {
            return;
        }
        post("updateInstallation", params("userId", getUser().optString("id"), "installationId", installationId()), null);
    }

    public void removeInstallation() {
        post("removeInstallation", params("installationId", installationId()), null);
    }

    private String installationId() {
        // A random UUID made on first use and saved, so it stays the same across launches as long
        // as the preferences are kept.
        String id = prefs().getString("installationId", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            prefs().edit().putString("installationId", id).commit();
        }
        return id;
    }

    public void reloadRemoteConfig() {
        // A cache expiration of 0 fetches from the server every time; activate runs whether or not
        // the fetch succeeded.
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                mFirebaseRemoteConfig.activate();
            }
        });
    }

    // ---- menus ----

    public List<JSONObject> getMenus() {
        // A copy, so callers cannot change the cache through it.
        return new ArrayList<>(menus.values());
    }

    public void setMenus(List<JSONObject> list) {
        for (JSONObject menu : list) {
            if (menu != null) {
                // A menu whose objectId is already stored replaces that entry and keeps its old
                // position; a menu without objectId is stored under "".
                menus.put(menu.optString("objectId"), menu);
            }
        }
    }

    public JSONObject getMenu(String id) {
        return id == null ? null : menus.get(id);
    }

    public void listMenu(boolean ignore, String parentId, final JSONArrayCallback callback) {
        // A null parentId is sent as "".
        post("listMenu", params("parentId", parentId == null ? "" : parentId), array(callback));
    }

    public void updateMenu(MenuObject menu, JSONObjectCallback callback) {
        post("updateMenu", params("menu", menu.getJSONObject()), object(callback));
    }

    public void deleteMenu(MenuObject menu, JSONObjectCallback callback) {
        post("deleteMenu", params("objectId", menu.getObjectId()), object(callback));
    }

    public void getPrivilegeForUserId(String userId, JSONObjectCallback callback) {
        // With no userId the logged-in user's id is used, or "" after a logout.
        post("getPrivilege", params("userId", userId != null ? userId : currentId()), object(callback));
    }

    public void updateBadge(final JSONObjectCallback callback) {
        post("getBadge", params("userId", currentId()), new Response() {
            @Override
            void ok(JSONObject response) {
                // May become null when the answer has no "result" object.
                badgeObject = response.optJSONObject("result");
                callback.done(badgeObject);
            }

            @Override
            void failed(String message) {
                callback.error(message);
            }
        });
    }

    public static ArrayList<IconFile> getIconLists(Context context) {
        ArrayList<IconFile> icons = new ArrayList<>();
        try {
            // Every file in the assets' "icons" folder becomes an icon with white as its colour;
            // an IOException leaves the list with what was added so far.
            String[] files = context.getAssets().list("icons");
            for (String file : files) {
                icons.add(new IconFile(context, file, "icons/" + file, "#FFFFFF"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return icons;
    }

    /** Copies an icon from the assets into the cache folder, where upload code can read it. */
    public static File getFileFromAsset(Context context, IconFile iconFile) {
        // Named after the icon, so a later copy of the same icon overwrites the earlier file.
        File file = new File(context.getCacheDir(), iconFile.getFileName());
        try {
            // Null when the asset cannot be opened or written.
            return copy(context.getAssets().open(iconFile.getAssetId()), file) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the stream into the file and closes it; false when that fails. */
    public static boolean copy(InputStream in, File file) {
        // try-with-resources closes both the stream passed in and the file stream, on success and
        // on failure.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- users ----

    public void newGetUser(String value, String field, boolean ignoreCache, final UserModelCallback callback) {
        post("getUser", params("value", value, "field", field), new Response() {
            @Override
            void ok(JSONObject response) throws JSONException {
                JSONObject user = response.optJSONObject("result");
                if (user == null) {
                    callback.done(null);
                    return;
                }
                // When the fetched user is the logged-in one, it replaces the saved record but
                // keeps the local token, which is also added to the returned model.
                if (currentUser.optString("id").equals(user.optString("id"))) {
                    setCurrentUser(user.put("token", currentUser.optString("token")));
                }
                callback.done(new UserModel(user));
            }

            @Override
            void failed(String message) {
                callback.error(message);
            }
        });
    }

    public void getToken(String userId, final UserModelCallback callback) {
        post("getToken", params("id", userId), new Response() {
            @Override
            void ok(JSONObject response) throws JSONException {
                // getJSONObject throws when "result" is missing, and Response.onSuccess turns that
                // into a call to failed.
                JSONObject user = response.getJSONObject("result");
                // A fresh token for the logged-in user, or the login of a new one.
                if (!currentUser.has("id") || currentUser.optString("id").equals(user.optString("id"))) {
                    setCurrentUser(user);
                }
                callback.done(new UserModel(user));
            }

            @Override
            void failed(String message) {
                callback.error(message);
            }
        });
    }

    public void newSendOTP(String userId, String userType, String mobile, JSONObjectCallback callback) {
        post("sendOTP", params("userId", userId, "userType", userType, "mobile", mobile), new Response() {
            @Override
            void ok(JSONObject response) {
                callback.done(response);
            }

            @Override
            void failed(String message) {
                callback.error(message);
            }
        });
    }

    public void newListChildrenForUserId(String parentId, boolean ignore, JSONArrayCallback callback) {
        // A null parentId lists the logged-in user's children.
        post("listChildren", params("userId", parentId != null ? parentId : currentId()), array(callback));
    }

    public void getStudent(String id, boolean byId, JSONObjectCallback callback) {
        // byId chooses the field the server looks the student up by: "studentId" or "studentCode".
        post("getStudent", params(byId ? "studentId" : "studentCode", id), object(callback));
    }

    public void loadBio(String id, JSONObjectCallback callback) {
        post("loadBio", params("id", id != null ? id : currentId()), object(callback));
    }

    public void updateBio(JSONObject bio, Bitmap image, JSONObjectCallback callback) {
        String picture = "";
        if (image != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 80, Base64 without line breaks; with no image an empty string is
            // sent.
            image.compress(Bitmap.CompressFormat.JPEG, 80, out);
            picture = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        post("updateBio", params("bio", bio, "picture", picture), object(callback));
    }

    public void getNote(String userId, JSONObjectCallback callback) {
        post("getNote", params("userId", userId), object(callback));
    }

    public void updateNote(String userId, String color, String note, JSONObjectCallback callback) {
        post("updateNote", params("userId", userId, "color", color, "note", note), object(callback));
    }

    public void listReligion(JSONArrayCallback callback) {
        // These list calls send an empty body.
        post("listReligion", new JSONObject(), array(callback));
    }

    public void listLanguage(JSONArrayCallback callback) {
        post("listLanguage", new JSONObject(), array(callback));
    }

    public void listNationality(JSONArrayCallback callback) {
        post("listNationality", new JSONObject(), array(callback));
    }

    // ---- check-ins and tickets ----

    public void createCheckins(String userId, String title, JSONObjectCallback callback) {
        post("createCheckins", params("userId", userId, "title", title), object(callback));
    }

    public void addPlaceCheckins(String placeCode, String lat, String lng, File photo, JSONObjectCallback callback) {
        String picture = "";
        // A missing photo file sends an empty photo; a read failure reports the error and sends
        // nothing.
        if (photo != null && photo.exists()) {
            try {
                picture = Base64.encodeToString(java.nio.file.Files.readAllBytes(photo.toPath()), Base64.NO_WRAP);
            } catch (IOException e) {
                callback.error(e.getMessage());
                return;
            }
        }
        post("addPlaceCheckins", params("placeCode", placeCode, "lat", lat, "lng", lng, "photo", picture), object(callback));
    }

    public void getMessage(String messageId, String bookingId, JSONObjectCallback callback) {
        // Sent to the "getTicket" endpoint.
        post("getTicket", params("messageId", messageId, "bookingId", bookingId), object(callback));
    }

    public void checkInMessage(String bookingId, boolean checkIn, int seats, JSONObjectCallback callback) {
        post("checkInMessage", params("bookingId", bookingId, "checkIn", checkIn, "seats", seats), object(callback));
    }

    /** Legacy feedback on a message (feedback.json); answers with the server's reply text. */
    public static void sendFeedback(Activity activity, String userId, String id, String yes, String bookingId, int bookingNumber, final CallbackListener callback) {
        // Goes through BaseDataLoader.postJson to "feedback.json" instead of post, so the loader's
        // raw answer reaches the callback without Response parsing.
        SendAnnouncementFeedbackReq req = new SendAnnouncementFeedbackReq();
        req.user_id = userId;
        req.announcement_id = id;
        req.feedback = yes;
        req.booking_id = bookingId;
        req.booking_number = bookingNumber;
        BaseDataLoader.init(activity).postJson("feedback.json", req, callback);
    }

    // ---- activities ----

    public static String getClasskey(String classroom) {
        // Removes every character outside ASCII letters and digits and prefixes "is": "G-5/A"
        // becomes "isG5A"; the result names a boolean flag in the activity records.
        return "is" + classroom.replaceAll("[^A-Za-z0-9]", "");
    }

    public void getSemester(String semesterKey, String module, JSONObjectCallback callback) {
        post("getSemester", params("semesterKey", semesterKey, "module", module), object(callback));
    }

    public void listActivityStudent(String studentId, String module, String semesterKey, JSONArrayCallback callback) {
        // A failed call reaches the callback as done(null).
        post("listActivityStudent", params("studentId", studentId, "module", module, "semesterKey", semesterKey), array(callback));
    }

    public void addActivity(String activityKey, String type, String module, String studentId, String semesterKey, boolean isAdmin, boolean translate,
                            String teacherId, String subject, String activityTimeKey, final BooleanCallback callback) {
        // Null strings are sent as JSON null rather than being left out.
        post("addActivity", params("activityKey", activityKey, "type", type, "module", module, "studentId", studentId,
                "semesterKey", semesterKey, "isAdmin", isAdmin, "translate", translate, "teacherId", teacherId,
                "subject", subject, "activityTimeKey", activityTimeKey), bool(callback));
    }

    public void deleteActivity(String activityMainKey, String activityKey, String type, String module, String studentId, String semesterKey, boolean isAdmin, final BooleanCallback callback) {
        post("deleteActivity", params("activityMainKey", activityMainKey, "activityKey", activityKey, "type", type, "module", module,
                "studentId", studentId, "semesterKey", semesterKey, "isAdmin", isAdmin), bool(callback));
    }

    // ---- children ----

    public void listYear(JSONArrayCallback callback) {
        post("listYear", new JSONObject(), array(callback));
    }

    public void listInvoice(String studentCode, String year, String semester, JSONArrayCallback callback) {
        post("listInvoice", params("studentCode", studentCode, "year", year, "semester", semester), array(callback));
    }

    public void listReceipt(String studentCode, String year, String semester, JSONArrayCallback callback) {
        post("listReceipt", params("studentCode", studentCode, "year", year, "semester", semester), array(callback));
    }

    public void ieduapi_listInvoice(String studentId, String year, String semester, boolean force, JSONArrayCallback callback) {
        post("ieduapi_listInvoice", params("studentId", studentId, "year", year, "semester", semester, "force", force), array(callback));
    }

    public void ieduapi_listReceipt(String studentId, String year, String semester, boolean force, JSONArrayCallback callback) {
        post("ieduapi_listReceipt", params("studentId", studentId, "year", year, "semester", semester, "force", force), array(callback));
    }

    public void sendEmailInvoice(String id, String email, StringCallback callback) {
        // The callback gets the result text, "" when the answer has none, or null when the call
        // failed.
        post("sendEmailInvoice", params("id", id, "email", email), string(callback));
    }

    public void sendEmailReceipt(String id, String email, StringCallback callback) {
        post("sendEmailReceipt", params("id", id, "email", email), string(callback));
    }

    public void listFolder(String studentCode, JSONArrayCallback callback) {
        post("listFolder", params("studentCode", studentCode), array(callback));
    }

    public void listStudentFile(String studentCode, String folderId, JSONArrayCallback callback) {
        post("listStudentFile", params("studentCode", studentCode, "folderId", folderId), array(callback));
    }

    public void listSpending(String studentCode, String code, String date, JSONObjectCallback callback) {
        post("listSpending", params("studentCode", studentCode, "code", code, "date", date), object(callback));
    }

    public void listSchedule(String studentCode, JSONArrayCallback callback) {
        post("listSchedule", params("studentCode", studentCode), array(callback));
    }

    public void listScheduleStaff(String staffCode, JSONArrayCallback callback) {
        post("listScheduleStaff", params("staffCode", staffCode), array(callback));
    }

    // ---- leave requests ----

    public void listRequestLeave(RequestParams params, final JSONArrayWithErrorCallback callback) {
        // Unlike array(), a missing or non-array "result" throws here, and the failure reaches
        // error.
        post("listRequestLeave", json(params), new Response() {
            @Override
            void ok(JSONObject response) throws JSONException {
                callback.done(response.getJSONArray("result"));
            }

            @Override
            void failed(String message) {
                callback.error(message);
            }
        });
    }

    public void addRequestLeave(RequestParams params, JSONObjectCallback callback) {
        post("addRequestLeave", json(params), object(callback));
    }

    public void updateRequestLeave(RequestParams params, JSONObjectCallback callback) {
        post("updateRequestLeave", json(params), object(callback));
    }

    public void approveRequestLeave(RequestParams params, JSONObjectCallback callback) {
        post("approveRequestLeave", json(params), object(callback));
    }

    public void deleteRequestLeave(RequestParams params, JSONObjectCallback callback) {
        post("deleteRequestLeave", json(params), object(callback));
    }

    // ---- toasts and colours ----

    public static void showToastRed(Context context, String title, String message) {
        // Neither variant sets a colour; red is always long and green short by default.
        showToast(context, title, message, Toast.LENGTH_LONG);
    }

    public static void showToastGreen(Context context, String title, String message) {
        showToast(context, title, message, Toast.LENGTH_SHORT);
    }

    public static void showToastGreen(Context context, String title, String message, int duration) {
        // The duration is in milliseconds: 3000 gives LENGTH_LONG, while 2000 or less gives
        // LENGTH_SHORT.
        showToast(context, title, message, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    private static void showToast(Context context, String title, String message, int length) {
        if (context == null) {
            return;
        }
        // Title and message are joined by a line break; when one is null the other is shown alone.
        String text = title == null ? message : (message == null ? title : title + "\n" + message);
        Toast.makeText(context, text, length).show();
    }

    public static int darkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales only the brightness: a value of 1.0 becomes 0.8, while hue and saturation stay
        // the same; the result is fully opaque because HSVToColor drops alpha.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    // ---- requests ----

    /** The form values of a RequestParams as a JSON object, decoded as they were put. */
    private JSONObject json(RequestParams requestParams) {
        JSONObject json = new JSONObject();
        try {
            // The form is encoded and parsed back, so every value arrives as a decoded string; a
            // repeated name keeps only its last value.
            for (NameValuePair pair : URLEncodedUtils.parse(requestParams.getEntity(null))) {
                json.put(pair.getName(), pair.getValue());
            }
        } catch (JSONException | IOException e) {
            // Failures become unchecked so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private JSONObject params(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Arguments alternate name then value, so an even count with String names is required;
            // a null value is stored as JSONObject.NULL because put with null would remove the
            // key.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** Reads the server's answer: {"result": ...} on success, {"error": "..."} on failure. */
    private abstract static class Response implements CallbackListener {
        abstract void ok(JSONObject response) throws JSONException;

        abstract void failed(String message);

        @Override
        public void onSuccess(Object value) {
            try {
                // An "error" key wins even when "result" is also present; text that is not JSON is
                // reported through failed with the parser's message.
                JSONObject response = new JSONObject(String.valueOf(value));
                if (response.has("error")) {
                    failed(response.optString("error"));
                } else {
                    ok(response);
                }
            } catch (JSONException e) {
                failed(e.getMessage());
            }
        }

        @Override
        public void onFailed(String msg) {
            // A null or empty failure message is replaced by a generic connection message.
            if (msg == null || msg.isEmpty()) {
                failed("Cannot connect to the server");
            } else {
                failed(msg);
            }
        }
    }

    /** Sends the call; with no response given, its answer is not read. */
    private void post(String endpoint, JSONObject params, Response response) {
        // A do-nothing listener is used when no response is given, so the loader always has a
        // listener.
        CallbackListener listener = response;
        if (listener == null) {
            listener = new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                }

                @Override
                public void onFailed(String error) {
                }
            };
        }
        // Endpoint "getBadge", for example, is posted to the server address plus "/api/getBadge".
        BaseDataLoader.init(application).postJSONObject(GOOGLE_CONCORDIAN_URL + "/" + endpoint, params, listener);
    }

    private Response object(final JSONObjectCallback callback) {
        return new Response() {
            @Override
            void ok(JSONObject response) {
                // A missing or non-object "result" gives done(null).
                callback.done(response.optJSONObject("result"));
            }

            @Override
            void failed(String message) {
                callback.error(message);
            }
        };
    }

    private Response array(final JSONArrayCallback callback) {
        return new Response() {
            @Override
            void ok(JSONObject response) {
                callback.done(response.optJSONArray("result"));
            }

            @Override
            void failed(String message) {
                // The failure message is dropped; callers only see null.
                callback.done(null);
            }
        };
    }

    private Response bool(final BooleanCallback callback) {
        return new Response() {
            @Override
            void ok(JSONObject response) {
                // optBoolean gives false when "result" is missing and also accepts the strings
                // "true" and "false".
                callback.done(response.optBoolean("result"));
            }

            @Override
            void failed(String message) {
                callback.error(new Exception(message));
            }
        };
    }

    private Response string(final StringCallback callback) {
        return new Response() {
            @Override
            void ok(JSONObject response) {
                // optString gives "" when "result" is missing.
                callback.done(response.optString("result"));
            }

            @Override
            void failed(String message) {
                callback.done(null);
            }
        };
    }
}
