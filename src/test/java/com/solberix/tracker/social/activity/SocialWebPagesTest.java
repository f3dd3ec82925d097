package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksSession;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.activity.SocialStatsActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.ttc.TTCPatron;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social pages of the web host, as Settings → Social opens them: a non-patron gets the
 * community statistics and their join link; a patron gets TurboLinksSocialActivity, which posts the
 * account's token to authenticate.php and loads the menu and the tabs' pages through the Turbolinks
 * stand-in, each served by the replacement server to the WebView's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialServer.PostingWebView.class)
public class SocialWebPagesTest extends SocialServer {

    private static String page(String name) {
        return CommonUtils.getWebSocialUrlStringWithMethod(name);
    }

    private static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static Intent socialFromSettings() {
        // A new settings screen each call, so its choice reflects the patron status at that
        // moment.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.layout_settings_social).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Posts what the login WebView posted, as the WebView does, and returns its session cookie. */
    private static String authenticate(TurboLinksSocialActivity screen) throws Exception {
        String[] post = SocialServer.PostingWebView.lastPost(screen.findViewById(R.id.webview_login));
        assertEquals(page("authenticate.php"), post[0]);
        assertEquals("authentication_token=" + UserAccountEngine.userInfo.getToken() + "&for_moderator=0&redirect_url="
                + page("following.php"), post[1]);
        String[] authenticated = web(post[0], null, post[1]);
        assertEquals("302", authenticated[0]);
        WebView login = screen.findViewById(R.id.webview_login);
        // Passes the redirect's Location to the login WebView's client, which marks the screen as
        // logged in.
        shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, authenticated[3]);
        shadowOf(Looper.getMainLooper()).idle();
        // The session cookie authenticate.php set.
        return authenticated[2];
    }

    @Test
    public void aNonPatronGetsTheStatisticsAndAPatronTheCommunityPages() throws Exception {
        UserAccountEngine.start();
        logInANewAccount();
        SocialGroup group = aGroup();
        call(callback -> SocialWebServiceManager.addPostsForGroupID(group.getUniqueID(), "Spotting before my period?", 0, null, callback));

        // Not a patron: the statistics page, whose join link opens the patron page
        Intent stats = socialFromSettings();
        assertEquals(SocialStatsActivity.class.getName(), stats.getComponent().getClassName());
        SocialStatsActivity statsScreen = Robolectric.buildActivity(SocialStatsActivity.class, stats).setup().get();
        WebView statsView = statsScreen.findViewById(R.id.webview_common_webview);
        assertEquals(page("ptsocial_stats.php"), lastUrl(statsView));
        assertTrue(webPage(lastUrl(statsView), null).contains("ptracker://join_patron"));
        shadowOf(statsView).getWebViewClient().shouldOverrideUrlLoading(statsView, "ptracker://join_patron");
        Intent join = shadowOf(statsScreen).getNextStartedActivity();
        assertEquals(JoinPatronActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(PatronSubscriptionEngine.getJoinPatronURL("settings"), join.getStringExtra("join_patron_url"));
        // The statistics screen closes once it has opened the patron page.
        assertTrue(statsScreen.isFinishing());

        // A patron: the community screen posts the account's token to log its WebViews in, and loads the menu
        TTCPatron.restoreSubscription();
        Intent social = socialFromSettings();
        assertEquals(TurboLinksSocialActivity.class.getName(), social.getComponent().getClassName());
        TurboLinksSocialActivity screen = Robolectric.buildActivity(TurboLinksSocialActivity.class, social).setup().get();
        String session = authenticate(screen);
        WebView menu = screen.findViewById(R.id.webView_menu);
        // can_moderate=0 because this account cannot moderate.
        assertEquals(page("menu.php") + "?can_moderate=0&color=4A8000", lastUrl(menu));
        String menuPage = webPage(lastUrl(menu), session);
        assertTrue(menuPage, menuPage.contains(page("chats.php")) && menuPage.contains(page("group_menu.php")));
        WebView pages = TurbolinksSession.getDefault(screen).getWebView();

        // The menu's tabs load in the Turbolinks view, with the onboarding until it is dismissed
        shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, page("chats.php"));
        // Each tab adds the onboarding flag until its onboarding is dismissed.
        assertEquals(page("chats.php") + "?show_onboarding=1", lastUrl(pages));
        assertTrue(webPage(lastUrl(pages), session).contains("ptracker://hide_chats_onboarding"));
        shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, page("group_menu.php"));
        assertEquals(page("group_menu.php") + "?show_onboarding=1", lastUrl(pages));
        // The group page's link is built from the group's id; the menu page must carry it.
        String groupLink = page("group.php") + "?group_id=" + group.getUniqueID();
        assertTrue(webPage(lastUrl(pages), session).contains(groupLink));

