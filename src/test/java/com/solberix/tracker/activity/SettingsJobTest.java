package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.lifestyle.ActivityHeightGoalSettings;
import com.solberix.tracker.lifestyle.ActivitySleepGoalSettings;
import com.solberix.tracker.lifestyle.ActivityWaterGoalSettings;
import com.solberix.tracker.ttc.activity.ActivityTTCTemperature;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.widgets.PeriodCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.solberix.tracker.activity.Screens.findByText;
import static com.solberix.tracker.activity.Screens.follow;
import static com.solberix.tracker.activity.Screens.tap;
import static com.solberix.tracker.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: what is changed under Settings → General is seen where the app uses it (the day
 * entry, the calendar, Home); then the custom symptoms, the display switches, the goals and the
 * language lock.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Runs before each test so that every test starts from the state of a fresh install.
     */
    @Before
    public void aNewInstall() throws Exception {
        // Drops the cached database helper and clears the home flag; otherwise data and the
        // open-home state would carry over from an earlier test.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        ApplicationPeriodTrackerLite.setIsHomePageCreated(false);
    }

    /**
     * Opens Settings, taps its General row and goes on to the screen that the tap started.
     */
    private static ActivityGeneral openGeneral() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        tap(settings, R.string.activity_settings_general);
        return follow(settings);
    }

    /**
     * Carries the extras the day entry is given: today as yyyymmdd, and whether today falls in a
     * period.
     */
    private static ActivityAddNote openToday() {
        int today = CommonUtils.getTodayYyyyMmDd();
        Intent intent = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityAddNote.class);
        intent.putExtra("yyyymmdd", today);
        intent.putExtra("inperiod", CalendarViewUtils.isDayPeriodDay(today));
        return Robolectric.buildActivity(ActivityAddNote.class, intent).setup().get();
    }

    /** The names listed in a section of the day entry. */
    private static List<String> names(Activity addNote, int listId) {
        List<String> names = new ArrayList<String>();
        LinearLayout list = (LinearLayout) addNote.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child row must hold a name text view, or this throws.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textview_add_note_item_name)).getText().toString());
        }
        return names;
    }

    /** The temperature screen the day entry opens, its result handed back. */
    private static void enterTemperature(ActivityAddNote addNote, String typed) {
        addNote.findViewById(R.id.layout_add_note_temperature).performClick();
        // The started intent is kept as the request because receiveResult finds the request code
        // by matching this same intent.
        Intent request = shadowOf(addNote).getNextStartedActivity();
        ActivityTTCTemperature temperature = Robolectric.buildActivity(ActivityTTCTemperature.class, request).setup().get();
        ((EditText) temperature.findViewById(R.id.edittext_temperature)).setText(typed);
        // The result code and the result intent are read only after homeClick has set them.
        temperature.homeClick(null);
        shadowOf(addNote).receiveResult(request, shadowOf(temperature).getResultCode(), shadowOf(temperature).getResultIntent());
    }

    /** The switch on the row of a built-in symptom or mood. */
    private static SwitchCompat switchOf(Activity hideShow, String name) {
        // The label is found by its text and the switch is looked up in the label's parent, so the
        // label must sit directly in the row.
        View row = (View) findByText(hideShow.getWindow().getDecorView(), name).getParent();
        return (SwitchCompat) row.findViewById(R.id.switch_button);
    }

    @Test
    public void unitsHiddenSymptomsAndANewMoodAreSeenInTheDayEntry() {
        ActivityGeneral general = openGeneral();
        tap(general, R.string.activity_general_units);
        ActivityUnits units = follow(general);
        tap(units, R.string.activity_units_fahrenheit);
        assertEquals(View.VISIBLE, units.findViewById(R.id.image_view_fahrenheit).getVisibility());

        ActivityAddNote addNote = openToday();
        enterTemperature(addNote, "98.6");
        addNote.saveClick(null);
        // A value of 98.6 typed in Fahrenheit is stored in Celsius: (98.6 − 32) × 5 / 9 = 37.0.
        assertEquals(37.0f, Ptnotes2.getNotesForDay(CommonUtils.getTodayYyyyMmDd()).getTemp(), 0.001f);

        tap(units, R.string.activity_units_celsius);
        assertEquals(View.INVISIBLE, units.findViewById(R.id.image_view_fahrenheit).getVisibility());
        // Switching back to Celsius shows the stored value again; startsWith ignores whatever unit
        // text follows "37.00".
        assertTrue(text(openToday(), R.id.textview_add_note_temperature_value).startsWith("37.00"));

        tap(general, R.string.activity_general_symptoms);
        ActivityHideShowSymptoms symptoms = follow(general);
        // Flipping the switch takes effect without a save step; the day entry opened at 141 shows
        // the change.
        switchOf(symptoms, "Cramps").setChecked(false);

        tap(general, R.string.activity_general_moods);
        ActivityHideShowMoods moods = follow(general);
        tap(moods, R.string.activity_add_new_mood_titlebar);
        ActivityAddNewMood newMood = follow(moods);
        ((EditText) newMood.findViewById(R.id.edittext_enter_mood)).setText("Excited");
        newMood.findViewById(R.id.mood05).performClick();
        newMood.findViewById(R.id.button_add_new_mood_save).performClick();
        // The editor finishing is the sign that the new mood was accepted.
        assertTrue(newMood.isFinishing());

        addNote = openToday();
        assertFalse(names(addNote, R.id.layout_add_note_symptoms).contains("Cramps"));
        assertTrue(names(addNote, R.id.layout_add_note_moods).contains("Excited"));

        // shown again
        switchOf(Robolectric.buildActivity(ActivityHideShowSymptoms.class).setup().get(), "Cramps").setChecked(true);
        assertTrue(names(openToday(), R.id.layout_add_note_symptoms).contains("Cramps"));
    }

    @Test
    public void aCustomSymptomIsAddedOnceRenamedHiddenAndDeletedFromTheNotes() {
        ActivityHideShowSymptoms list = Robolectric.buildActivity(ActivityHideShowSymptoms.class).setup().get();
        tap(list, R.string.activity_add_new_symptom_titlebar);
        ActivityAddNewSymptom editor = follow(list);
        // The delete row is hidden for a new symptom and is shown only when an existing one is
        // edited (see 183).
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.layout_delete).getVisibility());
        ((EditText) editor.findViewById(R.id.edittext_enter_symptom)).setText("Itchy eyes");
        editor.findViewById(R.id.symptom05).performClick();
        editor.findViewById(R.id.button_add_new_symptom_save).performClick();
        assertTrue(editor.isFinishing());

        // The same name again is refused; a name of one letter is not saved.
        tap(list, R.string.activity_add_new_symptom_titlebar);
        ActivityAddNewSymptom twin = follow(list);
        ((EditText) twin.findViewById(R.id.edittext_enter_symptom)).setText("Itchy eyes");
        twin.findViewById(R.id.button_add_new_symptom_save).performClick();
        // A name that is already in use brings up this dialog and is not saved.
        assertEquals(twin.getString(R.string.activity_add_new_symptom_custom_dialog_symptom_with_the_same),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) twin.findViewById(R.id.edittext_enter_symptom)).setText("X");
        twin.findViewById(R.id.button_add_new_symptom_save).performClick();
        // A one-letter name is refused without the editor closing.
        assertFalse(twin.isFinishing());

        int id = ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomIdByName("Itchy eyes");
        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(CommonUtils.getTodayYyyyMmDd());
        // Symptoms are stored as comma-separated id:number pairs. The pair for id 4 is there so
        // the delete at 195 can be shown to remove only the custom symptom's pair.
        note.setSymptoms("4:1," + id + ":2");
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
        assertTrue(names(openToday(), R.id.layout_add_note_symptoms).contains("Itchy eyes"));

        // Listed among the custom ones, it opens in the editor: renamed and hidden.
        list = Robolectric.buildActivity(ActivityHideShowSymptoms.class).setup().get();
        tap(list, "Itchy eyes");
        editor = follow(list);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layout_delete).getVisibility());
        ((EditText) editor.findViewById(R.id.edittext_enter_symptom)).setText("Dry eyes");
        ((Switch) editor.findViewById(R.id.toggle_show_hid_symptom)).setChecked(false);
        editor.findViewById(R.id.button_add_new_symptom_save).performClick();
        List<String> shown = names(openToday(), R.id.layout_add_note_symptoms);
        assertFalse(shown.contains("Itchy eyes"));
        // A hidden symptom is left out of the day entry under both its old and new names, even
        // though today's note holds it.
        assertFalse(shown.contains("Dry eyes"));

        // Deleted, it leaves the notes that had it.
        list = Robolectric.buildActivity(ActivityHideShowSymptoms.class).setup().get();
        tap(list, "Dry eyes");
        editor = follow(list);
        editor.findViewById(R.id.button_delete_symptom).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirmed delete posts to the main looper before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown name gives -1.
        assertEquals(-1, ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomIdByName("Dry eyes"));
        // Only the deleted symptom's pair is removed; "4:1" stays as it was.
        assertEquals("4:1", Ptnotes2.getNotesForDay(CommonUtils.getTodayYyyyMmDd()).getSymptoms());
    }

    @Test
    public void aDeletedPillLeavesEveryNoteThatHadItAndTheOtherPillsStay() {
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPillId(new Pill(0, "Iron", 0, "Iron"), 3);
        // Ids 3 and 13 are chosen so that removing 3 from "3,13" has to give "13". Removing the
        // digit instead would leave "1" or ",1".
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPillId(new Pill(0, "Zinc", 0, "Zinc"), 13);
        int today = CommonUtils.getTodayYyyyMmDd();
        Calendar day = CommonUtils.getTodayCalendar();
        // Stepping back a day through Calendar handles the turn of a month or a year.
        day.add(Calendar.DAY_OF_MONTH, -1);
        int yesterday = CalendarViewUtils.getYyyymmddFromCalendar(day);
        // Both days carry the pill, to show that the delete reaches every note and not only
        // today's.
        for (int yyyymmdd : new int[] {yesterday, today}) {
            Ptnotes2 note = new Ptnotes2();
            note.setYyyymmdd(yyyymmdd);
            note.setPills("3,13");
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
        }

        ActivityOthersPills list = Robolectric.buildActivity(ActivityOthersPills.class).setup().get();
        tap(list, "Iron");
        ActivityEditPill editor = follow(list);
        editor.findViewById(R.id.button_edit_pill_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13", Ptnotes2.getNotesForDay(yesterday).getPills());
        assertEquals("13", Ptnotes2.getNotesForDay(today).getPills());
    }

    /** The texts drawn in a calendar cell. */
    private static List<String> texts(View view, List<String> into) {
        // Walks the cell depth-first and collects the text of every TextView, empty ones included.
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private static List<String> todaysCell() {
        ActivityCalendar calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
        PeriodCalendarView month = (PeriodCalendarView) calendar.findViewById(R.id.calendarview_calendar);
        // Index 0 is taken to be the 1st of the month, so today's cell is at day of month − 1.
        RelativeLayout cell = month.getCells().get(CommonUtils.getTodayCalendar().get(Calendar.DAY_OF_MONTH) - 1);
        return texts(cell, new ArrayList<String>());
    }

    private static String firstDayInitial() {
        ActivityCalendar calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
        // Child 1 of the calendar view is taken to be the row of day initials, and its child 0 the
        // first column.
        ViewGroup initials = (ViewGroup) ((ViewGroup) calendar.findViewById(R.id.calendarview_calendar)).getChildAt(1);
        return ((TextView) initials.getChildAt(0)).getText().toString();
    }

    @Test
    public void theDisplaySwitchesAndAbstinenceModeChangeTheCalendarHomeAndTheDayEntry() {
        Calendar start = CommonUtils.getTodayCalendar();
        start.add(Calendar.DAY_OF_MONTH, -12); // past the days a period with no end logged may run on
        // The period starts 12 days ago, so today is cycle day 13.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, CalendarViewUtils.getYyyymmddFromCalendar(start)));
        ActivityGeneral general = openGeneral();

        assertEquals(CalendarViewUtils.getDayInitial(0), firstDayInitial());
        ((Switch) general.findViewById(R.id.switch_mon_sun)).setChecked(true);
        // The switch moves the first column from the initial at index 0 to the one at index 1.
        assertEquals(CalendarViewUtils.getDayInitial(1), firstDayInitial());

        // cycle day 13 in today's cell
        List<String> without = todaysCell();
        ((Switch) general.findViewById(R.id.switch_cycle_day_calendar)).setChecked(true);
        List<String> with = todaysCell();
        // Turning on the switch adds exactly one text to the cell, and that text is the cycle day.
        assertEquals(without.size() + 1, with.size());
        assertTrue(with.contains("13"));

        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.textview_home_cycle_day).getVisibility());
        ((Switch) general.findViewById(R.id.switch_cycle_day_homepage)).setChecked(false);
        // Home is built again so that it reads the setting changed at 272.
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.textview_home_cycle_day).getVisibility());

        ActivityAddNote addNote = openToday();
        assertEquals(View.VISIBLE, addNote.findViewById(R.id.layout_add_note_intimacy).getVisibility());
        assertEquals(View.VISIBLE, addNote.findViewById(R.id.layout_add_note_fertility_section).getVisibility());
        tap(general, R.string.activity_general_abstinence);
        ActivityAbstinenceMode abstinence = follow(general);
        ((Switch) abstinence.findViewById(R.id.toggle_hide_intimacy)).setChecked(true);
        ((Switch) abstinence.findViewById(R.id.toggle_hide_ovul_fert)).setChecked(true);
        // The day entry is opened again after both toggles so that it reads them.
        addNote = openToday();
        assertEquals(View.GONE, addNote.findViewById(R.id.layout_add_note_intimacy).getVisibility());
        assertEquals(View.GONE, addNote.findViewById(R.id.layout_add_note_fertility_section).getVisibility());
    }

    /** Taps a goal row of General and hands back what the number input returns for the typed text. */
    private static void enterGoal(ActivityController<ActivityGeneral> general, int row, String typed) {
        // Taps the goal row of General, which starts the number input screen.
        tap(general.get(), row);
        Intent request = shadowOf(general.get()).getNextStartedActivity();
        ActivityCommonNumberInput input = Robolectric.buildActivity(ActivityCommonNumberInput.class, request).setup().get();
        // The request says whether the input is decimal, and the text goes into the field that
        // matches.
        EditText field = (EditText) input.findViewById(request.getBooleanExtra("input_value_number_decimal", false)
                ? R.id.edittext_common_number_input_decimal_value : R.id.edittext_common_number_input_value);
        field.setText(typed);
        // General is paused while the input screen is in front. The result is delivered before
        // resume, the same order Android uses, so that onResume shows the new value.
        general.pause();
        input.findViewById(R.id.button_common_number_input_back).performClick();
        shadowOf(general.get()).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        general.resume();
    }

    /** Picks the value at this index in the picker dialog the screen shows, and saves it. */
    private static void pick(int index) {
        // Runs the main looper so that the dialog the tap posted is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // The listener is called directly because a value set in code does not fire onValueChange.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goalsAreSetOnTheirScreensAndShownInGeneral() {
        // Kilograms are set, so "60" is read as kilograms.
        TemperatureWeightUtils.setKg();
        ActivityController<ActivityGeneral> controller = Robolectric.buildActivity(ActivityGeneral.class).setup();
        ActivityGeneral general = controller.get();

        enterGoal(controller, R.string.activity_general_steps_goal, "9000");
        enterGoal(controller, R.string.activity_general_calorie_goal, "1800");
        enterGoal(controller, R.string.activity_general_weight_goal, "60");
        assertEquals(9000, DbInfo.getStepsGoal());
        // 60 kg × 2.20462 ≈ 132.28 lb; the goal is shown converted back, as "60.00 kg" at 325.
        assertEquals(132.28f, DbInfo.getWeightGoal(), 0.01f); // kept in pounds
        assertEquals("9000 steps", text(general, R.id.textview_steps_goal_value));
        assertEquals("1800 cal", text(general, R.id.textview_calorie_intake_goal_value));
        assertEquals("60.00 kg", text(general, R.id.textview_weight_goal_value));
        // a blank weight removes the goal
        enterGoal(controller, R.string.activity_general_weight_goal, "");
        // With the weight goal removed, the row shows the add-goal text in place of a value.
        assertEquals(general.getString(R.string.lifestyle_settings_add_goal), text(general, R.id.textview_weight_goal_value));

        // General stays paused while the goal screens are in front and is resumed at 357 to show
        // them all.
        controller.pause();
        tap(general, R.string.activity_general_height);
        ActivityHeightGoalSettings height = follow(general);
        height.onClickHeight(null);
        NumberPicker feet = (NumberPicker) height.findViewById(R.id.numberPickerFeet).findViewById(R.id.numberPicker);
        NumberPicker inches = (NumberPicker) height.findViewById(R.id.numberPickerInch).findViewById(R.id.numberPicker);
        shadowOf(feet).getOnValueChangeListener().onValueChange(feet, 0, 5);
        shadowOf(inches).getOnValueChangeListener().onValueChange(inches, 0, 6);
        height.findViewById(R.id.button_height_goal_settings_back).performClick();
        // 5 ft 6 in = 5 × 12 + 6 = 66 inches.
        assertEquals(66, DbInfo.getHeightGoal());

        tap(general, R.string.activity_general_sleep_goal);
        ActivitySleepGoalSettings sleep = follow(general);
        tap(sleep, text(sleep, R.id.textview_sleep_goal_value));
        pick(6);
        sleep.findViewById(R.id.button_sleep_goal_settings_back).performClick();
        // Index 6 in the picker gives 7 hours, which is stored in seconds: 7 × 3600 = 25200.
        assertEquals(7 * 3600, DbInfo.getSleepGoal());

        tap(general, R.string.activity_general_water_goal);
        ActivityWaterGoalSettings water = follow(general);
        water.onClickMilliliter(null);
        tap(water, text(water, R.id.textview_water_goal_value));
        pick(9);
        // Index 9 gives a stored goal of 80, shown in millilitres as 80 × 30 = 2400.
        assertEquals(general.getString(R.string.water_ml_shortcut, 80 * 30), text(water, R.id.textview_water_goal_value));
        water.findViewById(R.id.button_water_goal_settings_back).performClick();
        assertEquals(80, DbInfo.getWaterIntakeGoal());

        controller.resume();
        assertEquals("5' 6\"", text(general, R.id.textview_height_goal_value));
        assertEquals("7 hours", text(general, R.id.textview_sleep_goal_value));
        assertEquals(general.getString(R.string.water_ml_shortcut, 80 * 30), text(general, R.id.textview_water_intake_goal_value));
    }

    @Test
    public void lockingTheLanguageToEnglishShowsTheScreensInEnglish() {
        // With French as the device language, the social row of Settings is hidden.
        Locale.setDefault(Locale.FRENCH);
        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
        ActivitySettings settings = controller.get();
        assertEquals(View.GONE, settings.findViewById(R.id.layout_settings_social).getVisibility());

        // Settings is paused so that its resume at 374 picks up the language lock.
        controller.pause();
        tap(settings, R.string.activity_settings_general);
        ActivityGeneral general = follow(settings);
        ((Switch) general.findViewById(R.id.switch_show_app_in_eng)).setChecked(true);
        controller.resume();
        // Turning on the lock changes the default locale itself to English.
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_settings_social).getVisibility());
    }

    @Test
    public void unlockingTheLanguageAfterAnotherScreenShowsTheDeviceLanguageAgain() {
        Locale.setDefault(Locale.FRENCH);
        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
        ActivitySettings settings = controller.get();
        controller.pause();
        tap(settings, R.string.activity_settings_general);
        ((Switch) ((ActivityGeneral) follow(settings)).findViewById(R.id.switch_show_app_in_eng)).setChecked(true);
        controller.resume();
        assertEquals("en", Locale.getDefault().getLanguage());

        controller.pause();
        tap(settings, R.string.activity_settings_general);
        ((Switch) ((ActivityGeneral) follow(settings)).findViewById(R.id.switch_show_app_in_eng)).setChecked(false);
        controller.resume();
        // Turning off the lock brings back the device language that was in place before it, and
        // the social row is hidden again.
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals(View.GONE, settings.findViewById(R.id.layout_settings_social).getVisibility());
    }
}
