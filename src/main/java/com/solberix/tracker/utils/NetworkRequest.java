/*
 * Runs one GeneralHttpClient request off the main thread and reports back through a Handler. The
 * result map arrives as msg.obj of a message with the default what; a cancelled task instead sends
 * an empty message whose what is REQUEST_CANCELLED.
 */
package com.solberix.tracker.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;

public class NetworkRequest extends AsyncTask<GeneralHttpClient, Void, Map<String, Object>> {

	private Handler responseHandler;

	public NetworkRequest(Handler h){

		responseHandler = h;
	}

	public Handler getHandler(){
		return responseHandler;
	}

	@Override
	protected Map<String, Object> doInBackground(GeneralHttpClient... params) {
		Map<String, Object> map = null;
		DisplayLogger.instance().debugLog(true, "NetworkRequest", "doInBackground->");
		// Only the first client is used. Any exception cancels the task, so onCancelled runs
		// instead of onPostExecute.
		if(isCancelled() == false){


			try {
				 map = params[0].executeRequest();
			} catch (Exception e) {
				e.printStackTrace();
				cancel(true);
			}
			return map;
		}
		return map;
	}

	@Override
	 protected void onPostExecute(Map<String, Object> result) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// Main thread

			DisplayLogger.instance().debugLog(true, "NetworkRequest", "doInBackground back in main thread->");
			DisplayLogger.instance().debugLog(true, "NetworkRequest", "doInBackground thread name->" + Looper.myLooper().getThread().getName());
		}

		Message msg = new Message();
		// The result may be null, as when the client only probed a redirect.
		msg.obj = result;
		if(responseHandler != null){
			responseHandler.sendMessage(msg);
		}
	 }
	@Override
	protected void onCancelled(){
		if(responseHandler != null){
			responseHandler.sendEmptyMessage(GeneralHttpClient.REQUEST_CANCELLED);
		}

	}
		
}
