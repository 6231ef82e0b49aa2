/* Part of the Cloud Firestore stand-in (firebase-firestore is not served): whether listeners hear metadata-only changes. */
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