        // A group's link opens it on a page of its own
        shadowOf(pages).getWebViewClient().shouldOverrideUrlLoading(pages, groupLink);
        Intent groupPage = shadowOf(screen).getNextStartedActivity();
        assertEquals(TurboLinksActivity.class.getName(), groupPage.getComponent().getClassName());
        TurboLinksActivity groupScreen = Robolectric.buildActivity(TurboLinksActivity.class, groupPage).setup().get();
        assertEquals(groupLink, lastUrl(TurbolinksSession.getDefault(groupScreen).getWebView()));
        assertTrue(webPage(groupLink, session).contains("Spotting before my period?"));
    }

    @Test
    public void theSocialScreenActsOnItsLinksAPushTapAndAnExpiredSession() throws Exception {
        UserAccountEngine.start();
        logInANewAccount();
        TTCPatron.restoreSubscription();
        SocialGroup group = aGroup();
        SocialPost post = (SocialPost) call(callback -> SocialWebServiceManager.addPostsForGroupID(group.getUniqueID(),
                "Cramps on day two", 0, null, callback));
        SocialAnswer answer = (SocialAnswer) call(callback -> SocialWebServiceManager.addAnswerForPostWithID(post.getUniqueID(),
                "A warm bath helps", null, callback));
        ActivityController<TurboLinksSocialActivity> controller = Robolectric.buildActivity(TurboLinksSocialActivity.class,
                socialFromSettings()).setup();
        TurboLinksSocialActivity screen = controller.get();
        String session = authenticate(screen);
        WebView pages = TurbolinksSession.getDefault(screen).getWebView();

        // Dismissing the onboarding is remembered and Following loads without it
        assertEquals(page("following.php") + "?show_onboarding=1", lastUrl(pages));
        // The hide link is remembered in the application, and Following reloads without the flag.
        shadowOf(pages).getWebViewClient().shouldOverrideUrlLoading(pages, "ptracker://hide_following_onboarding");
        assertTrue(ApplicationPeriodTrackerLite.hasShownFeedOnboard());
        assertEquals(page("following.php"), lastUrl(pages));
        shadowOf(pages).getWebViewClient().shouldOverrideUrlLoading(pages, "ptracker://join_patron");
        assertEquals(PatronSubscriptionEngine.getJoinPatronURL("settings"),
                shadowOf(screen).getNextStartedActivity().getStringExtra("join_patron_url"));

        // A tapped push about an answer: the screen comes back and opens the answer's page
        Robolectric.buildActivity(ActivitySplash.class, new Intent().putExtra("tag", "WS_OWNPOST_NEWREPLY")
                .putExtra("type", "post_answer").putExtra("post_id", post.getUniqueID()).putExtra("answer_id", answer.getUniqueID())).create();
        // Resuming lets the social screen take up the pending push.
        controller.pause().resume();
        WebView requests = screen.findViewById(R.id.webview_post_requests);
        // The push opens through open_page.php, whose redirect (checked below) leads to the
        // answer.
        assertTrue(lastUrl(requests), lastUrl(requests).startsWith(page("open_page.php") + "?"));
        String[] opened = web(lastUrl(requests), session, null);
        assertEquals("302", opened[0]);
        String answerPage = opened[3];
        shadowOf(requests).getWebViewClient().shouldOverrideUrlLoading(requests, answerPage);
        Intent answerScreen = shadowOf(screen).getNextStartedActivity();
        assertEquals(TurboLinksActivity.class.getName(), answerScreen.getComponent().getClassName());
        assertEquals(answerPage, answerScreen.getStringExtra("intentUrl"));
        assertTrue(webPage(answerPage, session).contains("A warm bath helps"));

        // A page refused for an expired web session is visited again three times, then the user is told
        TurboLinksFragment fragment = (TurboLinksFragment) screen.getFragmentManager().findFragmentByTag("turboLinksFragment");
        // One more refusal than REVISIT_CHANCES. If it were 3, refusals 1 to 3 are visited again
        // with no dialog, and the 4th shows one.
        for (int refused = 1; refused <= TurboLinksSocialActivity.REVISIT_CHANCES + 1; refused++) {
            // Confirms the server refuses the expired cookie; the fragment is then told of the 401
            // as Turbolinks would report it.
            assertEquals("401", web(lastUrl(pages), "session=expired", null)[0]);
            fragment.requestFailedWithStatusCode(401);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(refused > TurboLinksSocialActivity.REVISIT_CHANCES, ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        assertEquals(screen.getString(R.string.social_401_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
