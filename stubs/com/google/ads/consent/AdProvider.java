/*
 * Stand-in for the Google Consent SDK's AdProvider (consent-library; ads are not rebuilt here): an ad
 * technology provider to ask consent for. The stand-in ConsentInformation has none unless a test gives some.
 */
package com.google.ads.consent;

public class AdProvider {

    private final String name;
    private final String privacyPolicyUrlString;

    public AdProvider(String name, String privacyPolicyUrlString) {
        this.name = name;
        this.privacyPolicyUrlString = privacyPolicyUrlString;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyPolicyUrlString() {
        return privacyPolicyUrlString;
    }
}
