// Stand-in for com.google.firebase.database.DatabaseReference (see StandIn).
package com.google.firebase.database;

import org.json.JSONObject;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(path.isEmpty() ? name : path + "/" + name);
    }

    /**
     * Unlike Firebase, returns no Task; drops write errors.
     */
    public void setValue(Object value) {
        StandIn.request("PUT", path, JSONObject.wrap(value).toString(), (body, error) -> { });
    }
}
