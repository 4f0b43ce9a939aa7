// Stand-in for com.google.firebase.database.ValueEventListener (see StandIn).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
