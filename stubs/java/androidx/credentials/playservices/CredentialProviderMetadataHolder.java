/*
 * Part of the stand-in for the Google sign-in provider of androidx.credentials (credentials-play-services-auth is
 * not in the build): the manifest <service> that carries the meta-data naming CredentialProviderPlayServicesImpl.
 * It is never bound to; it only holds the meta-data.
 */
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CredentialProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
