/* Part of the Cloud Firestore stand-in (firebase-firestore is not served): where a read is served from. */
package com.google.firebase.firestore;

public enum Source { DEFAULT, SERVER, CACHE }
