/*
 * Keeps the app's social state in static fields: the user's joined groups, blocked groups and
 * group categories, one fetch status for each, and the latest version-check and service-status
 * results. Each fetch method first clears its cached value and marks it FETCHING. It then hands an
 * anonymous callback to SocialWebServiceManager, and that callback stores the result and the final
 * status only when the request type matches. Joined-group, category, version-update and
 * service-down results also send a LocalBroadcastManager intent, so listeners know to re-read the
 * getters. Blocked-group results send no broadcast and are seen only through the getters. start()
 * runs the version check, and receivedUserStateChange() clears the group state on logout.
 */
package com.solberix.tracker.engines;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.social.activity.SocialGroupCategory;
import com.solberix.tracker.social.activity.SocialWebServiceManager;
import com.solberix.tracker.social.activity.SocialWebServiceManagerCallback;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * SocialEngine manages anything related to Social.
 * Including if service is available, and what is the latest version
 */
public class SocialEngine {

    //private static data members
    private static ArrayList<SocialGroup> myGroups;
    /**
     * Null until a category fetch completes, and set back to null each time
     * getMyGroupsCategoriesList starts a new fetch in deluxe mode.
     */
    private static ArrayList<SocialGroupCategory> myGroupsCategories;
    /**
     * Null until a blocked-group fetch completes; cleared by start, by logout and at the start of
     * each blocked-group fetch.
     */
    private static ArrayList<SocialGroup> blockedGroups;

    /**
     * Null until checkServiceUpdate first runs, because no initializer is given.
     */
    private static Version_Status versionStatus;
    /**
     * Null until checkServiceStatus first runs, which sets it to UP before the request is sent.
     */
    private static Service_Status serviceStatus;
    /**
     * Tracks myGroups through NOGROUPS, FETCHING, FETCHED and ERROR; it is the only group status
     * that start and logout reset.
     */
    private static Group_Status groupStatus;
    /**
     * Stays null until getMyGroupsCategoriesList runs in deluxe mode.
     */
    private static Group_Status groupCategoryStatus;
    /**
     * Stays null until getBlockedGroupsList runs in deluxe mode.
     */
    private static Group_Status blockedGroupStatus;

    //private static data members
    private static Map<String, String> versionUpdateDescription;
    /**
     * Set only when a status response is non-zero and never cleared afterwards, so once the
     * service is back up it still holds the last down response.
     */
    private static Map<String, String> serviceStatusDescription;

    //- Enums Declarations
    public enum Service_Status {
        PTSEGINE_SERVICE_STATUS_UP,
        PTSEGINE_SERVICE_STATUS_DOWN
    }

    public enum Version_Status {
        PTSENGINE_VERSION_NOUPDATE,
        PTSENGINE_VERSION_UPDATE_NEEDED
    }

    /**
     * One enum shared by the joined-group, category and blocked-group lists, each of which keeps
     * its own field of this type.
     */
    public enum Group_Status {
        PTSGENGINE_GROUPS_STATUS_NOGROUPS,
        PTSGENGINE_GROUPS_STATUS_FETCHING,
        PTSGENGINE_GROUPS_STATUS_FETCHED,
        PTSGENGINE_GROUPS_STATUS_ERROR
    }

    //ENUM END

    public static void start() {
        // Reset before the connectivity check, so every call leaves groupStatus at NOGROUPS
        // whichever branch runs.
        DisplayLogger.instance().debugLog(true, "**** SocialEngine", "start entrance");
        groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_NOGROUPS;

        //If there is network connection and DisableSocial is not override
        if (ApplicationPeriodTrackerLite.hasInternetConnection() &&
                (CommonUtils.canShowSocial() || (UserAccountEngine.userInfo == null || UserAccountEngine.userInfo.getCompanionStatus() == 0))){

            // Reached only with internet and either canShowSocial() true or no user info or a
            // companion status of 0. For example, userInfo with companion status 1 and
            // canShowSocial() false skips everything below.
            DisplayLogger.instance().debugLog(true, "**** SocialEngine", "start starting...");
            // The version result is applied later by the callback inside checkServiceUpdate, not
            // returned here.
            checkServiceUpdate();

            // finally set groups back to nothing
            myGroups = null;
            // Clears the blocked list as well, but blockedGroupStatus and the category state are
            // left as they were.
            blockedGroups = null;
            groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_NOGROUPS;
        }
    }

