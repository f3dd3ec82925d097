package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksSession;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AccountBackupManager;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social forum against the replacement server, through the app's SocialWebServiceManager: a
 * post made in a joined group shows in the Following feed and in the group, and an answer and a vote
 * change what is read back. The social screen's WebView is logged in at authenticate.php and the
 * screen loads its Following page, which the server builds from the same posts.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialServerTest {

    @Before
    public void aNewInstallPointedAtThisServer() throws Exception {
        Field cached = ApplicationPeriodTrackerLite.class.getDeclaredField("databaseUtilities");
        cached.setAccessible(true);
        cached.set(null, null);
        TurbolinksSession.resetDefault();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPostShowsInTheFeedAndItsGroupAndAnAnswerAndAVoteChangeIt() throws Exception {
        logInANewAccount();
        SocialGroup group = aGroup();
        call(callback -> SocialWebServiceManager.followGroupWithID(group.getUniqueID(), callback));

        SocialPost post = (SocialPost) call(callback -> SocialWebServiceManager.addPostsForGroupID(group.getUniqueID(),
                "Is a 35 day cycle normal?", 0, null, callback));
        List<SocialFeed> feed = (List<SocialFeed>) ((Map<Object, Object>) call(callback ->
                SocialWebServiceManager.fetchFollowingFeedWithDate(null, callback))).get("feedsArray");
        assertEquals(post.getUniqueID(), feed.get(0).getSourceId());
        assertEquals(SocialFeed.PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE, feed.get(0).getContentType());
        assertEquals(group.getName(), feed.get(0).getGroupName());
        List<SocialPost> posts = (List<SocialPost>) ((Map<Object, Object>) call(callback ->
                SocialWebServiceManager.fetchPostsForGroupID(group.getUniqueID(), null, callback))).get("postsArray");
        assertEquals("Is a 35 day cycle normal?", posts.get(0).getTitle());

        call(callback -> SocialWebServiceManager.addAnswerForPostWithID(post.getUniqueID(), "Yes, 21 to 35 days is normal", null, callback));
        Map<String, Integer> votes = (Map<String, Integer>) call(callback ->
                SocialWebServiceManager.addVoteForPostWithID(post.getUniqueID(), true, callback));
        assertEquals(1, (int) votes.get("votes_count"));
        assertEquals(1, (int) votes.get("helpful_votes_count"));

        SocialPost readBack = (SocialPost) call(callback -> SocialWebServiceManager.getPostWithID(post.getUniqueID(), callback));
        assertEquals(1, (int) readBack.getHelpfulVotesCount());
        List<SocialAnswer> answers = (List<SocialAnswer>) ((Map<Object, Object>) call(callback ->
                SocialWebServiceManager.fetchAnswersForPostID(post.getUniqueID(), null, 0, callback))).get("answersArray");
        assertEquals(1, answers.size());
        feed = (List<SocialFeed>) ((Map<Object, Object>) call(callback ->
                SocialWebServiceManager.fetchFollowingFeedWithDate(null, callback))).get("feedsArray");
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
        waitFor(() -> UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE);
        String following = CommonUtils.getWebSocialUrlStringWithMethod("following.php");
        HttpURLConnection authenticate = web(CommonUtils.getWebSocialUrlStringWithMethod("authenticate.php"), null,
                "authentication_token=" + UserAccountEngine.userInfo.getToken() + "&for_moderator=0&redirect_url=" + following);
        assertEquals(302, authenticate.getResponseCode());
        assertEquals(following, authenticate.getHeaderField("Location"));
        String session = authenticate.getHeaderField("Set-Cookie").split(";")[0];

        // The login WebView is sent on to the redirect, which the screen takes as logged in
        WebView login = screen.findViewById(R.id.webview_login);
        shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, following);
        shadowOf(Looper.getMainLooper()).idle();
        String visited = shadowOf(TurbolinksSession.getDefault(screen).getWebView()).getLastLoadedUrl();
        assertEquals(following + "?show_onboarding=1", visited);
        String html = webPage(visited, session);
        assertTrue(html, html.contains("Cramps on day two") && html.contains("ptracker://hide_following_onboarding"));

        // Without the web session the page asks the app to authenticate again, unless it says it is logged out
        assertEquals(401, web(following, null, null).getResponseCode());
        assertTrue(webPage(following + "?logged_out=1", null).contains("ptracker://login_in_or_sign_up"));
    }

    /**
     * A request as a WebView makes it, with its own cookie (or none) and not the app's, which the
     * login put in java.net's store; redirects are not followed.
     */
    private static HttpURLConnection web(String url, String cookie, String form) throws IOException {
        CookieHandler appCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        try {
            HttpURLConnection connection = open(url);
            connection.setInstanceFollowRedirects(false);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (form != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            connection.getResponseCode();
            return connection;
        } finally {
            CookieHandler.setDefault(appCookies);
        }
    }

    private static String webPage(String url, String cookie) throws IOException {
        HttpURLConnection page = web(url, cookie, null);
        assertEquals(url, 200, page.getResponseCode());
        return read(page.getInputStream());
    }

    // helpers

    private interface Request {
        PerformNetworkRequest start(SocialWebServiceManagerCallback callback) throws Exception;
    }

    /** Starts a request and runs the main looper until its callback reports; a failure fails the test. */
    private static Object call(Request request) throws Exception {
        final List<Object> results = new ArrayList<Object>();
        final List<String> failures = new ArrayList<String>();
        request.start(new SocialWebServiceManagerCallback() {
            @Override
            public void requestComplete(Object result, String methodName) {
                results.add(result);
            }

            @Override
            public void requestFailed(Object error, String methodName) {
                failures.add(methodName);
            }
        });
        waitFor(() -> !results.isEmpty() || !failures.isEmpty());
        if (!failures.isEmpty()) {
            fail(failures.get(0) + " failed");
        }
        return results.get(0);
    }

    private static SocialGroup aGroup() throws Exception {
        @SuppressWarnings("unchecked")
        List<SocialGroupCategory> categories = (List<SocialGroupCategory>) call(SocialWebServiceManager::fetchGroupCategories);
        @SuppressWarnings("unchecked")
        List<SocialGroup> groups = (List<SocialGroup>) call(callback ->
                SocialWebServiceManager.fetchGroupsWithCategoryID(categories.get(0).getUniqueID(), callback));
        return groups.get(0);
    }

    /** Signs up, opens the activation link as the mail's reader would, and logs in. */
    private static void logInANewAccount() throws Exception {
        String email = "user-" + UUID.randomUUID() + "@example.com";
        final List<Object> replies = new ArrayList<Object>();
        UserAccountEngine.signup(email, "secret1", "secret1", null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                replies.add(msg.obj);
            }
        });
        waitFor(() -> !replies.isEmpty());
        assertEquals(200, open(CommonUtils.getHostServer() + "users/activate?email=" + URLEncoder.encode(email, "UTF-8")).getResponseCode());
        UserAccountEngine.loginToAccount(email, "secret1");
        waitFor(() -> UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE);
        AccountBackupManager.getInstance().stop();
    }

    /** Runs the main looper while the requests run on their background threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
