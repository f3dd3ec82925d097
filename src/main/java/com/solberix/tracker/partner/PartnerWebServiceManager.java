/*
 * Builds the calls to the partner ("companion") server. Each request method logs a debug line,
 * builds an endpoint URL from CommonUtils.getHostServer() plus a fixed path, form-encodes any
 * fields into a body, and starts a NetworkRequest or S3BackupUploader that holds the caller's
 * Handler. Each GeneralHttpClient receives a string tag equal to its method's name. No state is
 * kept between calls: each method builds a fresh request and returns it to the caller, except
 * uploadCompanionData, which returns nothing. The two backup-URL methods hand off to
 * WebServiceManager with their own tags.
 */
package com.solberix.tracker.partner;

import android.os.Handler;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3BackupUploader;
import com.solberix.tracker.utils.WebServiceManager;

import java.net.URLEncoder;

/**
 * <p>
 * This class is central to all communication with Partner server
 * </p>
 */
public class PartnerWebServiceManager {

    /**
     * Create invitation
     *
     * @param partnerName Partner Name
     * @param partnerEmail Partner Email
     * @param userName User Name
     * @param sharedDataTypes Shared data types
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest createInvitation(String partnerName, String partnerEmail, String userName, String sharedDataTypes, Handler handlerToCall) {
        // This stays null if the try block throws before the request is created, for example when
        // URLEncoder.encode gets a null argument and throws NullPointerException. A null return
        // therefore means no request was started.
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "createInvitation->");
            String companionAPIUrl = CommonUtils.getHostServer() + "api/v2/companion_invitations.json";
            // Only the values are UTF-8 percent-encoded, not the bracketed keys. For example, a
            // partner name "Ann Lee" is sent as Ann+Lee.
            String queryParameters = "companion_invitation[partner_email]=" + URLEncoder.encode(partnerEmail, "UTF-8") +
                    "&companion_invitation[partner_name]=" + URLEncoder.encode(partnerName, "UTF-8") +
                    "&companion_invitation[user_name]=" + URLEncoder.encode(userName, "UTF-8") +
                    "&companion_invitation[shared_data_types]=" + URLEncoder.encode(sharedDataTypes, "UTF-8");
            // The caller's Handler is given to the request object. The GeneralHttpClient handed to
            // execute carries the URL, body, HTTP method and the tag "createInvitation".
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, queryParameters, "POST", "createInvitation"));
        } catch (Exception e) {
            // The exception is only printed, so the caller learns of a failure only through the
            // null return value.
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Accept Invitation
     *
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest acceptInvitation(Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "acceptInvitation->");
            String companionAPIUrl = CommonUtils.getHostServer() + "api/v2/companion_invitations/accept.json";
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            // No body is sent: the second argument, which holds the form body in createInvitation,
            // is null here. The endpoint path alone selects the action.
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, null, "POST", "acceptInvitation"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Decline Invitation
     *
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest declineInvitation(Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "declineInvitation->");
            // This has the same shape as acceptInvitation; only the path and the tag differ.
            String companionAPIUrl = CommonUtils.getHostServer() + "api/v2/companion_invitations/decline.json";
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, null, "POST", "declineInvitation"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Resend Invitation
     *
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest resendInvitation(Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "resendInvitation->");
            // This has the same shape as acceptInvitation, with the resend path and its own tag.
            String companionAPIUrl = CommonUtils.getHostServer() + "api/v2/companion_invitations/resend.json";
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, null, "POST", "resendInvitation"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Disable Sharing
     *
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest disableSharing(Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "disableSharing->");
            // This path is under companion/ rather than companion_invitations/.
            String companionAPIUrl = CommonUtils.getHostServer() + "api/v2/companion/disable.json";
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, null, "POST", "disableSharing"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Upload companion data
     *
     * @param filePath File path
     * @param serverTime Server time
     * @param handlerToCall Handler
     */
    public static void uploadCompanionData(String filePath, String serverTime, Handler handlerToCall) {
        DisplayLogger.instance().debugLog(true, "**** Partner Manager", "uploadCompanionData->");
        // Unlike the other methods, this one returns nothing and catches no exceptions. The
        // uploader is given the server time and the "companion_data" label, and execute(filePath)
        // starts it with the file to send.
        S3BackupUploader uploader = new S3BackupUploader(handlerToCall, serverTime, "companion_data");
        uploader.execute(filePath);
    }

