package com.solberix.tracker.engines;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieSyncManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.RemoteDevice;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.lifestyle.FitbitWebServiceEngine;
import com.solberix.tracker.utils.AccountBackupManager;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.KeyStoreManager;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.WebServiceManager;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Entity for logging in, registering, logging out, etc.
 */
public class UserAccountEngine {

    /**
     * a user can be
     */
    public enum User_Status {
        /**
         * network state..will determine after launch
         */
        PTSGENGINE_USER_STATUS_UNKNOWN,
        /**
         * connecting the server
         */
        PTSGENGINE_USER_STATUS_CONNECTING,
        /**
         * user's account is active
         */
        PTSGENGINE_USER_STATUS_ACTIVE,
        /**
         * user's account is inactive..can still use some functionality
         */
        PTSGENGINE_USER_STATUS_INACTIVE,
        /**
         * user's details is invalid...cannot use anything
         */
        PTSGENGINE_USER_STATUS_INVALID,
        /**
         * there was a login error
         */
        PTSGENGINE_USER_STATUS_ERROR,
        /**
         * no internet access
         */
        PTSGENGINE_USER_STATUS_NOINTERNET,
        /**
         * user account is logged out
         */
        PTSGENGINE_USER_STATUS_LOGGED_OUT;
    }

    /**
     * Patron status
     */
    public enum PTPatronStatus {
        PTPatronStatusNone(0),
        PTPatronStatusActive(1),
        PTPatronStatusExpired(2),
        PTPatronStatusInvalid(3);

        private int intValue;

        PTPatronStatus(int inValue) {
            intValue = inValue;
        }

        public int getIntValue() {
            return intValue;
        }
    }

    private static String TAG = "**** UserAccountEngine";
    /**
     * user status
     */
    private static User_Status status;
    /**
     * userprofile information
     */
    public static UserProfile userInfo;
    /**
     * days left before the account activation expires
     */
    public static int activationExpirationDaysLeft;
    /**
     * user's error message
     */
    public static String loginError;
    /**
     * login request
     */
    private static NetworkRequest loginRequest;
    /**
     * logout request
     */
    private static NetworkRequest logoutRequest;
    /**
     * register request
     */
    private static NetworkRequest registerRequest;
    /**
     * deregister request
     */
    private static NetworkRequest deregisterRequest;
    /**
     * health challenge request
     */
    private static NetworkRequest healthChallengeRequest;
    /**
     * update patron info request
     */
    private static NetworkRequest updatePatronInfoRequest;
    /**
     * handler for the engine's requests
     */
    private static final RequestHandler requestHandler = new RequestHandler();
    /**
     * if user manually logged in
     */
    private static boolean isManualLogin;
    /**
     * user's email
     */
    private static String email;
    /**
     * user's password
     */
    private static String password;
    /**
     * Broadcast message
     */
    public static String USER_STATE_BROADCAST = "UserState";
    /**
     * Pusher production key
     */
    private static String PRODUCTION_PUSHER_KEY = "PRODUCTION_PUSHER_KEY_PLACEHOLDER";
    /**
     * Pusher staging key
     */
    private static String STAGING_PUSHER_KEY = "STAGING_PUSHER_KEY_PLACEHOLDER";
    /**
     * Pusher development key
     */
    private static String DEVELOPMENT_PUSHER_KEY = "DEVELOPMENT_PUSHER_KEY_PLACEHOLDER";
    /**
     * Pusher instance
     */
    private static Pusher pusher;
    /**
     * authorizer for pusher
     */
    private static HttpAuthorizer authorizer;
    /**
     * cookie manager
     */
    public static CookieManager globalCookieManager = new CookieManager();

    public static boolean shouldSocialProcessLoggedOut;
    /**
     * log out once the remote device has been deleted
     */
    private static boolean logoutAfterDeregister;
    /**
     * health challenges count
     */
    private static int healthChallengesCount;
    /**
     * has joined challenges
     */
    private static boolean hasJoinedChallenges;
    /**
     * register the remote device when the health notification response arrives
     */
    private static boolean shouldRegisterRemoteDevice = false;

    /**
     * set the current status of user
     *
     * @param aStatus
     *            => status of user
     */
    private static void setUserStatus(User_Status aStatus) {

        // store the status
        status = aStatus;

        // debug code
        DisplayLogger.instance().debugLog(false, "UserAccountEngine", "setUserStatus->" + status);
    }

    /**
     * return the current status
     *
     */
    public static User_Status getStatus() {
        // check if the status is null
        if (status == null) {
            status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
        }

        // debug code
        DisplayLogger.instance().debugLog(false, "**** UserAccountEngine", "getUserStatus->" + status);

        return status;
    }

    /**
     * we have a new status to display in the app
     *
     * @param aStatus
     *            => status of the user
     */
    public static void updateUserStatus(User_Status aStatus) {

        // debug code
        DisplayLogger.instance().debugLog(true, "UserAccountEngine", "updateUserStatus->" + aStatus);

        // set the status
        setUserStatus(aStatus);

        // update app with change
        updateAppWithStatusUpdate();

        // check if user info is not null
        if ((userInfo != null && userInfo.getCompanionStatus() == 0) || (userInfo != null && userInfo.getCompanionStatus() > 0 && CommonUtils.isLanguageEnglish())
                || userInfo == null) {
            // send the broadcast here also
            sendUserStateBroadcast();
        }

    }

