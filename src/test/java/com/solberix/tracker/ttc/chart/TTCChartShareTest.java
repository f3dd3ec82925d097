package com.solberix.tracker.ttc.chart;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.ActivityAddNewPost;
import com.solberix.tracker.social.activity.ActivityCommunityGuidelines;
import com.solberix.tracker.social.activity.ActivityTTCCategory;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.social.activity.SocialPost;
import com.solberix.tracker.social.activity.SocialServer;
import com.solberix.tracker.social.activity.SocialWebServiceManager;
import com.solberix.tracker.ttc.TTCPatron;
import com.solberix.tracker.ttc.other.TTCOvulationsTriggerListener;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.ttc.other.TTCPage;
import com.solberix.tracker.ttc.other.TTCWebView;
import com.solberix.tracker.ttc.other.WebViewJavaScriptInterface;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A patron shares her TTC chart to a TTC group, as the chart routes it through AddNewPostManager:
 * the chart's image pages are stitched, a TTC group is chosen, the community guidelines are shown
 * and the new post carries the chart's cycle and image to the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class TTCChartShareTest extends SocialServer {

    @Before
    public void noTtcPageYet() throws Exception {
        // Clearing these singletons makes the chart build a new TTCWebView and ovulation managers,
        // not ones left from an earlier test.
        StaticState.clear(TTCWebView.class, "instance");
        StaticState.clear(TTCOvulationsUpdateManager.class, "instance");
        StaticState.clear(TTCOvulationsTriggerListener.class, "instance");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPatronSharesHerChartToATtcGroup() throws Exception {
        UserAccountEngine.start();
        logInANewAccount();
        // Patron status is restored before the chart opens, so the share runs as a patron.
        TTCPatron.restoreSubscription();
        giveProfile("user[first_name]=Bea&user[age]=28");
        // Two periods 28 days apart make one complete cycle. Stepping back to the previous period
        // shows that cycle, whose start date the post text carries.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, 20240101));
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, 20240129));
        TTCManager.addTTCFiles();
        TTCManager.startTTC();
        TTCManager.enableTTC();
        shadowOf(ApplicationPeriodTrackerLite.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // The chart of the logged cycle
        ActivityController<ActivityTTCChart> screen = Robolectric.buildActivity(ActivityTTCChart.class).setup();
        ActivityTTCChart chart = screen.get();
        TTCWebView page = chart.findViewById(R.id.webview_ttc);
        chart.onClickPreviousPeriod(null);
        // No page really loads under Robolectric, so onPageFinished is called by hand. That makes
        // the chart send its load script, read back just after.
        shadowOf(page).getWebViewClient().onPageFinished(page, TTCManager.TTC_CHART_HTML_URL);
        String load = shadowOf(page).getLastLoadedUrl();
        WebViewJavaScriptInterface bridge = (WebViewJavaScriptInterface) shadowOf(page).getJavascriptInterface("Android");
        // The load script's results go back through the page's "Android" interface. The looper
        // then runs so the chart handles them before sharing.
        TTCPage.deliver(bridge, TTCPage.run("ttc.js,ttc_chart.js", load));
        shadowOf(Looper.getMainLooper()).idle();

        // Share → Social (a row of the sheet the Lite edition hides, isDeluxeMode): the page hands
        // over its image pages, which the chart stitches
        chart.onClickShare(null);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.layout_chart_share_container).getVisibility());
        chart.onClickShareSocial(null);
        String count = shadowOf(page).getLastLoadedUrl();
        // The count request runs after the load script so it sees a loaded chart. Only that result
        // is delivered, and position 1 of it holds the number of image pages.
        JSONArray counted = TTCPage.run("ttc.js,ttc_chart.js", load, count);
        int pages = counted.getJSONArray(1).getInt(1);
        TTCPage.deliver(bridge, new JSONArray().put(counted.getJSONArray(1)));
        shadowOf(Looper.getMainLooper()).idle();
        // code[0] replays the load so each image call runs on a loaded chart. Its result is then
        // dropped by remove(0), so only images are delivered. For example, 3 pages give 4 scripts
        // and 3 delivered images.
        String[] code = new String[pages + 1];
        code[0] = load;
        for (int i = 0; i < pages; i++) {
            code[i + 1] = "javascript:TTCModule.get_chart_image(" + i + ",{\"platform\":\"android\"})";
        }
        JSONArray images = TTCPage.run("ttc.js,ttc_chart.js", code);
        images.remove(0);
        TTCPage.deliver(bridge, images);
        shadowOf(Looper.getMainLooper()).idle();

        // A TTC group is chosen
        Intent choose = shadowOf(chart).getNextStartedActivity();
        assertEquals(ActivityTTCCategory.class.getName(), choose.getComponent().getClassName());
        ActivityTTCCategory category = Robolectric.buildActivity(ActivityTTCCategory.class, choose).setup().get();
        // Waits for the groups to load before the right item picks one.
        waitFor(() -> category.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
        category.clickRightItem(null);
        SocialGroup group = (SocialGroup) shadowOf(category).getResultIntent().getExtras().get("selected_social_group");
        // Results are not passed between separately built activities, so each result is handed to
        // the chart by hand. The pause and resume come before its next start is read.
        shadowOf(chart).receiveResult(choose, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
        screen.pause().resume();

        // The guidelines, then the new post with the chart's cycle
        Intent guidelines = shadowOf(chart).getNextStartedActivity();
        assertEquals(ActivityCommunityGuidelines.class.getName(), guidelines.getComponent().getClassName());
        ActivityCommunityGuidelines rules = Robolectric.buildActivity(ActivityCommunityGuidelines.class, guidelines).setup().get();
        rules.doneClick(null);
        shadowOf(chart).receiveResult(guidelines, shadowOf(rules).getResultCode(), shadowOf(rules).getResultIntent());
        screen.pause().resume();
        Intent write = shadowOf(chart).getNextStartedActivity();
        assertEquals(ActivityAddNewPost.class.getName(), write.getComponent().getClassName());
        ActivityAddNewPost newPost = Robolectric.buildActivity(ActivityAddNewPost.class, write).setup().get();
        String message = ((EditText) newPost.findViewById(R.id.editText_add_post)).getText().toString();
        // The new post is prefilled with the label and the start date of the charted cycle.
        assertEquals(chart.getString(R.string.chart_bar_cycle) + ": " + CalendarViewUtils.getDateString(20240101, true), message);
        newPost.clickRightItem(null);
        waitFor(newPost::isFinishing);

        List<SocialPost> posts = (List<SocialPost>) ((Map<Object, Object>) call(callback ->
                SocialWebServiceManager.fetchPostsForGroupID(group.getUniqueID(), null, callback))).get("postsArray");
        assertEquals(message, posts.get(0).getTitle());
        // The image URL is on the host server. Fetching its path must return status "200", which
        // shows the chart image was stored with the post.
        assertEquals("200", http("GET", posts.get(0).getLargeImageURLString().substring(CommonUtils.getHostServer().length()), null)[0]);
    }
}
