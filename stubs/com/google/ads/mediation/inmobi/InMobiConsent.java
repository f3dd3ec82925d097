/*
 * Stand-in for the InMobi mediation adapter's InMobiConsent (ads are not rebuilt here): accepts the GDPR
 * consent and passes it to no one.
 */
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public final class InMobiConsent {

    private InMobiConsent() {
    }

    public static void updateGDPRConsent(JSONObject consentObj) {
    }
}
