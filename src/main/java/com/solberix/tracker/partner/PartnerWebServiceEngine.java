/*
 * Runs the partner data-sharing feature as a single shared engine. From the user's companion state
 * it sets the app mode, registers this install's push token, uploads the user's data as XML for a
 * partner, and downloads and imports the partner's data. It also backs up or restores the user's
 * own data around accepting or leaving a companion link. Requests go out with the static handler
 * and are tracked by name; replies return as handler messages and are routed by that name.
 * Multi-step flows advance through those replies and boolean fields, and results reach the UI only
 * as local broadcasts.
 */
package com.solberix.tracker.partner;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.RemoteDevice;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3BackupUploader;
import com.solberix.tracker.utils.UserAccountEngine;
import com.solberix.tracker.utils.UserProfile;
import com.solberix.tracker.utils.WebServiceManager;
import com.solberix.tracker.utils.XmlGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as one shared instance. All state below lives on that instance, while the handler that
 * receives replies is static and reaches the engine through getInstance.
 */
public class PartnerWebServiceEngine
{

    /**
     * Whether the server reports a newer data-share service version than the app has; while
     * UPDATE_NEEDED, uploadCompanionData and getCompanionData send nothing.
     */
    public enum PartnerAPIServiceStatus
    {
        PT_PARTNER_SERVICE_NO_UPDATE,
        PT_PARTNER_SERVICE_UPDATE_NEEDED
    }

    // Notifications
    public final static String PARTNER_NOTIFICATION_SERVICE_UPDATE = "PTPartnerServiceUpdateNotification";
    /**
     * Action shared by several alerts, which receivers tell apart by the alert_name extra:
     * COMPANION_ALERT_ERROR, COMPANION_ALERT_ONE_TIME_BACKUP_RESTORE_SUCCESSFUL or
     * COMPANION_ALERT_DISABLED_ACCOUNT. The other constants here are used directly as broadcast
     * actions.
     */
    public final static String COMPANION_ALERT_NOTIFICATION = "PTCompanionAlertNotification";
    public final static String COMPANION_ALERT_ONE_TIME_BACKUP_RESTORE_SUCCESSFUL = "PTPartnerOneTimeBackupRestoreCompanionDataSuccessful";
    public final static String COMPANION_ALERT_ERROR = "PTPartnerErrorNotification";
    public final static String COMPANION_DB_UPDATED_NOTIFICATION = "PTPartnerDBUpdatedNotification";
    public final static String COMPANION_ALERT_DISABLED_ACCOUNT = "PTCompanionDisabledAccountNotification";
    public final static String BADGE_UPDATE_NOTIFICATION = "PTPartnerBadgeUpdateNotification";
    public final static String COMPANION_NOTIFICATION_PENDING = "PTCompanionPendingNotification";
    public final static String COMPANION_ALERT_NON_ENGLISH_LOGIN_ERROR_NOTIFICATION = "PTNonEnglishCompanionLoginErrorNotification";

    public final static String COMPANION_LOGGED_OUT = "PTCompanionLoggedOut";
    public final static String COMPANION_GETTING_DATA_NOTIFICATION = "PTPartnerGettingDataNotification";
    /**
     * Created lazily by getInstance and set back to null by destroy.
     */
    private static PartnerWebServiceEngine instance;
    /**
     * Created when the class is loaded, so under Android's Handler rules it delivers on the looper
     * of the thread that first loads the class; every request, upload and XML import reports back
     * through it.
     */
    private static final RequestHandler requestHandler = new RequestHandler();

    /**
     * In-flight requests keyed by request name, so at most one is tracked per name and adding
     * another under the same name replaces the entry. The same names are the routing keys in
     * processCorrectResponse and processErrorResponse.
     */
    private Map<String, NetworkRequest> requestsMap = new HashMap<>();
    /**
     * Set only while a one-time backup upload runs; dropped when its result arrives or when stop
     * or cancelBackupCompanionData cancels it.
     */
    private S3BackupUploader companionBackupUploader;
    /**
     * Set once an S3 server-time reply for a normal upload has been handled, so a further 408 or
     * 403 upload failure reports an error instead of asking for the time again.
     */
    private boolean hasRequestedServerTime;
    /**
     * Same guard as hasRequestedServerTime, for the one-time backup upload.
     */
    private boolean hasRequestedBackupForCompanionServerTime;
    /**
     * Null until start runs with English as the language or cleanupFlags runs; a successful
     * version check can raise it to UPDATE_NEEDED and a failed check sets NO_UPDATE.
     */
    private PartnerAPIServiceStatus serviceStatus;

    /**
     * Fields of the server's datashare_service_description, filled only when an update is needed
     * and read through getServiceDescription; cleanupFlags empties it.
     */
    private Map<String, String> serviceStatusDescription = new HashMap<>();

    /**
     * Read when the deleteRemoteDevice reply arrives: true means log out once the device has been
     * removed.
     */
    private boolean logoutAfterDeregister;
    /**
     * When true, processLogoutStatus wipes app data through cleanupApp on the next logout and then
     * clears the flag.
     */
    private boolean cleanupDB;
    /**
     * Marks a companion delete that first restores the user's backup; the restore's import
     * completion then calls deleteAccount.
     */
    private boolean deletingAccount;
    /**
     * Set when a disabled companion account has a backup to restore; the next completed restore
     * import sends the restore-success alert instead of logging out.
     */
    private boolean disabledAccountWithBackup;
    /**
     * Separates a backup restore from an ordinary partner data download, because both finish as
     * importXMLToDB and only this flag tells them apart.
     */
    private boolean restoreBackupForCompanionInProgress;
    /**
     * Limits the service version check to one request until stop or cleanupFlags clears it.
     */
    private boolean hasCheckedService;
    /**
     * Unread partner message count, saved by stop and reloaded by start.
     */
    private int badgeNumber;
    /**
     * Name of the item being downloaded. It becomes the stored latest name only after its import
     * succeeds, so a failed import is fetched again next time.
     */
    private String newCompanionDataName;

    protected PartnerWebServiceEngine()
    {
    }

    /**
     * Creates the engine on first use. After destroy, the next call, including one from a late
     * handler message, builds a fresh engine with every flag at its default.
     */
    public static PartnerWebServiceEngine getInstance()
    {
        if (instance == null) {
            instance = new PartnerWebServiceEngine();
        }
        return instance;
    }


