package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.custom_homepage_ad.ActivityCustomHomeAd;
import com.solberix.tracker.custom_homepage_ad.CHAEngine;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.fragments.InterstitialFragment;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.ttc.TTCPatron;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads in the Lite edition: the banners of a non-patron, built with the ad request of the consent
 * answer (the consent form first in the EEA), the custom home-page bubble and interstitial, and
 * none for a patron.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest extends PatronScreens {

    /**
     * Both values are static state on the application class and outlive a test in the same
     * process. Resetting them makes each test start like a fresh launch, with no home page yet and
     * no cached ad request.
     */
    @Before
    public void aNewRun() {
        ApplicationPeriodTrackerLite.setIsHomePageCreated(false);
        ApplicationPeriodTrackerLite.cleanupAdRequests(); // a new run holds no ad request yet
    }

    /** The ad server has no custom ads again, and the engine keeps none. */
    @After
    public void noCustomAdsLeft() {
        // The template ids come from remote config, as the app reads them, so the keys cleared
        // here are the ones the loader is asked for.
        AdLoader.setCustomTemplateAdForTest(CommonUtils.getFirebaseRemoteStringValue("ads_custom_native_template_id"), null);
        AdLoader.setCustomTemplateAdForTest(CommonUtils.getFirebaseRemoteStringValue("ads_custom_homepage_interstitial_template_id"), null);
        // The engine is a singleton; custom ads it already loaded would otherwise carry into the
        // next test.
        CHAEngine.getInstance().unloadCustomHomePageAds();
    }

    @Test
    public void aNonPatronGetsTheBannersAndTheirRemoveAdsLinkAndAPatronNone() throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Idling runs the posted consent check and banner loads. Without it the asserts below
        // would pass only because nothing had run yet.
        shadowOf(Looper.getMainLooper()).idle();
        // outside the EEA: no form, and a request for any ad
        assertNull(shadowOf(home).getNextStartedActivity());
        PublisherAdRequest request = ApplicationPeriodTrackerLite.getAdRequest();
        // No AdMob extras bundle means a personalised request; the non-personalised one carries
        // "npa" = "1".
        assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));

        // Parallel arrays: containers[i] is where screens[i] puts its banner, so entries are added
        // to both together.
        Class<?>[] screens = {ActivityCalendar.class, ActivityPeriodLog.class, ActivityPeriodSummary.class, ActivitySettings.class};
        int[] containers = {R.id.layout_ads_container, R.id.include_ads, R.id.include_ads, R.id.advertisement_layout};
        ActivitySettings settings = null;
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i]).setup().get();
            ViewGroup ads = screen.findViewById(containers[i]);
            // Child 0 is the banner and child 1 the remove-ads row. The simple name labels a
            // failure with its screen.
            assertTrue(screens[i].getSimpleName(), ads.getChildAt(0) instanceof PublisherAdView);
            assertEquals("Say goodbye to ads. Go Premium", ((TextView) ads.getChildAt(1).findViewById(R.id.textView_remove_ads)).getText().toString());
            // the stand-in fills no banner: the container stays hidden
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, ads.getVisibility());
            // Keeps the Settings screen for the checks after the loop. It stays null if
            // ActivitySettings leaves the array, and the next line then throws.
            settings = screen instanceof ActivitySettings ? (ActivitySettings) screen : settings;
        }
        // The GDPR row is hidden outside the EEA; the EEA test expects it visible.
        assertEquals(View.GONE, settings.findViewById(R.id.layout_ads_gdpr).getVisibility());
        // The remove-ads text is a Spanned, and its first ClickableSpan is clicked as a tap on the
        // link would.
        TextView removeAds = settings.findViewById(R.id.textView_remove_ads);
        ((Spanned) removeAds.getText()).getSpans(0, removeAds.length(), ClickableSpan.class)[0].onClick(removeAds);
        shadowOf(Looper.getMainLooper()).idle();
        Intent join = shadowOf(settings).getNextStartedActivity();
        assertStarts(JoinPatronActivity.class, join);
        // "ads" names where the join started; the interstitial's join link passes "home_page".
        assertEquals(PatronSubscriptionEngine.getJoinPatronURL("ads"), join.getStringExtra("join_patron_url"));

        // a patron (a purchase restored as the join page does it): the open screen drops its banner
        signUpAndLogIn(newEmail(), "secret1");
        // Becoming a patron removes the banner from the Settings screen already open, without
        // recreating it. A Calendar built afterwards never adds one.
        TTCPatron.restoreSubscription();
        ViewGroup settingsAds = settings.findViewById(R.id.advertisement_layout);
        // No children at all: the banner and the remove-ads row are both removed, not only hidden.
        assertEquals(0, settingsAds.getChildCount());
        ActivityCalendar calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
        assertEquals(0, ((ViewGroup) calendar.findViewById(R.id.layout_ads_container)).getChildCount());
    }

    @Test
    public void inTheEeaTheFormAsksAtTheStartAndTheChoiceIsKeptForTheAdRequests() throws Exception {
        String policy = CommonUtils.getWebSocialUrlHost() + "/privacy.php";
        // Must run before the home screen is built, which reads the location answer during setup.
        ConsentInformation.setRequestLocationInEeaForTest(true, new AdProvider("Ad network", policy));
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // the web host answers the app's ping: the form opens
        Intent formIntent = waitForStarted(home);
        assertStarts(AdsConsentFormActivity.class, formIntent);
        AdsConsentFormActivity form = Robolectric.buildActivity(AdsConsentFormActivity.class, formIntent).setup().get();
        WebView page = form.findViewById(R.id.webView_ad);
        String html = page(shadowOf(page).getLastLoadedUrl());
        assertTrue(html, html.contains("<a href=\"" + policy + "\">Ad network</a>"));
        // The href of the "no" choice, followed below and then loaded to find the dismiss link on
        // the page it leads to.
        String no = link(html, "consent_no");

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Robolectric runs no page script, so the tap on a link is played by calling the client
        // directly.
        client.shouldOverrideUrlLoading(page, no);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(form).getConsentStatus());
        // The banner request and the calendar's are both rebuilt as non-personalised as soon as
        // the choice is made.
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
        // The click handler is called directly, so the view argument is null.
        settings.adsPersonalizationClick(null);
        Intent againIntent = waitForStarted(settings);
        assertStarts(AdsConsentFormActivity.class, againIntent);
        AdsConsentFormActivity again = Robolectric.buildActivity(AdsConsentFormActivity.class, againIntent).setup().get();
        WebView againPage = again.findViewById(R.id.webView_ad);
        // The "yes" href comes from the first form's HTML; the second form's page is never
        // fetched.
        shadowOf(againPage).getWebViewClient().shouldOverrideUrlLoading(againPage, link(html, "consent_yes"));
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(again).getConsentStatus());
        assertNonPersonalised(false);
    }

    @Test
    public void aNonPatronGetsTheCustomHomePageBubbleAndInterstitialUntilDismissedAndAPatronNone() throws Exception {
        // Both ads are served before the home screen is built, because setup and the idle below
        // load them.
        serveBubble("spring-1");
        serveInterstitial("welcome-1");
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
        ActivityHome home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        View bubble = home.findViewById(R.id.bubble_home_custom_ad);
        TextView message = bubble.findViewById(R.id.textview_cha_message);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("Spring offers", message.getText().toString());
        // The served text_color "#FFFFFF" is Color.WHITE.
        assertEquals(Color.WHITE, message.getCurrentTextColor());

        // the interstitial shows its page once it has loaded; dismissing it removes it
        WebView page = interstitialPage(home);
        assertEquals("https://sponsor.test/welcome", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The interstitial layout becomes visible only after this page-finished callback.
        client.onPageFinished(page, "https://sponsor.test/welcome");
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_home_interstitial).getVisibility());
        client.shouldOverrideUrlLoading(page, "ptracker://dismiss_ad");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.layout_home_interstitial).getVisibility());
        // Dismissing removes the fragment itself, not just its layout's visibility.
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.layout_home_interstitial));

        // a tap on the bubble opens the ad's page
        bubble.performClick();
        Intent adIntent = shadowOf(home).getNextStartedActivity();
        assertStarts(ActivityCustomHomeAd.class, adIntent);
        ActivityCustomHomeAd adScreen = Robolectric.buildActivity(ActivityCustomHomeAd.class, adIntent).setup().get();
        assertEquals("https://sponsor.test/spring", shadowOf((WebView) adScreen.findViewById(R.id.webView_cha_ad)).getLastLoadedUrl());

        // back from the background: the bubble in its clicked colours, the dismissed interstitial not again
        ApplicationPeriodTrackerLite.performToBackgroundOperation();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bubble.getVisibility());
        ApplicationPeriodTrackerLite.performResumeOperation();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // The served clicked_text_color "#444444" is Color.DKGRAY.
        assertEquals(Color.DKGRAY, message.getCurrentTextColor());
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.layout_home_interstitial));

        // a patron sees neither
        signUpAndLogIn(newEmail(), "secret1");
        TTCPatron.restoreSubscription();
        // Pause and resume make the open home screen check patron status again.
        controller.pause().resume();
        assertEquals(View.GONE, bubble.getVisibility());
        // A new ad id, so that the missing interstitial below comes from patron status and not
        // from "welcome-1" having been dismissed.
        serveInterstitial("welcome-2");
        ActivityHome patronHome = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, patronHome.findViewById(R.id.bubble_home_custom_ad).getVisibility());
        assertNull(patronHome.getSupportFragmentManager().findFragmentById(R.id.layout_home_interstitial));
    }

    @Test
    public void theInterstitialsLinksOpenTheirScreensAndAPageThatFailsToLoadComesBackLater() throws Exception {
        serveInterstitial("autumn-1");
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = interstitialPage(home);
        WebViewClient client = shadowOf(page).getWebViewClient();

        client.shouldOverrideUrlLoading(page, "ptracker://join_patron");
        Intent join = shadowOf(home).getNextStartedActivity();
        assertStarts(JoinPatronActivity.class, join);
        assertEquals(PatronSubscriptionEngine.getJoinPatronURL("home_page"), join.getStringExtra("join_patron_url"));
        // The url query value is passed on unchanged as "intentUrl".
        client.shouldOverrideUrlLoading(page, "ptracker://visit_fullscreen?url=https://sponsor.test/story");
        Intent fullscreen = shadowOf(home).getNextStartedActivity();
        assertStarts(FullscreenTurbolinksActivity.class, fullscreen);
        assertEquals("https://sponsor.test/story", fullscreen.getStringExtra("intentUrl"));
        client.shouldOverrideUrlLoading(page, "ptracker://visit_challenges");
        Intent challenges = shadowOf(home).getNextStartedActivity();
        assertStarts(TurboLinksSocialActivity.class, challenges);
        // The default passed is true, so a missing extra fails the check.
        assertEquals(false, challenges.getBooleanExtra("social_mode", true));

        // a page that fails before it has loaded is dropped without counting as seen
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", "https://sponsor.test/welcome");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.layout_home_interstitial));
        ActivityHome later = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if no interstitial came back, since the missing fragment makes getView fail; this
        // call is the check.
        interstitialPage(later);
    }

    /** The bubble ad the ad server serves, in white on green, grey on light grey once clicked. */
    private static void serveBubble(String adId) {
        Map<String, String> ad = new HashMap<>();
        ad.put("ad_id", adId);
        ad.put("message", "Spring offers");
        ad.put("text_color", "#FFFFFF");
        ad.put("text_size", "14");
        ad.put("corner_radius", "10");
        ad.put("background_color", "#4A8000");
        ad.put("clicked_text_color", "#444444");
        ad.put("clicked_background_color", "#E0E0E0");
        ad.put("ad_url", "https://sponsor.test/spring");
        ad.put("ad_sponsor_url", "https://sponsor.test/");
        // Served under the native template id, the one the bubble is loaded from; the after-method
        // clears it.
        AdLoader.setCustomTemplateAdForTest(CommonUtils.getFirebaseRemoteStringValue("ads_custom_native_template_id"), ad);
    }

    private static void serveInterstitial(String adId) {
        Map<String, String> ad = new HashMap<>();
        ad.put("ad_id", adId);
        ad.put("ad_url", "https://sponsor.test/welcome");
        ad.put("mask_color", "#FFF7F9");
        AdLoader.setCustomTemplateAdForTest(CommonUtils.getFirebaseRemoteStringValue("ads_custom_homepage_interstitial_template_id"), ad);
    }

    private static WebView interstitialPage(ActivityHome home) {
        // Null when the layout holds no fragment, which makes getView throw; another fragment type
        // fails the cast.
        InterstitialFragment fragment = (InterstitialFragment) home.getSupportFragmentManager().findFragmentById(R.id.layout_home_interstitial);
        return fragment.getView().findViewById(R.id.webview_interstitial);
    }

    /** The request of the banners and the calendar's: with AdMob's "npa" extra or none. */
    private static void assertNonPersonalised(boolean nonPersonalised) {
        // Both the banner request and the calendar's request must follow the same choice.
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
        // The choice must be found in the HTML; the href is then taken from the text before it.
        assertTrue(html, at > 0);
        // For <a href="f?choice=consent_no">, the start is the last href=" before the choice plus
        // its 6 characters, and the end is the next quote after the choice. The result is
        // "f?choice=consent_no".
        return html.substring(html.lastIndexOf("href=\"", at) + 6, html.indexOf('"', at));
    }
}