    /**
     * Create Companion Item
     *
     * @param fileName File Name
     * @param dataSize Data Size
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest createCompanionDataItem(String fileName, String dataSize, Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "createCompanionDataItem->");
            String companionAPIUrl = CommonUtils.getHostServer() + "api/v2/companion_data_items.json";
            // The size is sent as the caller's string, only encoded; for example "2048" stays
            // 2048. Both values must be non-null, or encoding throws and the method returns null.
            String queryParameters = "companion_data_item[file_size]=" + URLEncoder.encode(dataSize, "UTF-8") +
                    "&companion_data_item[name]=" + URLEncoder.encode(fileName, "UTF-8");
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, queryParameters, "POST", "createCompanionDataItem"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Get latest companion item
     *
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest getLatestCompanionDataItem(Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "getLatestCompanionDataItem->");
            String companionAPIUrl = CommonUtils.getHostServer() + "api/v2/companion_data_items/latest.json";
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            // This is a plain GET with no body; the path alone asks for the latest item.
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, null, "GET", "getLatestCompanionDataItem"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Get companion message
     *
     * @param beforeID Before ID
     * @param afterID After ID
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest getCompanionMessages(String beforeID, String afterID, Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "getCompanionMessages->");
            // The ids go into the URL query without encoding. For example, afterID "10" and
            // beforeID "25" give ...companion_messages.json?after_id=10&before_id=25.
            String queryParameters = "?after_id=" + afterID + "&before_id=" + beforeID;
            String companionAPIUrl = CommonUtils.getHostServer() + "api/v2/companion_messages.json" + queryParameters;
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, null, "GET", "getCompanionMessages"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Send companion message
     *
     * @param message Message
     * @param imageName Image name
     * @param imageSize Image size
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest sendCompanionMessage(String message, String imageName, String imageSize, Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "sendCompanionMessage->");
            String companionAPIUrl = CommonUtils.getHostServer() + "api/v2/companion_messages.json";
            // The content field is always sent; the media fields are added only when an image name
            // is given.
            String queryParameters = "companion_message[content]=" + URLEncoder.encode(message, "UTF-8");
            // imageSize must be non-null whenever imageName is, because encoding a null size
            // throws and the method then returns null without sending anything.
            if (imageName != null) {
                // Append the image information to the form-encoded payload
                queryParameters += "&media_item[name]=" + URLEncoder.encode(imageName, "UTF-8") +
                        "&media_item[file_size]=" + URLEncoder.encode(imageSize, "UTF-8");
            }
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, queryParameters, "POST", "sendCompanionMessage"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Delete companion message
     *
     * @param messageID Message ID
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest deleteCompanionMessage(String messageID, Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "deleteCompanionMessage->");
            String parameterizedString = "api/v2/companion_messages/%s.json";
            // A messageID of "42" gives api/v2/companion_messages/42.json. editCompanionMessage
            // uses the same resource path with PUT.
            String formedString = String.format(parameterizedString, messageID);
            String companionAPIUrl = CommonUtils.getHostServer() + formedString;
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, null, "DELETE", "deleteCompanionMessage"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * <p>
     * Edit companion message
     * </p>
     *
     * @param newMessage   New message
     * @param messageID    Message id
     * @param handlerToCall the handler
     * @return The NetworkRequest
     */
    public static NetworkRequest editCompanionMessage(String newMessage, String messageID, Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "editCompanionMessage->");
            String parameterizedString = "api/v2/companion_messages/%s.json";
            String formedString = String.format(parameterizedString, messageID);
            String companionAPIUrl = CommonUtils.getHostServer() + formedString;
            // Only the new content goes in the body; the id in the path picks the message to
            // change.
            String postAnnouncement = "companion_message[content]=" + URLEncoder.encode(newMessage, "UTF-8");
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            companionNetworkRequest.execute(new GeneralHttpClient(companionAPIUrl, postAnnouncement, "PUT", "editCompanionMessage"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Check partner latest service version
     *
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest checkPartnerLatestServiceVersion(Handler handlerToCall) {
        NetworkRequest companionNetworkRequest = null;
        // Deluxe is checked first, so it wins if both flags are true. The chosen name fills the
        // second placeholder of the file name below.
        String packagename="";
        if(ApplicationPeriodTrackerLite.isDeluxe())
            packagename="deluxe";
        else if(ApplicationPeriodTrackerLite.isLite())
            packagename = "lite";
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "checkPartnerLatestServiceVersion->");
            // The first %s takes the bucket and the second the package name. A lite build
            // therefore requests
            // <host><bucket>-datashare-service/service_desc_for_android_lite.json.
            String formedString = CommonUtils.getHostServer() + "%s-datashare-service/service_desc_for_android_%s.json";
            String s3ServiceDescFileName = String.format(formedString, CommonUtils.getBucket(), packagename);
            companionNetworkRequest = new NetworkRequest(handlerToCall);
            companionNetworkRequest.execute(new GeneralHttpClient(s3ServiceDescFileName, null, "GET", "checkPartnerLatestServiceVersion"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companionNetworkRequest;
    }

    /**
     * Backup Companion Data
     *
     * @param backupCompanionCurrentStateDataFileName Backup Companion Current State Data File Name
     * @param timeStamp Time Stamp
     * @param handlerToCall Handler
     * @return Backup Uploader
     */
    public static S3BackupUploader backupCompanionExistingData(String backupCompanionCurrentStateDataFileName, String timeStamp, Handler handlerToCall) {

        DisplayLogger.instance().debugLog(true, "**** Partner Manager", "backupCompanionExistingData->");
        // This uses the two-argument uploader constructor, without the label that
        // uploadCompanionData passes. It returns the uploader itself rather than a NetworkRequest.
        S3BackupUploader companionNetworkRequest = new S3BackupUploader(handlerToCall, timeStamp);
        companionNetworkRequest.execute(backupCompanionCurrentStateDataFileName);
        return companionNetworkRequest;
    }

    /**
     * Get Backup url for companion
     *
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest getBackupUrlForCompanion(Handler handlerToCall) {
        // Reuses the general backup-URL lookup with the "latest" selector, passing this method's
        // name as the tag.
        return WebServiceManager.getBackupUrl("latest", handlerToCall, "getBackupUrlForCompanion");
    }

    /**
     * Get Backup data for companion with url
     *
     * @param url Url
     * @param handlerToCall Handler
     * @return Network Request
     */
    public static NetworkRequest getBackupDataForCompanionWithUrl(String url, Handler handlerToCall) {
        // Fetches the backup at the given url through WebServiceManager, tagged with this method's
        // name.
        return WebServiceManager.getBackup(url, handlerToCall, "getBackupDataForCompanionWithUrl");
    }
}
