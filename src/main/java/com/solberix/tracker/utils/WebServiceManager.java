package com.solberix.tracker.utils;

import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

/**
 * Builds and starts one NetworkRequest per server call. Each method returns the running request so
 * callers can keep it in a request map and cancel it later.
 */
public class WebServiceManager {


	/**
	 * Resolved once when the class loads. Later changes to the host server are not picked up here.
	 */
	private static final String URL_GET_SERVER_TIME = CommonUtils.getHostServer() + "timecheck";

	/**
	 * public static NetworkRequest getExerciseListVersion
	 * @param requestHandler
	 * @return
	 */
	public static NetworkRequest getExerciseListVersion(Handler requestHandler)
	{
		String requestName = "getExerciseListVersion";
		// Exercise list metadata is fetched from the S3 bucket path, which the host setting serves.
		String url =  CommonUtils.getHostServer() + 
						CommonUtils.getBucket() + "/" + 
						"exercise_list" + "/" + "info.json";
		String postData = null;
		String methodGetOrPost = "GET";
		DisplayLogger.instance().debugLog(true, "WebServiceManager", "---getExerciseListVersion->");
		
		NetworkRequest daysArticleRequest = new NetworkRequest(requestHandler);
		daysArticleRequest.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return daysArticleRequest;
	}
	
	/**
	 * public static NetworkRequest getExerciseList
	 * @param url
	 * @param requestHandler
	 * @return
	 */
	public static NetworkRequest getExerciseList(String url, Handler requestHandler)
	{
		Handler articleHandler = requestHandler;
		String urlString = url;

		DisplayLogger.instance().debugLog(true, "WebServiceManager", "---getExerciseList->");
		return downloadURL(urlString, articleHandler);
	}

	/**
	 * request custom exercise
	 * 
	 * @param name
	 * @param met
	 * @param metNotes
	 * @return
	 */
	public static NetworkRequest requestCustomExercise(String name, float met, String metNotes, Handler requestHandler) 
	{
		String requestName = "requestCustomExercise";
		String postData = null;

		String  methodGetOrPost = "POST",
				customExerciseString = "api/v2/custom_exercise_requests.json",
				url = CommonUtils.getHostServer() + customExerciseString;
		
		StringBuilder customExerciseBuilder = new StringBuilder();
		// Text values are URL encoded, as in postBackupInfo. The float is written in Java's default
		// form, for example 3.5.
		customExerciseBuilder.append("custom_exercise_request[name]=")
							  .append(URLEncoder.encode(String.valueOf(name)))
							  .append("&custom_exercise_request[met]=")
							  .append(met)
							  .append("&custom_exercise_request[met_note]=")
							  .append(URLEncoder.encode(String.valueOf(metNotes)));
		postData = customExerciseBuilder.toString();

		NetworkRequest request = new NetworkRequest(requestHandler);
		request.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return request;
	}

	/**
	 * public static NetworkRequest getDaysArticle
	 * @param day
	 * @param requestHandler
	 * @return
	 */
	public static NetworkRequest getDaysArticle(int day, Handler requestHandler) 
	{
		String requestName = "getDaysArticle";
		String url = CommonUtils.getHostServer() + 
					 "api/v2/recent_pregnancy_day_articles.json?until_day=" + 
					 day;
		String postData = null, methodGetOrPost = "GET";
		DisplayLogger.instance().debugLog(true, "WebServiceManager", "---getDaysArticle->");
		
		NetworkRequest daysArticleRequest = new NetworkRequest(requestHandler);
		daysArticleRequest.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return daysArticleRequest;
	}

	/**
	 * public static NetworkRequest getCurrentWeekArticle
	 * @param week
	 * @param requestHandler
	 * @return
	 */
	public static NetworkRequest getCurrentWeekArticle(int week, Handler requestHandler) 
	{
		String requestName = "getCurrentWeekArticle";
		String url = CommonUtils.getHostServer() + 
					 "api/v2/pregnancy_week_article.json?week=" + 
					 week;
		String postData = null, methodGetOrPost = "GET";
		
		DisplayLogger.instance().debugLog(true, "WebServiceManager", "---getCurrentWeekArticle->");
		NetworkRequest weekArticleRequest = new NetworkRequest(requestHandler);
		weekArticleRequest.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return weekArticleRequest;
	}

	/**
	 * public static NetworkRequest downloadURL
	 * @param url
	 * @param requestHandler
	 * @return
	 */
	public static NetworkRequest downloadURL(String url, Handler requestHandler) 
	{
		String requestName = "downloadURL";
		String postData = null, methodGetOrPost = "GET";
		
		NetworkRequest downloadURLRequest = new NetworkRequest(requestHandler);
		downloadURLRequest.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return downloadURLRequest;
	}

