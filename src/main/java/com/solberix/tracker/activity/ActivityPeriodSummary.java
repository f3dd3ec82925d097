/*
 * Builds a summary screen with two parts: a grid of chart buttons, two per row, each showing a
 * short summary line, and a list of the periods returned by Periods.getPeriodsOfCount(3) together
 * with the average cycle length. onCreate fixes which charts appear from three conditions: the
 * lite build, an English language setting and app mode 2. Each onResume refills periodList and
 * chartInformationMap before rebuilding the grid and the list. In the lite build, onResume also
 * creates or removes the ad view and registers two local broadcast receivers, which onPause
 * unregisters under the same conditions. Adding a period goes from the adapter's add click through
 * the date picker into dateSaveClick.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.PeriodAdapter;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;
import com.solberix.tracker.ttc.chart.ActivityTTCChart;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.TranslationHelper;
import com.solberix.tracker.utils.ViewGenerator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the information regarding the period log
 */
public class ActivityPeriodSummary extends SuperActivity {
    // ==============
    // classes
    // ==============
    public final class ChartType {
        /**
         * These keys are shared by chartNamesArray, chartInformationMap, the drawable icon lookup
         * (key plus "_chart_icon") and the "chart_name" extra sent to ActivityCharts. For example,
         * "water" resolves the drawable "water_chart_icon".
         */
        public static final String CHART_STEPS = "steps";
        public static final String CHART_TEMP = "temperature";
        public static final String CHART_WEIGHT = "weight";
        public static final String CHART_SYMPTOMS = "symptoms";
        public static final String CHART_MOODS = "moods";
        public static final String CHART_NUTRITION = "nutrition";
        public static final String CHART_EXERCISE = "exercise";
        public static final String CHART_SLEEP = "sleep";
        public static final String CHART_WATER = "water";
        public static final String CHART_CYCLE = "menstrual_cycle";
        public static final String CHART_TTC = "ttc";

        /**
         * The class only holds constants, and the private constructor keeps it from being
         * instantiated.
         */
        private ChartType() {}
    }
    // ==============
    // members
    // ==============

    /**
     * The top-level layout which will contain the charts (views)
     */
    private LinearLayout chartSummaryLayout;

    /**
     * The height of the button which is added to the chart summary view
     */
    private int chartButtonHeight = CommonUtils.getDeviceWidth() / 2;

    /**
     * Backs the period list view. It is configured once in onCreate, and fillInPeriodLogList and
     * dateSaveClick refresh it after periodList changes.
     */
    private PeriodAdapter adapter;
    /**
     * Maps each chart key to its summary text. It is filled in onResume before fillInChartSummary
     * reads it. Entries are overwritten but never removed, so a key that gets no new value keeps
     * the text from an earlier resume. A key that is never put, such as the TTC key, reads as
     * null.
     */
    private Map<String, String> chartInformationMap;
    /**
     * This array runs parallel to chartNamesArray: index i of the titles belongs to index i of the
     * keys. Both arrays are built in the same branch of onCreate and must keep the same length and
     * order.
     */
    private String[] chartSummaryLocalizedArray;
    private String[] chartNamesArray;
    /**
     * The same list instance is handed to the adapter, so clearing and refilling it, then calling
     * notifyDataSetChanged, updates the list view. getMenstrualCycleInfo reads its first two
     * entries.
     */
    private ArrayList<Periods> periodList;

    /**
     * Created lazily by manageDFPAdsForLite, only for non-subscribers. It is null otherwise, and
     * the resume, pause and delete helpers check for that.
     */
    private PublisherAdView adView;
    /**
     * One picker instance is reused for every add click, and addClick refuses to show it while it
     * is already added.
     */
    private DatePickerFragment datePickerFragment;

    /**
     * Determines if pregnancy mode is active or not
     */
    private boolean isPregnancyMode;

