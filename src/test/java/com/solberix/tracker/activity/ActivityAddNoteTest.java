package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.common.ActivityCommonTextInput;
import com.solberix.tracker.container.FertilityData;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.lifestyle.ActivityAddEditSleep;
import com.solberix.tracker.lifestyle.ActivitySleepSettings;
import com.solberix.tracker.lifestyle.ActivityWaterIntakeSettings;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The day entry: opened from the calendar, a day is logged through the day entry and the
 * screens it opens, saved and read back; then the rules it rests on: the note text, numbers typed
 * by the user, the units they are stored in, and which period mark a day offers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAddNoteTest {

    @Before
    public void openTheInstallsDatabase() throws Exception {
        // The helper is cached in a static field; each test has its own install and database.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
    }

    private static NewDatabaseUtilities db() {
        return ApplicationPeriodTrackerLite.getDatabaseUtilities();
    }

    private static ActivityAddNote open(Intent intent) {
        return Robolectric.buildActivity(ActivityAddNote.class, intent).setup().get();
    }

    /**
     * inperiod is read from the database when the intent is built, so insert periods before
     * calling this.
     */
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
        // A missing row fails with its name instead of a null pointer.
        throw new AssertionError("no row " + name);
    }

    private static String valueOf(View row) {
        return ((TextView) row.findViewById(R.id.textview_add_note_item_value)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row of the day entry and builds the screen it starts, with the app's intent. */
    private static <T extends Activity> T through(ActivityAddNote addNote, int rowId, Class<T> screen) {
        addNote.findViewById(rowId).performClick();
        Intent request = shadowOf(addNote).getNextStartedActivity();
        assertEquals(screen.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(screen, request).setup().get();
    }

    /** Hands what a finished screen set back to the day entry. */
    private static void handBack(ActivityAddNote addNote, Activity screen) {
        // Only a finished screen has a result to hand back.
        assertTrue(screen.isFinishing());
        // The screen's own intent is the one the day entry started, so receiveResult matches it to
        // that request.
        shadowOf(addNote).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Types a temperature on the screen the day entry opens. */
    private static void enterTemperature(ActivityAddNote addNote, String typed) {
        ActivityTTCTemperature temperature = through(addNote, R.id.layout_add_note_temperature, ActivityTTCTemperature.class);
        ((EditText) temperature.findViewById(R.id.edittext_temperature)).setText(typed);
        // The home button saves the temperature and finishes the screen.
        temperature.homeClick(null);
        handBack(addNote, temperature);
    }

    /** Opens the sleep screen of the day entry and adds a night there with the add screen's defaults. */
    private static ActivitySleepSettings nightAdded(ActivityAddNote addNote) {
        ActivitySleepSettings sleep = through(addNote, R.id.layout_add_note_sleep, ActivitySleepSettings.class);
        ((ViewGroup) sleep.findViewById(R.id.layout_sleep_settings_section)).findViewWithTag("add").performClick();
        Intent addSleep = shadowOf(sleep).getNextStartedActivity();
        ActivityAddEditSleep night = Robolectric.buildActivity(ActivityAddEditSleep.class, addSleep).setup().get();
        // The night keeps whatever the add screen fills in by default; its times are never
        // checked.
        night.doneClick(null);
        // The result goes to the sleep screen, not the day entry, since the sleep screen started
        // the add screen.
        shadowOf(sleep).receiveResult(addSleep, shadowOf(night).getResultCode(), shadowOf(night).getResultIntent());
        return sleep;
    }

    /** Types a weight on the number input the day entry opens; its back button saves. */
    private static void enterWeight(ActivityAddNote addNote, String typed) {
        ActivityCommonNumberInput weight = through(addNote, R.id.layout_add_note_weight, ActivityCommonNumberInput.class);
        ((EditText) weight.findViewById(R.id.edittext_common_number_input_decimal_value)).setText(typed);
        weight.backClick(null);
        handBack(addNote, weight);
    }

    @Test
    public void aDayOpenedFromTheCalendarIsLoggedSavedAndReadBack() {
        // Units are set first, so the typed 36.6 is read as Celsius and 60 as kilograms.
        TemperatureWeightUtils.setCelsius();
        TemperatureWeightUtils.setKg();
        // TTC must be on with the OK method chosen, or its row is not offered.
        TTCManager.enableTTC();
        ApplicationPeriodTrackerLite.setTTCMethodStatus(TTCManager.OK_KEY, true, false);
        // This is the first pill on a new database; the note stores its id, read back as "1".
        db().insertPill(new Pill(0, "Iron", 0, "pill"));
        int today = CommonUtils.getTodayYyyyMmDd();

        ActivityCalendar calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
        calendar.addClick(null);
        Intent dayIntent = shadowOf(calendar).getNextStartedActivity();
        assertEquals(ActivityAddNote.class.getName(), dayIntent.getComponent().getClassName());
        assertEquals(today, dayIntent.getIntExtra("yyyymmdd", 0));

        ActivityAddNote addNote = open(dayIntent);
        // Today is in no period, so the switch offers a start.
        assertEquals(addNote.getString(R.string.period_started), text(addNote, R.id.textview_add_note_period));
        ((Switch) addNote.findViewById(R.id.switch_add_note_period)).setChecked(true);

        ActivityCommonTextInput remark = through(addNote, R.id.layout_add_note_remark, ActivityCommonTextInput.class);
        ((EditText) remark.findViewById(R.id.edittext_common_text_input_value)).setText("x");
        remark.findViewById(R.id.button_common_text_input_done).performClick();
        handBack(addNote, remark);

        ((Switch) addNote.findViewById(R.id.switch_add_note_intimate)).setChecked(true);
        addNote.findViewById(R.id.button_add_note_protected).performClick();
        row(addNote, R.id.layout_add_note_pills, "Iron").performClick();

        ActivityOthersFertility fertility = through(addNote, R.id.layout_add_note_fertility, ActivityOthersFertility.class);
        ((View) fertility.findViewById(R.id.image_egg).getParent()).performClick();
        ((ViewGroup) fertility.findViewById(R.id.layout_positions)).findViewWithTag("3").performClick();
        fertility.backClick(null);
        handBack(addNote, fertility);

        row(addNote, R.id.layout_add_note_ttc, TTCManager.getTTCMethodTitle(TTCManager.OK_KEY)).performClick();
        // Choice index 2 of the OK method, saved as the OPK value 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        ActivityTTCTemperature temperature = through(addNote, R.id.layout_add_note_temperature_ttc_row, ActivityTTCTemperature.class);
        ((EditText) temperature.findViewById(R.id.edittext_temperature)).setText("36.6");
        temperature.onClickTimeSelection(null);
        // The time picker opens through the main looper, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Switch) temperature.findViewById(R.id.switch_disregarded)).setChecked(true);
        temperature.homeClick(null);
        handBack(addNote, temperature);

        addNote.findViewById(R.id.button_add_note_tab_symptoms).performClick();
        row(addNote, R.id.layout_add_note_symptoms, "Cramps").performClick();
        addNote.findViewById(R.id.button_add_note_tab_moods).performClick();
        row(addNote, R.id.layout_add_note_moods, "Happy").performClick();
        addNote.findViewById(R.id.button_add_note_tab_lifestyle).performClick();
        enterWeight(addNote, "60");
        ActivityWaterIntakeSettings water = through(addNote, R.id.layout_add_note_water, ActivityWaterIntakeSettings.class);
        ((ViewGroup) water.findViewById(R.id.layout_water_settings_section)).findViewWithTag("1").performClick();
        water.backClick(null);
        handBack(addNote, water);
        ActivitySleepSettings sleep = nightAdded(addNote);
        sleep.backClick(null);
        handBack(addNote, sleep);
        addNote.saveClick(null);
        // Save finishes the day entry; everything below is read back from the database.
        assertTrue(addNote.isFinishing());

        Ptnotes2 saved = Ptnotes2.getNotesForDay(today);
        assertEquals("x", saved.getRemark());
        assertEquals(1, saved.getIntimate());
        assertEquals(1, saved.getIntimacyProtection());
        assertEquals("1", saved.getPills());
        assertEquals(5, saved.getCm());
        assertEquals(3, saved.getCoPosition());
        assertEquals(2, saved.getTtcOPK());
        assertEquals(36.6f, saved.getTemp(), 0.001f);
        // 7:30 is stored as HHMMSS: 07:30:00 gives 73000.
        assertEquals(73000, saved.getTempHHMMSS());
        assertEquals(1, saved.getTempDisregarded());
        assertEquals("4:0", saved.getSymptoms());
        assertEquals("11", saved.getMoods());
        // The 60 kg typed is stored in pounds: 60 × 2.20462 ≈ 132.277.
        assertEquals(132.277f, saved.getWeight(), 0.01f);
        assertEquals(16, saved.getLifestyleNote().getTotalWaterAmount());
        assertEquals(1, saved.getLifestyleNote().getSleepNoteList().size());
        // The period switch also wrote a start mark (type 0) for today.
        assertTrue(db().periodOnDateExists(today, 0));

        // Reopened as the calendar opens a day, so inperiod now sees the start just saved.
        ActivityAddNote reopened = open(dayIntent(today));
        assertTrue(((Switch) reopened.findViewById(R.id.switch_add_note_period)).isChecked());
        assertEquals("x", text(reopened, R.id.textview_add_note_remark_value));
        assertTrue(reopened.findViewById(R.id.button_add_note_protected).isSelected());
        assertTrue(row(reopened, R.id.layout_add_note_pills, "Iron").isSelected());
        // The fertility summary goes on after the mucus name, hence startsWith.
        assertTrue(text(reopened, R.id.textview_add_note_fertility_value).startsWith(FertilityData.getCervicalMucusOriginal(5)));
        assertEquals(TTCManager.getTTCMethodChoice(TTCManager.OK_KEY, 2), valueOf(row(reopened, R.id.layout_add_note_ttc, TTCManager.getTTCMethodTitle(TTCManager.OK_KEY))));
        assertEquals(reopened.getString(R.string.light), valueOf(row(reopened, R.id.layout_add_note_symptoms, "Cramps")));
        assertEquals(reopened.getString(R.string.addnote_item_chosen), valueOf(row(reopened, R.id.layout_add_note_moods, "Happy")));
        // The temperature is shown with two decimals.
        assertTrue(text(reopened, R.id.textview_add_note_temperature_ttc_value).startsWith("36.60"));
        assertEquals(saved.getLifestyleNote().getWaterCalendarSummaryNote(), text(reopened, R.id.textview_add_note_water_value));
        assertEquals(saved.getLifestyleNote().getSleepCalendarSummaryNote(), text(reopened, R.id.textview_add_note_sleep_value));
    }

    @Test
    public void theNoteTextIsTakenOnlyFromDoneWithSomethingTyped() {
        ActivityAddNote addNote = open(dayIntent(20240305));
        ActivityCommonTextInput remark = through(addNote, R.id.layout_add_note_remark, ActivityCommonTextInput.class);
        // Done stays disabled until something is typed.
        assertFalse(remark.findViewById(R.id.button_common_text_input_done).isEnabled());
        ((EditText) remark.findViewById(R.id.edittext_common_text_input_value)).setText("x");
        assertTrue(remark.findViewById(R.id.button_common_text_input_done).isEnabled());
        // Back discards the typed text.
        remark.backClick(null);
        handBack(addNote, remark);
        assertEquals("", text(addNote, R.id.textview_add_note_remark_value));

        remark = through(addNote, R.id.layout_add_note_remark, ActivityCommonTextInput.class);
        ((EditText) remark.findViewById(R.id.edittext_common_text_input_value)).setText("y");
        // saveClick keeps the text just as Done does.
        remark.saveClick(null);
        handBack(addNote, remark);
        assertEquals("y", text(addNote, R.id.textview_add_note_remark_value));
    }

    @Test
    public void sleepAddedAndLeftWithTheBackKeyIsSaved() {
        ActivityAddNote addNote = open(dayIntent(20240305));
        addNote.findViewById(R.id.button_add_note_tab_lifestyle).performClick();
        ActivitySleepSettings sleep = nightAdded(addNote);
        // The back key keeps the added night just as the back button does.
        sleep.onBackPressed();
        handBack(addNote, sleep);
        addNote.saveClick(null);

        assertEquals(1, Ptnotes2.getNotesForDay(20240305).getLifestyleNote().getSleepNoteList().size());
    }

    @Test
    public void typedNumbersAreStoredInTheDatabaseUnitsAndBlankOrOutOfRangeOnesAreNotKept() {
        TemperatureWeightUtils.setFahrenheit();
        TemperatureWeightUtils.setKg();
        int day = 20240305;

        ActivityAddNote addNote = open(dayIntent(day));
        enterTemperature(addNote, "98.6");
        enterWeight(addNote, "60");
        addNote.saveClick(null);
        Ptnotes2 saved = Ptnotes2.getNotesForDay(day);
        // Fahrenheit typed is stored in Celsius: (98.6 - 32) × 5/9 = 37.0.
        assertEquals(37.0f, saved.getTemp(), 0.001f);
        assertEquals(132.277f, saved.getWeight(), 0.01f);

        // A comma stands for the decimal point.
        addNote = open(dayIntent(day));
        enterTemperature(addNote, "97,7");
        addNote.saveClick(null);
        // (97.7 - 32) × 5/9 = 36.5.
        assertEquals(36.5f, Ptnotes2.getNotesForDay(day).getTemp(), 0.001f);

        // What is not a number above zero is refused with an alert, and the day keeps its values.
        addNote = open(dayIntent(day));
        enterTemperature(addNote, "0");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(refused);
        assertEquals(addNote.getString(R.string.addnote_invalid_number), shadowOf(refused).getMessage().toString());
        enterTemperature(addNote, ".");
        // "." and "-4" are refused like "0", so the day keeps its earlier 36.5 and 132.277.
        enterWeight(addNote, "-4");
        addNote.saveClick(null);
        saved = Ptnotes2.getNotesForDay(day);
        assertEquals(36.5f, saved.getTemp(), 0.001f);
        assertEquals(132.277f, saved.getWeight(), 0.01f);

        // Blank removes the value; with nothing left the note is deleted.
        addNote = open(dayIntent(day));
        enterTemperature(addNote, "");
        enterWeight(addNote, "");
        addNote.saveClick(null);
        assertNull(Ptnotes2.getNotesForDay(day));
    }

    @Test
    public void aWeightThatIsNoNumberLeavesTheDayAsItWas() {
        TemperatureWeightUtils.setKg();
        int day = 20240305;
        ActivityAddNote addNote = open(dayIntent(day));
        enterWeight(addNote, "60");
        enterWeight(addNote, ".");
        addNote.saveClick(null);
        // The refused "." does not undo the 60 entered before it on the same open day entry.
        assertEquals(132.277f, Ptnotes2.getNotesForDay(day).getWeight(), 0.01f);
    }

    @Test
    public void aDayInsideAPeriodOffersItsEndAndAStartTooFarAheadIsRefused() {
        int start = daysFromToday(-2);
        int today = CommonUtils.getTodayYyyyMmDd();
        // The period is inserted before dayIntent is built, since inperiod is read when the intent
        // is made.
        db().insertPeriod(new Periods(0, 0, start, start));

        // Inside the period (no end logged yet): the day can end it.
        ActivityAddNote addNote = open(dayIntent(today));
        assertEquals(addNote.getString(R.string.activity_calendar_summary_note_period_ended), text(addNote, R.id.textview_add_note_period));
        ((Switch) addNote.findViewById(R.id.switch_add_note_period)).setChecked(true);
        addNote.saveClick(null);
        // Type 1 is the end mark.
        assertTrue(db().periodOnDateExists(today, 1));

        // Ending it a day earlier moves the one end; no note is written for period marks alone.
        int yesterday = daysFromToday(-1);
        addNote = open(dayIntent(yesterday));
        ((Switch) addNote.findViewById(R.id.switch_add_note_period)).setChecked(true);
        addNote.saveClick(null);
        assertTrue(db().periodOnDateExists(yesterday, 1));
        // The end moved rather than being added twice: today's end is gone.
        assertFalse(db().periodOnDateExists(today, 1));
        assertNull(Ptnotes2.getNotesForDay(yesterday));

        // A start more than 30 days ahead is refused as the period log refuses it.
        int farAhead = daysFromToday(60);
        addNote = open(dayIntent(farAhead));
        Switch periodSwitch = (Switch) addNote.findViewById(R.id.switch_add_note_period);
        periodSwitch.setChecked(true);
        // The refusal runs through the main looper, which turns the switch back off and shows the
        // alert.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(periodSwitch.isChecked());
        assertEquals(addNote.getString(R.string.too_far_from_future_period_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        addNote.saveClick(null);
        // Saving after the refusal writes no start.
        assertFalse(db().periodOnDateExists(farAhead, 0));
    }

    @Test
    public void theChartsOpenTheTabTheyNameAndTheTabBarOpensTodaysNotes() {
        Intent fromCharts = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityAddNote.class);
        fromCharts.putExtra("inperiod", false);
        // With no day given, the day entry opens on today at the tab the charts name.
        fromCharts.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.LIFESTYLE_INDEX);
        ActivityAddNote addNote = open(fromCharts);
        assertEquals(View.VISIBLE, addNote.findViewById(R.id.layout_add_note_section_lifestyle).getVisibility());
        assertEquals(View.GONE, addNote.findViewById(R.id.layout_add_note_section_notes).getVisibility());

        // With no extras at all, the notes tab opens on today's date.
        addNote = open(new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityAddNote.class));
        assertEquals(View.VISIBLE, addNote.findViewById(R.id.layout_add_note_section_notes).getVisibility());
        assertEquals(CalendarViewUtils.getDateStringWithDay(CommonUtils.getTodayYyyyMmDd(), true),
                text(addNote, R.id.textview_add_note_date));
    }
}
