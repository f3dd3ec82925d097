/*
 * Hosts a WebView page that exchanges data with the app through a JavaScript bridge.
 * startupWebView registers the bridge object, links it to a ResponseHandler, enables JavaScript
 * and loads the page. runJavascriptFunction calls page functions by loading a javascript: URL.
 * Replies from the page arrive as messages whose map's "type" entry decides whether they are
 * rebroadcast locally or stored as ovulation data, and getInstance keeps one shared view created
 * with the first context it receives.
 */
package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.DisplayLogger;

import java.lang.ref.WeakReference;
import java.util.Map;

public class TTCWebView extends WebView {
	
	private WebViewJavaScriptInterface jsInterface;
	private ResponseHandler responseHandler = new ResponseHandler(this);
	private static TTCWebView instance;
	
	public TTCWebView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		jsInterface = new WebViewJavaScriptInterface(context);
	}
	
	public TTCWebView(Context context) {
		super(context);
		jsInterface = new WebViewJavaScriptInterface(context);
	}
	
	public static TTCWebView getInstance( Context context)
	{
		if ( instance== null)
		{
			instance = new TTCWebView(context);
		}
		return instance;
	}

	public void startupWebView(String url) {
		Log.d("TTCWebview", "startupWebView url->" + url);

		// The bridge is registered before loadUrl so the loaded page can reach it as
		// window.Android, since registration applies to pages loaded afterwards.
		this.addJavascriptInterface(jsInterface, "Android");
		jsInterface.setResponseHandler(responseHandler);

		this.getSettings().setJavaScriptEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Guarded because this setting exists only from API 16; it lets scripts in file: pages
			// read other file: URLs.
			this.getSettings().setAllowFileAccessFromFileURLs(true);
		}
		
		this.loadUrl(url);
		
	}
	
	public void runJavascriptFunction(String method, Object[] params) {
		 Log.d("TTCWebview", "runJavascriptFunction method->" + method);
		 
		 String paramString = "";
		 
		 if(params != null)
		 {
			 for(int i=0;i<params.length;i++)
			 {
				 // Each parameter goes in through its string form without quoting, so string
				 // arguments must already carry their own JavaScript quotes: method draw with
				 // params 3 and 'a' yields javascript:draw(3,'a').
				 paramString += params[i] + ",";
			 }
			 
			 // Drops the trailing comma left by the loop.
			 paramString = paramString.substring(0, paramString.length()-1);
		 }
		
		 this.loadUrl("javascript:" + method + "("+paramString+")");
	}
	
	/**
	 * Static, so it holds no implicit reference to the view; it handles messages on the looper of
	 * the thread that created the view.
	 */
	private static class ResponseHandler extends Handler {
		private WeakReference<TTCWebView> parentRefView;
		
		public ResponseHandler(TTCWebView webview) {
			parentRefView = new WeakReference<TTCWebView>(webview);
		}
		
		public void handleMessage (Message msg)
		{
			if(msg != null)
			{
				Map<String, String> responseData = (Map<String, String>) msg.obj;
				
				DisplayLogger.instance().debugLog(true, "TTCWebView", "after response handleMessage->" + responseData);
				
				if(responseData != null)
				{
					// chart_image and chart_image_count replies are forwarded through
					// LocalBroadcastManager with the data under response_data; any other reply
					// carrying data is saved as ovulation data.
					if(responseData.get("type").equalsIgnoreCase("chart_image"))
					{
						Intent intent = new Intent("TTCChartImageLoaded");						
						intent.putExtra("response_data", responseData.get("data"));
						LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite
								.getInstance().getApplicationContext()).sendBroadcast(intent);
					}
					else if(responseData.get("type").equalsIgnoreCase("chart_image_count"))
					{
						Intent intent = new Intent("TTCChartImageCount");						
						intent.putExtra("response_data", responseData.get("data"));
						LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite
								.getInstance().getApplicationContext()).sendBroadcast(intent);
					}
					else if(responseData.containsKey("data"))
					{
						TTCOvulationsUpdateManager.getInstance().saveOvulationData(responseData.get("data"));
					}
				}
			}
		}
	}
}
