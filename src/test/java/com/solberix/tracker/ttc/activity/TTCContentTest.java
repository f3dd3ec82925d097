package com.solberix.tracker.ttc.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TTC pages whose content comes from the server: learn more and the welcome page play the about video, the
 * essential guide lists its topics and opens one, the premium FAQ shows its text. An operator publishes the video, the
 * guide and the premium FAQ on the replacement server first.
 */
@RunWith(RobolectricTestRunner.class)
public class TTCContentTest extends OnReplacementServer {

    @Test
    public void learnMoreTheWelcomePageTheGuideAndThePremiumFaqShowWhatTheServerPublished() throws Exception {
        String video = CommonUtils.getHostServer() + "videos/about-ttc.mp4";
        // Everything is published before any screen opens, so each screen's first fetch already
        // finds it.
        http("POST", "cms/ttc_about_video", "about_video_url=" + URLEncoder.encode(video, "UTF-8"));
        http("POST", "cms/ttc_guide", "subject=Timing&body=" + URLEncoder.encode("<p>Every other day</p>", "UTF-8"));
        http("POST", "cms/ttc_guide", "subject=Charting&body=" + URLEncoder.encode("<p>Before getting up</p>", "UTF-8"));
        http("POST", "cms/club_ttc_premium_faq", "body=Open+to+patrons+only.");

        ActivitySettingsTTC settings = Robolectric.buildActivity(ActivitySettingsTTC.class).setup().get();
        settings.onClickLearnMoreTTC(null);
        Intent learnMore = shadowOf(settings).getNextStartedActivity();
        VideoView learnMoreVideo = (VideoView) Robolectric.buildActivity(ActivityTTCLearnMore.class, learnMore).setup().get()
                .findViewById(R.id.videoView_about_ttc);
        VideoView welcomeVideo = (VideoView) Robolectric.buildActivity(ActivityWelcomeTTCPremium.class).setup().get()
                .findViewById(R.id.videoView_about_ttc);
        // Both screens fetch the video URL asynchronously, so the test waits until both players
        // hold it.
        waitFor(() -> video.equals(shadowOf(learnMoreVideo).getVideoURIString())
                && video.equals(shadowOf(welcomeVideo).getVideoURIString()));

        ActivityTTCEssentialGuide guide = Robolectric.buildActivity(ActivityTTCEssentialGuide.class).setup().get();
        ListView topics = (ListView) guide.findViewById(R.id.listview_ttc_guide);
        // The adapter appears only once the topics arrive. populateItems then creates the list's
        // child views, which getChildAt needs.
        waitFor(() -> topics.getAdapter() != null);
        shadowOf(topics).populateItems();
        // Two topics were published, and here the second one published, Charting, is at position
        // 1.
        assertEquals(2, topics.getChildCount());
        assertEquals("Charting", ((TextView) topics.getChildAt(1).findViewById(R.id.textview_date)).getText().toString());
        topics.getChildAt(1).performClick();
        ActivityTopicDetails topic = Robolectric.buildActivity(ActivityTopicDetails.class,
                shadowOf(guide).getNextStartedActivity()).setup().get();
        // The topic body reaches the WebView as loaded data, with its HTML unchanged.
        assertEquals("<p>Before getting up</p>", shadowOf((WebView) topic.findViewById(R.id.webView_topic)).getLastLoadData().data);

        // the premium FAQ, as a group of the social screens opens it
        Intent faqIntent = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityTTCPremiumFAQ.class)
                .putExtra("ttc_faq_type", "ttc_general");
        ActivityTTCPremiumFAQ faq = Robolectric.buildActivity(ActivityTTCPremiumFAQ.class, faqIntent).setup().get();
        TextView faqText = (TextView) faq.findViewById(R.id.textview_ttc_premium_faq_details);
        waitFor(() -> faqText.getText().length() > 0);
        // The expected text is read back from the server's JSON (element 1 of the reply is the
        // body), not taken from the form-encoded string posted above.
        String published = new JSONObject(http("GET", "api/v2/club_ttc_premium_faq.json", null)[1])
                .getJSONObject("club_ttc_premium_faq").getString("body");
        assertEquals(published, faqText.getText().toString());
    }
}
