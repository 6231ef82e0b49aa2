/* Part of the UMP consent stand-in (user-messaging-platform is not served): a consent form (none exists here). */
package com.google.android.ump;

import androidx.annotation.Nullable;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(@Nullable FormError formError);
    }
}
