package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.common.ActivityCommonTextInput;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.FertilityData;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.lifestyle.ActivityExercisesSettings;
import com.solberix.tracker.lifestyle.ActivityNutritionSettings;
import com.solberix.tracker.lifestyle.ActivitySleepSettings;
import com.solberix.tracker.lifestyle.ActivityStepsSettings;
import com.solberix.tracker.lifestyle.ActivityWaterIntakeSettings;
import com.solberix.tracker.ttc.activity.ActivityTTCTemperature;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.TranslationHelper;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The day entry: period start or end, the note text, moods, symptoms, temperature, weight, pills,
 * intimacy, fertility signs, TTC tests and the lifestyle lists of one day, kept in that day's
 * Ptnotes2 row. The calendar opens it with "yyyymmdd" and "inperiod", the charts with "inperiod"
 * and "selected_tab", the tab bar with nothing (today). Changes are written only by Save; the
 * database helpers tell DataChangeManager (and through it TTCDataChangeManager) of each write.
 */
public class ActivityAddNote extends SuperActivity {

    /**
     * The four sections of the screen, in the order of its tab bar.
     */
    public enum TAB_INDEX {
        /**
         * The order must match the tab buttons in showTab, which selects a button by this ordinal.
         */
        MOODS_INDEX, SYMPTOMS_INDEX, LIFESTYLE_INDEX, NOTES_TTC_INDEX
    }

    /**
     * Each screen started for a result has its own code, so onActivityResult can tell which one
     * answered.
     */
    private final int TEMPERATURE_CODE = 100;
    private final int WEIGHT_CODE = 200;
    private final int PILLS_CODE = 300;
    private final int FERTILITY_CODE = 400;
    private final int SLEEP_CODE = 500;
    private final int NUTRITION_CODE = 600;
    private final int WATER_CODE = 700;
    private final int EXERCISE_CODE = 800;
    private final int REMARK_CODE = 900;

    /**
     * TTC tests whose value is the index of a choice of the method (0 being none). The pregnancy
     * test is read with the ovulation kit's choices, as Ptnotes2.getTTCNoteSummary reads it.
     */
    private final String[] TTC_CHOICE_KEYS = {TTCManager.OK_KEY, TTCManager.FM_KEY, TTCManager.FE_KEY, TTCManager.OW_KEY};
    /**
     * TTC tests that are only flags (1 when done), as the note summary shows them.
     */
    private final String[] TTC_FLAG_KEYS = {TTCManager.AI_KEY, TTCManager.II_KEY, TTCManager.VF_KEY};
    /**
     * This is not a TTCManager key. getTTCValue and setTTCValue treat any unknown key as the
     * pregnancy test, so it only has to differ from the TTC keys.
     */
    private final String PREGNANCY_TEST_KEY = "pregnancy_test";

    /**
     * The day being edited, as an int in yyyymmdd form.
     */
    private int yyyymmdd;
    private boolean inPeriod;
    private TAB_INDEX selectedTab;

    /**
     * The day's note as loaded (id > 0) or a new one; the screen edits it in place until Save.
     */
    private Ptnotes2 note;
    private Lifestyle lifestyle;

    // symptom id -> amount (0 light, 1 medium, 2 heavy), in the order they were picked
    private LinkedHashMap<String, Integer> selectedSymptoms;
    private LinkedHashSet<String> selectedMoods;
    private LinkedHashSet<String> selectedPills;

    /**
     * A day that is inside a period (and is not itself a start) offers "period ended"; any other
     * day offers "period started".
     */
    private boolean showsPeriodEnd;
    /**
     * The state of the period switch, meaning "started" or "ended" as showsPeriodEnd says.
     */
    private boolean periodMarked;
    /**
     * Whether the day should have an ovulation row; savePeriods writes it.
     */
    private boolean ovulatedToday;

    /**
     * The weight the exercise screens work calories out with, in the unit shown.
     */
    private float savedWeight;

