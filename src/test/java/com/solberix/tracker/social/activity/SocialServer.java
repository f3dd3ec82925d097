package com.solberix.tracker.social.activity;

import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksSession;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SocialUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * What the social tests add to the server tests' base: no screen of an earlier test still
 * listening and a new web session, requests through SocialWebServiceManager, members with a
 * profile, and the web host's pages as a WebView gets them.
 */
public abstract class SocialServer extends OnReplacementServer {

    @Before
    public void noScreenListeningAndANewWebSession() throws Exception {
        // LocalBroadcastManager keeps its instance in a static field that outlives a test.
        // Clearing it drops receivers registered by an earlier test's screens.
        StaticState.clear(LocalBroadcastManager.class, "mInstance");
        // The default Turbolinks session holds the WebView of an earlier test's screen.
        TurbolinksSession.resetDefault();
    }

    protected interface Request {
        /**
         * The returned request is not used by call.
         */
        PerformNetworkRequest start(SocialWebServiceManagerCallback callback) throws Exception;
    }

    /** Starts a request and runs the main looper until its callback reports; a failure fails the test. */
    protected static Object call(Request request) throws Exception {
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
        // Waits for the first report only. The first failure fails the test with its method name,
        // and later reports are ignored.
        waitFor(() -> !results.isEmpty() || !failures.isEmpty());
        if (!failures.isEmpty()) {
            fail(failures.get(0) + " failed");
        }
        // May be null if the callback reported a null result.
        return results.get(0);
    }

    /** The first group of the first category. */
    protected static SocialGroup aGroup() throws Exception {
        @SuppressWarnings("unchecked")
        List<SocialGroupCategory> categories = (List<SocialGroupCategory>) call(SocialWebServiceManager::fetchGroupCategories);
        @SuppressWarnings("unchecked")
        List<SocialGroup> groups = (List<SocialGroup>) call(callback ->
                SocialWebServiceManager.fetchGroupsWithCategoryID(categories.get(0).getUniqueID(), callback));
        // Throws if the server has no category or the first category has no group.
        return groups.get(0);
    }

    protected static void logInANewAccount() throws Exception {
        signUpAndLogIn(newEmail(), "secret1");
    }

    /** The profile fields as the name and age screens send them, through UserAccountEngine. */
    protected static void giveProfile(String fields) throws Exception {
        List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
        UserAccountEngine.updateUserWithInfo(fields, collector(replies));
        waitFor(() -> !replies.isEmpty());
        // Copies the reply's "response" object into userInfo, so the profile reads back as the
        // server stored it.
        UserAccountEngine.userInfo.setParameters(SocialUtility.getMapOfJSonObject(new JSONObject(body(replies.get(0)))
                .getJSONObject("response")));
    }

    /**
     * A request of the web host as a WebView makes it, with its own session cookie (or none):
     * {status, body, the session cookie it sets, Location}.
     */
    protected static String[] web(String url, String cookie, String form) throws Exception {
        // The url must begin with the host server, whose prefix is cut off to get the path. A form
        // makes the request a POST.
        return http(form != null ? "POST" : "GET", url.substring(CommonUtils.getHostServer().length()), form,
                cookie != null ? new String[] {"Cookie", cookie} : new String[0]);
    }

    /** A page the web host serves (200) to a WebView with this session cookie (or none). */
    protected static String webPage(String url, String cookie) throws Exception {
        String[] page = web(url, cookie, null);
        // The url is the assertion message, so a failure names the page.
        assertEquals(url, "200", page[0]);
        return page[1];
    }

    /** Robolectric's WebView keeps no POST; this one keeps the last, as {url, body}. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {

        private String[] lastPost;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Only the last POST is kept; an earlier one is overwritten. The body is read as
            // UTF-8.
            lastPost = new String[] {url, new String(postData, StandardCharsets.UTF_8)};
        }

        public static String[] lastPost(WebView webView) {
            // Works only in a test that lists this shadow in @Config(shadows = ...); otherwise the
            // cast fails.
            return ((PostingWebView) Shadow.extract(webView)).lastPost;
        }
    }
}
