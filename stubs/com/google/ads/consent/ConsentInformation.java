/*
 * Stand-in for the Google Consent SDK's ConsentInformation (consent-library; ads are not rebuilt here). No
 * consent server is asked: the request location is "not in the EEA" and there are no ad providers unless a
 * test chooses otherwise, and the consent status is the one last set, kept in the app's preferences
 * (UNKNOWN until one is set).
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConsentInformation {

    private static final String PREFERENCES_NAME = "ads_consent_stand_in";
    private static final String KEY_CONSENT_STATUS = "consent_status";

    private static boolean requestLocationInEea;
    private static List<AdProvider> adProviders = new ArrayList<AdProvider>();

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * TEST ONLY: sets what isRequestLocationInEeaOrUnknown() and getAdProviders() answer from now on (false,
     * "not in the EEA", and no providers until a test calls this). The app never calls it.
     */
    public static void setRequestLocationInEeaForTest(boolean inEea, AdProvider... providers) {
        requestLocationInEea = inEea;
        adProviders = new ArrayList<AdProvider>(Arrays.asList(providers));
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = getConsentStatus();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(status);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return requestLocationInEea;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString(KEY_CONSENT_STATUS, consentStatus.name()).apply();
    }

    public List<AdProvider> getAdProviders() {
        return new ArrayList<AdProvider>(adProviders);
    }
}
