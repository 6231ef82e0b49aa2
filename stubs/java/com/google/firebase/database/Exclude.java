/*
 * Stand-in for the Realtime Database annotation com.google.firebase.database.Exclude (firebase-database is not
 * served). Only the annotation: the app uses no Realtime Database, and the Firestore mapping honours its own
 * com.google.firebase.firestore.Exclude, not this one.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
