/*
 * Object exposed to WebView JavaScript that turns posted JSON strings into Handler messages.
 * postMessage parses the string and forwards the JSONObject as Message.obj only when its "to"
 * field is "menu_webview" or "native_app", ignoring case. Until setResponseHandler is called, and
 * again after destroy clears the handler, posts are dropped.
 */
package com.solberix.tracker.social.activity;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.solberix.tracker.utils.DisplayLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAppInterface {
		
	private final String TAG = "**** NativeAppInterface"; 
	private Handler handler;

	public void setResponseHandler(Handler h) {
		this.handler = h;
	}

	
	/**
	 * The annotation is what makes this method callable from JavaScript in a WebView on current
	 * Android versions.
	 */
	@JavascriptInterface
	public void postMessage(String messageString) {
		DisplayLogger.instance().debugLog(true, TAG, "postMessage");
		
		if (handler != null) {
			DisplayLogger.instance().debugLog(true, TAG, "handler not null");
			try {
				JSONObject messageObject = new JSONObject(messageString);
				// getString throws when "to" is missing, so the message is dropped through the
				// catch below.
				String toValue = messageObject.getString("to");
				DisplayLogger.instance().debugLog(true, TAG, "postMessage:toValue->" + toValue);
				
				if (toValue != null && (toValue.equalsIgnoreCase("menu_webview") || toValue.equalsIgnoreCase("native_app"))) {
					// sendMessage hands the object to the handler's own looper thread, away from
					// the WebView bridge thread that calls postMessage.
					Message msg = handler.obtainMessage();
					msg.obj = messageObject;
					handler.sendMessage(msg);
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void destroy() {
		DisplayLogger.instance().debugLog(true, TAG, "destroy");
		this.handler = null;
	}
}
