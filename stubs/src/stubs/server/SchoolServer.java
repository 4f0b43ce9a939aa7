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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SchoolServer {
    private final HttpServer http;
    private final JSONObject store;
    private final SecureRandom random = new SecureRandom();

    /** Starts on a free port of 127.0.0.1 with the store read from the seed file. */
    public SchoolServer(Path seed) throws IOException, JSONException {
        store = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
        int status = 200;
        try {
            if (path.startsWith("/db/")) {
                answer = database(exchange.getRequestMethod(), path.substring(4, path.length() - 5), body);
            } else if (path.equals("/remoteconfig")) {
                answer = store.optJSONObject("remoteconfig");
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
        exchange.getResponseHeaders().set("Content-Type", "application/json");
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
            case "getPrivilege":
                return out.put("result", orEmpty(store.getJSONObject("privileges").optJSONObject(in.getString("userId"))));
            case "getBadge":
                return out.put("result", orEmpty(store.getJSONObject("badges").optJSONObject(in.getString("userId"))));
            case "listChildren": {
                JSONObject user = find(store.getJSONArray("users"), "id", in.getString("userId"));
                JSONArray children = new JSONArray();
                if (user != null && user.optString("parentId").length() > 0) {
                    for (JSONObject student : filter(store.getJSONArray("users"), "parentOf", user.getString("parentId"))) {
                        children.put(withoutToken(student));
                    }
                }
                return out.put("result", children);
            }
            case "listMessage": {
                JSONArray data = new JSONArray();
                for (JSONObject message : filter(store.getJSONArray("messages"), "userId", in.getString("userId"))) {
                    if (message.optString("messageGroupId").equals(in.optString("messageGroupId")) && data.length() < in.optInt("limit", 15)) {
                        data.put(message);
                    }
                }
                return out.put("data", data);
            }
            case "feedbackMessage": {
                JSONObject message = find(store.getJSONArray("messages"), "id", in.getString("messageId"));
                if (message == null) {
                    return out.put("error", "Unknown message");
                }
                message.put("feedback", in.getString("feedback"));
                return out.put("result", message);
            }
            default:
                return out.put("error", "Unknown call " + call);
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

    /** The records whose key holds the value, or, for an array, contains it. */
    private static List<JSONObject> filter(JSONArray records, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            Object field = record.opt(key);
            boolean match = field instanceof JSONArray ? ((JSONArray) field).toString().contains(JSONObject.quote(value)) : value.equals(record.optString(key));
            if (match) {
                found.add(record);
            }
        }
        return found;
    }
}