    public static void stop() {
        if (CommonUtils.canShowSocial()) {
        }
    }

    public static void receivedUserStateChange() {
        // On logout the cached lists belong to the previous user, so joined and blocked groups are
        // dropped.
        if  (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT){
            DisplayLogger.instance().debugLog(true, "**** SocialEngine", "receivedUserStateChange logout");

            myGroups = null;
            blockedGroups = null;
            groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_NOGROUPS;
            // Lets listeners redraw with NOGROUPS and a null list right after logout.
            sendGroupStateBroadcast();

        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE ){
            if (CommonUtils.canShowSocial() &&
                    (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getCompanionStatus() == 0)){
                DisplayLogger.instance().debugLog(true, "**** SocialEngine", "receivedUserStateChange active");

            }
        }
    }

    /* ----------------------    My Groups Area    ---------------------- */

    public static ArrayList<SocialGroup> getMyGroups() {
        // Returns the shared list itself, which may be null while nothing has been fetched, a
        // fetch is running, the last fetch failed or the state was cleared.
        return myGroups;
    }

    /**
     * Leaves groupStatus untouched; setGroupStatus is the separate way to change it.
     */
    public static void setMyGroups(ArrayList<SocialGroup> g) {
        myGroups = g;
    }
    public static ArrayList<SocialGroupCategory> getGroupCategory() {
        return myGroupsCategories;
    }

    /**
     * Read together with getMyGroups: FETCHED with a non-null list means the last fetch succeeded.
     */
    public static Group_Status getGroupStatus() {
        return groupStatus;
    }

    public static void setGroupStatus(Group_Status gStatus) {
        groupStatus = gStatus;
    }


    /**
     * Null until the first category fetch; afterwards FETCHING, FETCHED or ERROR.
     */
    public static Group_Status getGroupCategoryStatus() {
        return groupCategoryStatus;
    }
    /* ----------------------    Version and Service Check Area    ---------------------- */
    public static Version_Status getVersionStatus() {
        // Null if checkServiceUpdate has never run; otherwise NOUPDATE unless a newer version was
        // reported.
        return versionStatus;
    }

    public static Service_Status getServiceStatus() {
        return serviceStatus;
    }

    /**
     * Holds the whole response map from the version check that reported a newer version, or null
     * if none has.
     */
    public static Map<String, String> getVersionUpdateDescription() {
        return versionUpdateDescription;
    }

    public static Map<String, String> getServiceStatusDescription() {
        return serviceStatusDescription;
    }


    /* ----------------------    Block and Join Group Area    ---------------------- */

    public static ArrayList<SocialGroup> getBlockedGroups() {
        return blockedGroups;
    }

    public static void setBlockedGroups(ArrayList<SocialGroup> g) {
        blockedGroups = g;
    }

    /**
     * Null until getBlockedGroupsList runs in deluxe mode.
     */
    public static Group_Status getBlockedGroupStatus() { return blockedGroupStatus; }

    /* ----------------------    Fetch Group List Services      ---------------------- */

