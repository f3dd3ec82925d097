/*
 * Loads and caches two custom-template ads, a bubble ad and an interstitial, and reports them
 * through one registered callback. loadCustomHomePageAds requests an ad, using unit and template
 * ids read from remote config, only when none is cached; otherwise it hands the cached ad to the
 * callback at once. unloadCustomHomePageAds destroys and clears both ads. Two JSON maps from ad id
 * to true, one for clicked bubble ads and one for viewed interstitials, live in static fields:
 * start reads them from shared preferences, the mark and query methods work in memory, and stop
 * writes them back. start must run before any mark or query method, because the maps are null
 * until then.
 */
package com.solberix.tracker.custom_homepage_ad;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.DisplayLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CHAEngine {
    private final String TAG = "**** CHAEngine";

    private static final String ADUNIT_KEY = "CHA_ADUNIT_ID_KEY";
    private static final String INTERSTITIAL_VIEWED_ID_KEY = "CHA_INTERSTITIAL_VIEWED_ID_KEY";

    /**
     * Created lazily by getInstance. The public constructor also allows separate instances, but
     * all instances share the static id maps.
     */
    private static CHAEngine instance;
    /**
     * Holds one listener at a time; setCallback replaces it. With a null callback, loaded ads are
     * still cached but not reported.
     */
    private CHAEngineCallback callback;

    private NativeCustomTemplateAd customTemplateAd;
    private NativeCustomTemplateAd interstitialTemplateAd;
    private static JSONObject adIdsObject;
    private static JSONObject interstitialIdsObject;

    public static CHAEngine getInstance() {
        if (instance == null) {
            instance = new CHAEngine();
        }
        return instance;
    }

    public CHAEngine() {
    }

    public void start() {
        readBubbleAdIds();
        readInterstitialAdIds();
    }

    public void stop() {
        saveBubbleAdIds();
        saveInterstitialAdIds();
    }

    public void setCallback(CHAEngineCallback callback) {
        DisplayLogger.instance().debugLog(true, "**** CHAEngine", "setCallback" + callback);
        this.callback = callback;
    }

    public void loadCustomHomePageAds(Context context) {
        DisplayLogger.instance().debugLog(true, "**** CHAEngine", "loadCustomHomePageAds->" + customTemplateAd);
        DisplayLogger.instance().debugLog(true, "**** CHAEngine", "loadCustomHomePageAds->" + interstitialTemplateAd);

        //Load bubble ad
        if (customTemplateAd == null) {
            // A cached bubble ad is reused rather than requested again; it stays cached until
            // unloadCustomHomePageAds.
            AdLoader adLoader = new AdLoader.Builder(context, ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getString("ads_custom_native_ad_unit_id"))
                    .forCustomTemplateAd(ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getString("ads_custom_native_template_id"), new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {
                                @Override
                                public void onCustomTemplateAdLoaded(NativeCustomTemplateAd customTemplateAd) {
                                    DisplayLogger.instance().debugLog(true, "**** CHAEngine", "onCustomTemplateAdLoaded");
                                    // Caches the new ad before notifying, so a later load call
                                    // returns it without a new request, even if no callback was
                                    // registered when it arrived.
                                    CHAEngine.this.customTemplateAd = customTemplateAd;
                                    if (callback != null) {
                                        callback.onCustomTemplateAdLoaded(customTemplateAd);
                                    }
                                }
                            },
                            new NativeCustomTemplateAd.OnCustomClickListener() {
                                @Override
                                public void onCustomClick(NativeCustomTemplateAd nativeCustomTemplateAd, String s) {
                                    // Like the load callbacks, this call checks for a
                                    // null callback.
                                    if (callback != null) {
                                        callback.onCustomClick();
                                    }
                                }
                            })
                    .build();
            adLoader.loadAd(new PublisherAdRequest.Builder().build());
        } else {
            if (callback != null) {
                callback.onCustomTemplateAdLoaded(customTemplateAd);
            }
        }

        //load interstitial ad
        if (interstitialTemplateAd == null) {
            // Same flow for the interstitial, except that no custom-click listener is registered
            // and load failures are logged; the bubble request sets no failure listener.
            AdLoader adLoader = new AdLoader.Builder(context, ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getString("ads_custom_homepage_interstitial_ad_unit_id"))
                    .forCustomTemplateAd(ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getString("ads_custom_homepage_interstitial_template_id"), new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {
                                @Override
                                public void onCustomTemplateAdLoaded(NativeCustomTemplateAd customTemplateAd) {
                                    DisplayLogger.instance().debugLog(true, "**** CHAEngine", "onCustomTemplateAdLoaded interstitial");
                                    CHAEngine.this.interstitialTemplateAd = customTemplateAd;
                                    if (callback != null) {
                                        callback.onCustomTemplateInterstitialAdLoaded(customTemplateAd);
                                    }
                                }
                            },
                            null)
                    .withAdListener(
                            new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    DisplayLogger.instance().debugLog(true, "**** CHAEngine", "onAdFailedToLoad code->" + errorCode);
                                }
                            }
                    )
                    .build();
            adLoader.loadAd(new PublisherAdRequest.Builder().build());

        } else {
            if (callback != null) {
                callback.onCustomTemplateInterstitialAdLoaded(interstitialTemplateAd);
            }
        }
    }

    public void loadTestInterstitialAds() {

    }

    public void unloadCustomHomePageAds() {
        if (customTemplateAd != null) {
            // destroy releases each ad, and clearing the fields makes the next load call request
            // fresh ads.
            customTemplateAd.destroy();
        }
        customTemplateAd = null;
        if (interstitialTemplateAd != null) {
            interstitialTemplateAd.destroy();
        }
        interstitialTemplateAd = null;
        DisplayLogger.instance().debugLog(true, "**** CHAEngine", "unloadCustomHomePageAds->interstitialTemplateAd->" + interstitialTemplateAd);
    }

    private JSONObject readFromSharedPreferences(String key) {
        // A missing key reads as the empty string. Both that and unparsable JSON give an empty
        // map, so a corrupt stored value resets the history instead of failing start.
        String convertedString = ApplicationPeriodTrackerLite.getSharedPreferences().getString(key, "");
        JSONObject object;
        if (convertedString.length() > 0) {
            try {
                object = new JSONObject(convertedString);
            } catch (JSONException e) {
                e.printStackTrace();
                object = new JSONObject();
            }
        } else {
            object = new JSONObject();
        }
        return object;
    }

    private void saveToSharedPreferences(String key, JSONObject idObject) {
        String convertedString = idObject.toString();
        // apply writes in the background; the in-memory map stays the working copy while the
        // engine runs.
        ApplicationPeriodTrackerLite.getSharedPreferences().edit().putString(key, convertedString).apply();
    }

    public boolean isAdClicked(String adId) {
        // optBoolean returns false for ids never marked, so an unknown ad counts as not clicked.
        return adIdsObject.optBoolean(adId);
    }

    public void setAdAsClicked(String adId) {
        try {
            // The mark is kept only in memory until stop saves it; marking the same id twice just
            // stores true again.
            adIdsObject.put(adId, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void performBubbleAdClick(String parameter) {
        // Forwards the click, with the given asset name, to the cached bubble ad, so a bubble ad
        // must have been loaded first.
        customTemplateAd.performClick(parameter);
    }

    private void readBubbleAdIds() {
        adIdsObject = readFromSharedPreferences(ADUNIT_KEY);
    }

    private void saveBubbleAdIds(){
        saveToSharedPreferences(ADUNIT_KEY, adIdsObject);
    }

    public boolean isInterstitialAdViewed(String adId) {
        return interstitialIdsObject.optBoolean(adId);
    }

    public void setInterstitialAdViewed() {
        // The id comes from the interstitial's "ad_id" text asset. Without a loaded interstitial
        // or that asset, nothing is recorded.
        if (interstitialTemplateAd != null && interstitialTemplateAd.getText("ad_id")!= null) {
            String adID = interstitialTemplateAd.getText("ad_id").toString();
            try {
                interstitialIdsObject.put(adID, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void readInterstitialAdIds() {
        interstitialIdsObject = readFromSharedPreferences(INTERSTITIAL_VIEWED_ID_KEY);
    }

    private void saveInterstitialAdIds(){
        saveToSharedPreferences(INTERSTITIAL_VIEWED_ID_KEY, interstitialIdsObject);
    }

    /**
     * The two load methods can fire from a network response or directly inside
     * loadCustomHomePageAds when an ad is already cached.
     */
    public interface CHAEngineCallback {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
        void onCustomClick();
        void onCustomTemplateInterstitialAdLoaded(NativeCustomTemplateAd ad);
    }
}
