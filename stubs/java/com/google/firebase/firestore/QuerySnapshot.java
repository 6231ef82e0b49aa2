/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): the documents a query matched, in
 * query order, and the changes since the listener's previous snapshot (every document for a get() or a first event).
 */
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> documentChanges;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> documentChanges) {
        this.documents = Collections.unmodifiableList(documents);
        this.documentChanges = Collections.unmodifiableList(documentChanges);
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public List<DocumentChange> getDocumentChanges() {
        return documentChanges;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }
}
