/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions), which the build's registry
 * does not serve. The app's only callable is the subscription check on its licence server, which is not part of
 * this machine: every call is refused, as a failed Task with a FirebaseFunctionsException (PERMISSION_DENIED).
 * No request is made.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) instance = new FirebaseFunctions();
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
