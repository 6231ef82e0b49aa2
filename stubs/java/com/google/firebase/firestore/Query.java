/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): a query over one collection. Each call
 * returns a new query; the store (FirebaseFirestore) runs it: equality and range filters (a range filter matches
 * only values of the same kind), orderBy (documents lacking the field are left out; ties by document id),
 * startAfter a document, limit.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    List<Object[]> filters = new ArrayList<>(); // {field, "==" | ">" | ">=", encoded value}
    List<Object[]> orders = new ArrayList<>();  // {field, Direction}
    long limit = -1;
    DocumentSnapshot cursor;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.filters = new ArrayList<>(filters);
        query.orders = new ArrayList<>(orders);
        query.limit = limit;
        query.cursor = cursor;
        return query;
    }

    private Query where(String field, String operator, Object value) {
        Query query = copy();
        query.filters.add(new Object[]{field, operator, BeanMapper.encode(value)});
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orders.add(new Object[]{field, direction});
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query query = copy();
        query.cursor = snapshot;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return get(Source.DEFAULT);
    }

    /** The store is on this machine, so every source reads the same data. */
    public Task<QuerySnapshot> get(Source source) {
        return firestore.getQuery(this);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    /** Writes are committed at once, so there are no metadata-only changes to include. */
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }
}
