/*
 * Shows the user's saved day notes for one month, either as a calendar grid or as a list, with a
 * text summary and tappable icon buttons for the selected day. Selecting a date runs getData,
 * which builds textNotesSummary through getDataTextInfo and fills iconNotesSummary through
 * getDataIconInfo; the date listener then shows the text, lays out the icon rows and applies
 * highlighting. The list reuses getDataTextInfo for every note in the displayed month through
 * populateList and MyArrayAdapter, whose per-row dialog edits, moves, deletes or emails a note.
 * onResume applies the skin, requests ads, registers local broadcast receivers according to the
 * app mode and refreshes whichever view isListView selects, and onPause unregisters those
 * receivers. The clicked icon's summary string is kept in the application singleton, so the same
 * icon can stay highlighted as the user moves between days.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.CalendarIconInformation;
import com.solberix.tracker.container.FertilityData;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.TranslationHelper;
import com.solberix.tracker.utils.ViewGenerator;
import com.solberix.tracker.widgets.CalendarView;
import com.solberix.tracker.widgets.PeriodCalendarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityCalendar extends SuperActivity {
    /**
     * Width of one icon button in dp. getPixels converts it for splitting label text, and
     * updateIconButtonsDisplay adds 2 dp to it when working out how many buttons fit in a row.
     */
    private final int BUTTON_WIDTH = 39;
    private PeriodCalendarView periodCalendarView;
    /**
     * Icon entries for the selected day, rebuilt by getDataIconInfo in a fixed order: moods,
     * symptoms, pills, then the Lite-only weight, temperature and lifestyle values. The first
     * entry is the one auto-selected for today's date.
     */
    private ArrayList<CalendarIconInformation> iconNotesSummary;
    private TextView note;
    private LinearLayout buttonsContainer;
    /**
     * The single icon button currently shown as pressed, or null when none is. showIconsInSummary
     * reads it after toggling to decide whether the singleton keeps an icon summary or is cleared.
     */
    private ImageButton previouslySelectedButton;
    /**
     * Text summary of the selected day, reassigned by each getData call and read by the date
     * listener straight afterwards.
     */
    private StringBuilder textNotesSummary;
    private ListView calendarListView;
    private TextView calendarMonthTextView;
    private MyArrayAdapter arrayAdapter;
    /**
     * True while the list layout is showing; onResume, the month picker and the broadcast
     * receivers use it to choose between rebuilding the list and re-navigating the calendar.
     */
    private boolean isListView;
    private MonthYearPickerFragment monthYearFragment;
    /**
     * Set when the month or a note changes while the list is showing; onClickCalendar consumes it
     * once to re-navigate the calendar so the grid matches the list's month and data.
     */
    private boolean listViewUpdate;
    /**
     * Date of the note chosen for moving, set by the list dialog's change button before the date
     * picker opens. While it is 0, dateSaveClick moves nothing and only refreshes the list.
     */
    private int dateForChange;
    /**
     * Set in onRestart and not reset in this class, so after the first return to this screen the
     * first icon for today is no longer auto-selected.
     */
    private boolean hasAppBeenPaused = false;
    private DatePickerFragment datePickerFragment;
    /**
     * Records that the mode 2 receivers were registered, so unregisterReceivers removes exactly
     * that set even if the app mode changed in between.
     */
    private boolean hasRegisteredCompanionReceivers;
    /**
     * Records that the mode 1 alert receiver was registered; cleared again by unregisterReceivers.
     */
    private boolean hasRegisteredStandardDataReceivers;

    // Ads related variables
    private PublisherAdView adView;
    /**
     * Height of the calendar content container captured before the ad view is built, so the ad
     * callbacks can shrink it while an ad shows and restore it when loading fails.
     */
    private int calendarContentContainerHeight;
    /**
     * Handed to the remove-ads view in requestForAds; any message it receives opens the join
     * patron page.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    /**
     * Builds the view references once. The clicked icon name is cleared first so no highlight from
     * an earlier visit is carried into this screen. The title is made invisible in both branches;
     * updateUIForAppMode later decides whether it shows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar);

        ApplicationPeriodTrackerLite.setClickedCalendarIconName("");
        iconNotesSummary = new ArrayList<CalendarIconInformation>();
        note = (TextView) findViewById(R.id.textview_note);
        buttonsContainer = (LinearLayout) findViewById(R.id.layout_iconsbutton_container);

        // Made visible here and hidden again in the non-deluxe branch, so only deluxe mode shows
        // the inline legend; the other modes get the key button that opens ActivityLegend instead.
        findViewById(R.id.layout_legends).setVisibility(View.VISIBLE);

        if (ApplicationPeriodTrackerLite.isDeluxeMode()) {
            findViewById(R.id.textview_calendar_title).setVisibility(View.INVISIBLE);
            View layoutAds = (View)findViewById(R.id.layout_ads_container);
            if (layoutAds != null)
                layoutAds.setVisibility(View.GONE);
            findViewById(R.id.image_button_calendar_key).setVisibility(View.GONE);
        } else {
            findViewById(R.id.textview_calendar_title).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_legends).setVisibility(View.GONE);
            findViewById(R.id.image_button_calendar_key).setVisibility(View.VISIBLE);
        }

        // create the calendarview
        periodCalendarView = (PeriodCalendarView) findViewById(R.id.calendarview_calendar);
        // Prepares the calendar's data before the listeners are attached, so the first date
        // selection already has data to read.
        periodCalendarView.createData();
        periodCalendarView.setOnDateSelectedListener(calendarListener);
        periodCalendarView.setOnMonthClickedListener(monthClickedListener);

        // create the list view
        calendarListView = (ListView) findViewById(R.id.listview_calendar_list);
        // The adapter starts empty; rows arrive only through populateList calling setItemsArray.
        arrayAdapter = new MyArrayAdapter(this);
        calendarListView.setAdapter(arrayAdapter);

        // set up month year header
        calendarMonthTextView = (TextView) findViewById(R.id.textview_calendar_month);

        TextView prevMonthTextView = (TextView) findViewById(R.id.imageview_month_previous);
        TextView nextMonthTextView = (TextView) findViewById(R.id.imageview_month_next);

        // set text color
        int themeColor = SkinHelper.getSelectedThemeSkinColor();
        // The month header and both arrow labels take the selected theme colour so the header
        // matches the skin.
        calendarMonthTextView.setTextColor(themeColor);
        nextMonthTextView.setTextColor(themeColor);
        prevMonthTextView.setTextColor(themeColor);
    }

    /**
     * Registered only in the Lite build outside mode 2; a user state change refreshes the ad area
     * and re-navigates the calendar through updateUIForPatronSubscription.
     */
    private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUIForPatronSubscription();
        }
    };

    /**
     * Same response as userStateChangeReceiver, triggered when a patron purchase finishes, so ads
     * disappear and lock icons clear after subscribing.
     */
    private final BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUIForPatronSubscription();
        }
    };

    /**
     * Destroys the ad view, releases the calendar's data and icon list, and clears the saved icon
     * name so the next calendar screen starts with no highlight.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        manipulateAdsView("destroy");

        periodCalendarView.clearData();
        iconNotesSummary.clear();

        ApplicationPeriodTrackerLite.setClickedCalendarIconName("");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Unregisters the receivers added in onResume and pauses the ad view; the two are paired so no
     * receiver outlives the visible screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        displayLogs("onPause");

        unregisterReceivers();

        manipulateAdsView("pause");
    }

    /**
     * The skin is applied before the refresh at the end so the selected-day colour is already set
     * when the calendar redraws. Ads are requested only in the Lite build, and registerReceivers
     * runs before the mode-dependent UI update and the data refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();

        applySkin();

        if (ApplicationPeriodTrackerLite.isLite()) {
            requestForAds();
        }

        manipulateAdsView("resume");

        registerReceivers();

        updateUIForAppMode();

        // refresh data
        if (isListView) {
            // Rebuilding from the calendar's month keeps the list in step with the grid and picks
            // up notes edited in ActivityAddNote.
            populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
        } else {
            // Going to the calendar's own current day redraws the grid in place, so changes made
            // on other screens appear without moving the selection.
            periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()), true);
        }
    }

    /**
     * onRestart only runs when the activity returns from being stopped, for example after
     * ActivityAddNote closes.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        hasAppBeenPaused = true;
    }

    /**
     * Reads the selected-day colour from the skin assets under the skin name plus "calendarColor",
     * falling back to the natureg colour when the skin has none. The setter is static, so the
     * colour applies to PeriodCalendarView as a class, not to one view.
     */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.dummy_calendar_titlebar);
        setBackgroundById(R.id.button_calendar_home);

        setBackgroundById(R.id.button_calendar);
        setBackgroundById(R.id.button_list);

        int selectedDayColor = SkinHelper.theme_natureg_calendarColor;
        Object assetColor = SkinHelper.getAssets(ApplicationPeriodTrackerLite.getSkin() + "calendarColor");
        if (assetColor != null) {
            selectedDayColor = ((Integer)assetColor).intValue();
        }

        PeriodCalendarView.setSelectedDayColor(selectedDayColor);

    }

    /**
     * Runs after onResume, so for the skins pressNavButton recognises, its pressed and unpressed
     * backgrounds replace the ones applySkin gave button_calendar and button_list.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (isListView) {
            pressNavButton(1);
        } else {
            pressNavButton(0);
        }
    }

    //header bar -> a tap on this will take u to the Home page
    public void homeClick(View v) {
        // Leaves through the normal back handling instead of starting a new home activity.
        onBackPressed();
    }

    /**
     * Moves the grid back a month, then rebuilds the header and list even when the grid is
     * showing; listViewUpdate makes a later onClickCalendar re-navigate the grid once.
     */
    public void onClickMonthPrevious(View v) {
        displayLogs("onClickMonthPrevious");
        //update calendar
        periodCalendarView.prevMonth(false);
        
        // update list view
        listViewUpdate = true;
        ((TextView)findViewById(R.id.textview_calendar_month)).setText(getMonthYearText());
        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
    }

    /**
     * Mirror of onClickMonthPrevious for the next month, with the same header and list rebuild.
     */
    public void onClickMonthNext(View v) {
        //update calendar
        periodCalendarView.nextMonth(false);

        // update list view
        listViewUpdate = true;
        ((TextView)findViewById(R.id.textview_calendar_month)).setText(getMonthYearText());
        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
    }

    /**
     * Unlike addClick this does not check the app mode; updateUIForAppMode hides the plus button
     * in mode 2.
     */
    public void onClickPlusButton(View v) {
        addEditNote();
    }

    /**
     * Ignored in mode 2, where notes are read-only.
     */
    public void addClick(View v) {
        if(ApplicationPeriodTrackerLite.getAppMode()!=2) {
            addEditNote();
        }
    }

    /**
     * Opens the note editor for the calendar's selected day, passing the date as a yyyymmdd int
     * and whether that day is a period day.
     */
    private void addEditNote() {
        int currentlySelectedYyyymmdd = periodCalendarView.getCurrentYyyymmdd();
        Intent intent = new Intent(this, ActivityAddNote.class);
        intent.putExtra("yyyymmdd", currentlySelectedYyyymmdd);
        intent.putExtra("inperiod", CalendarViewUtils.isDayPeriodDay(currentlySelectedYyyymmdd));
        startActivity(intent);
    }

    
    /*
     * Calendar Legend button.
     */
    public void nextLegendClick(View v) {
        // Opens the legend screen that explains the calendar markings.
        Intent intent = new Intent(this, ActivityLegend.class);
        startActivity(intent);
    }

    /**
     * Moves the note saved on dateForChange to newDate. The move is refused with an error dialog
     * when newDate already has a note. Any pregnancy info stays on the original date: it is copied
     * out, stripped from the moved note, then saved on a note at the old date. The list is rebuilt
     * afterwards whether or not anything moved.
     */
    public void dateSaveClick(int newDate) {

        if (dateForChange != 0) {

            Ptnotes2 pt = Ptnotes2.getNotesForDay(dateForChange);

            if (pt != null) {

                // Checking the target first means an existing note on newDate is never
                // overwritten; the user sees the error and both notes stay where they were.
                if (ApplicationPeriodTrackerLite.getDatabaseUtilities().noteOnDateExists(newDate)) {
                    final String title = getString(R.string.error);
                    String error_message = getString(R.string.choose_note_error);

                    AlertDialogMaker.getNeutralCustomDialog(this, title, error_message).show();
                } else {
                    // The pregnancy info is copied before setPregnancyInfo(null) clears it from
                    // the moved note, so it can be written back to the old date below.
                    PregnancyInfo pregnancyInfo = null;

                    if (pt.getPregnancyInfo() != null) {
                        pregnancyInfo = new PregnancyInfo();
                        pregnancyInfo.copyDetails(pt.getPregnancyInfo());
                    }

                    pt.setYyyymmdd(newDate);
                    pt.setPregnancyInfo(null);

                    // The old date is passed along with the note, which now carries newDate, so
                    // the database update can find the row under its old key.
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().updateNoteWithNewYyyymmdd(pt, dateForChange);

                    // Reads the old day again after the move. A new note is created if nothing is
                    // left there, so the copied pregnancy info always has a note to live on; with
                    // no pregnancy info nothing is left behind.
                    pt = Ptnotes2.getNotesForDay(dateForChange);

                    if (pt == null) {
                        pt = new Ptnotes2();
                    }

                    // The date is set again because a freshly created note has none yet.
                    pt.setYyyymmdd(dateForChange);
                    pt.setPregnancyInfo(pregnancyInfo);
                    pt.setProcessChangeOnce(true);

                    if (pregnancyInfo != null) {
                        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(pt);
                    }
                }
            }
        }

        // Rebuilds the list for the calendar's month so the moved note shows under its new date,
        // or unchanged if the move was refused.
        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
    }

    /*
     * Get the notes saved for a particular day.
     */
    private void getDataIconInfo(Ptnotes2 note) {
        // Cleared first, so a null note leaves the icon list empty and no buttons are drawn.
        iconNotesSummary.clear();

        if (note != null) {
            // for mood
            if (!(note.getMoods().equals(""))) {
                // Moods are stored as comma-separated ids; each id is looked up and translated,
                // which works for default and custom moods alike.
                String[] moods = note.getMoods().split(",");
                for (String moodID : moods) {

                    // get translated string for moods from Moods table.
                    // This function works for both default list and custom list.
                    String moodName = TranslationHelper.getTranslation(Moods.getMoodNameById(moodID), this);
                    // An id whose name translates to empty or null gets no icon at all.
                    if (moodName != null && moodName.length() > 0) {
                        try {
                            // Capitalises the first letter, so "tired" becomes "Tired" and a
                            // one-letter name "a" becomes "A"; this matches the capitalisation
                            // getDataTextInfo uses, which highlightTextNote relies on to find the
                            // text.
                            if (moodName.length() > 1) {
                                moodName = moodName.substring(0, 1).toUpperCase() + moodName.substring(1);
                            } else {
                                moodName = moodName.substring(0, 1).toUpperCase();
                            }
                        } catch (Exception e) {
                            // Nothing to log here
                        }

                        // The database supplies the icon's base image name;
                        // getSummaryViewButtonSet later adds "_calendar_button" to build the
                        // drawable name.
                        String imageName = ApplicationPeriodTrackerLite.getDatabaseUtilities().getMoodImageNameById(moodID);

                        // drop a trailing underscore and turn spaces into underscores for the drawable name
                        int index = imageName.indexOf("_");
                        // indexOf finds the first underscore, so underscores are stripped only
                        // when that first one is the final character: "calm_" becomes "calm",
                        // while "a_b_" keeps both. Spaces then become underscores, so "low mood"
                        // becomes "low_mood".
                        if(index == (imageName.length()-1)) {
                            imageName = imageName.replace("_", "");
                        }
                        imageName = imageName.replace(" ", "_");

                        // Display text and button title are both the translated name, the same
                        // text getDataTextInfo writes into the summary, so tapping the icon can
                        // highlight it there.
                        iconNotesSummary.add(new CalendarIconInformation(moodID, imageName, "mood", moodName, moodName));
                    }
                }
            }

            // for symptoms
            if (!(note.getSymptoms().equals(""))) {
                // Symptom entries have the form "id:amount"; only the id is needed for the icon,
                // the amount appears in the text summary.
                String[] symptoms = note.getSymptoms().split(",");
                for (String symptomItem : symptoms) {
                    String id = symptomItem.split(":")[0];
                    String symptomName = Symptoms.getSymptomNameById(id);


                    // Flow and flow notes get no icon button; the text summary still lists them,
                    // renamed to spotting on non-period days.
                    if (!symptomName.equalsIgnoreCase("flow notes") && !symptomName.equalsIgnoreCase("flow")) {

                        // trans-name
                        // get symptom translation
                        String symptomTranslatedName = TranslationHelper.getTranslation(symptomName, this);

                        // Same image-name clean-up as for moods: trailing underscore only when it
                        // is the first underscore, then spaces to underscores.
                        String imageName = ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomImageNameById(id);

                        // drop a trailing underscore and turn spaces into underscores for the drawable name
                        int index = imageName.indexOf("_");
                        if(index == (imageName.length()-1)) {
                            imageName = imageName.replace("_", "");
                        }
                        imageName = imageName.replace(" ", "_");

                        // Typed "symptom", which makes highlightTextNote search for the name
                        // followed by a Light, Medium or Heavy suffix.
                        iconNotesSummary.add(new CalendarIconInformation(id, imageName, "symptom", symptomTranslatedName,
                                symptomTranslatedName));
                    }
                }
            }

            // for pills
            if ((note.getPills() != null) && (!note.getPills().equals(""))) {
                // Only pills the database reports as visible get a button. Every pill uses the
                // shared "pill" image, and its button shows the name exactly as stored.
                String[] pills = note.getPills().split(",");
                for (String pillID : pills) {
                    if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isPillVisible(pillID)) {
                        String pillName = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pillID);
                        String pillDisplayName = pillName;

                        int index = pillName.indexOf("_");
                        if(index == (pillName.length()-1)) {
                            pillName = pillName.replace("_", "");
                        }

                        // turn spaces into underscores
                        pillName = pillName.replace(" ", "_");
                        iconNotesSummary.add(new CalendarIconInformation(pillID, "pill", "pill", pillDisplayName, pillDisplayName));
                    }
                }
            }

            // for short routine data, e.g. weight, sleep, steps, etc.
            if (ApplicationPeriodTrackerLite.isLite()) {
                // weight
                if (note.getWeight() != 0) {
                    // Weight and temperature icons are Lite-only; 0 means nothing was recorded.
                    // The display text combines the formatted value and its unit label, matching
                    // the value in the text summary.
                    String weight = TemperatureWeightUtils.getWeightStringForUI(note.getWeight(), true) + " " + TemperatureWeightUtils.getWeightMeasurementLabel(this);
                    iconNotesSummary.add(new CalendarIconInformation("0", "weight", "weight", weight, getString(R.string.text_weight)));
                }

                // temperature
                if (note.getTemp() != 0) {
                    // Temperature follows the same pattern, with the degrees label appended to the
                    // formatted value.
                    String temp = TemperatureWeightUtils.getTemperatureStringForUI(note.getTemp(), true) + " " + TemperatureWeightUtils.getTemperatureDegreesLabel();
                    iconNotesSummary.add(new CalendarIconInformation("0", "temp", "temperature", temp, getString(R.string.text_temperature)));
                }

                // lifestyle -- add only the non-zero values
                if (note.hasLifestyleData()) {
                    // Each lifestyle value gets a button only when its total is above 0; the
                    // display text is the matching summary note from the Lifestyle object.
                    Lifestyle lifestyleNote = note.getLifestyleNote();

                    if (note.getLifestyleNote().getTotalSleep() > 0) {
                        iconNotesSummary.add(new CalendarIconInformation("0", "sleep", "sleep", lifestyleNote.getSleepCalendarSummaryNote(), getString(R.string.sleep_text)));
                    }

                    if (note.getLifestyleNote().getTotalSteps() > 0) {
                        iconNotesSummary.add(new CalendarIconInformation("0", "steps", "steps", lifestyleNote.getStepsCalendarSummaryNote(), getString(R.string.steps_text)));
                    }

                    if (note.getLifestyleNote().getTotalCaloriesConsumed() > 0) {
                        iconNotesSummary.add(new CalendarIconInformation("0", "calories", "calories_consumed", lifestyleNote.getCaloriesConsumedCalendarSummaryNote(), getString(R.string.nutrition_calories_text)));
                    }

                    if (note.getLifestyleNote().getTotalWaterAmount() > 0) {
                        iconNotesSummary.add(new CalendarIconInformation("0", "water", "water", lifestyleNote.getWaterCalendarSummaryNote(), getString(R.string.water_text)));
                    }

                    // The exercise button additionally requires the app language to be English.
                    if ((note.getLifestyleNote().getTotalCaloriesBurned() > 0) && CommonUtils.isLanguageEnglish()) {
                        iconNotesSummary.add(new CalendarIconInformation("0", "exercise", "exercise", lifestyleNote.getExerciseCalendarSummaryNote(), getString(R.string.exercise_text)));
                    }
                }
            }
        }
    }

    /*
     * Get the text info (for moods, symptoms, remarks, etc) saved for a particular day.
     */
    private StringBuilder getDataTextInfo(Ptnotes2 notes, int dateYyyymmdd) {
        // Builds the multi-line day summary in a fixed order: remark, moods, symptoms, weight and
        // temperature, lifestyle, pills, fertility, pregnancy, and finally a notes line for
        // period, intimacy and ovulation flags. A newline is added before a section only when text
        // already precedes it. notes may be null; the period and ovulation flags are still read
        // from the database, so a day without a note can still produce text. populateList skips
        // days whose result is empty.
        StringBuilder notesSummary = new StringBuilder();

        displayLogs("getDataTextInfo->dateYyyymmdd=" + dateYyyymmdd);
        boolean hasIntimacy = false;
        String intimacyString = "";

        if (notes != null) {
            // The free-text remark comes first with no label, so every later section checks the
            // length before adding a newline.
            notesSummary.append(notes.getRemark());

            // for mood
            displayLogs("getData moods->" + notes.getMoods());

            // The moods label is written before the list, and a newline precedes it only if the
            // remark produced text.
            if (!(notes.getMoods().equals(""))) {

                if (notesSummary.length() != 0) {
                    notesSummary.append("\n");
                }
                notesSummary.append(getString(R.string.activity_calendar_moods));
                
                String[] moods = notes.getMoods().split(",");
                // Names are joined with ", " and no separator follows the last one, so ids 3,5
                // give "Label Happy, Calm".
                for (int i = 0; i < moods.length; i++) {

                    // get translated string for moods from Moods table
                    // this function works for both default list and custom list
                    String moodName =
                            TranslationHelper.getTranslation(Moods.getMoodNameById(moods[i]), this);
                    if (moodName != null && moodName.length() > 0) {
                        // capitalise 1st letter of mood name
                        try {
                            if (moodName.length() > 1) {
                                moodName = moodName.substring(0, 1).toUpperCase() + moodName.substring(1);
                            } else {
                                moodName = moodName.substring(0, 1).toUpperCase();
                            }
                        } catch (Exception e) {
                            // Nothing to log here
                        }

                        notesSummary.append(moodName);
                        // not last mood
                        if (i != moods.length - 1) {
                            notesSummary.append(", ");
                        }
                    }
                }
            }

            // for symptoms
            displayLogs("getData symptoms->" + notes.getSymptoms());
            if (!(notes.getSymptoms().equals(""))) {
                if (notesSummary.length() != 0) {
                    notesSummary.append("\n");
                }
                notesSummary.append(getString(R.string.activity_calendar_symptoms));

                String[] symptoms = notes.getSymptoms().split(",");
                for (int i = 0; i < symptoms.length; i++) {
                    // Each symptom entry must have the form "id:amount", with amount 0, 1 or 2
                    // meaning light, medium or heavy. An entry without a colon is skipped. The
                    // text "Name (Light)" is what highlightTextNote searches for.
                    String[] symptomDetails = symptoms[i].split(":");
                    // An entry without a colon is skipped; with several colons only the first two
                    // parts are used.
                    if (symptomDetails.length < 2) {
                        continue;
                    }
                    String id = symptomDetails[0];
                    String amount = symptomDetails[1];

                    // Amount codes other than 0, 1 or 2 are shown exactly as stored.
                    if (amount.equals("0")) {
                        amount = getString(R.string.light);
                    }

                    if (amount.equals("1")) {
                        amount = getString(R.string.medium);
                    }

                    if (amount.equals("2")) {
                        amount = getString(R.string.heavy);
                    }

                    // The name is fetched before translation so the flow check compares the stored
                    // English names; flow on a non-period day is relabelled as spotting before it
                    // is translated.
                    String symptomName = Symptoms.getSymptomNameById(id);

                    // if symptom is flow or flow notes,
                    if ((symptomName.equalsIgnoreCase("flow notes") || symptomName.equalsIgnoreCase("flow"))) {
                        // if symptom is flow or flow note and is not a period,
                        if (!CalendarViewUtils.isDayPeriodDay(notes.getYyyymmdd())) {
                            // change name of symptom to spotting.
                            symptomName = getString(R.string.activity_symptoms_spotting);
                        }
                        // if symptom is flow or flow note and is a period,
                        // no change
                        // otherwise, keep the name as is.
                    }

                    // trans-name
                    // get symptom translation
                    String translatedSymptomName = TranslationHelper.getTranslation(symptomName, this);
                    // An entry "7:1" whose symptom is named Cramps becomes "Cramps (Medium)";
                    // highlightTextNote searches for exactly this "name (amount)" form.
                    String symptomWithValue = translatedSymptomName + " (" + amount + ")";

                    notesSummary.append(symptomWithValue);
                    displayLogs("getData notesSummary->" + notesSummary);

                    //if its not the last symptom
                    if (i != symptoms.length - 1) {
                        notesSummary.append(", ");
                    }
                }
            }

            // weight
            if (notes.getWeight() > 0) {
                // Weight is written as "Weight: value unit, " with a trailing separator so a
                // temperature can join the same line.
                String weight = TemperatureWeightUtils.getWeightStringForUI(notes.getWeight(), true) + " " + TemperatureWeightUtils.getWeightMeasurementLabel(this);

                if (notesSummary.length() != 0) {
                    notesSummary.append("\n");
                }
                notesSummary.append(getString(R.string.text_weight)).append(": ");
                notesSummary.append(weight);
                notesSummary.append(", ");
            }

            // temp
            if (notes.getTemp() > 0) {
                String temp = TemperatureWeightUtils.getTemperatureStringForUI(notes.getTemp(), true) + " " + TemperatureWeightUtils.getTemperatureDegreesLabel();

                // If weight was just written the summary ends with ", " and temperature continues
                // that line, giving "Weight: 60 kg, Temperature: 36.5 °C"; otherwise temperature
                // starts a new line.
                if (!notesSummary.toString().endsWith(", ")) {
                    notesSummary.append("\n");
                }
                notesSummary.append(getString(R.string.text_temperature)).append(": ");
                notesSummary.append(temp);
                displayLogs("getData notesSummary->" + notesSummary);
            }

            // check for separator ", " at end of string and remove
            if (notesSummary.toString().endsWith(", ")) {
                // Removes the separator left when weight was recorded without a temperature.
                notesSummary.delete(notesSummary.length() - 2, notesSummary.length());
            }

            // for lifestyle
            if (notes.hasLifestyleData()) {
                // Lifestyle gets its own line, with the whole block produced by the note's
                // calendar summary.
                if (notesSummary.length() > 0)
                    notesSummary.append("\n");

                String lifestyle = notes.getLifeStyleCalendarSummaryNote();
                notesSummary.append(lifestyle);
            }

            // for pills
            if ((notes.getPills() != null) && (!notes.getPills().equals(""))) {
                // Visible pill names are joined with ", " and the last two characters are trimmed,
                // so "A, B, " becomes "A, B"; if no pill is visible, no pills line is written.
                String[] pills = notes.getPills().split(",");
                StringBuilder visiblePillsBuilder = new StringBuilder();

                for (String pillID : pills) {
                    if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isPillVisible(pillID)) {
                        visiblePillsBuilder.append(ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pillID));
                        visiblePillsBuilder.append(", ");
                    }
                }

                String visiblePills = visiblePillsBuilder.toString();

                if (visiblePills.length() > 0) {
                    visiblePills = visiblePills.substring(0, visiblePills.length() - 2);
                    if (notesSummary.length() != 0) {
                        notesSummary.append("\n");
                    }
                    notesSummary.append(getString(R.string.activity_others_pills)).append(": ");
                    notesSummary.append(visiblePills);
                }
            }

            // for intimacy
            if (notes.getIntimate() == 1 && ApplicationPeriodTrackerLite.isHideIntimacy() == false) {
                // Intimacy is only recorded here and written later on the notes line; the
                // hide-intimacy setting suppresses it.
                hasIntimacy = true;
                intimacyString = notes.getIntimacyNoteSummary();
            }

            // ttc
            if (!ApplicationPeriodTrackerLite.isHideOvulAndFertility()) {
                // Fertility details are shown only when ovulation and fertility are not hidden. A
                // note with a TTC note uses that summary; otherwise only the cervix line is built.
                if (notes.hasTTCNote()) {
                    if (notesSummary.length() != 0) {
                        notesSummary.append("\n");
                    }
                    // Appending ttc temp etc in calender view
                    notesSummary.append(notes.getTTCNoteSummary());
                } else {
                    // Collects the cervix line separately so its trailing ", " can be trimmed
                    // before it joins the summary.
                    StringBuilder builderTemp = new StringBuilder();

                    if (notes.hasCervicalNotes()) {
                        notesSummary.append("\n");
                        builderTemp.append(getString(R.string.activity_others_fertility_cervix)).append(": ");

                        // CM
                        if (notes.getCm() != 0) {
                            // The value from getCm is written through
                            // FertilityData.getCervicalMucusOriginal followed by ", ", and the
                            // observation string follows when any position, texture or opening
                            // value is above 0.
                            builderTemp.append((notes.getCm() != 0) ? FertilityData.getCervicalMucusOriginal(notes.getCm()) + ", " : "");
                        }

                        // Cervical Observation
                        if (notes.getCoPosition() > 0 || notes.getCoTexture() > 0 || notes.getCoOpening() > 0)
                            builderTemp.append(notes.getCervicalObservationString(false));

                        String text = builderTemp.toString();

                        if (text.endsWith(", ")) {
                            text = text.substring(0, text.length() - 2);
                        }
                        notesSummary.append(text);
                    }


                }
            }

            // for pregnancy
            if (notes.getPregnancyInfo() != null) {
                // Pregnancy info goes last among the note sections and builds its own text from
                // the PregnancyInfo object.
                if (notesSummary.length() > 0) notesSummary.append("\n");

                notesSummary.append(notes.getPregnancyInfo().getPregnancyInfoSummary(this));
            }
        }

        // for general notes and period days
        boolean isPeriodStarted = ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dateYyyymmdd, 0);

        // These lookups depend only on the date, not on the note, so they run even when notes is
        // null.
        boolean isPeriodEnd = ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dateYyyymmdd, 1);

        // ttc
        boolean isManualOvulation = !ApplicationPeriodTrackerLite.isHideOvulAndFertility() &&
                ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dateYyyymmdd, 4);

        // general notes
        if (hasIntimacy || isPeriodStarted || isPeriodEnd || isManualOvulation) {

            // The "Notes: " label is written only when at least one of the four flags below is
            // set.
            if (notesSummary.length() != 0) {
                notesSummary.append("\n");
            }
            notesSummary.append(getString(R.string.activity_data_notes)).append(": ");
        }

        // Each flag item ends with ", " and the final cleanup strips the last one, so period
        // started plus intimacy with no type gives "Notes: Period started, Intimate".
        if (isPeriodStarted) {
            notesSummary.append(getString(R.string.period_started)).append(", ");
        }

        if (isPeriodEnd) {
            notesSummary.append(getString(R.string.activity_calendar_summary_note_period_ended)).append(", ");
        }

        // An intimacy type, when present, is shown in brackets after the label.
        if (hasIntimacy) {
            notesSummary.append(getString(R.string.activity_legend_intimate));

            // If intimacy type is not empty, then show the type also e.g. sex, masturbation, etc
            if (intimacyString.length() > 0) {
                notesSummary.append(" (");
                notesSummary.append(intimacyString);
                notesSummary.append(") ").append(", ");
            } else {
                notesSummary.append(", ");
            }
        }

        // ttc
        if (isManualOvulation) {
            // Ovulation is always the last item on the notes line and carries no separator.
            notesSummary.append(getString(R.string.activity_others_fertility_ovul));
        }

        // Drops the separator left by the last flag item.
        if (notesSummary.toString().endsWith(", ")) {
            notesSummary.delete(notesSummary.length() - 2, notesSummary.length());
        }

        // Removes one trailing newline, such as the one the cervix branch can leave when no text
        // follows it.
        if (notesSummary.length() != 0) {
            if (notesSummary.charAt(notesSummary.length() - 1) == '\n') {
                notesSummary.deleteCharAt(notesSummary.length() - 1);
            }
        }

        return notesSummary;
    }

    /*
     * Get all relevant data for selected date
     */
    private void getData(int yyyymmdd) {
        // Loads the note for the date, rebuilds the text summary and, outside mode 2, the icon
        // list. In mode 2 the icon list keeps its old contents, but the date listener shows no
        // buttons there.
        displayLogs("getData");

        Ptnotes2 notes = CalendarViewUtils.getNoteForDate(yyyymmdd);


        textNotesSummary = getDataTextInfo(notes, yyyymmdd);
        if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
            getDataIconInfo(notes);
        }
    }

    /**
     * Runs for every date selection in this order: data, text with any saved highlight, icon
     * buttons (which may select and highlight one), then the calendar's note icon.
     */
    private final CalendarView.OnDateSelectedListener calendarListener = new CalendarView.OnDateSelectedListener() {

        @Override
        public void onDateSelected(RelativeLayout cell, int yyyymmdd) {
            displayLogs("calendarListener");

            getData(yyyymmdd);

            updateNoteTextView(textNotesSummary.toString());

            // no Tappable buttons in companion mode.
            if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
                // Today's date is the only case in which updateIconButtonsDisplay may auto-select
                // the first icon.
                boolean isSelectedDayToday = (yyyymmdd == CommonUtils.getTodayYyyyMmDd());

                updateIconButtonsDisplay(isSelectedDayToday);
            }

            // update calendar note icon
            periodCalendarView.showHideNoteIcon();
        }
    };

    /**
     * Tapping the month title opens the same month/year picker as onClickMonth.
     */
    private final CalendarView.OnMonthClickedListener monthClickedListener = new CalendarView.OnMonthClickedListener() {
        @Override
        public void onMonthClicked() {
            showMonthYearPicker();
        }
    };

    /**
     * Date picker dialog with the day field hidden, so the user chooses only a month and year.
     * pickerMonth is 0-based, as in Calendar. The save listener reads the result back through
     * getYYYYMMDD.
     */
    public static class MonthYearPickerFragment extends DialogFragment {
        private int pickerYear;
        private int pickerMonth;
        private int pickerDay;
        private DialogInterface.OnClickListener saveListener;
        private DialogInterface.OnClickListener cancelListener;

        public void setListeners(DialogInterface.OnClickListener save, DialogInterface.OnClickListener cancel) {
            saveListener = save;
            cancelListener = cancel;
        }

        /**
         * Only the month and year are taken from the date; the day is forced to 1 so the picker
         * starts on the first of that month.
         */
        public void setYYYYMMDD(int ymd) {
            Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(ymd);

            pickerDay = 1;
            pickerMonth = calendar.get(Calendar.MONTH);
            pickerYear = calendar.get(Calendar.YEAR);
        }

        /**
         * Builds a yyyymmdd int with two-digit month and day: pickerMonth 2 and pickerDay 5 give
         * the suffix "0305", so the result is pickerYear × 10000 + 305.
         */
        public int getYYYYMMDD() {
            String month = "" + (pickerMonth + 1);
            if ((pickerMonth + 1) < 10) {
                month = "0" + (pickerMonth + 1);
            }

            String day = "" + pickerDay;
            if (pickerDay < 10) {
                day = "0" + pickerDay;
            }

            return Integer.valueOf(pickerYear + month + day);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // No date-set listener is given; the Go and Cancel buttons installed below replace the
            // dialog's own buttons.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), null, pickerYear, pickerMonth, pickerDay) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);

                    // hide the day picker so only month and year can be chosen
                    int dayViewID = getContext().getResources().getIdentifier("android:id/day", null, null);

                    if (dayViewID != 0) {
                        View dayPicker = findViewById(dayViewID);
                        if (dayPicker != null) {
                            dayPicker.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    pickerYear = year;
                    pickerMonth = month;
                    pickerDay = day;
                }
            };

            // A null cancel listener, as passed by showMonthYearPicker, leaves only the dialog's
            // default dismissal.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_go), saveListener);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), cancelListener);

            return dialog;
        }
    }

    /**
     * The fragment and its Go listener are created once and reused. Go moves the calendar to the
     * first of the chosen month, then either rebuilds the list and header or navigates the grid.
     * The picker always opens on today's month, not on the one being shown, and the isAdded check
     * stops a second tap from showing it twice.
     */
    private void showMonthYearPicker() {
        if (monthYearFragment == null) {
            monthYearFragment = new MonthYearPickerFragment();

            monthYearFragment.setListeners(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int yyyymmdd = monthYearFragment.getYYYYMMDD();
                    Calendar dateSaved = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);

                    periodCalendarView.setCurrentDay(dateSaved);

                    if(isListView) {
                        listViewUpdate = true;
                        calendarMonthTextView.setText(getMonthYearText());
                        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
                    } else {
                        periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd), true);
                    }

                    hideMonthYearPicker();
                }
            }, null);
        }

        if (!monthYearFragment.isAdded()) {
            Calendar todayCalendar = Calendar.getInstance();
            int todayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(todayCalendar);

            monthYearFragment.setYYYYMMDD(todayYyyymmdd);
            monthYearFragment.show(getSupportFragmentManager(), "monthYearPicker");
        }
    }

    /**
     * Dismisses the reused fragment after Go; it stays in monthYearFragment for the next opening.
     */
    private void hideMonthYearPicker() {
        if (monthYearFragment != null) {
            monthYearFragment.dismiss();
        }
    }

    /**
     * Calendar button click, show calendar view
     *
     * @param: View v
     */
    public void onClickCalendar(View v) {
        // If the month changed or a note was edited while the list was showing, the grid is
        // re-navigated once before it becomes visible again.
        isListView = false;

        if (listViewUpdate) {
            listViewUpdate = false;
            periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()), true);
        }

        findViewById(R.id.layout_calendar_list).setVisibility(View.GONE);
        findViewById(R.id.layout_calendar).setVisibility(View.VISIBLE);

        pressNavButton(0);
    }

    /**
     * Index 0 marks the calendar button pressed and 1 the list button. Skins are matched by
     * substring of the skin name, and each recognised skin swaps the two button backgrounds and
     * the left and right container backgrounds; for any other skin only the icon images change.
     */
    private void pressNavButton(int index) {
        displayLogs("pressNavButton");

        String theme = ApplicationPeriodTrackerLite.getSkin();

        switch (index) {
        
            case 0: // calendar
                displayLogs("0");
                ((ImageButton) findViewById(R.id.button_list))
                        .setImageResource(R.drawable.icon_list_transparent);
                ((ImageButton) findViewById(R.id.button_calendar))
                        .setImageResource(R.drawable.icon_calendar_transparent_pressed);


                // The pressed-left container background marks the calendar half of the toggle as
                // active; every skin block below follows the same four-view pattern.
                if (theme.contains("theme_natureg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_right);
                }
                if (theme.contains("theme_girlyg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_right);
                }
                if (theme.contains("theme_beachyg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_right);
                }
                if (theme.contains("theme_retrog_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_right);
                }
                if (theme.contains("theme_glamg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_right);
                }
                if (theme.contains("theme_glowg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_right);
                }
                if (theme.contains("theme_holidayg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_right);
                }
                if (theme.contains("theme_luxg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_right);
                }
                if (theme.contains("theme_outdoorsyg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_right);
                }

                if (theme.contains("theme_partyg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_right);
                }

                if (theme.contains("theme_stageg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_right);
                }

                if (theme.contains("theme_fantasyg_")) {
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_pressed_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_right);
                }

                break;
            // Mirror of case 0: the list icon is pressed and the right container gets the pressed
            // background.
            case 1: // list
                displayLogs("1");

                ((ImageButton) findViewById(R.id.button_list))
                        .setImageResource(R.drawable.icon_list_transparent_pressed);
                ((ImageButton) findViewById(R.id.button_calendar))
                        .setImageResource(R.drawable.icon_calendar_transparent);


                if (theme.contains("theme_natureg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_pressed_right);
                }
                if (theme.contains("theme_girlyg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_pressed_right);
                }
                if (theme.contains("theme_beachyg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_pressed_right);
                }
                if (theme.contains("theme_retrog_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_pressed_right);
                }
                if (theme.contains("theme_glamg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_pressed_right);
                }
                if (theme.contains("theme_glowg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_pressed_right);
                }
                if (theme.contains("theme_holidayg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_pressed_right);
                }
                if (theme.contains("theme_luxg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_pressed_right);
                }
                if (theme.contains("theme_outdoorsyg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_pressed_right);
                }

                if (theme.contains("theme_partyg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_pressed_right);
                }

                if (theme.contains("theme_stageg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_pressed_right);
                }

                if (theme.contains("theme_fantasyg_")) {
                    findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
                    findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
                    findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_left);
                    findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_pressed_right);
                }

                break;
        }
    }

    /**
     * The plain text is set first, then the saved icon's entry is highlighted again, because a new
     * day's text starts with no spans. Empty text hides the view only in mode 2; in other modes
     * the empty view stays visible.
     */
    private void updateNoteTextView(String noteText) {
        if (noteText != null && noteText.length() > 0) {
            note.setVisibility(View.VISIBLE);
            note.setText(noteText);

            // The saved value is the getStringSummary form of a CalendarIconInformation; the
            // string constructor rebuilds it to recover the type and display text to highlight.
            String savedIcon = ApplicationPeriodTrackerLite.getClickedCalendarIconName();

            // check if any tappable buttons were saved in the singleton. If so, highlight those entries in the text notes
            if (savedIcon.length() > 0) {

                // use selected array to get highlighted text information and name
                CalendarIconInformation information = new CalendarIconInformation(savedIcon);
                String itemType = information.getType();
                String displayText = information.getDisplayText();

                highlightTextNote(displayText, itemType, true);
            }
        } else {
            if(ApplicationPeriodTrackerLite.getAppMode()==2) {
                note.setVisibility(View.GONE);
            }
            note.setText("");
        }
    }

    /**
     * Rebuilds the icon buttons into horizontal rows, starting a new row once the current row
     * holds as many buttons as fit across the screen. A button is added to its row before the row
     * is checked for being full, so a row is attached when it fills or when the last icon is
     * added.
     */
    private void updateIconButtonsDisplay(boolean isSelectedDayToday) {
        displayLogs("updateIconButtonsDisplay");

        buttonsContainer.removeAllViews();

        // The tap-to-view hint is hidden when there are no icons or in the deluxe build.
        if ((iconNotesSummary.size() == 0) || ApplicationPeriodTrackerLite.isDeluxe()) {
            findViewById(R.id.textView_tap_to_view).setVisibility(View.GONE);
        } else {
            findViewById(R.id.textView_tap_to_view).setVisibility(View.VISIBLE);
        }

        // Width per button in pixels, for example (39 + 2) × 2.0 = 82 px at density 2.
        float w = (BUTTON_WIDTH + 2) * this.getResources().getDisplayMetrics().density;
        int childrenAdded = 0;

        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // In right-to-left layouts the 12 dp row inset moves to the right side.
        if (this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            rowLayoutParams.setMargins(0, (int) getPixels(0),
                    (int) getPixels(12), (int) getPixels(2));
        else
            rowLayoutParams.setMargins((int) getPixels(12), (int) getPixels(0),
                    0, (int) getPixels(2));

        // create the first row
        LinearLayout rowLayout = new LinearLayout(getApplicationContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(rowLayoutParams);
        // layout params for each button set added to a row
        RelativeLayout.LayoutParams setParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Buttons per row = (screen width − 12 dp) / (15 dp + w). A 1080 px screen at density 3
        // gives (1080 − 36) / (45 + 123) = 6.2, so 6 buttons per row.
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // number of buttons that fit in one row
        int numberOfChildren = (int) ((screenSize.x - (getPixels(12))) / (getPixels(15) + w));

        for (int i = 0; i < iconNotesSummary.size(); i++) {
            CalendarIconInformation information = iconNotesSummary.get(i);

            if (information != null) {
                try {
                    String imageName = information.getImageName();
                    String buttonTitle = information.getButtonTitle();

                    displayLogs("imageName->" + imageName);

                    boolean isSelected = false;

                    // automatically select the first icon in the list if user is viewing today's date
                    if (i == 0 && isSelectedDayToday && !hasAppBeenPaused) {
                        // The first icon for today is auto-selected only for patron subscribers or
                        // the deluxe build, and only before the first onRestart; it is also saved
                        // to the singleton so the selection follows the user to other days.
                        if (PatronSubscriptionEngine.isPatronSubscriber() || ApplicationPeriodTrackerLite.isDeluxe()) {
                            ApplicationPeriodTrackerLite.setClickedCalendarIconName(information.getStringSummary());
                            isSelected = true;
                        }
                    }
                    RelativeLayout layout = getSummaryViewButtonSet(buttonTitle, imageName, information, isSelected);
                    // One LayoutParams object with a 15 dp end margin is shared by every button
                    // set.
                    setParams.setMarginEnd((int) getPixels(15));
                    layout.setLayoutParams(setParams);
                    rowLayout.addView(layout);
                    rowLayout.invalidate();

                    // add the row once it is full or the last item was added
                    if (numberOfChildren == ++childrenAdded || i == iconNotesSummary.size() - 1) {
                        // A full or final row is attached to the container; a new row is started
                        // only if icons remain, so no empty row is added.
                        buttonsContainer.addView(rowLayout);

                        // start a new row if more items remain
                        if (i < iconNotesSummary.size() - 1) {
                            childrenAdded = 0;

                            rowLayout = new LinearLayout(this);
                            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                            rowLayout.setLayoutParams(rowLayoutParams);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        buttonsContainer.invalidate();
    }

    /**
     * Inflates one icon set, looks up the drawable named imageName + "_calendar_button" (for
     * example "weight_calendar_button"), and wires both the button and the whole set to open the
     * join patron page when locked, or to toggle selection otherwise.
     */
    private RelativeLayout getSummaryViewButtonSet(final String buttonTitle, String imageName, final CalendarIconInformation information, final boolean isButtonPressed) {
        RelativeLayout rowLayout = (RelativeLayout) ViewGenerator.inflateView(this, R.layout.layout_calendar_tappable_icons);

        int imageResource = getResources().getIdentifier("drawable/" + imageName + "_calendar_button", null, ApplicationPeriodTrackerLite.getInstance().getPackageName());
        final ImageButton tappableButton = (ImageButton) rowLayout.findViewById(R.id.button_calendar);
        tappableButton.setImageResource(imageResource);
        tappableButton.setClickable(true);
        // Set the custom marker on button
        tappableButton.setTag(information);
        tappableButton.setSelected(false);

        tappableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowingLockButton()) {
                    loadJoinPatronPage();
                } else {
                    showIconsInSummary(view);
                }
            }
        });

        ImageView lockImageView = (ImageView) rowLayout.findViewById(R.id.imageView_lock_calendar);

        // While locked, the lock image shows and no selection is applied. Unlocked, a button is
        // selected when asked to, or when its summary matches the saved one ignoring case, which
        // keeps the same icon selected on another day.
        if (isShowingLockButton()) {
            lockImageView.setVisibility(View.VISIBLE);
        } else {
            lockImageView.setVisibility(View.GONE);

            if (isButtonPressed) {
                selectNoteButton(tappableButton, information);
            } else {
                String savedIcon = ApplicationPeriodTrackerLite.getClickedCalendarIconName();
                if (information.getStringSummary().equalsIgnoreCase(savedIcon)) {
                    selectNoteButton(tappableButton, information);
                }
            }
        }

        TextView labelTop = (TextView) rowLayout.findViewById(R.id.textview_button_label_top);

        // Labels appear only in the Lite build. A title wider than the button is split over two
        // labels. For example, with a 78 px button and a 7-character title 77 px wide: 79 ≥ 78, 11
        // px per character, 78 / 11 = 7, minus 1 = 6; that would leave one character on the second
        // line, so the split becomes 5 + 2.
        if (ApplicationPeriodTrackerLite.isLite()) {
            labelTop.setVisibility(View.VISIBLE);

            Rect rect = CommonUtils.getTextRect(labelTop, buttonTitle);
            float w = rect.right - rect.left;
            // split the title over two labels if it is wider than the button
            float buttonWidth = getPixels(BUTTON_WIDTH);
            if (2 + w >= (int) buttonWidth) {
                float pixelPerCharacter = w / buttonTitle.length();
                int numberOfChars = ((int) (buttonWidth / pixelPerCharacter)) - 1;

                if ((buttonTitle.length() - numberOfChars) == 1) {
                    numberOfChars--;
                }

                String first = buttonTitle.substring(0, numberOfChars);
                String second = buttonTitle.substring(numberOfChars);

                TextView labelBottom = (TextView) rowLayout.findViewById(R.id.textview_button_label_bottom);

                labelTop.setText(first);
                labelBottom.setText(second);

                labelBottom.setVisibility(View.VISIBLE);
            } else {
                labelTop.setText(buttonTitle);
            }
        } else {
            labelTop.setVisibility(View.GONE);
        }

        // The whole set is clickable and forwards to the image button, so tapping a label behaves
        // like tapping the icon.
        rowLayout.setClickable(true);

        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowingLockButton()) {
                    loadJoinPatronPage();
                } else {
                    showIconsInSummary(tappableButton);
                }
            }
        });

        return rowLayout;
    }

    /**
     * Highlights the icon's text in green, marks the button pressed and makes it the one tracked
     * in previouslySelectedButton. Exceptions are swallowed, so a failed highlight leaves the
     * button unchanged.
     */
    private void selectNoteButton(ImageButton button, CalendarIconInformation tagValue) {
        try {
            String itemType = tagValue.getType();
            String displayText = tagValue.getDisplayText();

            highlightTextNote(displayText, itemType, true);

            previouslySelectedButton = button;
            button.setSelected(true);
            button.setBackgroundResource(R.drawable.calendar_buttonpressed);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Repaints the earlier button's text in black and restores its normal background, leaving
     * previouslySelectedButton set; the caller then selects the new button.
     */
    private void unselectPreviousButton() {
        if (previouslySelectedButton != null) {
            try {
                CalendarIconInformation tagValue = (CalendarIconInformation) previouslySelectedButton.getTag();
                String itemType = tagValue.getType();
                String highlightText = tagValue.getDisplayText();

                highlightTextNote(highlightText, itemType, false);

                previouslySelectedButton.setSelected(false);
                previouslySelectedButton.setBackgroundResource(R.drawable.calendar_button);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Unlike unselectPreviousButton this clears previouslySelectedButton, which makes
     * showIconsInSummary save an empty icon name.
     */
    private void unselectNoteButton(ImageButton button, CalendarIconInformation tagValue) {
        try {
            String itemType = tagValue.getType();
            String highlightText = tagValue.getDisplayText();

            highlightTextNote(highlightText, itemType, false);

            button.setSelected(false);
            button.setBackgroundResource(R.drawable.calendar_button);
            previouslySelectedButton = null;
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Toggles the tapped button: pressing the selected button again deselects it; pressing another
     * deselects the earlier one and selects this one. At most one button is selected at any time.
     */
    private void showIconsInSummary(View v) {
        Log.d("**** PCV", "showIconsInSummary->");
        ImageButton button = (ImageButton) v;
        CalendarIconInformation iconValue = (CalendarIconInformation) button.getTag();

        if (button.isSelected()) {
            // user has pressed same button so unselect
            unselectNoteButton(button, iconValue);
        } else {
            // unselect previously clicked button and select button user has pressed
            unselectPreviousButton();
            selectNoteButton(button, iconValue);
        }

        // previouslySelectedButton is non-null only after a selection, so this saves the icon
        // summary after a selection and clears it after a deselection.
        if (previouslySelectedButton != null) {
            /**
             * Save the clicked icon information in the application singleton.
             * It will be used to highlight a similar button if present the next day
             * and to display the correct text in the Text view
             */
            ApplicationPeriodTrackerLite.setClickedCalendarIconName(iconValue.getStringSummary());
        } else {
            ApplicationPeriodTrackerLite.setClickedCalendarIconName("");
        }
        // update calendar note icon
        periodCalendarView.showHideNoteIcon();
    }

    /**
     * Colours the first occurrence of the icon's display text in the note, green to select and
     * black to deselect. The text is rebuilt from a plain string each time, so any earlier span is
     * dropped and only one highlight exists at a time. Symptoms are searched with a Light, Medium
     * or Heavy suffix in that order; for "Cramps" with "Cramps (Medium)" in the note, the second
     * pattern matches. If no pattern is found, nothing changes.
     */
    private void highlightTextNote(String iconName, String itemType, boolean highlightGreen) {
        int colorHighlight = Color.BLACK;

        if (highlightGreen) {
            colorHighlight = Color.rgb(122, 158, 54); // green
        }

        int start = -1;
        int end = -1;

        String noteText = note.getText().toString();
        String pattern = iconName;

        if (iconName != null) {
            // The check ignores case, so the "symptom" type set in getDataIconInfo matches.
            if (itemType.equalsIgnoreCase("Symptom")) {
                pattern = iconName + " (" + getString(R.string.light) + ")";

                if (!noteText.contains(pattern)) {
                    pattern = iconName + " (" + getString(R.string.medium) + ")";

                    if (!noteText.contains(pattern)) {
                        pattern = iconName + " (" + getString(R.string.heavy) + ")";
                    }
                }
            }

            start = noteText.indexOf(pattern);
            end = start + pattern.length();
        }

        if ((start > -1) && (end > -1)) {
            try {
                SpannableString textForHighlight = new SpannableString(note.getText().toString());
                textForHighlight = CommonUtils.highlightWithColor(textForHighlight, colorHighlight, start, end);

                note.setText(textForHighlight);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * List button, show list view
     *
     * @param: View v
     */
    public void onClickList(View v) {
        // Switches to the list, marks the list button pressed and rebuilds the header and rows for
        // the calendar's current month.
        isListView = true;

        findViewById(R.id.layout_calendar_list).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_calendar).setVisibility(View.GONE);

        pressNavButton(1);

        calendarMonthTextView.setText(getMonthYearText());
        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
    }

    /**
     * Opens the same month/year picker as tapping the calendar's month title.
     */
    public void onClickMonth(View view) {
        showMonthYearPicker();
    }

    /**
     * Class used for displaying list items in the ListView
     */
    private static class CalendarItem {
        /**
         * Immutable pair of a yyyymmdd date and its summary text, one per list row.
         */
        private int calDate;
        private String calNotes;

        public int getCalDate() {
            return this.calDate;
        }

        public String getCalNotes() {
            return this.calNotes;
        }

        private CalendarItem(int calDate, String calNotes) {
            this.calDate = calDate;
            this.calNotes = calNotes;
        }
    }

    /**
     * Adapter customised for the list view
     */
    public class MyArrayAdapter extends ArrayAdapter<CalendarItem> {
        /**
         * getCount and getView both read calItemsArray, so rows reach the list only through
         * setItemsArray.
         */
        private final Activity context;
        private final ArrayList<CalendarItem> calItemsArray;

        private MyArrayAdapter(Activity context) {
            super(context, R.layout.list_item_calendar_list);
            this.context = context;
            this.calItemsArray = new ArrayList<CalendarItem>();
        }

        /**
         * Replaces the whole row list and notifies the ListView, so every populateList call fully
         * redraws the list.
         */
        private void setItemsArray(ArrayList<CalendarItem> calItems) {
            this.calItemsArray.clear();
            this.calItemsArray.addAll(calItems);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return calItemsArray.size();
        }

        /**
         * Recycled rows keep their ViewHolder in the row tag. The position is stored on the text
         * view and the click listener is attached again on every bind, so a recycled row opens the
         * dialog for the note it currently shows.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;

            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.list_item_calendar_list, null, true);

                holder = new ViewHolder();
                holder.textDate = (TextView) rowView.findViewById(R.id.textview_calendar_list_date);
                holder.textNotes = (TextView) rowView.findViewById(R.id.textview_calendar_list_text);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            holder.textDate.setText(CalendarViewUtils.getDateStringWithDay(calItemsArray.get(position).getCalDate(), false));
            holder.textNotes.setText(calItemsArray.get(position).getCalNotes());
            holder.textNotes.setTag(position);
            holder.textNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position from the tag instead of relying on the captured
                    // parameter, matching the row's latest bind.
                    final int position = (Integer) v.getTag();
                    final Dialog dialog = new Dialog(ActivityCalendar.this);
                    dialog.setContentView(R.layout.option_dialog);
                    dialog.setCancelable(true);

                    dialog.findViewById(R.id.btn_edit_note).setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           //update will happen after going back
                           listViewUpdate = true;

                           int yyyymmdd = calItemsArray.get(position).getCalDate();
                           Intent intent = new Intent(ActivityCalendar.this, ActivityAddNote.class);
                           intent.putExtra("yyyymmdd", yyyymmdd);
                           intent.putExtra("inperiod", CalendarViewUtils.isDayPeriodDay(yyyymmdd));

                           startActivity(intent);
                           dialog.dismiss();
                       }
                    });

                    dialog.findViewById(R.id.btn_change_note).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The date picker fragment and its save listener are created once and
                            // reused; each opening starts on the chosen note's date, and Go passes
                            // the picked date to dateSaveClick as an int.
                            dateForChange = calItemsArray.get(position).getCalDate();

                            if(datePickerFragment == null) {
                                datePickerFragment = new DatePickerFragment();
                                datePickerFragment.setListeners(MyArrayAdapter.this.context, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //update will happen after move is complete
                                        listViewUpdate = true;
                                        int newDate = Integer.valueOf(datePickerFragment.getDate());
                                        dateSaveClick(newDate);
                                    }
                                }, null);

                                datePickerFragment.changeTitle(getString(R.string.choose_note_to_move));
                            }
                            datePickerFragment.setYYYYMMDD("" + dateForChange);
                            datePickerFragment.show(getSupportFragmentManager(), "datePicker");
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btn_delete_note).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Deletion needs confirmation in a separate dialog that cannot be
                            // cancelled by tapping outside it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCalendar.this);
                            
                            builder.setMessage(getString(R.string.dialog_delete_confirm))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.dialog_delete_OK),new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    //update will happen after going back
                                    listViewUpdate = true;

                                    int yyyymmdd = calItemsArray.get(position).getCalDate();
                                    Ptnotes2 existingNote = Ptnotes2.getNotesForDay(yyyymmdd);

                                    // keep pregnancy info; only reset the other note data
                                    if (existingNote != null && existingNote.getPregnancyInfo() != null) {
                                        displayLogs("there is pregnancy, reset only");
                                        existingNote.resetNoteDataExceptPregnancy();

                                        ApplicationPeriodTrackerLite.getDatabaseUtilities().updateNote(existingNote);
                                    } else {
                                        boolean result = ApplicationPeriodTrackerLite.getDatabaseUtilities().deleteNote(existingNote);

                                        if (result) {
                                            displayLogs("Delete note-> something went wrong");
                                        }
                                    }

                                    // Rebuilds the list for the calendar's month so the deleted or
                                    // reset row disappears or updates.
                                    populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
                                }
                            })
                            .setNegativeButton(getString(R.string.dialog_btn_cancel),new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dlg, int id)
                                {
                                    dlg.cancel();
                                 
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btn_email_note).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The "message/rfc822" type asks the chooser for email apps. The body
                            // is the dated heading, a blank line, then the row's summary text.
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("message/rfc822");

                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_notes));
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, CalendarViewUtils.getDateString(calItemsArray.get(position).getCalDate(), true) + "\n\n" + calItemsArray.get(position).getCalNotes());

                            startActivity(Intent.createChooser(intent, ""));
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btn_cancel_note).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel closes the options dialog without changing anything.
                            dialog.cancel();
                        }
                    });

                    dialog.show();
               }
            });

            return rowView;
        }

        private class ViewHolder {
            private TextView textDate;
            private TextView textNotes;
        }
    }

    //listview
    private void populateList(int currentMonth, int currentYear) {
        // Lists every note in the given month whose summary is non-empty. The range runs from the
        // first day to first day + days in month − 1 as yyyymmdd ints, so a 30-day month covers
        // yyyymm01 to yyyymm30. The day count comes from periodCalendarView, so the arguments must
        // name the calendar's current month, as every caller here passes.
        displayLogs("populateList");

        // listview
        ArrayList<CalendarItem> calArray = new ArrayList<CalendarItem>();

        // need to find first day and last day for this month
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, currentMonth);
        cal.set(Calendar.YEAR, currentYear);
        cal.set(Calendar.DATE, 1);

        int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(cal);
        int days = (yyyymmdd + periodCalendarView.getDaysInCurrentMonth()) - 1;

        ArrayList<Ptnotes2> notesForRange = Ptnotes2.getPtnotes2Between(yyyymmdd, days);

        if (notesForRange != null) {
            for (Ptnotes2 note : notesForRange) {
                int date = note.getYyyymmdd();
                displayLogs("populateList date->" + date);

                // getDataTextInfo also adds period and ovulation flags from the database, and only
                // notes with non-empty text become rows.
                String notesString = getDataTextInfo(note, date).toString();

                if (notesString.length() > 0) {
                    calArray.add(new CalendarItem(date, notesString));
                }
            }
        }

        arrayAdapter.setItemsArray(calArray);
    }

    /**
     * The logout receiver is registered in every mode. Mode 2 adds the data-update and alert
     * receivers; mode 1 adds the alert receiver and, in the Lite build, the user-state and
     * purchase receivers; any other mode in the Lite build adds only those two. The flags record
     * which mode-specific set was registered.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
                companionHasLoggedOut, new IntentFilter("PTCompanionLoggedOut"));

        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            // receivers for companion mode
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    companionDataUpdatedReceiver, new IntentFilter("PTPartnerDBUpdatedNotification"));

            // unregisterReceivers calls getCompanionAlertNotificationReceiver again, so
            // unregistering only matches if it returns the same receiver object each time.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    getCompanionAlertNotificationReceiver(),
                    new IntentFilter("PTCompanionAlertNotification"));

            hasRegisteredCompanionReceivers = true;
        } else if (ApplicationPeriodTrackerLite.getAppMode() == 1) {
            // receivers for standard data
            hasRegisteredStandardDataReceivers = true;

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    getCompanionAlertNotificationReceiver(),
                    new IntentFilter("PTCompanionAlertNotification"));

            if (ApplicationPeriodTrackerLite.isLite()) {
                LocalBroadcastManager.getInstance(this).registerReceiver(
                        userStateChangeReceiver,
                        new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

                LocalBroadcastManager.getInstance(this).registerReceiver(
                        patronPurchaseResultReceiver,
                        new IntentFilter("PatronPurchaseFinishBroadcast"));
            }
        } else if (ApplicationPeriodTrackerLite.isLite()) {
            // receivers for user state and patron purchase in Lite version
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    userStateChangeReceiver, 
                    new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    patronPurchaseResultReceiver, 
                    new IntentFilter("PatronPurchaseFinishBroadcast"));
        }
    }

    //for compannion mode on
    private final BroadcastReceiver companionDataUpdatedReceiver = new BroadcastReceiver() {
        // A partner data update refreshes whichever view is showing, in the same way onResume
        // does.
        @Override
        public void onReceive(Context context, Intent intent) {
            // update the current view
            if (isListView) {
                populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
            } else {
                periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()), true);
            }
        }
    };

    /**
     * The logout receiver is always removed, and the mode-specific sets only when their flags are
     * set; the flags are cleared first, so a second call does not unregister them again.
     * LocalBroadcastManager ignores receivers it does not hold, so the Lite receivers can be
     * removed whenever the mode is not 2.
     */
    private void unregisterReceivers() {
        // unregister those set in case of companion mode logged out.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(companionHasLoggedOut);

        // unregister those set in case of appMode is 2 (companion mode)
        if (hasRegisteredCompanionReceivers) {
            hasRegisteredCompanionReceivers = false;

            LocalBroadcastManager.getInstance(this).unregisterReceiver(companionDataUpdatedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
        }

        // unregister those set in case of standard data mode
        if (hasRegisteredStandardDataReceivers) {
            hasRegisteredStandardDataReceivers = false;

            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
        }

        if ((ApplicationPeriodTrackerLite.getAppMode() != 2)) {
            // specific for Lite version and not Companion Mode
            if (ApplicationPeriodTrackerLite.isLite()) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(patronPurchaseResultReceiver);
            }
        }
    }

    //for compannion mode on
    private final BroadcastReceiver companionHasLoggedOut = new BroadcastReceiver() {
        // After a logout, an empty database sends the user to the get-started flow; otherwise the
        // screen stays as it is.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
                jumpToGetStarted();
            }
        }
    };

    /**
     * Mode 2 is read-only: the plus button and view toggle are hidden, the note text and icon area
     * are not clickable, and the title shows. Every other mode reverses all five settings.
     */
    private void updateUIForAppMode() {
        Button plusButton = (Button) findViewById(R.id.button_calendar_plus);
        View navButtons = findViewById(R.id.relative_calendar_buttons);
        TextView addNoteTextView = (TextView)findViewById(R.id.textview_note);
        LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.layout_iconsbutton_container);
        TextView titleTextView = (TextView)findViewById(R.id.textview_calendar_title);

        if(ApplicationPeriodTrackerLite.getAppMode()==2) {
            plusButton.setVisibility(View.GONE);
            navButtons.setVisibility(View.GONE);
            addNoteTextView.setClickable(false);
            buttonsLayout.setClickable(false);
            titleTextView.setVisibility(View.VISIBLE);
        } else {
            plusButton.setVisibility(View.VISIBLE);
            addNoteTextView.setClickable(true);
            buttonsLayout.setClickable(true);
            navButtons.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Upper-cased month name, a space, then the year, as used for the list header.
     */
    private String getMonthYearText() {
        return CalendarViewUtils.getMonth(periodCalendarView.getCurrentMonth()).toUpperCase() + " " + periodCalendarView.getCurrentYear();
    }

    // Utility to convert density pixels to pixels for layout params (Margin, Width)
    private float getPixels(int size) {
        // Converts dp to pixels with the display density, for example 12 dp at density 2.5 gives
        // 30.0.
        return (size * CommonUtils.getCommonContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the activity only weakly, so a pending message does not keep a destroyed activity
     * alive; the message contents are ignored.
     */
    private static class ClickHandler extends Handler {
        WeakReference<ActivityCalendar> parentReference;

        public ClickHandler(ActivityCalendar parent) {
            this.parentReference = new WeakReference<ActivityCalendar>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityCalendar parent = parentReference.get();

            if (parent != null) {
                parent.loadJoinPatronPage();
            }
        }

    }

    /**
     * Ad lifecycle keyed by action name, ignoring case, and a no-op while there is no ad view.
     * Destroy also nulls the field, so the next requestForAds builds a new view.
     */
    private void manipulateAdsView(String action) {
        if (adView != null) {
            if (action.equalsIgnoreCase("destroy")) {
                adView.destroy();
                adView = null;
            } else if (action.equalsIgnoreCase("pause")) {
                adView.pause();
            } else if (action.equalsIgnoreCase("resume")) {
                adView.resume();
            }
        }
    }

    /**
     * Subscribers get the ad area hidden and any ad view destroyed. Otherwise an ad view is built
     * only once, before which the container height is captured. A loaded ad shows the area and
     * shrinks the calendar container by CommonUtils.convertToPixels(50), for example 400 to 300
     * when that returns 100; a failed load hides the area and restores the captured height. The
     * remove-ads view added after the ad uses clickHandler to open the join page.
     */
    private void requestForAds() {
        final LinearLayout layoutAds = (LinearLayout) findViewById(R.id.layout_ads_container);
        final RelativeLayout.LayoutParams calendarContainer = (RelativeLayout.LayoutParams) findViewById(R.id.layout_calendar_content_container).getLayoutParams();

        if (PatronSubscriptionEngine.isPatronSubscriber()) {
            layoutAds.setVisibility(View.GONE);

            if (adView != null) {
                layoutAds.removeAllViews();
                adView.destroy();
                adView = null;
            }
        } else {
            if (adView == null) {
                calendarContentContainerHeight = calendarContainer.height;//Getting calendar content container height
               
                if (layoutAds != null) {
                    adView = DFPAdViewHelper.getSharedInstance().generateAdView(this,
                            DFPAdViewHelper.getSharedInstance().getAdID(true));
                    adView.setLayoutParams(layoutAds.getLayoutParams());         
                   
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            layoutAds.setVisibility(View.VISIBLE);//for enabling ad Container
                          
                            calendarContainer.addRule(RelativeLayout.ABOVE, R.id.layout_ads_container);//setting the calender container above ad container
                         
                            calendarContainer.height = calendarContentContainerHeight-CommonUtils.convertToPixels(50);//Reducing the Height of CalendarContent Container
                           
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            layoutAds.setVisibility(View.GONE);//for disabling ad Container
                           
                            calendarContainer.addRule(RelativeLayout.ABOVE, R.id.layout_ads_container);//setting the calender container above ad container
                          
                            calendarContainer.height=calendarContentContainerHeight;//Restoring the actual calendarContainer Height
                        }
                    });

                    layoutAds.addView(adView);
                    layoutAds.addView(PatronSubscriptionEngine.getRemoveAdsView(this, clickHandler));

                    PublisherAdRequest adRequest = ApplicationPeriodTrackerLite.getCalendarAdRequest();
                    // With no shared ad request available, the view is added but never loaded, so
                    // the ad area stays hidden.
                    if(adRequest != null) {
                        adView.loadAd(adRequest);
                    }
                }
            }
        }
    }

    /**
     * Opens the join patron page with the URL the subscription engine returns for "ads".
     */
    private void loadJoinPatronPage() {
        Intent intent = new Intent(this, JoinPatronActivity.class);

        intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));

        startActivity(intent);
    }

    /**
     * Refreshes the ad area, and when the grid is showing re-navigates it so the icon buttons are
     * rebuilt with their lock state.
     */
    private void updateUIForPatronSubscription() {
        requestForAds();

        if (!isListView) {
            periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()), true);
        }
    }

    /**
     * Icons are locked only in the Lite build, outside mode 2, for users without a patron
     * subscription; locked icons open the join patron page instead of selecting.
     */
    private boolean isShowingLockButton() {
        return ((ApplicationPeriodTrackerLite.getAppMode() != 2) && ApplicationPeriodTrackerLite.isLite() && !PatronSubscriptionEngine.isPatronSubscriber());
    }
}
