/*
 * Callback interface that is handed a database result as a JSONObject and may throw JSONException
 * while reading it.
 */
package com.briralix.chris.concordian.db.listener;

import org.json.JSONException;
import org.json.JSONObject;

public interface DBResultListener {
    void onDBResult(JSONObject result) throws JSONException;
}
