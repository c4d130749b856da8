package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Play services' analytics entry point: there is no analytics server here, so
 * the trackers it makes only log their hits.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
