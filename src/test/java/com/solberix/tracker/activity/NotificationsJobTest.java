package com.solberix.tracker.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.solberix.tracker.AlarmReceiver;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NotificationsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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
 * Notifications: an alert set on its screen schedules the alarm AlarmReceiver gets, firing it
 * posts the alert's text on the app's channel, and turning it off cancels it; then the rules the
 * alarms follow (prediction, picked time, data changes) and the custom alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobTest {

    private Context app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void aNewInstall() throws Exception {
        // Drops the application's cached database utilities so a test does not begin with the
        // previous test's data.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        app = ApplicationPeriodTrackerLite.getInstance();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Logs a period start relative to today; negative days lie in the past.
     */
    private static void logPeriod(int daysFromToday) {
        Calendar calendar = CommonUtils.getTodayCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(
                new Periods(0, 0, 0, CalendarViewUtils.getYyyymmddFromCalendar(calendar)));
    }

    /** That time of that day. */
    private static long at(Calendar day, int hour, int minute) {
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private static long at(int daysFromToday, int hour, int minute) {
        Calendar day = CommonUtils.getTodayCalendar();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return at(day, hour, minute);
    }

    /** The alarms are set from the current minute on, so they fire within its seconds. */
    private static void assertFiresAt(long expected, ScheduledAlarm alarm) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Accepts any time in [expected, expected + 60000 ms), the minute the alarm was set for.
        assertTrue("fires at " + alarm.triggerAtTime + ", not " + expected,
                alarm.triggerAtTime >= expected && alarm.triggerAtTime < expected + 60000);
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    /** Delivers the alarm's broadcast (to AlarmReceiver, through the manifest). */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarms).fireAlarm(alarm);
        // Runs the main looper so the receiver's work, and the notification it posts, is done
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScheduledAlarm alarm(String title) {
        for (ScheduledAlarm alarm : scheduled()) {
            // Alarms are told apart by the "title" extra of their pending intent. If none matches,
            // the test fails.
            if (title.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("title"))) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm " + title);
    }

    private Notification posted(String title) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        // null when no notification with that title was posted.
        return null;
    }

    private static ActivityNotifications openNotifications() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        tap(settings, R.string.activity_settings_notifications);
        return follow(settings);
    }

    private static ActivityAlert openAlert(int label) {
        ActivityNotifications notifications = openNotifications();
        tap(notifications, label);
        return follow(notifications);
    }

    private static void tapDay(ActivityAlert alert, int checkId) {
        ((View) alert.findViewById(checkId).getParent()).performClick();
    }

    @Test
    public void aPeriodAlertIsScheduledFiresItsNotificationAndIsCancelledWhenTurnedOff() {
        logPeriod(-26); // the next period is predicted in two days
        ActivityAlert alert = openAlert(R.string.activity_notifications_period);
        assertEquals(alert.getString(R.string.period_alert_title), text(alert, R.id.textview_text));

        tapDay(alert, R.id.imageview_check_one_day);
        assertEquals(View.VISIBLE, alert.findViewById(R.id.imageview_check_one_day).getVisibility());
        assertEquals("7:00 AM", text(alert, R.id.text_one_day));
        assertEquals(1, scheduled().size());
        ScheduledAlarm alarm = scheduled().get(0);
        // With a 28-day cycle, the period logged 26 days ago predicts the next one in 2 days. One
        // day before that is tomorrow, at the default 7:00 AM.
        assertFiresAt(at(1, 7, 0), alarm);
        // The alarm's pending intent goes to AlarmReceiver, which posts the notification.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        fire(alarm);
        Notification notification = posted("Period Alarm");
        assertNotNull(notification);
        assertEquals("One day left to predicted p-start.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.alerts_notification_channel_id), notification.getChannelId());
        assertEquals(ActivitySplash.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Settings reports notifications as on once any alert is checked.
        assertEquals(app.getString(R.string.on_text), text(settings, R.id.textview_notifications_value));

        // The second tap unchecks the day. Its alarm is cancelled and its saved time becomes
        // empty.
        tapDay(alert, R.id.imageview_check_one_day);
        assertEquals(View.GONE, alert.findViewById(R.id.imageview_check_one_day).getVisibility());
        assertTrue(scheduled().isEmpty());
        assertEquals("", ApplicationPeriodTrackerLite.getAlarmPeriod(1));
    }

    @Test
    public void fertilityAndOvulationAlertsFireOnTheirPredictedDaysWithTheirOwnTexts() {
        // cycle of 28 days: ovulation 14 days before the next period, the fertile window 5 days before it
        logPeriod(-5);
        tapDay(openAlert(R.string.activity_notifications_fertility), R.id.imageview_check_on_day);
        tapDay(openAlert(R.string.activity_notifications_ovulation), R.id.imageview_check_two_day);
        // The next period is 28 - 5 = 23 days on, ovulation 23 - 14 = 9, and the fertile window 9
        // - 5 = 4. So the on-day fertility alarm fires on day 4 and the two-day ovulation alarm on
        // day 7.
        assertFiresAt(at(4, 7, 0), alarm("Fertility Alarm"));
        assertFiresAt(at(7, 7, 0), alarm("Ovulation Alarm"));

        fire(alarm("Fertility Alarm"));
        fire(alarm("Ovulation Alarm"));
        // The on-day text uses the digit 0, while the two-day text spells the number out.
        assertEquals("0 days left to predicted f-window.", posted("Fertility Alarm").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Two days left to predicted o-day.", posted("Ovulation Alarm").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aPickedTimeIsKeptAndTheAlarmFollowsThePredictionUntilNoPeriodIsLeft() {
        logPeriod(-26);
        ActivityAlert alert = openAlert(R.string.activity_notifications_period);
        tapDay(alert, R.id.imageview_check_one_day);
        alert.findViewById(R.id.imageview_image_one_day).performClick();
        // The picker is shown through the main looper, so the looper is idled before the latest
        // dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(12, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("12:15 PM", text(alert, R.id.text_one_day));
        assertEquals(1, scheduled().size());
        assertFiresAt(at(1, 12, 15), scheduled().get(0));
        // noon is stored as "0:15 PM" and shown again as 12:15 PM
        ActivityAlert reopened = openAlert(R.string.activity_notifications_period);
        assertEquals("12:15 PM", text(reopened, R.id.text_one_day));

        // A new period moves the prediction (DataChangeManager refreshes the alarms): the average
        // cycle is now the 26 days logged.
        logPeriod(0);
        assertEquals(1, scheduled().size());
        // With the new 26-day average the next period is 26 days from today. The one-day alert
        // moves to day 25 and keeps the picked 12:15.
        assertFiresAt(at(25, 12, 15), scheduled().get(0));

        // With no period left there is no prediction: the alarm and its saved time are gone.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(Periods.getLastPeriodStart());
        ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(Periods.getLastPeriodStart());
        assertNull(Periods.getLastPeriodStart());
        assertTrue(scheduled().isEmpty());
        assertEquals("", ApplicationPeriodTrackerLite.getAlarmPeriod(1));
        reopened = openAlert(R.string.activity_notifications_period);
        assertEquals(View.GONE, reopened.findViewById(R.id.imageview_check_one_day).getVisibility());
    }

    @Test
    public void aTimePickedWhileTheScreenTurnsIsSetForTheTappedDay() {
        logPeriod(-26);
        ActivityNotifications notifications = openNotifications();
        tap(notifications, R.string.activity_notifications_period);
        ActivityController<ActivityAlert> alert =
                Robolectric.buildActivity(ActivityAlert.class, shadowOf(notifications).getNextStartedActivity()).setup();
        tapDay(alert.get(), R.id.imageview_check_one_day);
        alert.get().findViewById(R.id.imageview_image_one_day).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The screen is rebuilt (turned) with the picker open; the picker comes back with it.
        alert.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, the latest dialog is the picker restored with the rebuilt screen. Its
        // time goes to the one-day row tapped before.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(15, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("3:30 PM", text(alert.get(), R.id.text_one_day));
        assertEquals(1, scheduled().size());
        assertFiresAt(at(1, 15, 30), scheduled().get(0));
    }

    @Test
    public void withNoPredictionAnAlertIsNotScheduledNorKept() {
        // No period is logged, so there is no prediction to set an alarm from.
        ActivityAlert alert = openAlert(R.string.activity_notifications_ovulation);
        tapDay(alert, R.id.imageview_check_on_day);
        assertTrue(scheduled().isEmpty());
        assertEquals("", ApplicationPeriodTrackerLite.getAlarmOvulation(0));

        // A broadcast without the alert's extras posts nothing.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals(0, shadowOf(notifications).size());
    }

    private static ActivityCustomAlert newCustomAlert(ActivityNotifications notifications, String name) {
        tap(notifications, R.string.add_custom_alert_text);
        ActivityCustomAlert custom = follow(notifications);
        ((EditText) custom.findViewById(R.id.edittext_alert_name)).setText(name);
        return custom;
    }

    private static void pickTime(ActivityCustomAlert custom, int row, int hour, int minute) {
        tap(custom, row);
        TimePicker timePicker = (TimePicker) custom.findViewById(R.id.timePicker);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        tap(custom, R.string.screen_button_set);
    }

    @Test
    public void aCustomDailyAlertIsListedRepeatsDailyAndIsDeletedWithItsAlarm() {
        ActivityNotifications list = openNotifications();
        ActivityCustomAlert custom = newCustomAlert(list, "Pill");
        // Daily at hour 0, minute 0, which is shown as 12:00 AM.
        pickTime(custom, R.string.activity_custom_alert_daily, 0, 0);
        assertEquals("12:00 AM", text(custom, R.id.textview_daily_value));
        custom.findViewById(R.id.button_custom_alert_save).performClick();
        assertTrue(custom.isFinishing());

        // midnight has passed today: the first one is tomorrow's
        ScheduledAlarm alarm = alarm("Daily Alarm");
        assertFiresAt(at(1, 0, 0), alarm);
        // Repeats every day after the first firing.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        fire(alarm);
        Notification notification = posted("Daily Alarm");
        assertEquals("Pill", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.alerts_notification_channel_id), notification.getChannelId());

        // Back on the list, the alert opens for editing and can be deleted.
        list = openNotifications();
        tap(list, "Pill");
        ActivityCustomAlert edit = follow(list);
        assertEquals("Pill", text(edit, R.id.edittext_alert_name));
        assertEquals("12:00 AM", text(edit, R.id.textview_daily_value));
        edit.findViewById(R.id.button_delete).performClick();
        // Confirms the delete dialog; the looper then runs so the removal and the cancel happen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scheduled().isEmpty());
        // With its only alert deleted, the stored list reads back as null, not as an empty list.
        assertNull(NotificationsUtils.getCustomAlarmsFromPreferences());
        assertNull(findByText(openNotifications().getWindow().getDecorView(), "Pill"));
    }

    @Test
    public void aCustomAlertNameIsUniqueAndAnEditReplacesItsAlarm() {
        ActivityCustomAlert custom = newCustomAlert(openNotifications(), "Vitamins");
        // Sundays (the first choice) at midnight: the coming Sunday, then every week
        pickTime(custom, R.string.activity_custom_alert_weekly, 0, 0);
        custom.findViewById(R.id.button_custom_alert_save).performClick();
        int today = CommonUtils.getTodayCalendar().get(Calendar.DAY_OF_WEEK);
        // Calendar.SUNDAY is 1 and SATURDAY is 7, so this waits (7 - today) + 1 days. From a
        // Wednesday (4) that is 4 days; from a Sunday it is 7, since today's midnight has passed.
        assertFiresAt(at((Calendar.SATURDAY - today) + 1, 0, 0), alarm("Weekly Alarm"));
        // Repeats every 7 days.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm("Weekly Alarm").interval);

        // The same name again is refused and nothing more is scheduled.
        ActivityCustomAlert twin = newCustomAlert(openNotifications(), "Vitamins");
        pickTime(twin, R.string.activity_custom_alert_daily, 0, 0);
        twin.findViewById(R.id.button_custom_alert_save).performClick();
        // A second alert with a name that is already saved is refused with this message, and its
        // screen stays open.
        assertEquals("Alarm is already present", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(twin.isFinishing());
        // Still only the weekly alarm.
        assertEquals(1, scheduled().size());

        // Edited into a monthly alert on day 1 at midnight, it keeps one entry and one alarm: the
        // 1st of next month.
        ActivityNotifications list = openNotifications();
        tap(list, "Vitamins");
        ActivityCustomAlert edit = follow(list);
        pickTime(edit, R.string.activity_custom_alert_monthly, 0, 0);
        edit.findViewById(R.id.button_custom_alert_save).performClick();
        ArrayList<String> saved = NotificationsUtils.getCustomAlarmsFromPreferences();
        // The edit replaces the saved entry instead of adding another one.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0), saved.get(0).startsWith("Vitamins,") && saved.get(0).endsWith(",2,0,11,0,0"));
        // The weekly alarm is gone once the monthly one is set.
        assertEquals(1, scheduled().size());
        Calendar nextMonth = CommonUtils.getTodayCalendar();
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        // Day 1 at midnight: this month's 1st has passed, so the alarm is set for the 1st of next
        // month.
        assertFiresAt(at(nextMonth, 0, 0), alarm("Monthly Alarm"));
    }

    @Test
    public void aMonthlyAlarmThatFiresSetsItselfForTheNextMonth() {
        // the extras NotificationsUtils.monthlyCustomAlert gives the alarm
        Intent fired = new Intent(app, AlarmReceiver.class);
        fired.putExtra("title", "Monthly Alarm");
        fired.putExtra("text", "Vitamins");
        fired.putExtra("alarmID", 77);
        // The current month marks this firing as this month's. Handling it sets the same alarm for
        // the next month.
        fired.putExtra("month", Calendar.getInstance().get(Calendar.MONTH));
        fired.putExtra("day", 1);
        fired.putExtra("hour", 9);
        fired.putExtra("minute", 0);
        fired.putExtra("ampm", 0);
        fired.putExtra("not_id", 3545);
        // Delivered straight to the receiver, which both posts the alert and sets next month's
        // alarm.
        new AlarmReceiver().onReceive(app, fired);

        Calendar nextMonth = CommonUtils.getTodayCalendar();
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        assertFiresAt(at(nextMonth, 9, 0), alarm("Monthly Alarm"));
        assertEquals("Vitamins", posted("Monthly Alarm").extras.getString(Notification.EXTRA_TEXT));
    }
}
