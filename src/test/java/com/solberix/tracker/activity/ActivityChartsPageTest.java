package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.StaticState;
import com.solberix.tracker.charts.activity.ChartDataManager;
import com.solberix.tracker.charts.activity.ChartWebView;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCPage;
import com.solberix.tracker.ttc.other.WebViewJavaScriptInterface;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web charts of ActivityCharts come from the copied ttc_chart.html: the app hands it the data once it has
 * loaded, the page says when it has drawn and asks for older cycles when the user scrolls to its left end. node runs
 * the page scripts (Robolectric's WebView runs none); the page's calls go back through the app's "Android" interface.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityChartsPageTest {

    @Before
    public void freshInstall() throws Exception {
        StaticState.clear(ApplicationPeriodTrackerLite.class, "databaseUtilities");
        // The chart data singleton is reset as well, so no cycles cached by an earlier test carry
        // over.
        StaticState.clear(ChartDataManager.class, "instance");
    }

    @Test
    public void theTemperatureChartIsDrawnByThePageAndScrollsBackACycle() throws Exception {
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        // Three cycles, so the first load can leave one out and load it later on request.
        int[] starts = {20231204, 20240101, 20240129};
        for (int start : starts) {
            db.insertPeriod(new Periods(0, 0, 0, start));
            for (int day = 1; day <= 5; day++) {
                Ptnotes2 note = new Ptnotes2();
                note.setYyyymmdd(start + day);
                // Temperatures rise from 36.4 to 36.8 over the five days after each start.
                note.setTemp(36.3f + day / 10f);
                db.insertNote(note);
            }
        }
        // Copies the page files the chart WebView loads.
        TTCManager.addTTCFiles();
        // the app is in the foreground already (its engines were started by the first screen)
        ApplicationPeriodTrackerLite.applicationGoingToBackground(false);

        Intent intent = new Intent(ApplicationPeriodTrackerLite.getInstance(), ActivityCharts.class)
                .putExtra("chart_name", "temperature").putExtra("localized_chart_name", "Temperature");
        ActivityCharts screen = Robolectric.buildActivity(ActivityCharts.class, intent).setup().get();
        ChartWebView chart = (ChartWebView) screen.findViewById(R.id.webview_other_charts);
        View loading = screen.findViewById(R.id.include_chart_loading_view);
        assertEquals(TTCManager.TTC_CHART_HTML_URL, shadowOf(chart).getLastLoadedUrl());
        // The loading view stays up until the page reports that it has drawn.
        assertEquals(View.VISIBLE, loading.getVisibility());

        // once the page has loaded it gets the last two cycles
        shadowOf(chart).getWebViewClient().onPageFinished(chart, TTCManager.TTC_CHART_HTML_URL);
        String load = shadowOf(chart).getLastLoadedUrl();
        // The first load carries only the last two cycle starts. 20231204 is held back for
        // scrolling.
        assertTrue(load, load.startsWith("javascript:TTCModule.load_chart([20240101, 20240129],{"));
        assertTrue(load, load.contains("\"kind\":\"temp\""));

        // the page draws and says so; the user then scrolls to its left end
        JSONArray calls = TTCPage.run("ttc.js,ttc_chart.js", load,
                "document.getElementById('scroller').scrollLeft = 0; chart.onScroll()");
        // Node records the page's calls to the "Android" interface in the order they were made.
        assertEquals("chart_loaded,left_end_of_chart_reached", TTCPage.names(calls));
        WebViewJavaScriptInterface bridge = (WebViewJavaScriptInterface) shadowOf(chart).getJavascriptInterface("Android");
        // Calls are delivered one at a time so the loading view can be checked between them.
        TTCPage.deliver(bridge, new JSONArray().put(calls.get(0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loading.getVisibility());

        TTCPage.deliver(bridge, new JSONArray().put(calls.get(1)));
        shadowOf(Looper.getMainLooper()).idle();
        // Asking for older cycles shows the loading view again.
        assertEquals(View.VISIBLE, loading.getVisibility());
        String older = shadowOf(chart).getLastLoadedUrl();
        // All three starts are sent now. The chart starts on 20240101, the earliest cycle the user
        // had reached.
        assertTrue(older, older.startsWith("javascript:TTCModule.load_chart([20231204, 20240101, 20240129],{"));
        assertTrue(older, older.contains("\"start_chart_on\":20240101"));
        assertEquals("chart_loaded", TTCPage.names(TTCPage.run("ttc.js,ttc_chart.js", older)));
    }
}
