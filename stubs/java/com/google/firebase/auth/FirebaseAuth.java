/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which the build's registry does not serve.
 * Signs in, on this machine, the Google account a credential names: the Google ID token (a JWT, as the
 * credential provider stand-in issues it) is decoded, its issuer, subject and expiry checked, and the user's uid
 * derived from the Google account id ("sub"), so the same account always gets the same uid. The signature is not
 * checked (there is no Google server to ask). The signed-in user lives in memory until signOut().
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.idToken == null ? new String[0] : credential.idToken.split("\\.");
            if (!"google.com".equals(credential.provider) || parts.length < 2) {
                throw new IllegalArgumentException("not a Google ID token");
            }
            JSONObject claims = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
            String issuer = claims.optString("iss");
            if (!issuer.equals("https://accounts.google.com") && !issuer.equals("accounts.google.com")) {
                throw new IllegalArgumentException("issuer " + issuer);
            }
            if (claims.getLong("exp") * 1000L < System.currentTimeMillis()) {
                throw new IllegalArgumentException("token expired");
            }
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("google.com:" + claims.getString("sub")).getBytes(StandardCharsets.UTF_8));
            String uid = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                    .replace("-", "").replace("_", "").substring(0, 28);
            FirebaseUser user = new FirebaseUser(uid);
            currentUser = user;
            return Tasks.forResult(new SignInResult(user));
        } catch (Exception e) {
            return Tasks.forException(new FirebaseException(
                    "The supplied auth credential is malformed or has expired. [ " + e.getMessage() + " ]"));
        }
    }

    public void signOut() {
        currentUser = null;
    }

    private static final class SignInResult implements AuthResult {
        final FirebaseUser user;

        SignInResult(FirebaseUser user) {
            this.user = user;
        }
    }
}
