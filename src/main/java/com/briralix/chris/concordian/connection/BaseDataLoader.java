/*
 * Sends HTTP requests through one shared asynchronous client and hands each response body, as a
 * string, to a CallbackListener. init must run first: it stores the static client and context that
 * every loader then uses, and returns a new loader whose base URL is read from the Concordian
 * instance at construction. load turns an object's public fields into a GET query string via
 * mergeUrlWithParam and getAllFields, postJson sends an object serialized by Gson, and
 * postJSONObject posts a ready JSONObject. Each call sets the fToken header and timeout on the
 * shared client before sending.
 */
package com.briralix.chris.concordian.connection;

import android.content.Context;
import android.util.Log;

import com.briralix.chris.concordian.Concordian;
import com.briralix.chris.concordian._interface.CallbackListener;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseDataLoader {

    private static final String TAG = "BaseDataLoader";
    /**
     * Static, so every loader shares it, and each init call replaces it for all of them.
     */
    private static AsyncHttpClient client;
    private static Context context;
    /**
     * Per-instance flag that only load's handlers check, dropping results after cancel or
     * cancelAll.
     */
    private boolean cancelled = false;

    /**
     * Evaluated once per instance at construction, so an existing loader doesn't pick up a later
     * change to the Concordian url.
     */
    private String BASE_URL = Concordian.getInstance().url + "/apis_application/";

    public static BaseDataLoader init(Context context) {
        BaseDataLoader.context = context;
        // The boolean leaves the no-HTTP-response workaround off; 80 and 443 are the HTTP and
        // HTTPS ports.
        client = new AsyncHttpClient(false,80,443);    // create new http client
        return new BaseDataLoader();
    }

    public BaseDataLoader load(String url, Object param, final CallbackListener callback) {

        // param must be non-null, since its class is reflected to build the query.
        String fullUrl = mergeUrlWithParam(url, param);

        client.addHeader("fToken", Concordian.getInstance().getfToken());
        // 10 * 60000 ms is 600000 ms, which is ten minutes.
        client.setTimeout(10 * 60000);
        client.get(context, fullUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(cancelled) {
                    return;
                }
                // Decodes the body with the platform default charset.
                String strResponse = new String(response);

                callback.onSuccess(strResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if(cancelled) {
                    return;
                }
                Log.i(TAG, "onFailure: " + e.getMessage());
                callback.onFailed(e.getMessage());
            }
        });

        return this;
    }

    public BaseDataLoader postJson(String url, Object param, final CallbackListener callback) {

        try {
            Gson gson = new Gson();
            // Going through JSONObject means Gson output that is not a JSON object throws
            // JSONException, so nothing is sent and the callback is never called.
            JSONObject jsonObject  = new JSONObject(gson.toJson(param));

            StringEntity entity = new StringEntity(jsonObject.toString());
            client.addHeader("fToken", Concordian.getInstance().getfToken());
            client.setTimeout(10*60000);
            // Unlike postJSONObject, the path here is relative to BASE_URL.
            url = BASE_URL + url;
            client.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String strResponse = new String(response);
                    callback.onSuccess(strResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    callback.onFailed(e.getMessage());
                }
            });


        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public BaseDataLoader postJSONObject(String url, JSONObject param, final CallbackListener callback) {
        try {
            // The body is encoded explicitly as UTF-8, and url is used as given, without BASE_URL.
            StringEntity entity = new StringEntity(param.toString(), "application/json", "UTF-8");

            client.setTimeout(10*60000);
            client.addHeader("fToken", Concordian.getInstance().getfToken());
            client.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String strResponse = new String(response);
                    callback.onSuccess(strResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // With no body to parse, the listener gets an empty message.
                    if(errorResponse == null) {
                        callback.onFailed("");
                        return;
                    }
                    String strResponse = new String(errorResponse);

                    try {
                        JSONObject responseJson = new JSONObject(strResponse);
                        // optString yields an empty string when the JSON has no error key.
                        callback.onFailed(responseJson.optString("error"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        // The body wasn't JSON, so this falls back to the transport error's
                        // message.
                        callback.onFailed(e.getMessage());
                    }
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void cancelAll() {
        // Cancels every request on the shared client, including those started by other loaders;
        // true lets running requests be interrupted.
        client.cancelAllRequests(true);
        cancelled = true;
    }

        public void cancel() {
            // Only sets the flag: the request keeps running, and the postJson and postJSONObject
            // callbacks still fire.
            cancelled = true;
        }

    /**
     * Appends the public fields of the object as query params and returns the completed url
     */
    public String mergeUrlWithParam(String url, Object param) {
        String fullUrl = BASE_URL + url;

        // Collects the public fields of param's class and of all its superclasses.
        List<Field> arrField = getAllFields(new ArrayList<>(), param.getClass());

        if(arrField.size() > 0) {

            for(int i = 0 ; i< arrField.size() ; i++) {
                try {
                    // A null field value becomes an empty string.
                    String add = java.util.Objects.toString(arrField.get(i).get(param), "");
                    add = URLEncoder.encode(add, "utf-8");
                    // The first pair opens with ? and the rest with &; e.g. if fields q="a b" and
                    // page=2 are read in that order, the result is url?q=a+b&page=2.
                    fullUrl += ((i == 0 ? "?" : "&") +  arrField.get(i).getName() + "=" + add);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }
        return fullUrl;
    }


    public static List<Field> getAllFields(List<Field> fields, Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            // This is an equality check, not a bit test, so only fields whose sole modifier is
            // public pass, and public static or public final fields are skipped.
            if(field.getModifiers() == Modifier.PUBLIC)
                fields.add(field);
        }

        if (type.getSuperclass() != null) {
            // Recursion appends superclass fields after the subclass's own and stops at a class
            // with no superclass.
            fields = getAllFields(fields, type.getSuperclass());
        }

        return fields;
    }
}
