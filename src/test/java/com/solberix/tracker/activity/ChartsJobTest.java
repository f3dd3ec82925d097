package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.charts.activity.ChartDataManager;
import com.solberix.tracker.charts.activity.ChartWebView;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCPage;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The charts: the native cycle and moods charts, read off the bitmaps they draw (native
 * graphics), and the web charts, read off the data the app hands the page once it has loaded
 * (Robolectric's WebView runs no JavaScript; node runs the page on it); then what the Lite edition
 * shows in their place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsJobTest {

    /**
     * Bar colours as ARGB ints. bars() matches pixels exactly, so any other shade at a bar's edge
     * is not counted.
     */
    private static final int CYCLE_BAR = 0xffd4abb6;
    private static final int MOOD_BAR = 0xff819f5a;

    @Before
    public void aNewInstall() throws Exception {
        // The helper is cached in a static field; each test has its own install and database.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        // The chart data manager is a singleton; it is cleared so charts are built from this
        // test's database.
        ChartDataManager.getInstance().cleanup();
    }

    /**
     * For -28 this gives the yyyymmdd 28 days before today, crossing month and year ends as
     * Calendar.add does.
     */
    private static int daysFromToday(int days) {
        Calendar calendar = CommonUtils.getTodayCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return CalendarViewUtils.getYyyymmddFromCalendar(calendar);
    }

    private static void logStarts(int... daysFromToday) {
        for (int days : daysFromToday) {
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, daysFromToday(days)));
        }
    }

    private static Ptnotes2 note(int daysFromToday) {
        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(daysFromToday(daysFromToday));
        return note;
    }

    private static void save(Ptnotes2 note) {
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
    }

    /** Lets the generators' delayed first draw (posted from a thread 250 ms ahead) run. */
    private static void letTheChartsDraw() throws InterruptedException {
        // 100 ms of real time lets the thread post, then 300 ms of looper time passes its 250 ms
        // delay.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The bitmaps of the native charts shown inside a view, top to bottom. */
    private static List<Bitmap> charts(View view) {
        List<Bitmap> charts = new ArrayList<>();
        // A hidden view and everything in it give no charts, so a hidden chart counts as absent.
        if (view.getVisibility() != View.VISIBLE) {
            return charts;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            charts.add(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
        }
        // Depth first, children in order, which is top to bottom in vertical layouts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            charts.addAll(charts(((ViewGroup) view).getChildAt(i)));
        }
        return charts;
    }

    /** The height of each bar of the colour, left to right, measured down its left edge. */
    private static List<Integer> bars(Bitmap chart, int colour) {
        List<Integer> heights = new ArrayList<>();
        boolean inBar = false;
        for (int x = 0; x < chart.getWidth(); x++) {
            int height = 0;
            for (int y = 0; y < chart.getHeight(); y++) {
                // Counts every pixel of the colour in the column, whether contiguous or not.
                height += chart.getPixel(x, y) == colour ? 1 : 0;
            }
            // A bar is recorded at its first column. Column counts 0,5,5,0,7 give [5, 7]; two bars
            // with no gap between them count as one.
            if (height > 0 && !inBar) {
                heights.add(height);
            }
            inBar = height > 0;
        }
        return heights;
    }

    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View tile(Activity summary, int title) {
        // Tiles are found by a tag equal to their localised title.
        return summary.getWindow().getDecorView().findViewWithTag(summary.getString(title));
    }

    private static ActivityCharts openChart(String chartName) {
        Intent intent = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityCharts.class)
                .putExtra("chart_name", chartName).putExtra("localized_chart_name", chartName);
        return Robolectric.buildActivity(ActivityCharts.class, intent).setup().get();
    }

    private static String message(Activity activity) {
        return Screens.text(activity, R.id.textview_chart_message);
    }

    /**
     * What the page is handed once it has loaded: TTCModule.load_chart(period starts, params with
     * the notes, options).
     */
    private static Object[] pageData(ActivityCharts charts) throws Exception {
        ChartWebView page = (ChartWebView) charts.findViewById(R.id.webview_other_charts);
        assertEquals(TTCManager.TTC_CHART_HTML_URL, shadowOf(page).getLastLoadedUrl());
        // Once the page reports finished, the app loads the javascript call, which becomes the
        // last loaded URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, TTCManager.TTC_CHART_HTML_URL);
        String call = shadowOf(page).getLastLoadedUrl();
        String prefix = "javascript:TTCModule.load_chart(";
        assertTrue(call, call.startsWith(prefix) && call.endsWith(")"));
        assertEquals("chart_loaded", TTCPage.names(TTCPage.run("ttc.js,ttc_chart.js", call))); // the page draws it
        // The arguments are read as JSON values in order: the starts array, the params object, the
        // options object.
        JSONTokener arguments = new JSONTokener(call.substring(prefix.length(), call.length() - 1));
        Object[] data = new Object[3];
        for (int i = 0; i < data.length; i++) {
            data[i] = arguments.nextValue();
            arguments.nextClean(); // the comma between the arguments
        }
        return data;
    }

    /** The value of the key in each note handed to the page, "yyyymmdd=value". */
    private static List<String> notes(JSONObject params, String key) throws Exception {
        JSONArray notes = params.getJSONArray("notes");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < notes.length(); i++) {
            // opt gives null for a missing key, printed "null"; an empty string prints as
            // "yyyymmdd=".
            values.add(notes.getJSONObject(i).getInt("yyyymmdd") + "=" + notes.getJSONObject(i).opt(key));
        }
        return values;
    }

    @Test
    public void theCycleChartBarsTheLoggedCyclesAndTheWeightChartGetsItsEntries() throws Exception {
        TemperatureWeightUtils.setKg();
        // Starts 28 days apart give two complete 28-day cycles; the cycle begun today has no
        // length.
        logStarts(-56, -28, 0);
        Ptnotes2 before = note(-40);
        before.setWeight(TemperatureWeightUtils.getWeightForDb(60f));
        save(before);
        Ptnotes2 latest = note(-10);
        latest.setWeight(TemperatureWeightUtils.getWeightForDb(61.5f));
        save(latest);

        ActivityPeriodSummary summary = Robolectric.buildActivity(ActivityPeriodSummary.class).setup().get();
        View cycleTile = tile(summary, R.string.activity_charts_menstrual_cycle);
        assertEquals("Last cycle: 28 days\nLast period: 4 days", ((TextView) cycleTile.findViewById(R.id.textview_summary)).getText().toString());
        cycleTile.performClick();
        ActivityCharts cycleChart = Screens.follow(summary);
        List<Bitmap> charts = charts(cycleChart.findViewById(R.id.layout_chart_from_generator));
        assertEquals(2, charts.size()); // cycle lengths, then period lengths
        List<Integer> cycles = bars(charts.get(0), CYCLE_BAR);
        assertEquals(2, cycles.size()); // the current cycle has no length yet
        // Equal heights because both cycles are 28 days.
        assertEquals(cycles.get(0), cycles.get(1));
        // One period bar for each of the three starts.
        assertEquals(3, bars(charts.get(1), CYCLE_BAR).size());

        tile(summary, R.string.activity_charts_weight).performClick();
        ActivityCharts weightChart = Screens.follow(summary);
        // Gained 1.50 kg = 61.5 − 60, the earliest weight subtracted from the latest.
        assertEquals("Current weight: 61.50 kg Gained: 1.50 kg", message(weightChart));
        Object[] page = pageData(weightChart);
        // Only the starts of the two cycles shown; the one 56 days back is left out.
        assertEquals(Arrays.asList(daysFromToday(-28), daysFromToday(0)),
                Arrays.asList(((JSONArray) page[0]).getInt(0), ((JSONArray) page[0]).getInt(1)));
        List<String> weights = notes((JSONObject) page[1], "weight");
        assertEquals(1, weights.size()); // the notes of the two cycles shown
        // startsWith lets the stored float print digits beyond those shown.
        assertTrue(weights.get(0), weights.get(0).startsWith(daysFromToday(-10) + "=135.5"));
        JSONObject options = (JSONObject) page[2];
        assertEquals("weight", options.getString("kind"));
        // The minimum comes from the note 40 days back, which the notes list leaves out, so the
        // range covers all weights.
        assertEquals(TemperatureWeightUtils.getWeightForDb(60f), (float) options.getDouble("min_value"), 0.01f);
        assertEquals(TemperatureWeightUtils.getWeightForDb(61.5f), (float) options.getDouble("max_value"), 0.01f);
    }

    @Test
    public void theLiteLogChartsTheCycleTabAndOffersDeluxeOnTheOthers() throws Exception {
        logStarts(-56, -28, 0);
        ActivityPeriodLog log = Robolectric.buildActivity(ActivityPeriodLog.class).setup().get();
        View deluxe = log.findViewById(R.id.layout_download_deluxe);
        log.findViewById(R.id.tab_cycle).performClick();
        letTheChartsDraw();
        assertEquals(View.GONE, deluxe.getVisibility());
        List<Bitmap> charts = charts(log.findViewById(R.id.layout_chart_content_lite));
        assertEquals(2, charts.size());
        assertEquals(2, bars(charts.get(0), CYCLE_BAR).size());

        // Every tab but cycle shows the Deluxe offer and no native chart.
        for (int tab : new int[]{R.id.tab_weight, R.id.tab_temperature, R.id.tab_symptoms, R.id.tab_moods}) {
            log.findViewById(tab).performClick();
            assertEquals(View.VISIBLE, deluxe.getVisibility());
            assertEquals(0, charts(log.findViewById(R.id.layout_chart_content_lite)).size());
        }
        log.onClickDownloadDeluxe(null);
        Intent store = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.solberix.tracker.deluxe", store.getDataString());

        // The older log draws the same pair on its cycle tab.
        ActivityPeriodLogLite older = Robolectric.buildActivity(ActivityPeriodLogLite.class).setup().get();
        older.findViewById(R.id.tab_cycle).performClick();
        letTheChartsDraw();
        charts = charts(older.findViewById(R.id.layout_chart_content));
        assertEquals(2, charts.size());
        assertEquals(2, bars(charts.get(0), CYCLE_BAR).size());
    }

    @Test
    public void theSummaryLocksTheNoteChartsUntilPremium() {
        ActivityPeriodSummary summary = Robolectric.buildActivity(ActivityPeriodSummary.class).setup().get();
        int[] locked = {R.string.activity_charts_symptoms, R.string.activity_charts_moods, R.string.nutrition_calories_text,
                R.string.exercise_text, R.string.sleep_text, R.string.water_text};
        for (int title : locked) {
            View tile = tile(summary, title);
            assertEquals(View.VISIBLE, tile.findViewById(R.id.imageview_lock).getVisibility());
            assertEquals(summary.getString(R.string.patron_unlock_chart), ((TextView) tile.findViewById(R.id.textview_summary)).getText().toString());
            tile.performClick();
            assertTrue(next(summary, JoinPatronActivity.class).getStringExtra("join_patron_url").length() > 0);
        }
        for (int title : new int[]{R.string.activity_charts_temperature, R.string.activity_charts_weight, R.string.steps_text}) {
            tile(summary, title).performClick();
            assertEquals(View.GONE, tile(summary, title).findViewById(R.id.imageview_lock).getVisibility());
            assertEquals(summary.getString(title), next(summary, ActivityCharts.class).getStringExtra("localized_chart_name"));
        }
    }

    @Test
    public void theMoodsChartBarsEachMoodByTheShareOfDaysItWasLogged() throws Exception {
        for (int days : new int[]{-1, -2, -3, -20}) {
            Ptnotes2 note = note(days);
            note.setMoods(days == -2 ? "11,12" : "11"); // Happy, and once Happy with the next mood
            save(note);
        }
        ActivityCharts moods = openChart("moods");
        letTheChartsDraw();
        Bitmap chart = charts(moods.findViewById(R.id.layout_chart_from_generator)).get(1); // after the % axis
        List<Integer> week = bars(chart, MOOD_BAR);
        assertEquals(2, week.size());
        // The two bars may come in either order.
        int happy = Math.max(week.get(0), week.get(1)), other = Math.min(week.get(0), week.get(1));
        assertEquals(3f, (float) happy / other, 0.15f); // 3 of 7 days against 1 of 7

        moods.findViewById(R.id.layout_pastmonth).performClick();
        chart = charts(moods.findViewById(R.id.layout_chart_from_generator)).get(1);
        List<Integer> month = bars(chart, MOOD_BAR);
        // Across the month Happy is 4 of 30 days against 3 of 7 in the week, so its bar is
        // (4/30)/(3/7) ≈ 0.31 of the week's. The day 20 back counts only here.
        assertEquals((4f / 30) / (3f / 7), (float) Math.max(month.get(0), month.get(1)) / happy, 0.05f);
    }

    @Test
    public void theSymptomAndLifestyleChartsShowTheirDays() throws Exception {
        logStarts(-4);
        Ptnotes2 cramps = note(-1);
        cramps.setSymptoms("4:2"); // Cramps, heavy
        save(cramps);
        Ptnotes2 active = note(0);
        Lifestyle lifestyle = new Lifestyle();
        Step step = new Step();
        step.setProperties(6000, 0);
        lifestyle.setStepNoteList(new ArrayList<>(Arrays.asList(step)));
        Water water = new Water();
        water.setAmountIntake(16);
        lifestyle.setWaterNoteList(new ArrayList<>(Arrays.asList(water)));
        Calendar night = CommonUtils.getTodayCalendar();
        // Sleep from 23:00 to 07:00 is 8 h = 28800 s, the value the sleep chart gets.
        night.set(Calendar.HOUR_OF_DAY, 7);
        Calendar bedtime = (Calendar) night.clone();
        bedtime.add(Calendar.HOUR_OF_DAY, -8);
        lifestyle.setSleepNoteList(new ArrayList<>(Arrays.asList(new Sleep(bedtime, night, 0))));
        Exercise run = new Exercise();
        // The 300 here is the calorie figure in the exercise message.
        run.setPropertiesForHealthKit(0, 30f, 300f, Exercise.EXERCISE_TYPE_HEALTHKIT);
        lifestyle.setExerciseNoteList(new ArrayList<>(Arrays.asList(run)));
        active.modifyLifestyleNote(lifestyle);
        save(active);
        int yesterday = daysFromToday(-1), today = daysFromToday(0);

        ActivityCharts symptoms = openChart("symptoms");
        assertEquals("Severe in the past 30 days: Cramps", message(symptoms));
        Object[] page = pageData(symptoms);
        // Today's note has no symptoms, so its value is empty.
        assertEquals(Arrays.asList(yesterday + "=4:2", today + "="), notes((JSONObject) page[1], "symptoms"));
        ChartWebView web = (ChartWebView) symptoms.findViewById(R.id.webview_other_charts);
        // Each symptom switch is tagged with its symptom id.
        CompoundButton crampsSwitch = (CompoundButton) symptoms.findViewById(R.id.layout_other_container).findViewWithTag("4");
        assertTrue(crampsSwitch.isChecked()); // the most used symptoms start selected
        crampsSwitch.setChecked(false);
        assertEquals("javascript:chart.hide_symptom(4)", shadowOf(web).getLastLoadedUrl());

        String[][] charts = {{"steps", "step", "total_steps", today + "=6000"},
                {"sleep", "sleep", "total_sleep_secs", today + "=28800"}, {"water", "water", "total_water_fl_oz", today + "=16"}};
        for (String[] chart : charts) {
            // Cleared so each chart is built afresh from the database.
            ChartDataManager.getInstance().cleanup();
            page = pageData(openChart(chart[0]));
            assertEquals(chart[1], ((JSONObject) page[2]).getString("kind"));
            assertTrue(chart[0], notes((JSONObject) page[1], chart[2]).contains(chart[3]));
        }
        // 1200 = 6000 steps over the 5 days from the start 4 days back to today.
        assertEquals("Daily goal: 5000 steps. Average this cycle: 1200 steps a day.", message(openChart("steps")));

        // The exercise chart marks the days of this week with an exercise.
        ActivityCharts exercise = openChart("exercise");
        assertEquals("This week: 1 exercise, 300 calories", Screens.text(exercise, R.id.textview_chart_exercise_message));
        ViewGroup week = (ViewGroup) exercise.findViewById(R.id.layout_weekdays_exercise_indicator);
        Calendar now = Calendar.getInstance();
        // With Sunday first and today Wednesday, (4 − 1 + 7) % 7 = 3. The +7 keeps a Monday-first
        // Sunday non-negative: (1 − 2 + 7) % 7 = 6.
        int todayInWeek = (now.get(Calendar.DAY_OF_WEEK) - now.getFirstDayOfWeek() + 7) % 7;
        for (int day = 0; day < 7; day++) {
            // Only today's weekday label takes the marked colour; the others take the unmarked
            // one.
            assertEquals(day == todayInWeek ? 0xff4a8001 : 0xffd0d0d0, ((TextView) week.getChildAt(day)).getCurrentTextColor());
        }
    }
}
