// Stand-in for com.google.firebase.database.Query (see StandIn): reads a node and filters its
// children by the value of one child key, as orderByChild(..).equalTo(..) does.
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Query {
    final String path;
    private String orderBy;
    private Boolean equalTo;

    Query(String path) {
        this.path = path;
    }

    public Query orderByChild(String key) {
        Query q = new Query(path);
        q.orderBy = key;
        return q;
    }

    /**
     * Only a boolean equalTo exists here; Firebase also takes strings, numbers and keys.
     */
    public Query equalTo(boolean value) {
        Query q = new Query(path);
        q.orderBy = orderBy;
        q.equalTo = value;
        return q;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        StandIn.request("GET", path, null, (body, error) -> {
            if (error != null) {
                listener.onCancelled(new DatabaseError(error.getMessage()));
                return;
            }
            try {
                Object value = new JSONTokener(body).nextValue();
                if (orderBy != null && value instanceof JSONObject) {
                    JSONObject all = (JSONObject) value;
                    JSONObject kept = new JSONObject();
                    for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
                        String key = it.next();
                        JSONObject child = all.optJSONObject(key);
                        // Without equalTo nothing is kept, whereas Firebase's orderByChild alone
                        // returns every child in order.
                        if (child != null && equalTo != null && equalTo.equals(child.opt(orderBy))) {
                            kept.put(key, child);
                        }
                    }
                    value = kept;
                }
                String[] parts = path.split("/");
                listener.onDataChange(new DataSnapshot(parts[parts.length - 1], value));
            } catch (JSONException e) {
                listener.onCancelled(new DatabaseError(e.getMessage()));
            }
        });
    }
}
