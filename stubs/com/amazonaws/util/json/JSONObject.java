/*
 * Small working replacement of the AWS Android SDK's com.amazonaws.util.json.JSONObject (not in the
 * aws-android-sdk-core 2.2.22 that Maven Central serves): hands each call on to the framework's org.json
 * JSONObject.
 */
package com.amazonaws.util.json;

public class JSONObject {

    private final org.json.JSONObject json;

    public JSONObject() {
        json = new org.json.JSONObject();
    }

    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        try {
            json.put(key, value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    public JSONObject put(String key, int value) throws JSONException {
        try {
            json.put(key, value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            json.put(key, value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