    /** Sun, 06 Nov 1994 08:49:37 GMT */
	public static NetworkRequest getS3ServerTime(Handler requestHandler) {
		// Uses the default request name, which is the key used to look the request up in a request
		// map.
		return getS3ServerTime(requestHandler, "getS3ServerTime");
    }

	public static NetworkRequest getS3ServerTime(Handler requestHandler, String requestNameAssigned)
	{
		String requestName = requestNameAssigned;
		String url = URL_GET_SERVER_TIME;
		// HEAD returns only headers. The caller is expected to read the server time from the
		// response headers.
		String postData = null, methodGetOrPost = "HEAD";

		NetworkRequest downloadURLRequest = new NetworkRequest(requestHandler);
		downloadURLRequest.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return downloadURLRequest;
	}


	/**
	 * public static NetworkRequest pingServerIfReachable
	 * @param requestHandler
	 * @param requestUrlString
	 * @param requestNameAssigned
	 * @return
	 */
	public static NetworkRequest pingServerIfReachable(Handler requestHandler, String requestUrlString, String requestNameAssigned) 
	{
		String requestName = requestNameAssigned;
		String url = requestUrlString;
		// A HEAD request is used as a reachability probe, so no body is downloaded.
		String postData = null, methodGetOrPost = "HEAD";

		NetworkRequest downloadURLRequest = new NetworkRequest(requestHandler);
		downloadURLRequest.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return downloadURLRequest;
	}

	/**
	 * public static NetworkRequest listBackups
	 * @param backupListHandler
	 * @return
	 */
	public static NetworkRequest listBackups(Handler backupListHandler) 
	{
		String requestName = "listBackups";
		// The count15=1 query parameter is passed as-is to the server.
		String url = CommonUtils.getHostServer() + "backups.json?count15=1";
		String postData = null, methodGetOrPost = "GET";
		
		NetworkRequest request = new NetworkRequest(backupListHandler);
		request.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return request;
	}

	/**
	 * public static NetworkRequest getBackup
	 * @param url
	 * @param requestHandler
	 * @param requestName
	 * @return
	 */
	public static NetworkRequest getBackup(String url, Handler requestHandler, String requestName) 
	{
		String postData = null, methodGetOrPost = "GET";
		
		NetworkRequest downloadURLRequest = new NetworkRequest(requestHandler);
		downloadURLRequest.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return downloadURLRequest;
	}

	/**
	 * public static NetworkRequest getBackupUrl
	 * @param id
	 * @param requestHandler
	 * @param requestName
	 * @return
	 */
	public static NetworkRequest getBackupUrl(String id, Handler requestHandler, String requestName) 
	{
		// The id is concatenated into the path unencoded.
		String url = CommonUtils.getHostServer() + "backups/" + id + ".json";
		String postData = null, methodGetOrPost = "GET";
		
		NetworkRequest request = new NetworkRequest(requestHandler);
		request.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return request;
	}
	
	/**
	 * get Xml from the backup file at the given url
	 * 
	 * @param currentBackupPath
	 * @return
	 */
	public static NetworkRequest getXmlFromCopycatFile(String currentBackupPath, Handler requestHandler) {
		String requestName = "getXmlFromCopycatFile";
		String url = currentBackupPath;
		String postData = null, methodGetOrPost = "GET";
		
		NetworkRequest downloadURLRequest = new NetworkRequest(requestHandler);
		downloadURLRequest.execute(new GeneralHttpClient(url, postData, methodGetOrPost, requestName));
		return downloadURLRequest;
	}

	/**
	 * public static NetworkRequest postBackupInfo
	 * @param uniqueName
	 * @param currentBackupPath
	 * @param requestHandler
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IllegalCharsetNameException
	 */
	public static NetworkRequest postBackupInfo(String uniqueName, String currentBackupPath, Handler requestHandler) throws UnsupportedEncodingException,
			IllegalCharsetNameException 
    {
		String requestName = "postBackupInfo";
		File item = new File(currentBackupPath);
		// The device name is sent with the backup so the list can show which phone made it, for
		// example "Samsung SM-G960F".
		String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

		String urlString = CommonUtils.getHostServer() + "backups.json";
		StringBuilder postBuilder = new StringBuilder();
		postBuilder.append("backup[item_file_size]=");
		// The size is read from the local file. A missing file gives a length of 0 rather than an
		// error.
		postBuilder.append(URLEncoder.encode(Long.toString(item.length()), "UTF-8"));
		postBuilder.append("&backup[name]=");
		postBuilder.append(URLEncoder.encode(uniqueName, "UTF-8"));
		postBuilder.append("&backup[device_name]=");
		postBuilder.append(URLEncoder.encode(deviceName, "UTF-8"));
		String postData = postBuilder.toString();
		String methodGetOrPost = "POST";
		
		NetworkRequest request = new NetworkRequest(requestHandler);
		request.execute(new GeneralHttpClient(urlString, postData, methodGetOrPost, requestName));
		return request;
	}

