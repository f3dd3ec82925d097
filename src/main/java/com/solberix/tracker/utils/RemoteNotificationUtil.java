/*
 * Holds notification state in a lazily created singleton: a flag recording whether a health
 * notification was tapped, and a JSON object of notification data fields. The data object is
 * static. It is created on the first set or get and dropped by clearHealthFCMObject, so values
 * written by one caller are visible to every caller until cleared.
 */
package com.solberix.tracker.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationUtil {
    private static RemoteNotificationUtil instance;

    private static JSONObject healthFCMDataObject;


    private boolean isHealthNotificationTapped;

    private RemoteNotificationUtil() {

    }

    public static RemoteNotificationUtil getInstance() {


        if (instance == null)
            instance = new RemoteNotificationUtil();

        return instance;
    }


    public boolean isIsHealthNotificationTapped() {
        return isHealthNotificationTapped;
    }

    public void setIsHealthNotificationTapped(boolean isHealthNotificationTapped) {
        this.isHealthNotificationTapped = isHealthNotificationTapped;
    }

    /* Checks the Input tag with Push notification Tag type of 'Health check' */
    public boolean isTagHealthNotification(String tagName) {
        // Matches the one health tag ignoring case; every other tag returns false.
        boolean toReturn = false;

        if (tagName.equalsIgnoreCase("HC_DAILY_REMINDER")) {
            toReturn = true;
        } //if

        return toReturn;
    }

    public void setHealthFCMDataDetail(String keyParam, Object value) {
        if (healthFCMDataObject == null) {
            healthFCMDataObject = new JSONObject();
        }//if

        // A value that JSONObject rejects, such as a non-finite number, is logged and not stored.
        try {
            healthFCMDataObject.put(keyParam, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public Object getHealthFCMDataDetail(String key) {
        if (healthFCMDataObject == null) {
            healthFCMDataObject = new JSONObject();
        }//if


        Object object = null;
        try {
            // JSONObject.get throws for a missing key; the exception is swallowed, so an absent
            // key yields null.
            object = healthFCMDataObject.get(key);
        } catch (JSONException e) {
        }
        return object;

    }


    public void clearHealthFCMObject() {
        healthFCMDataObject = null;
    }
}
