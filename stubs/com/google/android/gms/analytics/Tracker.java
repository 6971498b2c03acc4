// Stand-in for Google Analytics' Tracker (Play services), which no registry serves. It keeps every hit
// it is given, with the screen name set at the time, in a list that tests can read; nothing is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public static final String KEY_SCREEN_NAME = "screenName";

    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private String mScreenName;

    public void enableExceptionReporting(boolean enable) {
        // no crash reports are collected
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        // no advertising id is collected
    }

    public void enableAutoActivityTracking(boolean enable) {
        // only the hits the app sends are kept
    }

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized String getScreenName() {
        return mScreenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<String, String>(hit);
        // Real trackers send the screen name as the "&cd" field; here it is kept under
        // KEY_SCREEN_NAME.
        if (mScreenName != null) {
            kept.put(KEY_SCREEN_NAME, mScreenName);
        }
        mHits.add(kept);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
