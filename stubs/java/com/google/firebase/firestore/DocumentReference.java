/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): a document path; reads and single
 * writes (each write is a one-operation batch).
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.checkPath(path + "/" + collectionPath, true));
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    /** The store is on this machine, so every source reads the same data. */
    public Task<DocumentSnapshot> get(Source source) {
        return firestore.getDocument(path);
    }

    public Task<Void> set(Object data) {
        return firestore.batch().set(this, data).commit();
    }

    public Task<Void> set(Object data, SetOptions options) {
        return firestore.batch().set(this, data, options).commit();
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.batch().update(this, data).commit();
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }
}
