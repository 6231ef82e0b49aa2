/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): one document added to, changed in or
 * removed from a query's result.
 */
package com.google.firebase.firestore;

public class DocumentChange {
    private final QueryDocumentSnapshot document;

    DocumentChange(QueryDocumentSnapshot document) {
        this.document = document;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
