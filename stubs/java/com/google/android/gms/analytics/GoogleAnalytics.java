/*
 * Stand-in for Google Analytics v4 (com.google.android.gms:play-services-analytics, retired, and its -impl part
 * is not served). Hits are built as real parameter maps but sent nowhere: a Tracker only writes them to the
 * debug log of this machine.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics(context);
        return instance;
    }

    /** configResId names the tracker's XML configuration; its resource name tags the logged hits. */
    public Tracker newTracker(int configResId) {
        String name;
        try {
            name = context.getResources().getResourceEntryName(configResId);
        } catch (RuntimeException e) {
            name = String.valueOf(configResId);
        }
        return new Tracker(name);
    }
}
