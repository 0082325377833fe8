/*
 * Keeps one lazily built Google Analytics Tracker per TrackerName for the whole application, so
 * every getTracker call with a given name returns the instance created on that name's first call.
 */
package my.com.selverex.util;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import my.com.selverex.R;

public class ApplicationClass extends Application{
    public static int GENERAL_TRACKER = 0;
    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    private static final String TAG = "MyApp";

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public enum TrackerName{
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Synchronized so two threads that both miss the map for the same name cannot each build a
     * tracker. Only the first request for a name touches the shared GoogleAnalytics instance,
     * switching its logger to verbose and turning on automatic activity reports.
     */
    synchronized public Tracker getTracker(TrackerName trackerId){
        if(!mTrackers.containsKey(trackerId)){
            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            ga.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            ga.enableAutoActivityReports(this);

            Tracker tracker = null;
            if(trackerId == TrackerName.APP_TRACKER){
            	tracker = ga.newTracker(R.xml.app_tracker);
            }else if(trackerId == TrackerName.GLOBAL_TRACKER){
            	// GLOBAL_TRACKER is configured from the PROPERTY_ID string rather than from the
            	// XML resource.
            	tracker = ga.newTracker(PROPERTY_ID);
            }else{
            	// ECOMMERCE_TRACKER reaches this branch and gets the same XML configuration as
            	// APP_TRACKER, but it is still cached under its own key.
            	tracker = ga.newTracker(R.xml.app_tracker);
            }            

            mTrackers.put(trackerId, tracker);
        }

        return mTrackers.get(trackerId);
    }

}
