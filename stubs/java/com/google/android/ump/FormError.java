/* Part of the UMP consent stand-in (user-messaging-platform is not served): why a consent form could not be shown. */
package com.google.android.ump;

public class FormError {
}
