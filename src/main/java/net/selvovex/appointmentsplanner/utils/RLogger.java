package net.selvovex.appointmentsplanner.utils;

import android.util.Log;

/**
 * App-wide logger over android.util.Log. Messages go out under one tag unless the call names its
 * own. The app has no crash-reporting service, so an exception marked for reporting is written at
 * error level and the others at warning level.
 */
public class RLogger {

    private static final String TAG = "AppointmentsPlanner";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logVerbose(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void logVerboseWithTag(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logExceptionWithMessage(Throwable throwable, String message) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public static void logOrReportException(Throwable throwable, String message, boolean report) {
        if (report) {
            Log.e(TAG, String.valueOf(message), throwable);
        } else {
            Log.w(TAG, String.valueOf(message), throwable);
        }
    }

    public static void logErrorWithTag(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logErrorWithTagAndCause(String tag, String message, Throwable cause) {
        Log.e(tag, String.valueOf(message), cause);
    }
}
