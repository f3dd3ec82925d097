/*
 * Uploads one JPEG image stream to S3 as a publicly readable object, using the client manager and
 * clock offset that S3Uploader sets up. doInBackground takes a single ByteArrayInputStream. It
 * stores the stream under a key built from the user id, the image name and a size folder derived
 * from imageType. On success it fills a result map with the type, name and byte count; on failure
 * the map holds an error message. onPostExecute hands the map to the base class, which posts it to
 * the handler.
 */
package com.solberix.tracker.utils;

import android.os.Handler;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class S3ImageUploader extends S3Uploader {

    /**
     * Selects the size segment of the object key: 0 maps to small, 1 to medium, 2 to large, and
     * anything else to small.
     */
    private int								imageType;
    private String									uniqueID;
    private String									uniqueName;

    public S3ImageUploader(Handler h, String st, int type, String uuID, String uuName) {
        super(h, st);

        imageType = type;
        uniqueName = uuName;
        uniqueID = uuID;
    } //S3ImageUploader

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Map<String, String> doInBackground(Object... paths) {

        Map<String, String> result = new HashMap<String, String>();

        if (paths != null && paths.length == 1) {

            // The cast runs outside the try, so an argument of another type throws out of
            // doInBackground instead of producing an error map.
            ByteArrayInputStream byteArrayInputStream = (ByteArrayInputStream)paths[0];
            // For imageType 1 the key is attachments/users/<uniqueID>/images/<uniqueName>/medium,
            // so the sizes of one image share a folder.
            String objectKey = String.format("attachments/users/%s/images/%s/%s", uniqueID, uniqueName, getStringImageSizeFromType());

            ObjectMetadata om = new ObjectMetadata();
            // For a ByteArrayInputStream, available() is the count of unread bytes, so read before
            // the upload it equals the whole image. The length and type are set up front because
            // the data is a stream rather than a file.
            int fileSize = byteArrayInputStream.available();
            om.setContentLength(fileSize);
            om.setContentType("image/jpeg");
            try {
                PutObjectRequest por = new PutObjectRequest(CommonUtils.getBucket(), objectKey, byteArrayInputStream, om);
                // PublicRead lets the object be fetched without credentials.
                por.setCannedAcl(CannedAccessControlList.PublicRead);

                AmazonS3Client s3 = s3ClientMgr.s3();
                if (s3 != null) {
                    Date serverDate = convertStringTimeToDate(serverTime);

                    int offset = (int)(timeDifference(new Date(), serverDate));
                    // The millisecond difference is divided by 1000 before it reaches the client,
                    // so 3000 ms becomes 3.
                    s3.setTimeOffset(offset/1000);

                    s3.putObject(por);

                    result.put("type", Integer.toString(imageType));
                    result.put("name", uniqueName);
                    // The size read before the upload is reported as the uploaded length.
                    result.put("file_size", Integer.toString(fileSize));
                    result.put("s3_result", Boolean.toString(true));
                } //if
                else {
                    // A null client means the manager could not supply one; code 408 gets its own
                    // message and every other code shares "Response Code".
                    if (s3ClientMgr.getValidateResponse().getResponseCode() == 408) {
                        result.put("errorMessage", "408 Error");
                    } //if
                    else {
                        result.put("errorMessage", "Response Code");
                    } //else

                    result.put("s3_result", Boolean.toString(false));
                } //else
            } catch (AmazonServiceException ex) {
                Log.i("S3ImageUploader", ex.getMessage());
                // Clock-skew and 403 errors keep the credentials; other service errors are passed
                // to wipeCredentialsOnAuthError.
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
            // Zero or several arguments produce an "Error" result without an upload.
            result.put("errorMessage", "Error");
            result.put("s3_result", Boolean.toString(false));
        } //else

        return result;
    } //doInBackground

    protected void onPostExecute(Map<String, String> result) {
        super.onPostExecute(result);
    }

    /**
     * Maps imageType to the key's last segment; for example, type 2 gives large and type 7 falls
     * back to small.
     */
    private String getStringImageSizeFromType() {

        String imageSize;
        switch (imageType) {
            case 0:
                imageSize = "small";
                break;
            case 1:
                imageSize = "medium";
                break;
            case 2:
                imageSize = "large";
                break;
            default:
                imageSize = "small";
                break;
        }
        return imageSize;
    }

}//S3ImageUploader
