/*
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid, not served by Maven Central; messaging is not
 * rebuilt here): the token that names this app install, made at random on first use and kept in the app's
 * preferences.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final String PREFERENCES_NAME = "instance_id_stand_in";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
