/*
 * Creates and manages banner ad views from the Google Mobile Ads publisher library, and signals
 * native custom ad loading through local broadcasts. A caller gets the unit id from Firebase
 * Remote Config with getAdID and builds a view with generateAdView. It then forwards lifecycle
 * events to resumeAdView, pauseAdView and performDestroyAdView. The two broadcast actions are
 * public so receivers can register for them.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;

public class DFPAdViewHelper {
  public  final static String LOAD_NATIVE_CUSTOM_AD_BROADCAST = "LoadNativeCustomAdBroadcast";
  public  final static String UNLOAD_NATIVE_CUSTOM_AD_BROADCAST = "UnloadNativeCustomAdBroadcast";
  private static DFPAdViewHelper sharedInstance;

  /**
   * Created lazily on the first call; every later call returns the same instance.
   */
  public static DFPAdViewHelper getSharedInstance() {
    if(sharedInstance==null) {
      sharedInstance = new DFPAdViewHelper();
    }
    return sharedInstance;
  }

  public PublisherAdView generateAdView(Context context,String adID) {
    PublisherAdView publisherAdView = new PublisherAdView(context);
    publisherAdView.setAdSizes(AdSize.BANNER);
    publisherAdView.setAdUnitId(adID);
    return publisherAdView;
  }

  /**
   * The flag chooses the remote config key, so the calendar screen gets its own unit id.
   */
  public String getAdID(boolean isCalendar) {
    if(isCalendar) {
      return ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getString("ads_dfp_bannerview_calendar_unit_id");
    } else {
      return ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getString("ads_dfp_bannerview_unit_id");
    }
  }

  public void loadNativeCustomAd() {
    Intent intent = new Intent(LOAD_NATIVE_CUSTOM_AD_BROADCAST);
    LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
            .sendBroadcast(intent);
  }

  public void unloadNativeCustomAd() {
    Intent intent = new Intent(UNLOAD_NATIVE_CUSTOM_AD_BROADCAST);
    LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
            .sendBroadcast(intent);
  }

  public void resumeAdView(PublisherAdView adView) {
    if(adView!=null){ adView.resume(); }
  }

  public void pauseAdView(PublisherAdView adView) {
    if(adView!=null){ adView.pause(); }
  }

  /**
   * Returns true only when a view was present and destroyed; a null view returns false.
   */
  public boolean performDestroyAdView(PublisherAdView adView) {
    if(adView!=null){
      adView.destroy();
      return true;
    }

    return false;
  }

}
