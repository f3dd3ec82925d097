/*
 * Stand-in for the Google Consent SDK's ConsentStatus (consent-library; ads are not rebuilt here).
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
