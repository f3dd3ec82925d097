/*
 * Stand-in for Firebase Analytics' FirebaseAnalytics (firebase-analytics, not served by Maven Central;
 * analytics is not rebuilt here): accepts events and records nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }
}
