/*
 * Stand-in for Google Mobile Ads' NativeCustomTemplateAd (play-services-ads; ads are not rebuilt here): the
 * type of a custom-template ad and its listeners. The stand-in AdLoader delivers one only when a test has set it.
 */
package com.google.android.gms.ads.formats;

public interface NativeCustomTemplateAd {

    CharSequence getText(String assetName);

    void performClick(String assetName);

    void destroy();

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }
}
