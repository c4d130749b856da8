package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Google Play services' analytics tracker: with no analytics server, each hit is
 * written to the log under the tag "GAv4" and then dropped. Only the screen name is kept, and it is
 * added to every later hit as "screenName".
 */
public class Tracker {
    static final String TAG = "GAv4";

    private final String trackingId;
    private volatile String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new TreeMap<>(hit);
        String screen = screenName;
        if (screen != null && !fields.containsKey("screenName")) {
            fields.put("screenName", screen);
        }
        Log.i(TAG, "hit for " + trackingId + ": " + fields);
    }
}
