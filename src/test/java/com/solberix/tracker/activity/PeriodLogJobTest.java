package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.social.activity.ActivityPeriodLogChart;
import com.solberix.tracker.ttc.activity.ActivityPredictPeriodWithLuteal;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The period summary and log: starts added through the date picker, the average cycle and the
 * predicted periods the log lists, edits and deletes; then the settings they rest on (cycle, period
 * and ovulation numbers, ignored cycles, the luteal prediction) and the dates the screens refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodLogJobTest {

    @Before
    public void aNewInstall() throws Exception {
        // The helper is cached in a static field; each test has its own install and database.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
    }

    private static NewDatabaseUtilities db() {
        return ApplicationPeriodTrackerLite.getDatabaseUtilities();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the date in the date picker the screen has just opened and saves it. */
    private static void pickDate(int yyyymmdd) {
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(yyyymmdd / 10000, yyyymmdd / 100 % 100 - 1, yyyymmdd % 100);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Turns the wheel of the number picker the screen has just opened to the given row and saves. */
    private static void pickRow(int index) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker wheel = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        int step = wheel.getHeight() / 3;
        for (int turns = 0; wheel.getValue() != index && turns < 100; turns++) {
            wheel.scrollBy(0, wheel.getValue() < index ? -step : step);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The rows of a period list as they read: date, cycle and note. */
    private static List<String> rows(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add((text(row, R.id.textview_date) + " " + text(row, R.id.textview_cycle) + " " + text(row, R.id.textview_additional_info)).trim());
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listview_period_log);
        return list.getAdapter().getView(position, null, list);
    }

    private static ActivityController<ActivityPeriodLog> openLog() {
        return Robolectric.buildActivity(ActivityPeriodLog.class).setup();
    }

    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void logStarts(int... starts) {
        for (int start : starts) {
            db().insertPeriod(new Periods(0, 0, 0, start));
        }
    }

    private static String firstPrediction() {
        ActivityPeriodLog log = openLog().get();
        log.findViewById(R.id.button_view_future).performClick();
        return rows(log, R.id.listview_period_log).get(0);
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void threeStartsGiveTheAverageAndPredictionsThatFollowAnEditAndADelete() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        home.findViewById(R.id.button_home_period_summary).performClick();
        ActivityPeriodSummary summary = Screens.follow(home);
        for (int start : new int[]{20240101, 20240129, 20240226}) {
            row(summary, 0).performClick(); // "Add a period"
            pickDate(start);
        }
        assertEquals("28 days", Screens.text(summary, R.id.textview_day));
        assertEquals(Arrays.asList("Add a period", "Feb 26, 2024 28 days (expected)", "Jan 29, 2024 28 days",
                "Jan 1, 2024 28 days", "View full log"), rows(summary, R.id.listview_period_log));

        // The last row opens the full log, whose future view lists predicted periods 28 days apart.
        row(summary, 4).performClick();
        ActivityController<ActivityPeriodLog> logController =
                Robolectric.buildActivity(ActivityPeriodLog.class, next(summary, ActivityPeriodLog.class)).setup();
        ActivityPeriodLog log = logController.get();
        log.findViewById(R.id.button_view_future).performClick();
        List<String> future = rows(log, R.id.listview_period_log);
        assertEquals(10, future.size());
        assertEquals(Arrays.asList("Mar 25, 2024 Mar 29, 2024", "Apr 22, 2024 Apr 26, 2024", "May 20, 2024 May 24, 2024"),
                future.subList(0, 3));

        // Moving the last start two days later moves the predictions (cycles of 28 and 30 average 29).
        log.findViewById(R.id.button_view_future).performClick();
        row(log, 1).performClick();
        Intent edit = next(log, ActivityEditPeriod.class);
        assertEquals(20240226, edit.getIntExtra("yyyymmdd", 0));
        logController.pause();
        ActivityEditPeriod editor = Robolectric.buildActivity(ActivityEditPeriod.class, edit).setup().get();
        editor.findViewById(R.id.layout_edit_start_button).performClick();
        pickDate(20240228);
        editor.findViewById(R.id.button_about_back).performClick();
        assertTrue(editor.isFinishing());
        logController.resume();
        assertEquals("29 days", Screens.text(log, R.id.textview_day));
        log.findViewById(R.id.button_view_future).performClick();
        assertEquals("Mar 28, 2024 Apr 1, 2024", rows(log, R.id.listview_period_log).get(0));

        // A long press offers the delete button; the start is gone and the cycle before it is the
        // one predicted from.
        log.findViewById(R.id.button_view_future).performClick();
        idle();
        View latest = ((ListView) log.findViewById(R.id.listview_period_log)).getChildAt(1);
        latest.performLongClick();
        View delete = latest.findViewById(R.id.button_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertFalse(db().periodOnDateExists(20240228, 0));
        assertEquals(Arrays.asList("Add a period", "Jan 29, 2024 28 days (expected)", "Jan 1, 2024 28 days"),
                rows(log, R.id.listview_period_log));
        log.findViewById(R.id.button_view_future).performClick();
        assertEquals("Feb 26, 2024 Mar 1, 2024", rows(log, R.id.listview_period_log).get(0));
    }

    @Test
    public void aPickerOpenWhenTheScreenTurnsClosesAndTheTurnedScreenAddsAPeriod() {
        ActivityController<ActivityPeriodLog> controller = openLog();
        row(controller.get(), 0).performClick();
        idle();
        controller.recreate();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("datePicker"));
        row(controller.get(), 0).performClick();
        pickDate(20240101);
        assertTrue(db().periodOnDateExists(20240101, 0));

        ActivityController<ActivitySettingsNumbers> numbers = Robolectric.buildActivity(ActivitySettingsNumbers.class,
                new Intent().putExtra("type", ActivitySettingsNumbers.CYCLE)).setup();
        numbers.get().clickDefaultCycle(null);
        idle();
        numbers.recreate();
        idle();
        assertNull(numbers.get().getSupportFragmentManager().findFragmentByTag("numberPicker"));
    }

    /** The cycle text of each row the list draws, drawn once more. */
    private static List<String> cycles(ListView list) {
        List<String> cycles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            cycles.add(text(list.getAdapter().getView(i, null, list), R.id.textview_cycle));
        }
        return cycles;
    }

    @Test
    public void theLogTabSwitchesToThePredictionsAndThePregnancyKeepsItsSpanWhenDrawnAgain() {
        logStarts(20240101, 20241101);
        db().insertPeriod(new Periods(0, 3, 0, 20240201));
        ActivityPeriodLogChart screen = Robolectric.buildActivity(ActivityPeriodLogChart.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View log = screen.getFragmentManager().findFragmentByTag("log").getView();
        ListView list = (ListView) log.findViewById(R.id.listview_period_log);
        List<String> drawn = cycles(list);
        assertEquals(drawn, cycles(list));
        assertEquals("274 days", drawn.get(2));

        // the list is told the predictions' count as it changes, before it is laid out again
        log.findViewById(R.id.button_view_future).performClick();
        assertEquals(10, list.getCount());
        assertEquals(10, list.getAdapter().getCount());

        // the older log screen draws its pregnancy row the same way
        ActivityPeriodLogLite older = Robolectric.buildActivity(ActivityPeriodLogLite.class).setup().get();
        ListView olderList = (ListView) older.findViewById(R.id.listview_period_log_lite);
        assertEquals(drawn, cycles(olderList));
        assertEquals(drawn, cycles(olderList));
    }

    @Test
    public void theCycleAndPeriodNumbersFromTheSettingsMoveThePredictions() {
        logStarts(20240101, 20240129, 20240226);
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        Screens.tap(settings, R.string.activity_settings_general);
        ActivityGeneral general = Screens.follow(settings);

        // cycle: a default of 30 days, locked as the average
        Screens.tap(general, R.string.activity_general_cycle_length);
        ActivitySettingsNumbers cycle = Screens.follow(general);
        assertEquals("28 days", Screens.text(cycle, R.id.textview_default_value));
        cycle.clickDefaultCycle(null);
        pickRow(29);
        assertEquals("30 days", Screens.text(cycle, R.id.textview_default_value));
        ((Switch) cycle.findViewById(R.id.toggle_default_cycle)).setChecked(true);
        cycle.backClick(null);
        assertEquals("Mar 27, 2024 Mar 31, 2024", firstPrediction());

        // period: 6 days long
        Screens.tap(general, R.string.activity_general_period_length);
        ActivitySettingsNumbers period = Screens.follow(general);
        period.onClickSetting(null);
        pickRow(5);
        assertEquals("6 days", Screens.text(period, R.id.textview_setting_value));
        period.onBackPressed();
        assertEquals("Mar 27, 2024 Apr 2, 2024", firstPrediction());

        // unlocked again, the logged cycles decide
        Screens.tap(general, R.string.activity_general_cycle_length);
        cycle = Screens.follow(general);
        ((Switch) cycle.findViewById(R.id.toggle_default_cycle)).setChecked(false);
        cycle.backClick(null);
        assertEquals("Mar 25, 2024 Mar 31, 2024", firstPrediction());
    }

    @Test
    public void aCycleOutsideTheLimitsIsMarkedIgnoredAndItsEditorLeadsToTheLimits() {
        logStarts(20240101, 20240129, 20240205, 20240304); // 28, 7 and 28 days
        ActivityController<ActivityPeriodLog> controller = openLog();
        ActivityPeriodLog log = controller.get();
        assertEquals(Arrays.asList("Add a period", "Mar 4, 2024 28 days (expected)", "Feb 5, 2024 28 days",
                "Jan 29, 2024 7 days (ignored)", "Jan 1, 2024 28 days"), rows(log, R.id.listview_period_log));
        assertEquals("28 days", Screens.text(log, R.id.textview_day));

        // The editor of the ignored cycle says so and links to the cycle settings.
        row(log, 3).performClick();
        ActivityEditPeriod editor = Screens.follow(log);
        TextView ignored = (TextView) editor.findViewById(R.id.textview_edit_period_ignore);
        assertEquals(View.VISIBLE, ignored.getVisibility());
        Spanned link = (Spanned) ignored.getText();
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(ignored);
        idle();
        Intent limits = next(editor, ActivitySettingsNumbers.class);
        assertEquals(ActivitySettingsNumbers.CYCLE, limits.getIntExtra("type", 0));

        // Ignoring only cycles under 5 days takes the 7-day cycle into the average.
        controller.pause();
        ActivitySettingsNumbers settings = Robolectric.buildActivity(ActivitySettingsNumbers.class, limits).setup().get();
        settings.clickIgnoreLess(null);
        pickRow(4);
        settings.backClick(null);
        controller.resume();
        assertEquals("Jan 29, 2024 7 days", rows(log, R.id.listview_period_log).get(3));
        assertEquals("21 days", Screens.text(log, R.id.textview_day));
        row(log, 2).performClick();
        editor = Screens.follow(log);
        assertEquals(View.GONE, editor.findViewById(R.id.textview_edit_period_ignore).getVisibility());
    }

    @Test
    public void theLutealPredictionCountsTheOvulationDaysFromALoggedOvulation() {
        logStarts(20240101, 20240129);
        db().insertPeriod(new Periods(0, 4, 0, 20240210)); // an ovulation logged in the current cycle
        assertEquals("Feb 26, 2024 Mar 1, 2024", firstPrediction());

        ActivityController<ActivityGeneral> generalController = Robolectric.buildActivity(ActivityGeneral.class).setup();
        ActivityGeneral general = generalController.get();
        Screens.tap(general, R.string.activity_general_advanced_prediction);
        ActivityPredictPeriodWithLuteal luteal = Screens.follow(general);
        assertEquals(luteal.getString(R.string.non_ttc_predict_period_desc_eng), Screens.text(luteal, R.id.textview_ttc_predict_description));
        ((Switch) luteal.findViewById(R.id.switch_ttc_predict)).setChecked(true);
        assertFalse(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()); // kept only on leaving
        luteal.homeClick(null);
        assertTrue(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal());
        generalController.pause().resume();
        assertEquals(general.getString(R.string.on_text), Screens.text(general, R.id.textview_advanced_predict_value));
        assertEquals("Feb 24, 2024 Feb 28, 2024", firstPrediction()); // ovulation + 14 days

        Screens.tap(general, R.string.activity_general_ovulation);
        ActivitySettingsNumbers ovulation = Screens.follow(general);
        assertEquals("14 days before period", Screens.text(ovulation, R.id.textview_setting_value));
        ovulation.onClickSetting(null);
        pickRow(11);
        ovulation.backClick(null);
        assertEquals("Feb 22, 2024 Feb 26, 2024", firstPrediction());
    }

    @Test
    public void startsThatExistOrLieTooFarAheadAreRefusedAndTheEditorKeepsTheEndAfterTheStart() {
        logStarts(20240101, 20240129);
        ActivityPeriodLog log = openLog().get();
        row(log, 0).performClick();
        pickDate(20240129);
        assertEquals("Period for current date, already exist!", alertMessage());
        Calendar farAhead = Calendar.getInstance();
        farAhead.add(Calendar.DAY_OF_MONTH, 31);
        int farAheadYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(farAhead);
        row(log, 0).performClick();
        pickDate(farAheadYyyymmdd);
        assertEquals(log.getString(R.string.too_far_from_future_period_alert), alertMessage());
        assertFalse(db().periodOnDateExists(farAheadYyyymmdd, 0));
        assertEquals(3, rows(log, R.id.listview_period_log).size());

        row(log, 1).performClick();
        ActivityEditPeriod editor = Screens.follow(log);
        assertEquals("February 1, 2024", Screens.text(editor, R.id.edittext_edit_period_end)); // default length 4
        editor.findViewById(R.id.layout_edit_start_button).performClick();
        pickDate(20240101);
        assertEquals("Period for current date, already exist!", alertMessage());
        editor.findViewById(R.id.layout_edit_end_button).performClick();
        pickDate(20240120);
        assertEquals(editor.getString(R.string.period_start_after), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        pickDate(20240203); // the alert's OK opened the end picker again
        editor.backClick(null);
        assertTrue(db().periodOnDateExists(20240129, 0));
        assertTrue(db().periodOnDateExists(20240203, 1));

        // Deleting from the editor, after confirming, removes the start and its end.
        row(log, 1).performClick();
        editor = Screens.follow(log);
        editor.getWindow().getDecorView().findViewWithTag("2").performClick();
        assertEquals(editor.getString(R.string.delete_period_start_dialog_text), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertFalse(db().periodOnDateExists(20240129, 0));
        assertFalse(db().periodOnDateExists(20240203, 1));
    }
}
