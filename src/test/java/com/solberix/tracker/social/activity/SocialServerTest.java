package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksSession;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social forum against the replacement server, through the app's SocialWebServiceManager: a
 * post made in a joined group shows in the Following feed and in the group, and an answer and a vote
 * change what is read back. The social screen's WebView is logged in at authenticate.php and the
 * screen loads its Following page, which the server builds from the same posts.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialServerTest extends SocialServer {

    @Test
    @SuppressWarnings("unchecked")
    public void aPostShowsInTheFeedAndItsGroupAndAnAnswerAndAVoteChangeIt() throws Exception {
        logInANewAccount();
        SocialGroup group = aGroup();
        // The group is followed before posting, so the post reaches her Following feed.
        call(callback -> SocialWebServiceManager.followGroupWithID(group.getUniqueID(), callback));

        SocialPost post = (SocialPost) call(callback -> SocialWebServiceManager.addPostsForGroupID(group.getUniqueID(),
                "Is a 35 day cycle normal?", 0, null, callback));
        List<SocialFeed> feed = (List<SocialFeed>) ((Map<Object, Object>) call(callback ->
                SocialWebServiceManager.fetchFollowingFeedWithDate(null, callback))).get("feedsArray");
        // The new post is the feed's first item.
        assertEquals(post.getUniqueID(), feed.get(0).getSourceId());
        assertEquals(SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE, feed.get(0).getContentType());
        assertEquals(group.getName(), feed.get(0).getGroupName());
        List<SocialPost> posts = (List<SocialPost>) ((Map<Object, Object>) call(callback ->
                SocialWebServiceManager.fetchPostsForGroupID(group.getUniqueID(), null, callback))).get("postsArray");
        assertEquals("Is a 35 day cycle normal?", posts.get(0).getTitle());

        call(callback -> SocialWebServiceManager.addAnswerForPostWithID(post.getUniqueID(), "Yes, 21 to 35 days is normal", null, callback));
        Map<String, Integer> votes = (Map<String, Integer>) call(callback ->
                SocialWebServiceManager.addVoteForPostWithID(post.getUniqueID(), true, callback));
        // One yes vote: 1 vote in all, 1 of them helpful.
        assertEquals(1, (int) votes.get("votes_count"));
        assertEquals(1, (int) votes.get("helpful_votes_count"));

        SocialPost readBack = (SocialPost) call(callback -> SocialWebServiceManager.getPostWithID(post.getUniqueID(), callback));
        assertEquals(1, (int) readBack.getHelpfulVotesCount());
        List<SocialAnswer> answers = (List<SocialAnswer>) ((Map<Object, Object>) call(callback ->
                SocialWebServiceManager.fetchAnswersForPostID(post.getUniqueID(), null, 0, callback))).get("answersArray");
        assertEquals(1, answers.size());
        feed = (List<SocialFeed>) ((Map<Object, Object>) call(callback ->
                SocialWebServiceManager.fetchFollowingFeedWithDate(null, callback))).get("feedsArray");
        // After the answer, the feed's first item is the answer, not the question.
        assertEquals(SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE, feed.get(0).getContentType());
        assertEquals("Yes, 21 to 35 days is normal", feed.get(0).getMessage());
    }

    @Test
    public void theSocialScreenIsLoggedInAtTheWebHostAndLoadsItsFollowingPage() throws Exception {
        UserAccountEngine.start(); // as the app's first launch does, before anyone logs in
        logInANewAccount();
        SocialGroup group = aGroup();
        call(callback -> SocialWebServiceManager.followGroupWithID(group.getUniqueID(), callback));
        call(callback -> SocialWebServiceManager.addPostsForGroupID(group.getUniqueID(), "Cramps on day two", 0, null, callback));

        // As ActivitySettings opens it; for an active account it posts the token to authenticate.php
        TurboLinksSocialActivity screen = Robolectric.buildActivity(TurboLinksSocialActivity.class,
                new Intent().putExtra("from_notification", false)).setup().get();
        // The screen needs an active account before it can post the token, so the test waits for
        // it.
        waitFor(() -> UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE);
        String following = CommonUtils.getWebSocialUrlStringWithMethod("following.php");
        // Robolectric's WebView sends nothing, so the login POST is made here with the same form
        // the screen posts.
        String[] authenticate = web(CommonUtils.getWebSocialUrlStringWithMethod("authenticate.php"), null,
                "authentication_token=" + UserAccountEngine.userInfo.getToken() + "&for_moderator=0&redirect_url=" + following);
        assertEquals("302", authenticate[0]);
        assertEquals(following, authenticate[3]);
        // The session cookie authenticate.php sets, sent with each page read below.
        String session = authenticate[2];

        // The login WebView is sent on to the redirect, which the screen takes as logged in
        WebView login = screen.findViewById(R.id.webview_login);
        // Hands the redirect to the login WebView's client, as a real WebView would on following
        // it.
        shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, following);
        // Runs the loads the client posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        String visited = shadowOf(TurbolinksSession.getDefault(screen).getWebView()).getLastLoadedUrl();
        // The first visit adds show_onboarding=1.
        assertEquals(following + "?show_onboarding=1", visited);
        String html = webPage(visited, session);
        assertTrue(html, html.contains("Cramps on day two") && html.contains("ptracker://hide_following_onboarding"));

        // Without the web session the page asks the app to authenticate again, unless it says it is logged out
        assertEquals("401", web(following, null, null)[0]);
        // With logged_out=1 the page is served (200) and offers the login link instead of
        // refusing.
        assertTrue(webPage(following + "?logged_out=1", null).contains("ptracker://login_in_or_sign_up"));
    }
}
