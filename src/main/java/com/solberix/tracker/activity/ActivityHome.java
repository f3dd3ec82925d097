package com.solberix.tracker.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.custom_homepage_ad.ActivityCustomHomeAd;
import com.solberix.tracker.custom_homepage_ad.CHABubbleRelativeLayout;
import com.solberix.tracker.custom_homepage_ad.CHAEngine;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.fragments.InterstitialFragment;
import com.solberix.tracker.partner.ActivityPartnerMessageRoom;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.ttc.activity.ActivityTopicDetails;
import com.solberix.tracker.utils.BadgeView;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.PregnancyModeManagerCallback;
import com.solberix.tracker.utils.RemoteNotificationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The home page every path of the app returns to. It shows today's cycle status (the cycle day
 * during a period, otherwise the days left to the next one, or the pregnancy week and day) and
 * opens the day entry, the calendar, the period log, the period summary and the settings. In app
 * mode 2 the data is the partner's and read-only, so the day entry is not offered. In TTC mode it
 * shows the TTC tip, in pregnancy mode the pregnancy articles and resources; with a partner (app
 * mode 1 or 2) it opens the message room, and in Lite the health challenges, each with its count.
 * A tapped social or health notification is opened from here. A Lite user who is not a patron
 * also gets the custom home-page ads: a bubble that opens its ad page, and an interstitial page
 * over the home page until it is dismissed.
 */
