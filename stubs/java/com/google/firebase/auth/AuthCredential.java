/* Part of the Firebase Auth stand-in (firebase-auth is not served): what a sign-in presents (provider and token). */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
