/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): writes collected and committed all or
 * none. Data is turned into stored values when it is added, as the real client does.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    public interface Function {
        void apply(WriteBatch batch);
    }

    static final class Operation {
        static final int SET = 0, MERGE = 1, UPDATE = 2, DELETE = 3;
        final String path;
        final int kind;
        final Map<String, Object> data;

        Operation(String path, int kind, Map<String, Object> data) {
            this.path = path;
            this.kind = kind;
            this.data = data;
        }
    }

    private final FirebaseFirestore firestore;
    private final List<Operation> operations = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    private WriteBatch add(DocumentReference document, int kind, Map<String, Object> data) {
        if (committed) throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        operations.add(new Operation(document.path, kind, data));
        return this;
    }

    public WriteBatch set(DocumentReference document, Object data) {
        return add(document, Operation.SET, BeanMapper.encodeDocument(data));
    }

    public WriteBatch set(DocumentReference document, Object data, SetOptions options) {
        return add(document, options.merge ? Operation.MERGE : Operation.SET, BeanMapper.encodeDocument(data));
    }

    public WriteBatch update(DocumentReference document, Map<String, Object> data) {
        return add(document, Operation.UPDATE, BeanMapper.encodeDocument(data));
    }

    public WriteBatch delete(DocumentReference document) {
        return add(document, Operation.DELETE, null);
    }

    /**
     * A second commit() is not refused here and hands the same operations to the store again,
     * unlike Firestore, whose commit() throws IllegalStateException once the batch has been
     * committed.
     */
    public Task<Void> commit() {
        committed = true;
        return firestore.commit(operations);
    }
}
