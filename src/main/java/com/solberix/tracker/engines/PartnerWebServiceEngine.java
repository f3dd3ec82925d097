/*
 * Runs the partner data-sharing feature as one shared engine. It starts network requests through
 * PartnerWebServiceManager and WebServiceManager, keeps them in a map keyed by request name, and
 * gets their results back on one static Handler. That Handler routes each result by message type
 * and request name to processCorrectResponse, processCompanionUploadResult or
 * processErrorResponse. The app mode (0 standard, 1 sharing data, 2 companion) and the profile's
 * companion status decide which chain runs: sharing writes an XML file, uploads it to S3 and posts
 * the item; companion backs up local data once, then fetches, downloads and imports the newest
 * companion XML. Logout, deletion and disabled-account paths may restore that backup first,
 * steered by boolean flags the import result reads, and results reach the UI as local broadcasts.
 */
package com.solberix.tracker.engines;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.partner.CompanionInfo;
import com.solberix.tracker.partner.PartnerWebServiceManager;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3BackupUploader;
import com.solberix.tracker.utils.WebServiceManager;
import com.solberix.tracker.utils.XmlGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerWebServiceEngine
{
    /**
     * Created lazily by getInstance and cleared by destroy; all engine state below lives on this
     * one object.
     */
    private static PartnerWebServiceEngine instance;
    /**
     * Name from the newest getLatestCompanionDataItem response; it is stored as the latest
     * companion data name once the downloaded XML has imported successfully outside a restore.
     */
    private String newCompanionDataName;
    /**
     * Static, so it outlives any engine object; it reaches the engine through getInstance() per
     * message, so a result arriving after destroy goes to a freshly created engine.
     */
    private static final RequestHandler requestHandler = new RequestHandler();
    /**
     * In-flight requests keyed by the same names the handler later reports as request_name;
     * putting a second request under a name replaces the earlier entry, so only the newest one can
     * be cancelled by that name.
     */
    private Map<String, NetworkRequest> requestsMap = new HashMap<>();
    /**
     * Null on a new engine until start or cleanupFlags sets it; uploads and downloads proceed only
     * while it equals PT_PARTNER_SERVICE_NO_UPDATE.
     */
    private PartnerAPIServiceStatus serviceStatus;
    /**
     * Copy of the server's datashare_service_description fields, filled when the server reports a
     * newer service version, read by getServiceDescription and emptied by cleanupFlags.
     */
    private Map<String, String> serviceStatusDescription = new HashMap<>();
    /**
     * Unread partner message count; start loads it from the app's saved value, stop writes it
     * back, and cleanupFlags zeroes it.
     */
    private int badgeNumber;
    /**
     * Set by logout, delete and disable paths that find companion data but no server backup to
     * restore; processLogoutStatus wipes the app through cleanupApp when it is set and then clears
     * it.
     */
    private boolean cleanupDB;
    /**
     * Keeps checkServiceUpdate to one version request per session; stop and cleanupFlags reset it.
     */
    private boolean hasCheckedService;
    /**
     * Set once a server time arrives for a sharing upload, so a second 408 or 403 upload failure
     * reports a date/time error instead of fetching the time again.
     */
    private boolean hasRequestedServerTime;
    /**
     * Same guard as hasRequestedServerTime, for the one-time backup upload.
     */
    private boolean hasRequestedBackupForCompanionServerTime;
    /**
     * Set by restoreBackupForCompanion; when an import finishes it tells processCorrectResponse
     * that the XML was a restored backup rather than new companion data.
     */
    private boolean restoreBackupForCompanionInProgress;
    /**
     * Set by deleteCompanion; after a restore import succeeds it makes the engine delete the
     * account instead of logging out.
     */
    private boolean deletingAccount;
    /**
     * Set when a disabled account still has a server backup; after a restore import succeeds it
     * makes the engine send the restore-success alert instead of logging out.
     */
    private boolean disabledAccountWithBackup;

    /**
     * Passed to most debugLog calls; calls that pass a literal true or false are unaffected by it.
     */
    private boolean showLogs = false;

    /**
     * S3 uploader for the one-time backup; kept so stop and cancelBackupCompanionData can cancel
     * it, and set to null when its result arrives.
     */
    private S3BackupUploader companionBackupUploader;

    //alert types
    public static final String COMPANION_ALERT_NON_ENGLISH_LOGIN_ERROR_NOTIFICATION = "PTNonEnglishCompanionLoginErrorNotification";
    /**
     * Action shared by all alert broadcasts; the "alert_name" extra carries one of the
     * COMPANION_ALERT constants to say which alert it is.
     */
    public static final String COMPANION_ALERT_NOTIFICATION = "PTCompanionAlertNotification";
    /**
     * Sent with "error_title" and "error_message" extras by sendCompanionErrorNotification.
     */
    public static final String COMPANION_ALERT_ERROR = "PTPartnerErrorNotification";
    /**
     * Used for both backup and restore success; the "is_backup" extra tells them apart.
     */
    public static final String COMPANION_ALERT_ONE_TIME_BACKUP_RESTORE_SUCCESSFUL = "PTPartnerOneTimeBackupRestoreCompanionDataSuccessful";
    /**
     * Sent with an "alert_type" extra of disabled_with_backup, disabled_without_backup or
     * already_deleted.
     */
    public static final String COMPANION_ALERT_DISABLED_ACCOUNT = "PTCompanionDisabledAccountNotification";

    //notifications
    public static final String PARTNER_NOTIFICATION_SERVICE_UPDATE = "PTPartnerServiceUpdateNotification";
    /**
     * Broadcast when the badge count changes and when the accept flow has started its download, so
     * views can stop a refresh spinner.
     */
    public static final String BADGE_UPDATE_NOTIFICATION = "PTPartnerBadgeUpdateNotification";
    public static final String COMPANION_LOGGED_OUT = "PTCompanionLoggedOut";
    /**
     * Carries a "has_data" extra: true after an import succeeded, false when the server item
     * matches the one already held.
     */
    public static final String COMPANION_DB_UPDATED_NOTIFICATION = "PTPartnerDBUpdatedNotification";
    public static final String COMPANION_GETTING_DATA_NOTIFICATION = "PTPartnerGettingDataNotification";
    public static final String COMPANION_NOTIFICATION_PENDING = "PTCompanionPendingNotification";

    //status for download
    private static final String DOWNLOADING_100 = "Error getting latest companion data item";
    /**
     * Each code text below is appended to a localized message in processErrorResponse so the alert
     * says which step failed.
     */
    private static final String DOWNLOADING_200 = "Error downloading companion data";
    private static final String DOWNLOADING_300 = "Error converting XML to DB";

    //status for upload
    private static final String SHARING_100 = "Error generating XML data for uploading";
    /**
     * The SHARING codes cover the sharing chain in order: XML generation, S3 upload, server time
     * retry, item creation.
     */
    private static final String SHARING_200 = "Error uploading companion data to S3";
    private static final String SHARING_300 = "Error, your date/time is incorrect";
    private static final String SHARING_400 = "Error creating companion data item";

    //status for logout and delete
    private static final String LOGOUT_DELETE_100 = "Error getting getting backup url";
    /**
     * The LOGOUT_DELETE texts are used as the whole alert message for restore steps, or appended
     * for device and account errors.
     */
    private static final String LOGOUT_DELETE_200 = "Error downloading backup data";
    private static final String LOGOUT_DELETE_300 = "Error converting XML to DB";
    /**
     * Used when a deleteRemoteDevice request fails.
     */
    private static final String LOGOUT_DELETE_400 = "Error deregister token from device";
    /**
     * Used when a request named "logout" fails.
     */
    private static final String LOGOUT_DELETE_500 = "Error logging out of device";
    private static final String LOGOUT_DELETE_600 = "Error deleting account";


    //service status
    public enum PartnerAPIServiceStatus
    {
        /**
         * Lets uploadCompanionData and getCompanionData make their calls.
         */
        PT_PARTNER_SERVICE_NO_UPDATE,
        /**
         * Set when the server version is higher than the device's; it blocks uploads and downloads
         * until cleared by start, cleanupFlags or a failed version check.
         */
        PT_PARTNER_SERVICE_UPDATE_NEEDED
    }

    //********LIFE CYCLE AND SETUP**********************************************
    //we make the engine a singleton
    public static PartnerWebServiceEngine getInstance()
    {
        // No locking is used; the handler and several methods go through this getter, so they
        // reach whichever engine is current.
        if (instance == null) {
            instance = new PartnerWebServiceEngine();
        }
        return instance;
    }


    /**
     * Protected, so outside code obtains the engine through getInstance.
     */
    protected PartnerWebServiceEngine()
    {

    }


    //we destroy all references to the singleton
    public void destroy()
    {
        // Clears the static reference and nothing else; stop is the method that cancels requests
        // and the uploader.
        instance = null;
    }


    //start service
    public void start()
    {
        //we check for english locale
        if(!CommonUtils.isLanguageEnglish())
        {
            // On a non-English locale the engine does nothing here, so serviceStatus keeps its
            // previous value, which is null on a new engine.
            return;
        }
        // Reset before any new check so a stale PT_PARTNER_SERVICE_UPDATE_NEEDED does not block
        // this session until the server answers.
        serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","start->");
        //we check if the user is in companion or data share mode and then
        //we check for service update
        if(ApplicationPeriodTrackerLite.getAppMode() == 2 ||
           ApplicationPeriodTrackerLite.getAppMode() == 1)
        {
            // Modes 2 and 1 are companion and data sharing; the standard mode 0 makes no version
            // request.
            checkServiceUpdate();
        }

        // Restores the unread count that stop saved when the engine was last paused.
        badgeNumber = ApplicationPeriodTrackerLite.getCompanionUnreadCount();
    }


    //pause or stop service
    public void stop()
    {
        // Same locale guard as start, so a non-English session neither cancels requests nor
        // uploads pending changes here.
        if(!CommonUtils.isLanguageEnglish())
        {
            return;
        }

        //we reset service check
        hasCheckedService = false;
        // The service check flag was reset just above, so the next start requests the version
        // again.
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","stop->");
        //we cancel all running requests
        cancelAllServerRequests(requestsMap);

        //we release uploader if any
        if(companionBackupUploader != null)
        {
            // The backup uploader is not in requestsMap, so it is cancelled here separately.
            companionBackupUploader.cancel(true);
            companionBackupUploader = null;
        }

        //we save companion uread badge
        ApplicationPeriodTrackerLite.setCompanionUnreadCount(badgeNumber);

        //if user is sharing data and it has changes then we upload
        if(ApplicationPeriodTrackerLite.getAppMode() == 1 &&
                ApplicationPeriodTrackerLite.getCompanionDataChangesDetectedForUpload())
        {
            //we upload companion data
            if(UserAccountEngine.userInfo != null) {
                DisplayLogger.instance().debugLog(showLogs, "**** Engine", "uploading companion data->");
                // Started after cancelAllServerRequests ran, so this upload is not cancelled by
                // the same stop; it proceeds when the service status is
                // PT_PARTNER_SERVICE_NO_UPDATE.
                getInstance().uploadCompanionData();
            }
        }
    }


    public PartnerAPIServiceStatus getServiceStatus()
    {
        return serviceStatus;
    }

    public String getServiceDescription(String key)
    {
        String retValue;
        // The "message" value may be a JSON object keyed by locale, and its "en" text is returned;
        // for example {"en":"Please update"} gives "Please update", while plain text fails to
        // parse and is returned as stored.
        if(key.equalsIgnoreCase("message"))
        {
            String messageWithLocale = serviceStatusDescription.get(key);
            try
            {
                JSONObject jsonObject = new JSONObject(messageWithLocale);
                // optString returns an empty string when the object has no "en" entry.
                retValue = jsonObject.optString("en");
            }
            catch (JSONException e)
            {
                retValue = messageWithLocale;
            }

        }
        else
        {
            // Other keys are looked up directly and give null when the server sent no such field.
            retValue = serviceStatusDescription.get(key);
        }
        return retValue;
    }


    //***********SERVICE GATEWAY*******************************************
    public void checkServiceUpdate()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","checkServiceUpdate->hasCheckedService="+hasCheckedService);
        //we check only if we haven't already checked
        if(!hasCheckedService) {
            // The answer comes back on requestHandler under the name
            // checkPartnerLatestServiceVersion, which processCorrectResponse and
            // processErrorResponse switch on.
            NetworkRequest request = PartnerWebServiceManager.checkPartnerLatestServiceVersion(requestHandler);

            addServerRequest(requestsMap, "checkPartnerLatestServiceVersion", request);
            // Set when the request is sent rather than when it answers, so repeated calls during
            // the request do not send duplicates.
            hasCheckedService = true;
        }
    }

    public void hasDisabledSharing()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","hasDisabledSharing->");
        // Clears partner details, the shared data types and the companion status, drops to
        // standard mode 0, then resets all session flags; userInfo is dereferenced here without a
        // null check.
        CompanionInfo.getInstance().clearInfo();
        UserAccountEngine.userInfo.setCompanionDataTypesShared("");
        UserAccountEngine.userInfo.setCompanionStatus(0);
        ApplicationPeriodTrackerLite.setAppMode(0);
        cleanupFlags();
    }

    public void hasInvitedPartner(String parameters, String dataTypes)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","hasInvitedPartner->");
        // Stores the invitation parameters and switches to data sharing mode 1; the shared data
        // types set below are what generateXMLForUpload puts into each upload.
        CompanionInfo.getInstance().setParameters(parameters);
        ApplicationPeriodTrackerLite.setAppMode(1);
        if(UserAccountEngine.userInfo!=null)
        {
            UserAccountEngine.userInfo.setCompanionDataTypesShared(dataTypes);
        }
        //we register the device to the server
        UserAccountEngine.registerDeviceToServer();
    }

    public void hasAcceptedInvitationFromPartner(String response) throws JSONException
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","hasAcceptedInvitationFromPartner->");
        // The companion status is read with optInt, so a missing field gives 0; getCompanionData
        // downloads only while that status is 2, even though mode 2 is set below.
        JSONObject jObj = new JSONObject(response);
        UserAccountEngine.userInfo.setCompanionStatus(jObj.optInt("companion_status"));
        ApplicationPeriodTrackerLite.setAppMode(2);
        //we register the device to the server
        UserAccountEngine.registerDeviceToServer();
        //we do all tasks unique to accepted invitation
        processStepsForAccept();
    }

    //does all the following steps for accepted invitation
    // a) we send getting companion data status
    // b) we check if the companion user has backed up data before
    // c) we begin download of companion data
    private void processStepsForAccept()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","processStepsForAccept->");
        // The unread count comes from the profile and, unlike updateBadgeNumber, is not broadcast
        // by this setter.
        setBadgeNumber(UserAccountEngine.userInfo.getCompanionMessagesUnreadCount());

        //we send getting data update signal
        sendGettingCompanionDataStatus();

        //trigger download of companion data
        //we check if the companion has backed up previously, if not we
        //back it up first and then get companion data
        if(!ApplicationPeriodTrackerLite.hasBackedUpCompanionData())
        {
            //we check to make sure database is not already empty
            if(!ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty())
            {
                //but only if db is not empty
                performOneTimeBackupForCompanionData(null);
            }
            else
            {
                //we set indicator to backed up for companion
                ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(true);
                // An empty database has nothing to protect, so it is marked backed up and the
                // download starts at once; with data present the backup runs first and its
                // postBackupInfo success starts the download.
                getCompanionData();

                //we send update to fragments to stop refresh spinner
                sendBadgeNotification();
            }
        }
        else
        {
            //companion has already backed up companion data
            //so we get companion data
            getCompanionData();
            //we send update to fragments to stop refresh spinner
            sendBadgeNotification();
        }
    }

    /**
     * Declining is handled as a plain account logout through UserAccountEngine.
     */
    public void hasDeclinedInvitationFromPartner()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","hasDeclinedInvitationFromPartner->");
        UserAccountEngine.logoutFromAccount();
    }

    public void updateBadgeNumber()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","updateBadgeNumber->");
        // Adds one unread message and broadcasts the new count; for example 3 becomes 4 and views
        // re-read it through getBadgeNumber.
        badgeNumber = badgeNumber+1;
        sendBadgeNotification();
    }

    public void clearBadgeNumber()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","clearBadgeNumber->");
        // Zeroes the count and broadcasts it, unlike setBadgeNumber, which stores silently.
        badgeNumber = 0;
        sendBadgeNotification();
    }

    public void setBadgeNumber(int badge)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","setBAdgeNumber->");
        // Stores without broadcasting; callers that need the UI refreshed send the badge
        // notification themselves.
        badgeNumber = badge;
    }

    public int getBadgeNumber()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","getBadgeNumber->");
        return badgeNumber;
    }

    public void logoutCompanion()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","logoutCompanion->");
        // Four outcomes: no profile sets cleanupDB and logs out; companion data with a server
        // backup restores it first and the import result then logs out; companion data without a
        // backup sets cleanupDB and logs out; no companion data yet logs out and keeps the local
        // database.
        if(UserAccountEngine.userInfo == null)
        {
            //we donot have userfile but we attempt to cleanup db nonetheless
            cleanupDB = true;
            // cleanupDB is consumed later by processLogoutStatus, which wipes app data when the
            // logged-out status is processed.
            UserAccountEngine.logoutFromAccount();
        }
        else
        {
            //we restore backup only if we have received data from the data stream
            if (ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0)
            {
                //we check if user has backup on server for existing companion data
                if (UserAccountEngine.userInfo.getBackupsCount() > 0)
                {
                    //we process this restore from the server
                    restoreBackupForCompanion();
                }
                else
                {
                    //we do not have backup of the companion data
                    //hence we logout
                    cleanupDB = true;
                    //we cleanup dB, deregister device and logout
                    UserAccountEngine.deregisterDeviceAndLogout();
                }
            }
            else
            {
                //we did not have anydata from the data stream
                //so we can logout and cleanup device
                UserAccountEngine.deregisterDeviceAndLogout();
            }
        }
    }

    public void deleteAccount()
    {
        // Registered as "deleteAccount": success goes to UserAccountEngine.processLogoutResponse,
        // failure to the LOGOUT_DELETE_600 alert.
        NetworkRequest request = UserAccountEngine.deleteAccount(requestHandler);
        getInstance().addServerRequest(requestsMap, "deleteAccount", request);
    }

    public void deleteCompanion()
    {
        // Same decision tree as logoutCompanion, ending in deleteAccount instead of logout;
        // deletingAccount is set first so that, when a restore runs, its import result calls
        // deleteAccount after restoring.
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","deleteCompanion->");
        //companion deletion consists of the follwing steps
        // 1. we check if user has backup on server
        // 2. we restore data at user based on backup if present
        // 3. delete account
        deletingAccount = true;
        //we restore backup only if we have received data from the data stream
        if (ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0)
        {
            //we check if user has backup on server for existing companion data
            if ((UserAccountEngine.userInfo != null) && (UserAccountEngine.userInfo.getBackupsCount() > 0))
            {
                //we process this restore from the server
                restoreBackupForCompanion();
            }
            else
            {
                //we do not have backup of the companion data
                //hence we cleanup db
                cleanupDB = true;
                //we cleanup dB and delete account
                deleteAccount();
            }
        }
        else
        {
            //we do not have any new companion data stream
            //so we can delete account directly
            deleteAccount();
        }

    }

    public void disableCompanionAccount(boolean companionFound)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","disableAcompanionAccount->");
        // This method only sets flags and broadcasts the alert type; no restore is started here,
        // and disabledAccountWithBackup takes effect when a restore import later succeeds.
        if(companionFound)
        {
            //check if we have any existing companion data
            if(ApplicationPeriodTrackerLite.getLatestCompanionDataName().length()>0 /* existing companion data exists*/)
            {
                //we have existing companion data
                if ((UserAccountEngine.userInfo != null) && (UserAccountEngine.userInfo.getBackupsCount() > 0))
                {
                    // The backup lets the companion's own data be brought back instead of being
                    // lost.
                    sendBroadcastDisabledAccount("disabled_with_backup");
                    disabledAccountWithBackup = true;
                }
                else
                {
                    //we do not have a backup on server
                    //we delete companion data and cleanup db
                    cleanupDB = true;
                    // Without a backup, local companion data is wiped on the next logout status
                    // through cleanupDB.
                    sendBroadcastDisabledAccount("disabled_without_backup");
                }
            }
            else
            {
                // No companion data was received, so nothing needs cleaning.
                sendBroadcastDisabledAccount("disabled_without_backup");
            }
        }
        else
        {
            // Account not found on the server: local companion data, if any, is marked for wiping
            // and the UI is told the account is already gone.
            if(ApplicationPeriodTrackerLite.getLatestCompanionDataName().length()>0 /* existing companion data exists*/)
            {
                cleanupDB = true;
            }
            sendBroadcastDisabledAccount("already_deleted");
        }
    }


    public void processUserStateChange()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","processUserStateChange->");
        // Routes the account status: active runs the mode selection, logged out runs cleanup, and
        // invalid is handled only for an "Invalid Email" error in modes 1 or 2.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
        {
            processActiveStatus();
        }
        else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID)
        {
            if ((ApplicationPeriodTrackerLite.getAppMode() == 2 ||
                 ApplicationPeriodTrackerLite.getAppMode() == 1) &&
                    UserAccountEngine.loginError.contains("Invalid Email"))
            {
                // Passing false treats the partner account as deleted, giving the already_deleted
                // alert.
                disableCompanionAccount(false);
            }
        }
        else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT)
        {
            processLogoutStatus();
        }
    }

    private void processActiveStatus()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","processActiveStatus->");
        // With no profile loaded, an active status changes nothing.
        UserProfile userProfile = UserAccountEngine.userInfo;
        if(userProfile != null) {
            // Checks run in order: disabled first, then companion status 2 (companion), 1
            // (pending), and anything else picks data sharing or standard by whether a partner
            // email is stored.
            if (userProfile.isCompanionDisabled())
            {
                disableCompanionAccount(true);
            }
            else if (userProfile.getCompanionStatus() == 2)
            {
                //companion status is 2 and hence we login as companion
                if (CommonUtils.isLanguageEnglish())
                {
                    //we login as companion since language locale is english
                    //we check service status and then proceed to make server calls
                    checkServiceUpdate();
                    // The version check is asynchronous, so getCompanionData inside
                    // processStepsForAccept tests whatever serviceStatus holds now, not this
                    // check's answer.
                    ApplicationPeriodTrackerLite.setAppMode(2);
                    // Logged with a literal true, so this line appears whatever showLogs holds.
                    DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processLogin-> COMPANION_APP_MODE");
                    //we save partner name and email to preferences
                    CompanionInfo.getInstance().savePartnerNameEmailToPreferences();
                    //we process steps for accept
                    processStepsForAccept();
                }
                else
                {
                    // A companion on a non-English locale keeps its current mode; the broadcast
                    // lets the UI report the locale error.
                    DisplayLogger.instance().debugLog(showLogs, "**** PartnerWebServiceEngine", "non english logout and broadcast login error");
                    //we send a notification to change locale
                    sendBroadcastForCompanionLoginWithNonEnglishLocale();
                }
            }
            else if (userProfile.getCompanionStatus() == 1)
            {
                //if the companion status is 1 then the view should present pending data
                if (CommonUtils.isLanguageEnglish())
                {
                    // Partner name and email are saved so the pending screen can show who invited
                    // the user.
                    CompanionInfo.getInstance().savePartnerNameEmailToPreferences();
                    //we send a notification of status pending
                    sendBroadcastForCompanionPendingStatus();
                }
                else
                {
                    sendBroadcastForCompanionLoginWithNonEnglishLocale();
                }
            }
            else 
            {
                //we login as data sharing if the companion mail is present, else as standard user
                boolean isCompanionEmailPresent;
                String companionEmail = CompanionInfo.getInstance().getEmail();
                // A stored partner email is what marks this user as the sharing side.
                isCompanionEmailPresent = companionEmail.length()>0;

                if (isCompanionEmailPresent)
                {
                    //we login as data sharing since we have the partner email
                    //we check service status and then proceed to make server calls even
                    //if the locale is not english
                    checkServiceUpdate();
                    // Data sharing runs on any locale, unlike companion mode above.
                    ApplicationPeriodTrackerLite.setAppMode(1);
                    DisplayLogger.instance().debugLog(true, "***** Partner Engine", "processLogin-> DATA_SHARE_APP_MODE");
                    //we set the badge number to the remote device unread messages
                    setBadgeNumber(userProfile.getCompanionMessagesUnreadCount());
                    //if companion data changes detected for upload then we upload
                    if (ApplicationPeriodTrackerLite.getCompanionDataChangesDetectedForUpload())
                    {
                        //we upload companion data
                        getInstance().uploadCompanionData();
                    }
                    //in the case of manual login we set indicator for detected changes to upload
                    if(UserAccountEngine.getIsManualLogin())
                    {
                        // The pending-upload check runs before this, so a manual login sets the
                        // flag for a later upload, such as the one in stop, rather than for this
                        // one.
                        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
                        UserAccountEngine.setIsManualLogin(false);
                    }
                }
                else
                {
                    //we login as standard user
                    DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine", "processLogin-> STANDARD_APP_MODE");

                    //we issue deregister device only if previous app mode was companion or data share
                    if(ApplicationPeriodTrackerLite.getAppMode() != 0)
                    {
                        // Deregistering applies only when leaving mode 1 or 2, not when a standard
                        // user logs in again.
                        UserAccountEngine.deregisterDeviceFromServer();
                    }
                    ApplicationPeriodTrackerLite.setAppMode(0);
                }
            }
        }
    }

    private void processLogoutStatus()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","processLogoutStatus->");
        // Tested before the mode is reset to 0 below, so the companion logged-out broadcast is
        // sent only when leaving companion mode.
        if(ApplicationPeriodTrackerLite.getAppMode() == 2)
        {
            sendLoggedOutPartnerBroadcast();
        }
        ApplicationPeriodTrackerLite.setAppMode(0);

        if(cleanupDB) {
            // Wipes the app when a path found companion data without a backup, then clears the
            // flag so a later logout does not wipe again.
            ApplicationPeriodTrackerLite.cleanupApp();
            cleanupDB = false;
        }
        cleanupFlags();
    }

    private void cleanupFlags()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","cleanupFlags->");
        // Resets session state: clearing the latest companion data name makes the next download
        // run even if the item matches the old one, and clearing the backed-up flag makes the next
        // accept back up again.
        hasCheckedService = false;
        badgeNumber = 0;
        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(false);

        //we set the service status to nochange and alert title and message to empty
        serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;
        serviceStatusDescription.clear();
        ApplicationPeriodTrackerLite.setLatestCompanionDataName("");
        ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(false);
        CompanionInfo.getInstance().clearPartnerNameEmailToPreferences();
    }

    //*******SHARING*****************************************************************
    public void uploadCompanionData()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","uploadCompanionData null->");
        // A null server time marks a first attempt; the retry after a 408 or 403 failure passes
        // the time fetched from the server.
        uploadCompanionData(null);
    }

    public void uploadCompanionData(final String currentServerTime)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","uploadCompanionData servertime->"+currentServerTime);
        //we upload only if there is no update required for the service
        if(getServiceStatus() == PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE)
        {
            // Fixed name in the app's files directory, rewritten on each upload and deleted by
            // postInfoCompanionData once S3 has the file.
            File file = new File(CommonUtils.getCommonContext().getFilesDir(), "companion.xml");
            String file_path = file.getAbsolutePath();

            boolean isGenerated = generateXMLForUpload(file_path);
            if(isGenerated)
            {
                // The returned request is not kept in requestsMap, so stop cannot cancel it;
                // processCompanionUploadResult treats any upload result other than
                // S3_BACKUP_UPLOADER as this sharing upload.
                PartnerWebServiceManager.uploadCompanionData(file_path, currentServerTime, requestHandler);
            }
            else
            {
                // XML generation failed, so the SHARING_100 alert is shown and the pending-upload
                // flag stays set for another try.
                this.processErrorResponse("generateXMLForUpload");
            }
        }
    }

    public void postInfoCompanionData(String filePathOnDevice, String fileName)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","postInfoCompanionData->"+filePathOnDevice);
        File companionDataFile = new File(filePathOnDevice);
        // The size is read before the file is deleted two lines below; the item request carries
        // the S3 name and this byte count.
        String fileSize = Long.toString(companionDataFile.length());

        NetworkRequest request = PartnerWebServiceManager.createCompanionDataItem(fileName, fileSize, requestHandler);
        addServerRequest(requestsMap, "createCompanionDataItem", request);
        // Deleted as soon as the request is created, whatever the server answers; if item creation
        // fails, the pending-upload flag stays set so the next stop uploads again.
        companionDataFile.delete();
    }

    //****MAIN LOGIC FOR XML TO S3 UPLOAD**********************************
    private boolean generateXMLForUpload(final String xml_file_path)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","generateXMLForUpload->"+xml_file_path);
        // Returns false when saveXMLFile throws IOException; other exceptions are not caught here.
        boolean fileSuccessfullySaved = false;
        try {
            String dataString = "";
            if(UserAccountEngine.userInfo != null)
            {
                // With no profile the shared data types stay an empty string.
                dataString = UserAccountEngine.userInfo.getCompanionDataTypesShared();
            }
            XmlGenerator generator = new XmlGenerator();
            generator.saveXMLFile(xml_file_path, true, dataString);
            fileSuccessfullySaved = true;
        }
        catch (IOException e)
        {
            fileSuccessfullySaved = false;
        }
        return fileSuccessfullySaved;
    }


    //**********SHARE LOGIC**************************************************************
    public void getCompanionData()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","getCompanionData->");
        //we proceed with calls only if we are in companion mode and
        //no update is required for service
        if((UserAccountEngine.userInfo.getCompanionStatus() == 2) &&
           (getServiceStatus() == PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE))
        {
            DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","getCompanionData->");
            // Proceeds only for companion status 2 with no service update pending; userInfo must
            // be non-null, as it is dereferenced without a check.
            NetworkRequest request = PartnerWebServiceManager.getLatestCompanionDataItem(requestHandler);
            addServerRequest(requestsMap, "getLatestCompanionDataItem", request);
        }
    }

    public void downloadCompanionData(String downloadUrl)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","downloadCompanionData->");
        // The URL comes from the latest item response; the XML body returns under "downloadURL"
        // and is imported in processCorrectResponse.
        NetworkRequest request = WebServiceManager.downloadURL(downloadUrl, requestHandler);
        addServerRequest(requestsMap, "downloadURL", request);
    }

    private void processCorrectResponse(String requestName, String requestBody)
    {
        // Dispatches on the request name, ignoring case; the name must match the key used when the
        // request was registered and the request_name the handler reports.
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","processCorrectResponse->"+requestName);
        // Logged with a literal false, so response bodies stay out of the log whatever showLogs
        // holds.
        DisplayLogger.instance().debugLog(false,"***** Partner Engine","processCorrectResponse->"+requestBody);

        if(requestName.equalsIgnoreCase("createCompanionDataItem"))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(requestBody);
                if(jsonObject != null)
                {
                    String fileName;
                    JSONObject companion_data_item = jsonObject.optJSONObject("companion_data_item");
                    fileName = companion_data_item.optString("name");
                    // The server has recorded the uploaded file, so the pending-upload flag is
                    // cleared and stop will not upload again.
                    ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(false);
                }
                else
                {
                    processErrorResponse(requestName);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                processErrorResponse(requestName);
            }
        }
        else if(requestName.equalsIgnoreCase("getLatestCompanionDataItem"))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(requestBody);
                if(jsonObject != null)
                {
                    // Stored name of the last imported item, emptied by cleanupFlags on logout.
                    String latestName = ApplicationPeriodTrackerLite.getLatestCompanionDataName();
                    newCompanionDataName = jsonObject.optString("name");
                    DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","processCorrectResponse->latestName="+latestName);
                    DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","processCorrectResponse->newCompanionDataName="+newCompanionDataName);
                    //we proceed only if the new companion data name is not equal to the
                    //companion data name that we currently have

                    if(!latestName.equalsIgnoreCase(newCompanionDataName))
                    {
                        // Download happens only for a new name; for example stored "data_2"
                        // against server "data_3" downloads, while "data_3" against "DATA_3"
                        // counts as equal because case is ignored.
                        String downloadUrl = jsonObject.optString("url");
                        downloadCompanionData(downloadUrl);
                    }
                    else
                    {
                        // Nothing new, so has_data false lets the UI stop waiting without
                        // reloading.
                        sendCompanionDataUpdateNotification(false);
                    }
                }
                else
                {
                    processErrorResponse(requestName);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                processErrorResponse(requestName);
            }
        }
        else if(requestName.equalsIgnoreCase("downloadURL"))
        {
            /*
             ****ADD PILLS CODE BLOCK
             *  we add new pills code block to process (any sent) pills and create
             *  a corresponding pillforrestore element
             */
            requestBody = Pill.addPillsRestoreWithCData(requestBody);

            // The XML is parsed from memory; xmlToDatabase reports back through requestHandler as
            // IMPORT_XML_DATABASE, which the handler turns into "importXMLToDB".
            BufferedReader reader = new BufferedReader(new StringReader(requestBody));
            //we trigger saving to db
            ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(reader, requestHandler);
        }
        else if(requestName.equalsIgnoreCase("importXMLToDB"))
        {
            // Boolean.valueOf gives true only for "true" in any case; any other text, such as
            // "false" or an error string, counts as a failed import.
            boolean successfulSave = Boolean.valueOf(requestBody);
            if(successfulSave)
            {
                // Separates a restored backup in a logout, delete or disable flow from an ordinary
                // sync of new companion data.
                if(restoreBackupForCompanionInProgress) {
                    // Cleared before the follow-up runs so the restore branch cannot run twice for
                    // one restore.
                    restoreBackupForCompanionInProgress = false;
                    //we notify that the database has been updated
                    DataChangeManager.databaseHasUpdated();
                    //we can send database updated here for the user if he/she is in the context of a logout
                    //or in the context of a deleted  account even
                    sendCompanionDataUpdateNotification(true);
                    // Follow-ups in priority order: a pending deletion deletes the account, a
                    // disabled account with backup gets the restore alert, and otherwise the
                    // device is deregistered and logged out.
                    if (deletingAccount)
                    {
                        deletingAccount = false;
                        //now we issue deletion of account
                        deleteAccount();
                    }
                    else if(disabledAccountWithBackup)
                    {
                        disabledAccountWithBackup = false;
                        sendRestoreCompanionDataNotification();
                    }
                    else
                    {
                        //we issue logout
                        UserAccountEngine.deregisterDeviceAndLogout();
                    }
                }
                else {
                    // Normal sync: the widget is refreshed and views told data changed before the
                    // new name is stored, so a failed import leaves the old name and the item is
                    // downloaded again next time.
                    ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());
                    //we do everything in the context of a companion syncing up new data
                    sendCompanionDataUpdateNotification(true);
                    //we set latest companion data name since we have downloaded companion data
                    ApplicationPeriodTrackerLite.setLatestCompanionDataName(newCompanionDataName);
                }
            }
            else
            {
                // Restore and delete flags are cleared so a later import is handled as a normal
                // sync before the import alert is sent.
                restoreBackupForCompanionInProgress = false;
                deletingAccount = false;
                processErrorResponse("importXMLToDB");
            }
        }
        else if(requestName.equalsIgnoreCase("getS3ServerTime"))
        {
            // Set before retrying, so a second 408 or 403 on the sharing upload ends in the
            // SHARING_300 alert instead of another time request.
            hasRequestedServerTime = true;
            String currentServerTime = requestBody;
            if(currentServerTime != null) {
                //we perform upload with server time
                uploadCompanionData(currentServerTime);
            }
            else
            {
                processErrorResponse("getS3ServerTime");
            }
        }
        else if(requestName.equalsIgnoreCase("getS3ServerTimeBackupForCompanionData"))
        {
            // Same one-retry rule for the one-time backup upload.
            hasRequestedBackupForCompanionServerTime = true;
            String currentServerTime = requestBody;
            if(currentServerTime != null) {
                //we perform backup of companion data with server time
                performOneTimeBackupForCompanionData(currentServerTime);
            }
            else
            {
                processErrorResponse("getS3ServerTimeBackupForCompanionData");
            }
        }
        else if(requestName.equalsIgnoreCase("checkPartnerLatestServiceVersion"))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(requestBody);
                if(jsonObject != null)
                {
                    int serviceVersionIntegerFromServer;
                    int serviceVersionIntegerOnDevice;
                    // Only the "version" field decides; for example device version 3 and server
                    // version 4 give an update needed, while equal or lower versions leave the
                    // status set by start.
                    JSONObject serviceDescriptionJSON = jsonObject.optJSONObject("datashare_service_description");

                    //we simply check the version from the server
                    serviceVersionIntegerFromServer = serviceDescriptionJSON.optInt("version");
                    //we get service version on the device
                    serviceVersionIntegerOnDevice =  ApplicationPeriodTrackerLite.getPTDataShareServiceVersion();
                    if(serviceVersionIntegerOnDevice < serviceVersionIntegerFromServer)
                    {
                        // The description fields are copied for getServiceDescription before views
                        // are told an update is needed.
                        serviceStatusDescription.putAll(CommonUtils.getMapOfJSonInStringKeys(jsonObject.optJSONObject("datashare_service_description")));
                        //the server has a newer service version than the device
                        serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_UPDATE_NEEDED;
                        // Views read getServiceStatus and getServiceDescription after this
                        // broadcast; uploads and downloads now stop at their status checks.
                        sendCompanionServiceUpdate();
                    }
                }
                else
                {
                    processErrorResponse(requestName);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                processErrorResponse(requestName);
            }
        }
        else if(requestName.equalsIgnoreCase("postBackupInfo"))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(requestBody);
                if(jsonObject != null) {
                    // Reads response.item.backup from the nested reply to confirm the server
                    // recorded the backup.
                    JSONObject responseJSON = jsonObject.optJSONObject("response");
                    JSONObject itemJSON = responseJSON.optJSONObject("item");
                    JSONObject backupJSON = itemJSON.optJSONObject("backup");
                    String createdAtDateTimeInUTC = backupJSON.optString("created_at");

                    // Success alert, backed-up flag and a backups count of 1, so later logout or
                    // delete flows choose the restore path; then getCompanionData resumes the
                    // accept flow.
                    sendBackupCompanionDataNotification();
                    //we mark companion data as backed up
                    ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(true);
                    //we update user object that we have a backup for existing companion data
                    if (UserAccountEngine.userInfo != null) {
                        UserAccountEngine.userInfo.setBackupsCount(1);
                    }
                    //we process call to get companion data
                    //note: we need to both backup and get companion data when accept invitation
                    // is the context
                    getCompanionData();
                }
            }
            catch (JSONException ex)
            {
                // A malformed reply is shown as an error alert with the exception class and
                // message; no download follows.
                String errorString = ex.getClass().toString() + "\n"+ex.getMessage();
                processPostBackupInfoError(errorString);
            }
        }
        else if(requestName.equalsIgnoreCase("getBackupUrlForCompanion"))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(requestBody);
                // A body without a response object, or malformed JSON, is reported as a failed
                // backup url lookup.
                if(jsonObject != null && jsonObject.has("response")) {
                    // The backup file is fetched from the returned URL and comes back under
                    // getBackupDataForCompanionWithUrl.
                    JSONObject response = jsonObject.optJSONObject("response");
                    String backupUrl = response.optString("url");
                    if(backupUrl != null) {
                        // Registered under getBackupDataForCompanionWithUrl through
                        // WebServiceManager rather than this class's addServerRequest.
                        NetworkRequest request = PartnerWebServiceManager.getBackupDataForCompanionWithUrl(backupUrl, getInstance().requestHandler);
                        WebServiceManager.addServerRequest(requestsMap, "getBackupDataForCompanionWithUrl", request);
                    }
                    else
                    {
                        processErrorResponse(requestName);
                    }
                }
                else
                {
                    processErrorResponse(requestName);
                }
            }
            catch (JSONException e)
            {
                //malformed response is reported as a failed lookup
                processErrorResponse(requestName);
            }
        }
        else if(requestName.equalsIgnoreCase("getBackupDataForCompanionWithUrl"))
        {

            /*
            ****ADD PILLS CODE BLOCK
            *  we add new pills code block to process (any sent) pills and create
            *  a corresponding pillforrestore element
            */
            requestBody = Pill.addPillsRestoreWithCData(requestBody);

            // Same import as a companion download; restoreBackupForCompanionInProgress is still
            // set, so the importXMLToDB result takes the restore branch.
            BufferedReader reader = new BufferedReader(new StringReader(requestBody));
            //we trigger saving to db
            ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(reader, requestHandler);
        }
        else if(requestName.equalsIgnoreCase("deleteAccount")){
            // Account deletion succeeded, so UserAccountEngine runs its logout processing.
            UserAccountEngine.processLogoutResponse();
        }
    }

    private void processCompanionUploadResult(Object responseObj, int connection_type)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","processCompanionUploadResult->"+connection_type);
        // The uploader's result map carries the local path under "fileName", the S3 object name
        // under "uniqueName", "true" or another value under "s3_result", and an optional
        // "errorMessage".
        Map<String, String> resultsMap = (Map<String, String>) responseObj;
        String filePath = resultsMap.get("fileName");
        String s3FileName = resultsMap.get("uniqueName");
        String s3Result = resultsMap.get("s3_result");


        UserProfile userInfo = UserAccountEngine.userInfo;


        // S3_BACKUP_UPLOADER marks the one-time backup; any other type is treated as the sharing
        // upload.
        if (connection_type == GeneralHttpClient.S3_BACKUP_UPLOADER)
        {
            // The backup upload has finished, so there is nothing left for stop to cancel.
            companionBackupUploader = null;
            if(s3Result.equals("true") && (userInfo != null))
            {
                // The server is told about the new backup; its postBackupInfo reply marks the data
                // backed up and continues to the download.
                getInstance().postBackupInfo(s3FileName, filePath);
            }
            else
            {
                String errorTxt = resultsMap.get("errorMessage");
                // A 408 or 403 is retried once with server time; for example a first 403 requests
                // the time, the reply retries the backup, and a second 403 finds the flag set and
                // shows the date/time backup error.
                if (errorTxt != null && (errorTxt.contains("408 Error")  ||
                    errorTxt.contains("403 Error")))
                {
                    if(getInstance().hasRequestedBackupForCompanionServerTime)
                    {
                        processErrorResponse("getS3ServerTimeBackupForCompanionData");
                    }
                    else
                    {
                        //now we get server time and try to backup
                        NetworkRequest request = WebServiceManager.getS3ServerTime(requestHandler, "getS3ServerTimeBackupForCompanionData");
                        addServerRequest(requestsMap, "getS3ServerTimeBackupForCompanionData", request);
                    }
                }
                else
                {
                    // Other failures get the generic backup error alert.
                    processErrorResponse("backupForCompanionData");
                }
            }
        }
        else
        {
            if(s3Result.equals("true") && (userInfo != null))
            {
                // The sharing file reached S3, so its name and size are posted to create the
                // companion data item.
                getInstance().postInfoCompanionData(filePath, s3FileName);
            }
            else
            {
                String errorTxt = resultsMap.get("errorMessage");
                if(errorTxt != null && (errorTxt.contains("408 Error") ||
                                        errorTxt.contains("403 Error")))
                {
                    // Same one-retry rule for the sharing upload, ending in the SHARING_300 alert
                    // on a second 408 or 403.
                    if(getInstance().hasRequestedServerTime)
                    {
                        processErrorResponse("getS3ServerTime");
                    }
                    else
                    {
                        //now we get server time and try to upload
                        NetworkRequest request = WebServiceManager.getS3ServerTime(requestHandler);
                        addServerRequest(requestsMap, "getS3ServerTime", request);
                    }
                }
                else
                {
                    // Other sharing failures show the SHARING_200 alert.
                    processErrorResponse("uploadCompanionData");
                }
            }
        }
    }


    private void processErrorResponse(String requestName)
    {
        // Turns a failed request name into an alert; names not listed below are ignored.
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","processErrorResponse->"+requestName);
        String alertTitle;
        String alertMessage;
        // Device registration failures are deliberately silent.
        if (requestName.equalsIgnoreCase("sendRemoteDevice"))
        {
            //registration errors of the device are not reported
        }
        else if (requestName.equalsIgnoreCase("deleteRemoteDevice"))
        {
            alertTitle = CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error)+"\n"+LOGOUT_DELETE_400;
            sendCompanionErrorNotification(alertTitle, alertMessage);
        }
        else if (requestName.equalsIgnoreCase("getLatestCompanionDataItem"))
        {
            alertTitle = CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = CommonUtils.getCommonContext().getString(R.string.companion_downloading_error)+"\n"+DOWNLOADING_100;
            sendCompanionErrorNotification(alertTitle, alertMessage);
        }
        else if (requestName.equalsIgnoreCase("downloadURL"))
        {
            alertTitle = CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = CommonUtils.getCommonContext().getString(R.string.companion_downloading_error)+"\n"+DOWNLOADING_200;
            sendCompanionErrorNotification(alertTitle, alertMessage);
        }
        else if (requestName.equalsIgnoreCase("importXMLToDB"))
        {
            // The in-progress flag picks restore wording with LOGOUT_DELETE_300 or download
            // wording with DOWNLOADING_300.
            if(restoreBackupForCompanionInProgress)
            {
                alertTitle = CommonUtils.getCommonContext().getString(R.string.button_restore)+CommonUtils.getCommonContext().getString(R.string.error);
                alertMessage = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error)+"\n"+LOGOUT_DELETE_300;
                sendCompanionErrorNotification(alertTitle, alertMessage);
            }
            else
            {
                alertTitle = CommonUtils.getCommonContext().getString(R.string.error);
                alertMessage = CommonUtils.getCommonContext().getString(R.string.companion_downloading_error)+":"+DOWNLOADING_300;
                sendCompanionErrorNotification(alertTitle, alertMessage);
            }
        }
        else if (requestName.equalsIgnoreCase("generateXMLForUpload"))
        {
            alertTitle = CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error)+"\n"+SHARING_100;
            sendCompanionErrorNotification(alertTitle, alertMessage);
        }
        else if (requestName.equalsIgnoreCase("uploadCompanionData"))
        {
            alertTitle = CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error)+"\n"+SHARING_200;
            sendCompanionErrorNotification(alertTitle, alertMessage);
        }
        else if (requestName.equalsIgnoreCase("getS3ServerTime"))
        {
            alertTitle = CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error)+"\n"+SHARING_300;
            sendCompanionErrorNotification(alertTitle, alertMessage);
        }
        else if (requestName.equalsIgnoreCase("createCompanionDataItem"))
        {
            alertTitle = CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = CommonUtils.getCommonContext().getString(R.string.companion_sharing_error)+"\n"+SHARING_400;
            sendCompanionErrorNotification(alertTitle, alertMessage);
        }
        else if (requestName.equalsIgnoreCase("getS3ServerTimeBackupForCompanionData"))
        {
            // The three backup failures share processPostBackupInfoError, differing only in the
            // localized message passed.
            processPostBackupInfoError(CommonUtils.getCommonContext().getString(R.string.backup_companion_data_date_time_error));
        }
        else if(requestName.equalsIgnoreCase("backupForCompanionData"))
        {
            processPostBackupInfoError(CommonUtils.getCommonContext().getString(R.string.backup_companion_data_error));
        }
        else if (requestName.equalsIgnoreCase("postBackupInfo"))
        {
            processPostBackupInfoError(CommonUtils.getCommonContext().getString(R.string.activity_backup_custom_dialog_there_was));
        }
        else if (requestName.equalsIgnoreCase("getBackupUrlForCompanion"))
        {
            // A failed backup URL lookup clears the backed-up flag and the restore and delete
            // flags, so the pending logout or deletion does not continue.
            alertTitle = CommonUtils.getCommonContext().getString(R.string.button_restore)+CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = LOGOUT_DELETE_100;
            sendCompanionErrorNotification(alertTitle, alertMessage);
            ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(false);
            restoreBackupForCompanionInProgress = false;
            deletingAccount = false;
        }
        else if (requestName.equalsIgnoreCase("getBackupDataForCompanionWithUrl"))
        {
            // Same cleanup when the backup file itself cannot be downloaded.
            alertTitle = CommonUtils.getCommonContext().getString(R.string.button_restore)+CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = LOGOUT_DELETE_200;
            sendCompanionErrorNotification(alertTitle, alertMessage);
            ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(false);
            restoreBackupForCompanionInProgress = false;
            deletingAccount = false;
        }
        else if (requestName.equalsIgnoreCase("logout"))
        {
            alertTitle = CommonUtils.getCommonContext().getString(R.string.logout_text)+CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = LOGOUT_DELETE_500;
            sendCompanionErrorNotification(alertTitle, alertMessage);
        }
        else if (requestName.equalsIgnoreCase("deleteAccount"))
        {
            //process error case for delete account
            alertTitle = CommonUtils.getCommonContext().getString(R.string.dialog_delete_account)+CommonUtils.getCommonContext().getString(R.string.error);
            alertMessage = LOGOUT_DELETE_600;
            sendCompanionErrorNotification(alertTitle, alertMessage);
        }
        else if (requestName.equalsIgnoreCase("checkPartnerLatestServiceVersion"))
        {
            // A failed version check counts as no update, so uploads and downloads keep running.
            serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;
        }
    }


    //***********NOTIFICATIONS***********************************************
    private void sendBadgeNotification()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendBadgeNotification->");
        // LocalBroadcastManager delivers these intents within this app's process.
        Intent intent = new Intent(BADGE_UPDATE_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendCompanionDataUpdateNotification(boolean dbUpdated)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendCompanionDatUpdateNotification->");
        Intent intent = new Intent(COMPANION_DB_UPDATED_NOTIFICATION);
        // True after an import succeeded, false when the server item matched the one already held.
        intent.putExtra("has_data", dbUpdated);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendCompanionErrorNotification(String title, String message)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendCompanionErrorNotification->"+title);
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendCompanionErrorNotification->"+message);
        // Error alerts share the COMPANION_ALERT_NOTIFICATION action; receivers tell them apart
        // through alert_name.
        Intent intent = new Intent(COMPANION_ALERT_NOTIFICATION);
        intent.putExtra("alert_name", COMPANION_ALERT_ERROR);
        intent.putExtra("error_title", title);
        intent.putExtra("error_message", message);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendBackupCompanionDataNotification()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendBackupCompanionDataNotification->");
        Intent intent = new Intent(COMPANION_ALERT_NOTIFICATION);
        intent.putExtra("alert_name", COMPANION_ALERT_ONE_TIME_BACKUP_RESTORE_SUCCESSFUL);
        // True marks backup success; the restore sender uses the same alert with false.
        intent.putExtra("is_backup", true);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendRestoreCompanionDataNotification()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendRestoreCompanionDataNotification->");
        Intent intent = new Intent(COMPANION_ALERT_NOTIFICATION);
        intent.putExtra("alert_name", COMPANION_ALERT_ONE_TIME_BACKUP_RESTORE_SUCCESSFUL);
        //we specify this is not backup but restored backup
        intent.putExtra("is_backup", false);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendCompanionServiceUpdate()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendCompanionServiceUpdate->");
        Intent intent = new Intent(PARTNER_NOTIFICATION_SERVICE_UPDATE);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendBroadcastForCompanionLoginWithNonEnglishLocale()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendBroadcastForCompanionLoginWithNonEnglishLocale->");
        Intent intent = new Intent(COMPANION_ALERT_NON_ENGLISH_LOGIN_ERROR_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendBroadcastForCompanionPendingStatus()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendBroadcastForCompanionPendingStatus->");
        Intent intent = new Intent(COMPANION_NOTIFICATION_PENDING);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendBroadcastDisabledAccount(String alertType)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendBroadcastDisabledAccount->"+alertType);
        Intent intent = new Intent(COMPANION_ALERT_NOTIFICATION);
        // alert_type carries the case chosen by disableCompanionAccount.
        intent.putExtra("alert_name", COMPANION_ALERT_DISABLED_ACCOUNT);
        intent.putExtra("alert_type", alertType);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendLoggedOutPartnerBroadcast()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","sendLoggedOutPartnerBroadcast->");
        Intent intent = new Intent(COMPANION_LOGGED_OUT);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendGettingCompanionDataStatus()
    {
        DisplayLogger.instance().debugLog(showLogs,"**** Partner Engine","sendGettingCompanionDataStatus->");
        Intent intent = new Intent(COMPANION_GETTING_DATA_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }



    //**********************************************************************************
    //***** RESTORE BACKUP FOR COMAPNION
    //**********************************************************************************
    public void restoreBackupForCompanion()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","restoreBackupForCompanion->");
        // Set before the request so the eventual import result takes the restore branch; error
        // paths for the URL and download steps clear it.
        restoreBackupForCompanionInProgress = true;
        NetworkRequest request = PartnerWebServiceManager.getBackupUrlForCompanion(requestHandler);
        WebServiceManager.addServerRequest(requestsMap, "getBackupUrlForCompanion", request);
    }



    //********************************************************************************
    //BACKUP
    //********************************************************************************
    public void performOneTimeBackupForCompanionData(String currentServerTime)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","performOneTimeBackupForCompanionData->"+currentServerTime);
        // Fixed path under the app's data directory built from the package name; each backup
        // rewrites it.
        String tempBackupFileName = "/data/data/" + CommonUtils.getCommonContext().getPackageName() + "/temp_backup.xml";

        //we generate xmlfile
        boolean success = true;
        try
        {
            XmlGenerator generator = new XmlGenerator();
            generator.saveXMLFile(tempBackupFileName);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            success = false;
        }

        if(success)
        {
            //now we initiate backup to S3
            companionBackupUploader = PartnerWebServiceManager.backupCompanionExistingData(tempBackupFileName, currentServerTime, requestHandler);
        }
        else
        {
            // Without the XML file no upload starts, so the backed-up flag stays unset and the
            // accept flow stops without downloading.
            processPostBackupInfoError("Error generating XML file");
        }
    }

    private void postBackupInfo(String s3BackupName, String localBackupName)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","postBackupInfo->"+s3BackupName);
        // An empty text means the request was created; a non-empty one means
        // UnsupportedEncodingException occurred.
        String exceptionTxt = "";
        //now we post backup information to the server
        try {
            NetworkRequest request = WebServiceManager.postBackupInfo(s3BackupName, localBackupName, getInstance().requestHandler);
            WebServiceManager.addServerRequest(requestsMap, "postBackupInfo", request);
        } catch (UnsupportedEncodingException e) {
            StringBuilder errorString = new StringBuilder();
            errorString.append(e.getClass().toString()); // get exception name
            errorString.append("\n"); // newline
            errorString.append(e.getMessage()); // message
            // The alert text is the exception class on one line and its message on the next.
            exceptionTxt = errorString.toString();
        }

        //we report an error only if there is exception
        if (exceptionTxt.length() > 0)
        {
            processPostBackupInfoError(exceptionTxt);
        }
    }

    private void processPostBackupInfoError(String errorMsg)
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","processPostBackupInfoError->"+errorMsg);
        // Backup errors reuse the generic error title with the caller's message as the alert body.
        String alertTitle = CommonUtils.getCommonContext().getString(R.string.error);
        sendCompanionErrorNotification(alertTitle, errorMsg);
    }

    //****************************************************************************
    //HANDLER
    //****************************************************************************
    private static class RequestHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Cancelled requests are logged and otherwise ignored.
            if(msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED)
            {
                if(msg.what == GeneralHttpClient.IMPORT_XML_DATABASE)
                {
                    String requestName = "importXMLToDB";
                    // msg.obj holds the import outcome, whose string form processCorrectResponse
                    // parses as a boolean.
                    PartnerWebServiceEngine.getInstance().processCorrectResponse(requestName, msg.obj.toString());
                }
                else if((msg.what == GeneralHttpClient.S3_BACKUP_UPLOADER) ||
                        (msg.what == GeneralHttpClient.S3_COMPANION_BACKUP_UPLOADER))
                {
                    //these are responses for S3 uploads
                    PartnerWebServiceEngine.getInstance().processCompanionUploadResult(msg.obj, msg.what);
                }
                else
                {
                    // Other messages carry a map with "http_status", "request_name" and, on
                    // success, "input_stream".
                    Map< String, Object> resultMap = (Map <String, Object>) msg.obj;

                    // checking for error code -
                    String resultCode = resultMap.get("http_status").toString();
                    // Status 200 or 201 counts as success; for example 404 on
                    // getLatestCompanionDataItem shows the DOWNLOADING_100 alert.
                    int http_status = Integer.valueOf(resultCode);
                    String request_name = String.valueOf(resultMap.get("request_name"));

                    if(http_status == 200 ||
                            http_status == 201) {

                        String response = resultMap.get("input_stream").toString();
                        PartnerWebServiceEngine.getInstance().processCorrectResponse(request_name, response);
                    }
                    else
                    {
                        PartnerWebServiceEngine.getInstance().processErrorResponse(request_name);
                    }
                    // After the response is handled, the request's map entry is looked up by name
                    // and cancelled.
                    PartnerWebServiceEngine.getInstance().removeServerRequest(request_name, true);
                }
            }
            else
            {
                DisplayLogger.instance().debugLog(true,"***** Partner Engine","request has been cancelled->");
            }
        }
    }




    //*******************************************************************************
    //HTTPCLIENT REQUEST MANAGEMENT AND CLEANUP
    //*******************************************************************************
    public void addServerRequest(Map<String, NetworkRequest> requestsMap, String requestName, NetworkRequest request)
    {
        // put replaces any request already stored under the same name.
        requestsMap.put(requestName, request);
    }

    public void removeServerRequest(Map<String, NetworkRequest> requestsMap, String requestName, boolean cancelRequest)
    {
        // Unknown names do nothing, so removing a request twice is harmless.
        if(requestsMap.containsKey(requestName))
        {
            NetworkRequest networkRequest = requestsMap.get(requestName);
            if((networkRequest != null) && (cancelRequest == true))
            {
                // Cancellation runs only when cancelRequest is true and an entry exists.
                networkRequest.cancel(true);
                requestsMap.remove(networkRequest);
            }
        }
    }


    public void cancelAllServerRequests(Map<String, NetworkRequest> requestsMap)
    {
        // Walks the current names and cancels each stored request.
        Set<String> keySet = requestsMap.keySet();
        for(String key: keySet)
        {
            removeServerRequest(requestsMap, key,true);
        }
    }

    public void removeServerRequest(String requestName, boolean cancelRequest)
    {
        // Convenience form that uses the engine's own request map.
        removeServerRequest(requestsMap, requestName, cancelRequest);
    }

    public void cancelDownloadCompanionData()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","cancelDownloadCompanionData->");
        // Cancels both download stages, the item lookup and the file download, whichever is
        // running.
        removeServerRequest("getLatestCompanionDataItem",true);
        removeServerRequest("downloadURL",true);
    }

    public void cancelBackupCompanionData()
    {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine","cancelBackupCompanionData->");
        if(companionBackupUploader != null)
        {
            // The uploader is cancelled directly because it is not in requestsMap; the
            // postBackupInfo step is cancelled by name below.
            companionBackupUploader.cancel(true);
            companionBackupUploader = null;
        }
        removeServerRequest("postBackupInfo",true);
    }
}