    /**
     * Routes every asynchronous result by msg.what. A database import result carries a boolean
     * string. S3 upload results carry a map of file and status values. All other HTTP replies
     * carry a map with http_status, request_name and input_stream. Cancelled requests are only
     * logged.
     */
    private static class RequestHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            //check request result
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                // Import and upload results are not in requestsMap, so they skip the
                // removeServerRequest step that plain HTTP replies get.
                if (msg.what == GeneralHttpClient.IMPORT_XML_DATABASE) {
                    // importing xml to db
                    getInstance().processCorrectResponse("importXMLToDB", msg.obj.toString());

                } else if(msg.what == GeneralHttpClient.S3_BACKUP_UPLOADER || msg.what == GeneralHttpClient.S3_COMPANION_BACKUP_UPLOADER)
                {// S3 party uploading
                    getInstance().processCompanionUploadResult(msg.obj, msg.what);
                } else {
                    // All other standard HTTP request procedures
                    //request is returned

                    Map<String, Object> resp = (Map<String, Object>) msg.obj;
                    // The status is stored as an object and parsed from its string form; for
                    // example 201 becomes "201", then 201.
                    int status = Integer.valueOf(resp.get("http_status").toString());
                    String requestType = String.valueOf(resp.get("request_name"));

                    // Only 200 and 201 count as success; any other code, such as 404 or 500, takes
                    // the error path under the same request name.
                    if (status == 200 || status == 201) {
                        String line = resp.get("input_stream").toString();
                        getInstance().processCorrectResponse(requestType, line);
                    } else {
                        getInstance().processErrorResponse(requestType);
                    }

                    // remove the request from pregress requests map
                    getInstance().removeServerRequest(requestType, true);
                }
            } else {
                // Request was cancelled log it
                DisplayLogger.instance().debugLog(true, "***** Partner Engine", "request has been cancelled->");
            }
        }
    }

    // Lifecycle
    public void destroy()
    {

        // Drops only the shared reference; pending requests and the uploader are left as they are,
        // and their replies reach whatever instance getInstance returns next.
        instance = null;
    }

    /**
     * Does anything only when the app language is English. Resets the service status, checks for a
     * service update in data-sharing mode 1 or companion mode 2, and reloads the unread count that
     * stop saved.
     */
    public void start()
    {
        if (CommonUtils.isLanguageEnglish()) {
            serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;
            DisplayLogger.instance().debugLog(true, "***** Partner Engine", "start->");

            if (ApplicationPeriodTrackerLite.getAppMode() == 2 ||
                    ApplicationPeriodTrackerLite.getAppMode() == 1) {
                // First check for update of the service
                checkServiceUpdate();
            }

            // Get number of unreaded messages
            badgeNumber = ApplicationPeriodTrackerLite.getCompanionUnreadCount();
        }
    }

    /**
     * Counterpart of start, also English-only. Clears the check-once flag so the next start asks
     * the server again, cancels tracked requests and any backup upload, and saves the badge count.
     * Then, in data-sharing mode with pending changes, it starts a fresh upload; this comes after
     * the cancellation step and is not part of it.
     */
    public void stop()
    {
        if (CommonUtils.isLanguageEnglish()) {

            // Clear ask for update flag [ so will check next time called]
            hasCheckedService = false;

            DisplayLogger.instance().debugLog(true, "***** Partner Engine", "stop->");
            cancelAllServerRequests(requestsMap);

            //clear uploader if exists
            if (companionBackupUploader != null) {
                companionBackupUploader.cancel(true);
                companionBackupUploader = null;
            }

            //store latest unread messages count number
            ApplicationPeriodTrackerLite.setCompanionUnreadCount(badgeNumber);

            // If we are in Data sharing mode (i.e. invited someone to see data) and have changes to upload, do upload
            if (ApplicationPeriodTrackerLite.getAppMode() == 1 && ApplicationPeriodTrackerLite.getCompanionDataChangesDetectedForUpload()) {
                DisplayLogger.instance().debugLog(true, "**** Engine", "uploading companion data->");
                getInstance().uploadCompanionData();
            }
        }
    }

    //  Main functional methods
    public PartnerAPIServiceStatus getServiceStatus()
    {
        return serviceStatus;
    }

    /**
     * For the message key, the stored value may be a JSON object keyed by language, and its en
     * entry is returned. For example {"en":"Update now","fr":"Mettez à jour"} yields "Update now",
     * an object without en yields an empty string, and plain text fails to parse and is returned
     * unchanged. Other keys return the stored string, or null when it is absent.
     */
    public String getServiceDescription(String key)
    {
        String retValue;
        if (key.equalsIgnoreCase("message")) {
            String messageWithLocale = serviceStatusDescription.get(key);
            try {
                JSONObject jsonObject = new JSONObject(messageWithLocale);
                retValue = jsonObject.optString("en");
            } catch (JSONException e) {
                retValue = messageWithLocale;
            }

        } else
            retValue = serviceStatusDescription.get(key);

        return retValue;

    }

    // Asks the server for the latest data share service version, once until the flag is cleared
    public void checkServiceUpdate()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "checkServiceUpdate->hasCheckedService=" + hasCheckedService);

        // The flag is set as soon as the request is queued, not when the reply arrives, so a
        // failed check is not retried until stop or cleanupFlags clears it. The reply is handled
        // under checkPartnerLatestServiceVersion.
        if (!hasCheckedService) {
            NetworkRequest request = PartnerWebServiceManager.checkPartnerLatestServiceVersion(requestHandler);
            addServerRequest(requestsMap, "checkPartnerLatestServiceVersion", request);

            hasCheckedService = true;

        }
    }

    /**
     * Returns to standard mode 0 after sharing is turned off. Clears the partner info, the shared
     * data types and the companion status, then resets the engine and its stored companion state
     * through cleanupFlags. No server request is made here.
     */
    public void hasDisabledSharing()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "hasDisabledSharing->");

        CompanionInfo.getInstance().clearInfo();
        UserAccountEngine.userInfo.setCompanionDataTypesShared("");
        UserAccountEngine.userInfo.setCompanionStatus(0);
        ApplicationPeriodTrackerLite.setAppMode(0);

        cleanupFlags();

    }

    /**
     * Enters data-sharing mode 1 after this user invites a partner. info goes to CompanionInfo,
     * and dataTypes is stored on the profile when one is loaded and later filters what
     * generateXMLForUpload writes. Once the registration reply has stored the device, further
     * calls send nothing.
     */
    public void hasInvitedPartner(String info, String dataTypes)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "hasInvitedPartner->");

        CompanionInfo.getInstance().setParameters(info);

        ApplicationPeriodTrackerLite.setAppMode(1);

        if (UserAccountEngine.userInfo != null) {
            UserAccountEngine.userInfo.setCompanionDataTypesShared(dataTypes);
        }

        // Now send the remote device to server, ignore errors [ this can be called many times]
        registerDeviceToServer();
    }

    /**
     * Enters companion mode 2 from the server's accept reply. A missing companion_status reads as
     * 0, and then registerDeviceToServer sends nothing because mode 2 needs status 2;
     * {"companion_status":2} does register the device. Malformed JSON throws before any state
     * changes.
     */
    public void hasAcceptedInvitationFromPartner(String result) throws JSONException
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "hasAcceptedInvitationFromPartner->");

        JSONObject jsonObject = new JSONObject(result);
        UserAccountEngine.userInfo.setCompanionStatus(jsonObject.optInt("companion_status"));

        ApplicationPeriodTrackerLite.setAppMode(2);

        // Now send the remote device to server
        registerDeviceToServer();

        processStepsForAccept();
    }


    /**
     * Shared by a fresh accept and by an active login in companion mode. If the user's own data
     * was never backed up and the database has rows, it is backed up first, and the partner's data
     * is fetched only after the postBackupInfo reply. An empty database is marked as backed up and
     * the fetch starts at once; the badge broadcast is sent only on these direct-fetch branches.
     */
    private void processStepsForAccept()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processStepsForAccept->");

        // Badge number comes from the login info
        setBadgeNumber(UserAccountEngine.userInfo.getCompanionMessagesUnreadCount());

        sendGettingCompanionDataStatus();

        // check for a onetime backup
        if (ApplicationPeriodTrackerLite.hasBackedUpCompanionData() == false) {

            // If no user data just set back companion data need back up to true
            if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
                ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(true);
                getCompanionData();

                // Then send badge number update, so can be backgrounded
                sendBadgeNotification();
            } else {
                performOneTimeBackupForCompanionData(null);
            }
        } else {
            // Get the whole initial backup from the API server
            getCompanionData();

            // Then send badge number update, so can be backgrounded
            sendBadgeNotification();
        }

    }

    /**
     * Declining needs no server call here; the account logout ends the session.
     */
    public void hasDeclinedInvitationFromPartner()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "hasDeclinedInvitationFromPartner->");

        // Simply logout
        UserAccountEngine.logoutFromAccount(false);
    }


    /**
     * Adds one unread message and broadcasts it so listeners can refresh. setBadgeNumber, by
     * contrast, changes the count without a broadcast.
     */
    public void updateBadgeNumber()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "updateBadgeNumber->");

        badgeNumber++;
        sendBadgeNotification();

    }

    /**
     * Zeroes the count and broadcasts it; the zero is saved only when stop runs.
     */
    public void clearBadgeNumber()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "clearBadgeNumber->");

        badgeNumber = 0;
        sendBadgeNotification();
    }


    public void setBadgeNumber(int number)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "setBAdgeNumber->");

        badgeNumber = number;
    }

    public int getBadgeNumber()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "getBadgeNumber->");

        return badgeNumber;
    }


    /**
     * Leaves companion mode. With no profile loaded, it marks data for wiping and logs out. With
     * partner data present and a backup on the server, it restores the backup first, and the
     * import completion then deregisters and logs out. With partner data but no backup, it marks
     * the data for wiping. Without partner data, it only deregisters and logs out.
     */
    public void logoutCompanion()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "logoutCompanion->");
        if (UserAccountEngine.userInfo == null) {
            // No user info, simply logout from account.
            cleanupDB = true;
            UserAccountEngine.logoutFromAccount(false);
        } else {
            // If we have companion data and a backup, then restore the backup and then logout, else simply logout
            if (ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0) {
                if (UserAccountEngine.userInfo.getBackupsCount() > 0) {
                    restoreBackupForCompanion();
                } else {
                    cleanupDB = true;
                    deregisterDeviceAndLogout();
                }
            } else {
                deregisterDeviceAndLogout();
            }
        }
    }

    /**
     * The reply is handled under deleteAccount: success hands over to
     * UserAccountEngine.processLogoutResponse, and failure shows a delete-account alert.
     */
    public void deleteAccount()
    {
        // Simply go through deleting
        NetworkRequest request = UserAccountEngine.deleteAccount(requestHandler);
        getInstance().addServerRequest(requestsMap, "deleteAccount", request);
    }

    /**
     * Same decision as logoutCompanion, but it ends in account deletion. deletingAccount is set
     * before branching so that, on the restore path, the import completion chooses deleteAccount
     * over logout.
     */
    public void deleteCompanion()
    {

        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "deleteCompanion->");

        // If we have companion data and a backup, then restore the backup and then delete, else simply delete
        deletingAccount = true;

        if (ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0) {
            if (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getBackupsCount() > 0) {
                restoreBackupForCompanion();
            } else {
                cleanupDB = true;
                deleteAccount();
            }
        } else {
            deleteAccount();
        }
    }

    /**
     * Tells the UI through alert_type how a disabled companion account ends. It sends
     * disabled_with_backup when partner data and a user backup exist, disabled_without_backup when
     * there is nothing to restore, and already_deleted when withBackup is false. Cases with
     * partner data and no restore set cleanupDB so the next logout wipes it. No restore starts
     * here.
     */
    public void disableCompanionAccount(boolean withBackup)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "disableAcompanionAccount->");

        if (withBackup) {
            // If we have companion data and a backup, report that the backup can be restored
            if (ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0) {
                if (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getBackupsCount() > 0) {
                    sendBroadcastDisabledAccount("disabled_with_backup");
                    disabledAccountWithBackup = true;
                } else {
                    cleanupDB = true;
                    sendBroadcastDisabledAccount("disabled_without_backup");
                }
            } else {
                sendBroadcastDisabledAccount("disabled_without_backup");
            }
        } else {
            if (ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0) {
                cleanupDB = true;
            }
            sendBroadcastDisabledAccount("already_deleted");

        }
    }


    /**
     * Sends the push token only in data-sharing mode 1, or in companion mode 2 once the partner
     * has accepted (status 2). It also needs no stored device to match this app and token. The
     * reply adds the server's device record to the profile, so later calls find it and send
     * nothing.
     */
    public void registerDeviceToServer()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "registerDeviceToServer->");

        // Will send when either user has invited companion, or user has accepted invitation
        if (ApplicationPeriodTrackerLite.getAppMode() == 1 ||
                (ApplicationPeriodTrackerLite.getAppMode() == 2 && UserAccountEngine.userInfo.getCompanionStatus() == 2)) {
            // Gather information

            String regToken = FirebaseInstanceId.getInstance().getToken();
            String appId = CommonUtils.getCommonContext().getPackageName();
            // Check if already in server with same info, if not send request
            String remoteDeviceId = getRemoteDeviceAssignedId();
            if (remoteDeviceId == null) {
                DisplayLogger.instance().debugLog(true, "***** Partner Engine", "registerDeviceToServer->");
                NetworkRequest request = PartnerWebServiceManager.sendRemoteDevice(regToken, appId, requestHandler);
                addServerRequest(requestsMap, "sendRemoteDevice", request);
            }
        }
    }

    public void deregisterDeviceAndLogout()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "deregisterDeviceAndLogout->");
        // The flag is read when the delete reply arrives; if no device is registered no request is
        // sent, so logout happens here directly.
        if (getRemoteDeviceAssignedId() == null) {
            UserAccountEngine.logoutFromAccount(true);
            return;
        }
        logoutAfterDeregister = true;
        deleteRemoteDevice();
    }

    /**
     * Removes the device without logging out. Clearing the flag keeps a delete reply from
     * triggering logout even if an earlier deregisterDeviceAndLogout had set it.
     */
    private void deregisterDeviceFromServer()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "deregisterDeviceFromServer->");
        logoutAfterDeregister = false;
        deleteRemoteDevice();
    }


    /**
     * No request is sent when this install has no matching stored device, so a caller that waits
     * for the reply has to handle that case itself, as deregisterDeviceAndLogout does.
     */
    private void deleteRemoteDevice()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "deleteRemoteDevice->");

        String remoteDeviceId = getRemoteDeviceAssignedId();
        if (remoteDeviceId != null) {
            DisplayLogger.instance().debugLog(true, "***** Partner Engine", "deregisterDeviceFromServer->");

            NetworkRequest request = PartnerWebServiceManager.deleteRemoteDevice(remoteDeviceId, requestHandler);
            addServerRequest(requestsMap, "deleteRemoteDevice", request);

        }
    }


    /**
     * Finds this install among the profile's remote devices by app id, operating system "android"
     * and push token, all compared ignoring case, and returns the first match's server id. Returns
     * null when there is no profile, no device list or no match; a null token never matches,
     * because equalsIgnoreCase(null) is false.
     */
    private String getRemoteDeviceAssignedId()
    {
        String regToken = FirebaseInstanceId.getInstance().getToken();
        String appId = CommonUtils.getCommonContext().getPackageName();

        // Look for a stored remote device matching this app, OS and token
        if (UserAccountEngine.userInfo != null) {
            ArrayList<RemoteDevice> devicesList = UserAccountEngine.userInfo.getRemoteDevices();
            if (devicesList != null) {
                for (RemoteDevice remoteDevice : devicesList) {
                    if (remoteDevice.getAppId().equalsIgnoreCase(appId) && remoteDevice.getOperatingSystem().equalsIgnoreCase("android") && remoteDevice.getToken().equalsIgnoreCase(regToken)) {
                        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "getRemoteDeviceASsignedId->" + remoteDevice.getId());
                        return remoteDevice.getId();
                    }
                }
            }
        }
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "getRemoteDeviceASsignedId->" + null);
        return null;
    }

    /**
     * Removes every stored device whose id matches, ignoring case. It goes through the iterator so
     * the list can shrink during the loop, skips null entries, and removes nothing for a null id.
     */
    private void removeRemoteDeviceWithId(String id)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "removeRemoteDeviceWithId->");

        if (UserAccountEngine.userInfo != null) {
            ArrayList<RemoteDevice> devicesList = UserAccountEngine.userInfo.getRemoteDevices();
            if (devicesList != null) {
                Iterator<RemoteDevice> iterator = devicesList.iterator();
                while (iterator.hasNext()) {
                    RemoteDevice remoteDevice = iterator.next();
                    if (remoteDevice != null && remoteDevice.getId().equalsIgnoreCase(id)) {
                        iterator.remove();
                    }
                }
            }
        }
    }


    /**
     * Entry point after a login state change. Active users are sorted into a mode by
     * processActiveStatus. An invalid login whose error contains "Invalid Email" while in mode 1
     * or 2 is treated as an already deleted companion account. A logout resets mode and flags, and
     * other states do nothing.
     */
    public void processUserStateChange()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processUserStateChange->");

        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            processActiveStatus();
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {

            if (ApplicationPeriodTrackerLite.getAppMode() == 2 || ApplicationPeriodTrackerLite.getAppMode() == 1) {
                if (UserAccountEngine.loginError.contains("Invalid Email")) {
                    disableCompanionAccount(false);
                }
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
            processLogoutStatus();

        }
    }

    /**
     * Chooses the mode from the profile. A disabled companion account is handled first. Otherwise
     * status 2 (accepted) gives companion mode 2, status 1 (pending) only broadcasts the pending
     * state, and any other status gives data-sharing mode 1 when a partner email is stored, else
     * standard mode 0. Companion statuses need English; otherwise a login-error broadcast is sent
     * and the mode is left unchanged.
     */
    private void processActiveStatus()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processActiveStatus->");

        // UserProfile instance may be null
        UserProfile userProfile = UserAccountEngine.userInfo;
        if (userProfile != null) {
            if (userProfile.isCompanionDisabled()) {
                disableCompanionAccount(true);
            } else {
                // Check the status of companion
                if (userProfile.getCompanionStatus() == 2) {
                    if (CommonUtils.isLanguageEnglish()) {

                        checkServiceUpdate();

                        // The mode is set before registerDeviceToServer, which sends only in mode
                        // 2 with status 2 or in mode 1.
                        ApplicationPeriodTrackerLite.setAppMode(2);
                        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processLogin-> COMPANION_APP_MODE");

                        // Now send the remote device to server
                        registerDeviceToServer();
                        CompanionInfo.getInstance().savePartnerNameEmailToPreferences();

                        processStepsForAccept();
                    } else {
                        DisplayLogger.instance().debugLog(true, "**** PartnerWebServiceEngine", "non english logout and broadcast login error");
                        sendBroadcastForCompanionLoginWithNonEnglishLocale();
                    }
                } else if (userProfile.getCompanionStatus() == 1) {
                    if (CommonUtils.isLanguageEnglish()) {
                        CompanionInfo.getInstance().savePartnerNameEmailToPreferences();

                        sendBroadcastForCompanionPendingStatus();
                    } else {
                        sendBroadcastForCompanionLoginWithNonEnglishLocale();
                    }
                } else {
                    // Check the status of sharing
                    if (CompanionInfo.getInstance().getEmail().length() > 0) {

                        // Now check for service udpate
                        checkServiceUpdate();

                        ApplicationPeriodTrackerLite.setAppMode(1);
                        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processLogin-> DATA_SHARE_APP_MODE");
                        // Update remote device
                        registerDeviceToServer();

                        // Set the badge number
                        setBadgeNumber(userProfile.getCompanionMessagesUnreadCount());

                        // Upload changes if any was made
                        if (ApplicationPeriodTrackerLite.getCompanionDataChangesDetectedForUpload()) {
                            // Pending changes are sent before the manual-login flag below forces
                            // one, so that forced upload waits for a later trigger such as stop.
                            getInstance().uploadCompanionData();
                        }

                        // For manual login set data changes on and set tag to false
                        if (UserAccountEngine.getIsManualLogin()) {
                            // A manual login marks all data as changed once, then clears the login
                            // flag so later automatic logins do not repeat it.
                            ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
                            UserAccountEngine.setIsManualLogin(false);
                        }

                    } else {
                        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processLogin-> STANDARD_APP_MODE");

                        // Only a move away from mode 1 or 2 removes the device; a user already in
                        // standard mode has no registration to delete.
                        if (ApplicationPeriodTrackerLite.getAppMode() != 0) {
                            // Update [delete] remote device from server only if there was previous app mode
                            deregisterDeviceFromServer();
                        }

                        // Set app mode to standard
                        ApplicationPeriodTrackerLite.setAppMode(0);

                    }
                }
            }
        }
    }

    /**
     * The logged-out broadcast is tested before the mode is reset, because mode 2 can no longer be
     * seen after the reset. cleanupDB, set by the logout, delete and disable paths, decides
     * whether app data is wiped, and it is cleared so the next logout does not wipe again.
     */
    private void processLogoutStatus()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processLogoutStatus->");

        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            sendLoggedOutPartnerBroadcast();
        }

        // Set to standard mode
        ApplicationPeriodTrackerLite.setAppMode(0);

        // conduct cleanup
        if (cleanupDB) {
            ApplicationPeriodTrackerLite.cleanupApp();
            cleanupDB = false;

        }

        cleanupFlags();

    }


    /**
     * Resets the service check and status, badge, pending-change flag, latest data name and backup
     * flag. Clearing the stored name means the next partner fetch treats any server item as new
     * and downloads it.
     */
    private void cleanupFlags()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "cleanupFlags->");

        hasCheckedService = false;
        badgeNumber = 0;
        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(false);
        serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;
        serviceStatusDescription.clear();
        ApplicationPeriodTrackerLite.setLatestCompanionDataName("");
        ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(false);

        // Clear preferences
        CompanionInfo.getInstance().clearPartnerNameEmailToPreferences();
    }

    //////////////////// Handling for CRUD operations
    public void uploadCompanionData()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "uploadCompanionData null->");
        // A null time marks the first attempt; the overload is called again with the server's time
        // after a 408 or 403 upload failure.
        uploadCompanionData(null);
    }

    /**
     * Writes the shared data to companion.xml in the app files directory and hands it to the S3
     * uploader. The result returns as a handler message, goes through processCompanionUploadResult
     * and then postInfoCompanionData. Sends nothing while a service update is needed, and a write
     * failure shows the generateXMLForUpload alert.
     */
    public void uploadCompanionData(String serverTime)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "uploadCompanionData servertime->" + serverTime);
        if (getServiceStatus() == PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE) {
            // Generate XML file
            File newXmlFile = new File(CommonUtils.getCommonContext().getFilesDir(), "companion.xml");
            String fileName = newXmlFile.getAbsolutePath();
            boolean result = generateXMLForUpload(fileName);
            if (result) {
                // call S3
                PartnerWebServiceManager.uploadCompanionData(fileName, serverTime, requestHandler);
            } else {
                // Could not generate XML file processs error
                processErrorResponse("generateXMLForUpload");
            }
        }
    }


    /**
     * Second step of an upload: it registers the uploaded file's unique name and byte size with
     * the server, then deletes the local copy. The size is read before the delete; a 2048-byte
     * file gives "2048" and a missing file gives "0". The createCompanionDataItem reply clears the
     * pending-change flag.
     */
    public void postInfoCompanionData(String fileName, String uniqueName)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "postInfoCompanionData->" + fileName);

        File xmlFile = new File(fileName);

        long lenght = xmlFile.length();
        String lenghtStr = Long.toString(lenght);

        // call create companion
        NetworkRequest request = PartnerWebServiceManager.createCompanionDataItem(uniqueName, lenghtStr, requestHandler);
        addServerRequest(requestsMap, "createCompanionDataItem", request);

        xmlFile.delete();
    }

    /**
     * Returns true only when the XML was written; an IOException gives false and the caller
     * reports it. With no profile loaded, the shared data types are an empty string.
     */
    private boolean generateXMLForUpload(String path)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "generateXMLForUpload->" + path);

        boolean result = false;
        try {
            String dataTypes = "";
            if (UserAccountEngine.userInfo != null) {
                dataTypes = UserAccountEngine.userInfo.getCompanionDataTypesShared();
            }

            XmlGenerator saver = new XmlGenerator();
            saver.saveXMLFile(path, true, dataTypes);
            result = true;
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Asks for the partner's newest data item only in companion status 2 and without a pending
     * service update. The reply, under getLatestCompanionDataItem, compares names to decide
     * whether to download.
     */
    public void getCompanionData()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "getCompanionData->");

        if (UserAccountEngine.userInfo.getCompanionStatus() == 2 && getServiceStatus() == PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE) {
            DisplayLogger.instance().debugLog(true, "***** Partner Engine", "getCompanionData->");

            NetworkRequest request = PartnerWebServiceManager.getLatestCompanionDataItem(requestHandler);
            addServerRequest(requestsMap, "getLatestCompanionDataItem", request);
        }
    }


    /**
     * Fetches the XML at the item's URL; the downloadURL branch of processCorrectResponse imports
     * the body.
     */
    public void downloadCompanionData(String path)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "downloadCompanionData->");

        NetworkRequest request = WebServiceManager.downloadURL(path, requestHandler);
        addServerRequest(requestsMap, "downloadURL", request);

    }

    /**
     * Success router for every named request and the place where multi-step flows move on.
     * sendRemoteDevice stores the device, and getLatestCompanionDataItem leads to downloadURL.
     * downloadURL or getBackupDataForCompanionWithUrl lead to the XML import, whose result comes
     * back as importXMLToDB.
     */
    private void processCorrectResponse(String request, String response)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processCorrectResponse->" + request);
        DisplayLogger.instance().debugLog(false, "***** Partner Engine", "processCorrectResponse->" + response);

        // Just process the response, default is no biggie
        if (request.equalsIgnoreCase("sendRemoteDevice")) {
            // Add the remote device
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject != null) {
                    RemoteDevice device = new RemoteDevice(jsonObject.optString("remote_device"));

                    if (UserAccountEngine.userInfo != null) {
                        ArrayList<RemoteDevice> devicesList = UserAccountEngine.userInfo.getRemoteDevices();
                        // Appending the device lets getRemoteDeviceAssignedId find it, so later
                        // registrations are skipped.
                        devicesList.add(device);
                    }
                } else {
                    processErrorResponse(request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                processErrorResponse(request);
            }
        } else if (request.equalsIgnoreCase("deleteRemoteDevice")) {
            // Remote remote device object
            String remoteDeviceId = getRemoteDeviceAssignedId();
            // The id is looked up again from the current token rather than read from the reply.
            // Removing it lets a later registration send the device anew.
            removeRemoteDeviceWithId(remoteDeviceId);
            if (logoutAfterDeregister) {
                logoutAfterDeregister = false;
                UserAccountEngine.logoutFromAccount(true);
            }
        } else if (request.equalsIgnoreCase("createCompanionDataItem")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject != null) {
                    JSONObject json = jsonObject.optJSONObject("companion_data_item");
                    json.optString("name");

                    // Reset data changes for upload
                    ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(false);
                } else {
                    processErrorResponse(request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                processErrorResponse(request);
            }
        } else if (request.equalsIgnoreCase("getLatestCompanionDataItem")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject != null) {
                    // Example: a stored name "item7" and a reply name "item8" start a download of
                    // the reply's url. Names that are equal, ignoring case, broadcast has_data
                    // false and fetch nothing.
                    String latestName = ApplicationPeriodTrackerLite.getLatestCompanionDataName();
                    newCompanionDataName = jsonObject.optString("name");

                    DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processCorrectResponse->latestName=" + latestName);
                    DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processCorrectResponse->newCompanionDataName=" + newCompanionDataName);

                    if (!latestName.equalsIgnoreCase(newCompanionDataName)) {
                        String newUrl = jsonObject.optString("url");
                        downloadCompanionData(newUrl);

                    } else {
                        // No new url, so do nothing
                        //  Send a notification that do not have new data
                        sendCompanionDataUpdateNotification(false);
                    }
                } else {
                    processErrorResponse(request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                processErrorResponse(request);
            }
        } else if (request.equalsIgnoreCase("downloadURL")) {
            // The whole reply body is already in memory. The import reports back through
            // requestHandler as IMPORT_XML_DATABASE.
            BufferedReader in = new BufferedReader(new StringReader(response));

            // Import to DB [ send a handler as it is time consumming job]
            ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(in, requestHandler);

        } else if (request.equalsIgnoreCase("importXMLToDB")) {
            // Just let the background thread finish. AFter it is finished, send message to view to update itself
            if (Boolean.valueOf(response)) {
                // Processing the restore completion, including clearing flag if set (i.e. logged out after backup restore)
                if (restoreBackupForCompanionInProgress) {
                    // Restore finished. The flags checked next choose one follow-up: deleting the
                    // account first, then the disabled-account alert, otherwise deregistering and
                    // logging out. For example, deleteCompanion with a backup ends here in
                    // deleteAccount.
                    restoreBackupForCompanionInProgress = false;
                    DataChangeManager.databaseHasUpdated();
                    sendCompanionDataUpdateNotification(true);

                    if (deletingAccount) {
                        deletingAccount = false;
                        deleteAccount();
                    } else if (disabledAccountWithBackup) { // Set this only for disable account with backup
                        disabledAccountWithBackup = false;
                        sendRestoreCompanionDataNotification();
                    } else {
                        deregisterDeviceAndLogout();
                    }

                } else {
                    // Inform widget companion data has been updated
                    ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());

                    sendCompanionDataUpdateNotification(true);

                    // The name is saved only after a successful import, so a later
                    // getLatestCompanionDataItem reply with the same name fetches nothing.
                    ApplicationPeriodTrackerLite.setLatestCompanionDataName(newCompanionDataName);
                }


            } else {
                // The error is reported before the restore flag is cleared, because
                // processErrorResponse reads that flag to choose the restore wording.
                processErrorResponse("importXMLToDB");
                restoreBackupForCompanionInProgress = false;
            }
        } else if (request.equalsIgnoreCase("getS3ServerTime")) {
            // Set before retrying, so a second time-related failure ends in an error rather than
            // another time request.
            hasRequestedServerTime = true;
            String result = response;
            if (result != null) {
                // Now upload again
                uploadCompanionData(result);
            } else {
                processErrorResponse("getS3ServerTime");
            }
        } else if (request.equalsIgnoreCase("getS3ServerTimeBackupForCompanionData")) {
            hasRequestedBackupForCompanionServerTime = true;

            String result = response;
            if (result != null) {
                // Now do normal one time backup with S3 set time
                performOneTimeBackupForCompanionData(result);

            } else {
                processErrorResponse("getS3ServerTimeBackupForCompanionData");
            }
        } else if (request.equalsIgnoreCase("checkPartnerLatestServiceVersion")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject != null) {
                    JSONObject descriptionObject = jsonObject.optJSONObject("datashare_service_description");
                    // Example: app service version 3 and server version 4 copy the description
                    // into serviceStatusDescription, set UPDATE_NEEDED and broadcast. An equal or
                    // lower server version leaves the status as it is.
                    int version = Integer.valueOf(descriptionObject.optInt("version"));
                    if (ApplicationPeriodTrackerLite.getPTDataShareServiceVersion() < version) {
                        serviceStatusDescription.putAll(CommonUtils.getMapOfJSonInStringKeys(descriptionObject));

                        serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_UPDATE_NEEDED;
                        sendCompanionServiceUpdate();
                    }
                } else {
                    processErrorResponse(request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                processErrorResponse(request);
            }
        } else if (request.equalsIgnoreCase("postBackupInfo")) {
            // Done completing [ including s3 file upload], now can process the response
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject != null) {
                    JSONObject jsonObjectSecond = jsonObject.optJSONObject("response").optJSONObject("item").optJSONObject("backup");
                    jsonObjectSecond.optString("created_at");

                    // Send notification of new backup companion data
                    sendBackupCompanionDataNotification();

                    // Marking the backup done and setting the profile's backup count to 1 lets
                    // logoutCompanion and deleteCompanion take the restore path later. The partner
                    // data fetch that processStepsForAccept put off starts here.
                    ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(true);

                    // Set the userProfile backup number to >0
                    if (UserAccountEngine.userInfo != null) {
                        UserAccountEngine.userInfo.setBackupsCount(1);
                    }

                    // Now get companion data
                    getCompanionData();
                }
            } catch (JSONException exception) {
                String errMessage = exception.getClass().toString() + "\n" + exception.getMessage();
                processPostBackupInfoError(errMessage);
            }
        } else if (request.equalsIgnoreCase("getBackupUrlForCompanion")) {

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);

                // A reply without a response object starts no download. The download is tracked
                // under getBackupDataForCompanionWithUrl; its success imports the backup XML, and
                // its failure shows a restore alert.
                if (jsonObject != null && jsonObject.has("response")) {
                    JSONObject jsonObjectSecond = jsonObject.optJSONObject("response");
                    String endUrl = jsonObjectSecond.optString("url");
                    if (endUrl != null) {
                        // Now download the backup
                        NetworkRequest networkRequest = PartnerWebServiceManager.getBackupDataForCompanionWithUrl(endUrl, requestHandler);
                        WebServiceManager.addServerRequest(requestsMap, "getBackupDataForCompanionWithUrl", networkRequest);
                    } else {
                        processErrorResponse(request);
                    }
                }
            } catch (JSONException e) {
            }

        } else if (request.equalsIgnoreCase("getBackupDataForCompanionWithUrl")) {
            BufferedReader in = new BufferedReader(new StringReader(response));

            // Import to DB [ send a handler as it is time consumming job]
            ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(in, requestHandler);
        } else if (request.equalsIgnoreCase("deleteAccount")) {
            // Account deletion is finished by the same handling as a logout reply.
            UserAccountEngine.processLogoutResponse();
        }
    }


    /**
     * S3_BACKUP_UPLOADER is the one-time backup and goes on to postBackupInfo; any other type is
     * the shared data upload and goes on to postInfoCompanionData. Both go on only when s3_result
     * is "true" and a profile is still loaded, so a logout during the upload stops the flow. A 408
     * or 403 in errorMessage asks once for the S3 server time and retries with it; other failures
     * show an alert.
     */
    private void processCompanionUploadResult(Object responseObject, int type)
    {

        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processCompanionUploadResult->" + type);

        Map<String, String> uploadResult = (Map<String, String>) responseObject;
        String fileName = uploadResult.get("fileName");
        String uniqueName = uploadResult.get("uniqueName");
        String returnResult = uploadResult.get("s3_result");

        UserProfile loggedUser = UserAccountEngine.userInfo;

        if (type == GeneralHttpClient.S3_BACKUP_UPLOADER) {
            // The backup upload is over either way, so the reference is dropped and a later cancel
            // does not touch it.
            companionBackupUploader = null;
            // If user has not logged out go ahead and process the whole API backup file upload result
            if (returnResult.equals("true") && loggedUser != null) {
                getInstance().postBackupInfo(uniqueName, fileName);// call API service back
            } else {

                String errorMessage = uploadResult.get("errorMessage");
                // Example: errorMessage "HTTP 403 Error" with no earlier time request queues
                // getS3ServerTimeBackupForCompanionData. The same error after that time reply was
                // handled reports the date and time error instead.
                if (errorMessage != null && (errorMessage.contains("408 Error") || errorMessage.contains("403 Error"))) {// for tme out err,request current S3 time stamp

                    if (getInstance().hasRequestedBackupForCompanionServerTime) {
                        processErrorResponse("getS3ServerTimeBackupForCompanionData");
                    } else {
                        NetworkRequest request = WebServiceManager.getS3ServerTime(requestHandler, "getS3ServerTimeBackupForCompanionData");
                        addServerRequest(requestsMap, "getS3ServerTimeBackupForCompanionData", request);
                    }
                } else {
                    processErrorResponse("backupForCompanionData");
                }
            }
        } else {
            // Normal companion data upload
            // If user has not logged out go ahead and process, etc.
            if (returnResult.equals("true") && loggedUser != null) {
                getInstance().postInfoCompanionData(fileName, uniqueName);// call API service back
            } else {// There is some error
                String errorMessage = uploadResult.get("errorMessage");
                if (errorMessage != null && (errorMessage.contains("408 Error")
                        || errorMessage.contains("403 Error"))) // for tme out err,request current S3 time stamp
                {
                    if (getInstance().hasRequestedServerTime) {
                        processErrorResponse("getS3ServerTime");
                    } else {
                        NetworkRequest request = WebServiceManager.getS3ServerTime(requestHandler);
                        addServerRequest(requestsMap, "getS3ServerTime", request);
                    }
                } else {
                    processErrorResponse("uploadCompanionData");
                }
            }
        }
    }

    /**
     * Maps each failed request name to a user alert. sendRemoteDevice fails silently,
     * checkPartnerLatestServiceVersion falls back to no update, and backup steps go through
     * processPostBackupInfoError. Restore download failures also clear the backed-up flag, and
     * names not listed do nothing.
     */
    private void processErrorResponse(String request)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processErrorResponse->" + request);

        if (request.equalsIgnoreCase("sendRemoteDevice")) {
            // No error is shown for this request

        } else if (request.equalsIgnoreCase("deleteRemoteDevice")) {
            String title = CommonUtils.getCommonContext().getString(R.string.error);
            String message = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) + "\nError deregister token from device";
            sendCompanionErrorNotification(title, message);
        } else if (request.equalsIgnoreCase("getLatestCompanionDataItem")) {
            String title = CommonUtils.getCommonContext().getString(R.string.error);
            String message = CommonUtils.getCommonContext().getString(R.string.companion_downloading_error) + "\nError getting latest companion data item";
            sendCompanionErrorNotification(title, message);
        } else if (request.equalsIgnoreCase("downloadURL")) {
            String title = CommonUtils.getCommonContext().getString(R.string.error);
            String message = CommonUtils.getCommonContext().getString(R.string.companion_downloading_error) + "\nError downloading companion data";
            sendCompanionErrorNotification(title, message);
        } else if (request.equalsIgnoreCase("importXMLToDB")) {
            // If restoring cases setup alternative title and message
            if (restoreBackupForCompanionInProgress) {
                // The restore wording is chosen while restoreBackupForCompanionInProgress is still
                // set; the caller clears it afterwards.
                String title = CommonUtils.getCommonContext().getString(R.string.button_restore) + CommonUtils.getCommonContext().getString(R.string.error);
                String message = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) + "\nError converting XML to DB";
                sendCompanionErrorNotification(title, message);
            } else {
                String title = CommonUtils.getCommonContext().getString(R.string.error);
                String message = CommonUtils.getCommonContext().getString(R.string.companion_downloading_error) + ":Error converting XML to DB";
                sendCompanionErrorNotification(title, message);
            }
        } else if (request.equalsIgnoreCase("generateXMLForUpload")) {
            String title = CommonUtils.getCommonContext().getString(R.string.error);
            String message = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) + "\nError generating XML data for uploading";
            sendCompanionErrorNotification(title, message);
        } else if (request.equalsIgnoreCase("uploadCompanionData")) {
            String title = CommonUtils.getCommonContext().getString(R.string.error);
            String message = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) + "\nError uploading companion data to S3";
            sendCompanionErrorNotification(title, message);
        } else if (request.equalsIgnoreCase("getS3ServerTime")) {
            String title = CommonUtils.getCommonContext().getString(R.string.error);
            String message = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) + "\nError, your date/time is incorrect";
            sendCompanionErrorNotification(title, message);
        } else if (request.equalsIgnoreCase("createCompanionDataItem")) {
            String title = CommonUtils.getCommonContext().getString(R.string.error);
            String message = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) + "\nError creating companion data item";
            sendCompanionErrorNotification(title, message);
        } else if (request.equalsIgnoreCase("getS3ServerTimeBackupForCompanionData")) {
            String message = CommonUtils.getCommonContext().getString(R.string.backup_companion_data_date_time_error);
            processPostBackupInfoError(message);

        } else if (request.equalsIgnoreCase("backupForCompanionData")) {
            String message = CommonUtils.getCommonContext().getString(R.string.backup_companion_data_error);
            processPostBackupInfoError(message);

        } else if (request.equalsIgnoreCase("postBackupInfo")) {
            String message = CommonUtils.getCommonContext().getString(R.string.activity_backup_custom_dialog_there_was);
            processPostBackupInfoError(message);
        } else if (request.equalsIgnoreCase("getBackupUrlForCompanion")) {
            String title = CommonUtils.getCommonContext().getString(R.string.button_restore) + CommonUtils.getCommonContext().getString(R.string.error);
            String message = "Error getting getting backup url";
            sendCompanionErrorNotification(title, message);

            // Set back to false
            ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(false);

        } else if (request.equalsIgnoreCase("getBackupDataForCompanionWithUrl")) {
            String title = CommonUtils.getCommonContext().getString(R.string.button_restore) + CommonUtils.getCommonContext().getString(R.string.error);
            String message = "Error downloading backup data";
            sendCompanionErrorNotification(title, message);

            // Set back to false
            ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(false);

        } else if (request.equalsIgnoreCase("logout")) {
            String title = CommonUtils.getCommonContext().getString(R.string.logout_text) + CommonUtils.getCommonContext().getString(R.string.error);
            String message = "Error logging out of device";
            sendCompanionErrorNotification(title, message);
        } else if (request.equalsIgnoreCase("deleteAccount")) {
            String title = CommonUtils.getCommonContext().getString(R.string.dialog_delete_account) + CommonUtils.getCommonContext().getString(R.string.error);
            String message = "Error deleting account";
            sendCompanionErrorNotification(title, message);
        } else if (request.equalsIgnoreCase("checkPartnerLatestServiceVersion")) {
            // Do not show any error, just default back to the latest version
            serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;
        }
    }

    // Intent message methods
    private void sendBadgeNotification()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendBadgeNotification->");

        // The intent carries no count, so the current value has to be read through getBadgeNumber.
        Intent backgroundIntent = new Intent(BADGE_UPDATE_NOTIFICATION);

        // Every broadcast in this class goes through LocalBroadcastManager, so it stays inside the
        // app process.
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);
    }

    private void sendCompanionDataUpdateNotification(boolean hasNewCompanionData)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendCompanionDatUpdateNotification->");

        Intent backgroundIntent = new Intent(COMPANION_DB_UPDATED_NOTIFICATION);
        // has_data is true after a successful import and false when the server item had not
        // changed.
        backgroundIntent.putExtra("has_data", hasNewCompanionData);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);
    }

    private void sendCompanionErrorNotification(String errorTitle, String errorMessage)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendCompanionErrorNotification->" + errorTitle);
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendCompanionErrorNotification->" + errorMessage);

        // Every error alert uses alert_name COMPANION_ALERT_ERROR, with the title and message
        // passed as extras.
        Intent backgroundIntent = new Intent(COMPANION_ALERT_NOTIFICATION);
        backgroundIntent.putExtra("alert_name", COMPANION_ALERT_ERROR);
        backgroundIntent.putExtra("error_title", errorTitle);
        backgroundIntent.putExtra("error_message", errorMessage);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);
    }

    private void sendBackupCompanionDataNotification()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendBackupCompanionDataNotification->");

        Intent backgroundIntent = new Intent(COMPANION_ALERT_NOTIFICATION);
        // is_backup true marks the finished one-time backup; the restore alert uses the same alert
        // name with false.
        backgroundIntent.putExtra("alert_name", COMPANION_ALERT_ONE_TIME_BACKUP_RESTORE_SUCCESSFUL);
        backgroundIntent.putExtra("is_backup", true);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);
    }

    private void sendRestoreCompanionDataNotification()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendRestoreCompanionDataNotification->");

        Intent backgroundIntent = new Intent(COMPANION_ALERT_NOTIFICATION);
        backgroundIntent.putExtra("alert_name", COMPANION_ALERT_ONE_TIME_BACKUP_RESTORE_SUCCESSFUL);
        backgroundIntent.putExtra("is_backup", false);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);
    }


    private void sendCompanionServiceUpdate()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendCompanionServiceUpdate->");

        Intent backgroundIntent = new Intent(PARTNER_NOTIFICATION_SERVICE_UPDATE);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);
    }

    private void sendBroadcastForCompanionLoginWithNonEnglishLocale()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendBroadcastForCompanionLoginWithNonEnglishLocale->");

        Intent backgroundIntent = new Intent(COMPANION_ALERT_NON_ENGLISH_LOGIN_ERROR_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);
    }

    private void sendBroadcastForCompanionPendingStatus()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendBroadcastForCompanionPendingStatus->");

        Intent backgroundIntent = new Intent(COMPANION_NOTIFICATION_PENDING);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);
    }

    /**
     * alert_type carries disabled_with_backup, disabled_without_backup or already_deleted, as
     * chosen by disableCompanionAccount.
     */
    private void sendBroadcastDisabledAccount(String type)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendBroadcastDisabledAccount->" + type);

        Intent backgroundIntent = new Intent(COMPANION_ALERT_NOTIFICATION);
        backgroundIntent.putExtra("alert_name", COMPANION_ALERT_DISABLED_ACCOUNT);
        backgroundIntent.putExtra("alert_type", type);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);

    }

    private void sendLoggedOutPartnerBroadcast()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "sendLoggedOutPartnerBroadcast->");

        Intent backgroundIntent = new Intent(COMPANION_LOGGED_OUT);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);
    }

    /**
     * Sent when an accept starts, before any backup or download begins.
     */
    private void sendGettingCompanionDataStatus()
    {
        DisplayLogger.instance().debugLog(true, "**** Partner Engine", "sendGettingCompanionDataStatus->");

        Intent backgroundIntent = new Intent(COMPANION_GETTING_DATA_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(backgroundIntent);
    }

    // Backup on server
    public void restoreBackupForCompanion()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "restoreBackupForCompanion->");

        // Get the backup url, download the backup and import it into the DB
        restoreBackupForCompanionInProgress = true;
        // The flag is already set when this request goes out, so the later import result is
        // treated as a restore. The sequence runs getBackupUrlForCompanion, then
        // getBackupDataForCompanionWithUrl, then the XML import, and then importXMLToDB chooses
        // delete, alert or logout.
        NetworkRequest request = PartnerWebServiceManager.getBackupUrlForCompanion(requestHandler);
        WebServiceManager.addServerRequest(requestsMap, "getBackupUrlForCompanion", request);
    }

    /**
     * Writes the data as XML to a fixed temp file in the app data directory, overwriting any
     * earlier one, and starts the S3 backup upload with it. serverTime is null on the first try
     * and holds the S3 server time on the retry after a 408 or 403. The uploader is kept so stop
     * or cancelBackupCompanionData can cancel it, and a write failure is reported through
     * processPostBackupInfoError.
     */
    public void performOneTimeBackupForCompanionData(String serverTime)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "performOneTimeBackupForCompanionData->" + serverTime);

        boolean canBackup = true;
        // Simply upload the file to S3 first, on successful uplaod, then call API server with the backup path, and create backup entry
        String fileName = "/data/data/" + CommonUtils.getCommonContext().getPackageName() + "/temp_backup.xml";

        // Generate the xml
        try {
            new XmlGenerator().saveXMLFile(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            canBackup = false;
        }

        if (canBackup) {
            companionBackupUploader = PartnerWebServiceManager.backupCompanionExistingData(fileName, serverTime, requestHandler);
        } else {

            // FInish with err log
            String errMessage = "Error generating XML file";
            processPostBackupInfoError(errMessage);
        }
    }

    /**
     * Registers the uploaded backup with the server. Any exception while building the request, not
     * only I/O, becomes an error alert naming the exception class and message. An empty errMessage
     * means the request was queued, and its reply is handled under postBackupInfo.
     */
    private void postBackupInfo(String uniqueName, String xmlLocalFilePath)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "postBackupInfo->" + uniqueName);

        String errMessage = "";


        try {
            NetworkRequest request = WebServiceManager.postBackupInfo(uniqueName, xmlLocalFilePath, requestHandler);
            WebServiceManager.addServerRequest(requestsMap, "postBackupInfo", request);



        } catch (UnsupportedEncodingException e) {
            errMessage = e.getClass().toString() + "\n" + e.getMessage();
        } catch (IOException e) {
            errMessage = e.getClass().toString() + "\n" + e.getMessage();
        } catch (NullPointerException ex) {
            errMessage = ex.getClass().toString() + "\n" + ex.getMessage();
        } catch (Exception e) {
            errMessage = e.getClass().toString() + "\n" + e.getMessage();
        }

        if (errMessage.length() > 0) {
            processPostBackupInfoError(errMessage);
        }
    }

    /**
     * All backup-step failures use the generic error title with a message from the caller.
     */
    private void processPostBackupInfoError(String errMessage)
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processPostBackupInfoError->" + errMessage);

        // HAndle error
        String title = CommonUtils.getCommonContext().getString(R.string.error);
        sendCompanionErrorNotification(title, errMessage);
    }

    // Canccel methods
    public void addServerRequest(Map<String, NetworkRequest> map, String requestName, NetworkRequest request)
    {
        // put replaces any request already tracked under the same name without cancelling it.
        map.put(requestName, request);
    }

    /**
     * Calls cancel on the tracked request only when the name is present, the entry is non-null and
     * cancel is true; with cancel false nothing happens. The handler calls it with true after each
     * HTTP reply, and the cancel methods call it too.
     */
    public void removeServerRequest(Map<String, NetworkRequest> map, String requestName, boolean cancel)
    {
        if (map.containsKey(requestName)) {
            NetworkRequest request = map.get(requestName);
            if (request != null && cancel) {
                request.cancel(true);
                map.remove(request);
            }
        }
    }

    /**
     * Runs the cancelling removal for each tracked name; stop uses it to end every pending
     * request.
     */
    public void cancelAllServerRequests(Map<String, NetworkRequest> map)
    {
        for (String requestName : map.keySet()) {
            removeServerRequest(map, requestName, true);
        }
    }

    public void removeServerRequest(String requestName, boolean cancel)
    {
        removeServerRequest(requestsMap, requestName, cancel);
    }

    /**
     * Cancels the two request stages of a partner data download. An import that has already
     * started is not in requestsMap, so it is not affected.
     */
    public void cancelDownloadCompanionData()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "cancelDownloadCompanionData->");


        removeServerRequest("getLatestCompanionDataItem", true);
        removeServerRequest("downloadURL", true);
    }

    /**
     * Cancels both stages of a one-time backup: the S3 upload, then the request that registers
     * that upload with the server.
     */
    public void cancelBackupCompanionData()
    {
        DisplayLogger.instance().debugLog(true, "***** Partner Engine", "cancelBackupCompanionData->");

        // Cancel uploader
        if (companionBackupUploader != null) {
            companionBackupUploader.cancel(true);
            companionBackupUploader = null;
        }


        removeServerRequest("postBackupInfo", true);
    }
}
