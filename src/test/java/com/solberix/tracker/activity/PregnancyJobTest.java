package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.ttc.activity.ActivityTopicDetails;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.PeriodUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.UUID;

import static com.solberix.tracker.activity.Screens.follow;
import static com.solberix.tracker.activity.Screens.tap;
import static com.solberix.tracker.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pregnancy mode: turned on under Settings with the due date 280 days after the last period,
 * moved, ended as delivered, miscarried or not pregnant; the period log around it; the dates the
 * code refuses; and the articles and FAQs from the server, shown on home.
 */
@RunWith(RobolectricTestRunner.class)
public class PregnancyJobTest extends OnReplacementServer {

    /**
     * Returns today shifted by the given days as yyyymmdd; Calendar.add carries over month and
     * year ends, so -70 can land in an earlier year.
     */
    private static int daysFromToday(int days) {
        Calendar calendar = CommonUtils.getTodayCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return CalendarViewUtils.getYyyymmddFromCalendar(calendar);
    }

    /**
     * In these tests type 0 is a period start and type 3 a pregnancy: the earlier birth is logged
     * as 3, and the delivered and moved dates are checked with those types.
     */
    private static void logPeriod(int type, int yyyymmdd) {
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, type, 0, yyyymmdd));
    }

    /**
     * Work the screens post to the main looper, such as showing a dialog or running a click
     * listener, happens only when the looper is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the date in the date picker the screen has just opened and taps Save. */
    private static void pick(int yyyymmdd) {
        // The tap posts the picker; without idling first, getLatestDialog would return an older
        // dialog or none.
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
        // DatePicker months are 0-based like Calendar.MONTH, so the value passes straight through.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the screen act on the chosen date, for example by showing a refusal alert, before
        // the caller asserts.
        idle();
    }

    /**
     * Reads the latest alert ever shown, which may be from an earlier step, so call it right after
     * the step that should show one.
     */
    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Settings → Pregnancy mode, kept as a controller so the screen can be left and come back to. */
    private static ActivityController<ActivityPregnancyMode> openPregnancyMode() {
        // Settings must itself start the pregnancy screen; the screen is then built from that same
        // intent.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        tap(settings, R.string.activity_settings_pregnancy);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityPregnancyMode.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityPregnancyMode.class, next).setup();
    }

    private static ActivityPregnancyMode turnOn() {
        ActivityPregnancyMode mode = openPregnancyMode().get();
        mode.findViewById(R.id.toggle_temp).performClick();
        return mode;
    }

    /** The rows of the period log as it draws them: "date | cycle". */
    private static String rows(ActivityPeriodLog log) {
        ListView list = (ListView) log.findViewById(R.id.listview_period_log);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.textview_date)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.textview_cycle)).getText()).append("\n");
        }
        return rows.toString();
    }

    private static View row(ActivityPeriodLog log, int position) {
        ListView list = (ListView) log.findViewById(R.id.listview_period_log);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void turnedOnTheDueDateFollowsTheLastPeriodAndDeliveredTheLogShowsThePregnancyUntilTheNextPeriod() {
        int lastPeriod = daysFromToday(-70);
        logPeriod(0, lastPeriod);
        ActivityController<ActivityPregnancyMode> controller = openPregnancyMode();
        ActivityPregnancyMode mode = controller.get();
        assertEquals(View.GONE, mode.findViewById(R.id.layout_estimated_delivery).getVisibility());

        mode.findViewById(R.id.toggle_temp).performClick();
        assertTrue(PregnancyModeManager.isPregnancyMode());
        // The due date is 280 days after the last period: -70 + 280 = 210 days from today.
        assertEquals(daysFromToday(210), PregnancyModeManager.getEstimatedBabyDate());
        assertEquals(CalendarViewUtils.getDateString(daysFromToday(210), true), text(mode, R.id.textview_estimated_deliverydate));

        // the doctor gives another due date
        mode.findViewById(R.id.layout_estimated_delivery).performClick();
        pick(daysFromToday(200));
        assertEquals(CalendarViewUtils.getDateString(daysFromToday(200), true), text(mode, R.id.textview_estimated_deliverydate));
        // The open pregnancy is stored on its due date, so moving the due date moves the record.
        assertEquals(daysFromToday(200), ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().getYyyymmdd());

        // the baby came early: switch off, Delivered, its date and details
        mode.findViewById(R.id.toggle_temp).performClick();
        ActivityPregnancyDone done = follow(mode);
        // The pregnancy screen is paused while the end screens are in front; resume() at the end
        // checks that it redraws the switch.
        controller.pause();
        tap(done, R.string.activity_pregnancy_done_delivered);
        // Peek keeps the intent in the queue for follow() to take; receiveResult needs it, because
        // Robolectric does not pass results back by itself.
        Intent toDelivered = shadowOf(done).peekNextStartedActivity();
        ActivityPregnancyDelivered delivered = follow(done);
        // Save stays disabled until a delivery date is chosen.
        assertFalse(delivered.findViewById(R.id.button_pregnancy_delivered_save).isEnabled());
        delivered.findViewById(R.id.layout_delivered_date).performClick();
        int birthday = daysFromToday(-2);
        pick(birthday);
        ((EditText) delivered.findViewById(R.id.edittext_baby_name)).setText("Ada");
        delivered.findViewById(R.id.radioButton_girl).performClick();
        ((EditText) delivered.findViewById(R.id.edittext_baby_height)).setText("20");
        delivered.findViewById(R.id.button_pregnancy_delivered_save).performClick();
        assertTrue(delivered.isFinishing());
        // The done screen finishes only when it gets the delivered screen's result.
        shadowOf(done).receiveResult(toDelivered, shadowOf(delivered).getResultCode(), null);
        assertTrue(done.isFinishing());
        controller.resume();

        assertFalse(PregnancyModeManager.isPregnancyMode());
        assertFalse(((Switch) mode.findViewById(R.id.toggle_temp)).isChecked());
        assertEquals(birthday, ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().getYyyymmdd());
        PregnancyInfo baby = Ptnotes2.getNotesForDay(birthday).getPregnancyInfo();
        assertEquals("Ada", baby.getBabyName());
        // 1 is the girl radio button; delivery status 0 means delivered, and 1 means miscarried.
        assertEquals(1, baby.getBabyGender());
        assertEquals(0, baby.getDeliveryStatus());
        assertTrue(baby.getBabyHeight() > 0);

        // the period log: the pregnancy row, no predictions until the next period, then again
        ActivityPeriodLog log = Robolectric.buildActivity(ActivityPeriodLog.class).setup().get();
        // Rows in order: the "add a period" row, the pregnancy, the last period. No row shows a
        // cycle length.
        assertEquals(log.getString(R.string.add_a_period_text) + " | \n" + log.getString(R.string.pregnant) + " | \n"
                + CalendarViewUtils.getDateString(lastPeriod, true) + " | \n", rows(log));

        // its row opens the editor: the baby's details, changed
        row(log, 1).performClick();
        ActivityEditPregnancy edit = follow(log);
        tap(edit, R.string.activity_edit_pregnancy_info);
        Intent toDetails = shadowOf(edit).peekNextStartedActivity();
        ActivityPregnancyDelivered details = follow(edit);
        assertEquals(CalendarViewUtils.getDateString(birthday, true), text(details, R.id.textview_pregnancy_delivered_date));
        assertEquals("Ada", text(details, R.id.edittext_baby_name));
        ((EditText) details.findViewById(R.id.edittext_baby_name)).setText("Ada Rose");
        details.findViewById(R.id.button_pregnancy_delivered_save).performClick();
        shadowOf(edit).receiveResult(toDetails, shadowOf(details).getResultCode(), null);
        assertTrue(edit.isFinishing());
        assertEquals("Ada Rose", Ptnotes2.getNotesForDay(birthday).getPregnancyInfo().getBabyName());
        assertEquals(1, Ptnotes2.getNotesForDay(birthday).getPregnancyInfo().getBabyGender());

        // The first tap shows the future, which stays empty after a delivery until a period is
        // logged. The second tap goes back.
        log.findViewById(R.id.button_view_future).performClick();
        assertEquals("", rows(log));
        log.findViewById(R.id.button_view_future).performClick();
        // Row 0, "add a period", opens the picker; yesterday is logged as the first period after
        // the birth.
        row(log, 0).performClick();
        pick(daysFromToday(-1));
        log.findViewById(R.id.button_view_future).performClick();
        // With a period after the birth, predictions return: ten rows, the first being the period
        // projected after yesterday.
        assertEquals(10, ((ListView) log.findViewById(R.id.listview_period_log)).getAdapter().getCount());
        Calendar next = PeriodUtils.getProjectedPeriodDateAfterPeriod(daysFromToday(-1));
        assertTrue(rows(log).startsWith(CalendarViewUtils.getDateString(next, true) + " | "));
    }

    @Test
    public void theDatesTheCodeRefuses() {
        int earlierBirth = daysFromToday(-800);
        // A pregnancy 800 days ago, so its date counts as taken.
        logPeriod(3, earlierBirth);
        // the last period 290 days ago: the due date was ten days ago
        logPeriod(0, daysFromToday(-290));
        ActivityPregnancyMode mode = turnOn();
        int due = daysFromToday(-10);
        assertEquals(due, PregnancyModeManager.getEstimatedBabyDate());

        // the due date can't be moved onto another pregnancy's date
        mode.findViewById(R.id.layout_estimated_delivery).performClick();
        pick(earlierBirth);
        assertEquals(mode.getString(R.string.activity_home_text_date_already_logged), alert());
        // A refused due date leaves the stored one unchanged.
        assertEquals(due, PregnancyModeManager.getEstimatedBabyDate());

        // while pregnant a period from today on is not logged; OK leads to the pregnancy screen
        ActivityPeriodLog log = Robolectric.buildActivity(ActivityPeriodLog.class).setup().get();
        row(log, 0).performClick();
        pick(daysFromToday(1));
        assertEquals(log.getString(R.string.pregnancy_over_message), alert());
        // The refused period is not stored.
        assertFalse(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(daysFromToday(1), 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK on the alert opens the pregnancy screen so the pregnancy can be ended.
        assertEquals(ActivityPregnancyMode.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());

        // a delivery date more than 30 days ahead, or on another pregnancy's date, is not taken;
        // the due date itself is
        mode.findViewById(R.id.toggle_temp).performClick();
        ActivityPregnancyDone done = follow(mode);
        tap(done, R.string.activity_pregnancy_done_delivered);
        ActivityPregnancyDelivered delivered = follow(done);
        delivered.findViewById(R.id.layout_delivered_date).performClick();
        pick(daysFromToday(31));
        assertEquals(delivered.getString(R.string.too_far_from_future_period_alert), alert());
        delivered.findViewById(R.id.layout_delivered_date).performClick();
        pick(earlierBirth);
        assertEquals(delivered.getString(R.string.activity_home_text_date_already_logged), alert());
        // After both refusals no delivery date has been taken, so Save stays disabled.
        assertFalse(delivered.findViewById(R.id.button_pregnancy_delivered_save).isEnabled());
        delivered.findViewById(R.id.layout_delivered_date).performClick();
        // The due date, ten days past and already holding this pregnancy's record, is accepted.
        pick(due);
        delivered.findViewById(R.id.button_pregnancy_delivered_save).performClick();
        assertFalse(PregnancyModeManager.isPregnancyMode());

        // with no period since, turning it on again would give the same due date: refused
        ActivityPregnancyMode again = turnOn();
        // The last period is still 290 days back, so the due date would again be -10, the day just
        // saved as delivered.
        assertEquals(again.getString(R.string.activity_home_text_date_already_logged), alert());
        assertFalse(((Switch) again.findViewById(R.id.toggle_temp)).isChecked());
        assertFalse(PregnancyModeManager.isPregnancyMode());
    }

    @Test
    public void theDueDateMovedTwiceOnTheSameScreenIsSavedBothTimes() {
        logPeriod(0, daysFromToday(-70));
        ActivityPregnancyMode mode = turnOn();
        mode.findViewById(R.id.layout_estimated_delivery).performClick();
        pick(daysFromToday(200));
        mode.findViewById(R.id.layout_estimated_delivery).performClick();
        pick(daysFromToday(205));
        assertEquals(daysFromToday(205), PregnancyModeManager.getEstimatedBabyDate());
        // The first move leaves no pregnancy record behind; the record moves and is not copied.
        assertFalse(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(daysFromToday(200), 3));
    }

    @Test
    public void theDeliveryDateChosenBackToTheDueDateIsSavedOnTheDueDate() {
        // -270 + 280 puts the due date ten days ahead.
        logPeriod(0, daysFromToday(-270));
        ActivityPregnancyMode mode = turnOn();
        int due = PregnancyModeManager.getEstimatedBabyDate();
        mode.findViewById(R.id.toggle_temp).performClick();
        ActivityPregnancyDone done = follow(mode);
        tap(done, R.string.activity_pregnancy_done_delivered);
        ActivityPregnancyDelivered delivered = follow(done);
        delivered.findViewById(R.id.layout_delivered_date).performClick();
        pick(daysFromToday(-2));
        delivered.findViewById(R.id.layout_delivered_date).performClick();
        // The second pick replaces the first, and the due date is not refused as already taken
        // even though this pregnancy's record is on it.
        pick(due);
        assertEquals(CalendarViewUtils.getDateString(due, true), text(delivered, R.id.textview_pregnancy_delivered_date));
        ((EditText) delivered.findViewById(R.id.edittext_baby_name)).setText("Ada");
        delivered.findViewById(R.id.button_pregnancy_delivered_save).performClick();
        assertEquals(due, ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().getYyyymmdd());
        assertEquals("Ada", Ptnotes2.getNotesForDay(due).getPregnancyInfo().getBabyName());
    }

    @Test
    public void endedAsMiscarriedTheLogEditsOrDeletesItAndNotPregnantLeavesNoRecord() {
        logPeriod(0, daysFromToday(-70));
        ActivityPregnancyMode mode = turnOn();
        mode.findViewById(R.id.toggle_temp).performClick();
        ActivityPregnancyDone done = follow(mode);
        tap(done, R.string.activity_pregnancy_done_miscarried);
        int ended = daysFromToday(-1);
        // Miscarried opens the date picker straight from the done screen, with no details screen.
        pick(ended);
        assertTrue(done.isFinishing());
        assertFalse(PregnancyModeManager.isPregnancyMode());
        assertEquals(1, Ptnotes2.getNotesForDay(ended).getPregnancyInfo().getDeliveryStatus());

        // its row in the log opens the editor, with no delivery information to edit
        ActivityPeriodLog log = Robolectric.buildActivity(ActivityPeriodLog.class).setup().get();
        row(log, 1).performClick();
        ActivityEditPregnancy edit = follow(log);
        // A miscarriage has no baby details, so the info row is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.layout_pregnancy_info_row).getVisibility());
        tap(edit, R.string.activity_edit_pregnancy_delete);
        assertEquals(edit.getString(R.string.pregnancy_delete_message), alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertNull(ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy());
        // Deleting removes both the pregnancy record and that day's note.
        assertNull(Ptnotes2.getNotesForDay(ended));

        // on again, then "not pregnant": the pregnancy is gone as if never logged
        mode = turnOn();
        // With the miscarriage deleted its date no longer blocks, so the due date is again 210
        // days ahead.
        assertEquals(daysFromToday(210), PregnancyModeManager.getEstimatedBabyDate());
        mode.findViewById(R.id.toggle_temp).performClick();
        done = follow(mode);
        tap(done, R.string.activity_pregnancy_done_not_pregnant);
        assertTrue(done.isFinishing());
        assertFalse(PregnancyModeManager.isPregnancyMode());
        assertNull(ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy());
    }

    private static void publish(String kind, String form) throws Exception {
        // Element 0 of the reply is the HTTP status; 201 means the server stored the item.
        assertEquals("201", http("POST", "cms/" + kind, form)[0]);
    }

    @Test
    public void homeShowsTheArticlesOfTheWeekAndDaysFromTheServerAndOpensTheFaqs() throws Exception {
        // A random id in each title keeps the lookups from matching items other tests published on
        // the same server.
        String id = UUID.randomUUID().toString();
        // The last period was 70 days ago, so the pregnancy is at day 70, week 10 (70 / 7).
        publish("pregnancy_week_article", "week=10&title=Week+" + id + "&body=Ten+weeks&medium_url=%2Fweek10.png");
        publish("pregnancy_day_article", "day=70&title=Day+" + id + "&body=Seventy+days&section=baby&subtitle=Size");
        // The body is URL-encoded; it must reach the FAQ screen unchanged as "<p>Answer</p>".
        publish("pregnancy_faq", "title=Faq+" + id + "&body=%3Cp%3EAnswer%3C%2Fp%3E");
        logPeriod(0, daysFromToday(-70));

        // turning pregnancy mode on fetches the articles of its week and recent days, which home shows
        ActivityPregnancyMode mode = turnOn();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // The articles arrive asynchronously, so home is polled until both titles show.
        waitFor(() -> Screens.findByText(home.getWindow().getDecorView(), "Week " + id) != null
                && Screens.findByText(home.getWindow().getDecorView(), "Day " + id) != null);
        // The article's medium_url is kept as its "photo".
        assertEquals("/week10.png", PregnancyModeManager.getInstance().getWeekArticleContent().get("photo"));
        tap(home, "Day " + id);
        ActivityTopicDetails article = follow(home);
        assertEquals("Day " + id, text(article, R.id.textview_titlebar_topic));
        assertEquals("Seventy days", article.getIntent().getStringExtra("topic_detail"));

        // a due date with nothing published for its week and days clears them
        mode.findViewById(R.id.layout_estimated_delivery).performClick();
        // 279 - 280 = -1: the pregnancy is now only a day old, and nothing is published for those
        // days or that week.
        pick(daysFromToday(279));
        LinearLayout articles = (LinearLayout) home.findViewById(R.id.layout_home_pregnancy_articles);
        waitFor(() -> articles.getChildCount() == 0);

        // the FAQs list, and a FAQ opened
        tap(home, R.string.activity_home_pregnancy_resources);
        ActivityPregnancyResources resources = follow(home);
        ListView list = (ListView) resources.findViewById(R.id.listview_pregnancy_resources);
        // The FAQ list fills asynchronously; the loading view must be hidden once it has rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, resources.findViewById(R.id.include_loading).getVisibility());
        int position = 0;
        // This test's FAQ may be anywhere among the FAQs on the server; the loop itself has no end
        // check.
        while (!("Faq " + id).equals(((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textview_date)).getText().toString())) {
            position++;
        }
        list.getAdapter().getView(position, null, list).performClick();
        ActivityTopicDetails faq = follow(resources);
        assertEquals("Faq " + id, text(faq, R.id.textview_titlebar_topic));
        assertEquals("<p>Answer</p>", faq.getIntent().getStringExtra("topic_detail"));
    }
}
