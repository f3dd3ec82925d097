package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.ttc.TTCPatron;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.solberix.tracker.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The patron subscription (Lite): the join page offers the store's products, a purchase is
 * posted to the server, whose patron status lifts the locks and opens the member page until log
 * out; then the paths that buy nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PatronJobTest extends PatronScreens {

    @Test
    public void aPurchaseOnTheJoinPageMakesAPatronUntilLogOut() throws Exception {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        signUpAndLogIn(newEmail(), "secret1");
        offerTheProducts();
        assertEquals(settings.getString(R.string.period_tracker_premium), text(settings, R.id.textview_patron));
        settings.findViewById(R.id.layout_settings_social).performClick();
        assertStarts(SocialStatsActivity.class, shadowOf(settings).getNextStartedActivity());

        settings.findViewById(R.id.layout_patron).performClick();
        Intent joinIntent = shadowOf(settings).getNextStartedActivity();
        assertStarts(JoinPatronActivity.class, joinIntent);
        JoinPatronActivity join = Robolectric.buildActivity(JoinPatronActivity.class, joinIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = join.findViewById(R.id.webview_join_patron);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(CommonUtils.getWebSocialUrlHost() + "/join_patron_settings.php?product_ids="));
        // the yearly price a month, by the product's factor (12)
        assertTrue(page(url).contains("<a href=\"http://patron_yearly/\">Join for $29.99 ($2.50 a month)</a>"));

        holdAPurchaseOf("patron_yearly");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://patron_yearly/"));
        waitFor(join::isFinishing);
        assertTrue(PatronSubscriptionEngine.isPatronSubscriber());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.your_patron_perks), text(settings, R.id.textview_patron));
        settings.findViewById(R.id.layout_settings_social).performClick();
        assertStarts(TurboLinksSocialActivity.class, shadowOf(settings).getNextStartedActivity());

        settings.findViewById(R.id.layout_patron).performClick();
        Intent perksIntent = shadowOf(settings).getNextStartedActivity();
        assertStarts(PatronPerksMemberPageActivity.class, perksIntent);
        PatronPerksMemberPageActivity perks = Robolectric.buildActivity(PatronPerksMemberPageActivity.class, perksIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String perksUrl = shadowOf((WebView) perks.findViewById(R.id.webview_patron_perks)).getLastLoadedUrl();
        assertTrue(perksUrl, perksUrl.contains("patron_subscription_status=1&"));
        assertTrue(page(perksUrl).contains("Thank you for being a patron"));

        logOut();
        assertFalse(PatronSubscriptionEngine.isPatronSubscriber());
        assertEquals(settings.getString(R.string.period_tracker_premium), text(settings, R.id.textview_patron));
    }

    @Test
    public void aRestoredPurchaseIsThePatronStatusTheLoginRepliesCarryAndAPatronIsNotOfferedToJoin() throws Exception {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        String email = newEmail();
        signUpAndLogIn(email, "secret1");
        // a purchase made earlier (e.g. on another device) is in the store's history, and the app restores it
        TTCPatron.restoreSubscription();
        assertTrue(PatronSubscriptionEngine.isPatronSubscriber());

        logOut();
        theStandInsAsTheyWere(); // nothing left in this device's store: the status is the server's
        logIn(email, "secret1");
        assertTrue(PatronSubscriptionEngine.isPatronSubscriber());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.your_patron_perks), text(settings, R.id.textview_patron));

        Intent offer = new Intent(settings, JoinPatronActivity.class).putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));
        assertTrue(Robolectric.buildActivity(JoinPatronActivity.class, offer).setup().get().isFinishing());
    }

    @Test
    public void withoutProductsAnAccountOrAPaymentTheJoinPageBuysNothing() throws Exception {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        String joinUrl = PatronSubscriptionEngine.getJoinPatronURL("settings");
        Intent joinIntent = new Intent(settings, JoinPatronActivity.class).putExtra("join_patron_url", joinUrl);

        // a store that knows none of the products: the page gets no product data
        JoinPatronActivity bare = Robolectric.buildActivity(JoinPatronActivity.class, joinIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(joinUrl, shadowOf((WebView) bare.findViewById(R.id.webview_join_patron)).getLastLoadedUrl());

        // no account: the product link asks to log in first
        offerTheProducts();
        JoinPatronActivity join = Robolectric.buildActivity(JoinPatronActivity.class, joinIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = join.findViewById(R.id.webview_join_patron);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://patron_monthly/"));
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(join.getString(R.string.login_to_proceed), message(signIn));
        press(signIn, DialogInterface.BUTTON_NEGATIVE);
        assertStarts(ActivityLogIn.class, shadowOf(join).getNextStartedActivityForResult().intent);

        // an account, but the store takes no payment (it answers the item is unavailable)
        signUpAndLogIn(newEmail(), "secret1");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://patron_monthly/"));
        AlertDialog refused = waitForDialog(signIn);
        assertEquals(join.getString(R.string.processing_subscription_error) + " Error Code: 4", message(refused));
        assertFalse(join.isFinishing());
        assertFalse(PatronSubscriptionEngine.isPatronSubscriber());
    }
}
