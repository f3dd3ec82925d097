/*
 * Small working replacement of the AWS Android SDK's com.amazonaws.util.json.JSONException (not in the
 * aws-android-sdk-core 2.2.22 that Maven Central serves): the error of the JSONObject beside it.
 */
package com.amazonaws.util.json;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
