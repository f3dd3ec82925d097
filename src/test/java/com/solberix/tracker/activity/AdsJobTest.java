package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.ttc.TTCPatron;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads in the Lite edition: the banners of a non-patron, built with the ad request of the consent
 * answer (the consent form first in the EEA), and none for a patron.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest extends PatronScreens {

    @Before
    public void aNewRun() {
        ApplicationPeriodTrackerLite.setIsHomePageCreated(false);
        ApplicationPeriodTrackerLite.cleanupAdRequests(); // a new run holds no ad request yet
    }

    @Test
    public void aNonPatronGetsTheBannersAndTheirRemoveAdsLinkAndAPatronNone() throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // outside the EEA: no form, and a request for any ad
        assertNull(shadowOf(home).getNextStartedActivity());
        PublisherAdRequest request = ApplicationPeriodTrackerLite.getAdRequest();
        assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));

        Class<?>[] screens = {ActivityCalendar.class, ActivityPeriodLog.class, ActivityPeriodSummary.class, ActivitySettings.class};
        int[] containers = {R.id.layout_ads_container, R.id.include_ads, R.id.include_ads, R.id.advertisement_layout};
        ActivitySettings settings = null;
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i]).setup().get();
            ViewGroup ads = screen.findViewById(containers[i]);
            assertTrue(screens[i].getSimpleName(), ads.getChildAt(0) instanceof PublisherAdView);
            assertEquals("Say goodbye to ads. Go Premium", ((TextView) ads.getChildAt(1).findViewById(R.id.textView_remove_ads)).getText().toString());
            // the stand-in fills no banner: the container stays hidden
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, ads.getVisibility());
            settings = screen instanceof ActivitySettings ? (ActivitySettings) screen : settings;
        }
        assertEquals(View.GONE, settings.findViewById(R.id.layout_ads_gdpr).getVisibility());
        TextView removeAds = settings.findViewById(R.id.textView_remove_ads);
        ((Spanned) removeAds.getText()).getSpans(0, removeAds.length(), ClickableSpan.class)[0].onClick(removeAds);
        shadowOf(Looper.getMainLooper()).idle();
        Intent join = shadowOf(settings).getNextStartedActivity();
        assertStarts(JoinPatronActivity.class, join);
        assertEquals(PatronSubscriptionEngine.getJoinPatronURL("ads"), join.getStringExtra("join_patron_url"));

        // a patron (a purchase restored as the join page does it): the open screen drops its banner
        signUpAndLogIn(newEmail(), "secret1");
        TTCPatron.restoreSubscription();
        ViewGroup settingsAds = settings.findViewById(R.id.advertisement_layout);
        assertEquals(0, settingsAds.getChildCount());
        ActivityCalendar calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
        assertEquals(0, ((ViewGroup) calendar.findViewById(R.id.layout_ads_container)).getChildCount());
    }

    @Test
    public void inTheEeaTheFormAsksAtTheStartAndTheChoiceIsKeptForTheAdRequests() throws Exception {
        String policy = CommonUtils.getWebSocialUrlHost() + "/privacy.php";
        ConsentInformation.setRequestLocationInEeaForTest(true, new AdProvider("Ad network", policy));
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // the web host answers the app's ping: the form opens
        Intent formIntent = waitForStarted(home);
        assertStarts(AdsConsentFormActivity.class, formIntent);
        AdsConsentFormActivity form = Robolectric.buildActivity(AdsConsentFormActivity.class, formIntent).setup().get();
        WebView page = form.findViewById(R.id.webView_ad);
        String html = page(shadowOf(page).getLastLoadedUrl());
        assertTrue(html, html.contains("<a href=\"" + policy + "\">Ad network</a>"));
        String no = link(html, "consent_no");

        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, no);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(form).getConsentStatus());
        assertNonPersonalised(true);
        client.shouldOverrideUrlLoading(page, link(page(no), "dismiss_consent"));
        assertTrue(form.isFinishing());

        // the next run is not asked again, and its requests are built from the stored choice
        ApplicationPeriodTrackerLite.cleanupAdRequests();
        ActivityHome nextRun = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nextRun).getNextStartedActivity());
        assertNonPersonalised(true);

        // the choice is changed from Settings' ads personalisation row
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_ads_gdpr).getVisibility());
        settings.adsPersonalizationClick(null);
        Intent againIntent = waitForStarted(settings);
        assertStarts(AdsConsentFormActivity.class, againIntent);
        AdsConsentFormActivity again = Robolectric.buildActivity(AdsConsentFormActivity.class, againIntent).setup().get();
        WebView againPage = again.findViewById(R.id.webView_ad);
        shadowOf(againPage).getWebViewClient().shouldOverrideUrlLoading(againPage, link(html, "consent_yes"));
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(again).getConsentStatus());
        assertNonPersonalised(false);
    }

    /** The request of the banners and the calendar's: with AdMob's "npa" extra or none. */
    private static void assertNonPersonalised(boolean nonPersonalised) {
        PublisherAdRequest[] requests = {ApplicationPeriodTrackerLite.getAdRequest(), ApplicationPeriodTrackerLite.getCalendarAdRequest()};
        for (PublisherAdRequest request : requests) {
            if (nonPersonalised) {
                assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
            } else {
                assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));
            }
        }
    }

    /** The href of the page's link whose address contains the choice. */
    private static String link(String html, String choice) {
        int at = html.indexOf("choice=" + choice);
        assertTrue(html, at > 0);
        return html.substring(html.lastIndexOf("href=\"", at) + 6, html.indexOf('"', at));
    }
}
