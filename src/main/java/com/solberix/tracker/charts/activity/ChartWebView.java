/*
 * WebView that draws the TTC chart in a bundled HTML page and drives it by running JavaScript
 * functions. setupWebView must be called first: it exposes the JavaScript bridge as "Android",
 * routes the bridge's replies to the given handler and enables JavaScript. displayChart then
 * either loads the page and draws once loading finishes, or, for a non-zero period start, calls
 * the page's load function straight away on the page already loaded.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.WebViewJavaScriptInterface;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ChartWebView extends WebView {

	private WebViewJavaScriptInterface jsInterface;

	/**
	 * Both constructors create the bridge here so that setupWebView has an object to register.
	 */
	private void init(Context context) {
		jsInterface = new WebViewJavaScriptInterface(context);
	}

	public ChartWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChartWebView(Context context) {
		super(context);
		init(context);
	}

	public void setupWebView(Handler responseHandler) {
		addJavascriptInterface(jsInterface, "Android");
		jsInterface.setResponseHandler(responseHandler);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccessFromFileURLs(true);
	}

	/**
	 * Builds a javascript: URL that calls functionName with the params joined by commas. Each
	 * param is turned into text by string concatenation, so strings go in unquoted and must
	 * already be valid JavaScript expressions. Example: "f" with {1, "a"} gives javascript:f(1,a),
	 * and a null array gives f().
	 */
	public void runJavascriptFunction(String functionName, Object[] params) {
		String paramString = "";
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				paramString += params[i] + ",";
				DisplayLogger.instance().debugLog(true, "ChartWebView",
						"params->" + params[i]);
			}
			// Drops the trailing comma left by the loop.
			paramString = paramString.substring(0, paramString.length() - 1);
		}
		String urlString = "javascript:" + functionName + "(" + paramString
				+ ")";
		DisplayLogger.instance().debugLog(true, "ChartWebView",
				"urlString->" + urlString);
		this.loadUrl(urlString);
	}

	/**
	 * The map must carry period_dates_array, params and options_object; a null map does nothing. A
	 * zero periodStartYyyymmdd means the page has to be loaded first.
	 */
	public void displayChart(Map<String, Object> chartMap,
			int periodStartYyyymmdd) {
		if (chartMap != null) {
			@SuppressWarnings("unchecked")
			ArrayList<Integer> periods = (ArrayList<Integer>) chartMap
					.get("period_dates_array");
			String params = chartMap.get("params").toString();
			JSONObject chartOptionsObj = (JSONObject) chartMap
					.get("options_object");

			if (periodStartYyyymmdd == 0) {
				loadAndDrawChart(periods, params, chartOptionsObj);
			} else {
				updateChartInWebView(periods, params, chartOptionsObj);
			}
		}
	}
	
	/**
	 * Shows or hides a single symptom's series on the loaded page, picked by name.
	 */
	public void updateSymptomChart(String symptomName, boolean show){
		Object[] params = new Object[] { symptomName };
		if(show){
			runJavascriptFunction("chart.show_symptom", params);
		}else{
			runJavascriptFunction("chart.hide_symptom", params);
		}
	}

	private void loadAndDrawChart(final ArrayList<Integer> periods, final String params,
			final JSONObject chartOptionsObj) {

		DisplayLogger.instance().debugLog(true, "ChartDataManager",
				"onPageFinished options->" + chartOptionsObj);
		// The callback is set before loading so that the first draw waits for the HTML. It
		// replaces any earlier WebViewClient and draws only when the finished URL matches the
		// chart page.
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				DisplayLogger.instance().debugLog(true, "ChartDataManager",
						"onPageFinished options->" + String.valueOf(chartOptionsObj));
				if (url.equalsIgnoreCase(TTCManager.TTC_CHART_HTML_URL)) {
					updateChartInWebView(periods, params, chartOptionsObj);
				}
			}
		});
		loadUrl(TTCManager.TTC_CHART_HTML_URL);
	}

	private void updateChartInWebView(ArrayList<Integer> arr, String params,
			JSONObject options) {
		DisplayLogger.instance().debugLog(true, "ChartDataManager",
				"updateChartInWebView options->" + options);
		// The list, the params text and the options object become a comma-separated argument list
		// through runJavascriptFunction.
		Object[] loadParams = new Object[] {arr, params, options};
		runJavascriptFunction("TTCModule.load_chart", loadParams);
	}

}
