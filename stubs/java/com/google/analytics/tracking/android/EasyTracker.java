/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry serves: it sends nothing and
 * only records each hit in the log (tag "analytics").
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static EasyTracker sInstance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void send(Map<String, String> hit) {
        Log.i("analytics", "hit " + hit);
    }
}
