/*
 * Keeps static, app-wide state for the social feature: the user's groups, blocked groups, group
 * categories and the latest version and service status results from SocialWebServiceManager. Each
 * group fetch clears its list, marks its status FETCHING and passes an anonymous callback. That
 * callback later stores the result and status. Except for blocked groups, it also sends a local
 * broadcast so that screens re-read the getters. start() checks the version and fetches categories
 * when online, while receivedUserStateChange() clears groups on logout or fetches own and blocked
 * groups once the user is active. Group fetches run only in deluxe mode.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.UserAccountEngine;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

public class SocialEngine {
	/**
	 * Shared by all three group lists: NOGROUPS before any fetch, FETCHING while a request is
	 * outstanding, then FETCHED or ERROR as set by the callback.
	 */
	public  enum Group_Status {
		PTSGENGINE_GROUPS_STATUS_NOGROUPS,
		PTSGENGINE_GROUPS_STATUS_FETCHING,
		PTSGENGINE_GROUPS_STATUS_FETCHED,
		PTSGENGINE_GROUPS_STATUS_ERROR
	};
	
	public  enum Version_Status {
		PTSENGINE_VERSION_NOUPDATE,
		PTSENGINE_VERSION_UPDATE_NEEDED,
	} ;
	
	public  enum Service_Status {
		PTSEGINE_SERVICE_STATUS_UP,
		PTSEGINE_SERVICE_STATUS_DOWN,
	} ;
	
	
	/**
	 * Null means not fetched yet, cleared, or fetch in progress; the getters return null in those
	 * cases, so callers must check.
	 */
	private	static	ArrayList<SocialGroup>	myGroups = null;
	private static ArrayList<SocialGroup> blockedGroups = null;
	private static ArrayList<SocialGroupCategory> myGroupsCategories = null;
	/**
	 * Static enum fields start as null; groupCategoryStatus, blockedGroupStatus, versionStatus and
	 * serviceStatus stay null until their first fetch or check runs.
	 */
	private 	static	Group_Status			groupStatus;
	private static Group_Status groupCategoryStatus;
	private static Group_Status blockedGroupStatus;
	private static Version_Status versionStatus;
	private 	static	Service_Status			serviceStatus;
	
	/**
	 * Each holds the whole response map from the last check that reported an update or a non-zero
	 * status; a later normal result does not clear it.
	 */
	private static Map<String, String> versionUpdateDescription = null;
	private static Map<String, String> serviceStatusDescription = null;
	
	
	public static void start() {
		DisplayLogger.instance().debugLog(true, "**** SocialEngine", "start entrance");
		// Reset even when offline, so readers see NOGROUPS rather than a stale FETCHED.
		groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_NOGROUPS;

		
		// Runs only with a connection, and then if social can be shown, no user info is loaded, or
		// the loaded user's companion status is 0. For example, when online with userInfo null, it
		// starts regardless of canShowSocial.
		if (ApplicationPeriodTrackerLite.hasInternetConnection() && (CommonUtils.canShowSocial() || UserAccountEngine.userInfo == null || (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getCompanionStatus() == 0))) {
			DisplayLogger.instance().debugLog(true, "**** SocialEngine", "start starting...");
			checkServiceUpdate();
			// The lists are cleared here but not refetched; within this class, own and blocked
			// groups are loaded only from receivedUserStateChange.
			myGroups = null;
			blockedGroups = null;
			groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_NOGROUPS;
			// This call does nothing unless deluxe mode is on, so outside deluxe mode categories
			// stay as they were.
			getMyGroupsCategoriesList();
		
		}

	}

	public  static void stop() {
		if (CommonUtils.canShowSocial()) {
		}
	}

	public static void receivedUserStateChange() {
		// On logout the broadcast tells listeners to re-read the now-null group list; blocked
		// groups are cleared without a broadcast of their own.
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
			DisplayLogger.instance().debugLog(true, "**** SocialEngine", "receivedUserStateChange logout");
			myGroups = null;
			blockedGroups = null;
			groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_NOGROUPS;
			sendGroupStateBroadcast(); 
		} else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE && CommonUtils.canShowSocial() && UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getCompanionStatus() == 0) {
			DisplayLogger.instance().debugLog(true, "**** SocialEngine", "receivedUserStateChange active");
			getMyGroupsList();
			getBlockedGroupsList();
		}
	} 
	
	
	/**
	 * Returns the shared list itself, so changes made by a caller are seen by every other reader.
	 */
	public static ArrayList<SocialGroup> getMyGroups() {
		return 	myGroups;
	}
	

	
	/**
	 * Replaces the list without touching groupStatus or broadcasting; pair it with setGroupStatus
	 * if listeners must react.
	 */
	public static void setMyGroups(ArrayList<SocialGroup> g) {
		myGroups = g;
	}

	public static ArrayList<SocialGroupCategory> getGroupCategory() {
		return myGroupsCategories;
	}
	
	public static Group_Status getGroupStatus() {
		return groupStatus;
	}
	
	public static void setGroupStatus(Group_Status gStatus) {
		groupStatus = gStatus;
	}

	public static Group_Status getGroupCategoryStatus() {
		return groupCategoryStatus;
	}
	
	public static Version_Status getVersionStatus() {
		return versionStatus;
	}

	public static Service_Status getServiceStatus() {
		return serviceStatus;
	}
	

	public static Map<String, String> getVersionUpdateDescription() {
		return versionUpdateDescription;
	}
	
	public static Map<String, String> getServiceStatusDescription() {
		return serviceStatusDescription;
	}
	
	public static ArrayList<SocialGroup> getBlockedGroups() {
		return 	blockedGroups;
	}
	
	public static void setBlockedGroups(ArrayList<SocialGroup> g) {
		blockedGroups = g;
	}

	public static Group_Status getBlockedGroupStatus() {
		return blockedGroupStatus;
	}
	
	public	static	void	getMyGroupsList() {
		// Outside deluxe mode nothing is reset, so the previous list and status remain.
		if (ApplicationPeriodTrackerLite.isDeluxeMode()) {
			DisplayLogger.instance().debugLog(true, "**** SocialEngine", "getMyGroupsList->");
			// Clearing before the request means getMyGroups() returns null for as long as the
			// status is FETCHING.
			myGroups = null;
			groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING;
			try {

				SocialWebServiceManagerCallback fetchMyGroupsCallback = new SocialWebServiceManagerCallback() {
					public void requestComplete(Object obj, String requestType) {
						// Checking the request type means a callback delivered for another request
						// changes nothing.
						if (requestType.equalsIgnoreCase("fetchMyGroups")){
							// The unchecked cast assumes this request type delivers an ArrayList
							// of SocialGroup; any other type fails with ClassCastException when
							// elements are read.
							myGroups = (ArrayList<SocialGroup>)obj;
							groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED;
							sendGroupStateBroadcast();
						}
					}

					public void requestFailed(Object obj, String requestType) {
						if (requestType.equalsIgnoreCase("fetchMyGroups")){
							// On failure myGroups stays null from the reset above.
							groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_ERROR;
							sendGroupStateBroadcast();
						}
					}
				};
				SocialWebServiceManager.fetchMyGroups(fetchMyGroupsCallback);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	public	static	void	getBlockedGroupsList() {
		if (ApplicationPeriodTrackerLite.isDeluxeMode()) {
			// Blocked groups follow the same reset, fetch and callback sequence as own groups,
			// under their own status field.
			blockedGroups = null;
			blockedGroupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING;
			try {
				SocialWebServiceManagerCallback fetchBlockedGroupsCallback = new SocialWebServiceManagerCallback() {
					public void requestComplete(Object obj, String requestType) {
						if (requestType.equalsIgnoreCase("fetchBlockedGroups")){
							blockedGroups = (ArrayList<SocialGroup>)obj;
							// No broadcast is sent for blocked groups, so screens only see this
							// change by reading getBlockedGroupStatus() again.
							blockedGroupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED;
						}
					}
	
					public void requestFailed(Object obj, String requestType) {
						if (requestType.equalsIgnoreCase("fetchBlockedGroups")){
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
	
	public	static	void	getMyGroupsCategoriesList() {
		if (ApplicationPeriodTrackerLite.isDeluxeMode()) {
			myGroupsCategories = null;
			groupCategoryStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING;
			try {

				SocialWebServiceManagerCallback fetchCategoryCallback = new SocialWebServiceManagerCallback() {
					public void requestComplete(Object obj, String requestType) {
						if (requestType.equalsIgnoreCase("fetchGroupCategories")){
							myGroupsCategories = (ArrayList<SocialGroupCategory>)obj;
							groupCategoryStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED;
							sendGroupCategoryStateBroadcast();
						}
					}

					public void requestFailed(Object obj, String requestType) {
						if (requestType.equalsIgnoreCase("fetchGroupCategories")){
							groupCategoryStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_ERROR;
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

	public	static	void	checkServiceUpdate() {
		// Reset to NOUPDATE first; only a successful response with a higher version raises it, and
		// a failed request leaves it at NOUPDATE.
		versionStatus  = Version_Status.PTSENGINE_VERSION_NOUPDATE;
		SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
			public void requestComplete(Object obj, String requestType) {
				if (requestType.equalsIgnoreCase("checkLatestServiceVersion")){
					if (obj != null) {
						Map<String, String> data = (Map<String, String>)obj;
						// Integer.valueOf throws NumberFormatException if "version" is missing or
						// not numeric, and that propagates out of the callback.
						int latest =  Integer.valueOf(data.get("version"));
						int current = ApplicationPeriodTrackerLite.getSocialVersion();
						DisplayLogger.instance().debugLog(true, "**** SocialEngine", "---comparing latest" + latest);
						DisplayLogger.instance().debugLog(true, "**** SocialEngine", "---comparing current" + current);
						// For example, current 3 and latest 5 stores the map, marks UPDATE_NEEDED
						// and broadcasts; an equal or higher current changes nothing.
						if (current < latest) {
							versionUpdateDescription = data;
							versionStatus  = Version_Status.PTSENGINE_VERSION_UPDATE_NEEDED;
							sendVersionStatusBroadcast();
						}
					}
				}
			}

			public void requestFailed(Object obj, String requestType) {
				if (requestType.equalsIgnoreCase("checkLatestServiceVersion")){
					
				}
			}
		};
		Log.d("SocialEngine", "checkServiceUpdate");
		SocialWebServiceManager.checkLatestServiceVersion(callback);
	}

	public	static	void	checkServiceStatus() {
		// Treated as UP until a response says otherwise; a failed request leaves it UP.
		serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_UP;
		SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
			public void requestComplete(Object obj, String requestType) {
				if (requestType.equalsIgnoreCase("checkServiceStatus")) {
					if (obj != null) {
						Map<String, String> data = (Map<String,String>)obj;
						
						int status = Integer.valueOf(data.get("status"));
						Log.d("checkServiceStatus", "status->" + status);
						// A status of 0 marks UP with no broadcast. Any other value, for example
						// 2, marks DOWN, stores the map and broadcasts.
						if (status == 0) {
							serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_UP;
						} else {
							serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_DOWN;
							serviceStatusDescription = data;
							sendServiceStatusBroadcast();
						}
					}
				}
			}
			

			public void requestFailed(Object obj, String requestType) {
				if (requestType.equalsIgnoreCase("checkServiceStatus")){
				}
			}
		};
		SocialWebServiceManager.checkServiceStatus(callback);
	}
	
	/**
	 * Linear search by getUniqueID; a null list or a null id returns false without searching.
	 */
	public static boolean hasJoinedGroupWithID(String groupID) {
		if ((myGroups != null) && (groupID != null) ) {
			for (SocialGroup grp: myGroups) {
				if (grp.getUniqueID().equals(groupID)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean hasBlockedGroupWithID(String groupID) {
		if ((blockedGroups != null) && (groupID != null) ) {
			for (SocialGroup grp: blockedGroups) {
				if (grp.getUniqueID().equals(groupID)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Defines a custom Intent action
	 */
	public static String GROUP_STATE_BROADCAST =
			"MyGroupState";
	
	/**
	 * Receivers registered with LocalBroadcastManager must filter on this exact string to hear
	 * category updates.
	 */
	public static String GROUP_CATEGORY_STATE_BROADCAST =
			"GroupCategoryState";
	
	
	/**
	 * The action and the "message" extra carry the same string, and no data is attached, so
	 * receivers read the new state through the getters.
	 */
	private static void sendGroupStateBroadcast() {
        Intent intent = new Intent(GROUP_STATE_BROADCAST);
            intent.putExtra("message", GROUP_STATE_BROADCAST);
        // The application context is used so the broadcast manager is not tied to any one
        // activity's lifetime.
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
	}
	
	private static void sendGroupCategoryStateBroadcast() {
	        Intent intent = new Intent(GROUP_CATEGORY_STATE_BROADCAST);
	            intent.putExtra("message", GROUP_CATEGORY_STATE_BROADCAST);
	        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
	 }
	 
	private static void sendVersionStatusBroadcast() {
        // Version and service actions are defined on SocialWebServiceManager, so receivers filter
        // on those constants rather than on ones in this class.
        Intent intent = new Intent(SocialWebServiceManager.VERSION_STATUS_BROADCAST);
            intent.putExtra("message", SocialWebServiceManager.VERSION_STATUS_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
	}

	private static void sendServiceStatusBroadcast() {
        Intent intent = new Intent(SocialWebServiceManager.SERVICE_STATUS_BROADCAST);
            intent.putExtra("message", SocialWebServiceManager.SERVICE_STATUS_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
	}


	

}
