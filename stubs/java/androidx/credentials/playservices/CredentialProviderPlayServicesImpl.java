/*
 * Stand-in for the Google sign-in provider of androidx.credentials (credentials-play-services-auth, which needs
 * Play Services and is not in the build). CredentialManager finds it through the manifest: a <service> (see
 * CredentialProviderMetadataHolder) with meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY" naming this class.
 * On API 34+ CredentialManager first tries the platform credential service; where that service does not exist
 * (as under Robolectric) it falls back to this manifest-declared provider.
 *
 * Setting: the Google account to sign in is the system property "googleid.account" (an e-mail address, e.g.
 * -Dgoogleid.account=alice@example.com or System.setProperty("googleid.account", ...) in a test). Not set or
 * empty: the request ends with GetCredentialCancellationException, as if the user closed the account picker.
 * A GetGoogleIdOption with filterByAuthorizedAccounts=true finds only accounts that signed in to this app before
 * (remembered in the app's SharedPreferences "googleid_provider", key "authorized_accounts"); otherwise it ends
 * with NoCredentialException. The answer is a Google ID token credential (the CustomCredential form, as it arrives
 * from a provider) whose id is the e-mail and whose ID token is an unsigned JWT carrying issuer, audience (the
 * server client id), subject (a stable account id derived from the e-mail), e-mail, nonce and expiry.
 */
package androidx.credentials.playservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    private static final String ACCOUNT_PROPERTY = "googleid.account";
    private static final String PREFERENCES = "googleid_provider";
    private static final String AUTHORIZED_ACCOUNTS = "authorized_accounts";

    private final Context context;

    public CredentialProviderPlayServicesImpl(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context callingContext, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) return;
        GetGoogleIdOption option = null;
        for (CredentialOption candidate : request.getCredentialOptions()) {
            if (candidate instanceof GetGoogleIdOption) {
                option = (GetGoogleIdOption) candidate;
            } else if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(candidate.getType())) {
                option = GetGoogleIdOption.createFrom(candidate.getRequestData());
            }
        }
        if (option == null) {
            GetCredentialException error = new GetCredentialUnsupportedException("Only Google ID token requests are supported");
            executor.execute(() -> callback.onError(error));
            return;
        }
        String account = System.getProperty(ACCOUNT_PROPERTY, "").trim().toLowerCase(Locale.ROOT);
        if (account.isEmpty()) {
            GetCredentialException error = new GetCredentialCancellationException("No Google account chosen");
            executor.execute(() -> callback.onError(error));
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        Set<String> authorized = new HashSet<>(preferences.getStringSet(AUTHORIZED_ACCOUNTS, new HashSet<>()));
        if (option.getFilterByAuthorizedAccounts() && !authorized.contains(account)) {
            GetCredentialException error = new NoCredentialException("No authorized Google account for this app");
            executor.execute(() -> callback.onError(error));
            return;
        }
        CustomCredential credential;
        try {
            GoogleIdTokenCredential googleId = new GoogleIdTokenCredential.Builder()
                    .setId(account)
                    .setIdToken(idToken(account, option))
                    .build();
            credential = new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, googleId.getData());
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        authorized.add(account);
        preferences.edit().putStringSet(AUTHORIZED_ACCOUNTS, authorized).apply();
        GetCredentialResponse response = new GetCredentialResponse(credential);
        executor.execute(() -> callback.onResult(response));
    }

    private static String idToken(String email, GetGoogleIdOption option) throws JSONException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
        // a 21-digit account id, the same for the same e-mail
        String subject = "1" + String.format(Locale.ROOT, "%020d", new BigInteger(1, digest).mod(BigInteger.TEN.pow(20)));
        long now = System.currentTimeMillis() / 1000L;
        JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", option.getServerClientId())
                .put("sub", subject)
                .put("email", email)
                .put("email_verified", true)
                .put("iat", now)
                .put("exp", now + 3600);
        if (option.getNonce() != null) claims.put("nonce", option.getNonce());
        return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context callingContext, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        CreateCredentialException error = new CreateCredentialUnsupportedException("Saving credentials is not supported");
        executor.execute(() -> callback.onError(error));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
