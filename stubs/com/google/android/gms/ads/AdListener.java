/*
 * Stand-in for Google Mobile Ads' AdListener (play-services-ads; ads are not rebuilt here): the callbacks an
 * ad view or loader gives. The stand-in views load nothing, so they only ever report a failed load.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
