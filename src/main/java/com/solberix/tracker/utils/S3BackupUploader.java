/*
 * Uploads one local XML file to S3 on a background thread and reports the outcome to a Handler as
 * a string map. onPreExecute fetches the shared client manager and gives it the difference between
 * device and server clocks. doInBackground builds the object key, uploads through the manager's
 * client with that difference in seconds, and fills the map. onPostExecute posts the map with a
 * message code chosen by the key group. Every result has "s3_result", and failures also carry
 * "errorMessage"; a cancelled task posts only REQUEST_CANCELLED.
 */
package com.solberix.tracker.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.engines.UserAccountEngine;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class S3BackupUploader extends AsyncTask<String, Void, Map<String, String>> {

    private AmazonClientManager								s3ClientMgr;
    private Handler									resultHandler;
    private String									serverTime;
    /**
     * Folder segment of the object key. An empty value means the "backups" folder, and
     * "companion_data" also selects a different message code.
     */
    private String									objectKeyGroup;

    public S3BackupUploader(Handler h, String st) {
        super();
        resultHandler = h;
        serverTime = st;
        objectKeyGroup = "";
    } //S3BackupUploader

    public S3BackupUploader(Handler h, String st, String ok) {
        super();
        resultHandler = h;
        serverTime = st;
        objectKeyGroup = ok;
    } //S3BackupUploader

    @Override
    protected void onPreExecute() {
        s3ClientMgr = ApplicationPeriodTrackerLite.getAmazonClientMgr();

        Date serverDate = convertStringTimeToDate(serverTime);

        // Device time minus server time in milliseconds; a device 5 seconds ahead gives 5000, and
        // a missing date gives 0.
        int offset = (int)(timeDifference(new Date(), serverDate));
        s3ClientMgr.setTimeOffset(offset);
    }

    /*
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    protected Map<String, String> doInBackground(String... paths) {

        Map<String, String> result = new HashMap<String, String>();
        // Exactly one path is accepted; none or several produce an "Error" result without an
        // upload.
        if (paths != null && paths.length == 1) {
            String xmlPath = paths[0];

            // A random UUID names the object, so each backup is stored as its own object instead
            // of replacing an earlier one.
            String uniqueName = UUID.randomUUID().toString();

            try {
                String groupName = "backups";
                if (objectKeyGroup.length() > 0) {
                    groupName = objectKeyGroup;
                }//if
                // Key layout is users/<user id>/<group>/<uuid>.xml, so each user's backups sit
                // under their own prefix.
                String objectKey = "users/" + UserAccountEngine.userInfo.getUniqueID() + "/" + groupName + "/" + uniqueName + ".xml";

                PutObjectRequest por = new PutObjectRequest(CommonUtils.getBucket(), objectKey, new File(xmlPath));

                AmazonS3Client s3 = s3ClientMgr.s3();
                if (s3 != null) {
                    Date serverDate = convertStringTimeToDate(serverTime);

                    int offset = (int)(timeDifference(new Date(), serverDate));
                    // The client receives the offset divided by 1000, so 5000 ms becomes 5.
                    s3.setTimeOffset(offset/1000);
                    s3.putObject(por);

                    result.put("uniqueName", uniqueName);
                    result.put("fileName", xmlPath);
                    result.put("s3_result", Boolean.toString(true));
                } //if
                else {
                    // A null client means the manager could not supply one; a validation response
                    // code of 408 is reported separately from every other code.
                    if (s3ClientMgr.getValidateResponse().getResponseCode() == 408) {
                        result.put("errorMessage", "408 Error");
                    } //if
                    else {
                        result.put("errorMessage", "Response Code");
                    } //else
                    result.put("s3_result", Boolean.toString(false));
                } //else
            } catch (AmazonServiceException ex) {
                DisplayLogger.instance().debugLog(true, "**** S3BackupUploader", "Exception message-->" + ex.getMessage());
                // Clock-skew and 403 errors leave the stored credentials alone; any other service
                // error is passed to wipeCredentialsOnAuthError.
                if (ex.getErrorCode().contains("RequestTimeTooSkewed") || ex.getStatusCode() == 403) {
                    result.put("errorMessage", "403 Error");
                } //if
                else {
                    result.put("errorMessage", "Exception Error");
                    s3ClientMgr.wipeCredentialsOnAuthError(ex);
                } //else

                result.put("s3_result", Boolean.toString(false));
            } catch (Exception e) {
                result.put("errorMessage", "Exception Error");
                result.put("s3_result", Boolean.toString(false));
            } //catch
        } //if
        else {
            result.put("errorMessage", "Error");
            result.put("s3_result", Boolean.toString(false));
        } //else

        return result;
    } //doInBackground

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so the handler receives
     * only the empty REQUEST_CANCELLED message and no result map.
     */
    protected void onCancelled()
    {
        DisplayLogger.instance().debugLog(true, "**** S3BackupUploader", "onCancelled");
        resultHandler.sendEmptyMessage(GeneralHttpClient.REQUEST_CANCELLED);
    } //onCancelled

    protected void onPostExecute(Map<String, String> result) {
        DisplayLogger.instance().debugLog(true, "**** S3BackupUploader", "onPostExecute");
        Message msg = new Message();
        // Companion uploads are told apart from regular backups by msg.what; the group name is
        // compared ignoring case.
        if (objectKeyGroup.equalsIgnoreCase("companion_data")) {
            msg.what = GeneralHttpClient.S3_COMPANION_BACKUP_UPLOADER;
        } //if
        else {
            msg.what = GeneralHttpClient.S3_BACKUP_UPLOADER;
        } //else
        msg.obj = result;
        resultHandler.sendMessage(msg);
        DisplayLogger.instance().debugLog(true, "**** S3BackupUploader", "sendingMessage");
    } //onPostExecute

    private Date convertStringTimeToDate(String sTime) {

        DisplayLogger.instance().debugLog(true, "**** S3BackupUploader", "sTime->" + sTime);

        return WebServiceManager.convertServerStringTimeToDate(sTime);

    } //convertStringTimeToDate

    /**
     * Returns d1 minus d2 in milliseconds, or 0 if either date is null, so a missing date leaves
     * the offset at zero.
     */
    private long timeDifference(Date d1, Date d2) {

        long diff = 0;
        if (d1 != null && d2 != null) diff = d1.getTime() - d2.getTime();
        return diff;
    } //timeDifference

}//S3BackupUploader
