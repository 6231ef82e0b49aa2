/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): the server-timestamp sentinel, which
 * the store replaces with the commit time.
 */
package com.google.firebase.firestore;

public abstract class FieldValue {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue() {
        @Override
        public String toString() {
            return "FieldValue.serverTimestamp()";
        }
    };

    FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
