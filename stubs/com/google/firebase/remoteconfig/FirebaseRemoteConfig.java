/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig (firebase-config, not served by Maven Central;
 * remote config is not rebuilt here). It serves the defaults the app registers: setDefaults reads the
 * <entry><key/><value/></entry> pairs of the XML resource, and the getters answer from them. No backend is
 * asked: fetch completes at once and activateFetched changes nothing.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<String, String>();
    private FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        configSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(configSettings);
    }

    public synchronized void setDefaults(int resourceId) {
        defaults.clear();
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value != null ? value : "");
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("FirebaseRemoteConfig", "could not read the defaults resource", e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<Void>(true);
    }

    public boolean activateFetched() {
        return false;
    }

    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