    // ==============================
    // overridden methods
    // ==============================

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_summary);

        // Container that fillInChartSummary clears and refills with rows of chart buttons.
        chartSummaryLayout = (LinearLayout) findViewById(R.id.layout_chart_from_js_container);
        adapter = new PeriodAdapter(this);
        adapter.setIsFromSummaryView(true);
        // In app mode 2 the adapter gets null instead of the add listener; the full-view and row
        // listeners are passed in every mode.
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            adapter.setFromSummaryViewListeners(null, fullViewClickListener, rowViewClickListener);
        }
        else
        {
            adapter.setFromSummaryViewListeners(addViewClickListener, fullViewClickListener, rowViewClickListener);
        }
        ListView listView = (ListView) findViewById(R.id.listview_period_log);
        listView.setAdapter(adapter);

        // The initial capacity of 3 matches the count that onResume and dateSaveClick request from
        // Periods.getPeriodsOfCount.
        periodList = new ArrayList<>(3);
        chartInformationMap = new HashMap<>();

        // The chart sets differ by branch. Exercise appears only when the language is English. TTC
        // is left out in the full build and in the English lite build in mode 2. The lite build
        // labels nutrition with the calories string. The resulting counts are 11, 10, 10, 10 and
        // 9; the odd counts make fillInChartSummary add an invisible placeholder.
        if (ApplicationPeriodTrackerLite.isLite())
        {
            if (CommonUtils.isLanguageEnglish())
            {
                if (ApplicationPeriodTrackerLite.getAppMode() != 2)
                {
                    chartSummaryLocalizedArray = new String[]{getString(R.string.steps_text), getString(R.string.activity_charts_temperature),
                            getString(R.string.activity_charts_weight), getString(R.string.activity_charts_symptoms), getString(R.string.activity_charts_moods),
                            getString(R.string.nutrition_calories_text),
                            getString(R.string.exercise_text), getString(R.string.sleep_text), getString(R.string.water_text),
                            getString(R.string.activity_charts_menstrual_cycle), getString(R.string.ttc_text)};

                    chartNamesArray = new String[]{ChartType.CHART_STEPS, ChartType.CHART_TEMP,
                            ChartType.CHART_WEIGHT, ChartType.CHART_SYMPTOMS, ChartType.CHART_MOODS, ChartType.CHART_NUTRITION,
                            ChartType.CHART_EXERCISE, ChartType.CHART_SLEEP, ChartType.CHART_WATER,
                            ChartType.CHART_CYCLE, ChartType.CHART_TTC};
                }
                else
                {
                    chartSummaryLocalizedArray = new String[]{getString(R.string.steps_text), getString(R.string.activity_charts_temperature),
                            getString(R.string.activity_charts_weight), getString(R.string.activity_charts_symptoms), getString(R.string.activity_charts_moods),
                            getString(R.string.nutrition_calories_text),
                            getString(R.string.exercise_text), getString(R.string.sleep_text), getString(R.string.water_text),
                            getString(R.string.activity_charts_menstrual_cycle)};

                    chartNamesArray = new String[]{ChartType.CHART_STEPS, ChartType.CHART_TEMP,
                            ChartType.CHART_WEIGHT, ChartType.CHART_SYMPTOMS, ChartType.CHART_MOODS, ChartType.CHART_NUTRITION,
                            ChartType.CHART_EXERCISE, ChartType.CHART_SLEEP, ChartType.CHART_WATER,
                            ChartType.CHART_CYCLE};
                }

            }
            else {
                chartSummaryLocalizedArray = new String[]{getString(R.string.steps_text), getString(R.string.activity_charts_temperature),
                        getString(R.string.activity_charts_weight), getString(R.string.activity_charts_symptoms), getString(R.string.activity_charts_moods),
                        getString(R.string.nutrition_calories_text),
                        getString(R.string.sleep_text), getString(R.string.water_text), getString(R.string.activity_charts_menstrual_cycle),
                        getString(R.string.ttc_text)};

                chartNamesArray = new String[]{ChartType.CHART_STEPS, ChartType.CHART_TEMP,
                        ChartType.CHART_WEIGHT, ChartType.CHART_SYMPTOMS, ChartType.CHART_MOODS, ChartType.CHART_NUTRITION,
                        ChartType.CHART_SLEEP, ChartType.CHART_WATER,
                        ChartType.CHART_CYCLE, ChartType.CHART_TTC};
            }
        }
        else
        {
            if (CommonUtils.isLanguageEnglish()) {
                chartSummaryLocalizedArray = new String[]{getString(R.string.steps_text), getString(R.string.activity_charts_temperature),
                        getString(R.string.activity_charts_weight), getString(R.string.activity_charts_symptoms), getString(R.string.activity_charts_moods),
                        getString(R.string.nutrition_text),
                        getString(R.string.exercise_text), getString(R.string.sleep_text), getString(R.string.water_text),
                        getString(R.string.activity_charts_menstrual_cycle)};

                chartNamesArray = new String[]{ChartType.CHART_STEPS, ChartType.CHART_TEMP,
                        ChartType.CHART_WEIGHT, ChartType.CHART_SYMPTOMS, ChartType.CHART_MOODS, ChartType.CHART_NUTRITION,
                        ChartType.CHART_EXERCISE, ChartType.CHART_SLEEP, ChartType.CHART_WATER,
                        ChartType.CHART_CYCLE};
            }
            else {
                chartSummaryLocalizedArray = new String[]{getString(R.string.steps_text), getString(R.string.activity_charts_temperature),
                        getString(R.string.activity_charts_weight), getString(R.string.activity_charts_symptoms), getString(R.string.activity_charts_moods),
                        getString(R.string.nutrition_text),
                        getString(R.string.sleep_text), getString(R.string.water_text), getString(R.string.activity_charts_menstrual_cycle)};

                chartNamesArray = new String[]{ChartType.CHART_STEPS, ChartType.CHART_TEMP,
                        ChartType.CHART_WEIGHT, ChartType.CHART_SYMPTOMS, ChartType.CHART_MOODS, ChartType.CHART_NUTRITION,
                        ChartType.CHART_SLEEP, ChartType.CHART_WATER, ChartType.CHART_CYCLE};
            }
        }

        datePickerFragment = new DatePickerFragment();

        // On the picker's confirm click, the picked date string is parsed as an int yyyymmdd and
        // handed to dateSaveClick. No third listener is given.
        datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                int newDate = Integer.valueOf(datePickerFragment.getDate());
                dateSaveClick(newDate);
            }
        }, null);
    }


    @Override
    public void onDestroy() {
        // The ad view is destroyed and cleared before the superclass teardown.
        deleteAdView();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();
        // Order matters here. isPregnancyMode must be set before fillInPeriodLogList passes it to
        // the adapter. gatherMenstrualInformation reads periodList, so the list is refilled first.
        // fillInChartSummary reads chartInformationMap, so both gather steps run before it.
        gatherNotesChartInformation();
        isPregnancyMode = PregnancyModeManager.isPregnancyMode();

        periodList.clear();
        periodList.addAll(Periods.getPeriodsOfCount(3));
        gatherMenstrualInformation();
        fillInChartSummary();
        fillInPeriodLogList();

        if (ApplicationPeriodTrackerLite.isLite())
        {
            // Ads are created or removed first, then resumed if a view exists.
            manageDFPAdsForLite();
            resumeAdView();

            if (ApplicationPeriodTrackerLite.getAppMode() != 2)
            {
                // Registration happens on every resume and is matched by the unregister in onPause
                // under the same lite and non-mode-2 conditions, so receivers do not accumulate.
                LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
                        new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
                LocalBroadcastManager.getInstance(this).registerReceiver(patronPurchaseResultReceiver,
                        new IntentFilter("PatronPurchaseFinishBroadcast"));
            }

        }
    }

    @Override
    protected void onPause() {
        // The ad view is paused before the superclass pause; the receivers are unregistered
        // afterwards.
        pauseAdView();
        super.onPause();

        if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
            if (ApplicationPeriodTrackerLite.isLite()) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(patronPurchaseResultReceiver);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void applySkin() {
        // Stores the current skin in the inherited skinName field before the title bar and back
        // button backgrounds are set.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_period_summary_titlebar);
        setBackgroundById(R.id.button_period_summary_back);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // =====================================================================================================================================================
    // Click handlers
    // =====================================================================================================================================================

    /**
     * Triggered when Back button is clicked
     */
    public void homeClick(View v) {
        // The back button behaves the same as the system back key.
        onBackPressed();
    }

    /**
     * Opens the date picker for a new period start. It is not given to the adapter in app mode 2.
     */
    private final View.OnClickListener addViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            addClick();
        }
    };

    /**
     * Opens the full period log screen.
     */
    private final View.OnClickListener fullViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(ActivityPeriodSummary.this, ActivityPeriodLog.class);
            startActivity(intent);
        }
    };

    // when row view is clicked
    private final View.OnClickListener rowViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Reads the row's Periods from the view's tag, so every row view must carry a Periods
            // tag for this cast to succeed.
            Periods periods = (Periods)v.getTag();
            int yyyymmdd = periods.getYyyymmdd();
            // type 3 is a pregnancy entry
            if(periods.getType() == 3){
                // When pregnancy mode is on and this entry's date equals the last pregnancy's
                // date, the live pregnancy screen opens. Any other pregnancy entry opens the
                // editor, keyed by its yyyymmdd.
                if (isPregnancyMode && ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().getYyyymmdd() == yyyymmdd) {
                    Intent i = new Intent(ActivityPeriodSummary.this, ActivityPregnancyMode.class);
                    startActivity(i);
                }
                else {
                    Intent i = new Intent(ActivityPeriodSummary.this, ActivityEditPregnancy.class);
                    i.putExtra("pregnancy_yyyymmdd", yyyymmdd);
                    startActivity(i);
                }
            }
            else {
                // Regular entries open the period editor with both the date and the database id.
                Intent intent = new Intent(ActivityPeriodSummary.this,	ActivityEditPeriod.class);
                intent.putExtra("yyyymmdd", yyyymmdd);
                intent.putExtra("id", periods.getId());
                startActivity(intent);
            }
        }
    };

    /**
     * The click handler of joining patron page
     *
     */
    private static class ClickHandler extends Handler {

        /**
         * Holding the activity weakly lets it be collected while messages are pending; a message
         * that arrives after that is dropped.
         */
        WeakReference<ActivityPeriodSummary> parentReference;

        public ClickHandler(ActivityPeriodSummary parent) {
            parentReference = new WeakReference<ActivityPeriodSummary>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityPeriodSummary parent = parentReference.get();
            if (parent != null) {
                // Every message, whatever its content, opens the join-patron page.
                parent.loadJoinPatronPage();
            }
        }
    }

    /**
     * Passed to PatronSubscriptionEngine.getRemoveAdsView in manageDFPAdsForLite, so that view can
     * open the patron page through this handler.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    // =====================================================================================================================================================
    // Private Methods
    // =====================================================================================================================================================

    /**
     * Gather all information which is related to the menstrual cycle
     *
     */
    private void gatherMenstrualInformation() {
        // The stored text is empty when periodList holds fewer than two entries.
        chartInformationMap.put(ChartType.CHART_CYCLE, getMenstrualCycleInfo());
    }

    /**
     * Gathers the summary information of the note based charts
     *
     */
    private void gatherNotesChartInformation()
    {
        // When there are no notes for today, or no lifestyle note, the steps, sleep, water and
        // exercise entries keep their earlier values. Nutrition is still computed, because it
        // falls back to yesterday.
        Ptnotes2 todayNotes = Ptnotes2.getNotesForToday();

        if (todayNotes != null) {

            Lifestyle lifestyleNote = todayNotes.getLifestyleNote();

            if (lifestyleNote != null) {
                chartInformationMap.put(ChartType.CHART_STEPS, getTodayStepsInformation(lifestyleNote));
                chartInformationMap.put(ChartType.CHART_SLEEP, getTodaySleepInformation(lifestyleNote));
                chartInformationMap.put(ChartType.CHART_WATER, getTodayWaterInformation(lifestyleNote));

                // Exercise text is gathered only for English, matching the chart arrays that
                // include the exercise chart.
                if (CommonUtils.isLanguageEnglish()) {
                    chartInformationMap.put(ChartType.CHART_EXERCISE, getTodayExerciseInformation(lifestyleNote));
                }
            }
        }

        chartInformationMap.put(ChartType.CHART_NUTRITION, getNutritionChartSummary(todayNotes));
        chartInformationMap.put(ChartType.CHART_WEIGHT, TemperatureWeightUtils.getChartSummaryWeight());
        chartInformationMap.put(ChartType.CHART_TEMP, TemperatureWeightUtils.getChartSummaryTemperature(this));
        chartInformationMap.put(ChartType.CHART_SYMPTOMS, getMostUsedSymptoms());
        chartInformationMap.put(ChartType.CHART_MOODS, getMostUsedMoods());
    }

    /**
     * Fill in period log list
     */
    private void fillInPeriodLogList() {
        // Refreshes the average cycle text shown beside the list.
        updateAverageCycle();

        // The user-mode flag is false only in app mode 2.
        boolean userMode = ApplicationPeriodTrackerLite.getAppMode() != 2;
        adapter.setParameters(userMode, false, periodList, true, isPregnancyMode);
        adapter.notifyDataSetChanged();
    }

    /*
     * Fill in chart summary
     */
    private void fillInChartSummary() {
        // clean up first
        chartSummaryLayout.removeAllViews();

        // add buttons dynamically
        LinearLayout horizontalContainer = null;
        // Full-width row parameters, shared by every horizontal row container.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int chartSummaryLength = chartSummaryLocalizedArray.length;

        // A new horizontal row starts at each even index. For example, 11 charts start rows at i =
        // 0, 2, …, 10, giving six rows, and the last row holds one button.
        for (int i = 0; i < chartSummaryLength; i++) {
            // add every 2 buttons to a horizontal layout
            if (i % 2 == 0) {
                horizontalContainer = new LinearLayout(this);
                horizontalContainer.setLayoutParams(params);
                horizontalContainer.setOrientation(LinearLayout.HORIZONTAL);
                chartSummaryLayout.addView(horizontalContainer);
            }

            // add the new button to the horizontal layout...
            final String chartItem = chartSummaryLocalizedArray[i];
            final String name = chartNamesArray[i];
            // This can be null for a key that was never gathered.
            String summary = chartInformationMap.get(name);

            addToChartLayout(chartItem, name, summary, horizontalContainer, new View.OnClickListener() {
                public void onClick(View v) {
                    // The lock state is evaluated at tap time. The same six charts are gated in
                    // addToChartLayout, so the two lists must stay in sync. Locked taps outside
                    // mode 2 go to the patron page instead of the chart.
                    if ((name.equalsIgnoreCase(ChartType.CHART_SYMPTOMS) ||
                            name.equalsIgnoreCase(ChartType.CHART_MOODS) ||
                            name.equalsIgnoreCase(ChartType.CHART_NUTRITION) ||
                            name.equalsIgnoreCase(ChartType.CHART_EXERCISE) ||
                            name.equalsIgnoreCase(ChartType.CHART_SLEEP) ||
                            name.equalsIgnoreCase(ChartType.CHART_WATER)) &&
                            isShowingLockButton()) {
                        if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
                            loadJoinPatronPage();
                            return;
                        }
                    }

                    // Unlocked charts, and all charts in mode 2, open through loadChart with the
                    // key and the localized title.
                    loadChart(name, chartItem);
                }
            }, chartItem);

        }

        // add last button if chart array length size is odd
        if (chartSummaryLength % 2 == 1) {
            // An empty title makes addToChartLayout build an invisible view. It still takes its
            // half of the row, so the last real button keeps half width instead of stretching. The
            // listener does nothing and the tag is null.
            addToChartLayout("", "", "", horizontalContainer, new View.OnClickListener() {
                public void onClick(View v) {
                }
            }, null);
        }
    }

    /*
     * Adds a chart button to the given layout; an empty title adds an invisible placeholder
     */
    private void addToChartLayout(String rowTitle, String chartName, String summaryText, LinearLayout _layout, View.OnClickListener listener, Object tag) {
        // Turns on the inherited showLogs flag before the displayLogs calls.
        showLogs = true;
        displayLogs("addToChartLayout->" + chartName);
        displayLogs("addToChartLayout->" + summaryText);
        // Zero width with weight 0.5 splits each row evenly between two buttons. The height is
        // half the device width, so each button is roughly square before the 5-unit margins are
        // applied.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, chartButtonHeight);
        params.weight = 0.5f;
        params.setMargins(0, CommonUtils.convertToPixels(5), CommonUtils.convertToPixels(5), 0);

        // The tag is attached to the generated view: the localized title for real buttons and null
        // for the placeholder.
        View chartView = ViewGenerator.generateRowViewWithTag(this, R.layout.layout_chart_item, tag);
        chartView.setLayoutParams(params);

        // A non-empty title marks a real button; an empty one marks the placeholder.
        if (rowTitle.length() > 0) {
            chartView.setOnClickListener(listener);
            chartView.setBackgroundResource(R.drawable.bg_charts_tab_btn);

            String iconName = chartName + "_chart_icon";

            ImageView imageView = (ImageView) chartView.findViewById(R.id.imageview_icon);
            // The icon is resolved by name at runtime. getIdentifier returns 0 when no drawable
            // with that name exists.
            imageView.setImageResource(getResources().getIdentifier(iconName, "drawable", getPackageName()));

            ((TextView) chartView.findViewById(R.id.textview_title)).setText(rowTitle);
            ((TextView) chartView.findViewById(R.id.textview_summary)).setText(summaryText);
            // The lock is hidden by default and shown only for the gated charts below, which also
            // replace the summary text with the unlock prompt.
            chartView.findViewById(R.id.imageview_lock).setVisibility(View.GONE);

            if (chartName.equalsIgnoreCase(ChartType.CHART_SYMPTOMS) ||
                    chartName.equalsIgnoreCase(ChartType.CHART_MOODS) ||
                    chartName.equalsIgnoreCase(ChartType.CHART_NUTRITION) ||
                    chartName.equalsIgnoreCase(ChartType.CHART_EXERCISE) ||
                    chartName.equalsIgnoreCase(ChartType.CHART_SLEEP) ||
                    chartName.equalsIgnoreCase(ChartType.CHART_WATER)) {
                // displays lock
                if (isShowingLockButton()) {
                    displayLogs("displayLock->" + chartName);
                    chartView.findViewById(R.id.imageview_lock).setVisibility(View.VISIBLE);
                    ((TextView) chartView.findViewById(R.id.textview_summary)).setText(CommonUtils.getStringOfId(R.string.patron_unlock_chart));
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the placeholder's layout space.
            chartView.setVisibility(View.INVISIBLE);
        }

        _layout.addView(chartView);
    }

    private void addClick() {
        // The picker starts on today's date.
        Calendar calendar = Calendar.getInstance();
        // The isAdded check keeps a second tap from showing the same fragment again while it is
        // up.
        if (!datePickerFragment.isAdded()) {
            datePickerFragment.changeTitle(getString(R.string.time_picker_choose_start));
            datePickerFragment.setYYYYMMDD("" + CalendarViewUtils.getYyyymmddFromCalendar(calendar));
            datePickerFragment.show(getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Load the activity based on the chart selected
     */
    private void loadChart(String chartName, String localizedChartName) {
        // Outside mode 2, the TTC chart opens only when TTC mode is enabled and a last period
        // start exists; otherwise an alert is shown. When TTC mode is disabled, the TTC settings
        // open instead. In mode 2, TTC falls through to the generic chart screen like every other
        // key.
        if (chartName.equalsIgnoreCase(ChartType.CHART_TTC)) {
            if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
                if (TTCManager.isTTCModeEnabled() == true) {
                    if (Periods.getLastPeriodStart()!=null) {
                        Intent i = new Intent(ActivityPeriodSummary.this, ActivityTTCChart.class);
                        startActivity(i);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPeriodSummary.this);
                        builder.setMessage(R.string.ttc_chart_icon_no_period_msg);
                        builder.setNeutralButton(R.string.button_ok, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    Intent intent = new Intent(ActivityPeriodSummary.this, ActivitySettingsTTC.class);
                    // Gives the settings screen the lifestyle title for its back button.
                    intent.putExtra("back_button_title", getString(R.string.lifestyle_text));
                    startActivity(intent);
                }
            }
            else
            {
                Intent intent = new Intent(ActivityPeriodSummary.this, ActivityCharts.class);
                intent.putExtra("chart_name", chartName);
                intent.putExtra("localized_chart_name", localizedChartName);
                startActivity(intent);
            }
        }
        else
        {
            // Every non-TTC chart opens ActivityCharts with the key and the title, which become
            // the "chart_name" and "localized_chart_name" extras.
            Intent intent = new Intent(ActivityPeriodSummary.this, ActivityCharts.class);
            intent.putExtra("chart_name", chartName);
            intent.putExtra("localized_chart_name", localizedChartName);
            startActivity(intent);
        }
    }

    /**
     * Called when a date is picked in the datepicker
     *
     */
    public void dateSaveClick(int newDate) {
        // In pregnancy mode, if the day difference from the picked date to today is not negative,
        // nothing is saved. Note the button roles in the dialog: the negative button, labelled OK,
        // opens the pregnancy screen, and the positive button, labelled cancel, just dismisses.
        if (isPregnancyMode) {
            Calendar todayCalendar = Calendar.getInstance();
            Calendar dateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(newDate);
            if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(dateCalendar, todayCalendar) >= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPeriodSummary.this);
                builder.setMessage(getString(R.string.pregnancy_over_message));
                builder.setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(ActivityPeriodSummary.this, ActivityPregnancyMode.class);
                        startActivity(i);
                    }
                });
                builder.setPositiveButton(getString(R.string.button_cancel), null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return;
            }
        }

        // Dates too far in the future are refused with an alert.
        if (ApplicationPeriodTrackerLite.isDateFarFromFuture(newDate)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPeriodSummary.this);
            builder.setMessage(getString(R.string.too_far_from_future_period_alert));
            builder.setPositiveButton("OK", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(newDate, 0)) {
            Periods _period = new Periods(0, 0, newDate, newDate);
            long id = ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(_period);
            // The database id returned from the insert is narrowed to int.
            _period.setId((int) id);

            // The list is reloaded and the average text refreshed. The chart grid, including the
            // cycle summary, is not rebuilt until the next resume.
            periodList.clear();
            periodList.addAll(Periods.getPeriodsOfCount(3));
            adapter.notifyDataSetChanged();

            updateAverageCycle();
        } else {
            // A date that already has a period only produces an info dialog.
            AlertDialogMaker.getNeutralCustomDialog(ActivityPeriodSummary.this, "Info", "Period for current date, already exist!").show();
        }
    }

    /**
     * Set the average cycle length and its text
     */
    private void updateAverageCycle() {
        // The text is the application-wide average cycle length followed by the localized word for
        // days.
        String averageString = ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days);
        ((TextView) findViewById(R.id.textview_day)).setText(averageString);
    }

    /**
     * Calculates the information regarding the last menstrual cycle length and last period length
     */
    private String getMenstrualCycleInfo()
    {
        String s = "";

        // Uses the entry at index 1, with its cycle length measured against index 0, and its own
        // period length. For example, 28 and 5 give the "days" suffix on both lines, while a
        // length of exactly 1 uses the singular "day".
        if (periodList.size() > 1)
        {
            Periods lastCyclePeriod = periodList.get(1);
            int cycleLength = lastCyclePeriod.getCycleLength(periodList.get(0));
            int periodLength = lastCyclePeriod.getPeriodLength();

            String cycleLString = getString(R.string.summary_chart_menstrual_last_cycle) + cycleLength + " " +
                    ((cycleLength == 1) ? getString(R.string.day) : getString(R.string.days));
            String periodLString = getString(R.string.summary_chart_menstrual_last_length) + periodLength + " " +
                    ((periodLength == 1) ? getString(R.string.day) : getString(R.string.days));

            s = cycleLString + "\n" + periodLString;
        }

        return s;
    }

    /**
     * Returns the most used symptoms translated
     */
    private String getMostUsedSymptoms() {
        // Requests the top 3 symptom ids from the current cycle's notes and joins their translated
        // names with ", ".
        ArrayList<String> mostUsedIds = Symptoms.getMostUsedSymptomIds(Ptnotes2.getSymptomsNotesForTheCurrentCycle(), 3);
        StringBuilder symptomNameBuilder = new StringBuilder();
        for (String id : mostUsedIds) {
            String symptomName = TranslationHelper.getTranslation(Symptoms.getSymptomNameById(id), this);
            symptomNameBuilder.append(symptomName).append(", ");
        }

        String topSymptoms = "";

        // Strips the trailing ", " and prefixes the label. For example, "Cramps, Headache, "
        // becomes "Cramps, Headache". When no ids are returned, the result stays empty.
        if (symptomNameBuilder.length() > 0) {
            topSymptoms = symptomNameBuilder.substring(0, symptomNameBuilder.length() - 2);
            topSymptoms = getString(R.string.summary_chart_symptoms) + " " + topSymptoms;
        }

        return topSymptoms;
    }

    /**
     * Returns the most used moods translated
     */
    private String getMostUsedMoods() {
        // Same approach as for symptoms: the top 3 mood ids from the current cycle, translated,
        // joined with ", " and prefixed with the label.
        ArrayList<String> mostUsedIds = Moods.getMostUsedMoods(Ptnotes2.getMoodsNotesForTheCurrentCycle(), 3);
        StringBuilder moodsNameBuilder = new StringBuilder();
        for (String id : mostUsedIds) {
            String moodName = TranslationHelper.getTranslation(Moods.getMoodNameById(id), this);
            moodsNameBuilder.append(moodName).append(", ");
        }

        String topMoods = "";

        if (moodsNameBuilder.length() > 0) {
            topMoods = moodsNameBuilder.substring(0, moodsNameBuilder.length() - 2);
            topMoods = getString(R.string.summary_chart_moods) + " " + topMoods;
        }

        return topMoods;
    }

    /**
     * Get the nutrition chart summary text
     */
    private String getNutritionChartSummary(Ptnotes2 todayNote) {
        String nutritionInfo = "";

        if (todayNote != null) {
            Lifestyle lifestyleNote = todayNote.getLifestyleNote();

            if (lifestyleNote != null) {
                // display the calories of current day
                if (lifestyleNote.getTotalCaloriesConsumed() > 0.0f) {
                    nutritionInfo = CommonUtils.getCommonContext().getString(R.string.calories_today, lifestyleNote.getTotalCaloriesConsumed());
                }
            }
        }

        // display the calories of yesterday
        if (nutritionInfo.length() == 0) {
            // Yesterday is today's calendar moved back one day, converted to yyyymmdd for the
            // lookup.
            Calendar yesterday = CommonUtils.getTodayCalendar();
            yesterday.add(Calendar.DATE, -1);
            Ptnotes2 yesterdayNote = Ptnotes2.getLifestyleNotesForDay(CalendarViewUtils.getYyyymmddFromCalendar(yesterday));

            if (yesterdayNote != null) {
                Lifestyle lifestyleNote = yesterdayNote.getLifestyleNote();

                if (lifestyleNote != null) {
                    nutritionInfo = CommonUtils.getCommonContext().getString(R.string.calories_yesterday, lifestyleNote.getTotalCaloriesConsumed());
                }
            }
        }

        return nutritionInfo;
    }

    /**
     * Get the steps today information text
     */
    public String getTodayStepsInformation(Lifestyle lifestyle) {
        int totalSteps = lifestyle.getTotalSteps();
        String stepsString = "";

        // Zero steps gives an empty string. Otherwise the steps line is followed by a space and
        // the distance string.
        if (totalSteps > 0) {
            stepsString = CommonUtils.getCommonContext().getString(R.string.summary_chart_steps_today, totalSteps) + " " + Step.getDistanceCountString(lifestyle.getTotalDistance());
        }

        return stepsString;
    }

    /**
     * Get the exercise today information text
     */
    public String getTodayExerciseInformation(Lifestyle lifestyle) {
        int numberOfExercises = 0;
        float totalCaloriesBurned = 0f;

        // Counts the exercise entries and sums their calories.
        for (Exercise exercise : lifestyle.getExerciseNoteList()) {
            totalCaloriesBurned += exercise.getCalories();
            numberOfExercises++;
        }

        String exerciseInformation = "";

        if (numberOfExercises > 0) {
            StringBuilder builder = new StringBuilder();

            // One exercise uses the singular string without a number. For example, 2 exercises and
            // 150.0 calories give the counted exercises string with 2, then ", ", then the burned
            // string with 150.0. A total of exactly 1 calorie uses the singular burned string.
            if (numberOfExercises == 1) {
                builder.append(CommonUtils.getStringOfId(R.string.exercise_1_count));
            }
            else {
                builder.append(CommonUtils.getStringOfIdWithParams(R.string.exercises_count, numberOfExercises));
            }

            builder.append(", ");

            if (totalCaloriesBurned == 1) {
                builder.append(CommonUtils.getStringOfId(R.string.calorie_burned_today));
            }
            else {
                builder.append(CommonUtils.getStringOfIdWithParams(R.string.calories_burned_today, totalCaloriesBurned));
            }

            exerciseInformation = builder.toString();
        }

        return exerciseInformation;
    }

    /**
     * Get the sleep today information text
     */
    public String getTodaySleepInformation(Lifestyle lifestyle) {
        Calendar todayStartOfDayCalendar = CommonUtils.getTodayCalendar();
        // Only the hour is set to 0 here, and to 23:59 for the end bound. The remaining fields
        // come from getTodayCalendar.
        todayStartOfDayCalendar.set(Calendar.HOUR_OF_DAY, 0);

        Calendar todayEndOfDayCalendar = CommonUtils.getTodayCalendar();
        todayEndOfDayCalendar.set(Calendar.HOUR_OF_DAY, 23);
        todayEndOfDayCalendar.set(Calendar.MINUTE, 59);

        ArrayList<Sleep> sleepToday = new ArrayList<Sleep>();

        // Each sleep entry is assigned to today by its end time, with both bounds inclusive, so a
        // night that ends this morning counts toward today.
        for (Sleep sleepItem : lifestyle.getSleepNoteList()) {
            if ((sleepItem.getEndDateTime().after(todayStartOfDayCalendar) || sleepItem.getEndDateTime().equals(todayStartOfDayCalendar)) &&
                    (sleepItem.getEndDateTime().before(todayEndOfDayCalendar) || sleepItem.getEndDateTime().equals(todayEndOfDayCalendar))) {
                sleepToday.add(sleepItem);
            }
        }

        // Despite its name, this accumulates seconds, which convertToHoursMinute then formats. A
        // total of zero gives an empty string.
        long totalSleepHours = 0L;

        for (Sleep sleep : sleepToday) {
            totalSleepHours += sleep.getSleepDurationInSeconds();
        }

        return totalSleepHours > 0L ? CommonUtils.getCommonContext().getString(R.string.summary_chart_sleep_today, Sleep.convertToHoursMinute(totalSleepHours)) : "";
    }

    /**
     * Get the today water information text
     */
    public String getTodayWaterInformation(Lifestyle lifestyle) {
        int totalWater = lifestyle.getTotalWaterAmount();
        // Water text is shown only when today's total is above zero.
        return totalWater > 0 ? Water.getWaterTodayString(totalWater) : "";
    }

    // DFP
    private void manageDFPAdsForLite()
    {
        LinearLayout adsLayoutContainer = (LinearLayout) findViewById(R.id.include_ads);

        // Subscribers get the container hidden and any existing ad view destroyed and removed.
        if (PatronSubscriptionEngine.isPatronSubscriber())
        {
            adsLayoutContainer.setVisibility(View.GONE);
            if (adView != null)
            {
                adsLayoutContainer.removeAllViews();
                adView.destroy();
                adView = null;
            }
        }
        else
        {
            // The view is created only once; later resumes reuse it. Container visibility then
            // follows the load result: shown when the ad loads, hidden when it fails.
            if (adsLayoutContainer != null && adView == null)
            {
                adView = DFPAdViewHelper.getSharedInstance().generateAdView(this, DFPAdViewHelper.getSharedInstance().getAdID(false));
                adView.setLayoutParams(adsLayoutContainer.getLayoutParams());
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        adsLayoutContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorNumber) {
                        adsLayoutContainer.setVisibility(View.GONE);
                    }
                });
                adsLayoutContainer.addView(adView);
                // The remove-ads view is added after the ad view and is wired to clickHandler.
                adsLayoutContainer.addView(PatronSubscriptionEngine.getRemoveAdsView(this, clickHandler));

                PublisherAdRequest adRequest = ApplicationPeriodTrackerLite.getAdRequest();

                // The ad is requested only when the application supplies a request.
                if (adRequest != null)
                {
                    adView.loadAd(adRequest);
                }
            }
        }
    }

    private void resumeAdView()
    {
        if (ApplicationPeriodTrackerLite.isLite() && adView != null)
        {
            adView.resume();
        }
    }

    private void pauseAdView()
    {
        if (ApplicationPeriodTrackerLite.isLite() && adView != null)
        {
            adView.pause();
        }
    }

    private void deleteAdView()
    {
        if (ApplicationPeriodTrackerLite.isLite() && adView != null)
        {
            adView.destroy();
            // Clearing the field lets manageDFPAdsForLite create a fresh view if it runs again.
            adView = null;
        }
    }

    private void loadJoinPatronPage()
    {
        Intent intent = new Intent(this, JoinPatronActivity.class);
        // Opens the join-patron page using the URL that PatronSubscriptionEngine returns for
        // "ads".
        intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));
        startActivity(intent);
    }

    // refresh ads and chart locks when the user or patron state changes
    private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updateUIForPatronSubscription();
        }
    };

    /**
     * Reacts to the purchase-finished broadcast the same way as the user-state receiver does.
     */
    private final BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updateUIForPatronSubscription();
        }
    };

    private void updateUIForPatronSubscription()
    {
        // Ads are re-evaluated before the grid is rebuilt so the locks reflect the new
        // subscription state. The summary texts come from the existing map.
        manageDFPAdsForLite();
        fillInChartSummary();
    }

    private boolean isShowingLockButton() {
        // Locks are shown only outside app mode 2, in the lite build, and for non-subscribers.
        return (ApplicationPeriodTrackerLite.getAppMode() != 2 && ApplicationPeriodTrackerLite.isLite() && !PatronSubscriptionEngine.isPatronSubscriber());
    }
}
