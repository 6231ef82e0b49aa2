/*
 * Stand-in for the Realtime Database annotation com.google.firebase.database.IgnoreExtraProperties
 * (firebase-database is not served). Only the annotation; the Firestore stand-in ignores unknown stored fields
 * anyway.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
