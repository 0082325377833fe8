// Stand-in for Google Analytics' (Play services) GoogleAnalytics: hands out trackers; nothing
// is collected or sent, so there are no activity reports to hook up.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();
    private final Logger logger = new Logger();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public void enableAutoActivityReports(Application application) {
    }

    public Tracker newTracker(int configResId) {
        return newTracker("config " + configResId);
    }

    public Tracker newTracker(String trackingId) {
        if (logger.level == Logger.LogLevel.VERBOSE) {
            Log.v("GAv4", "New tracker: " + trackingId);
        }
        return new Tracker();
    }
}
