/* Part of the Google Analytics v4 stand-in (play-services-analytics is not served): logs hits locally, sends none. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String name;

    Tracker(String name) {
        this.name = name;
    }

    public void send(Map<String, String> params) {
        Log.d("GAv4", name + " hit (not sent): " + params);
    }
}
