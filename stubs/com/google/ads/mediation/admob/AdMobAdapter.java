/*
 * Stand-in for the AdMob mediation adapter class (play-services-ads; ads are not rebuilt here): only named as
 * the key of network extras in an ad request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
