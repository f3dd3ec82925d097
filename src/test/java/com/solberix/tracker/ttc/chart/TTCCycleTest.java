package com.solberix.tracker.ttc.chart;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityOthersFertility;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.OnReplacementServer;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.TTCPatron;
import com.solberix.tracker.ttc.activity.ActivityTTCMethod;
import com.solberix.tracker.ttc.activity.ActivityTTCMethodDetails;
import com.solberix.tracker.ttc.activity.ActivityTTCTemperature;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.ttc.other.TTCOvulationsTriggerListener;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.ttc.other.TTCPage;
import com.solberix.tracker.ttc.other.TTCWebView;
import com.solberix.tracker.ttc.other.WebViewJavaScriptInterface;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A TTC cycle logged day by day in the day entry: the hidden page's ttc.js (run by node, as TTCPage does) gives the
 * cycle its ovulation and coverline in the ovulations table, and the TTC chart is handed them. A TTC setting change
 * sends the cycles to the page again. The chart's settings: the key, comparing two cycles and sharing (for patrons).
 */
@RunWith(RobolectricTestRunner.class)
public class TTCCycleTest extends OnReplacementServer {

    private ApplicationPeriodTrackerLite app;

    @Before
    public void aLoggedCycle() throws Exception {
        // Each test needs fresh instances in these static fields, not the ones a previous test
        // left behind with its own application.
        StaticState.clear(LocalBroadcastManager.class, "mInstance");
        StaticState.clear(TTCWebView.class, "instance");
        StaticState.clear(TTCOvulationsUpdateManager.class, "instance");
        StaticState.clear(TTCOvulationsTriggerListener.class, "instance");
        app = ApplicationPeriodTrackerLite.getInstance();
        // Marks the app as in the foreground, as TTCPagesTest does before its screens.
        ApplicationPeriodTrackerLite.applicationGoingToBackground(false);
        // The temperatures below are typed in Celsius, and the coverline is compared in Celsius
        // (36.5).
        TemperatureWeightUtils.setCelsius();
        // The period on Jan 29 closes the Jan 1 cycle that all the logged days fall in.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, 20240101));
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, 20240129));
    }

    /** As the TTC settings screen turns it on (ActivitySettingsTTCTest). */
    private static void turnTtcOn() {
        TTCManager.addTTCFiles();
        TTCManager.startTTC();
        TTCManager.enableTTC();
        idle();
    }

    private static void idle() {
        // Runs what was posted to the main thread, such as broadcasts and the call queued for the
        // hidden page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs one day in the day entry: a temperature, and the OPK and cervical mucus choices when given (0: none). */
    private void logDay(int yyyymmdd, String temperature, int opk, int mucus) {
        Intent intent = new Intent(app, ActivityAddNote.class).putExtra("yyyymmdd", yyyymmdd);
        ActivityAddNote day = Robolectric.buildActivity(ActivityAddNote.class, intent).setup().get();

        day.findViewById(R.id.layout_add_note_temperature_ttc_row).performClick();
        // The temperature row starts ActivityTTCTemperature; the screen is built from that same
        // intent so it gets its extras.
        Intent request = shadowOf(day).getNextStartedActivity();
        ActivityTTCTemperature screen = Robolectric.buildActivity(ActivityTTCTemperature.class, request).setup().get();
        ((EditText) screen.findViewById(R.id.edittext_temperature)).setText(temperature);
        screen.homeClick(null);
        // Hands the temperature screen's result to the day entry, as onActivityResult would.
        shadowOf(day).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        if (opk > 0) {
            ((LinearLayout) day.findViewById(R.id.layout_add_note_ttc)).findViewWithTag(TTCManager.OK_KEY).performClick();
            // The OPK choice is the dialog's item index: 2 is the positive result on Jan 11.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(opk);
        }
        if (mucus > 0) {
            day.findViewById(R.id.layout_add_note_fertility).performClick();
            request = shadowOf(day).getNextStartedActivity();
            ActivityOthersFertility signs = Robolectric.buildActivity(ActivityOthersFertility.class, request).setup().get();
            // Indexed by the mucus code: 2 is sticky, 5 is egg white, and 0 is never used because
            // of the check above.
            int[] checks = {0, R.id.image_dry, R.id.image_sticky, R.id.image_creamy, R.id.image_watery, R.id.image_egg};
            ((View) signs.findViewById(checks[mucus]).getParent()).performClick();
            signs.onBackPressed();
            shadowOf(day).receiveResult(request, shadowOf(signs).getResultCode(), shadowOf(signs).getResultIntent());
        }
        day.saveClick(null);
        // Saving the note queues the cycle's call to the hidden page; idling lets it be loaded
        // before runHiddenPage reads it.
        idle();
    }

    /** Runs the call the hidden page was last given in ttc.js and hands its answer back to the app. */
    private String runHiddenPage() throws Exception {
        TTCWebView page = TTCWebView.getInstance(app);
        String url = shadowOf(page).getLastLoadedUrl();
        JSONArray calls = TTCPage.run("ttc.js", url);
        // The page must answer with exactly one call, set_ovulations.
        assertEquals(url, "set_ovulations", TTCPage.names(calls));
        TTCPage.deliver((WebViewJavaScriptInterface) shadowOf(page).getJavascriptInterface("Android"), calls);
        idle();
        return url;
    }

    // from Jan 7: six low readings, then three high ones; OPK positive and egg white mucus on Jan 11, sticky on Jan 13
    private static final String[] TEMPERATURES = {"36.4", "36.3", "36.45", "36.35", "36.4", "36.3", "36.75", "36.8", "36.85"};

    private static int opk(int day) {
        return day == 20240111 ? 2 : 0;
    }

    private static int mucus(int day) {
        return day == 20240111 ? 5 : day == 20240113 ? 2 : 0;
    }

    /** Opens a method's details from the methods screen by the row holding its value, and switches it off. */
    private static void turnOff(ActivityTTCMethod methods, int valueId) {
        ((View) methods.findViewById(valueId).getParent()).performClick();
        ActivityTTCMethodDetails details = Robolectric.buildActivity(ActivityTTCMethodDetails.class,
                shadowOf(methods).getNextStartedActivity()).setup().get();
        ((Switch) details.findViewById(R.id.switch_method)).setChecked(false);
        idle();
    }

    private static TTCOvulation storedOvulation() {
        return ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(20240101);
    }

    @Test
    public void daysLoggedInTheDayEntryGiveTheCycleItsOvulationAndCoverlineAndTheChartIsHandedThem() throws Exception {
        turnTtcOn();
        // Adding i to 20240107 stays a valid date only within the month: i = 8 gives 20240115.
        for (int i = 0; i < TEMPERATURES.length; i++) {
            logDay(20240107 + i, TEMPERATURES[i], opk(20240107 + i), mucus(20240107 + i));
        }
        String call = runHiddenPage();
        // TTC was on before the days were logged, so only the cycle holding them is sent.
        assertTrue(call, call.startsWith("javascript:TTCModule.get_ovulations([20240101],"));

        TTCOvulation ovulation = storedOvulation();
        // Low readings run Jan 7 to 12 and high ones start Jan 13, so the temperature ovulation is
        // Jan 12.
        assertEquals(20240112, ovulation.getOvTemp());
        assertEquals(36.5f, ovulation.getOvTempCoverline(), 0.001f);
        // The OPK was positive on Jan 11 and its ovulation is the next day, Jan 12.
        assertEquals(20240112, ovulation.getOvOpk());
        assertEquals(20240112, ovulation.getOvMaster());
        // the temperature shift is the master ovulation
        assertEquals(2, ovulation.getOvMasterType());

        ActivityTTCChart chart = Robolectric.buildActivity(ActivityTTCChart.class).setup().get();
        // The chart opens on the latest cycle, from Jan 29; this steps back to the Jan 1 cycle.
        chart.onClickPreviousPeriod(null);
        TTCWebView view = (TTCWebView) chart.findViewById(R.id.webview_ttc);
        // Robolectric's WebView finishes no page by itself; the load_chart call is only made after
        // this.
        shadowOf(view).getWebViewClient().onPageFinished(view, TTCManager.TTC_CHART_HTML_URL);
        String load = shadowOf(view).getLastLoadedUrl();
        assertTrue(load, load.startsWith("javascript:TTCModule.load_chart([20240101],"));
        // The keys must appear in exactly this order and spelling, because the text is matched as
        // a literal.
        assertTrue(load, load.contains("\"ov_master\":20240112,\"ov_master_type\":2,\"ov_temp\":20240112,\"ov_temp_coverline\":36.5"));
    }

    /** The same cycle, already logged when TTC is turned on; its ovulation is computed. */
    private void cycleLoggedBeforeTtc() throws Exception {
        for (int i = 0; i < TEMPERATURES.length; i++) {
            Ptnotes2 note = new Ptnotes2();
            note.setYyyymmdd(20240107 + i);
            note.setTemp(Float.parseFloat(TEMPERATURES[i]));
            note.setTtcOPK(opk(20240107 + i));
            note.setCm(mucus(20240107 + i));
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
        }
        turnTtcOn();
        // Turning TTC on sends the cycles already logged to the hidden page.
        runHiddenPage();
        assertEquals(2, storedOvulation().getOvMasterType());
    }

    @Test
    public void turningAMethodOffSendsTheCyclesToThePageAgainAndTheNextSignBecomesTheOvulation() throws Exception {
        cycleLoggedBeforeTtc();

        ActivityTTCMethod methods = Robolectric.buildActivity(ActivityTTCMethod.class).setup().get();
        // Each row is {value id, master type, master date}; the order matters, since OPK is turned
        // off with temperature already off.
        for (int[] method : new int[][]{{R.id.textview_bb_temperature_value, 3, 20240112}, {R.id.textview_ovulation_kit_value, 7, 20240111}}) {
            turnOff(methods, method[0]);
            String call = runHiddenPage();
            // A method change sends every cycle again, not only the one with notes.
            assertTrue(call, call.startsWith("javascript:TTCModule.get_ovulations([20240101, 20240129],"));
            TTCOvulation ovulation = storedOvulation();
            assertEquals(method[1], ovulation.getOvMasterType());
            assertEquals(method[2], ovulation.getOvMaster());
        }
        // With both methods off, their ovulation dates are stored as 0.
        assertEquals(0, storedOvulation().getOvTemp());
        assertEquals(0, storedOvulation().getOvOpk());
    }

    @Test
    public void turningAMethodOffSendsEveryCycleToThePageAgain() throws Exception {
        // the logged cycle is the second of three
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, 20231204));
        // This period goes in before the cycle is logged, so TTC sees all three periods from the
        // start.
        cycleLoggedBeforeTtc();

        ActivityTTCMethod methods = Robolectric.buildActivity(ActivityTTCMethod.class).setup().get();
        turnOff(methods, R.id.textview_bb_temperature_value);
        String call = runHiddenPage();
        // All three cycles are sent, oldest first.
        assertTrue(call, call.startsWith("javascript:TTCModule.get_ovulations([20231204, 20240101, 20240129],"));
        // The answer clears the cycle's dirty flag.
        assertEquals(0, storedOvulation().getDirty());
        assertEquals(3, storedOvulation().getOvMasterType());
        assertEquals(20240112, storedOvulation().getOvMaster());
    }

    @Test
    public void comparingAndSharingAreForPatronsAndChangeTheChartAndHandItsImageOn() throws Exception {
        cycleLoggedBeforeTtc();
        // The user is logged in but not a patron yet, so compare and share lead to
        // JoinPatronActivity.
        signUpAndLogIn(newEmail(), "secret1");
        ActivityController<ActivityTTCChart> controller = Robolectric.buildActivity(ActivityTTCChart.class).setup();
        ActivityTTCChart chart = controller.get();
        TTCWebView view = (TTCWebView) chart.findViewById(R.id.webview_ttc);

        assertEquals(View.VISIBLE, chart.findViewById(R.id.imageView_lock_compare).getVisibility());
        chart.onClickCompare(null);
        assertEquals(JoinPatronActivity.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());
        chart.onClickShare(null);
        assertEquals(JoinPatronActivity.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());
        chart.onClickKey(null);
        // The key screen opens without being a patron.
        Robolectric.buildActivity(ActivityTTCChartSettingsKey.class, shadowOf(chart).getNextStartedActivity()).setup().get().homeClick(null);

        // Once the user is a patron, the compare lock is hidden.
        TTCPatron.restoreSubscription();
        assertEquals(View.GONE, chart.findViewById(R.id.imageView_lock_compare).getVisibility());

        // compare the last cycle with the one before: the chart is drawn for both
        chart.onClickCompare(null);
        Intent request = shadowOf(chart).getNextStartedActivity();
        ActivityTTCChartSettingsCompare compare = Robolectric.buildActivity(ActivityTTCChartSettingsCompare.class, request).setup().get();
        ListView periods = (ListView) compare.findViewById(R.id.listview_ttc_chart_periods);
        shadowOf(periods).populateItems();
        // Picking the second row makes Jan 1 the cycle compared with Jan 29 in the load below.
        periods.getChildAt(1).performClick();
        compare.homeClick(null);
        shadowOf(chart).receiveResult(request, shadowOf(compare).getResultCode(), shadowOf(compare).getResultIntent());
        // Pausing and resuming is what happens when the chart comes back from the settings screen;
        // the page is then finished again by hand.
        controller.pause().resume();
        shadowOf(view).getWebViewClient().onPageFinished(view, TTCManager.TTC_CHART_HTML_URL);
        String load = shadowOf(view).getLastLoadedUrl();
        assertTrue(load, load.startsWith("javascript:TTCModule.load_chart([20240129, 20240101],"));
        assertTrue(load, load.endsWith("\"mode\":\"compare\",\"start_chart_on\":0,\"fixed_height\":false})"));
        WebViewJavaScriptInterface bridge = (WebViewJavaScriptInterface) shadowOf(view).getJavascriptInterface("Android");
        // Delivers chart_loaded, so the chart knows its page is drawn.
        TTCPage.deliver(bridge, TTCPage.run("ttc.js,ttc_chart.js", load));

        // share by email, once the storage permission is granted: the pages of the chart, stitched, go to the chooser
        chart.onClickShare(null);
        // Taking the request code the chart used makes the result below match its own request.
        int permissionRequest = shadowOf(chart).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        chart.onRequestPermissionsResult(permissionRequest, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, chart.findViewById(R.id.layout_chart_share_container).getVisibility());
        chart.onClickShareEmail(null);
        String count = shadowOf(view).getLastLoadedUrl();
        // Each run starts a new node with empty page state, so the load is replayed before the
        // count call.
        JSONArray counted = TTCPage.run("ttc.js,ttc_chart.js", load, count);
        // Only the count call, at index 1, is delivered; index 0 is the chart_loaded from the
        // replayed load.
        TTCPage.deliver(bridge, new JSONArray().put(counted.getJSONArray(1)));
        idle();
        // The count arrives as the call's first argument.
        int pages = counted.getJSONArray(1).getInt(1);
        // First the replayed load, then one get_chart_image call per page, 0 to pages - 1.
        String[] code = new String[pages + 1];
        code[0] = load;
        for (int i = 0; i < pages; i++) {
            code[i + 1] = "javascript:TTCModule.get_chart_image(" + i + ",{\"platform\":\"android\"})";
        }
        // No image has been delivered yet, and the last request is already for page pages - 1. So
        // the app asks for every page up front.
        assertEquals(code[pages], shadowOf(view).getLastLoadedUrl());
        JSONArray images = TTCPage.run("ttc.js,ttc_chart.js", code);
        // Drops the chart_loaded from the replayed load.
        images.remove(0);
        TTCPage.deliver(bridge, images);
        idle();

        // The chooser starts only after every page image has been handed back.
        Intent chooser = shadowOf(chart).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("image/png", email.getType());
        assertEquals(TTCManager.screenshotUri, email.getParcelableExtra(Intent.EXTRA_STREAM));
        // The text names the compared cycles, the later one first.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                chart.getString(R.string.chart_bar_cycle) + ": " + CalendarViewUtils.getDateString(20240129, true)
                        + " and " + CalendarViewUtils.getDateString(20240101, true)));
    }
}