public class ActivityHome extends SuperActivity implements CHAEngine.CHAEngineCallback,
        InterstitialFragment.InterstitialFragmentCallback, PregnancyModeManagerCallback {

    // the widget's colours for the day count: dark, and red once the period is late
    private static final int COLOR_DAY_COUNT = 0xFF3D0E00;
    private static final int COLOR_DAY_COUNT_LATE = 0xFFA3010D;
    private static final int COLOR_ARTICLE = 0xFF5A2A3A;

    /**
     * DataChangeManager sends UpdateCDHomepage after a period was added, edited or deleted, TTCManager
     * the TTC tip's switch, the partner engine a new unread count and UserAccountEngine the health
     * challenges' count. That happens on the screens opened from here while this page waits
     * underneath, so the receiver lives from onCreate to onDestroy rather than from onResume to
     * onPause. The application also asks for the custom ads when it comes to the front and drops
     * them when it goes to the background; CHAEngine keeps them in between.
     */
    private final BroadcastReceiver homepageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // support-v4's LocalBroadcastManager still delivers what was sent before onDestroy
            // unregistered the receiver, when the views are gone.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (DFPAdViewHelper.LOAD_NATIVE_CUSTOM_AD_BROADCAST.equals(intent.getAction())) {
                loadCustomHomePageAds();
            } else if (DFPAdViewHelper.UNLOAD_NATIVE_CUSTOM_AD_BROADCAST.equals(intent.getAction())) {
                // The engine drops its ads first, so a later load fetches new ones rather than
                // reusing these.
                CHAEngine.getInstance().unloadCustomHomePageAds();
                hideCustomHomePageAds();
            } else {
                // Any other action is one of the four data actions in the filter. They all redraw
                // the whole page.
                updateHomepage();
            }
        }
    };

    private NativeCustomTemplateAd bubbleAd;
    private InterstitialFragment interstitialFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // While this is set, ActivitySplash finishes instead of starting another home page.
        ApplicationPeriodTrackerLite.setIsHomePageCreated(true);

        // Reaching home ends the first start, so the next launch skips Get Started. It is done
        // once only, because it also sets the default temperature unit.
        if (ApplicationPeriodTrackerLite.isFirstStart()) {
            ApplicationPeriodTrackerLite.setFirstStartFalse();
        }

        // These action strings must match the senders exactly, or the page is not redrawn.
        IntentFilter filter = new IntentFilter("UpdateCDHomepage");
        filter.addAction(TTCManager.BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED);
        filter.addAction(PartnerWebServiceEngine.BADGE_UPDATE_NOTIFICATION);
        filter.addAction("HealthNotificationCountChange");
        filter.addAction(DFPAdViewHelper.LOAD_NATIVE_CUSTOM_AD_BROADCAST);
        filter.addAction(DFPAdViewHelper.UNLOAD_NATIVE_CUSTOM_AD_BROADCAST);
        LocalBroadcastManager.getInstance(this).registerReceiver(homepageReceiver, filter);

        // The ad requests of this run are built from the consent answer (in the EEA the form is
        // shown first while none is stored). SuperActivity.onStart asks again only when the app
        // comes back to the front.
        if (ApplicationPeriodTrackerLite.isLite()) {
            processConsent();
        }
        // The application's first request was sent before this page existed.
        loadCustomHomePageAds();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homepageReceiver);
        // This drops the reference that onResume gave PregnancyModeManager, so it does not call
        // back into a destroyed page.
        PregnancyModeManager.getInstance().setCallback(null);
        // The next launch from ActivitySplash has to start a new home page.
        ApplicationPeriodTrackerLite.setIsHomePageCreated(false);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        updateUIForAppMode();
        // Settings, pregnancy and companion data may have changed on the screens opened from here.
        updateHomepage();
        // the articles PregnancyModeManager fetches on each resume of the app are shown as they come
        if (PregnancyModeManager.isPregnancyMode()) {
            PregnancyModeManager.getInstance().setCallback(this);
        }
        showPregnancyArticles();
        // a patron, who may have joined from an ad, sees none
        if (PatronSubscriptionEngine.isPatronSubscriber()) {
            hideCustomHomePageAds();
        }
        openTappedNotification();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_home_titlebar);
        setBackgroundById(R.id.layout_home_cycle_status);
    }

    /**
     * Opens the day entry for today, telling it whether today is a period day.
     */
    public void addNoteClick(View v) {
        // Mode 2 is checked here as well as by hiding the button, because the click can also come
        // from the layout's onClick.
        if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
            Intent intent = new Intent(this, ActivityAddNote.class);
            intent.putExtra("yyyymmdd", CommonUtils.getTodayYyyyMmDd());
            intent.putExtra("inperiod", PeriodUtils.isTodayPeriodDay());
            startActivity(intent);
        }
    }

    public void calendarClick(View v) {
        Intent intent = new Intent(this, ActivityCalendar.class);
        startActivity(intent);
    }

    public void periodLogClick(View v) {
        Intent intent = new Intent(this, ActivityPeriodLog.class);
        startActivity(intent);
    }

    public void periodSummaryClick(View v) {
        Intent intent = new Intent(this, ActivityPeriodSummary.class);
        startActivity(intent);
    }

    public void settingsClick(View v) {
        Intent intent = new Intent(this, ActivitySettings.class);
        startActivity(intent);
    }

    public void pregnancyResourcesClick(View v) {
        Intent intent = new Intent(this, ActivityPregnancyResources.class);
        startActivity(intent);
    }

    public void partnerMessagesClick(View v) {
        Intent intent = new Intent(this, ActivityPartnerMessageRoom.class);
        startActivity(intent);
    }

    public void healthChallengesClick(View v) {
        onChallengesVisit();
    }

    private void updateUIForAppMode() {
        int appMode = ApplicationPeriodTrackerLite.getAppMode();
        // Both branches set visibility, because the mode can change in settings between resumes.
        if (appMode == 2) {
            findViewById(R.id.button_home_add_note).setVisibility(View.GONE);
        } else {
            findViewById(R.id.button_home_add_note).setVisibility(View.VISIBLE);
        }
        // the messages with the partner, once the user shares her data (1) or sees the partner's (2)
        findViewById(R.id.layout_home_partner_messages).setVisibility(appMode == 1 || appMode == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_home_health_challenges).setVisibility(ApplicationPeriodTrackerLite.isLite() ? View.VISIBLE : View.GONE);
    }

    /** What the page shows from the app's data and engines; the articles come by their callback. */
    private void updateHomepage() {
        updateCycleStatus();
        TextView tipTextView = (TextView) findViewById(R.id.textview_home_ttc_tip);
        if (TTCManager.shouldDisplayHomepageTips()) {
            tipTextView.setText(TTCManager.getBubbleText());
            tipTextView.setVisibility(View.VISIBLE);
        } else {
            tipTextView.setVisibility(View.GONE);
        }
        ((BadgeView) findViewById(R.id.badgeview_home_partner_messages)).updateBadgeNumber(PartnerWebServiceEngine.getInstance().getBadgeNumber());
        ((BadgeView) findViewById(R.id.badgeview_home_health_challenges)).updateBadgeNumber(UserAccountEngine.getHealthChallengesCount());
    }

    /**
     * ActivitySplash marks a tapped social notification (patrons) or health notification; the
     * other screens finish themselves meanwhile (SuperActivity.onResume) and the social screen
     * opens its page and clears the mark.
     */
    private void openTappedNotification() {
        boolean isHealthNotificationTapped = RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped();
        // A health notification takes precedence. A social one is opened only for a patron, so
        // when both are tapped the health page opens.
        if (isHealthNotificationTapped || (PatronSubscriptionEngine.isPatronSubscriber() && NotificationsUtils.isSocialNotificationTapped())) {
            Intent intent = new Intent(this, TurboLinksSocialActivity.class);
            intent.putExtra("from_notification", true);
            // social_mode is true only for a social notification without a health one.
            intent.putExtra("social_mode", !isHealthNotificationTapped);
            startActivity(intent);
        }
    }

    /**
     * In pregnancy mode: the week's article and the recent days' articles, a row each that opens
     * the article, and the pregnancy resources.
     */
    private void showPregnancyArticles() {
        boolean isPregnancyMode = PregnancyModeManager.isPregnancyMode();
        findViewById(R.id.button_home_pregnancy_resources).setVisibility(isPregnancyMode ? View.VISIBLE : View.GONE);
        LinearLayout articlesLayout = (LinearLayout) findViewById(R.id.layout_home_pregnancy_articles);
        // The rows are rebuilt from scratch because this runs on every resume and on every
        // completed fetch. Without the clear, rows would be duplicated.
        articlesLayout.removeAllViews();
        if (!isPregnancyMode) {
            return;
        }
        List<Map<String, String>> articles = new ArrayList<Map<String, String>>();
        // The week's article comes first, and only when it is non-empty. The days' articles follow
        // in the manager's order.
        if (!PregnancyModeManager.getInstance().getWeekArticleContent().isEmpty()) {
            articles.add(PregnancyModeManager.getInstance().getWeekArticleContent());
        }
        articles.addAll(PregnancyModeManager.getInstance().getDaysArticlesContent());
        for (final Map<String, String> article : articles) {
            TextView row = new TextView(this);
            row.setText(article.get("title"));
            row.setTextColor(COLOR_ARTICLE);
            row.setTextSize(16);
            // The padding is in pixels and the text size is in sp.
            row.setPadding(0, 24, 0, 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityHome.this, ActivityTopicDetails.class);
                    intent.putExtra("topic_detail", article.get("body"));
                    intent.putExtra("topic_title", article.get("title"));
                    startActivity(intent);
                }
            });
            articlesLayout.addView(row);
        }
    }

    @Override
    public void fetchingArticlesComplete(String responseData) {
        // responseData is not used. The rows are rebuilt from what PregnancyModeManager now holds.
        showPregnancyArticles();
    }

    /**
     * On failure the rows already shown stay as they are.
     */
    @Override
    public void fetchingArticlesFailed(String hTTPCallErrMsg) {
    }

    /**
     * Fills the status panel the way the widget is filled: the pregnancy week and day in pregnancy
     * mode, else getWidgetUpdateInfo's count (the cycle day during the period, the days left
     * after it). The cycle day line follows the "cycle day on home page" setting; during the
     * period the count is the cycle day already.
     */
    private void updateCycleStatus() {
        TextView labelTextView = (TextView) findViewById(R.id.textview_home_status_label);
        TextView countTextView = (TextView) findViewById(R.id.textview_home_status_count);
        TextView cycleDayTextView = (TextView) findViewById(R.id.textview_home_cycle_day);

        // The colour and the cycle day line are reset on every call, because updateHomepage runs
        // repeatedly. Without this, the red late colour or an old cycle day would stay after the
        // status changed.
        countTextView.setTextColor(COLOR_DAY_COUNT);
        cycleDayTextView.setVisibility(View.GONE);

        if (PregnancyModeManager.isPregnancyMode()) {
            // 280 days minus the days left to the due date, never below day 0.
            int dayOfPregnancy = 280 - PregnancyModeManager.getDaysToBaby();
            if (dayOfPregnancy < 0) {
                dayOfPregnancy = 0;
            }

            labelTextView.setText(getString(R.string.activity_home_pregnancy));
            // Integer division and remainder split the day into week and day. Day 180 is week 25
            // day 5, and day 283 is week 40 day 3.
            countTextView.setText(getString(R.string.activity_home_pregnancy_week_day, dayOfPregnancy / 7, dayOfPregnancy % 7));
            countTextView.setVisibility(View.VISIBLE);
        } else if (Periods.getLastPeriodStart() == null) {
            labelTextView.setText(getString(R.string.activity_home_no_period));
            countTextView.setVisibility(View.GONE);
        } else {
            Map<String, Object> statusInfo = ApplicationPeriodTrackerLite.getWidgetUpdateInfo();
            // The map must hold day_count and is_period_status. A missing key makes toString throw
            // NullPointerException, and a non-integer day_count throws NumberFormatException.
            int dayCount = Integer.valueOf(statusInfo.get("day_count").toString());
            // Any text other than "true", ignoring case, counts as not a period status.
            boolean isPeriodStatus = Boolean.valueOf(statusInfo.get("is_period_status").toString());

            if (isPeriodStatus) {
                labelTextView.setText(getString(R.string.activity_home_period_day));
            } else if (dayCount < 0) {
                // the days left turn negative once the period is late
                labelTextView.setText(getString(R.string.activity_home_days_late));
                countTextView.setTextColor(COLOR_DAY_COUNT_LATE);
                // The count is shown as a positive number in red. For example, -3 days left shows
                // "3" under the days late label.
                dayCount = -dayCount;
            } else {
                labelTextView.setText(getString(R.string.activity_home_days_left));
            }
            countTextView.setText(String.valueOf(dayCount));
            countTextView.setVisibility(View.VISIBLE);

            int cycleDay = PeriodUtils.getCycleDayNumber();
            // The extra line appears only outside the period and for a positive cycle day, because
            // during the period the count already is the cycle day.
            if (!isPeriodStatus && cycleDay > 0 && ApplicationPeriodTrackerLite.getShowDayCycleHomePage()) {
                cycleDayTextView.setText(getString(R.string.activity_home_cycle_day, cycleDay));
                cycleDayTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    //	***************************************************************************************//
    //		Custom home-page ads
    //	***************************************************************************************//

    private void loadCustomHomePageAds() {
        // Patrons and non-Lite users never request the ads.
        if (ApplicationPeriodTrackerLite.isLite() && !PatronSubscriptionEngine.isPatronSubscriber()) {
            // The callback is set before the request, so the loaded ads reach this page.
            CHAEngine.getInstance().setCallback(this);
            CHAEngine.getInstance().loadCustomHomePageAds(this);
        }
    }

    private void hideCustomHomePageAds() {
        findViewById(R.id.bubble_home_custom_ad).setVisibility(View.GONE);
        // Clearing it makes onCustomClick ignore any later click on the hidden bubble.
        bubbleAd = null;
        removeInterstitial();
    }

    private String adText(NativeCustomTemplateAd ad, String assetName) {
        CharSequence text = ad.getText(assetName);
        return text != null ? text.toString() : null;
    }

    /**
     * Shows the bubble in the ad's colours, or in its clicked colours once the ad was clicked.
     * A tap counts as the ad's click and opens its page.
     */
    @Override
    public void onCustomTemplateAdLoaded(final NativeCustomTemplateAd ad) {
        bubbleAd = ad;
        final String adId = adText(ad, "ad_id");
        final CHABubbleRelativeLayout bubble = (CHABubbleRelativeLayout) findViewById(R.id.bubble_home_custom_ad);
        // text_size and corner_radius must be numeric text. A missing asset makes Float.parseFloat
        // throw NullPointerException, and a non-number throws NumberFormatException.
        bubble.setParameters(adText(ad, "message"), adText(ad, "text_color"), Float.parseFloat(adText(ad, "text_size")),
                Float.parseFloat(adText(ad, "corner_radius")), adText(ad, "background_color"));
        // The clicked look is kept per ad_id, so an ad clicked earlier shows it again when
        // reloaded.
        if (CHAEngine.getInstance().isAdClicked(adId)) {
            bubble.setClickStateLook(adText(ad, "clicked_text_color"), adText(ad, "clicked_background_color"));
        }
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad is marked clicked before the click is reported, so a reload right after
                // shows the clicked look.
                CHAEngine.getInstance().setAdAsClicked(adId);
                bubble.setClickStateLook(adText(ad, "clicked_text_color"), adText(ad, "clicked_background_color"));
                CHAEngine.getInstance().performBubbleAdClick("message");
            }
        });
        bubble.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCustomClick() {
        // bubbleAd is null once the ads are hidden, so a click that arrives after that opens
        // nothing.
        if (bubbleAd != null) {
            Intent intent = new Intent(this, ActivityCustomHomeAd.class);
            intent.putExtra("ad_url", adText(bubbleAd, "ad_url"));
            intent.putExtra("ad_sponsor_url", adText(bubbleAd, "ad_sponsor_url"));
            startActivity(intent);
        }
    }

    /**
     * An interstitial the user has dismissed once is not shown again.
     */
    @Override
    public void onCustomTemplateInterstitialAdLoaded(NativeCustomTemplateAd ad) {
        // Only one interstitial is shown at a time, so an ad that loads while one is up is
        // dropped. An ad whose ad_id was marked viewed is skipped as well.
        if (interstitialFragment != null || CHAEngine.getInstance().isInterstitialAdViewed(adText(ad, "ad_id"))) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("url_string", adText(ad, "ad_url"));
        args.putString("mask_color", adText(ad, "mask_color"));
        interstitialFragment = new InterstitialFragment();
        interstitialFragment.setArguments(args);
        interstitialFragment.setCallback(this);
        // commitAllowingStateLoss is used because the load callback can arrive after
        // onSaveInstanceState, where commit() would throw IllegalStateException. The cost is that
        // such a fragment is not restored if the page is recreated.
        getSupportFragmentManager().beginTransaction().add(R.id.layout_home_interstitial, interstitialFragment).commitAllowingStateLoss();
    }

    private void removeInterstitial() {
        // The container is hidden even when no fragment exists, because hideCustomHomePageAds
        // calls this unconditionally.
        findViewById(R.id.layout_home_interstitial).setVisibility(View.GONE);
        if (interstitialFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(interstitialFragment).commitAllowingStateLoss();
            // Clearing the field lets a later interstitial be added, since
            // onCustomTemplateInterstitialAdLoaded returns while it is set.
            interstitialFragment = null;
        }
    }

    @Override
    public void onAdDismiss() {
        // The ad is marked viewed before it is removed, so the next load of the same ad is skipped
        // by onCustomTemplateInterstitialAdLoaded.
        CHAEngine.getInstance().setInterstitialAdViewed();
        removeInterstitial();
    }

    @Override
    public void onAdRemove(String urlString) {
        Intent intent = new Intent(this, JoinPatronActivity.class);
        // Without a URL from the page, the general join URL for the home page is used.
        intent.putExtra("join_patron_url", urlString != null ? urlString : PatronSubscriptionEngine.getJoinPatronURL("home_page"));
        startActivity(intent);
    }

    @Override
    public void onChallengesVisit() {
        Intent intent = new Intent(this, TurboLinksSocialActivity.class);
        // The challenges are opened as a health page and not from a notification.
        intent.putExtra("from_notification", false);
        intent.putExtra("social_mode", false);
        startActivity(intent);
    }

    @Override
    public void onFullscreenVisit(String urlString) {
        Intent intent = new Intent(this, FullscreenTurbolinksActivity.class);
        intent.putExtra("intentUrl", urlString);
        startActivity(intent);
    }

    /** The page is shown once it has loaded. */
    @Override
    public void onAdLoadingComplete() {
        findViewById(R.id.layout_home_interstitial).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdLoadingError() {
        // A page that failed to load is removed without being marked viewed, so the same ad can be
        // shown on a later load.
        removeInterstitial();
    }

    @Override
    public void onFragmentResumed(InterstitialFragment fragment) {
    }
}
