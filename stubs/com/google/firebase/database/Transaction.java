/*
 * Stand-in for Firebase's Transaction (not served here): the handler that DatabaseReference's
 * runTransaction calls, and the result that tells it to commit.
 */
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData mutableData);

        void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot);
    }

    public static class Result {
        private final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        boolean isSuccess() {
            return success;
        }
    }

    public static Result success(MutableData mutableData) {
        return new Result(true);
    }
}
