package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.chart.ActivityTTCChart;
import com.solberix.tracker.ttc.chart.ActivityTTCChartSettingsMoveCoverline;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TTC pages copied from assets/ttc: the hidden TTCWebView's ttc.js fills the ovulations table, ttc_chart.html
 * draws the TTC chart. The app's own code builds each call, node runs it in the page scripts (Robolectric's WebView
 * runs none), and the page's answers go back through the "Android" interface the app registered.
 */
@RunWith(RobolectricTestRunner.class)
public class TTCPagesTest {

    // one cycle from 20240101: 14 low temperatures, then about 0.4 C higher from 20240115
    private static final float[] TEMPERATURES = {36.4f, 36.3f, 36.35f, 36.4f, 36.3f, 36.45f, 36.4f, 36.35f, 36.3f,
            36.4f, 36.5f, 36.35f, 36.4f, 36.45f, 36.8f, 36.85f, 36.9f, 36.85f, 36.9f, 36.95f, 36.9f, 36.85f, 36.9f,
            36.8f, 36.85f, 36.9f, 36.8f, 36.75f};

    private Context app;

    @Before
    public void freshInstall() throws Exception {
        // Clearing the database holder gives each test an empty database, as on a fresh install.
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        StaticState.clear(TTCWebView.class, "instance");
        StaticState.clear(TTCOvulationsUpdateManager.class, "instance");
        StaticState.clear(TTCOvulationsTriggerListener.class, "instance");
        app = ApplicationPeriodTrackerLite.getInstance();
    }

