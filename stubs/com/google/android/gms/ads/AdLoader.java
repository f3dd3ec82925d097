/*
 * Stand-in for Google Mobile Ads' AdLoader (play-services-ads; ads are not rebuilt here): it serves no ad of its
 * own. A custom-template ad is loaded only when a test's own call has set the texts of one for that template id;
 * clicking it reports the click to the loader's click listener. Otherwise the ad listener, if one was given, is told
 * on the main thread that the load found no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.util.HashMap;
import java.util.Map;

public class AdLoader {

    private static final Map<String, Map<String, String>> customTemplateAdsForTest = new HashMap<>();

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /** Test use only: the texts of the ad the template serves from now on, or none for null. */
    public static void setCustomTemplateAdForTest(String templateId, Map<String, String> texts) {
        customTemplateAdsForTest.put(templateId, texts);
    }

    public void loadAd(PublisherAdRequest adRequest) {
        final Map<String, String> texts = customTemplateAdsForTest.get(builder.templateId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (texts != null) {
                    builder.loadedListener.onCustomTemplateAdLoaded(new CustomTemplateAd(texts, builder.clickListener));
                } else if (builder.adListener != null) {
                    builder.adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    private static class CustomTemplateAd implements NativeCustomTemplateAd {
        private final Map<String, String> texts;
        private final OnCustomClickListener clickListener;

        CustomTemplateAd(Map<String, String> texts, OnCustomClickListener clickListener) {
            this.texts = texts;
            this.clickListener = clickListener;
        }

        @Override
        public CharSequence getText(String assetName) {
            return texts.get(assetName);
        }

        @Override
        public void performClick(String assetName) {
            if (clickListener != null) {
                clickListener.onCustomClick(this, assetName);
            }
        }

        @Override
        public void destroy() {
        }
    }

    public static class Builder {
        private String templateId;
        private NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener;
        private NativeCustomTemplateAd.OnCustomClickListener clickListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forCustomTemplateAd(String templateId,
                                           NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            this.templateId = templateId;
            this.loadedListener = loadedListener;
            this.clickListener = clickListener;
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