    private LinearLayout moodsLayout;
    private LinearLayout symptomsLayout;
    private LinearLayout pillsLayout;
    private LinearLayout ttcLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_note);

        // With no extras, the screen edits today on the notes tab.
        yyyymmdd = CommonUtils.getTodayYyyyMmDd();
        selectedTab = TAB_INDEX.NOTES_TTC_INDEX;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            yyyymmdd = extras.getInt("yyyymmdd", yyyymmdd);
            if (extras.getSerializable("selected_tab") != null) {
                selectedTab = (TAB_INDEX) extras.getSerializable("selected_tab");
            }
        }
        // The tab bar passes nothing, so the day's period state is looked up as the calendar does.
        if (extras != null && extras.containsKey("inperiod")) {
            inPeriod = extras.getBoolean("inperiod");
        } else {
            inPeriod = CalendarViewUtils.isDayPeriodDay(yyyymmdd);
        }

        // This must come before setUpPeriodRow and setUpIntimacy, which read the period state and
        // the note it loads.
        loadNote();

        ((TextView) findViewById(R.id.textview_add_note_date)).setText(CalendarViewUtils.getDateStringWithDay(yyyymmdd, true));

        // The layouts are found before the fill methods below, which clear and refill them.
        moodsLayout = (LinearLayout) findViewById(R.id.layout_add_note_moods);
        symptomsLayout = (LinearLayout) findViewById(R.id.layout_add_note_symptoms);
        pillsLayout = (LinearLayout) findViewById(R.id.layout_add_note_pills);
        ttcLayout = (LinearLayout) findViewById(R.id.layout_add_note_ttc);

        setUpPeriodRow();
        setUpIntimacy();

        if (ApplicationPeriodTrackerLite.isHideOvulAndFertility()) {
            findViewById(R.id.layout_add_note_fertility_section).setVisibility(View.GONE);
        }

        // With TTC on, temperature is logged with the TTC tests; otherwise with the lifestyle rows.
        boolean isTTCModeEnabled = TTCManager.isTTCModeEnabled();
        findViewById(R.id.layout_add_note_temperature_ttc).setVisibility(isTTCModeEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_add_note_temperature).setVisibility(isTTCModeEnabled ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.button_add_note_tab_notes)).setText(isTTCModeEnabled ? R.string.addnote_tab_notes_ttc : R.string.activity_data_notes);

        // Exercises are only offered in English, as the calendar only shows them then.
        if (!CommonUtils.isLanguageEnglish()) {
            findViewById(R.id.layout_add_note_exercise).setVisibility(View.GONE);
        }

        fillMoods();
        fillSymptoms();
        fillPills();
        fillTTCTests();
        // The lists are filled before updateValues and showTab, so the first tab shows complete
        // rows.
        updateValues();

        showTab(selectedTab);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_add_note_titlebar);
        setBackgroundById(R.id.button_add_note_cancel);
        setBackgroundById(R.id.button_add_note_save);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The pills screen only adds, edits or hides pills; the rows are read again on any return.
        if (requestCode == PILLS_CODE) {
            // This runs before the result check because a return from the pills screen counts
            // whatever its result. selectedPills is kept, so choices made before stay.
            fillPills();
            return;
        }

        // A cancelled screen or one with no data leaves the note as it is.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            case TEMPERATURE_CODE:
                // ActivityTTCTemperature sends the time back as an "HHMMSS" string.
                takeTemperature(data.getStringExtra("temp_value"), data.getStringExtra("temp_hhmmss"),
                        data.getBooleanExtra("temp_disregarded", false));
                break;
            case WEIGHT_CODE:
                // A missing value reads as 0, which takeWeight handles as a blank field.
                takeWeight(data.getFloatExtra("input_value", 0));
                break;
            case REMARK_CODE:
                // The text input hands back only a typed line; it never empties the remark.
                note.setRemark(data.getStringExtra("inputted_text"));
                break;
            case FERTILITY_CODE:
                FertilityData fertilityData = (FertilityData) data.getSerializableExtra("fertility_data");
                // With no data returned, the fertility fields keep their values.
                if (fertilityData != null) {
                    note.setCm(fertilityData.getCervicalMucus());
                    note.setCoPosition(fertilityData.getCervicalPosition());
                    note.setCoTexture(fertilityData.getCervicalTexture());
                    note.setCoOpening(fertilityData.getCervicalOpening());
                    // Ovulation is not a note field; it is held here until savePeriods writes it
                    // as a period row.
                    ovulatedToday = fertilityData.isOvulatedToday();
                }
                break;
            case SLEEP_CODE:
                lifestyle.setSleepNoteList((ArrayList<Sleep>) data.getSerializableExtra("sleep_list"));
                break;
            case NUTRITION_CODE:
                lifestyle.setNutritionNoteList((ArrayList<Nutrition>) data.getSerializableExtra("nutrition_list"));
                break;
            case WATER_CODE:
                // The water screen always returns one entry; one of no water is not kept, so an
                // emptied day stays empty.
                ArrayList<Water> waterList = (ArrayList<Water>) data.getSerializableExtra("water_list");
                int totalWater = 0;
                for (Water water : waterList) {
                    totalWater += water.getAmountIntake();
                }
                lifestyle.setWaterNoteList(totalWater > 0 ? waterList : new ArrayList<Water>());
                break;
            case EXERCISE_CODE:
                lifestyle.setExerciseNoteList((ArrayList<Exercise>) data.getSerializableExtra("exercises"));
                // A weight typed for the calorie calculator is the day's weight.
                float weightInput = data.getFloatExtra("saved_weight_input", 0);
                if (weightInput > 0) {
                    savedWeight = weightInput;
                    // The typed value is in the unit shown and is stored converted, as takeWeight
                    // stores it.
                    note.setWeight(TemperatureWeightUtils.getWeightForDb(weightInput));
                }
                break;
            default:
                break;
        }

        // Every handled result can change a row, so all the row values are shown again.
        updateValues();
    }

    /**
     * Leaves the day as it is stored.
     */
    public void backClick(View v) {
        // Nothing has been written yet, because the edits live only in note until Save.
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    public void saveClick(View v) {
        // The data is written before leaving, and RESULT_OK tells the caller the day may have
        // changed.
        saveNote();
        setResult(RESULT_OK);
        onBackPressed();
    }

    public void onClickTab(View v) {
        // The tab buttons' tags must be the enum constant names, or valueOf throws
        // IllegalArgumentException.
        showTab(TAB_INDEX.valueOf(v.getTag().toString()));
    }

    //-------------------------------------------------------- notes and TTC

    public void onClickTemperature(View v) {
        Intent intent = new Intent(this, ActivityTTCTemperature.class);
        // A temperature of 0 means none, so the input then starts empty.
        intent.putExtra("temp_value", note.getTemp() > 0 ? TemperatureWeightUtils.getTemperatureStringForUI(note.getTemp(), true) : "");
        intent.putExtra("temp_hhmmss", note.getTempHHMMSS());
        intent.putExtra("temp_disregarded", note.getTempDisregarded() == 1);
        startActivityForResult(intent, TEMPERATURE_CODE);
    }

    /**
     * The note text is one line typed on the common text input, which starts empty.
     */
    public void onClickRemark(View v) {
        Intent intent = new Intent(this, ActivityCommonTextInput.class);
        // No current text is passed; whatever comes back replaces the remark.
        startActivityForResult(intent, REMARK_CODE);
    }

    public void onClickFertility(View v) {
        // The fertility screen gets the current values and hands them all back together.
        FertilityData fertilityData = new FertilityData();
        fertilityData.setCervicalMucus(note.getCm());
        fertilityData.setCervicalPosition(note.getCoPosition());
        fertilityData.setCervicalTexture(note.getCoTexture());
        fertilityData.setCervicalOpening(note.getCoOpening());
        fertilityData.setOvulatedToday(ovulatedToday);

        Intent intent = new Intent(this, ActivityOthersFertility.class);
        intent.putExtra("fertility_data", fertilityData);
        startActivityForResult(intent, FERTILITY_CODE);
    }

    public void onClickEditPills(View v) {
        Intent intent = new Intent(this, ActivityOthersPills.class);
        startActivityForResult(intent, PILLS_CODE);
    }

    /**
     * The three intimacy choices: a tap on the chosen button clears it (0), a tap on another
     * chooses that one; the value is the button's tag.
     */
    public void onClickIntimacyProtection(View v) {
        // The tags must be the numbers updateIntimacyButtons checks: 1 or 2 for protection and
        // orgasm, and 1 to 3 for position.
        int value = Integer.parseInt(v.getTag().toString());
        note.setIntimacyProtection(note.getIntimacyProtection() == value ? 0 : value);
        updateIntimacyButtons();
    }

    public void onClickIntimacyOrgasm(View v) {
        int value = Integer.parseInt(v.getTag().toString());
        note.setIntimacyOrgasm(note.getIntimacyOrgasm() == value ? 0 : value);
        updateIntimacyButtons();
    }

    public void onClickIntimacyPosition(View v) {
        int value = Integer.parseInt(v.getTag().toString());
        note.setIntimacyPosition(note.getIntimacyPosition() == value ? 0 : value);
        updateIntimacyButtons();
    }

    //-------------------------------------------------------- lifestyle

    public void onClickWeight(View v) {
        Intent intent = new Intent(this, ActivityCommonNumberInput.class);
        intent.putExtra("title", "");
        intent.putExtra("input_label", getString(R.string.text_weight) + " (" + TemperatureWeightUtils.getWeightMeasurementLabel(this) + ")");
        // The stored pounds are shown in the unit set and turned back in takeWeight.
        intent.putExtra("input_value", TemperatureWeightUtils.getWeight(note.getWeight()));
        intent.putExtra("input_value_number_decimal", true);
        intent.putExtra("input_hide_done_button", true);
        startActivityForResult(intent, WEIGHT_CODE);
    }

    public void onClickSleep(View v) {
        Intent intent = new Intent(this, ActivitySleepSettings.class);
        intent.putExtra("sleep_list", lifestyle.getSleepNoteList());
        // The day is passed so the sleep screen knows which date its entries belong to.
        intent.putExtra("note_yyyymmdd", yyyymmdd);
        startActivityForResult(intent, SLEEP_CODE);
    }

    /**
     * Steps come from other sources only; the steps screen shows them and returns nothing.
     */
    public void onClickSteps(View v) {
        Intent intent = new Intent(this, ActivityStepsSettings.class);
        intent.putExtra("step_list", lifestyle.getStepNoteList());
        // The steps screen is started without a request code, so no steps come back here.
        startActivity(intent);
    }

    public void onClickNutrition(View v) {
        Intent intent = new Intent(this, ActivityNutritionSettings.class);
        intent.putExtra("nutrition_list", lifestyle.getNutritionNoteList());
        startActivityForResult(intent, NUTRITION_CODE);
    }

    public void onClickWater(View v) {
        Intent intent = new Intent(this, ActivityWaterIntakeSettings.class);
        intent.putExtra("water_list", lifestyle.getWaterNoteList());
        startActivityForResult(intent, WATER_CODE);
    }

    public void onClickExercise(View v) {
        Intent intent = new Intent(this, ActivityExercisesSettings.class);
        intent.putExtra("exercises", lifestyle.getExerciseNoteList());
        intent.putExtra("note_yyyymmdd", yyyymmdd);
        // This weight is in the unit shown, the same unit the exercise screen may send back as
        // saved_weight_input.
        intent.putExtra("saved_weight", savedWeight);
        startActivityForResult(intent, EXERCISE_CODE);
    }

    //-------------------------------------------------------- loading and saving

    private void loadNote() {
        // A day with no note gets a new one that is stored only on Save. saveNote tells new notes
        // from stored ones by id > 0.
        note = Ptnotes2.getNotesForDay(yyyymmdd);
        if (note == null) {
            note = new Ptnotes2();
            note.setYyyymmdd(yyyymmdd);
        }
        // Columns stored as NULL by older versions read as empty lists.
        if (note.getSymptoms() == null) note.setSymptoms("");
        if (note.getMoods() == null) note.setMoods("");
        if (note.getPills() == null) note.setPills("");

        // A note without other_data has no lifestyle yet; modifyLifestyleNote creates it.
        if (note.getLifestyleNote() == null) {
            note.modifyLifestyleNote(new Lifestyle());
        }
        lifestyle = note.getLifestyleNote();

        selectedSymptoms = new LinkedHashMap<String, Integer>();
        // The symptoms are kept as "id:amount" pairs joined by commas; for example "3:0,7:2" means
        // symptom 3 is light and 7 is heavy. Pieces without exactly two parts, such as the one
        // piece of an empty string, are skipped.
        for (String symptomItem : note.getSymptoms().split(",")) {
            String[] symptomDetails = symptomItem.split(":");
            if (symptomDetails.length == 2) {
                selectedSymptoms.put(symptomDetails[0], Integer.valueOf(symptomDetails[1]));
            }
        }
        // getIdSet drops empty ids, so "" gives an empty set, and a repeated id is kept only once.
        selectedMoods = getIdSet(note.getMoods());
        selectedPills = getIdSet(note.getPills());

        NewDatabaseUtilities database = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        // Period rows of type 0 are starts, type 1 are ends and type 4 are ovulation.
        boolean isPeriodStart = database.periodOnDateExists(yyyymmdd, 0);
        // A day inside a period with no start of its own can be marked as an end; any other day
        // can be marked as a start.
        showsPeriodEnd = inPeriod && !isPeriodStart;
        // The switch starts on when the row it stands for is already stored.
        periodMarked = showsPeriodEnd ? database.periodOnDateExists(yyyymmdd, 1) : isPeriodStart;
        ovulatedToday = database.periodOnDateExists(yyyymmdd, 4);

        // This is the weight in the unit shown, or 0 when the day has none.
        savedWeight = TemperatureWeightUtils.getWeight(note.getWeight());
    }

    /**
     * Writes the periods of the day, then the note: a new note is inserted unless it is empty, a
     * stored one is updated, or deleted once emptied.
     */
    private void saveNote() {
        // The selections are written back first, so isNoteEmpty and the database write see the
        // current choices.
        note.setSymptoms(getSymptomsString());
        note.setMoods(joinIds(selectedMoods));
        note.setPills(joinIds(selectedPills));

        // Period rows are written whatever then happens to the note row.
        savePeriods();

        NewDatabaseUtilities database = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        // A stored note is updated, or deleted once empty. A new note is inserted only when it
        // holds something; a new empty one is never written.
        if (note.getId() > 0) {
            if (note.isNoteEmpty()) {
                database.deleteNote(note);
            } else {
                database.updateNote(note);
            }
        } else if (!note.isNoteEmpty()) {
            database.insertNote(note);
        }
    }

    private void savePeriods() {
        NewDatabaseUtilities database = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        if (showsPeriodEnd) {
            // The store is read again here rather than trusting the state from loading.
            boolean hasEnd = database.periodOnDateExists(yyyymmdd, 1);
            if (periodMarked && !hasEnd) {
                // A period has one end: a stored end of this period moves to this day.
                Periods periodStart = Periods.getImmediateCycleBeforeOrEqual(yyyymmdd);
                Periods periodEnd = periodStart != null ? PeriodUtils.getPeriodEndForPeriodStart(periodStart.getYyyymmdd()) : null;
                if (periodEnd != null) {
                    periodEnd.setYyyymmdd(yyyymmdd);
                    database.updatePeriod(periodEnd);
                } else {
                    database.insertPeriod(new Periods(0, 1, 0.0, yyyymmdd));
                }
            } else if (!periodMarked && hasEnd) {
                // Turning the switch off removes only this day's end.
                database.deletePeriod(database.getPeriodForDayAndType(yyyymmdd, 1));
            }
        } else {
            boolean hasStart = database.periodOnDateExists(yyyymmdd, 0);
            if (periodMarked && !hasStart) {
                // A new start is added only when the day has none, so switching on twice adds no
                // duplicate.
                database.insertPeriod(new Periods(0, 0, yyyymmdd, yyyymmdd));
            } else if (!periodMarked && hasStart) {
                // The start's own end goes with it, so no end is left without its start.
                Periods periodEnd = PeriodUtils.getPeriodEndForPeriodStart(yyyymmdd);
                database.deletePeriod(database.getPeriodForDayAndType(yyyymmdd, 0));
                if (periodEnd != null) {
                    database.deletePeriod(periodEnd);
                }
            }
        }

        // The ovulation row is kept in step with ovulatedToday on its own, whatever the period
        // switch says.
        boolean hasOvulation = database.periodOnDateExists(yyyymmdd, 4);
        if (ovulatedToday && !hasOvulation) {
            database.insertPeriod(new Periods(0, 4, 0.0, yyyymmdd));
        } else if (!ovulatedToday && hasOvulation) {
            database.deletePeriod(database.getPeriodForDayAndType(yyyymmdd, 4));
        }
    }

    /**
     * A blank value removes the day's temperature. Anything else must be a number above zero in
     * the unit set (a comma may stand for the decimal point); it is stored in Celsius with its
     * time and flag. Other input is refused and the day keeps what it had.
     */
    private void takeTemperature(String tempValue, String tempHHMMSS, boolean isDisregarded) {
        if (tempValue == null || tempValue.trim().length() == 0) {
            note.setTemp(0);
            // The time and the flag are cleared too, so neither is kept without a temperature.
            note.setTempHHMMSS(0);
            note.setTempDisregarded(0);
            return;
        }

        // A bad value comes back as -1, so the test below refuses bad text as well as zero and
        // negative numbers.
        float temperature = getInputNumber(tempValue);
        if (temperature > 0) {
            note.setTemp(TemperatureWeightUtils.getTemperatureForDb(temperature));
            // The time "073000" is parsed to 73000, losing the leading zero;
            // getCalendarFromYmdAndHms reads the number back.
            note.setTempHHMMSS(Integer.parseInt(tempHHMMSS));
            note.setTempDisregarded(isDisregarded ? 1 : 0);
        } else {
            showNumberRefusedAlert();
        }
    }

    /**
     * The number input gives 0 for a blank field, which removes the day's weight; a value above
     * zero is stored in pounds; anything else is refused.
     */
    private void takeWeight(float weight) {
        // Only an exact 0 clears the weight.
        if (weight == 0) {
            note.setWeight(0);
            savedWeight = 0;
        } else if (weight > 0 && !Float.isInfinite(weight)) {
            note.setWeight(TemperatureWeightUtils.getWeightForDb(weight));
            savedWeight = weight;
        } else {
            showNumberRefusedAlert();
        }
    }

    /**
     * The typed number, or -1 when the text is not a finite number.
     */
    private float getInputNumber(String text) {
        String numberText = text.trim();
        // For example "36,6" becomes "36.6".
        if (numberText.contains(",")) {
            numberText = numberText.replace(",", ".");
        }
        try {
            float number = Float.valueOf(numberText);
            // Float.valueOf accepts "NaN" and "Infinity", so these are turned into -1 here.
            return (Float.isNaN(number) || Float.isInfinite(number)) ? -1 : number;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void showNumberRefusedAlert() {
        AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error), getString(R.string.addnote_invalid_number)).show();
    }

    //-------------------------------------------------------- screen parts

    private void showTab(TAB_INDEX tab) {
        selectedTab = tab;

        findViewById(R.id.layout_add_note_section_moods).setVisibility(tab == TAB_INDEX.MOODS_INDEX ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_add_note_section_symptoms).setVisibility(tab == TAB_INDEX.SYMPTOMS_INDEX ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_add_note_section_lifestyle).setVisibility(tab == TAB_INDEX.LIFESTYLE_INDEX ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_add_note_section_notes).setVisibility(tab == TAB_INDEX.NOTES_TTC_INDEX ? View.VISIBLE : View.GONE);

        int[] tabButtons = {R.id.button_add_note_tab_moods, R.id.button_add_note_tab_symptoms,
                R.id.button_add_note_tab_lifestyle, R.id.button_add_note_tab_notes};
        for (int i = 0; i < tabButtons.length; i++) {
            TextView tabButton = (TextView) findViewById(tabButtons[i]);
            // This relies on tabButtons following the TAB_INDEX order.
            boolean isSelected = (i == tab.ordinal());
            tabButton.setSelected(isSelected);
            tabButton.setTextColor(isSelected ? SkinHelper.getSelectedThemeSkinColor() : Color.DKGRAY);
            tabButton.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void setUpPeriodRow() {
        ((TextView) findViewById(R.id.textview_add_note_period)).setText(showsPeriodEnd ?
                R.string.activity_calendar_summary_note_period_ended : R.string.period_started);

        final Switch periodSwitch = (Switch) findViewById(R.id.switch_add_note_period);
        // The state is set before the listener is attached, so setting it does not run the refusal
        // check.
        periodSwitch.setChecked(periodMarked);
        periodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A new start is refused where the period log refuses it: inside a pregnancy or
                // too far ahead.
                if (isChecked && !showsPeriodEnd && !ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(yyyymmdd, 0)
                        && isPeriodStartRefused()) {
                    // This call runs the listener again with false, which leaves periodMarked
                    // false.
                    periodSwitch.setChecked(false);
                    return;
                }
                periodMarked = isChecked;
            }
        });
    }

    private boolean isPeriodStartRefused() {
        if (PregnancyModeManager.isPregnancyMode()) {
            Calendar todayCalendar = Calendar.getInstance();
            Calendar dateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
            if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(dateCalendar, todayCalendar) >= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.pregnancy_over_message));
                builder.setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK label sits on the negative button and opens the pregnancy mode
                        // screen; Cancel only closes the dialog.
                        Intent i = new Intent(ActivityAddNote.this, ActivityPregnancyMode.class);
                        startActivity(i);
                    }
                });
                builder.setPositiveButton(getString(R.string.button_cancel), null);
                builder.create().show();
                // The start is refused as soon as the dialog shows, whichever button is then
                // chosen.
                return true;
            }
        }

        if (ApplicationPeriodTrackerLite.isDateFarFromFuture(yyyymmdd)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.too_far_from_future_period_alert));
            builder.setPositiveButton(getString(R.string.button_ok), null);
            builder.create().show();
            return true;
        }

        return false;
    }

    private void setUpIntimacy() {
        if (ApplicationPeriodTrackerLite.isHideIntimacy()) {
            findViewById(R.id.layout_add_note_intimacy).setVisibility(View.GONE);
        }

        Switch intimateSwitch = (Switch) findViewById(R.id.switch_add_note_intimate);
        // The state is set before the listener, so loading does not clear the intimacy details.
        intimateSwitch.setChecked(note.getIntimate() == 1);
        intimateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                note.setIntimate(isChecked ? 1 : 0);
                // The details belong to the intimacy; without it they are cleared.
                if (!isChecked) {
                    note.setIntimacyProtection(0);
                    note.setIntimacyOrgasm(0);
                    note.setIntimacyPosition(0);
                }
                updateIntimacyButtons();
            }
        });

        // This first call shows the loaded values.
        updateIntimacyButtons();
    }

    private void updateIntimacyButtons() {
        // The details are shown only while intimacy is switched on.
        findViewById(R.id.layout_add_note_intimacy_details).setVisibility(note.getIntimate() == 1 ? View.VISIBLE : View.GONE);

        selectButton(R.id.button_add_note_protected, note.getIntimacyProtection() == 1);
        selectButton(R.id.button_add_note_unprotected, note.getIntimacyProtection() == 2);
        selectButton(R.id.button_add_note_orgasm, note.getIntimacyOrgasm() == 1);
        selectButton(R.id.button_add_note_no_orgasm, note.getIntimacyOrgasm() == 2);
        selectButton(R.id.button_add_note_bottom, note.getIntimacyPosition() == 1);
        selectButton(R.id.button_add_note_top, note.getIntimacyPosition() == 2);
        selectButton(R.id.button_add_note_front, note.getIntimacyPosition() == 3);
    }

    private void selectButton(int id, boolean isSelected) {
        View button = findViewById(id);
        button.setSelected(isSelected);
        button.setBackgroundResource(isSelected ? R.drawable.calendar_buttonpressed : R.drawable.calendar_button);
    }

    private void fillMoods() {
        // The rows are cleared first so that a refill does not duplicate them.
        moodsLayout.removeAllViews();

        for (Moods mood : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllVisibleMoods()) {
            // Ids are kept as strings, the form they take in the note's comma list.
            addChosenRow(moodsLayout, TranslationHelper.getTranslation(mood.getName(), this), mood.getImageName(), "" + mood.getId(), selectedMoods);
        }
    }

    /**
     * A row that a tap chooses for the day or not: its id is in the chosen set or not.
     */
    private void addChosenRow(LinearLayout layout, String name, String imageName, final String id, final LinkedHashSet<String> chosen) {
        final View row = getItemRow(name, imageName, id);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false for an id not chosen, so one tap either drops the id or
                // adds it.
                if (!chosen.remove(id)) {
                    chosen.add(id);
                }
                updateChosenRow(row, chosen.contains(id));
            }
        });
        updateChosenRow(row, chosen.contains(id));
        layout.addView(row);
    }

    private void updateChosenRow(View row, boolean isChosen) {
        ((TextView) row.findViewById(R.id.textview_add_note_item_value)).setText(isChosen ? getString(R.string.addnote_item_chosen) : "");
        markItemRow(row, isChosen);
    }

    private void fillSymptoms() {
        symptomsLayout.removeAllViews();

        for (final Symptoms symptom : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllVisibleSymptoms()) {
            final String id = "" + symptom.getId();
            String symptomName = symptom.getName();
            // Flow outside a period is spotting, as the calendar names it.
            if ((symptomName.equalsIgnoreCase("flow notes") || symptomName.equalsIgnoreCase("flow")) && !inPeriod) {
                symptomName = getString(R.string.activity_symptoms_spotting);
            }

            final View symptomView = getItemRow(TranslationHelper.getTranslation(symptomName, this), symptom.getImageName(), id);
            symptomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap steps the amount: light, medium, heavy, then none.
                    Integer amount = selectedSymptoms.get(id);
                    if (amount == null) {
                        // 0 stands for light, matching updateSymptomRow.
                        selectedSymptoms.put(id, 0);
                    } else if (amount < 2) {
                        selectedSymptoms.put(id, amount + 1);
                    } else {
                        selectedSymptoms.remove(id);
                    }
                    updateSymptomRow(symptomView, id);
                }
            });
            updateSymptomRow(symptomView, id);
            symptomsLayout.addView(symptomView);
        }
    }

    private void updateSymptomRow(View symptomView, String id) {
        Integer amount = selectedSymptoms.get(id);
        String amountText = "";
        if (amount != null) {
            // 0 shows light, 1 medium and 2 heavy.
            amountText = getString(amount == 0 ? R.string.light : (amount == 1 ? R.string.medium : R.string.heavy));
        }
        ((TextView) symptomView.findViewById(R.id.textview_add_note_item_value)).setText(amountText);
        markItemRow(symptomView, amount != null);
    }

    /**
     * The visible pills, each chosen or not for the day; pills hidden since stay in the note.
     */
    private void fillPills() {
        // This runs again after the pills screen, so the old rows go first.
        pillsLayout.removeAllViews();

        for (Pill pill : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllVisiblePill()) {
            addChosenRow(pillsLayout, pill.getName(), null, "" + pill.getId(), selectedPills);
        }
    }

    /**
     * The TTC tests of the methods switched on in the TTC settings, and the pregnancy test.
     */
    private void fillTTCTests() {
        ttcLayout.removeAllViews();

        if (!TTCManager.isTTCModeEnabled()) {
            // With TTC off no tests are listed, and any TTC values already in the note are saved
            // unchanged.
            ttcLayout.setVisibility(View.GONE);
            return;
        }

        for (final String key : TTC_CHOICE_KEYS) {
            if (ApplicationPeriodTrackerLite.getTTCMethodStatus(key)) {
                addTTCChoiceRow(key, TTCManager.getTTCMethodTitle(key), key);
            }
        }
        // The pregnancy test is always listed while TTC is on, whichever methods are switched on.
        addTTCChoiceRow(PREGNANCY_TEST_KEY, getString(R.string.ttc_pregnancy_test), TTCManager.OK_KEY);

        for (final String key : TTC_FLAG_KEYS) {
            if (ApplicationPeriodTrackerLite.getTTCMethodStatus(key)) {
                final View flagView = getItemRow(TTCManager.getTTCMethodTitle(key), null, key);
                flagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A flag toggles between 0 and 1.
                        setTTCValue(key, getTTCValue(key) > 0 ? 0 : 1);
                        updateTTCFlagRow(flagView, key);
                    }
                });
                updateTTCFlagRow(flagView, key);
                ttcLayout.addView(flagView);
            }
        }
    }

    private void addTTCChoiceRow(final String key, final String title, final String choicesKey) {
        final String[] choices = TTCManager.getTTCMethodChoices(choicesKey);
        // A method with no choices gets no row.
        if (choices == null) {
            return;
        }

        final View choiceView = getItemRow(title, null, key);
        choiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddNote.this);
                builder.setTitle(title);
                builder.setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value is the index of the choice picked, so picking the first one
                        // sets none (0).
                        setTTCValue(key, which);
                        updateTTCChoiceRow(choiceView, key, choices);
                    }
                });
                builder.create().show();
            }
        });
        updateTTCChoiceRow(choiceView, key, choices);
        ttcLayout.addView(choiceView);
    }

    private void updateTTCChoiceRow(View choiceView, String key, String[] choices) {
        int value = getTTCValue(key);
        ((TextView) choiceView.findViewById(R.id.textview_add_note_item_value)).setText(value > 0 && value < choices.length ? choices[value] : "");
        markItemRow(choiceView, value > 0);
    }

    private void updateTTCFlagRow(View flagView, String key) {
        boolean isSet = getTTCValue(key) > 0;
        ((TextView) flagView.findViewById(R.id.textview_add_note_item_value)).setText(TTCManager.getOnOffValue(isSet));
        markItemRow(flagView, isSet);
    }

    private int getTTCValue(String key) {
        if (key.equals(TTCManager.OK_KEY)) return note.getTtcOPK();
        if (key.equals(TTCManager.FM_KEY)) return note.getTtcFM();
        if (key.equals(TTCManager.FE_KEY)) return note.getTtcFerning();
        if (key.equals(TTCManager.OW_KEY)) return note.getTtcOVW();
        if (key.equals(TTCManager.AI_KEY)) return note.getTtcArtiInsem();
        if (key.equals(TTCManager.II_KEY)) return note.getTtcIntraInsem();
        if (key.equals(TTCManager.VF_KEY)) return note.getTtcVitro();
        // Any other key, including PREGNANCY_TEST_KEY, reads the pregnancy test.
        return note.getPregTest();
    }

    private void setTTCValue(String key, int value) {
        if (key.equals(TTCManager.OK_KEY)) note.setTtcOPK(value);
        else if (key.equals(TTCManager.FM_KEY)) note.setTtcFM(value);
        else if (key.equals(TTCManager.FE_KEY)) note.setTtcFerning(value);
        else if (key.equals(TTCManager.OW_KEY)) note.setTtcOVW(value);
        else if (key.equals(TTCManager.AI_KEY)) note.setTtcArtiInsem(value);
        else if (key.equals(TTCManager.II_KEY)) note.setTtcIntraInsem(value);
        else if (key.equals(TTCManager.VF_KEY)) note.setTtcVitro(value);
        else note.setPregTest(value);
    }

    /**
     * One row of a list: the "<image>_calendar_button" drawable of a symptom or mood (none for
     * other rows), its name and its value.
     */
    private View getItemRow(String name, String imageName, String tag) {
        View itemView = ViewGenerator.generateRowViewWithTag(this, R.layout.activity_add_note_item, tag);
        ((TextView) itemView.findViewById(R.id.textview_add_note_item_name)).setText(name);

        ImageView iconView = (ImageView) itemView.findViewById(R.id.imageview_add_note_item_icon);
        if (imageName != null && imageName.length() > 0) {
            // drop a trailing underscore and turn spaces into underscores for the drawable name
            int index = imageName.indexOf("_");
            if (index == (imageName.length() - 1)) {
                imageName = imageName.replace("_", "");
            }
            imageName = imageName.replace(" ", "_");
            iconView.setImageResource(getResources().getIdentifier(imageName + "_calendar_button", "drawable", getPackageName()));
        } else {
            iconView.setVisibility(View.GONE);
        }

        return itemView;
    }

    private void markItemRow(View itemView, boolean isSelected) {
        itemView.setSelected(isSelected);
        itemView.setBackgroundResource(isSelected ? R.drawable.calendar_buttonpressed : R.drawable.calendar_button);
    }

    /**
     * Shows the current values of the rows that open other screens.
     */
    private void updateValues() {
        ((TextView) findViewById(R.id.textview_add_note_remark_value)).setText(note.getRemark());

        String temperature = "";
        // A temperature of 0 means none; a time of 0 means no time, and then only the temperature
        // is shown.
        if (note.getTemp() > 0) {
            temperature = TemperatureWeightUtils.getTemperatureStringWithUnit(note.getTemp());
            if (note.getTempHHMMSS() > 0) {
                temperature += ", " + CalendarViewUtils.getTimeString(CalendarViewUtils.getCalendarFromYmdAndHms(yyyymmdd, note.getTempHHMMSS()), true);
            }
        }
        ((TextView) findViewById(R.id.textview_add_note_temperature_value)).setText(temperature);
        ((TextView) findViewById(R.id.textview_add_note_temperature_ttc_value)).setText(temperature);

        String weight = note.getWeight() > 0 ? TemperatureWeightUtils.getWeightStringWithUnit(note.getWeight()) : "";
        ((TextView) findViewById(R.id.textview_add_note_weight_value)).setText(weight);

        StringBuilder fertility = new StringBuilder();
        if (note.getCm() > 0) {
            fertility.append(FertilityData.getCervicalMucusOriginal(note.getCm())).append(", ");
        }
        if (note.getCervicalObservationString(true).length() > 0) {
            fertility.append(note.getCervicalObservationString(true)).append(", ");
        }
        if (ovulatedToday) {
            fertility.append(FertilityData.getOvulatedString(true)).append(", ");
        }
        String fertilityText = fertility.toString();
        // The last separator is dropped, so "A, B, " becomes "A, B".
        if (fertilityText.endsWith(", ")) {
            fertilityText = fertilityText.substring(0, fertilityText.length() - 2);
        }
        ((TextView) findViewById(R.id.textview_add_note_fertility_value)).setText(fertilityText);

        ((TextView) findViewById(R.id.textview_add_note_sleep_value)).setText(lifestyle.getSleepCalendarSummaryNote());
        ((TextView) findViewById(R.id.textview_add_note_steps_value)).setText(lifestyle.getStepsCalendarSummaryNote());
        ((TextView) findViewById(R.id.textview_add_note_nutrition_value)).setText(lifestyle.getCaloriesConsumedCalendarSummaryNote());
        ((TextView) findViewById(R.id.textview_add_note_water_value)).setText(lifestyle.getWaterCalendarSummaryNote());
        ((TextView) findViewById(R.id.textview_add_note_exercise_value)).setText(lifestyle.getExerciseCalendarSummaryNote());
    }

    private String getSymptomsString() {
        StringBuilder symptoms = new StringBuilder();
        // The pairs are written in the order they were picked, in the "id:amount" form loadNote
        // reads back.
        for (Map.Entry<String, Integer> symptom : selectedSymptoms.entrySet()) {
            if (symptoms.length() > 0) {
                symptoms.append(",");
            }
            symptoms.append(symptom.getKey()).append(":").append(symptom.getValue());
        }
        return symptoms.toString();
    }

    private LinkedHashSet<String> getIdSet(String ids) {
        LinkedHashSet<String> idSet = new LinkedHashSet<String>();
        // Splitting "" gives one empty piece, which is skipped.
        for (String id : ids.split(",")) {
            if (id.length() > 0) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    private String joinIds(LinkedHashSet<String> ids) {
        StringBuilder joined = new StringBuilder();
        for (String id : ids) {
            if (joined.length() > 0) {
                joined.append(",");
            }
            joined.append(id);
        }
        return joined.toString();
    }
}
