/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): set() with merge() merges the given
 * fields into the stored document instead of replacing it.
 */
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions(true);
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
