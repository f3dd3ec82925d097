/*
 * Stand-in for Google Analytics v3's EasyTracker (libGoogleAnalyticsServices, not served by Maven Central;
 * analytics is not rebuilt here): accepts the screen calls and records nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public final class EasyTracker {

    private static final EasyTracker instance = new EasyTracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return instance;
    }

    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
