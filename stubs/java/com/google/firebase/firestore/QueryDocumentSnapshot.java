/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): a document a query returned, which
 * always exists, so toObject never gives null.
 */
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, Map<String, Object> data) {
        super(path, data);
    }

    @NonNull
    @Override
    public <T> T toObject(Class<T> valueType) {
        return super.toObject(valueType);
    }
}
