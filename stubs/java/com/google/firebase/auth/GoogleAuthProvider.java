/* Part of the Firebase Auth stand-in (firebase-auth is not served): wraps a Google ID token as a credential. */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
