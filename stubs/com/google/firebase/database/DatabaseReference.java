/*
 * Stand-in for Firebase's DatabaseReference (not served here): a path in the JSON tree of the
 * FirebaseDatabase stand-in.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> keys;

    DatabaseReference(FirebaseDatabase database, List<String> keys) {
        this.database = database;
        this.keys = keys;
    }

    public DatabaseReference child(String name) {
        List<String> childKeys = new ArrayList<>(keys);
        childKeys.add(name);
        return new DatabaseReference(database, childKeys);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        database.post(new Runnable() {
            @Override
            public void run() {
                if (database.getLoadError() != null) {
                    listener.onCancelled(database.getLoadError());
                } else {
                    listener.onDataChange(new DataSnapshot(lastKey(), database.read(keys)));
                }
            }
        });
    }

    public void runTransaction(final Transaction.Handler handler) {
        database.post(new Runnable() {
            @Override
            public void run() {
                DatabaseError error = database.getLoadError();
                boolean committed = false;
                if (error == null) {
                    MutableData data = new MutableData(database.read(keys));
                    // doTransaction runs once here, on the main thread; Firebase runs it off the
                    // main thread and may run it more than once.
                    Transaction.Result result = handler.doTransaction(data);
                    try {
                        if (result != null && result.isSuccess()) {
                            database.write(keys, data.getValue());
                            committed = true;
                        }
                    } catch (Exception e) {
                        error = new DatabaseError(e.getMessage());
                    }
                }
                handler.onComplete(error, committed, new DataSnapshot(lastKey(), database.read(keys)));
            }
        });
    }

    private String lastKey() {
        return keys.get(keys.size() - 1);
    }
}
