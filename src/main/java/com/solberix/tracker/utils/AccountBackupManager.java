/*
 * Runs a scheduled backup of the app's data to the user's account through a lazily created
 * singleton. start checks the account state and the local schedule, then performBackup writes the
 * data to a temporary XML file and hands it to an S3BackupUploader, whose result arrives on
 * s3BackupHandler. A successful upload is followed by postBackupInfo, whose reply arrives on
 * RequestHandler and, once parsed, updates the stored last-backup date and the base for the next
 * schedule. When the upload fails with a 408 or 403 error, one server-time request is made and the
 * upload is retried with that time; pending tasks are kept in fields so stop can cancel them.
 */
package com.solberix.tracker.utils;

import android.os.Handler;
import android.os.Message;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.BackupInfo;
import com.solberix.tracker.engines.UserAccountEngine;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBackupManager {
	//this a singleton class that will manage everything about backing up information to the user's account
	
	private static AccountBackupManager instance;
	private S3BackupUploader uploader;
	/**
	 * Created once in the constructor and passed to every uploader, so both the first upload and
	 * the retry report to the same handler.
	 */
	private final s3BackupHandler s3Handler;
	/**
	 * Allows a single server-time retry per backup: performBackup clears it, the server-time reply
	 * sets it, and the upload error path checks it before asking again.
	 */
	private boolean hasRequestedServerTime;
	private NetworkRequest s3ServerTimeRequest;
	private NetworkRequest postBackupRequest;
	
	/**
	 * Static results map read by processBackupResult; it holds "backup_date" on success or
	 * "error_message" on failure.
	 */
	private static Map<String,String> backupInfoUploadResult;
	
	
	/**
	 * Not synchronized; both inner handlers also fetch the manager through here, so they reach the
	 * same instance.
	 */
	public static AccountBackupManager getInstance(){
		if(instance == null){
			instance = new AccountBackupManager();
		}
		return instance;
	}
	
	private final RequestHandler requestHandler;
	
	private AccountBackupManager(){
		s3Handler = new s3BackupHandler();
		requestHandler = new RequestHandler();
		backupInfoUploadResult = new HashMap<String,String>();
	}
	
	public void start(){
		//this will be called to start the scheduling process to check if it is time to backup to account
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "start");
		// A backup runs only for an active account whose schedule is due and whose companion
		// status is 0; otherwise the call does nothing.
		if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE
				&& isScheduleForBackup()){
			if(UserAccountEngine.userInfo.getCompanionStatus() == 0){
				//perform the backup operation
				ApplicationPeriodTrackerLite.setDidUserLoginFromLogout(false);//reset in case it's true
				performBackup();
			}
		}
	}
	
	/**
	 * Cancels whichever of the upload, server-time and post requests are still pending and drops
	 * their references, so a later start begins with empty fields.
	 */
	public void stop(){
		//called when the object will no longer be used, things such as cancelling backup into will stop here
		if(uploader != null){
			uploader.cancel(true);
			uploader = null;
		}
		if(s3ServerTimeRequest != null){
			s3ServerTimeRequest.cancel(true);
			s3ServerTimeRequest = null;
		}
		if(postBackupRequest != null){
			postBackupRequest.cancel(true);
			postBackupRequest = null;
		}
	}
	
	private boolean isScheduleForBackup(){
		//schedule and calculate localy based on schedule setup
		boolean doBackup=false;
		DisplayLogger.instance() .debugLog(true, "**** AccountBM", "isScheduleForBackup");
		// An empty database or app mode 2 means no backup is needed.
		if(ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty() || ApplicationPeriodTrackerLite.getAppMode()
				== 2){
			//no data input or app mode 2, so no need for backup
			doBackup=false;
		}else{
			// Only schedules containing "Monthly" or "Weekly" can be due; any other value leaves
			// doBackup false. A value containing both is treated as monthly, because that check
			// comes first.
			if(ApplicationPeriodTrackerLite.getBackupSchedule().contains("Monthly") || ApplicationPeriodTrackerLite.getBackupSchedule().contains("Weekly")){
				//allow only after an x amount of days
				DisplayLogger.instance().debugLog(true, "**** AccountBM", "Db is not empty");
				int addend = 0;
				if(ApplicationPeriodTrackerLite.getBackupSchedule().contains("Monthly"))
					addend = 30;
				else if(ApplicationPeriodTrackerLite.getBackupSchedule().contains("Weekly")){
					DisplayLogger.instance().debugLog(true, "**** AccountBM", "weekly");
					addend = 7;
				}
				// Rebuilds the last backup day from the stored year and day-of-year, then adds the
				// interval. For example, a weekly schedule with stored day 100 becomes due on day
				// 107 of that year: a check on day 106 returns false, and one on day 107 or later
				// returns true.
				int dayM = ApplicationPeriodTrackerLite.getMonthlyBackupDayOfYear();
				int yearM = ApplicationPeriodTrackerLite.getMonthlyBackupYear();
				Calendar tempCalendar = CommonUtils.getTodayCalendar();
				tempCalendar.set(Calendar.DAY_OF_YEAR, dayM);
				tempCalendar.set(Calendar.YEAR, yearM);
				tempCalendar.add(Calendar.DAY_OF_YEAR, addend);
				
				Calendar today = CommonUtils.getTodayCalendar();
				DisplayLogger.instance().debugLog(true, "**** AccountBM",
													"backup date->"+CalendarViewUtils.getYyyymmddFromCalendar(tempCalendar));
				DisplayLogger.instance().debugLog(true, "**** AccountBM",
													"today->"+CalendarViewUtils.getYyyymmddFromCalendar(today));
				// Also due when the computed date falls in year 2002, whatever today is.
				if((today.compareTo(tempCalendar) >= 0) || tempCalendar.get(Calendar.YEAR) == 2002){
					DisplayLogger.instance().debugLog(true, "**** AccountBM", "after added days->"+addend);
					doBackup = true;
				}
				
			}
			
			DisplayLogger.instance() .debugLog(true, "**** AccountBM", "isScheduleForBackup->"+doBackup);
		}
		return doBackup;
	}
	
	private void performBackup(){		
		hasRequestedServerTime = false;
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "performing backup");
		
		try {
			// The XML is written into the app's private data directory, and processCorrectResponse
			// rebuilds the same path for the retry.
			String fileName = "/data/data/"+CommonUtils.getCommonContext().getPackageName()+"/temp_backup.xml";
			new XmlGenerator().saveXMLFile(fileName);
			// A null server time marks this as the first attempt. An IOException while writing the
			// file only prints the trace, which leaves no uploader and no retry.
			uploader = new S3BackupUploader(s3Handler,null);
			uploader.execute(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private void postBackupInfo(String uniqueName, String fileName){
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "postBackupInfo");
		String errorMessage = "";
		try {
			// Keeps the request so stop can cancel it; its reply comes back through requestHandler
			// as "postBackupInfo". If building the request throws, the exception's class name and
			// message go into the results map and no reply follows.
			postBackupRequest = WebServiceManager.postBackupInfo(uniqueName, fileName, requestHandler);
		} catch (Exception e) {
			errorMessage = e.getClass().toString()+"\n"+e.getMessage();
		}
		
		if(errorMessage.length() > 0){
			backupInfoUploadResult.put("error_message", errorMessage);
		}
	
	}
	
	private void processCorrectResponse(String response, String requestType){
		// A server-time reply starts a second upload, passing the returned time to the uploader.
		// hasRequestedServerTime is set first, so another 408 or 403 on that upload is not
		// retried.
		if(requestType.equalsIgnoreCase("getS3ServerTime")){
			s3ServerTimeRequest = null;
			hasRequestedServerTime = true;
			if(response != null){
				//upload again using the server time
				String fileName="/data/data/"+CommonUtils.getCommonContext().getPackageName()+"/temp_backup.xml";
				uploader = new S3BackupUploader(s3Handler,response);
				uploader.execute(fileName);
			}else{
				//we did not receive correct time from server
				processErrorResponse(requestType);
			}
		}else if(requestType.equalsIgnoreCase("postBackupInfo")){
			DisplayLogger.instance().debugLog(true, "**** AccountBM", "processCorrectResponse postbackupinfo");
			postBackupRequest = null;
			
			// Clears any earlier error before parsing, so the map holds only this reply's outcome.
			backupInfoUploadResult.clear();
			
			try{
				// Reads response.item.backup.created_at; any missing level throws JSONException,
				// which records an error instead of a date.
				JSONObject rootObject = new JSONObject(response);
				JSONObject responseObject = rootObject.getJSONObject("response");
				JSONObject itemObject = responseObject.getJSONObject("item");
				JSONObject backupObject = itemObject.getJSONObject("backup");
				
				String date = backupObject.getString("created_at");
				backupInfoUploadResult.put("backup_date", date);
				
			}catch(JSONException exception){
				String errorMessage = exception.getClass().toString()+"\n"+exception.getMessage();
				backupInfoUploadResult.put("error_message", errorMessage);
				
			}finally{
				// Runs whether or not parsing succeeded; with no "backup_date" in the map it
				// changes nothing.
				processBackupResult();
			}
		}
	}
	
	/**
	 * Only drops the finished request's reference; no retry or user message follows.
	 */
	private void processErrorResponse(String requestType){
		if(requestType.equalsIgnoreCase("getS3ServerTime")){
			s3ServerTimeRequest = null;
		}else if(requestType.equalsIgnoreCase("postBackupInfo")){
			postBackupRequest = null;
		}
	}
	
	private void processBackupResult(){
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "processBackupResult");
		String backupDate = backupInfoUploadResult.get("backup_date");
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "backup date ->"+backupDate);
		if(backupDate != null){
			Calendar c = Calendar.getInstance();
			// The next due date is counted from today's local date, not from the server's
			// created_at, which is only converted and stored as the last backup.
			ApplicationPeriodTrackerLite.setMonthlyBackupTAGS(c.get(Calendar.YEAR),c.get(Calendar.DAY_OF_YEAR));
			ApplicationPeriodTrackerLite.setLastBackup(BackupInfo.convertDateTime(backupDate));
		}
	}
	
	private static class RequestHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			// Replies marked REQUEST_CANCELLED are ignored.
			if((msg == null) || (msg != null && msg.what == GeneralHttpClient.REQUEST_CANCELLED))
				return;
			AccountBackupManager parentActivity = AccountBackupManager.getInstance();
			DisplayLogger.instance().debugLog(true, "**** RequestHandler", "parentActivity->"+parentActivity);
			if(parentActivity != null){
				Map<String,Object> resp=(Map<String,Object>)msg.obj;
				// Expects a map with "http_status" and "request_name", plus "input_stream" on
				// success; only 200 and 201 count as success.
				int status = Integer.valueOf(resp.get("http_status").toString());
				String requestType = String.valueOf(resp.get("request_name"));
				if(status==200 || status==201){
					String line=resp.get("input_stream").toString();
					DisplayLogger.instance().debugLog(true, "**** RequestHandler", "handleMessage->"+line);
					parentActivity.processCorrectResponse(line, requestType);
				}else{
					DisplayLogger.instance().debugLog(true, "**** RequestHandler", "handleMessage->201");
					parentActivity.processErrorResponse(requestType);
				}
			}
		}
	}
	
	//handler for the uploading
	private static class s3BackupHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			if((msg == null) || (msg != null && msg.what == GeneralHttpClient.REQUEST_CANCELLED))
				return;
			AccountBackupManager parentActivity = AccountBackupManager.getInstance();
			if(parentActivity != null){
				// Clears the finished uploader before branching, so stop no longer tries to cancel
				// it.
				parentActivity.uploader = null;
				//need to check if there was an error or not
				Map<String,String> msgMap = (Map<String,String>)msg.obj;
				String fileName = msgMap.get("fileName");
				String uniqueName = msgMap.get("uniqueName");
				String result = msgMap.get("s3_result");
				DisplayLogger.instance().debugLog(true, "**** AccountBM", "handleMessage->"+result);
				// The uploader reports its result as the string "true"; any other value is treated
				// as a failure, and "errorMessage" is read.
				if(result.equals("true")){
					//post the info of what was uploaded
					parentActivity.postBackupInfo(uniqueName,fileName);
					
				}else{
					DisplayLogger.instance().debugLog(true, "**** AccountBM", "handleMessage do something for the error");
					//we may have an expired request and should try another time request
					Map<String,String> mappedMsg=(Map<String,String>)msg.obj;
					String msgToLook = mappedMsg.get("errorMessage");
					// Only 408 or 403 text triggers the server-time request, and only once per
					// backup; other errors are logged and end the backup.
					if(msgToLook.contains("408 Error") || msgToLook.contains("403 Error")){
						if(parentActivity.hasRequestedServerTime){
							//there was already a request, no backup happened
							try {
								DisplayLogger.instance() .debugLog(true, "**** AccountBM", "error->"+CommonUtils.getCommonContext().getString(R.string.backup_error_message_text));
							} catch (Exception e) {
							}
						}else{
							//request server time
							parentActivity.s3ServerTimeRequest = WebServiceManager.getS3ServerTime(parentActivity.requestHandler);
						}
					}else{
						try {
							DisplayLogger.instance().debugLog(true, "**** AccountBM", "handleMessage:there was problem backing up");
						} catch (Exception e) {
						}
					}
				}
				
			}
		}
		
	};

}
