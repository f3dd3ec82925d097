/*
 * Stand-in for Google Mobile Ads' AdView (play-services-ads; ads are not rebuilt here): a plain, empty View
 * that accepts the load call and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(PublisherAdRequest adRequest) {
    }
}
