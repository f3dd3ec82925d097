/*
 * Carries the result of one request: the HTTP status, an optional token, a map of parsed JSON
 * values and an optional JSON array. SocialHttpClient fills the body map or the array depending on
 * the reply's shape, and leaves the rest null.
 */
package com.solberix.tracker.social.activity;

import java.util.Map;

import org.json.JSONArray;

/* SocialHttpResponse is used to store parsed values of social api response. */

public class SocialHttpResponse {
    /**
     * 0 only when the no-argument constructor is used; the client always supplies a real or
     * fallback code.
     */
    private int statusCode;
    private String token;
    /**
     * Keys are strings taken from the reply; values are JSON objects or plain values.
     */
    private Map<Object, Object> body;
    /**
     * Set only for replies whose top level is a JSON array.
     */
    private JSONArray arrayResponse;

    public SocialHttpResponse() {
        statusCode = 0;
        token = null;
        body = null;
        arrayResponse = null;
    }

    public SocialHttpResponse(int code, String tok, Map<Object, Object> b, JSONArray aResponse) {
        statusCode = code;
        token = tok;
        body = b;
        arrayResponse = aResponse;
    }

    public void setStatusCode(int code) {
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setBody(Map<Object, Object> b) {
        body = b;
    }

    public Map<Object, Object> getBody() {
        return body;
    }

    public void setJSONArray(JSONArray array) {
        arrayResponse = array;
    }

    public JSONArray getArrayResponse() {
        return arrayResponse;
    }

    public void setToken(String t) {
        token = t;
    }

    public String getToken() {
        return token;
    }
}