    /**
     * when the engine starts up
     */
    public static void start() {

        // process password migration
        processPasswordMigration();

        // check for internet
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            // check if user's is logged out
            int socialState = ApplicationPeriodTrackerLite.getSocialState();

            // if not none log user back in ...we are not logged out
            if (getStatusOfIntValue(socialState) != User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {

                // debug code
                DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "start->has user info");

                // fetch the email and password
                String email = getEmailForBackup();
                String password = getUserPassword();
                // login with the email and password now
                loginToAccount(email, password);
            } else {

                // debug code
                DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "start->user is logged out");

                userInfo = null;
                status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
            }
        }
        // we have no internet access
        else {
            updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
        }

    }

    /**
     * stop the engine
     */
    public static void stop() {
        // reset the status
        status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
        // stop login request
        if (loginRequest != null) {
            loginRequest.cancel(true);
            loginRequest = null;
        }

        // stop health challenge request request
        if (healthChallengeRequest != null) {
            healthChallengeRequest.cancel(true);
            healthChallengeRequest = null;
        }

        // stop register request
        if (registerRequest != null) {
            registerRequest.cancel(true);
            registerRequest = null;
        }

        // stop deregister request
        if (deregisterRequest != null) {
            deregisterRequest.cancel(true);
            deregisterRequest = null;
        }

        // stop logout request
        if (logoutRequest != null) {
            logoutRequest.cancel(true);
            logoutRequest = null;
        }

        // stop update patron info request
        if (updatePatronInfoRequest != null) {
            updatePatronInfoRequest.cancel(true);
            updatePatronInfoRequest = null;
        }

    }

    /*
     * NETWORKREQUEST LOAD METHODS (Generates a request)
     */

    // login to your account
    private static NetworkRequest login(String email, String password) throws UnsupportedEncodingException, IllegalCharsetNameException {
        // url of the login
        String serverUrl = CommonUtils.getHostServer() + "sessions.json";
        // params
        String params = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");

        String deviceid = ApplicationPeriodTrackerLite.getAndroidId();
        if (null != deviceid) {
            String device_os = String.format("Android %s", android.os.Build.VERSION.RELEASE);
            // add the device ID as well
            params = params + "&device_id=" + URLEncoder.encode((deviceid != null ? deviceid : ""), "UTF-8") + "&device_model="
                    + URLEncoder.encode(CommonUtils.getDeviceModel(), "UTF-8") + "&device_os=" + URLEncoder.encode((device_os != null ? device_os : ""), "UTF-8")
                    + "&utc_offset=" + (TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis()) / 1000); // divide milliseconds
                                                                                                                            // by 1000 because we want a
                                                                                                                            // value in seconds
            // the params hold the password, so they are not logged
            DisplayLogger.instance().debugLog(true, TAG, "login params->device info added");
        }

        // debug code
        DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login urlstring->" + serverUrl);

        // generate the request
        NetworkRequest loginRequest = new NetworkRequest(requestHandler);
        // run the request
        loginRequest.execute(new GeneralHttpClient(serverUrl, params, "POST", "LOGIN"));

        return loginRequest;
    }

    // logout
    private static void logout(Handler handler) {

        // debug code
        DisplayLogger.instance().debugLog(true, "**** User Account Engine", "logout->");

        // generate the request
        String serverUrl = CommonUtils.getHostServer() + "logout.json";
        // params
        String params = null;
        logoutRequest = new NetworkRequest(handler);
        // run the request
        logoutRequest.execute(new GeneralHttpClient(serverUrl, params, "GET", "LOGOUT"));

    }

    // sign up for an account
    public static NetworkRequest signup(String email, String password, String confpassword, String patronInfo, Handler handler)
            throws UnsupportedEncodingException {
        // generate the request
        String serverUrl = CommonUtils.getHostServer() + "users.json";
        // params
        String params = "user[email]=" + URLEncoder.encode(email, "UTF-8") + "&user[password]=" + URLEncoder.encode(password, "UTF-8")
                + "&user[password_confirmation]=" + URLEncoder.encode(confpassword, "UTF-8") + "&user[device_model]="
                + URLEncoder.encode(CommonUtils.getDeviceModel(), "UTF-8") + "&user[device_os]="
                + URLEncoder.encode("Android " + android.os.Build.VERSION.RELEASE, "UTF-8");

        // debug code (the params hold the password, so they are not logged)
        DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "signup->" + serverUrl);

        // check for deviceid param
        String deviceid = ApplicationPeriodTrackerLite.getAndroidId();
        if (null != deviceid) {
            // add the device id
            params = params + "&device_id=" + deviceid;
        }

        if (null != patronInfo) {
            // add info to the string
            params = params + "&" + patronInfo;
        }

        NetworkRequest signupRequest = new NetworkRequest(handler);
        // run the request
        signupRequest.execute(new GeneralHttpClient(serverUrl, params, "POST", "SIGNUP"));
        return signupRequest;
    }

    // delete an account
    public static NetworkRequest deleteAccount(Handler handler) {
        NetworkRequest deleteAccountRequest = null;
        try {
            // check if email is null
            if (email != null && email.length() > 0) {
                // generate the request
                String serverUrl = CommonUtils.getHostServer() + "users/remove.json";
                // params
                String params = null;

                // generate the request
                deleteAccountRequest = new NetworkRequest(handler);
                // run the request
                deleteAccountRequest.execute(new GeneralHttpClient(serverUrl, params, "DELETE", "deleteAccount"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return deleteAccountRequest;
    }

    // change the password
    public static NetworkRequest changePassword(String newPassword, Handler handler) {
        NetworkRequest changePwdRequest = null;
        try {
            // generate the request
            String serverUrl = CommonUtils.getHostServer() + "users/change_password.json";
            // params
            String params = "user[password]=" + URLEncoder.encode(newPassword, "UTF-8");

            changePwdRequest = new NetworkRequest(handler);
            // run the request
            changePwdRequest.execute(new GeneralHttpClient(serverUrl, params, "POST", "changePassword"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return changePwdRequest;
    }

    // request a password reset
    public static NetworkRequest requestPassword(String email, Handler handler) throws UnsupportedEncodingException {
        // generate the request
        String serverUrl = CommonUtils.getHostServer() + "password_resets.json";
        // params
        String params = "email=" + URLEncoder.encode(email, "UTF-8");

        // generate the request
        NetworkRequest requestPasswordRequest = new NetworkRequest(handler);
        // run the request
        requestPasswordRequest.execute(new GeneralHttpClient(serverUrl, params, "POST", "REQUESTPASSWORD"));

        return requestPasswordRequest;
    }

    // reset email
    public static NetworkRequest resetEmail(Handler handler) throws UnsupportedEncodingException {
        // generate the request
        String serverUrl = CommonUtils.getHostServer() + "email_changes.json";
        // params
        String params = null;

        NetworkRequest resetEmailRequest = new NetworkRequest(handler);
        // run the request
        resetEmailRequest.execute(new GeneralHttpClient(serverUrl, params, "POST", "resetEmail"));
        return resetEmailRequest;
    }

    // resend activation
    public static NetworkRequest resendActivation(String email, Handler handler) throws UnsupportedEncodingException {
        // generate the request
        String serverUrl = CommonUtils.getHostServer() + "users/send_activation.json";

        // params
        String params = "email=" + URLEncoder.encode(email, "UTF-8");

        NetworkRequest resendActivationRequest = new NetworkRequest(handler);
        // run the request
        resendActivationRequest.execute(new GeneralHttpClient(serverUrl, params, "POST", "resendActivation"));
        return resendActivationRequest;
    }

    // update user with info
    public static NetworkRequest updateUserWithInfo(String info, Handler handler) {
        NetworkRequest updateInfoRequest = null;
        try {
            // generate the request
            String serverUrl = CommonUtils.getHostServer() + "users/me.json";
            // params
            String params = info;
            GeneralHttpClient request = new GeneralHttpClient(serverUrl, params, "PUT", "updateUserWithInfo");

            // generate the request
            updateInfoRequest = new NetworkRequest(handler);
            // run the request
            updateInfoRequest.execute(request);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return updateInfoRequest;
    }

    public static NetworkRequest updateUserWithInfo(Map<String, String> info, Map<String, Object> imageInfo, Handler handler) {
        NetworkRequest updateInfoRequest = null;
        try {
            // generate the request
            String serverUrl = CommonUtils.getHostServer() + "users/me.json";

            // params
            String params = null;
            // update user image request
            GeneralHttpClient request = new GeneralHttpClient(serverUrl, params, "PUT_IMAGE", "updateUserWithInfo");
            request.setImageParams(imageInfo);
            // update user params
            request.setUserParams(info);

            // generate the request
            updateInfoRequest = new NetworkRequest(handler);
            // run the request
            updateInfoRequest.execute(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return updateInfoRequest;
    }

    public static void loginToAccount(String aemail, String apassword) {
        // set the details
        userInfo = null;
        status = User_Status.PTSGENGINE_USER_STATUS_CONNECTING;
        sendUserStateBroadcast();
        try {
            email = aemail;
            password = apassword;
            // check if email and password is null
            if (email != null && email.length() > 0 && password != null && password.length() > 0) {
                // DEBUG CODE
                DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login->proceed");

                // install the cookie handler for any webview to work
                // properly
                CookieHandler.setDefault(globalCookieManager);
                loginRequest = login(email, password);
            } else { // user is actually logged out
                // debug code
                DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login->set to logged out");
                userInfo = null;
                status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private static void processLoginResponse(String body) {
        // stop login request
        loginRequest = null;

        try {
            JSONObject jObj = new JSONObject(body);
            JSONObject jObjBody = jObj.optJSONObject("response");
            if (jObjBody == null) {
                processLoginErrorResponse();
            } else {

                // debug code
                DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login body->" + jObjBody);

                // check status
                int loginStatus = Integer.valueOf(jObjBody.get("status").toString());
                // check for a 403, which means its an error
                // 403 = user account is inactive
                if (loginStatus == 403) {
                    // store the details
                    Object modEmail = email;
                    Object modPassword = password;
                    userInfo = null;

                    loginError = "";
                    ApplicationPeriodTrackerLite.setAccountInActive(true);

                    activationExpirationDaysLeft = Integer.valueOf(jObjBody.get("days_left_before_expiry").toString());
                    saveEmailForBackup((String) modEmail);
                    saveUserPassword((String) modPassword);
                    ApplicationPeriodTrackerLite.saveLoginStatusForBackup("403");
                    ApplicationPeriodTrackerLite.setFirstTimeLoginStatus(true);

                    updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_INACTIVE);

                }
                // account has invalid details
                else if (loginStatus == 401) {

                    // debug code
                    DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login 401");

                    // store the details
                    loginError = jObjBody.get("error_message").toString();
                    userInfo = null;
                    ApplicationPeriodTrackerLite.saveLoginStatusForBackup("401");
                    updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_INVALID);

                } else if (loginStatus == 200) {

                    // debug code
                    DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login successful");

                    // first time login
                    // reset the status
                    boolean didFirstTimeLogin = ApplicationPeriodTrackerLite.getFirstTimeLoginStatus();
                    if (didFirstTimeLogin) {
                        ApplicationPeriodTrackerLite.setFirstTimeLoginStatus(false);
                    }
                    // reset count
                    activationExpirationDaysLeft = 0;
                    // store the details if we already have them
                    Object modObjEmail = email;
                    Object modObjPassword = password;
                    saveEmailForBackup((String) modObjEmail);
                    saveUserPassword((String) modObjPassword);
                    ApplicationPeriodTrackerLite.saveLoginStatusForBackup("200");
                    ApplicationPeriodTrackerLite.setAccountInActive(false);
                    loginError = "";

                    Map<Object, Object> responseMap = CommonUtils.getMapOfJSonObject(jObjBody);
                    // set the user info
                    userInfo = new UserProfile(responseMap);

                    if (ApplicationPeriodTrackerLite.isLite()) {
                        // we set patron information of lite
                        if (responseMap.containsKey("patron_info")) {
                            try {
                                JSONObject patronJObject = (JSONObject) responseMap.get("patron_info");
                                setPatronInformation(CommonUtils.getMapOfJSonInStringKeys(patronJObject));
                            } catch (ClassCastException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (responseMap.containsKey("joined_challenges")) {
                            hasJoinedChallenges = Boolean.valueOf(responseMap.get("joined_challenges").toString());
                        }
                    }

                    if (getPatronStatus() != PTPatronStatus.PTPatronStatusActive) {
                        // if the patron status is not active then we re-query
                        // purchase
                        PatronSubscriptionEngine.instance().queryCachedPurchases();
                        // set back to monthly if needed
                        if (ApplicationPeriodTrackerLite.getBackupSchedule().equalsIgnoreCase("Weekly")) {
                            DisplayLogger.instance().debugLog(true, "**** Application", "switch back to Monthly");
                            ApplicationPeriodTrackerLite.setBackupSchedule("Monthly");
                        }
                    }

                    // set the status
                    updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_ACTIVE);

                    if (hasJoinedChallenges) {
                        updateHealthChallengesCountWithRegisterRemoteDevice(false);
                    }
                    if (CommonUtils.isLanguageEnglish()) {
                        registerDeviceToServer();
                    } else {
                        // we don't allow non english users to use PN
                        deregisterDeviceFromServer();
                    }

                    // check to see if the user has any settings to save back up
                    // to server
                    sendTTCModeStatusChangeIfNeeded(userInfo.getTtcModeStatus());
                    sendPregnancyModeStatusChangeIfNeeded(userInfo.getPregnancyModeStatus());

                    // start backup manager
                    AccountBackupManager.getInstance().start();

                    // we check to see if Backup Schedule has a blank
                    // string..if it does we set it to Monthly
                    if (ApplicationPeriodTrackerLite.getBackupSchedule().length() == 0) {
                        ApplicationPeriodTrackerLite.setBackupSchedule("Monthly");
                    }
                }

            }
            ApplicationPeriodTrackerLite.saveSocialState();

        } catch (JSONException je) {

            je.printStackTrace();

            processLoginErrorResponse();
        }

        setIsManualLogin(false);
    }

    private static void processLoginErrorResponse() {
        // stop the request
        loginRequest = null;
        setIsManualLogin(false);

        userInfo = null;
        // compose the error
        updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_ERROR);
    }

    private static void updateAppWithStatusUpdate() {
        // we refresh the partner engine to show correct state
        PartnerWebServiceEngine.getInstance().processUserStateChange();
        // social engine will receive this user state change
        SocialEngine.receivedUserStateChange();
        // notify fitbit that a user state change has happened
        FitbitWebServiceEngine.getInstance().processUserStateChange();
    }

    public static Pusher getPusherInstance() {
        return pusher;
    }

    public static HttpAuthorizer getAuthorizer() {
        return authorizer;
    }

    /**
     * Connect to Pusher..gets and authorization Url
     */
    public static void connectToPusher() {
        if (ApplicationPeriodTrackerLite.hasInternetConnection()
                && (ApplicationPeriodTrackerLite.getAppMode() == 2 || ApplicationPeriodTrackerLite.getAppMode() == 1)) {
            // check if null
            if (pusher == null) {
                // set the authorization url
                String authURL = "auth_pusher";

                // set the authorizer url
                authorizer = new HttpAuthorizer(CommonUtils.getHostServer() + authURL);

                // create a pusher option (auth uses these options)
                PusherOptions options = new PusherOptions();
                options.setAuthorizer(authorizer);
                // the realtime server is on the host of the host setting
                URI realtime = CommonUtils.getRealtimeServer();
                options.setHost(realtime.getHost()).setWsPort(realtime.getPort()).setWssPort(realtime.getPort())
                        .setEncrypted("wss".equals(realtime.getScheme()));
                pusher = new Pusher(getPusherServer(), options);
            }

            // now connect to the server
            pusher.connect(new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange change) {
                    // nothing is done once connected
                    if (change.getCurrentState().equals(ConnectionState.CONNECTED)) {
                    }
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    // debug message
                    DisplayLogger.instance().debugLog(true, "**** SocialEngine", "Error");
                }
            }, ConnectionState.ALL);
        }
    }

    /**
     * Disconnect from pusher
     */
    public static void disConnectFromPusher() {
        // nullify
        if (pusher != null) {
            pusher.disconnect();
            pusher = null;

        }

        // nullify
        if (authorizer != null) {
            authorizer = null;
        }
    }

    /**
     * Get the pusher server base on development,staging,launch
     */
    public static String getPusherServer() {

        return (ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Production") ? PRODUCTION_PUSHER_KEY
                : ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Staging") ? STAGING_PUSHER_KEY : DEVELOPMENT_PUSHER_KEY);
    }

    // logout ..expects response
    private static void logoutFromAccountExpectingResponse() {

        logout(requestHandler);

    }

    public static void logoutFromAccount() {
        // this is asynchronous
        if (ApplicationPeriodTrackerLite.isDeluxe() || PatronSubscriptionEngine.isPatronSubscriber() || getRemoteDeviceAssignedId() != null
                || ApplicationPeriodTrackerLite.getAppMode() == 1
                || (ApplicationPeriodTrackerLite.getAppMode() == 2 && userInfo != null && userInfo.getCompanionStatus() == 2)) {
            // debug code
            DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "logout with deregister first->");
            deregisterDeviceAndLogout();

        } else {
            logout(null);
            // this is synchronous
            processLogoutResponse();
        }
    }

    // process logged out error response
    private static void processLogoutErrorResponse() {
        logoutRequest = null;

        updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_ERROR);
    }

    // process logged out response
    public static void processLogoutResponse() {

        // debug code
        DisplayLogger.instance().debugLog(true, "**** User Account Engine", "proceedWithLogout->");

        // flag that the request has stopped
        logoutRequest = null;
        shouldSocialProcessLoggedOut = true;
        cleanupAccountInformation();

        // flag that the user state has changed
        updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT);
    }

    // clean up the account information
    private static void cleanupAccountInformation() {

        // debug code
        DisplayLogger.instance().debugLog(true, "**** User Account Engine", "cleanupAccountInformation->");

        // clear the credentials in amazon
        ApplicationPeriodTrackerLite.getAmazonClientMgr().clearCredentials();

        // cleanup user-profile
        if (userInfo != null) {
            userInfo.cleanup();
            userInfo = null;
        }

        // reset back up status
        ApplicationPeriodTrackerLite.setLastBackup("never");

        // remove the user backup only settings
        ApplicationPeriodTrackerLite.setBackupSchedule("");

        // clear the saved email and password
        saveEmailForBackup("");

        saveUserPassword("");
        ApplicationPeriodTrackerLite.saveSocialState(); // save state
        ApplicationPeriodTrackerLite.clearMonthlyBackup();

        ApplicationPeriodTrackerLite.setAccountInActive(false);

        resetPatronInformation();

        // also stop the backup manager
        AccountBackupManager.getInstance().stop();

        // we set it to true
        ApplicationPeriodTrackerLite.setDidUserLoginFromLogout(true);

        // reset the health challenges count
        healthChallengesCount = 0;
        hasJoinedChallenges = false;

        // clean up webview cookies
        cleanupWebViewCookies();
    }

    private static void cleanupWebViewCookies() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(CommonUtils.getCommonContext());
            cookieSyncMngr.startSync();
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public static void registerDeviceToServer() {
        DisplayLogger.instance().debugLog(true, TAG, "registerDeviceToServer");
        if (CommonUtils.isLanguageEnglish()) {
            boolean hasHealthChallenge = ApplicationPeriodTrackerLite.isLite() && hasJoinedChallenges;
            boolean isPatronSuscriber = ApplicationPeriodTrackerLite.isLite() && PatronSubscriptionEngine.isPatronSubscriber();
            if (ApplicationPeriodTrackerLite.isDeluxe() || isPatronSuscriber || hasHealthChallenge || ApplicationPeriodTrackerLite.getAppMode() == 1
                    || (ApplicationPeriodTrackerLite.getAppMode() == 2 && userInfo.getCompanionStatus() == 2)) {
                DisplayLogger.instance().debugLog(true, TAG, "registerDeviceToServer successful->");
                String token = FirebaseInstanceId.getInstance().getToken();
                String appId = CommonUtils.getCommonContext().getPackageName();

                String assignedId = getRemoteDeviceAssignedId();
                if (assignedId == null) {
                    DisplayLogger.instance().debugLog(true, TAG, "registerDeviceToServer->token null");
                    // we are not registered
                    registerRequest = WebServiceManager.sendRemoteDevice(token, appId, requestHandler);
                }
            }
        }
    }

    public static void deregisterDeviceFromServer() {
        DisplayLogger.instance().debugLog(true, TAG, "deregisterDeviceFromServer->");
        logoutAfterDeregister = false;
        deleteRemoteDevice();
    }

    public static void deleteRemoteDevice() {
        DisplayLogger.instance().debugLog(true, TAG, "deleteRemoteDevice->");
        String assignedId = getRemoteDeviceAssignedId();
        if (assignedId != null) {
            DisplayLogger.instance().debugLog(true, TAG, "deleteRemoteDevice->");

            deregisterRequest = WebServiceManager.deleteRemoteDevice(assignedId, requestHandler);
        }
    }

    /**
     * Deregister the push token and also logout
     */
    public static void deregisterDeviceAndLogout() {
        DisplayLogger.instance().debugLog(true, TAG, "deregisterDeviceAndLogout->");

        logoutAfterDeregister = true;
        deleteRemoteDevice();
        if (getRemoteDeviceAssignedId() == null) {
            // nothing to delete, so log out straight away
            logoutAfterDeregister = false;
            logoutFromAccountExpectingResponse();
        }
    }

    public static String getRemoteDeviceAssignedId() {
        String remoteId = null;
        String token = FirebaseInstanceId.getInstance().getToken();
        String appId = CommonUtils.getCommonContext().getPackageName();
        // find the remote_device
        if (userInfo != null) {
            ArrayList<RemoteDevice> remoteDevices = userInfo.getRemoteDevices();
            if (remoteDevices != null) {
                for (RemoteDevice remDeviceObj : remoteDevices) {
                    if (remDeviceObj.getAppId().equalsIgnoreCase(appId) && remDeviceObj.getOperatingSystem().equalsIgnoreCase("android")
                            && remDeviceObj.getToken().equalsIgnoreCase(token)) {
                        // we have it
                        remoteId = remDeviceObj.getId();
                        DisplayLogger.instance().debugLog(true, TAG, "getRemoteDeviceASsignedId->" + remoteId);
                        return remoteId;
                    }
                }
            }
        }
        DisplayLogger.instance().debugLog(true, TAG, "getRemoteDeviceASsignedId->" + remoteId);
        return remoteId;
    }

    public static void removeRemoteDeviceWithId(String id) {
        DisplayLogger.instance().debugLog(true, TAG, "removeRemoteDeviceWithId->");
        if (userInfo != null) {
            ArrayList<RemoteDevice> remoteDevices = userInfo.getRemoteDevices();
            if (remoteDevices != null) {
                Iterator<RemoteDevice> itemIterator = remoteDevices.iterator();
                while (itemIterator.hasNext()) {
                    RemoteDevice oldRemDevice = itemIterator.next();
                    if (oldRemDevice != null) {
                        if (oldRemDevice.getId().equalsIgnoreCase(id)) {
                            itemIterator.remove();
                        }
                    }
                }
            }
        }
    }

    private static void processTokenCorrectResponse(String requestType, String responseString) {
        // DEBUG CODE
        DisplayLogger.instance().debugLog(true, TAG, "processCorrectResponse->" + requestType);
        DisplayLogger.instance().debugLog(false, TAG, "processCorrectResponse->" + responseString);
        if (requestType.equalsIgnoreCase("sendRemoteDevice")) {
            // flag that the request has stopped
            registerRequest = null;
            try {
                JSONObject jObj = new JSONObject(responseString);
                // get the remote device
                RemoteDevice newRemDevice = new RemoteDevice(jObj.optString("remote_device"));
                if (userInfo != null) {
                    ArrayList<RemoteDevice> remoteDevices = userInfo.getRemoteDevices();
                    remoteDevices.add(newRemDevice);
                }

            } catch (JSONException je) {
                je.printStackTrace();

                processTokenErrorResponse(requestType);
            }

        } else if (requestType.equalsIgnoreCase("deleteRemoteDevice")) {
            // flag that the request has stopped
            deregisterRequest = null;

            // update remote device list
            String assignedId = getRemoteDeviceAssignedId();
            removeRemoteDeviceWithId(assignedId);

            if (logoutAfterDeregister) {
                logoutAfterDeregister = false;
                logoutFromAccountExpectingResponse();
            }
        }

    }

    private static void processTokenErrorResponse(String requestType) {
        DisplayLogger.instance().debugLog(true, TAG, "processTokenErrorResponse->" + requestType);
        if (requestType.equalsIgnoreCase("sendRemoteDevice")) {
            registerRequest = null;
        } else if (requestType.equalsIgnoreCase("deleteRemoteDevice")) {
            deregisterRequest = null;
        }
    }

    // we return the decrypted user password
    public static String getUserPassword() {
        String pass = getPasswordForBackup();
        // decrypt only if the password was migrated and is not empty
        if (ApplicationPeriodTrackerLite.hasMigratedPassword() && pass.length() > 0) {
            // now decrypted it
            pass = KeyStoreManager.getInstance().getDecryptPassword(pass);
        } else {
            // debug code
            DisplayLogger.instance().debugLog(true, "UAE", "getUserPassword:pass not decrypted");
        }
        return pass;
    }

    // we return a boolean on whether the user has migrated the password
    // sucesfully
    public static boolean saveUserPassword(String userPass) {
        boolean success = true; // was this succesfull
        // debug code
        DisplayLogger.instance().debugLog(true, "UAE", "saveUserPassword->");
        if (userPass.length() > 0) {
            // encrypt the data
            String encryptedStr = KeyStoreManager.getInstance().getEncryptPassword(userPass);

            // debug code
            DisplayLogger.instance().debugLog(true, "UAE", "saveUserPassword:encrypted->" + encryptedStr);

            if (encryptedStr != null) {
                savePasswordForBackup(encryptedStr);
            } else {
                // encryption failed: save the user pass as plain text
                savePasswordForBackup(userPass);
                // set migration to false so it is tried again
                ApplicationPeriodTrackerLite.setHasMigratedPassword(false);
                // flag that the process was not succesful
                success = false;
            }
        } else {
            savePasswordForBackup(userPass);
            // flag that the process was not succesful
            success = false;
        }

        return success;
    }

    // we migrate the password from the old backing store
    private static void processPasswordMigration() {
        // check if we have migrated the password
        if (!ApplicationPeriodTrackerLite.hasMigratedPassword()) {
            // now find the password and email
            String email = getEmailForBackup();
            String pass = getPasswordForBackup();
            // start the proccess of saving
            if (email.length() > 0 && pass.length() > 0) {
                boolean result = saveUserPassword(pass);
                // now we set the migration flag to the given result
                ApplicationPeriodTrackerLite.setHasMigratedPassword(result);
            }
            // there was no password to migrate
            else {
                ApplicationPeriodTrackerLite.setHasMigratedPassword(true);
            }
        }
    }

    public static void saveEmailForBackup(String aString) {
        // save the email
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("user_o", aString);
    }

    public static String getEmailForBackup() {
        // read the saved email
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("user_o");
    }

    private static void savePasswordForBackup(String aString) {
        // save the password
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("password_user_new", aString);
    }

    private static String getPasswordForBackup() {
        // read the saved password
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("password_user_new");
    }

    // see if the user is the current logged in user
    public static boolean isCurrentUser(String uID) {
        boolean userFound = false;

        if (userInfo != null) {
            DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "current user ID->" + userInfo.getUniqueID());
            if (userInfo.getUniqueID().matches(uID))
                userFound = true;
        }

        return userFound;
    }

    /**
     * @return the integer value of this current state
     */
    public static int getIntOfCurrentStatus() {
        int statusInt;
        switch (status) {
        case PTSGENGINE_USER_STATUS_UNKNOWN:
            statusInt = 0;
            break;
        case PTSGENGINE_USER_STATUS_CONNECTING:
            statusInt = 1;
            break;
        case PTSGENGINE_USER_STATUS_ACTIVE:
            statusInt = 2;
            break;
        case PTSGENGINE_USER_STATUS_INACTIVE:
            statusInt = 3;
            break;
        case PTSGENGINE_USER_STATUS_INVALID:
            statusInt = 4;
            break;
        case PTSGENGINE_USER_STATUS_ERROR:
            statusInt = 5;
            break;
        case PTSGENGINE_USER_STATUS_NOINTERNET:
            statusInt = 6;
            break;
        case PTSGENGINE_USER_STATUS_LOGGED_OUT:
        default:
            statusInt = 7;
            break;
        }
        return statusInt;
    }

    /**
     * @return the status of an integer value
     */
    public static User_Status getStatusOfIntValue(int value) {
        User_Status status;
        switch (value) {
        case 0:
            status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
            break;
        case 1:
            status = User_Status.PTSGENGINE_USER_STATUS_CONNECTING;
            break;
        case 2:
            status = User_Status.PTSGENGINE_USER_STATUS_ACTIVE;
            break;
        case 3:
            status = User_Status.PTSGENGINE_USER_STATUS_INACTIVE;
            break;
        case 4:
            status = User_Status.PTSGENGINE_USER_STATUS_INVALID;
            break;
        case 5:
            status = User_Status.PTSGENGINE_USER_STATUS_ERROR;
            break;
        case 6:
            status = User_Status.PTSGENGINE_USER_STATUS_NOINTERNET;
            break;
        default:
            status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
            break;
        }
        return status;
    }

    /**
     * Send the user state change to interested activities
     */
    private static void sendUserStateBroadcast() {

        // DEBUG CODE
        DisplayLogger.instance().debugLog(true, TAG, "sendUserStateBroadcast->" + getIntOfCurrentStatus());

        Intent intent = new Intent(USER_STATE_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    public static String getEncodedString(String inString) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(inString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public static boolean getIsManualLogin() {
        return isManualLogin;
    }

    public static void setIsManualLogin(boolean aIsManualLogin) {
        isManualLogin = aIsManualLogin;
    }

    public static PTPatronStatus getPatronStatus(int anIntValue) {

        PTPatronStatus patronStatus;
        switch (anIntValue) {
        case 0:
            patronStatus = PTPatronStatus.PTPatronStatusNone;
            break;
        case 1:
            patronStatus = PTPatronStatus.PTPatronStatusActive;
            break;
        case 2:
            patronStatus = PTPatronStatus.PTPatronStatusExpired;
            break;
        case 3:
            patronStatus = PTPatronStatus.PTPatronStatusInvalid;
            break;
        default:
            patronStatus = PTPatronStatus.PTPatronStatusNone;
            break;

        }
        return patronStatus;
    }

    public static void setPatronInformation(Map<String, String> patronInformation) {
        if (patronInformation != null) {
            if (patronInformation.containsKey("patron_subscription_status")) {
                setPatronStatus(getPatronStatus(Integer.valueOf(patronInformation.get("patron_subscription_status"))));
            }
            if (patronInformation.containsKey("patron_subscription_android_free_trial_used")) {
                setPatronSubscriptionAndroidFreeTrialUsed(Boolean.valueOf(patronInformation.get("patron_subscription_android_free_trial_used")));
            }
            if (patronInformation.containsKey("patron_subscription_expires_at")) {
                setPatronSubscriptionExpiryDate(SocialUtility.convertStringTimeToDate(patronInformation.get("patron_subscription_expires_at")));
                setPatronSubscriptionExpiryString(patronInformation.get("patron_subscription_expires_at"));
            }
            if (patronInformation.containsKey("patron_subscription_created_at")) {
                setPatronSubscriptionCreationDate(SocialUtility.convertStringTimeToDate(patronInformation.get("patron_subscription_created_at")));
                setPatronSubscriptionCreationString(patronInformation.get("patron_subscription_created_at"));
            }
            if (patronInformation.containsKey("patron_subscription_platform")) {
                setPatronSubscriptionPlatform(patronInformation.get("patron_subscription_platform"));
            }
            if (patronInformation.containsKey("patron_subscription_cancelled_at_period_end")) {
                setPatronSubscriptionCancelAtPeriodEnd(Boolean.valueOf(patronInformation.get("patron_subscription_cancelled_at_period_end")));
            }
        }
    }

    private static void resetPatronInformation() {
        setPatronStatus(getPatronStatus(0));
        setPatronSubscriptionAndroidFreeTrialUsed(false);
        setPatronSubscriptionExpiryDate(null);
        setPatronSubscriptionCreationDate(null);
        setPatronSubscriptionExpiryString(null);
        setPatronSubscriptionCreationString(null);
        setPatronSubscriptionPlatform("");
        setPatronSubscriptionCancelAtPeriodEnd(false);
    }

    public static PTPatronStatus getPatronStatus() {
        int patronStatusInt = ApplicationPeriodTrackerLite.getSharedPreferences().getInt("patronStatus", 0);
        return getPatronStatus(patronStatusInt);
    }

    private static void setPatronStatus(PTPatronStatus patronStatus) {
        ApplicationPeriodTrackerLite.getSharedPreferences().edit().putInt("patronStatus", patronStatus.getIntValue()).apply();
    }

    public static Date getPatronSubscriptionExpiryDate() {
        long patronSubscriptionExpiryDateLong = ApplicationPeriodTrackerLite.getSharedPreferences().getLong("patronSubscriptionExpiryDate", 0);
        return patronSubscriptionExpiryDateLong > 0 ? new Date(patronSubscriptionExpiryDateLong) : null;
    }

    private static void setPatronSubscriptionExpiryDate(Date patronSubscriptionExpiryDate) {
        if (patronSubscriptionExpiryDate != null) {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().putLong("patronSubscriptionExpiryDate", patronSubscriptionExpiryDate.getTime()).apply();
        } else {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().remove("patronSubscriptionExpiryDate").apply();
        }
    }

    public static String getPatronSubscriptionExpiryString() {
        return ApplicationPeriodTrackerLite.getSharedPreferences().getString("patronSubscriptionExpiryString", "");
    }

    private static void setPatronSubscriptionExpiryString(String patronSubscriptionExpiryString) {
        if (patronSubscriptionExpiryString != null) {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().putString("patronSubscriptionExpiryString", patronSubscriptionExpiryString).apply();
        } else {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().remove("patronSubscriptionExpiryString").apply();
        }
    }

    public static Date getPatronSubscriptionCreationDate() {
        long patronSubscriptionCreationDateLong = ApplicationPeriodTrackerLite.getSharedPreferences().getLong("patronSubscriptionCreationDate", 0);
        return patronSubscriptionCreationDateLong > 0 ? new Date(patronSubscriptionCreationDateLong) : null;
    }

    private static void setPatronSubscriptionCreationDate(Date patronSubscriptionCreationDate) {
        if (patronSubscriptionCreationDate != null) {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().putLong("patronSubscriptionCreationDate", patronSubscriptionCreationDate.getTime())
                    .apply();
        } else {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().remove("patronSubscriptionCreationDate").apply();
        }
    }

    public static String getPatronSubscriptionCreationString() {
        return ApplicationPeriodTrackerLite.getSharedPreferences().getString("patronSubscriptionCreationString", "");
    }

    private static void setPatronSubscriptionCreationString(String patronSubscriptionCreationString) {
        if (patronSubscriptionCreationString != null) {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().putString("patronSubscriptionCreationString", patronSubscriptionCreationString).apply();
        } else {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().remove("patronSubscriptionCreationString").apply();
        }
    }

    public static String getPatronSubscriptionPlatform() {
        return ApplicationPeriodTrackerLite.getSharedPreferences().getString("patronSubscriptionPlatform", "");
    }

    private static void setPatronSubscriptionPlatform(String patronSubscriptionPlatform) {
        if (patronSubscriptionPlatform != null) {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().putString("patronSubscriptionPlatform", patronSubscriptionPlatform).apply();
        } else {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().remove("patronSubscriptionPlatform").apply();
        }
    }

    public static boolean getPatronSubscriptionAndroidFreeTrialUsed() {
        return ApplicationPeriodTrackerLite.getSharedPreferences().getBoolean("patronSubscriptionAndroidFreeTrialUsed", false);
    }

    private static void setPatronSubscriptionAndroidFreeTrialUsed(boolean patronSubscriptionAndroidFreeTrialUsed) {
        ApplicationPeriodTrackerLite.getSharedPreferences().edit().putBoolean("patronSubscriptionAndroidFreeTrialUsed", patronSubscriptionAndroidFreeTrialUsed)
                .apply();
    }

    public static boolean getPatronSubscriptionCancelAtPeriodEnd() {
        return ApplicationPeriodTrackerLite.getSharedPreferences().getBoolean("patronSubscriptionCancelAtPeriodEnd", false);
    }

    private static void setPatronSubscriptionCancelAtPeriodEnd(boolean patronSubscriptionCancelAtPeriodEnd) {
        ApplicationPeriodTrackerLite.getSharedPreferences().edit().putBoolean("patronSubscriptionCancelAtPeriodEnd", patronSubscriptionCancelAtPeriodEnd).apply();
    }

    public static int getHealthChallengesCount() {
        return healthChallengesCount;
    }

    public static void updateHealthChallengesCountWithRegisterRemoteDevice(boolean shouldRegDevice) {
        if (ApplicationPeriodTrackerLite.getAppMode() != 2 && CommonUtils.isLanguageEnglish()) {
            // debug code
            DisplayLogger.instance().debugLog(true, "**** User Account Engine", "updateHealthChallengesCount->");
            shouldRegisterRemoteDevice = shouldRegDevice;
            // generate the request
            String serverUrl = CommonUtils.getHostServer() + "users/health_challenge_notifications.json";
            // params
            String params = null;
            healthChallengeRequest = new NetworkRequest(requestHandler);
            // run the request
            healthChallengeRequest.execute(new GeneralHttpClient(serverUrl, params, "GET", "health_notification"));
        }
    }

    private static void processHealthNotification(String body) {
        // flag that the request has stopped
        healthChallengeRequest = null;
        try {
            JSONObject jObj = new JSONObject(body);
            // get the health challenges count
            healthChallengesCount = jObj.getInt("challenges_needed_actions_count");

            Intent intent = new Intent("HealthNotificationCountChange");
            LocalBroadcastManager localBcastMgr = LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
            localBcastMgr.sendBroadcast(intent);
            if (shouldRegisterRemoteDevice) {
                hasJoinedChallenges = jObj.getBoolean("joined_challenges");
                registerDeviceToServer();
                shouldRegisterRemoteDevice = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void processHealthNotificationError() {
        // flag that the request has stopped
        healthChallengeRequest = null;
    }

    public static void updatePatronInfo() {
        if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
            // debug code
            DisplayLogger.instance().debugLog(true, "**** User Account Engine", "updatePatronInfo->");
            // generate the request
            String serverUrl = CommonUtils.getHostServer() + "users/my_profile.json";
            // params
            String params = null;
            updatePatronInfoRequest = new NetworkRequest(requestHandler);
            // run the request
            updatePatronInfoRequest.execute(new GeneralHttpClient(serverUrl, params, "GET", "update_patron_info"));
        }
    }

    private static void processUpdatePatronInfoCorrectResponse(String body) {
        // flag that the request has stopped
        updatePatronInfoRequest = null;
        try {
            JSONObject jObj = new JSONObject(body);
            JSONObject userObject = jObj.getJSONObject("user");
            if (userObject.has("patron_info")) {
                JSONObject patronJObject = (JSONObject) userObject.get("patron_info");
                setPatronInformation(CommonUtils.getMapOfJSonInStringKeys(patronJObject));

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void processUpdatePatronInfoErrorResponse() {
        // flag that the request has stopped
        updatePatronInfoRequest = null;
    }

    private static void sendTTCModeStatusChangeIfNeeded(int ttcModeInt) {
        int TTCModeInt;
        if (TTCManager.isTTCModeEnabled()) {
            // its on
            TTCModeInt = 1;
        } else {
            // its off
            TTCModeInt = 0;
        }
        if (TTCModeInt != ttcModeInt) {
            // we update
            String updateString = "user[ttc_mode]=" + TTCModeInt;
            updateUserWithInfo(updateString, requestHandler);
        }
    }

    private static void sendPregnancyModeStatusChangeIfNeeded(int pregnancyModeInt) {
        int pregnancyModelInt;
        if (PregnancyModeManager.isPregnancyMode()) {
            // its on
            pregnancyModelInt = 1;
        } else {
            // its off
            pregnancyModelInt = 0;
        }
        if (pregnancyModelInt != pregnancyModeInt) {
            // we update
            String updateString = "user[pregnancy_mode]=" + pregnancyModelInt;
            updateUserWithInfo(updateString, requestHandler);
        }
    }

    // RequestHandler to handle Requests submitted
    private static class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // debug code
            DisplayLogger.instance().debugLog(true, TAG, "thread->" + (getLooper() == Looper.getMainLooper()));
            // check if request was canceled
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                Map<String, Object> map = (Map<String, Object>) msg.obj;
                int requestStatus = Integer.valueOf(map.get("http_status").toString());
                String requestName = String.valueOf(map.get("request_name")); // DESERIALIZE
                                                                              // VALUES

                // this one is a success
                if (requestStatus == 200 || requestStatus == 201) {
                    // get the stream inside
                    if (map.get("input_stream") != null) {
                        String streamBuffer = map.get("input_stream").toString();
                        // check for type
                        if (requestName.equalsIgnoreCase("login")) {
                            processLoginResponse(streamBuffer);
                        } else if (requestName.equalsIgnoreCase("logout")) {
                            processLogoutResponse();
                        } else if (requestName.equalsIgnoreCase("health_notification")) {
                            processHealthNotification(streamBuffer);
                        } else if (requestName.equalsIgnoreCase("update_patron_info")) {
                            processUpdatePatronInfoCorrectResponse(streamBuffer);
                        } else {
                            processTokenCorrectResponse(requestName, streamBuffer);
                        }
                    } else {
                        if (requestName.equalsIgnoreCase("login")) {
                            processLoginErrorResponse();
                        } else if (requestName.equalsIgnoreCase("logout")) {
                            processLogoutErrorResponse();
                        } else if (requestName.equalsIgnoreCase("health_notification")) {
                            processHealthNotificationError();
                        } else {
                            processTokenErrorResponse(requestName);
                        }

                    }
                } else {
                    DisplayLogger.instance().debugLog(true, TAG, "handleMessage:requestStatus->" + requestStatus);
                    // check for type
                    if (requestName != null) {
                        if (requestName.equalsIgnoreCase("login")) {
                            processLoginErrorResponse();
                        } else if (requestName.equalsIgnoreCase("logout")) {
                            processLogoutErrorResponse();
                        } else if (requestName.equalsIgnoreCase("health_notification")) {
                            processHealthNotificationError();
                        } else if (requestName.equalsIgnoreCase("update_patron_info")) {
                            processUpdatePatronInfoErrorResponse();
                        } else {
                            processTokenErrorResponse(requestName);
                        }

                    }
                }
            } // of canceled check
            else {
                setIsManualLogin(false);
            }

        }

    }

}
