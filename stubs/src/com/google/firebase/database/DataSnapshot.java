// Stand-in for com.google.firebase.database.DataSnapshot (see StandIn): a node's key and JSON value.
package com.google.firebase.database;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value == JSONObject.NULL ? null : value;
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String k = it.next();
                children.add(new DataSnapshot(k, object.opt(k)));
            }
        }
        return children;
    }

    /**
     * Objects come back as JSONObject here, whereas Firebase gives Map, List or boxed primitives.
     */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        return value == null ? null : new Gson().fromJson(value.toString(), type);
    }
}
