// Stand-in for Google Analytics' Tracker: a tracker that sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