    /**
     * This method is to retrieve groups for a user
     */
    public static void getMyGroupsList() {
        // Only in deluxe mode
        if (ApplicationPeriodTrackerLite.isDeluxeMode()){
            // Outside deluxe mode the method returns without changing myGroups or groupStatus.
            DisplayLogger.instance().debugLog(true, "**** SocialEngine", "getMyGroupsList->");
            // forget old list
            myGroups = null;
            // Clearing the list and marking FETCHING lets readers tell a running request apart
            // from NOGROUPS.
            groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING;
            try {
                SocialWebServiceManagerCallback fetchMyGroupsCallback = new SocialWebServiceManagerCallback() {
                    @Override
                    public void requestComplete(Object object, String requestType) {
                        // The callback checks the request type and ignores responses for any other
                        // type.
                        if (requestType.equalsIgnoreCase("fetchMyGroups")) {
                            // The response object is cast unchecked to a SocialGroup list and
                            // stored as the current joined groups.
                            myGroups = (ArrayList<SocialGroup>)object;
                            groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED;
                            //Group list has been set, broadcast that information
                            sendGroupStateBroadcast();
                        }
                    }
                    @Override
                    public void requestFailed(Object object, String requestType) {
                        if (requestType.equalsIgnoreCase("fetchMyGroups")) {
                            // On failure myGroups stays null, because it was cleared before the
                            // request.
                            groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_ERROR;
                            sendGroupStateBroadcast();
                        }
                    }
                };
                // If this call throws UnsupportedEncodingException, the exception is only printed
                // and groupStatus stays FETCHING with myGroups null.
                SocialWebServiceManager.fetchMyGroups(fetchMyGroupsCallback);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method is to retrieve blocked group list a user
     */
    public static void getBlockedGroupsList() {
        // Only in deluxe mode
        if (ApplicationPeriodTrackerLite.isDeluxeMode()){
            // forget old list
            blockedGroups = null;
            // Same pattern as the joined-group fetch, but using the blocked-group fields.
            blockedGroupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING;
            try {
                SocialWebServiceManagerCallback fetchBlockedGroupsCallback = new SocialWebServiceManagerCallback() {
                    @Override
                    public void requestComplete(Object object, String requestType) {
                        if (requestType.equalsIgnoreCase("fetchBlockedGroups")) {
                            blockedGroups = (ArrayList<SocialGroup>)object;
                            // No broadcast is sent here, so listeners learn of the result only by
                            // polling the getters.
                            blockedGroupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED;
                        }
                    }
                    @Override
                    public void requestFailed(Object object, String requestType) {
                        if (requestType.equalsIgnoreCase("fetchBlockedGroups")) {
                            // On failure blockedGroups stays null, since it was cleared before the
                            // request.
                            blockedGroupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_ERROR;
                        }
                    }
                };
                SocialWebServiceManager.fetchBlockedGroups(fetchBlockedGroupsCallback);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * This method is to retrieve groups categories for a user
     */
    public static void getMyGroupsCategoriesList() {
        // Only in deluxe mode
        if (ApplicationPeriodTrackerLite.isDeluxeMode()){
            // forget old list
            myGroupsCategories = null;
            // Category state follows the same sequence: cleared, FETCHING, then FETCHED or ERROR
            // in the callback.
            groupCategoryStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING;
            try {
                SocialWebServiceManagerCallback fetchCategoryCallback = new SocialWebServiceManagerCallback() {
                    @Override
                    public void requestComplete(Object object, String requestType) {
                        if (requestType.equalsIgnoreCase("fetchGroupCategories")) {
                            // Unchecked cast of the response to a category list.
                            myGroupsCategories = (ArrayList<SocialGroupCategory>)object;
                            groupCategoryStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED;
                            sendGroupCategoryStateBroadcast();
                        }
                    }
                    @Override
                    public void requestFailed(Object object, String requestType) {
                        if (requestType.equalsIgnoreCase("fetchGroupCategories")) {
                            groupCategoryStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_ERROR;
                            // A failure is broadcast on the same action as a success, so receivers
                            // must read getGroupCategoryStatus to tell the two apart.
                            sendGroupCategoryStateBroadcast();
                        }
                    }
                };
                SocialWebServiceManager.fetchGroupCategories(fetchCategoryCallback);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method is to check service version status
     */
    public static void checkServiceUpdate() {
        // Reset on every call, so the status becomes UPDATE_NEEDED only when this response reports
        // a newer version.
        versionStatus = Version_Status.PTSENGINE_VERSION_NOUPDATE;
        SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
            @Override
            public void requestComplete(Object object, String requestType) {
                if(requestType.equalsIgnoreCase("checkLatestServiceVersion")) {
                    if (object != null) {
                        Map<String, String> data = (Map<String, String>) object;
                        // The value under "version" is parsed as an integer; a missing or
                        // non-numeric value makes Integer.valueOf throw NumberFormatException
                        // inside the callback.
                        int latestVersion = Integer.valueOf(data.get("version"));
                        int currentVersion = ApplicationPeriodTrackerLite.getSocialVersion();
                        DisplayLogger.instance().debugLog(true, "**** SocialEngine", "---comparing latest" + latestVersion);
                        DisplayLogger.instance().debugLog(true, "**** SocialEngine", "---comparing current" + currentVersion);
                        // Example: latest 5 and current 4 gives 4 < 5, so the data is stored and
                        // broadcast; with current 5 the status stays NOUPDATE and nothing is sent.
                        if (currentVersion < latestVersion) {
                            versionUpdateDescription = data;
                            versionStatus = Version_Status.PTSENGINE_VERSION_UPDATE_NEEDED;
                            //Latest Version is newer, broadcast that information
                            sendVersionStatusBroadcast();
                        }
                    }
                }
            }
            @Override
            public void requestFailed(Object object, String requestType) {
                // A failed version check leaves versionStatus at NOUPDATE.
                if(requestType.equalsIgnoreCase("checkLatestServiceVersion")) {
                }
            }
        };
        Log.d("SocialEngine", "checkServiceUpdate" );
        // The result reaches versionStatus only through the callback above.
        SocialWebServiceManager.checkLatestServiceVersion(callback);
    }

    /**
     * This method is to check service status
     */
    public static void checkServiceStatus() {
        // Starts as UP, so a failed request or a null response leaves the service reported as up.
        serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_UP;
        SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
            @Override
            public void requestComplete(Object object, String requestType) {
                if(requestType.equalsIgnoreCase("checkServiceStatus")) {
                    if (object != null) {
                        Map<String, String> data = (Map<String, String>) object;
                        // Example: "0" keeps UP with no broadcast; any other integer such as "2"
                        // sets DOWN, stores the map and broadcasts.
                        int status = Integer.valueOf(data.get("status"));
                        Log.d("checkServiceStatus", "status->" + status );
                        if (status == 0){
                            serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_UP;
                        } else {
                            serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_DOWN;
                            serviceStatusDescription = data;
                            //Service is down, broadcast that information
                            sendServiceStatusBroadcast();
                        }
                    }
                }
            }
            @Override
            public void requestFailed(Object object, String requestType) {
                // A failed status check keeps the UP value set before the request.
                if(requestType.equalsIgnoreCase("checkServiceStatus")) {
                }
            }
        };
        SocialWebServiceManager.checkServiceStatus(callback);
    }

    /* ----------------------    Other Utility Methods Area      ---------------------- */
    /**
     * Checks whether the group is in the current joined group list
     */
    public static boolean hasJoinedGroupWithID(String groupID) {
        // A null list or a null ID gives false; otherwise it scans linearly, comparing each
        // group's getUniqueID() with equals.
        if (myGroups != null && groupID != null){
            for (SocialGroup g:myGroups) {
                if (g.getUniqueID().equals(groupID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the group is in the current blocked group list
     */
    public static boolean hasBlockedGroupWithID(String groupID) {
        // Same lookup as hasJoinedGroupWithID, run over the blocked list.
        if (blockedGroups != null && groupID != null){
            for (SocialGroup g:blockedGroups) {
                if (g.getUniqueID().equals(groupID)) {
                    return true;
                }
            }
        }
        return false;
    }


    /* ----------------------    Broadcast Area    ---------------------- */

    public static String GROUP_STATE_BROADCAST = "MyGroupState";
    /**
     * These action strings are public and not final, so code that changes them changes which
     * receivers get the intents.
     */
    public static String GROUP_CATEGORY_STATE_BROADCAST = "GroupCategoryState";

    /**
     * Broadcast Group status back to the views
     */
    private static void sendGroupStateBroadcast() {
        // The action and the "message" extra carry the same string, so receivers can match on
        // either.
        Intent intent = new Intent(GROUP_STATE_BROADCAST);
        intent.putExtra("message", GROUP_STATE_BROADCAST);
        // LocalBroadcastManager delivers the intent only inside this app's process, using the
        // application context.
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Broadcast Group categories status back to the views
     */
    private static void sendGroupCategoryStateBroadcast() {
        // Sent for both the FETCHED and the ERROR category results.
        Intent intent = new Intent(GROUP_CATEGORY_STATE_BROADCAST);
        intent.putExtra("message", GROUP_CATEGORY_STATE_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Broadcast Version status back to the views
     */
    private static void sendVersionStatusBroadcast() {
        // Uses the action name declared by SocialWebServiceManager; sent only when a newer version
        // is found.
        Intent intent = new Intent(SocialWebServiceManager.VERSION_STATUS_BROADCAST);
        intent.putExtra("message", SocialWebServiceManager.VERSION_STATUS_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Broadcast service status back to the views
     */
    private static void sendServiceStatusBroadcast() {
        // Sent only when the service status is non-zero, never when it returns to up.
        Intent intent = new Intent(SocialWebServiceManager.SERVICE_STATUS_BROADCAST);
        intent.putExtra("message", SocialWebServiceManager.SERVICE_STATUS_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

}
