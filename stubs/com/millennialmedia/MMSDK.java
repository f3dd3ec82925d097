/*
 * Stand-in for the Millennial Media SDK's MMSDK (ads are not rebuilt here): accepts the set-up and consent
 * calls and does nothing with them.
 */
package com.millennialmedia;

import android.app.Application;

public final class MMSDK {

    private MMSDK() {
    }

    public static void initialize(Application application) throws MMException {
    }

    public static void setConsentRequired(boolean consentRequired) {
    }

    public static void setConsentData(String key, String value) {
    }
}
