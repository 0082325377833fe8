// Stand-in for Google Analytics' Logger: holds the log level; GoogleAnalytics logs at VERBOSE.
package com.google.android.gms.analytics;

public class Logger {
    int level = LogLevel.WARNING;

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int WARNING = 2;
    }

    public void setLogLevel(int level) {
        this.level = level;
    }
}