    private void logCycleWithOpkPositiveOn13th() {
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        db.insertPeriod(new Periods(0, 0, 0, 20240101));
        db.insertPeriod(new Periods(0, 0, 0, 20240129));
        for (int day = 0; day < TEMPERATURES.length; day++) {
            Ptnotes2 note = new Ptnotes2();
            // The days run from 20240101 to 20240128, day 27 being the last. So they stay in
            // January and end the day before the Jan 29 period.
            note.setYyyymmdd(20240101 + day);
            note.setTemp(TEMPERATURES[day]);
            // Days 10 to 12 are Jan 11 to 13: OPK 1 on the first two, and 2 (positive) on Jan 13.
            if (day >= 10 && day <= 12) {
                note.setTtcOPK(day == 12 ? 2 : 1);
            }
            db.insertNote(note);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the page call the hidden web view was last given and hands the answer back to the app */
    private void runHiddenPage() throws Exception {
        TTCWebView page = TTCWebView.getInstance(app);
        String url = shadowOf(page).getLastLoadedUrl();
        JSONArray calls = TTCPage.run("ttc.js", url);
        assertEquals(url, "set_ovulations", TTCPage.names(calls));
        TTCPage.deliver((WebViewJavaScriptInterface) shadowOf(page).getJavascriptInterface("Android"), calls);
        idle();
    }

    private void turnTtcOn() throws Exception {
        TTCManager.addTTCFiles();
        TTCManager.startTTC();
        TTCManager.enableTTC();
        idle();
        String url = shadowOf(TTCWebView.getInstance(app)).getLastLoadedUrl();
        // Turning TTC on by itself queues a get_ovulations call for the hidden page.
        assertTrue(url, url.startsWith("javascript:TTCModule.get_ovulations("));
        runHiddenPage();
    }

    @Test
    public void turningTtcOnGivesALoggedCycleItsOvulationAndCoverline() throws Exception {
        logCycleWithOpkPositiveOn13th();
        turnTtcOn();

        // the pages were copied from the assets into the app's ttc folder
        for (String name : new String[]{"info.json", "ttc.html", "ttc.js", "ttc_chart.html", "ttc_chart.js",
                "ttc_chart_preview.html"}) {
            // The page files must be copied into the app's private "ttc" folder.
            assertTrue(name, new File(app.getDir("ttc", Context.MODE_PRIVATE), name).isFile());
        }
        TTCOvulation ovulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(20240101);
        // Readings are low through Jan 14 and high from Jan 15, so the temperature ovulation is
        // Jan 14.
        assertEquals(20240114, ovulation.getOvTemp());
        assertEquals(36.55f, ovulation.getOvTempCoverline(), 0.001f);
        // The OPK turned positive on Jan 13 and its ovulation is the next day, Jan 14.
        assertEquals(20240114, ovulation.getOvOpk());
        assertEquals(20240114, ovulation.getOvMaster());
        // A cycle stays dirty until the page's answer is stored.
        assertEquals(0, ovulation.getDirty());
        assertEquals(20240114, TTCManager.getOvMasterForDate(20240101));
        assertEquals(20240114, TTCManager.getComputedOvulationDate(20240101, TTCManager.OK_KEY));
    }

    @Test
    public void aNewNoteRecomputesItsCycleAndAMovedCoverlineIsKept() throws Exception {
        logCycleWithOpkPositiveOn13th();
        turnTtcOn();

        // the app is in the foreground already (its engines were started by the first screen, with the user logged in)
        ApplicationPeriodTrackerLite.applicationGoingToBackground(false);
        // the user moves the coverline on the chart settings screen (the install shows Fahrenheit: 98.06 F is 36.7 C)
        Intent intent = new Intent(app, ActivityTTCChartSettingsMoveCoverline.class).putExtra("selected_period", 20240101);
        ActivityController<ActivityTTCChartSettingsMoveCoverline> screen =
                Robolectric.buildActivity(ActivityTTCChartSettingsMoveCoverline.class, intent).setup();
        ((EditText) screen.get().findViewById(R.id.edittext_ttc_chart_move_coverline)).setText("98.06");
        screen.get().saveClick(null);
        runHiddenPage();
        assertTrue(screen.get().isFinishing());

        TTCOvulation moved = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(20240101);
        // The manual ovulation and coverline are stored beside the computed ones; the computed
        // date is unchanged.
        assertEquals(20240114, moved.getOvTempManual());
        assertEquals(36.7f, moved.getOvTempManualCoverline(), 0.001f);
        assertEquals(20240114, moved.getOvTemp());

        // a note logged in the cycle sends that cycle to the script again; the moved coverline stays
        TTCOvulationsUpdateManager.getInstance().noteHasChanged(20240120);
        assertEquals(1, ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(20240101).getDirty());
        runHiddenPage();
        TTCOvulation again = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(20240101);
        assertEquals(0, again.getDirty());
        assertEquals(36.7f, again.getOvTempManualCoverline(), 0.001f);
        assertEquals(20240114, again.getOvMaster());
    }

    @Test
    public void theTtcChartDrawsTheLoggedCycleAndHandsItsImagePagesToTheShare() throws Exception {
        logCycleWithOpkPositiveOn13th();
        turnTtcOn();
        ApplicationPeriodTrackerLite.applicationGoingToBackground(false);

        ActivityController<ActivityTTCChart> screen = Robolectric.buildActivity(ActivityTTCChart.class).setup();
        TTCWebView chart = (TTCWebView) screen.get().findViewById(R.id.webview_ttc);
        // The chart loads its page file first and hands it a cycle only after the page has
        // finished.
        assertEquals(TTCManager.TTC_CHART_HTML_URL, shadowOf(chart).getLastLoadedUrl());

        // back to the logged cycle; the page is loaded again and, once loaded, handed the cycle
        screen.get().onClickPreviousPeriod(null);
        assertEquals(TTCManager.TTC_CHART_HTML_URL, shadowOf(chart).getLastLoadedUrl());
        shadowOf(chart).getWebViewClient().onPageFinished(chart, TTCManager.TTC_CHART_HTML_URL);
        String load = shadowOf(chart).getLastLoadedUrl();
        assertTrue(load, load.startsWith("javascript:TTCModule.load_chart([20240101],{"));
        WebViewJavaScriptInterface bridge = (WebViewJavaScriptInterface) shadowOf(chart).getJavascriptInterface("Android");
        JSONArray drawn = TTCPage.run("ttc.js,ttc_chart.js", load);
        assertEquals("chart_loaded", TTCPage.names(drawn));
        TTCPage.deliver(bridge, drawn);
        idle();

        // share by email: the page is asked how many image pages the chart makes, then for each page
        screen.get().onClickShareEmail(null);
        String count = shadowOf(chart).getLastLoadedUrl();
        // The app asks for the page count before any image.
        assertEquals("javascript:TTCModule.get_chart_images_count({\"platform\":\"android\"})", count);
        JSONArray counted = TTCPage.run("ttc.js,ttc_chart.js", load, count);
        // The replayed load gives chart_loaded before the count.
        assertEquals("chart_loaded,set_chart_images_count", TTCPage.names(counted));
        int pages = counted.getJSONArray(1).getInt(1);
        // With more than one page, the last-page check below cannot pass on page 0 alone.
        assertTrue(pages > 1);
        TTCPage.deliver(bridge, new JSONArray().put(counted.getJSONArray(1)));
        idle();
        // No image has been delivered yet, and the last request is already for the last page. So
        // the app asks for all pages at once.
        assertEquals("javascript:TTCModule.get_chart_image(" + (pages - 1) + ",{\"platform\":\"android\"})",
                shadowOf(chart).getLastLoadedUrl());
    }
}
