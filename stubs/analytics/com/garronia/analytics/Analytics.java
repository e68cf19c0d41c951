package com.garronia.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it logs each screen view and event
 * it is handed instead of sending them.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void screen(String name) {
        Log.i(TAG, "screen: " + name);
    }

    public static void event(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
