/*
 * Bridges chart-page JavaScript to native code. Each method marked with @JavascriptInterface packs
 * its arguments into a String map and sends it as the obj of a Message to the handler set through
 * setResponseHandler. The map's "type" key names the event, so the receiver can switch on it on
 * the handler's own thread. setResponseHandler must be called before the page invokes any of those
 * methods, because each of them calls handler.obtainMessage directly. The unannotated helpers use
 * the stored Context only for a toast, a dialog or a log line.
 */
package com.solberix.tracker.ttc.other;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.HashMap;
import java.util.Map;

public class WebViewJavaScriptInterface {
	
	/**
	 * Context used to build the toast and the dialog; stored as given.
	 */
	private Context mContext;
	/**
	 * Receiver of every event message; it is null until setResponseHandler runs.
	 */
	private Handler handler;
	
	/** Instantiate the interface and set the context */
	public WebViewJavaScriptInterface(Context c) {
		mContext = c;
	}
	
	/**
	 * Replaces the receiver, so later events go only to the new handler.
	 */
	public void setResponseHandler(Handler h){
		handler=h;
	}
	
	/** Show a short toast */
	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
	
	 public void openAndroidDialog(String dialogmessage){
	        AlertDialog.Builder myDialog = new AlertDialog.Builder(mContext);
	        myDialog.setTitle("WORKING");
	        myDialog.setMessage(dialogmessage);
	        myDialog.show();
	    }
	    
	
	public void processReturnValue(String s) {
		Log.d("MyJavaScriptInterface","s->"+s);
	}
	
	@JavascriptInterface
	public void set_ovulations(String data){
		DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "set_ovulations:data->"+data);
		Map<String,String> resultData=new HashMap<String,String>();
		resultData.put("type", "all");
		resultData.put("data", data);
		// obtainMessage sets this handler as the message target, so sendMessage queues the event
		// on that handler's looper rather than handling it on the calling JavaScript thread.
		Message msg=handler.obtainMessage();
		msg.obj=resultData;
		handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void set_chart_images_count(String count){
		DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "set_chart_images_count");
		Map<String,String> resultData=new HashMap<String,String>();
		resultData.put("type", "chart_image_count");
		resultData.put("data", count);
		Message msg=handler.obtainMessage();
		msg.obj=resultData;
		handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void set_chart_image(String imageBytes){
		DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "set_chart_image");
		Map<String,String> resultData=new HashMap<String,String>();
		resultData.put("type", "chart_image");
		resultData.put("data", imageBytes);
		Message msg=handler.obtainMessage();
		msg.obj=resultData;
		handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void left_end_of_chart_reached(String from_yyyymmdd,String to_yyyymmdd){
		DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "left_end_of_chart_reached");
		Map<String,String> resultData=new HashMap<String,String>();
		resultData.put("type", "left_end_of_chart_reached");
		resultData.put("from_yyyymmdd", from_yyyymmdd);
		resultData.put("to_yyyymmdd", to_yyyymmdd);
		Message msg=handler.obtainMessage();
		msg.obj=resultData;
		handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void right_end_of_chart_reached(String from_yyyymmdd,String to_yyyymmdd){
		DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "right_end_of_chart_reached");
		Map<String,String> resultData=new HashMap<String,String>();
		resultData.put("type", "right_end_of_chart_reached");
		resultData.put("from_yyyymmdd", from_yyyymmdd);
		resultData.put("to_yyyymmdd",to_yyyymmdd);
		Message msg=handler.obtainMessage();
		msg.obj=resultData;
		handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void chart_loaded(){
		DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "chart_loaded");
		Map<String,String> resultData=new HashMap<String,String>();
		resultData.put("type", "chart_loaded");
		Message msg=handler.obtainMessage();
		msg.obj=resultData;
		handler.sendMessage(msg);
	}

}
