/* Part of the Firebase Auth stand-in (firebase-auth is not served): the result of a sign-in. */
package com.google.firebase.auth;

public interface AuthResult {
}
