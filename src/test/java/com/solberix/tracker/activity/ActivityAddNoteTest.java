package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.ttc.activity.ActivityTTCTemperature;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The day entry (J3): opened from the calendar, a day is logged, saved, read back and emptied;
 * then the rules it rests on: numbers typed by the user, the units they are stored in, and which
 * period mark a day offers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAddNoteTest {

    @Before
    public void openTheInstallsDatabase() throws Exception {
        // The helper is cached in a static field; each test has its own install and database.
        Field cached = ApplicationPeriodTrackerLite.class.getDeclaredField("databaseUtilities");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private static NewDatabaseUtilities db() {
        return ApplicationPeriodTrackerLite.getDatabaseUtilities();
    }

    private static ActivityAddNote open(Intent intent) {
        return Robolectric.buildActivity(ActivityAddNote.class, intent).setup().get();
    }

    private static Intent dayIntent(int yyyymmdd) {
        Intent intent = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityAddNote.class);
        intent.putExtra("yyyymmdd", yyyymmdd);
        intent.putExtra("inperiod", CalendarViewUtils.isDayPeriodDay(yyyymmdd));
        return intent;
    }

    private static int daysFromToday(int days) {
        Calendar calendar = CommonUtils.getTodayCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return CalendarViewUtils.getYyyymmddFromCalendar(calendar);
    }

    /** The row of a list section whose name reads the given text. */
    private static View row(Activity activity, int listId, String name) {
        LinearLayout list = (LinearLayout) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.textview_add_note_item_name)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String valueOf(View row) {
        return ((TextView) row.findViewById(R.id.textview_add_note_item_value)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Goes through the temperature screen the day entry opens and hands its result back. */
    private static void enterTemperature(ActivityAddNote addNote, String typed) {
        addNote.findViewById(R.id.layout_add_note_temperature).performClick();
        Intent request = shadowOf(addNote).getNextStartedActivity();
        assertEquals(ActivityTTCTemperature.class.getName(), request.getComponent().getClassName());

        ActivityTTCTemperature temperature = Robolectric.buildActivity(ActivityTTCTemperature.class, request).setup().get();
        ((EditText) temperature.findViewById(R.id.edittext_temperature)).setText(typed);
        temperature.homeClick(null);
        shadowOf(addNote).receiveResult(request, shadowOf(temperature).getResultCode(), shadowOf(temperature).getResultIntent());
    }

    /** Hands back what the weight input screen returns for a value (0 for a blank field). */
    private static void enterWeight(ActivityAddNote addNote, float inputValue) {
        addNote.findViewById(R.id.layout_add_note_weight).performClick();
        Intent request = shadowOf(addNote).getNextStartedActivity();
        assertEquals(ActivityCommonNumberInput.class.getName(), request.getComponent().getClassName());
        Intent result = new Intent(request);
        result.putExtra("input_value", inputValue);
        shadowOf(addNote).receiveResult(request, Activity.RESULT_OK, result);
    }

    @Test
    public void aDayOpenedFromTheCalendarIsLoggedSavedReadBackAndEmptied() {
        TemperatureWeightUtils.setCelsius();
        int today = CommonUtils.getTodayYyyyMmDd();

        ActivityCalendar calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
        calendar.addClick(null);
        Intent dayIntent = shadowOf(calendar).getNextStartedActivity();
        assertEquals(ActivityAddNote.class.getName(), dayIntent.getComponent().getClassName());
        assertEquals(today, dayIntent.getIntExtra("yyyymmdd", 0));

        ActivityAddNote addNote = open(dayIntent);
        assertEquals(addNote.getString(R.string.period_started), text(addNote, R.id.textview_add_note_period));
        ((Switch) addNote.findViewById(R.id.switch_add_note_period)).setChecked(true);
        ((EditText) addNote.findViewById(R.id.edittext_add_note_remark)).setText("x");
        addNote.findViewById(R.id.button_add_note_tab_symptoms).performClick();
        row(addNote, R.id.layout_add_note_symptoms, "Cramps").performClick();
        addNote.findViewById(R.id.button_add_note_tab_moods).performClick();
        row(addNote, R.id.layout_add_note_moods, "Happy").performClick();
        addNote.findViewById(R.id.button_add_note_tab_lifestyle).performClick();
        enterTemperature(addNote, "36.6");
        addNote.saveClick(null);
        assertTrue(addNote.isFinishing());

        Ptnotes2 saved = Ptnotes2.getNotesForDay(today);
        assertEquals("x", saved.getRemark());
        assertEquals("4:0", saved.getSymptoms());
        assertEquals("11", saved.getMoods());
        assertEquals(36.6f, saved.getTemp(), 0.001f);
        assertTrue(db().periodOnDateExists(today, 0));

        ActivityAddNote reopened = open(dayIntent(today));
        assertTrue(((Switch) reopened.findViewById(R.id.switch_add_note_period)).isChecked());
        assertEquals("x", text(reopened, R.id.edittext_add_note_remark));
        assertEquals(reopened.getString(R.string.light), valueOf(row(reopened, R.id.layout_add_note_symptoms, "Cramps")));
        assertEquals(reopened.getString(R.string.addnote_item_chosen), valueOf(row(reopened, R.id.layout_add_note_moods, "Happy")));
        assertTrue(text(reopened, R.id.textview_add_note_temperature_value).startsWith("36.60"));

        // Emptied again, the day's note and its period start are gone.
        ((Switch) reopened.findViewById(R.id.switch_add_note_period)).setChecked(false);
        ((EditText) reopened.findViewById(R.id.edittext_add_note_remark)).setText("");
        View cramps = row(reopened, R.id.layout_add_note_symptoms, "Cramps");
        cramps.performClick();
        cramps.performClick();
        assertEquals(reopened.getString(R.string.heavy), valueOf(cramps));
        cramps.performClick();
        row(reopened, R.id.layout_add_note_moods, "Happy").performClick();
        enterTemperature(reopened, "");
        reopened.saveClick(null);

        assertNull(Ptnotes2.getNotesForDay(today));
        assertFalse(db().periodOnDateExists(today, 0));
    }

    @Test
    public void typedNumbersAreStoredInTheDatabaseUnitsAndBlankOrOutOfRangeOnesAreNotKept() {
        TemperatureWeightUtils.setFahrenheit();
        TemperatureWeightUtils.setKg();
        int day = 20240305;

        ActivityAddNote addNote = open(dayIntent(day));
        enterTemperature(addNote, "98.6");
        enterWeight(addNote, 60f);
        addNote.saveClick(null);
        Ptnotes2 saved = Ptnotes2.getNotesForDay(day);
        assertEquals(37.0f, saved.getTemp(), 0.001f);
        assertEquals(132.277f, saved.getWeight(), 0.01f);

        // A comma stands for the decimal point.
        addNote = open(dayIntent(day));
        enterTemperature(addNote, "97,7");
        addNote.saveClick(null);
        assertEquals(36.5f, Ptnotes2.getNotesForDay(day).getTemp(), 0.001f);

        // What is not a number above zero is refused with an alert, and the day keeps its values.
        addNote = open(dayIntent(day));
        enterTemperature(addNote, "0");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(refused);
        assertEquals(addNote.getString(R.string.addnote_invalid_number), shadowOf(refused).getMessage().toString());
        enterTemperature(addNote, ".");
        enterWeight(addNote, -4f);
        addNote.saveClick(null);
        saved = Ptnotes2.getNotesForDay(day);
        assertEquals(36.5f, saved.getTemp(), 0.001f);
        assertEquals(132.277f, saved.getWeight(), 0.01f);

        // Blank removes the value; with nothing left the note is deleted.
        addNote = open(dayIntent(day));
        enterTemperature(addNote, "");
        enterWeight(addNote, 0f);
        addNote.saveClick(null);
        assertNull(Ptnotes2.getNotesForDay(day));
    }

    @Test
    public void aDayInsideAPeriodOffersItsEndAndAStartTooFarAheadIsRefused() {
        int start = daysFromToday(-2);
        int today = CommonUtils.getTodayYyyyMmDd();
        db().insertPeriod(new Periods(0, 0, start, start));

        // Inside the period (no end logged yet): the day can end it.
        ActivityAddNote addNote = open(dayIntent(today));
        assertEquals(addNote.getString(R.string.activity_calendar_summary_note_period_ended), text(addNote, R.id.textview_add_note_period));
        ((Switch) addNote.findViewById(R.id.switch_add_note_period)).setChecked(true);
        addNote.saveClick(null);
        assertTrue(db().periodOnDateExists(today, 1));

        // Ending it a day earlier moves the one end; no note is written for period marks alone.
        int yesterday = daysFromToday(-1);
        addNote = open(dayIntent(yesterday));
        ((Switch) addNote.findViewById(R.id.switch_add_note_period)).setChecked(true);
        addNote.saveClick(null);
        assertTrue(db().periodOnDateExists(yesterday, 1));
        assertFalse(db().periodOnDateExists(today, 1));
        assertNull(Ptnotes2.getNotesForDay(yesterday));

        // A start more than 30 days ahead is refused as the period log refuses it.
        int farAhead = daysFromToday(60);
        addNote = open(dayIntent(farAhead));
        Switch periodSwitch = (Switch) addNote.findViewById(R.id.switch_add_note_period);
        periodSwitch.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(periodSwitch.isChecked());
        assertEquals(addNote.getString(R.string.too_far_from_future_period_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        addNote.saveClick(null);
        assertFalse(db().periodOnDateExists(farAhead, 0));
    }

    @Test
    public void theChartsOpenTheTabTheyNameAndTheTabBarOpensTodaysNotes() {
        Intent fromCharts = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityAddNote.class);
        fromCharts.putExtra("inperiod", false);
        fromCharts.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.LIFESTYLE_INDEX);
        ActivityAddNote addNote = open(fromCharts);
        assertEquals(View.VISIBLE, addNote.findViewById(R.id.layout_add_note_section_lifestyle).getVisibility());
        assertEquals(View.GONE, addNote.findViewById(R.id.layout_add_note_section_notes).getVisibility());

        addNote = open(new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityAddNote.class));
        assertEquals(View.VISIBLE, addNote.findViewById(R.id.layout_add_note_section_notes).getVisibility());
        assertEquals(CalendarViewUtils.getDateStringWithDay(CommonUtils.getTodayYyyyMmDd(), true),
                text(addNote, R.id.textview_add_note_date));
    }
}
