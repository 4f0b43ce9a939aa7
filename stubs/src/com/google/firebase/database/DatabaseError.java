// Stand-in for com.google.firebase.database.DatabaseError (see StandIn).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Plain RuntimeException, unlike Firebase's DatabaseException.
     */
    public RuntimeException toException() {
        return new RuntimeException(message);
    }
}
