// Stand-in for the school's servers (they cannot be had): one small HTTP server on 127.0.0.1 that
// serves the JSON API ("/api/<call>"), the legacy API ("/apis_application/<name>.json"), Firebase's
// Realtime Database paths ("/db/<path>.json") and Remote Config ("/remoteconfig") from one store,
// seeded from stubs/seed.json. It does the work on what it is sent: finds users, issues tokens and
// one-time codes, lists and filters the stored records.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SchoolServer {
    private final HttpServer http;
    private final JSONObject store;
    private final SecureRandom random = new SecureRandom();

    /** Starts on a free port of 127.0.0.1 with the store read from the seed file ("SERVER/" is its address). */
    public SchoolServer(Path seed) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8).replace("SERVER/", url() + "/"));
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public JSONObject store() {
        return store;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        String type = "application/json";
        int status = 200;
        try {
            if (path.startsWith("/db/")) {
                answer = database(exchange.getRequestMethod(), path.substring(4, path.length() - 5), body);
            } else if (path.startsWith("/files/")) {
                byte[] file = Base64.getDecoder().decode(store.getJSONObject("fileContents").getString(path.substring(7)));
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
                return;
            } else if (path.startsWith("/print/")) {
                answer = print(path.substring(7));
                type = "text/html; charset=utf-8";
            } else if (path.equals("/remoteconfig")) {
                answer = store.optJSONObject("remoteconfig");
            } else if (path.startsWith("/apis_application/")) {
                answer = legacy(path.substring(18, path.length() - 5), form(exchange.getRequestURI().getRawQuery(), body));
            } else if (path.startsWith("/api/")) {
                answer = api(path.substring(5), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } else {
                status = 404;
                answer = "{\"error\": \"Not found\"}";
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads or replaces the node at the slash-separated path of the "db" tree. */
    private Object database(String method, String path, String body) throws JSONException {
        JSONObject node = store.getJSONObject("db");
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            JSONObject next = node.optJSONObject(parts[i]);
            if (next == null) {
                if (!method.equals("PUT")) {
                    return JSONObject.NULL;
                }
                next = new JSONObject();
                node.put(parts[i], next);
            }
            node = next;
        }
        // The root path is empty once /db/ and .json are cut, so it is handled as the key "" of
        // the db tree: a GET gives null and a PUT stores under that key. Firebase's REST API reads
        // or replaces the whole database there.
        String last = parts[parts.length - 1];
        if (method.equals("PUT")) {
            Object value = new JSONTokener(body).nextValue();
            node.put(last, value);
            return value;
        }
        return node.has(last) ? node.get(last) : JSONObject.NULL;
    }

    private JSONObject api(String call, JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        switch (call) {
            case "getUser": {
                JSONObject user = find(store.getJSONArray("users"), in.getString("field"), in.getString("value"));
                return out.put("result", user == null ? JSONObject.NULL : withoutToken(user));
            }
            case "getToken": {
                JSONObject user = find(store.getJSONArray("users"), "id", in.getString("id"));
                if (user == null) {
                    return out.put("error", "Unknown user");
                }
                user.put("token", UUID.randomUUID().toString());
                return out.put("result", user);
            }
            case "sendOTP": {
                JSONObject user = find(store.getJSONArray("users"), "userId", in.getString("userId"));
                if (user == null || !user.optString("mobile").equals(in.optString("mobile"))) {
                    return out.put("error", "Unknown mobile number");
                }
                String code = String.format("%06d", random.nextInt(1_000_000));
                String ref = Integer.toHexString(random.nextInt(0xFFFF)).toUpperCase();
                store.getJSONObject("otp").put(in.getString("userId"), code);
                return out.put("data", new JSONObject().put("otpCode", code).put("refCode", ref))
                        .put("message", "The code was sent to " + in.getString("mobile"));
            }
            case "updateInstallation":
                store.getJSONObject("installations").put(in.getString("installationId"), in.getString("userId"));
                return out.put("result", true);
            case "removeInstallation":
                store.getJSONObject("installations").remove(in.getString("installationId"));
                return out.put("result", true);
            case "listMenu": {
                List<JSONObject> menus = filter(store.getJSONArray("menus"), "parentId", in.optString("parentId"));
                menus.sort((a, b) -> Integer.compare(a.optInt("order"), b.optInt("order")));
                return out.put("result", new JSONArray(menus));
            }
            case "updateMenu": {
                JSONObject menu = in.getJSONObject("menu");
                JSONObject stored = find(store.getJSONArray("menus"), "id", menu.optString("id"));
                if (stored == null) {
                    String id = "m-" + UUID.randomUUID();
                    stored = new JSONObject().put("id", id).put("objectId", id);
                    store.getJSONArray("menus").put(stored);
                }
                for (Iterator<String> keys = menu.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("id") && !key.equals("objectId")) {
                        stored.put(key, menu.get(key));
                    }
                }
                return out.put("result", stored);
            }
            case "deleteMenu":
                removeWhere(store.getJSONArray("menus"), "id", in.getString("objectId"));
                return out.put("result", new JSONObject());
            case "loadBio":
                return out.put("result", store.getJSONObject("bios").optJSONObject(in.getString("id")));
            case "updateBio": {
                JSONObject bio = in.getJSONObject("bio");
                if (!in.optString("picture").isEmpty()) {
                    bio.put("pictureUrl", "data:image/jpeg;base64," + in.getString("picture"));
                }
                store.getJSONObject("bios").put(bio.getString("id"), bio);
                return out.put("result", bio);
            }
            case "getStudent": {
                String id = in.optString("studentId", in.optString("studentCode"));
                JSONObject student = find(store.getJSONArray("users"), "studentId", id);
                if (student == null) {
                    student = find(store.getJSONArray("users"), "studentCode", id);
                }
                if (student == null) {
                    return out.put("error", "Unknown student");
                }
                JSONObject result = withoutToken(student).put("parents", new JSONArray()).put("siblings", new JSONArray());
                String parents = String.valueOf(student.optJSONArray("parentOf"));
                for (JSONObject user : list(store.getJSONArray("users"))) {
                    if (parents.contains(JSONObject.quote(user.optString("parentId", "-")))) {
                        JSONObject bio = store.getJSONObject("bios").optJSONObject(user.getString("id"));
                        bio = new JSONObject(orEmpty(bio).toString()).put("mobile", user.optString("mobile"));
                        JSONObject parent = withoutToken(user).put("relation", user.optString("relation", "Parent"));
                        result.getJSONArray("parents").put(parent.put("bio", bio));
                    } else if (user != student && user.has("parentOf") && user.getJSONArray("parentOf").toString().equals(parents)) {
                        result.getJSONArray("siblings").put(withoutToken(user));
                    }
                }
                return out.put("result", result);
            }
            case "getNote":
                return out.put("result", store.getJSONObject("notes").opt(in.getString("userId")));
            case "updateNote": {
                JSONObject note = new JSONObject().put("userId", in.getString("userId"))
                        .put("color", in.getString("color")).put("note", in.getString("note"));
                store.getJSONObject("notes").put(in.getString("userId"), note);
                return out.put("result", note);
            }
            case "listReligion":
            case "listLanguage":
            case "listNationality":
                return out.put("result", store.getJSONObject("options").getJSONArray(call.substring(4)));
            case "createCheckins":
                store.getJSONArray("checkins").put(new JSONObject(in.toString()).put("time", System.currentTimeMillis()));
                return out.put("result", new JSONObject().put("userId", in.getString("userId")));
            case "addPlaceCheckins":
                store.getJSONArray("placeCheckins").put(new JSONObject(in.toString()).put("time", System.currentTimeMillis()));
                return out.put("result", new JSONObject().put("placeCode", in.getString("placeCode")));
            case "getTicket": {
                JSONObject booking = store.getJSONObject("bookings").optJSONObject(in.getString("bookingId"));
                if (booking == null || !booking.getString("messageId").equals(in.getString("messageId"))) {
                    return out.put("error", "This ticket is not valid");
                }
                return out.put("result", ticket(in.getString("bookingId")));
            }
            case "checkInMessage": {
                JSONObject booking = store.getJSONObject("bookings").getJSONObject(in.getString("bookingId"));
                int seats = in.optBoolean("checkIn") ? in.getInt("seats") : 0;
                if (seats > booking.getInt("seats")) {
                    return out.put("error", "Only " + booking.getInt("seats") + " seat(s) were booked");
                }
                booking.put("checkedIn", seats);
                return out.put("result", ticket(in.getString("bookingId")));
            }
            case "getSemester":
                return out.put("result", store.getJSONObject("semesters").opt(in.getString("semesterKey")));
            case "listStudent": {
                JSONArray data = new JSONArray();
                for (JSONObject student : filter(store.getJSONArray("users"), "classroom", in.getString("classroom"))) {
                    data.put(withoutToken(student));
                }
                return out.put("data", data);
            }
            case "listActivityStudent": {
                JSONObject teacher = find(store.getJSONArray("users"), "staffId", in.optString("studentId", "-"));
                if (teacher != null) {
                    return out.put("result", teacherSlots(teacher.getString("staffId")));
                }
                JSONArray found = new JSONArray();
                for (JSONObject registration : list(store.getJSONArray("registrations"))) {
                    boolean match = registration.getString("module").equals(in.getString("module"));
                    for (String key : new String[]{"studentId", "activityKey", "semesterKey"}) {
                        match &= in.optString(key).isEmpty() || in.isNull(key) || registration.getString(key).equals(in.getString(key));
                    }
                    if (match) {
                        JSONObject student = find(store.getJSONArray("users"), "studentId", registration.getString("studentId"));
                        found.put(new JSONObject(registration.toString()).put("student", withoutToken(student)));
                    }
                }
                return out.put("result", found).put("data", found);
            }
            case "addActivity": {
                if (registration(in, in.getString("activityKey"), in.getString("activityTimeKey")) != null) {
                    return out.put("error", "Already registered");
                }
                JSONObject registration = new JSONObject();
                String[] keys = {"studentId", "module", "semesterKey", "activityKey", "activityTimeKey", "teacherId", "subject"};
                for (String key : keys) {
                    registration.put(key, in.optString(key));
                }
                JSONObject seats = seats(registration);
                if (seats == null) {
                    return out.put("error", "Unknown activity");
                }
                if (seats.optInt("available") > 0 || in.optBoolean("isAdmin")) {
                    seats.put("available", Math.max(0, seats.optInt("available") - 1));
                    registration.put("isRegister", true).put("isWaiting", false).put("queueNo", 0);
                } else if (seats.optInt("waiting") < seats.optInt("maxWaiting")) {
                    seats.put("waiting", seats.optInt("waiting") + 1);
                    registration.put("isRegister", false).put("isWaiting", true).put("queueNo", seats.getInt("waiting"));
                } else {
                    return out.put("error", "This activity is full");
                }
                store.getJSONArray("registrations").put(registration.put("translator", in.optBoolean("translate")));
                return out.put("result", true);
            }
            case "deleteActivity": {
                JSONObject registration = registration(in, in.getString("activityMainKey"), in.getString("activityKey"));
                if (registration == null) {
                    return out.put("error", "No such registration");
                }
                if (registration.getString("module").equals("summer") && !in.optBoolean("isAdmin")) {
                    return out.put("error", "Summer registrations cannot be cancelled");
                }
                JSONArray registrations = store.getJSONArray("registrations");
                JSONObject seats = seats(registration);
                boolean registered = registration.optBoolean("isRegister");
                boolean promoted = false;
                for (int i = registrations.length() - 1; i >= 0; i--) {
                    JSONObject other = registrations.getJSONObject(i);
                    if (other == registration) {
                        registrations.remove(i);
                    } else if (other.getString("activityKey").equals(registration.getString("activityKey")) && other.optBoolean("isWaiting")
                            && other.getString("activityTimeKey").equals(registration.getString("activityTimeKey"))
                            && (registered || other.getInt("queueNo") > registration.optInt("queueNo"))) {
                        // Those behind move up; the first on the list takes a freed seat.
                        int queueNo = other.getInt("queueNo") - 1;
                        promoted |= queueNo == 0;
                        other.put("queueNo", queueNo).put("isWaiting", queueNo > 0).put("isRegister", queueNo == 0);
                    }
                }
                if (registered && !promoted) {
                    seats.put("available", seats.optInt("available") + 1);
                } else {
                    seats.put("waiting", seats.optInt("waiting") - 1);
                }
                return out.put("result", true);
            }
            case "getTeacherClassroom": {
                JSONArray data = new JSONArray();
                for (JSONObject room : filter(store.getJSONArray("classrooms"), "teachers", in.getString("staffId"))) {
                    data.put(new JSONObject().put("classroom", room.getString("classroom")));
                }
                return out.put("data", data);
            }
            case "listClassroom": {
                Map<String, JSONObject> grades = new LinkedHashMap<>();
                for (JSONObject room : list(store.getJSONArray("classrooms"))) {
                    String grade = room.getString("grade");
                    if (!grades.containsKey(grade)) {
                        grades.put(grade, new JSONObject().put("grade", grade).put("classrooms", new JSONArray()));
                    }
                    grades.get(grade).getJSONArray("classrooms").put(room.getString("classroom"));
                }
                return out.put("data", new JSONArray(grades.values()));
            }
            case "listPresentStudent": {
                JSONArray data = new JSONArray();
                JSONObject day = store.getJSONObject("attendance").optJSONObject(in.getString("date"));
                for (JSONObject student : filter(store.getJSONArray("users"), "studentId", null)) {
                    if (!in.has("classroom") || in.getString("classroom").equals(student.optString("classroom"))) {
                        JSONObject row = withoutToken(student);
                        JSONObject state = day == null ? null : day.optJSONObject(student.getString("studentId"));
                        for (String flag : new String[]{"absent", "late", "wasHere", "online"}) {
                            row.put(flag, state != null && state.optBoolean(flag));
                        }
                        data.put(row);
                    }
                }
                return out.put("data", data);
            }
            case "setPresentStudent": {
                if (!store.getJSONObject("attendance").has(in.getString("date"))) {
                    store.getJSONObject("attendance").put(in.getString("date"), new JSONObject());
                }
                JSONObject day = store.getJSONObject("attendance").getJSONObject(in.getString("date"));
                for (JSONObject student : filter(store.getJSONArray("users"), "studentId", null)) {
                    String id = student.getString("studentId");
                    if (id.equals(in.optString("studentId")) || student.optString("classroom").equals(in.optString("classroom"))) {
                        JSONObject state = new JSONObject();
                        for (String flag : new String[]{"absent", "late", "wasHere", "online"}) {
                            state.put(flag, in.optBoolean(flag));
                        }
                        day.put(id, state);
                    }
                }
                return out.put("result", true);
            }
            case "getMessage":
                return out.put("data", store.getJSONObject("emergencies").getJSONObject(in.getString("id")));
            case "listRequestLeave": {
                JSONArray result = new JSONArray();
                for (JSONObject request : list(store.getJSONArray("leaveRequests"))) {
                    boolean match;
                    if (in.has("code")) {
                        match = request.getString("code").equals(in.getString("code"));
                    } else {
                        match = request.optBoolean("isChecked") == in.optBoolean("isChecked");
                    }
                    if (match) {
                        result.put(request);
                    }
                }
                return out.put("result", result);
            }
            case "addRequestLeave":
            case "updateRequestLeave": {
                JSONObject request = find(store.getJSONArray("leaveRequests"), "id", in.optString("id"));
                if (request == null) {
                    String name = "";
                    for (Iterator<String> ids = store.getJSONObject("bios").keys(); ids.hasNext(); ) {
                        JSONObject bio = store.getJSONObject("bios").getJSONObject(ids.next());
                        if (bio.optString("code").equals(in.getString("code"))) {
                            name = bio.optString("nameEN");
                        }
                    }
                    request = new JSONObject().put("id", "lr-" + UUID.randomUUID()).put("code", in.getString("code")).put("nameEN", name)
                            .put("createdTime", System.currentTimeMillis()).put("isChecked", false).put("isApproved", false);
                    store.getJSONArray("leaveRequests").put(request);
                } else if (request.optBoolean("isChecked")) {
                    return out.put("error", "A decided request cannot be changed");
                }
                for (String field : new String[]{"chooseTimeWindow", "typeOfLeave", "reason"}) {
                    request.put(field, in.optString(field));
                }
                return out.put("result", request.put("startDate", in.optLong("startDate")).put("endDate", in.optLong("endDate")));
            }
            case "approveRequestLeave": {
                JSONObject request = find(store.getJSONArray("leaveRequests"), "id", in.getString("id"));
                if (request == null) {
                    return out.put("error", "No such request");
                }
                request.put("isChecked", true).put("isApproved", in.optBoolean("isApproved"));
                return out.put("result", request.put("response", in.optString("response")));
            }
            case "deleteRequestLeave":
                removeWhere(store.getJSONArray("leaveRequests"), "id", in.getString("id"));
                return out.put("result", new JSONObject());
            case "listYear":
                return out.put("result", store.getJSONArray("years"));
            case "listInvoice":
                return out.put("result", new JSONArray(bills("invoices", "studentCode", in.getString("studentCode"), in)));
            case "listReceipt":
                return out.put("result", new JSONArray(bills("receipts", "studentCode", in.getString("studentCode"), in)));
            case "ieduapi_listInvoice":
            case "ieduapi_listReceipt": {
                // The old billing system answers from a cache that "force" rebuilds.
                String key = call + "/" + in.getString("studentId") + "/" + in.optString("year") + "/" + in.optString("semester");
                if (in.optBoolean("force") || !store.getJSONObject("ieduCache").has(key)) {
                    JSONArray rows = new JSONArray();
                    String kind = "receipts";
                    String number = "receipt_no";
                    if (call.endsWith("Invoice")) {
                        kind = "invoices";
                        number = "invoice_no";
                    }
                    for (JSONObject bill : bills(kind, "iedusysId", in.getString("studentId"), in)) {
                        JSONObject row = new JSONObject().put("id", bill.getString("id")).put(number, bill.getString("no"))
                                .put("invoice_no", bill.optString("invoiceNo", bill.getString("no")))
                                .put("student_name", bill.getString("studentName"));
                        row.put("total", money(bill.getDouble("total"))).put("outstanding", money(bill.optDouble("outstanding", 0)));
                        rows.put(row.put("status", bill.getString("status")).put("link", url() + "/print/" + bill.getString("no")));
                    }
                    store.getJSONObject("ieduCache").put(key, rows);
                }
                return out.put("result", store.getJSONObject("ieduCache").getJSONArray(key));
            }
            case "sendEmailInvoice":
            case "sendEmailReceipt":
                JSONObject email = new JSONObject().put("kind", call.substring(9)).put("id", in.getString("id"));
                store.getJSONArray("emails").put(email.put("email", in.getString("email")));
                return out.put("result", "Sent");
            case "listFolder":
                return out.put("result", new JSONArray(filter(store.getJSONArray("folders"), "studentCode", in.getString("studentCode"))));
            case "listStudentFile": {
                JSONArray files = new JSONArray();
                for (JSONObject file : filter(store.getJSONArray("files"), "studentCode", in.getString("studentCode"))) {
                    if (file.getString("folderId").equals(in.getString("folderId"))) {
                        files.put(file);
                    }
                }
                return out.put("result", files);
            }
            case "listSpending": {
                String code = in.optString("studentCode").isEmpty() ? in.optString("code") : in.getString("studentCode");
                JSONArray day = new JSONArray();
                double totalDay = 0, month = 0, spent = 0;
                for (JSONObject receipt : filter(store.getJSONArray("spending"), "code", code)) {
                    spent += receipt.getDouble("total");
                    if (receipt.getString("date").substring(3).equals(in.getString("date").substring(3))) {
                        month += receipt.getDouble("total");
                    }
                    if (receipt.getString("date").equals(in.getString("date"))) {
                        totalDay += receipt.getDouble("total");
                        day.put(receipt);
                    }
                }
                double balance = store.getJSONObject("wallets").optDouble(code, 0) - spent;
                JSONObject result = new JSONObject().put("data", day).put("totalDay", totalDay);
                return out.put("result", result.put("total", month).put("balance", balance));
            }
            case "listSchedule":
            case "listScheduleStaff": {
                String code = in.optString("studentCode");
                if (call.equals("listScheduleStaff")) {
                    code = in.optString("staffCode");
                }
                JSONArray rows = store.getJSONObject("schedules").optJSONArray(code);
                if (rows == null) {
                    rows = new JSONArray();
                }
                return out.put("result", rows);
            }
            case "getPrivilege":
                return out.put("result", orEmpty(store.getJSONObject("privileges").optJSONObject(in.getString("userId"))));
            case "getBadge": {
                // For each id of the user, its unread messages that are not deleted.
                JSONObject badges = new JSONObject();
                JSONObject user = find(store.getJSONArray("users"), "id", in.getString("userId"));
                for (String key : new String[]{"parentId", "staffId", "studentId"}) {
                    String id = user == null ? "" : user.optString(key);
                    int unread = 0;
                    for (JSONObject message : filter(store.getJSONArray("messages"), "userId", id)) {
                        if (!message.optBoolean("isRead") && !message.optBoolean("deleted")) {
                            unread++;
                        }
                    }
                    if (!id.isEmpty()) {
                        badges.put(id, unread);
                    }
                }
                return out.put("result", badges);
            }
            case "listChildren": {
                // The user's id, or a parent id itself.
                JSONObject user = find(store.getJSONArray("users"), "id", in.getString("userId"));
                String parentId = user != null ? user.optString("parentId") : in.getString("userId");
                JSONArray children = new JSONArray();
                if (parentId.length() > 0) {
                    for (JSONObject student : filter(store.getJSONArray("users"), "parentOf", parentId)) {
                        children.put(withoutToken(student));
                    }
                }
                return out.put("result", children);
            }
            case "listMessageGroup": {
                JSONArray data = new JSONArray();
                for (JSONObject group : list(store.getJSONArray("messageGroups"))) {
                    List<JSONObject> messages = messages(in.getString("userId"), group.getString("id"));
                    if (!messages.isEmpty()) {
                        JSONObject last = new JSONObject(messages.get(0).toString());
                        last.put("message", html(last.optString("messageOriginal")));
                        boolean read = true;
                        for (JSONObject message : messages) {
                            read &= message.optBoolean("isRead");
                        }
                        data.put(new JSONObject(group.toString()).put("message", last.put("isRead", read)));
                    }
                }
                return out.put("data", data);
            }
            case "listMessage": {
                JSONArray data = new JSONArray();
                long before = in.optLong("lastCreatedTime", Long.MAX_VALUE);
                for (JSONObject message : messages(in.getString("userId"), in.getString("messageGroupId"))) {
                    if (message.getLong("createdTime") < before && data.length() < in.optInt("limit", 15)) {
                        data.put(message);
                    }
                }
                return out.put("data", data);
            }
            case "readMessage":
                for (JSONObject message : messages(in.getString("userId"), in.getString("messageGroupId"))) {
                    message.put("isRead", true);
                }
                return out.put("result", true);
            case "deleteMessage": {
                JSONArray ids = in.optJSONArray("ids");
                for (JSONObject message : messages(in.getString("userId"), in.optString("messageGroupId"))) {
                    if (ids == null || ids.toString().contains(JSONObject.quote(message.getString("id")))) {
                        message.put("deleted", true);
                    }
                }
                return out.put("result", true);
            }
            case "feedbackMessage": {
                JSONObject emergency = store.getJSONObject("emergencies").optJSONObject(in.getString("messageId"));
                if (emergency != null) {
                    JSONObject receiver = find(emergency.getJSONArray("recievers"), "userId", in.getString("userId"));
                    if (receiver == null) {
                        return out.put("error", "Unknown receiver");
                    }
                    return out.put("result", receiver.put("feedback", in.getString("feedback")));
                }
                JSONObject message = find(store.getJSONArray("messages"), "id", in.getString("messageId"));
                if (message == null) {
                    return out.put("error", "Unknown message");
                }
                if (expired(message.optString("feedbackExpired"))) {
                    return out.put("status", "error").put("error", "The time to answer has passed");
                }
                int seats = "Y".equals(in.getString("feedback")) ? in.optInt("bookingNumber") : 0;
                if (message.optBoolean("isBooking")) {
                    JSONObject booking = store.getJSONObject("bookings").getJSONObject(message.getString("bookingId"));
                    int limit = message.optInt("limitBookingNumber", Integer.MAX_VALUE);
                    if (seats > (limit > 0 ? limit : 10)) {
                        return out.put("status", "error").put("error", "Too many seats");
                    }
                    booking.put("seats", seats);
                    message.put("bookingNumber", seats);
                }
                message.put("feedback", in.getString("feedback"));
                return out.put("result", message);
            }
            default:
                return out.put("error", "Unknown call " + call);
        }
    }

    /** The legacy API: form, query or JSON parameters, answers with "status" and paged "data". */
    private JSONObject legacy(String name, JSONObject in) throws JSONException {
        JSONObject out = new JSONObject().put("status", "success");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject message : filter(store.getJSONArray("legacyMessages"), "userID", in.optString("user_id"))) {
            if ("N".equals(message.optString("deleted"))) {
                mine.add(message);
            }
        }
        mine.sort((a, b) -> b.optString("addedDate").compareTo(a.optString("addedDate")));
        String ids = "," + in.optString("announcement_id", in.optString("id")) + ",";
        switch (name) {
            case "message_group": {
                Map<String, JSONObject> groups = new LinkedHashMap<>();
                for (JSONObject message : mine) {
                    JSONObject group = groups.get(message.getString("title"));
                    if (group == null) {
                        JSONObject last = new JSONObject().put("date", message.getString("addedDate").substring(0, 16))
                                .put("title", message.getString("title")).put("message", message.optString("message"))
                                .put("isFeedback", message.optString("isFeedback")).put("appID", message.getString("appID"))
                                .put("isRead", 1);
                        group = new JSONObject().put("title", message.getString("title")).put("last_message", message.optString("message"))
                                .put("message_count", 0).put("message", last);
                        groups.put(message.getString("title"), group);
                    }
                    group.put("message_count", group.getInt("message_count") + 1);
                    if (message.isNull("readDate")) {
                        group.getJSONObject("message").put("isRead", 0);
                    }
                }
                return page(out, new ArrayList<>(groups.values()), in);
            }
            case "history_message":
                return page(out, filter(new JSONArray(mine), "title", in.getString("title")), in);
            case "multi_read":
            case "status":
                for (JSONObject message : mine) {
                    if (message.optString("title").equals(in.optString("title")) || ids.contains("," + message.getString("appID") + ",")) {
                        message.put("readDate", in.optString("date"));
                    }
                }
                return out;
            case "multi_delete":
            case "delete":
                for (JSONObject message : mine) {
                    if (ids.contains("," + message.getString("appID") + ",")) {
                        message.put("deleted", "Y");
                    }
                }
                return out;
            case "feedback": {
                JSONObject message = find(new JSONArray(mine), "appID", ids.substring(1, ids.length() - 1));
                if (message == null || expired(message.optString("feedbackExpired"))) {
                    return out.put("status", "error").put("message", message == null ? "Unknown message" : "The time to answer has passed");
                }
                message.put("feedback", in.getString("feedback"));
                if (message.optInt("isBooking") == 1) {
                    store.getJSONObject("bookings").getJSONObject(message.getString("bookingId"))
                            .put("seats", "Y".equals(in.getString("feedback")) ? in.optInt("booking_number") : 0);
                }
                return out;
            }
            default:
                return out.put("status", "error").put("message", "Unknown call " + name);
        }
    }

    private JSONObject registration(JSONObject in, String activityKey, String activityTimeKey) throws JSONException {
        for (JSONObject registration : filter(store.getJSONArray("registrations"), "studentId", in.getString("studentId"))) {
            if (registration.getString("activityKey").equals(activityKey)
                    && registration.getString("activityTimeKey").equals(activityTimeKey)
                    && registration.getString("semesterKey").equals(in.getString("semesterKey"))) {
                return registration;
            }
        }
        return null;
    }

    /** The Firebase record that counts the seats of a registration: its time slot, else its activity. */
    private JSONObject seats(JSONObject registration) throws JSONException {
        JSONObject slots = store.getJSONObject("db").getJSONObject("activitiesTime").optJSONObject(registration.getString("semesterKey"));
        JSONObject slot = slots == null ? null : slots.optJSONObject(registration.getString("activityTimeKey"));
        JSONObject activities = store.getJSONObject("db").getJSONObject("activities").optJSONObject(registration.getString("semesterKey"));
        if (slot != null || activities == null) {
            return slot;
        }
        return activities.optJSONObject(registration.getString("activityKey"));
    }

    /** A teacher's conference time slots with the students booked in them. */
    private JSONArray teacherSlots(String teacherId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject registration : filter(store.getJSONArray("registrations"), "teacherId", teacherId)) {
            JSONObject slot = seats(registration);
            if (registration.optBoolean("isRegister") && slot != null) {
                JSONObject student = withoutToken(find(store.getJSONArray("users"), "studentId", registration.getString("studentId")));
                JSONObject booked = new JSONObject().put("student", student).put("subject", registration.optString("subject"))
                        .put("translator", registration.optBoolean("translator"));
                rows.put(new JSONObject(slot.toString()).put("activityStudents", new JSONArray().put(booked)));
            }
        }
        return rows;
    }

    /** A booking as the check-in screen reads it, with the counts of its message. */
    private JSONObject ticket(String bookingId) throws JSONException {
        JSONObject booking = store.getJSONObject("bookings").getJSONObject(bookingId);
        JSONObject message = find(store.getJSONArray("messages"), "id", booking.getString("messageId"));
        JSONObject user = find(store.getJSONArray("users"), "userId", booking.getString("userId"));
        int checkedIn = 0, booked = 0;
        for (Iterator<String> ids = store.getJSONObject("bookings").keys(); ids.hasNext(); ) {
            JSONObject other = store.getJSONObject("bookings").getJSONObject(ids.next());
            if (other.getString("messageId").equals(booking.getString("messageId"))) {
                checkedIn += other.getInt("checkedIn");
                booked += other.getInt("seats");
            }
        }
        return new JSONObject().put("id", bookingId).put("fullname", user.optString("fullname")).put("url", user.optString("url"))
                .put("bookingNumber", booking.getInt("seats")).put("checkInSeat", booking.getInt("checkedIn"))
                .put("bookingAmount", message.optInt("bookingAmount"))
                .put("stat", new JSONObject().put("totalCheckIns", checkedIn).put("totalBooked", booked));
    }

    /** A printable page of the invoice or receipt with the number. */
    private String print(String no) throws JSONException {
        JSONObject bill = find(store.getJSONArray("invoices"), "no", no);
        bill = bill != null ? bill : find(store.getJSONArray("receipts"), "no", no);
        if (bill == null) {
            return "<html><body><p>No such bill: " + no + "</p></body></html>";
        }
        return "<html><body><h2>" + no + "</h2><p>" + bill.getString("studentName") + "</p><p>Year " + bill.getString("year")
                + ", semester " + bill.getString("semester") + "</p><p>Total: " + money(bill.getDouble("total")) + "</p></body></html>";
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%,.2f", amount);
    }

    /** The invoices or receipts of a student for the year and, unless it is empty, the semester. */
    private List<JSONObject> bills(String kind, String key, String value, JSONObject in) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject bill : filter(store.getJSONArray(kind), key, value)) {
            boolean semester = in.optString("semester").isEmpty() || bill.getString("semester").equals(in.getString("semester"));
            if (bill.getString("year").equals(in.optString("year")) && semester) {
                found.add(bill);
            }
        }
        return found;
    }

    private static JSONObject page(JSONObject out, List<JSONObject> records, JSONObject in) throws JSONException {
        int limit = in.optInt("limit", 10);
        int from = Math.min(records.size(), (in.optInt("page", 1) - 1) * limit);
        JSONArray data = new JSONArray(records.subList(from, Math.min(records.size(), from + limit)));
        return out.put("total_page", (records.size() + limit - 1) / limit).put("data", data);
    }

    /** The parameters of a legacy call: its query, and its body as JSON or as a form. */
    private static JSONObject form(String query, String body) throws JSONException {
        if (body.startsWith("{")) {
            return new JSONObject(body);
        }
        JSONObject in = new JSONObject();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                in.put(name, URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return in;
    }

    /** The user's messages of a group that are not deleted, newest first. */
    private List<JSONObject> messages(String userId, String groupId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : filter(store.getJSONArray("messages"), "userId", userId)) {
            if (message.optString("messageGroupId").equals(groupId) && !message.optBoolean("deleted")) {
                found.add(message);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("createdTime"), a.optLong("createdTime")));
        return found;
    }

    /** A "yyyy-MM-dd" day that has passed; an empty one never expires. */
    private static boolean expired(String day) {
        return !day.isEmpty() && day.compareTo(LocalDate.now().toString()) < 0;
    }

    private static String html(String html) {
        return html.replaceAll("<[^>]*>", "");
    }

    private static List<JSONObject> list(JSONArray records) {
        return filter(records, null, null);
    }

    private static void removeWhere(JSONArray records, String key, String value) {
        for (int i = records.length() - 1; i >= 0; i--) {
            if (value.equals(records.optJSONObject(i).optString(key))) {
                records.remove(i);
            }
        }
    }

    private static JSONObject orEmpty(JSONObject object) {
        return object == null ? new JSONObject() : object;
    }

    private static JSONObject withoutToken(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("token");
        return copy;
    }

    private static JSONObject find(JSONArray records, String key, String value) {
        List<JSONObject> found = filter(records, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The records whose key holds the value, or, for an array, contains it; a null value asks for the key. */
    private static List<JSONObject> filter(JSONArray records, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (key == null) {
                found.add(record);
                continue;
            }
            Object field = record.opt(key);
            if (value == null) {
                if (field != null) {
                    found.add(record);
                }
                continue;
            }
            boolean match;
            if (field instanceof JSONArray) {
                match = field.toString().contains(JSONObject.quote(value));
            } else {
                match = value.equals(record.optString(key));
            }
            if (match) {
                found.add(record);
            }
        }
        return found;
    }
}
