/*
 * Stand-in for Google Mobile Ads' AdLoader (play-services-ads; ads are not rebuilt here): it loads no ad; its
 * ad listener, if one was given, is told on the main thread that the load found no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class AdLoader {

    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest adRequest) {
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    public static class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forCustomTemplateAd(String templateId,
                                           NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
