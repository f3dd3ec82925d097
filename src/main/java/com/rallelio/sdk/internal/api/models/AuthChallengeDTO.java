/*
 * Parses a JSON auth challenge into a holder of seven strings and four text objects, all public
 * and final. fromJson reads each string key with optString, so a missing key gives an empty string
 * rather than an error. It passes each of the four nested objects to TextDTO.fromJson, which gets
 * null when that key is absent or not an object. The constructor is protected, so code outside
 * this package and its subclasses gets instances only through fromJson.
 */
package com.rallelio.sdk.internal.api.models;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthChallengeDTO {

    /**
     * Key names in the incoming JSON. Each one is read into the field of matching meaning below.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_AUTH_URL = "auth_url";
    private static final String KEY_POSTBACK_URL = "postback_url";
    private static final String KEY_AUTH_PROCESSING_URL = "auth_processing_url";
    private static final String KEY_AUTH_RESULT_URL = "auth_result_url";
    private static final String KEY_AUTH_RESULT_QUERY_KEY = "auth_result_query_key";
    private static final String KEY_WEB_VIEW_CUSTOMIZATION_SCRIPT = "webview_customization_script";
    private static final String KEY_GENERAL_ERROR_TEXT = "general_error_text";
    private static final String KEY_WEB_VIEW_LOADING_TEXT = "webview_loading_text";
    private static final String KEY_ACCESS_DENIED_TEXT = "access_denied_text";
    private static final String KEY_AUTH_PROCESSING_TEXT = "auth_processing_text";

    /**
     * Set once in the constructor and never changed, so callers read these fields directly.
     */
    public final String mType;
    public final String mAuthUrl;
    public final String mPostbackUrl;
    public final String mAuthProcessingUrl;
    public final String mAuthResultUrl;
    public final String mAuthResultQueryKey;
    public final String mCustomizationScript;
    public final TextDTO mGeneralErrorText;
    public final TextDTO mWebViewLoadingText;
    public final TextDTO mAccessDeniedText;
    public final TextDTO mAuthProcessingText;

    protected AuthChallengeDTO(String type, String authUrl, String postbackUrl,
            String authProcessingUrl, String authResultUrl, String authResultQueryKey,
            String customizationScript, TextDTO generalErrorText, TextDTO webViewLoadingText,
            TextDTO accessDeniedText, TextDTO authProcessingText) {
        this.mType = type;
        this.mAuthUrl = authUrl;
        this.mPostbackUrl = postbackUrl;
        this.mAuthProcessingUrl = authProcessingUrl;
        this.mAuthResultUrl = authResultUrl;
        this.mAuthResultQueryKey = authResultQueryKey;
        this.mCustomizationScript = customizationScript;
        this.mGeneralErrorText = generalErrorText;
        this.mWebViewLoadingText = webViewLoadingText;
        this.mAccessDeniedText = accessDeniedText;
        this.mAuthProcessingText = authProcessingText;
    }

    @Nullable
    public static AuthChallengeDTO fromJson(JSONObject authChallengeJson) throws JSONException {
        // A null object yields null rather than an exception, hence @Nullable, so callers must
        // check the result.
        if (authChallengeJson == null) {
            return null;
        }

        // optString(name) returns an empty string for a missing key and turns a non-string value
        // such as a number into its text. The string fields therefore never hold null here.
        String type = authChallengeJson.optString(KEY_TYPE);
        String authUrl = authChallengeJson.optString(KEY_AUTH_URL);
        String postbackUrl = authChallengeJson.optString(KEY_POSTBACK_URL);
        String authProcessingUrl = authChallengeJson.optString(KEY_AUTH_PROCESSING_URL);
        String authResultUrl = authChallengeJson.optString(KEY_AUTH_RESULT_URL);
        String authResultQueryKey = authChallengeJson.optString(KEY_AUTH_RESULT_QUERY_KEY);
        String customizationScript = authChallengeJson.optString(KEY_WEB_VIEW_CUSTOMIZATION_SCRIPT);

        // optJSONObject gives null when the key is absent or holds a value that is not an object.
        // Whether these text fields end up null then depends on what TextDTO.fromJson returns for
        // null.
        TextDTO generalErrorText = TextDTO.fromJson(
                authChallengeJson.optJSONObject(KEY_GENERAL_ERROR_TEXT));
        TextDTO webViewLoadingText = TextDTO.fromJson(
                authChallengeJson.optJSONObject(KEY_WEB_VIEW_LOADING_TEXT));
        TextDTO accessDeniedText = TextDTO.fromJson(
                authChallengeJson.optJSONObject(KEY_ACCESS_DENIED_TEXT));
        TextDTO authProcessingText = TextDTO.fromJson(
                authChallengeJson.optJSONObject(KEY_AUTH_PROCESSING_TEXT));

        // The argument order must match the constructor's parameters exactly. The seven strings
        // share one type, so a swapped pair would still compile.
        return new AuthChallengeDTO(type, authUrl, postbackUrl, authProcessingUrl, authResultUrl,
                authResultQueryKey, customizationScript, generalErrorText, webViewLoadingText,
                accessDeniedText, authProcessingText);
    }
}
