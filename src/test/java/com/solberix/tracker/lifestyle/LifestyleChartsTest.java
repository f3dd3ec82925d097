package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.view.ViewGroup;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityCharts;
import com.solberix.tracker.activity.ActivityCommonNumberInput;
import com.solberix.tracker.activity.ActivityGeneral;
import com.solberix.tracker.charts.activity.ChartDataManager;
import com.solberix.tracker.charts.activity.ChartWebView;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCPage;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import static com.solberix.tracker.lifestyle.LifestyleScreens.handBack;
import static com.solberix.tracker.lifestyle.LifestyleScreens.started;
import static com.solberix.tracker.lifestyle.LifestyleScreens.text;
import static com.solberix.tracker.lifestyle.LifestyleScreens.through;
import static com.solberix.tracker.lifestyle.LifestyleScreens.today;
import static com.solberix.tracker.lifestyle.LifestyleScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The day's nutrition and water, the water counted in the unit its goal screen sets, shown on the day and in the
 * summary of their charts (goal and 30-day average); the charts' input row leads back to the day's lifestyle and to
 * the goals.
 */
@RunWith(RobolectricTestRunner.class)
public class LifestyleChartsTest {

    /**
     * The static database utilities and chart data manager are cleared, so each test opens a new
     * database and builds its chart data again.
     */
    @Before
    public void freshInstall() throws Exception {
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        StaticState.clear(ChartDataManager.class, "instance");
    }

    private static ActivityCharts openChart(String name) {
        // The same name is passed as both the chart name and its localized name.
        Intent intent = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityCharts.class)
                .putExtra("chart_name", name).putExtra("localized_chart_name", name);
        return Robolectric.buildActivity(ActivityCharts.class, intent).setup().get();
    }

    @Test
    public void caloriesAndWaterInMillilitresShowOnTheDayAndInTheirCharts() throws Exception {
        ActivityController<ActivityAddNote> addNote = today();

        ActivityController<ActivityNutritionSettings> nutrition = through(addNote.get(),
                addNote.get().findViewById(R.id.layout_add_note_nutrition), ActivityNutritionSettings.class);
        ViewGroup meals = (ViewGroup) nutrition.get().findViewById(R.id.layout_nutrition_settings_section);
        // The "add" row of the meals section opens the number input for calories.
        ActivityCommonNumberInput calories = through(nutrition.get(), meals.findViewWithTag("add"), ActivityCommonNumberInput.class).get();
        type(calories, R.id.edittext_common_number_input_value, "1800");
        // Robolectric does not pass results between screens built on their own, so the saved
        // result is handed back by hand.
        calories.saveClick(null);
        handBack(nutrition, calories);
        assertEquals("1800", text(nutrition.get(), R.id.textview_calories_consumed_value));
        nutrition.get().backClick(null);
        handBack(addNote, nutrition.get());
        assertEquals("1800 calories consumed", text(addNote.get(), R.id.textview_add_note_nutrition_value));

        // millilitres, set on the goal screen: the 64 fl oz goal reads 1920 ml, eight glasses of 240 ml
        ActivityController<ActivityWaterIntakeSettings> water = through(addNote.get(),
                addNote.get().findViewById(R.id.layout_add_note_water), ActivityWaterIntakeSettings.class);
        water.get().onClickGoalSettings(null);
        ActivityWaterGoalSettings goal = started(water.get(), ActivityWaterGoalSettings.class).get();
        // The goal of 64 fl oz reads 1920 ml, 30 ml for each fl oz.
        goal.onClickMilliliter(null);
        assertEquals("1920 ml", text(goal, R.id.textview_water_goal_value));
        goal.backClick(null);
        handBack(water, goal);
        assertEquals("Goal: 1920 ml >", text(water.get(), R.id.textview_water_intake_goal));
        ((ViewGroup) water.get().findViewById(R.id.layout_water_settings_section)).findViewWithTag("2").performClick();
        // 720 ml is three glasses of 240 ml.
        assertEquals("720 ml", text(water.get(), R.id.textview_water_consumed_value));
        water.get().backClick(null);
        handBack(addNote, water.get());
        assertEquals("720 ml Water", text(addNote.get(), R.id.textview_add_note_water_value));

        addNote.get().saveClick(null);
        Lifestyle saved = Ptnotes2.getNotesForDay(CommonUtils.getTodayYyyyMmDd()).getLifestyleNote();
        assertEquals(1800f, saved.getTotalCaloriesConsumed(), 0.001f);
        // The water is stored in fl oz whatever unit is shown: 720 ml ÷ 30 = 24.
        assertEquals(24, saved.getTotalWaterAmount()); // fl oz

        // 1800 calories on one day over 30 days gives the 60 a day; 2000 is a goal the test never
        // sets.
        assertEquals("Daily goal: 2000 calories. Past 30 days average: 60 calories a day.",
                text(openChart("nutrition"), R.id.textview_chart_message));
        ActivityCharts waterChart = openChart("water");
        assertEquals("Daily goal: 1920 ml. Past 30 days average: 0 ml a day.", text(waterChart, R.id.textview_chart_message));
        // no period is logged: the page gets the last sixty days, with today's water
        ChartWebView page = (ChartWebView) waterChart.findViewById(R.id.webview_other_charts);
        // Robolectric loads no pages, so the test reports the page as finished; that is what sends
        // the chart its data.
        shadowOf(page).getWebViewClient().onPageFinished(page, TTCManager.TTC_CHART_HTML_URL);
        String load = shadowOf(page).getLastLoadedUrl();
        // Today's water goes to the page in fl oz, keyed by the day's yyyymmdd.
        assertTrue(load, load.contains("{\"total_water_fl_oz\":24,\"yyyymmdd\":" + CommonUtils.getTodayYyyyMmDd() + "}"));
        // Running the chart scripts on that load has to name just chart_loaded.
        assertEquals("chart_loaded", TTCPage.names(TTCPage.run("ttc.js,ttc_chart.js", load)));

        // the input row: today's water on the lifestyle tab, the goal in the general settings
        waterChart.onClickTodayData(null);
        Intent todays = shadowOf(waterChart).getNextStartedActivity();
        assertEquals(ActivityAddNote.class.getName(), todays.getComponent().getClassName());
        // The day entry has to open on its lifestyle tab.
        assertEquals(ActivityAddNote.TAB_INDEX.LIFESTYLE_INDEX, todays.getSerializableExtra("selected_tab"));
        waterChart.onClickGoalData(null);
        assertEquals(ActivityGeneral.class.getName(), shadowOf(waterChart).getNextStartedActivity().getComponent().getClassName());
    }
}
