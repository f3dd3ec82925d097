package com.solberix.tracker.social.activity;

import android.os.AsyncTask;
import android.os.Message;

import com.solberix.tracker.utils.DisplayLogger;

// this class would perform the actual network request in the background so as to not cause the UI block
public class PerformNetworkRequest extends AsyncTask<SocialHttpClient, Void, SocialHttpResponse> {
	
	// variables
	private SocialWebServiceHandler responseHandler;

	// constructor
	public PerformNetworkRequest(SocialWebServiceHandler inResponseHandler) {
		// set the handler
		responseHandler = inResponseHandler;
	}

	public SocialWebServiceHandler getHandler() {		
		return responseHandler;
	}
	
	@Override
	protected SocialHttpResponse doInBackground(SocialHttpClient... params){
		// first execute the request.
		SocialHttpClient requestClient = params[0];
		// Runs on the background thread, so only the first client passed to execute is used; any
		// extra arguments are ignored.
		SocialHttpResponse response = requestClient.executeRequest();

		// a cancelled request delivers no response
		if(isCancelled()){
			DisplayLogger.instance().debugLog(true, "**** PerformNetworkRequest","request cancelled->");
			// Even when the request finished, a cancelled task hands back null so no stale
			// response is treated as valid.
			response = null;
		}

		return response;
	}

	/* after the query execution on the server, it will return data to here and we pass it on 
	 * to your calling activity in your code as message object. 
	 */
	@Override
	protected void onPostExecute(SocialHttpResponse result) {
		DisplayLogger.instance().debugLog(true, "**** PerformNetworkRequest","onPostExecute-> result: " + result);

		// create a new message, set the response to the message, and send it to the handler
	    final Message talktoclient = new Message();
	    talktoclient.obj = result;
	    // Runs on the UI thread, and a null result is still sent, so the handler must accept a
	    // message whose obj is null.
	    responseHandler.sendMessage(talktoclient);
	}

	@Override
	protected void onCancelled() {
		DisplayLogger.instance().debugLog(true, "**** PerformNetworkRequest","onCancelled->");
		// Clearing the callback keeps a cancelled request from reaching its caller through the
		// handler.
		responseHandler.setSocialWebServiceManagerCallback(null);
	}

}
