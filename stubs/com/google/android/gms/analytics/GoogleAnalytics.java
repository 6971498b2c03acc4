// Stand-in for Google Analytics' GoogleAnalytics (Play services), which no registry serves. It only
// hands out trackers that keep their hits in memory: nothing is batched or sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        // nothing is dispatched, so there is no period to keep
    }

    public void setDryRun(boolean dryRun) {
        // nothing is sent either way
    }

    public Tracker newTracker(String trackingId) {
        // The tracking id is ignored, so every tracker is the same in-memory kind.
        return new Tracker();
    }
}