	/**
	 * send the registered token to server
	 * @param token
	 * @param requestHandler
	 * @return
	 */
	public static NetworkRequest sendRemoteDevice(String token, String playerId,  Handler requestHandler) {
		// Returns null if building or starting the request throws. Callers must check for null
		// before storing or cancelling it.
		NetworkRequest request = null;
		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "sendRemoteDevice->");

			String requestName = "sendRemoteDevice";
			String url = CommonUtils.getHostServer()+ "api/v2/remote_devices.json";

			StringBuilder postBuilder = new StringBuilder();
			// Only the token is URL encoded. playerId is appended raw, and the environment is
			// always 0.
			postBuilder.append("remote_device[token]=")
					.append(URLEncoder.encode(token, "UTF-8"))
					.append("&remote_device[operating_system]=android")
					.append("&remote_device[app_id]=")
					.append(playerId )
					.append("&remote_device[environment]=0");

			String postData = postBuilder.toString();

			request = new NetworkRequest(requestHandler);
			request.execute(new GeneralHttpClient(url, postData, "POST", requestName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * delete remote device
	 * @param playerId the id of registered token
	 * @param requestHandler
	 * @return
	 */
	public static NetworkRequest deleteRemoteDevice(String playerId,  Handler requestHandler) {
		NetworkRequest request = null;
		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "deleteRemoteDevice->");

			String requestName = "deleteRemoteDevice";
			// String.format writes "null" into the path when playerId is null.
			String url = CommonUtils.getHostServer()+ String.format("api/v2/remote_devices/%s.json", playerId);

			request = new NetworkRequest(requestHandler);
			request.execute(new GeneralHttpClient(url, null, "DELETE", requestName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;
	}
	
	/**
	 * public static void addServerRequest
	 * @param requestMap
	 * @param requestName
	 * @param request
	 */
	public static void addServerRequest(Map<String, NetworkRequest> requestMap, String requestName, NetworkRequest request) 
	{
		// Puts the request under its name. A second request with the same name replaces the first
		// without cancelling it, so the earlier one can no longer be cancelled through the map.
		requestMap.put(requestName, request);
	}

	/**
	 * public static void removeServerRequest
	 * @param requestMap
	 * @param requestName
	 * @param cancelRequest
	 */
	public static void removeServerRequest(Map<String, NetworkRequest> requestMap, String requestName, boolean cancelRequest) 
	{
		// An unknown name does nothing, so removal can be called more than once.
		if (!requestMap.containsKey(requestName))
		{
			return;
		}

		NetworkRequest request = requestMap.get(requestName);

		if (cancelRequest)
		{
			// The true argument allows a running request to be interrupted.
			request.cancel(true);
		}

		requestMap.remove(requestName);
	}

	/**
	 * public static void cancelAllServerRequests
	 * @param requestMap
	 */
	public static void cancelAllServerRequests(Map<String, NetworkRequest> requestMap) 
	{
	    // iterate over a copy, entries are removed from the map inside the loop
	    for (String requestName : new ArrayList<String>(requestMap.keySet()))
	    {
	    	removeServerRequest(requestMap, requestName, true);
	    }
	}

	/**
	 * Convert type String s3 server Time (GMT) to Date
	 * @param sTime example "Mon, 29 Jun 2015 06:08:27 GMT"
	 * @return
	 */
	public static Date convertServerStringTimeToDate(String sTime)
	{
		// Null or empty input returns null without trying to parse it.
		if (sTime == null || sTime.length() == 0){
			return null;
		}

		// Locale.ENGLISH is required because the day and month names in the header are English.
		// Under the device locale, parsing fails on non-English phones.
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.ENGLISH);
		// Parses in GMT so the resulting Date matches the header's absolute time.
		df.setTimeZone(new SimpleTimeZone(0, "GMT"));

		Date parsedDate= null;
		try
		{
			parsedDate = df.parse(sTime);
		} catch (ParseException e) {
			e.printStackTrace();
			// Returns null on a malformed string. Callers must handle a null result.
			parsedDate= null;
		}
		return parsedDate;
	}
}
