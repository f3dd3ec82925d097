/*
 * Supplies one lazily created shared logger; callers pass a filter flag, tag and message to
 * debugLog.
 */
package com.solberix.tracker.utils;

public class DisplayLogger {
    private static DisplayLogger instance;

    public static DisplayLogger instance() {
        if(instance==null) {
            instance = new DisplayLogger();
        }

        return instance;
    }

    public void debugLog(boolean isFilterLog,String tag,String message) {
    }
}
