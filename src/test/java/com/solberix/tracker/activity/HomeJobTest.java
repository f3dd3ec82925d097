package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.partner.ActivityPartnerMessageRoom;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.RemoteNotificationUtil;

import com.basecamp.turbolinks.TurbolinksSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page: today's cycle status as the app computes it on a new install's settings (cycle
 * 28 days, period 4 days), the TTC tip, its entries, a tapped notification and leaving the app.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    @Before
    public void aNewInstall() throws Exception {
        // Clears the application's static database holder and home-page flag so each test starts
        // from a new install rather than the previous test's periods.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        ApplicationPeriodTrackerLite.setIsHomePageCreated(false);
    }

    /**
     * Returns a date as a yyyymmdd int: -9 gives the date nine days before today.
     */
    private static int daysFromToday(int days) {
        Calendar calendar = CommonUtils.getTodayCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return CalendarViewUtils.getYyyymmddFromCalendar(calendar);
    }

    private static void log(int type, int yyyymmdd) {
        // Type 0 is used for a period start in these tests and type 3 for the pregnancy due date.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, type, 0, yyyymmdd));
    }

    private static String text(ActivityHome home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static int visibility(ActivityHome home, int id) {
        return home.findViewById(id).getVisibility();
    }

    @Test
    public void withOnePeriodLoggedHomeShowsTheDaysLeftAndOpensItsEntries() {
        log(0, daysFromToday(-9));
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();

        assertEquals(home.getString(R.string.activity_home_days_left), text(home, R.id.textview_home_status_label));
        // A period started 9 days ago puts today on cycle day 10, and a 28-day cycle leaves 28 - 9
        // = 19 days.
        assertEquals("19", text(home, R.id.textview_home_status_count));
        assertEquals(home.getString(R.string.activity_home_cycle_day, 10), text(home, R.id.textview_home_cycle_day));

        home.findViewById(R.id.button_home_add_note).performClick();
        Intent addNote = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityAddNote.class.getName(), addNote.getComponent().getClassName());
        assertEquals(CommonUtils.getTodayYyyyMmDd(), addNote.getIntExtra("yyyymmdd", 0));
        assertFalse(addNote.getBooleanExtra("inperiod", true));

        int[] buttons = {R.id.button_home_calendar, R.id.button_home_period_log, R.id.button_home_period_summary, R.id.button_home_settings};
        Class<?>[] screens = {ActivityCalendar.class, ActivityPeriodLog.class, ActivityPeriodSummary.class, ActivitySettings.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aLatePeriodCountsTheDaysLateAndAPeriodLoggedElsewhereUpdatesTheWaitingHome() {
        log(0, daysFromToday(-30));
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
        ActivityHome home = controller.get();

        assertEquals(home.getString(R.string.activity_home_days_late), text(home, R.id.textview_home_status_label));
        // A period started 30 days ago was due after 28, so it is 30 - 28 = 2 days late.
        assertEquals("2", text(home, R.id.textview_home_status_count));
        assertEquals(0xFFA3010D, ((TextView) home.findViewById(R.id.textview_home_status_count)).getCurrentTextColor());

        // Another screen is in front when the new period is logged (DataChangeManager's UpdateCDHomepage).
        controller.pause().stop();
        log(0, daysFromToday(-2));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(home.getString(R.string.activity_home_period_day), text(home, R.id.textview_home_status_label));
        // A period that started 2 days ago makes today day 3, counting the start day as 1.
        assertEquals("3", text(home, R.id.textview_home_status_count));
        assertEquals(0xFF3D0E00, ((TextView) home.findViewById(R.id.textview_home_status_count)).getCurrentTextColor());
        // during the period the count is the cycle day already
        assertEquals(View.GONE, visibility(home, R.id.textview_home_cycle_day));
    }

    @Test
    public void theCycleDayFollowsTheHomePageSettingAndPregnancyShowsTheWeekAndDay() {
        log(0, daysFromToday(-9));
        ApplicationPeriodTrackerLite.setShowDayCycleHomePage(false);
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
        ActivityHome home = controller.get();
        assertEquals("19", text(home, R.id.textview_home_status_count));
        assertEquals(View.GONE, visibility(home, R.id.textview_home_cycle_day));

        // pregnancy mode, due in 100 days, set on another screen
        controller.pause();
        PregnancyModeManager.setPregnancyMode(true);
        log(3, daysFromToday(100));
        controller.resume();

        // Counts against a 280-day pregnancy: 100 days to the due date gives day 180, shown as
        // week 25, day 5.
        int dayOfPregnancy = 280 - PregnancyModeManager.getDaysToBaby();
        assertEquals(home.getString(R.string.activity_home_pregnancy), text(home, R.id.textview_home_status_label));
        assertEquals(home.getString(R.string.activity_home_pregnancy_week_day, dayOfPregnancy / 7, dayOfPregnancy % 7),
                text(home, R.id.textview_home_status_count));
    }

    @Test
    public void withNoPeriodHomeSaysSoAndInCompanionModeItOffersNoDayEntry() {
        ApplicationPeriodTrackerLite.setAppMode(ApplicationPeriodTrackerLite.COMPANION_APP_MODE);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();

        assertEquals(home.getString(R.string.activity_home_no_period), text(home, R.id.textview_home_status_label));
        assertEquals(View.GONE, visibility(home, R.id.textview_home_status_count));
        assertEquals(View.GONE, visibility(home, R.id.button_home_add_note));

        // The button is gone, so the handler is called directly; it starts nothing in companion
        // mode.
        home.addNoteClick(null);
        assertNull(shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.button_home_calendar).performClick();
        assertEquals(ActivityCalendar.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inTtcModeTheTipShowsAndHidesWithItsSwitch() {
        log(0, daysFromToday(-9));
        TTCManager.enableTTC();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertEquals(View.VISIBLE, visibility(home, R.id.textview_home_ttc_tip));
        assertEquals(TTCManager.getBubbleText(), text(home, R.id.textview_home_ttc_tip));

        // Settings, TTC: "Tips on the home page" off while home waits underneath
        ActivitySettingsTTC settings = Robolectric.buildActivity(ActivitySettingsTTC.class).setup().get();
        ((Switch) settings.findViewById(R.id.switch_homepage_tips)).setChecked(false);
        // The switch change reaches home through the main looper, which is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, visibility(home, R.id.textview_home_ttc_tip));
    }

    @Test
    public void withAPartnerHomeOpensTheMessageRoomWithTheUnreadCount() throws Exception {
        ApplicationPeriodTrackerLite.setAppMode(1);
        PartnerWebServiceEngine.getInstance().setBadgeNumber(2);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertEquals("2", badge(home, R.id.badgeview_home_partner_messages));

        // a new message while home is shown
        PartnerWebServiceEngine.getInstance().updateBadgeNumber();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", badge(home, R.id.badgeview_home_partner_messages));
        Screens.tap(home, R.string.partner_messages_title);
        assertEquals(ActivityPartnerMessageRoom.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static String badge(ActivityHome home, int id) throws Exception {
        // The badge view keeps its count as a String in a private field, read here by reflection.
        Field number = home.findViewById(id).getClass().getDeclaredField("badgeNumber");
        number.setAccessible(true);
        return (String) number.get(home.findViewById(id));
    }

    @Test
    public void aTappedHealthNotificationEndsOnItsChallengePage() {
        // Skips the first-start flow so the splash screen routes the notification.
        ApplicationPeriodTrackerLite.setFirstStartFalse();
        // Only created: the splash screen's notification handling has to take effect from onCreate
        // alone.
        Robolectric.buildActivity(ActivitySplash.class, new Intent().putExtra("tag", "HC_DAILY_REMINDER").putExtra("challenge_id", "7")).create();
        // the screens that were open close themselves, home opens the challenge
        assertTrue(Robolectric.buildActivity(ActivitySettings.class).setup().get().isFinishing());
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        Intent challenge = shadowOf(home).getNextStartedActivity();
        assertFalse(challenge.getBooleanExtra("social_mode", true));
        TurboLinksSocialActivity page = Robolectric.buildActivity(TurboLinksSocialActivity.class, challenge).setup().get();
        // The tapped flag is cleared once the challenge page has opened.
        assertFalse(RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped());
        assertEquals(CommonUtils.getWebSocialUrlStringWithMethod("challenge.php") + "?challenge_id=7",
                shadowOf(TurbolinksSession.getDefault(page).getWebView()).getLastLoadedUrl());

        // A later tap on the health challenges also opens the page outside social mode.
        home.findViewById(R.id.layout_home_health_challenges).performClick();
        assertFalse(shadowOf(home).getNextStartedActivity().getBooleanExtra("social_mode", true));
    }

    @Test
    public void backOnHomeLeavesTheAppWithoutAThrow() throws Exception {
        // the screens earlier tests left open are not counted
        Field started = LifecycleHandler.class.getDeclaredField("activityActive");
        started.setAccessible(true);
        // With the count at zero, destroying this home leaves no active screen, so the app counts
        // as gone to the background.
        started.set(null, 0);
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ApplicationPeriodTrackerLite.isFromBackground());
    }
}
