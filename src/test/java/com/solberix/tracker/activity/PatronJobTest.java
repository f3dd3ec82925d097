package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static com.solberix.tracker.activity.PatronStore.holdAPurchaseOf;
import static com.solberix.tracker.activity.PatronStore.logIn;
import static com.solberix.tracker.activity.PatronStore.logInANewAccount;
import static com.solberix.tracker.activity.PatronStore.next;
import static com.solberix.tracker.activity.PatronStore.offerTheProducts;
import static com.solberix.tracker.activity.PatronStore.waitFor;
import static com.solberix.tracker.activity.PatronStore.webPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The patron subscription (Lite): the join page offers the store's products, a purchase is posted
 * to the server, whose patron status lifts the locks and opens the member page until log out.
 */
@RunWith(RobolectricTestRunner.class)
public class PatronJobTest {

    @Before
    public void aNewInstall() throws Exception {
        Field cached = ApplicationPeriodTrackerLite.class.getDeclaredField("databaseUtilities");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @After
    public void anUnpaidStore() {
        PatronStore.resetTheStandIns();
    }

    @Test
    public void aPurchaseOnTheJoinPageMakesAPatronUntilLogOut() throws Exception {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        logInANewAccount();
        offerTheProducts();
        assertEquals(settings.getString(R.string.period_tracker_premium), text(settings, R.id.textview_patron));
        settings.findViewById(R.id.layout_settings_social).performClick();
        next(settings, SocialStatsActivity.class);

        settings.findViewById(R.id.layout_patron).performClick();
        Intent joinIntent = next(settings, JoinPatronActivity.class);
        JoinPatronActivity join = Robolectric.buildActivity(JoinPatronActivity.class, joinIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = join.findViewById(R.id.webview_join_patron);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(CommonUtils.getWebSocialUrlHost() + "/join_patron_settings.php?product_ids="));
        // the yearly price per month, by the product's factor (12)
        assertTrue(webPage(url).contains("<a href=\"http://patron_yearly/\">Join for $29.99 ($2.50 a month)</a>"));

        holdAPurchaseOf("patron_yearly");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://patron_yearly/"));
        waitFor(join::isFinishing);
        assertTrue(PatronSubscriptionEngine.isPatronSubscriber());
        assertEquals(settings.getString(R.string.your_patron_perks), text(settings, R.id.textview_patron));
        settings.findViewById(R.id.layout_settings_social).performClick();
        next(settings, TurboLinksSocialActivity.class);

        settings.findViewById(R.id.layout_patron).performClick();
        Intent perksIntent = next(settings, PatronPerksMemberPageActivity.class);
        PatronPerksMemberPageActivity perks = Robolectric.buildActivity(PatronPerksMemberPageActivity.class, perksIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String perksUrl = shadowOf((WebView) perks.findViewById(R.id.webview_patron_perks)).getLastLoadedUrl();
        assertTrue(perksUrl, perksUrl.contains("patron_subscription_status=1&"));
        assertTrue(webPage(perksUrl).contains("Thank you for being a patron"));

        logOut();
        assertFalse(PatronSubscriptionEngine.isPatronSubscriber());
        assertEquals(settings.getString(R.string.period_tracker_premium), text(settings, R.id.textview_patron));
    }

    @Test
    public void aRestoredPurchaseIsThePatronStatusTheLoginRepliesCarryAndAPatronIsNotOfferedToJoin() throws Exception {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        String email = logInANewAccount();
        offerTheProducts();
        settings.findViewById(R.id.layout_patron).performClick();
        JoinPatronActivity join = Robolectric.buildActivity(JoinPatronActivity.class, next(settings, JoinPatronActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = join.findViewById(R.id.webview_join_patron);
        String restore = "http://com.gpapps.restorepurchase/";
        assertTrue(webPage(shadowOf(page).getLastLoadedUrl()).contains("<a href=\"" + restore + "\">"));

        // the purchase made earlier (on another device) is in the store's history
        holdAPurchaseOf("patron_monthly");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, restore));
        waitFor(join::isFinishing);
        assertTrue(PatronSubscriptionEngine.isPatronSubscriber());

        logOut();
        PatronStore.resetTheStandIns(); // nothing left in this device's store: the status is the server's
        logIn(email);
        assertTrue(PatronSubscriptionEngine.isPatronSubscriber());
        assertEquals(settings.getString(R.string.your_patron_perks), text(settings, R.id.textview_patron));

        Intent offer = new Intent(settings, JoinPatronActivity.class).putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));
        assertTrue(Robolectric.buildActivity(JoinPatronActivity.class, offer).setup().get().isFinishing());
        logOut();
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
        assertEquals(join.getString(R.string.login_to_proceed), shadowOf(signIn).getMessage());
        signIn.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityLogIn.class.getName(), shadowOf(join).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // an account, but the store takes no payment (it answers the item is unavailable)
        logInANewAccount();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://patron_monthly/"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != signIn);
        assertEquals(join.getString(R.string.processing_subscription_error) + " Error Code: 4",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(join.isFinishing());
        assertFalse(PatronSubscriptionEngine.isPatronSubscriber());
        logOut();
    }

    private static String text(ActivitySettings settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Log Out on the account screen, confirmed. */
    static void logOut() throws InterruptedException {
        ActivityController<ActivityBackupAccountDeleteOrLogOut> account = Robolectric.buildActivity(ActivityBackupAccountDeleteOrLogOut.class).setup();
        account.get().logOutClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT);
    }
}
