/*
 * Stand-in for the AerServ SDK's AerServSdk (ads are not rebuilt here): accepts the GDPR consent flag and does
 * nothing with it.
 */
package com.aerserv.sdk;

import android.content.Context;

public final class AerServSdk {

    private AerServSdk() {
    }

    public static void setGdprConsentFlag(Context context, boolean consent) {
    }
}
