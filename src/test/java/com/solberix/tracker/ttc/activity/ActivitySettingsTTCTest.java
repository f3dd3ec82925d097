package com.solberix.tracker.ttc.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.TTCInfo;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.TTCPatron;
import com.solberix.tracker.ttc.other.TTCOvulationsTriggerListener;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.ttc.other.TTCWebView;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings → TTC: turning the mode on (enrolment with the replacement server, refused in pregnancy mode and for a
 * user not logged in), the methods, the luteal prediction and the alerts (locked for a non-patron).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTTCTest extends OnReplacementServer {

    @Before
    public void aNewLaunch() throws Exception {
        StaticState.clear(LocalBroadcastManager.class, "mInstance");
        StaticState.clear(TTCInfo.class, "instance");
        StaticState.clear(TTCWebView.class, "instance");
        StaticState.clear(TTCOvulationsUpdateManager.class, "instance");
        StaticState.clear(TTCOvulationsTriggerListener.class, "instance");
        // the first screen starts the app's engines, as at a launch
        ApplicationPeriodTrackerLite.applicationGoingToBackground(true);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLoggedInUserTurnsTtcOnAndSetsItsMethodsAndLutealPrediction() throws Exception {
        ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class).setup();
        signUpAndLogIn(newEmail(), "secret1");
        settings.get().findViewById(R.id.trying_to_conceive).performClick();
        ActivityController<ActivitySettingsTTC> ttc = next(settings.get(), ActivitySettingsTTC.class);

        // the first time, the mode is explained; OK enrols with the server
        ((Switch) ttc.get().findViewById(R.id.switch_ttc_mode)).setChecked(true);
        assertEquals(ttc.get().getString(R.string.ttc_first_time_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> TTCInfo.getInstance().hasEnabledTTC());
        assertTrue(TTCManager.isTTCModeEnabled());

        ttc.get().onClickTTCMethod(null);
        ActivityTTCMethod methods = next(ttc.get(), ActivityTTCMethod.class).get();
        methods.onClickFerning(null);
        ActivityTTCMethodDetails ferning = next(methods, ActivityTTCMethodDetails.class).get();
        ((Switch) ferning.findViewById(R.id.switch_method)).setChecked(true);
        ferning.homeClick(null);

        ttc.get().onClickPredict(null);
        ActivityPredictPeriodWithLuteal predict = next(ttc.get(), ActivityPredictPeriodWithLuteal.class).get();
        assertEquals(predict.getString(R.string.ttc_predict_period_desc_eng), text(predict, R.id.textview_ttc_predict_description));
        ((Switch) predict.findViewById(R.id.switch_ttc_predict)).setChecked(true);
        predict.homeClick(null);
        assertTrue(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal());

        ttc.pause().resume();
        assertEquals("BBT, OPK, Cervix, FERN", text(ttc.get(), R.id.textview_ttc_method_value));
        assertEquals("On", text(ttc.get(), R.id.textview_ttc_predict_value));
        ttc.get().homeClick(null);
        assertTrue(ttc.get().isFinishing());
        settings.pause().resume();
        assertEquals("On", text(settings.get(), R.id.textview_ttc_value));
    }

    @Test
    public void ttcTurnedOnTheFirstTimeAndOffAgainIsOffOnLeaving() throws Exception {
        ActivitySettingsTTC ttc = Robolectric.buildActivity(ActivitySettingsTTC.class).setup().get();
        signUpAndLogIn(newEmail(), "secret1");
        Switch mode = (Switch) ttc.findViewById(R.id.switch_ttc_mode);
        mode.setChecked(true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> TTCInfo.getInstance().hasEnabledTTC());
        mode.setChecked(false);
        ttc.homeClick(null);
        assertFalse(TTCManager.isTTCModeEnabled());
    }

    @Test
    public void ttcStaysOffInPregnancyModeAndForAUserNotLoggedIn() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.trying_to_conceive).performClick();
        ActivitySettingsTTC ttc = next(settings, ActivitySettingsTTC.class).get();
        Switch mode = (Switch) ttc.findViewById(R.id.switch_ttc_mode);

        PregnancyModeManager.setPregnancyMode(true);
        mode.setChecked(true);
        assertEquals(ttc.getString(R.string.pregnancy_ttc_mode_conflict_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(mode.isChecked());

        PregnancyModeManager.setPregnancyMode(false);
        mode.setChecked(true);
        assertFalse(mode.isChecked());
        assertEquals(ttc.getString(R.string.ttc_turn_on_not_signed_up_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(ttc).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLogIn.class.getName(), login.getComponent().getClassName());

        ttc.homeClick(null);
        assertFalse(TTCManager.isTTCModeEnabled());
        assertFalse(TTCInfo.getInstance().hasEnabledTTC());
    }

    @Test
    public void alertsAreLockedForANonPatronAndSetByAPatron() throws Exception {
        Calendar lastPeriod = CommonUtils.getTodayCalendar();
        lastPeriod.add(Calendar.DAY_OF_MONTH, -2);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, CalendarViewUtils.getYyyymmddFromCalendar(lastPeriod)));
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        signUpAndLogIn(newEmail(), "secret1");
        settings.findViewById(R.id.trying_to_conceive).performClick();
        ActivitySettingsTTC ttc = next(settings, ActivitySettingsTTC.class).get();
        ttc.onClickTTCNotifications(null);
        ActivityController<ActivityTTCNotifications> alerts = next(ttc, ActivityTTCNotifications.class);

        // one row a method turned on (BBT, OPK, cervical mucus and observations), each locked, as are the others
        LinearLayout rows = (LinearLayout) ((LinearLayout) alerts.get().findViewById(R.id.layout_for_inflate_static_ttc_alerts)).getChildAt(0);
        View bbtRow = rows.getChildAt(0);
        assertEquals(alerts.get().getString(R.string.ttc_method_alert_title_bbt), text(bbtRow, R.id.textview_notification_name));
        assertEquals(View.VISIBLE, bbtRow.findViewById(R.id.imageView_lock_notification).getVisibility());
        assertEquals(View.VISIBLE, alerts.get().findViewById(R.id.imageView_lock_pregnancy).getVisibility());
        bbtRow.performClick();
        assertEquals(JoinPatronActivity.class.getName(), shadowOf(alerts.get()).getNextStartedActivity().getComponent().getClassName());
        alerts.get().onClickPregnancyAlert(null);
        assertEquals(JoinPatronActivity.class.getName(), shadowOf(alerts.get()).getNextStartedActivity().getComponent().getClassName());

        // a subscription restored while the screen is open unlocks it
        TTCPatron.restoreSubscription();
        rows = (LinearLayout) ((LinearLayout) alerts.get().findViewById(R.id.layout_for_inflate_static_ttc_alerts)).getChildAt(0);
        bbtRow = rows.getChildAt(0);
        assertEquals(View.GONE, bbtRow.findViewById(R.id.imageView_lock_notification).getVisibility());
        assertEquals(View.GONE, alerts.get().findViewById(R.id.imageView_lock_pregnancy).getVisibility());

        bbtRow.performClick();
        ActivityTTCMethodAlertDetails bbtAlert = next(alerts.get(), ActivityTTCMethodAlertDetails.class).get();
        ((Switch) bbtAlert.findViewById(R.id.button_ttc_alert_status)).setChecked(true);
        bbtAlert.homeClick(null);
        // the BBT alert rings daily from cycle day 6, at 7:00
        long first = Long.MAX_VALUE;
        AlarmManager alarmManager = (AlarmManager) ApplicationPeriodTrackerLite.getInstance().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (TTCManager.getTTCMethodAlertText(TTCManager.BB_KEY).equals(fired.getStringExtra("title"))) {
                first = Math.min(first, alarm.triggerAtTime);
            }
        }
        Calendar day6 = (Calendar) lastPeriod.clone();
        day6.add(Calendar.DAY_OF_MONTH, 5);
        day6.set(Calendar.HOUR_OF_DAY, 7);
        day6.set(Calendar.MINUTE, 0);
        day6.set(Calendar.SECOND, 0);
        day6.set(Calendar.MILLISECOND, 0);
        assertEquals(day6.getTimeInMillis(), first);

        alerts.get().onClickPregnancyAlert(null);
        ActivityTTCNonMethodAlertDetails pregnancyAlert = next(alerts.get(), ActivityTTCNonMethodAlertDetails.class).get();
        ((Switch) pregnancyAlert.findViewById(R.id.button_ttc_alert_status)).setChecked(true);
        pregnancyAlert.homeClick(null);

        alerts.pause().resume();
        rows = (LinearLayout) ((LinearLayout) alerts.get().findViewById(R.id.layout_for_inflate_static_ttc_alerts)).getChildAt(0);
        assertEquals("On", text(rows.getChildAt(0), R.id.textview_notification_value));
        assertEquals("On", text(alerts.get(), R.id.textview_pregnancy_test_alert_value));
    }

    @Test
    public void anAlertSetToStartAfterTheAverageCycleOpensOnItsStartDay() {
        // saved when the cycles were longer: from a day past the average cycle, until ovulation
        String bbtAlert = ApplicationPeriodTrackerLite.getInstance().getString(R.string.ttc_method_alert_title_bbt);
        int startIndex = ApplicationPeriodTrackerLite.getAverageCycleLength() + 2;
        ApplicationPeriodTrackerLite.setTTCMethodNotificationSettingsInfo(bbtAlert + "_info", "20240101,7:0:0:0," + startIndex + ",-1");

        Intent intent = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityTTCMethodAlertDetails.class)
                .putExtra("method_type", TTCManager.BB_KEY).putExtra("method_string", bbtAlert);
        ActivityTTCMethodAlertDetails details = Robolectric.buildActivity(ActivityTTCMethodAlertDetails.class, intent).setup().get();
        assertEquals(details.getString(R.string.ttc_alert_cycle_day, startIndex + 1), text(details, R.id.textview_ttc_alert_start_day_value));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
