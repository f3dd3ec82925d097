/*
 * Base class for S3 upload tasks that take arbitrary arguments. onPreExecute fetches the shared
 * client manager and sets its clock offset. Subclasses implement doInBackground against
 * s3ClientMgr and serverTime. onPostExecute posts the resulting map to the handler.
 */
package com.solberix.tracker.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import java.util.Date;
import java.util.Map;

abstract public class S3Uploader extends AsyncTask<Object, Void, Map<String, String>> {

	protected AmazonClientManager							s3ClientMgr;
	protected Handler									resultHandler;
	protected String									serverTime;

	public S3Uploader(Handler h, String st) {
		super();
		resultHandler = h;
		serverTime = st;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the main thread before doInBackground, so subclasses can rely on s3ClientMgr
		// being set when their background work starts.
		s3ClientMgr = ApplicationPeriodTrackerLite.getAmazonClientMgr();

		Date serverDate = convertStringTimeToDate(serverTime);

		// Device time minus server time in milliseconds, or 0 if either date is missing.
		int offset = (int)(timeDifference(new Date(), serverDate));
		s3ClientMgr.setTimeOffset(offset);
	}

	abstract protected Map<String, String> doInBackground(Object... paths);

	protected void onPostExecute(Map<String, String> result) {
		// msg.what stays at its default of 0, so the message carries only the result map.
		Message msg = new Message();
		msg.obj = result;
		resultHandler.sendMessage(msg);
	}

	protected Date convertStringTimeToDate(String sTime) {

		return WebServiceManager.convertServerStringTimeToDate(sTime);

	}

	protected long timeDifference(Date d1, Date d2) {

		long diff = 0;
		if (d1 != null && d2 != null)
			diff = d1.getTime() - d2.getTime();
		return diff;
	}

}//S3Uploader
