package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.basecamp.turbolinks.TurbolinksSession;
import com.solberix.tracker.R;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.social.activity.TurboLinksActivity;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import static com.solberix.tracker.activity.Screens.findByText;
import static com.solberix.tracker.activity.Screens.follow;
import static com.solberix.tracker.activity.Screens.tap;
import static com.solberix.tracker.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help and web pages: Settings → Support's FAQ from the server, its answers, About and the
 * intents it hands to other apps; the blog, the full-screen web page, the generic web view and the
 * passcode help. Robolectric's WebView loads nothing, so the pages are the URLs the screens load,
 * fetched from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest extends OnReplacementServer {

    /**
     * The default Turbolinks session is process-wide. Resetting it gives each test a new WebView
     * and client, so getLastLoadedUrl reads this test's screen and not one an earlier test set up.
     */
    @Before
    public void aNewWebSession() {
        TurbolinksSession.resetDefault();
    }

    /**
     * Opens Support the way a user does, from a Settings screen taken through setup, so the screen
     * Settings starts is the one returned.
     */
    private static ActivitySupport openSupport() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        tap(settings, R.string.activity_settings_support);
        return follow(settings);
    }

    /** The intent a chooser the screen started offers. */
    private static Intent chosen(Intent chooser) {
        // Fails if the screen started the target intent directly instead of wrapping it in a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The page at the URL, as the replacement server serves it: 200 and the page's text. */
    private static String served(String url) throws Exception {
        // The URL must be on the replacement server's host. Stripping the host then leaves the
        // relative path that http() takes, like the "cms/faq" paths used below.
        assertTrue(url, url.startsWith(CommonUtils.getHostServer()));
        String[] reply = http("GET", url.substring(CommonUtils.getHostServer().length()), null);
        assertEquals(url, "200", reply[0]);
        return reply[1];
    }

    @Test
    public void supportListsTheServersQuestionsAndOpensAnAnswerAndTheFooterWritesToSupport() throws Exception {
        // Two questions are posted so the list has at least two entries. The test reads entry 1,
        // which would be out of range with fewer.
        http("POST", "cms/faq", "question=How+do+I+log+a+period%3F&answer=Tap+the+day+it+started.");
        http("POST", "cms/faq", "question=Can+I+back+up+my+data%3F&answer=Yes%2C+with+an+account.");
        // The expected questions come from the server's own JSON, so entries already on the server
        // are counted rather than breaking a hard-coded total.
        JSONArray faqs = new JSONArray(http("GET", "api/v2/faqs.json?language=en", null)[1]);
        ActivitySupport support = openSupport();
        tap(support, R.string.activity_support_faq);
        ActivityFAQ faq = follow(support);
        // Waits until the loading label is invisible before the rows are counted.
        waitFor(() -> faq.findViewById(R.id.textview_loading).getVisibility() == View.INVISIBLE);
        ListView list = (ListView) faq.findViewById(R.id.listview_faq_list);
        assertEquals(faqs.length() + 1, list.getAdapter().getCount()); // and the footer
        // The second question is used, not the first, so a tap that always opened position 0 would
        // fail.
        String question = faqs.getJSONObject(1).getJSONObject("faq").getString("question");
        tap(faq, question);
        ActivityFAQAnswer answer = follow(faq);
        // The answer screen shows the question in upper case.
        assertEquals(question.toUpperCase(), text(answer, R.id.textview_question));
        assertEquals(faqs.getJSONObject(1).getJSONObject("faq").getString("answer"), text(answer, R.id.textview_answer));

        // The footer belongs to the FAQ screen, so the chooser is read from faq and not from the
        // answer screen.
        tap(faq, R.string.layout_footer_contact);
        Intent mail = chosen(shadowOf(faq).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(faq.getString(R.string.activity_support_email_subject_lite), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The version in the mail body matches the "Version 1.0" that About shows.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nPtracker: 1.0"));
    }

    @Test
    public void supportShowsTheVersionAndHandsTheTermsReviewAndTellAFriendToOtherApps() {
        ActivitySupport support = openSupport();
        tap(support, R.string.activity_support_about);
        assertEquals("Version 1.0", text(follow(support), R.id.textview_about_version));

        tap(support, R.string.activity_support_eula);
        Intent eula = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, eula.getAction());
        assertEquals(support.getString(R.string.activity_support_webpage), eula.getDataString());
        tap(support, R.string.activity_support_review);
        assertEquals("market://details?id=com.solberix.tracker.lite", shadowOf(support).getNextStartedActivity().getDataString());

        tap(support, R.string.activity_support_tell);
        // Tell-a-friend is started for a result, unlike the Terms and Review intents above, so it
        // is read with getNextStartedActivityForResult.
        ShadowActivity.IntentForResult tell = shadowOf(support).getNextStartedActivityForResult();
        Intent mail = chosen(tell.intent);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(support.getString(R.string.support_tell_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(support.getString(R.string.support_tell_body)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nAndroid: https://market.android.com/details?id=com.solberix.tracker.lite\n"));
    }

    @Test
    public void theBlogTheFullScreenPageItsOutsideLinkAndTheHelpPagesLoadWhatTheyShow() throws Exception {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        tap(settings, R.string.activity_settings_blog);
        BlogActivity blog = follow(settings);
        // The URL is read from the WebView's last load and then fetched from the server. That
        // proves the page exists, because the WebView itself renders nothing.
        String blogUrl = shadowOf((WebView) blog.findViewById(R.id.webView_blog_ad)).getLastLoadedUrl();
        assertEquals(CommonUtils.getWebSocialUrlStringWithMethod("blog.php"), blogUrl);
        assertTrue(served(blogUrl).contains("<title>Blog</title>"));

        // The full-screen page opens the web host; a link off it (here a page published on the own
        // host, outside the web host) opens in the generic web view.
        FullscreenTurbolinksActivity fullscreen = Robolectric.buildActivity(FullscreenTurbolinksActivity.class).setup().get();
        // The full-screen page's WebView belongs to the default Turbolinks session, not to the
        // activity layout.
        WebView page = TurbolinksSession.getDefault(fullscreen).getWebView();
        assertEquals(CommonUtils.getWebSocialUrlHost(), shadowOf(page).getLastLoadedUrl());
        assertTrue(served(shadowOf(page).getLastLoadedUrl()).contains("<title>Community</title>"));
        // The page sits on the host server under the bucket path, outside the web host, so the
        // full-screen page must not keep it.
        String outside = CommonUtils.getHostServer() + CommonUtils.getBucket() + "/pages/cycle-basics.html";
        // The page is published before the link is followed, so served(outside) later gets 200.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(outside)).header("Content-Type", "text/html")
                .PUT(HttpRequest.BodyPublishers.ofString("<html><body>Cycle basics</body></html>")).build(), HttpResponse.BodyHandlers.ofString());
        // A true result means the full-screen page declined the load and handed it to the generic
        // web view.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, outside));
        CommonWebViewActivity external = follow(fullscreen);
        WebView view = (WebView) external.findViewById(R.id.webview_common_webview);
        assertEquals(outside, shadowOf(view).getLastLoadedUrl());
        assertTrue(served(outside).contains("Cycle basics"));

        // The Settings screen from the start of the test is reused for the Security row.
        tap(settings, R.string.activity_settings_security);
        ActivitySecurity security = follow(settings);
        tap(security, R.string.activity_security_help);
        ActivityPasscodeHelp help = follow(security);
        assertNotNull(findByText(help.getWindow().getDecorView(), help.getString(R.string.activity_passcode_help_text)));

        // the help the login offers for an unknown email (AccountJobTest) shows the raw help text
        ActivityNoAccountHelp noAccount = Robolectric.buildActivity(ActivityNoAccountHelp.class).setup().get();
        // The expected text is the raw resource decoded as UTF-8, compared in full.
        try (InputStream raw = noAccount.getResources().openRawResource(R.raw.android_help)) {
            assertEquals(new String(raw.readAllBytes(), StandardCharsets.UTF_8), text(noAccount, R.id.textView_message));
        }
    }

    @Test
    public void webLinksStayInTheBlogAndTheWebViewAndOtherSchemesGoToTheAppThatOpensThem() {
        // The blog is opened directly with its page in "blog_url" instead of through Settings.
        Intent intent = new Intent().putExtra("blog_url", CommonUtils.getWebSocialUrlStringWithMethod("blog.php"));
        BlogActivity blog = Robolectric.buildActivity(BlogActivity.class, intent).setup().get();
        CommonWebViewActivity common = Robolectric.buildActivity(CommonWebViewActivity.class,
                new Intent().putExtra("external_url", CommonUtils.getWebSocialUrlHost())).setup().get();
        Activity[] screens = {blog, common};
        String market = "market://details?id=com.solberix.tracker.lite";
        for (Activity screen : screens) {
            WebView view = webView(screen);
            WebViewClient client = shadowOf(view).getWebViewClient();
            // False here means a link on the web host stays in the WebView.
            assertFalse(client.shouldOverrideUrlLoading(view, CommonUtils.getWebSocialUrlStringWithMethod("blog.php?post_id=1")));
            // no app takes the link: it is dropped
            assertTrue(client.shouldOverrideUrlLoading(view, market));
            assertNull(shadowOf(screen).getNextStartedActivity());
            // the title bar shows the page's host
            client.onPageStarted(view, CommonUtils.getWebSocialUrlHost(), null);
            // onPageStarted is given the web host, and the title must equal the host server's
            // hostname, so both URLs share one hostname.
            assertEquals(Uri.parse(CommonUtils.getHostServer()).getHost(),
                    text(screen, screen == blog ? R.id.textview_blog_title : R.id.textview_common_webview_title));
        }
        // A resolver is registered for exactly the market VIEW intent. After this, the same link
        // that was dropped above is started.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Listing";
        // It is registered through the blog's package manager and applies to both screens in the
        // loop.
        shadowOf(blog.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
        for (Activity screen : screens) {
            assertTrue(shadowOf(webView(screen)).getWebViewClient().shouldOverrideUrlLoading(webView(screen), market));
            assertEquals(market, shadowOf(screen).getNextStartedActivity().getDataString());
        }

        // the blog shares the page it shows
        blog.onShareClick(null);
        Intent share = chosen(shadowOf(blog).getNextStartedActivity());
        // The shared text is the URL passed in "blog_url".
        assertEquals(CommonUtils.getWebSocialUrlStringWithMethod("blog.php"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theFullScreenPageOpensItsHostsLinksAndJoinPatronAndShowsTheServersErrors() throws Exception {
        String group = CommonUtils.getWebSocialUrlStringWithMethod("group_menu.php");
        // "intentUrl" replaces the web-host page that the full-screen activity opens by default.
        FullscreenTurbolinksActivity fullscreen = Robolectric.buildActivity(FullscreenTurbolinksActivity.class,
                new Intent().putExtra("intentUrl", group)).setup().get();
        WebView page = TurbolinksSession.getDefault(fullscreen).getWebView();
        assertEquals(group, shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();

        String post = CommonUtils.getWebSocialUrlStringWithMethod("post.php?post_id=1");
        // A post on the web host opens in TurboLinksActivity for result code 100, marked as coming
        // from the full-screen page.
        client.shouldOverrideUrlLoading(page, post);
        ShadowActivity.IntentForResult advance = shadowOf(fullscreen).getNextStartedActivityForResult();
        assertEquals(TurboLinksActivity.class.getName(), advance.intent.getComponent().getClassName());
        assertEquals(post, advance.intent.getStringExtra("intentUrl"));
        assertTrue(advance.intent.getBooleanExtra("from_fullscreen_page", false));
        assertEquals(100, advance.requestCode);

        // join_patron opens the join page it names when on the web host, else the default one
        String join = CommonUtils.getWebSocialUrlStringWithMethod("join_patron_social.php");
        // The join URL is encoded so its own slashes and query stay inside the single url
        // parameter.
        client.shouldOverrideUrlLoading(page, "ptracker://join_patron?url=" + Uri.encode(join));
        assertEquals(join, shadowOf(fullscreen).getNextStartedActivity().getStringExtra("join_patron_url"));
        // A url that is not on the web host, here a javascript: one, falls back to the default
        // "home_page" join URL.
        client.shouldOverrideUrlLoading(page, "ptracker://join_patron?url=" + Uri.encode("javascript:alert(1)"));
        Intent defaultJoin = shadowOf(fullscreen).getNextStartedActivity();
        assertEquals(JoinPatronActivity.class.getName(), defaultJoin.getComponent().getClassName());
        assertEquals(PatronSubscriptionEngine.getJoinPatronURL("home_page"), defaultJoin.getStringExtra("join_patron_url"));

        // a page the web host does not have: the server's status in the app's words
        String missing = CommonUtils.getWebSocialUrlStringWithMethod("no_such_page.php");
        // The status is read from the server rather than assumed, then checked to be 404 before it
        // is passed on.
        int status = Integer.parseInt(http("GET", "web/no_such_page.php", null)[0]);
        assertEquals(404, status);
        client.onReceivedHttpError(page, mainFrame(missing), new WebResourceResponse("text/html", "utf-8", status, "Not Found",
                Collections.<String, String>emptyMap(), null));
        // The error dialog is shown through the main looper, so the looper is idled before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fullscreen.getString(R.string.social_404_error), String.valueOf(shadowOf(dialog).getMessage()));
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(screen instanceof BlogActivity ? R.id.webView_blog_ad : R.id.webview_common_webview);
    }

    /**
     * A fixed GET request for the main frame with no headers, redirect or gesture, standing in for
     * the page's own load.
     */
    private static WebResourceRequest mainFrame(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
