/*
 * Manages the signed-in account for the social features: it sends account requests to the host
 * server, keeps the current login state in static fields, and tells the rest of the app when that
 * state changes. Login and logout requests report back through one shared RequestHandler, which
 * sends successful responses to processLoginResponse or processLogoutResponse and failed ones to
 * their error handlers. Every status change made through updateUserStatus notifies the partner and
 * social engines first and may then send a local broadcast. start() reads the saved social state
 * and reconnects the Pusher client, and stop() disconnects it. The other account requests report
 * only to the caller's handler.
 */
package com.solberix.tracker.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.partner.PartnerWebServiceEngine;
import com.solberix.tracker.social.activity.SocialEngine;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is to handle all Social servers transactions such as login, logout, etc..
 */

public class UserAccountEngine	
{
    // states of the current logged in user
	
	public enum User_Status 
	{
		/**
		 * Declaration order matches the integer codes used by getIntOfCurrentStatus and
		 * getStatusOfIntValue: UNKNOWN is 0 up to NOINTERNET at 6, and LOGGED_OUT is 7.
		 */
		PTSGENGINE_USER_STATUS_UNKNOWN,
		PTSGENGINE_USER_STATUS_CONNECTING,
		PTSGENGINE_USER_STATUS_ACTIVE,
		PTSGENGINE_USER_STATUS_INACTIVE,
		PTSGENGINE_USER_STATUS_INVALID,
		PTSGENGINE_USER_STATUS_ERROR,
		PTSGENGINE_USER_STATUS_NOINTERNET,
		PTSGENGINE_USER_STATUS_LOGGED_OUT
	};
	
	/**
	 * Action of the local broadcast sent by sendUserStateBroadcast; the intent has no extras, so
	 * receivers must call getStatus() to learn the new state.
	 */
	public static String 		USER_STATE_BROADCAST = "UserState";
	
	/**
	 * Created once by connectToPusher and cleared by disConnectFromPusher, so the next connect
	 * builds a new client with the current host and key.
	 */
	private static Pusher pusher;
	private static HttpAuthorizer authorizer;
	private static String PRODUCTION_PUSHER_KEY = "YOUR_PRODUCTION_PUSHER_KEY";
	private static String STAGING_PUSHER_KEY 	= "YOUR_STAGING_PUSHER_KEY";
	private static String DEVELOPMENT_PUSHER_KEY = "YOUR_DEVELOPMENT_PUSHER_KEY";
	/**
	 * Shared by login and by logout when a response is awaited, so those server replies come back
	 * to the state logic in this class.
	 */
	private static final RequestHandler loginLogoutHandler = new RequestHandler();
	private static boolean isManualLogin;
	
	/**
	 * Some paths (start, stop, loginToAccount) write this directly, without updateUserStatus, so
	 * no observer is told about those changes.
	 */
	private static User_Status status;
	/**
	 * Credentials from the last loginToAccount call, kept so that processLoginResponse can save
	 * them for backup once the server replies.
	 */
	private static String email;
	private static String password;
	public static UserProfile userInfo;
	public static String loginError;
	/**
	 * Set from the server's days_left_before_expiry on a 403 reply and reset to 0 on a successful
	 * login.
	 */
	public static int    activationExpirationDaysLeft;
	
	private static void setUserStatus(User_Status s) 
	{
		UserAccountEngine.status = s;
				DisplayLogger.instance().debugLog(true, "UserAccountEngine", "setUserStatus->" + status);
	}
	
	public static User_Status getStatus() 
	{
		// Lazy default, so callers never get null, even before any login attempt.
		if(status == null)
			status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
		
				DisplayLogger.instance().debugLog(true, "UserAccountEngine", "getUserStatus->" + status);
		return status;
	}
	
	// let observers know
	public static void updateUserStatus(User_Status s) 
	{
		DisplayLogger.instance()
				.debugLog(true, "UserAccountEngine", "updateUserStatus->" + s);
		// The status is stored before the engines are notified, so they read the new value when
		// they query it.
		setUserStatus(s);
	
		UserAccountEngine.updateAppWithStatusUpdate();
		
		/**
		 * notify social activity frames of user state change only under these
		 * conditions: no companion OR there is a companion and language is English
		 */
		if ((userInfo != null && userInfo.getCompanionStatus() == 0)
				|| (userInfo != null && userInfo.getCompanionStatus() > 0 && CommonUtils.isLanguageEnglish())
				|| userInfo == null)
		{
			sendUserStateBroadcast();
		}
	}
	
	/**
	 * Runs only for English, or for app mode 1 or 2. A saved social state of 7 (or any code
	 * outside 0 to 6) means logged out; any other state logs in again with the saved backup
	 * credentials.
	 */
	public static void start()
    {
		if(CommonUtils.isLanguageEnglish() || ApplicationPeriodTrackerLite.getAppMode() == 2 || ApplicationPeriodTrackerLite.getAppMode() == 1)
		{
		   // Connecting to Pusher first is harmless offline, because connectToPusher itself does
		   // nothing without a connection.
		   UserAccountEngine.connectToPusher();
		   Log.d("UserAccountEngine", "start");
		
		   if(ApplicationPeriodTrackerLite.hasInternetConnection() )
		   {		
			    int intVal = ApplicationPeriodTrackerLite.getSocialState();
			    if(UserAccountEngine.getStatusOfIntValue(intVal) != User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT)
			    {
			    	DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "start->has user info");
			    
			    	String email = ApplicationPeriodTrackerLite.getEmailForBackup();
			    	String password = ApplicationPeriodTrackerLite.getPasswordForBackup();
			        UserAccountEngine.loginToAccount(email, password);
			    }
			    else
			    {
			    	DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "start->user is logged out");
						    
				    UserAccountEngine.userInfo = null;
				    // Set directly, so this path sends no broadcast and does not notify the
				    // engines.
				    UserAccountEngine.status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
			    }
		   }
		   else
		   {
		       // Goes through updateUserStatus, so observers learn that there is no connection.
		       UserAccountEngine.updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
		   }
		}
    }
	
	/**
	 * Only undoes the English case of start; when start ran because of the app mode, the Pusher
	 * connection is left open here.
	 */
	public static void stop()
    {
        if(CommonUtils.isLanguageEnglish())
        {
	        UserAccountEngine.disConnectFromPusher();

	        UserAccountEngine.status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
        }
    }

	/**
	 * Posts form-encoded credentials to sessions.json. The device id, model and OS version are
	 * added only when an Android id is available. The result arrives asynchronously on
	 * requestHandler.
	 */
	private static NetworkRequest login(String newEmail, String newPassword, Handler requestHandler) 
	throws UnsupportedEncodingException, IllegalCharsetNameException
	{
		Log.d("UserAccountEngine", "login");
		NetworkRequest request = null;
		
		// prepare the string for HTTP POST
		String urlstring = CommonUtils.getHostServer() + "sessions.json";
	    String post = "email=" + URLEncoder.encode(newEmail, "UTF-8") +
	           "&password=" + URLEncoder.encode(newPassword, "UTF-8");
	    
	    String deviceID = ApplicationPeriodTrackerLite.getAndroidId();	    	    
	    if(deviceID != null)
		{
	    	String str = String.format("Android %s", android.os.Build.VERSION.RELEASE);
	    	 post += "&device_id=" + URLEncoder.encode(deviceID, "UTF-8") + 
		 	           "&device_model=" + URLEncoder.encode(CommonUtils.getDeviceModel(), "UTF-8") + 
		 	           "&device_os=" + URLEncoder.encode(str, "UTF-8");
		
		    // log only the device part, never the credentials
		    DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login params->" + post.substring(post.indexOf("&device_id=")));
		}
		
		DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login urlstring->" + urlstring);
        request = new NetworkRequest(requestHandler);
		request.execute(new GeneralHttpClient(urlstring, post, "POST", "LOGIN"));
		
		return request;
	}
	
	/**
	 * userInfo is added after an '&' exactly as given, so the caller must pass pairs that are
	 * already form-encoded. device_id is added without encoding. The reply goes only to
	 * requestHandler and does not change the login status here.
	 */
	public static NetworkRequest signup(String signupEmail, String signupPassword, String confirmPassword, String userInfo, Handler requestHandler) 
	throws UnsupportedEncodingException
	{
		// prepare the string for HTTP POST
		String urlstring = CommonUtils.getHostServer() + "users.json";
		
	    String post = "user[email]=" + URLEncoder.encode(signupEmail, "UTF-8") +
	           "&user[password]=" + URLEncoder.encode(signupPassword, "UTF-8") + 
	           "&user[password_confirmation]=" + URLEncoder.encode(confirmPassword, "UTF-8") + 
	           "&user[device_model]=" + URLEncoder.encode(CommonUtils.getDeviceModel(), "UTF-8") + 
	           "&user[device_os]=" + URLEncoder.encode("Android "+android.os.Build.VERSION.RELEASE, "UTF-8");
	    
	    // log only the device part, never the credentials
	    DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "signup->" + post.substring(post.indexOf("&user[device_model]=")));
	    
	    String  deviceID = ApplicationPeriodTrackerLite.getAndroidId();
	    
	    if(deviceID != null)
         	post += "&device_id=" +  deviceID;
	    
	    if(userInfo != null)
    	    post += "&" + userInfo;
	   
	   
	    NetworkRequest request = null;
	    request = new NetworkRequest(requestHandler);
		request.execute(new GeneralHttpClient(urlstring, post, "POST", "SIGNUP"));
		
		return request;
	}
	
	/**
	 * Sends a GET with no body; the server is expected to know the session from the request's
	 * cookies, since no credentials are sent.
	 */
	private static NetworkRequest logout(Handler requestHandler) 
	{
	    DisplayLogger.instance().debugLog(true, "**** User Account Engine", "logout->");
	    
	    String post = null;
		String urlstring = CommonUtils.getHostServer() + "logout.json";
		
	    NetworkRequest request = new NetworkRequest(requestHandler);
		request.execute(new GeneralHttpClient(urlstring, post, "GET", "LOGOUT"));
		
		return request;
	}
	
	/**
	 * Sends the DELETE only when a login email is remembered from loginToAccount; otherwise it
	 * returns null and sends nothing. Any exception is printed and also gives null.
	 */
	public static NetworkRequest deleteAccount(Handler requestHandler)
	{
		NetworkRequest request = null;
		
		try
		{
			if((email != null && email.length() > 0))
			{
					String urlstring = CommonUtils.getHostServer() + "users/remove.json";
					String post = null;
										
					request = new NetworkRequest(requestHandler);
					request.execute(new GeneralHttpClient(urlstring, post, "DELETE", "deleteAccount"));
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return request;
	}
	
	/**
	 * If encoding fails, for example on a null password, the exception is printed and null is
	 * returned without sending a request.
	 */
	public static NetworkRequest changePassword(String pwd, Handler requestHandler)
	{
		NetworkRequest request = null;
		
		try
		{
			// prepare the string for HTTP POST
			String urlstring = CommonUtils.getHostServer() + "users/change_password.json";
			String post = "user[password]=" + URLEncoder.encode(pwd, "UTF-8");
						
			request = new NetworkRequest(requestHandler);
			request.execute(new GeneralHttpClient(urlstring, post, "POST", "changePassword"));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return request;
	}
	
	/**
	 * Unlike changePassword, an encoding failure here is passed to the caller instead of being
	 * swallowed.
	 */
	public static NetworkRequest requestPassword(String email, Handler requestHandler) 
	throws UnsupportedEncodingException
	{
		// prepare the string for HTTP POST
		String urlstring = CommonUtils.getHostServer() + "password_resets.json";
	    String post = "email=" + URLEncoder.encode(email, "UTF-8");
	    
		NetworkRequest request = new NetworkRequest(requestHandler);
		request.execute(new GeneralHttpClient(urlstring, post, "POST", "REQUESTPASSWORD"));
		
		return request;
	}
	
	/**
	 * POST with no body, so the server must work out the account from the session.
	 */
	public static NetworkRequest resetEmail(Handler requestHandler)
	throws UnsupportedEncodingException
	{
		String urlstring = CommonUtils.getHostServer() + "email_changes.json";
		String post = null;
			
		NetworkRequest request = null;
		
		request = new NetworkRequest(requestHandler);
		request.execute(new GeneralHttpClient(urlstring, post, "POST", "resetEmail"));
		
		return request;
	}
	
	public static NetworkRequest resendActivation(String email, Handler requestHandler) throws UnsupportedEncodingException
	{
	
		// prepare the string for HTTP POST
		String urlstring = CommonUtils.getHostServer() + "users/send_activation.json";
	    String post = "email=" + URLEncoder.encode(email, "UTF-8");
	    
	    NetworkRequest request = new NetworkRequest(requestHandler);
	    request.execute(new GeneralHttpClient(urlstring, post, "POST", "resendActivation"));
	    
	    return request;
	}
	
	/**
	 * params is sent as the PUT body exactly as given, so it must already be form-encoded.
	 */
	public static NetworkRequest updateUserWithInfo(String params, Handler requestHandler)
	{
		NetworkRequest request = null;
		
		try
		{
			String urlstring = CommonUtils.getHostServer() + "users/me.json";
			String post = params;
			
			GeneralHttpClient httpRequest = new GeneralHttpClient(urlstring, post, "PUT", "updateUserWithInfo");
			
			request = new NetworkRequest(requestHandler);
			
			request.execute(httpRequest);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return request;
	}
	
	/**
	 * The "PUT_IMAGE" mode sends no string body. The image and user maps are set on the client
	 * before execute, so they are in place when the request runs in the background.
	 */
	public static NetworkRequest updateUserWithInfo(Map<String, String> user_params, Map<String, Object> image_params, Handler requestHandler)
	{
		NetworkRequest request = null;
		
		try
		{
			String urlstring = CommonUtils.getHostServer() + "users/me.json";
			String post = null;
			
			GeneralHttpClient httpRequest = new GeneralHttpClient(urlstring, post, "PUT_IMAGE", "updateUserWithInfo");
			
      
			httpRequest.setImageParams(image_params);
			httpRequest.setUserParams(user_params);
				
			request = new NetworkRequest(requestHandler);
			
			request.execute(httpRequest);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return request;
	}
	
	/**
	 * Clears the profile and marks the state CONNECTING before any reply arrives. The real result
	 * comes later through loginLogoutHandler and processLoginResponse.
	 */
	public static void loginToAccount(String newEmail, String newPassword)
	{
		 Log.d("UserAccountEngine", "login");
		
		 UserAccountEngine.userInfo = null;
		 UserAccountEngine.status = User_Status.PTSGENGINE_USER_STATUS_CONNECTING;
		 
		 try 
		 {
		    	UserAccountEngine.email = newEmail;
				UserAccountEngine.password = newPassword;
	      
				// An empty or null email or password does not reach the server; the user is simply
				// treated as logged out, and no broadcast is sent.
				if( (UserAccountEngine.email != null && UserAccountEngine.email.length() >0) &&
					(UserAccountEngine.password != null && UserAccountEngine.password.length() > 0))
				{
					   DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login->proceed");
					   
					   // A CookieManager is installed only once, as the process-wide default, so
					   // later requests that use the default cookie handler can keep the session
					   // from this login.
					   if(CookieHandler.getDefault() == null)
					   {
						   CookieManager cookieManager = new CookieManager();
						   CookieHandler.setDefault(cookieManager);
							 DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "cookieManager->" + cookieManager);
					   }
					   
				       UserAccountEngine.login(email, password, loginLogoutHandler);
				}
				else
				{
					 DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login->set to logged out");
					
					 UserAccountEngine.userInfo = null;
					 UserAccountEngine.status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
				}
				
			} 
			catch (Exception e) 
			{
				// On an exception here, such as an encoding failure, the status stays CONNECTING,
				// because nothing calls updateUserStatus.
				e.printStackTrace();
			}
	}

	// processing the results
	private static void processLoginResponse(String responseBody)
	{
		try 
		{
			JSONObject jsonObj = new JSONObject(responseBody);
			JSONObject responseObject = jsonObj.optJSONObject("response");
			
			if(responseObject == null)
				  processLoginErrorResponse();
			else
			{
			    DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login body->" + responseObject);
			    
			    int statusResponse = Integer.valueOf((responseObject).get("status").toString());
			    
			    // inactive
			    if(statusResponse == 403){
			    	
			    	String newEmail 	 = UserAccountEngine.email;
			        String newPassword 	 = UserAccountEngine.password;
			        
			        userInfo = null;
			        UserAccountEngine.loginError = "";			        
			        ApplicationPeriodTrackerLite.setAccountInActive(true);
				    UserAccountEngine.activationExpirationDaysLeft = Integer.valueOf((responseObject).get("days_left_before_expiry").toString());
				    
				    ApplicationPeriodTrackerLite.saveEmailForBackup(newEmail);
				    ApplicationPeriodTrackerLite.savePasswordForBackup(newPassword);								
				    // Setting the first-time flag here means the next successful login logs the
				    // analytics event once and then clears it.
				    ApplicationPeriodTrackerLite.saveLoginStatusForBackup("403");
				    
				    ApplicationPeriodTrackerLite.setFirstTimeLoginStatus(true);

			        UserAccountEngine.updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_INACTIVE);
				    
			    }
				
				// unauthorized
				else if(statusResponse == 401){
					DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login 401");
					// The server's error_message is kept in loginError for the UI. On 200 and 403
					// loginError is reset to an empty string.
					UserAccountEngine.loginError = responseObject.get("error_message").toString();
					userInfo = null;
					ApplicationPeriodTrackerLite.saveLoginStatusForBackup("401");
					UserAccountEngine.updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_INVALID);
				}
				
				// logged in
				else if(statusResponse == 200){
					DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login successful");
					// Reached after an earlier 403, this logs "signup_activated" once, the first
					// time the account logs in as active.
					if (ApplicationPeriodTrackerLite.getFirstTimeLoginStatus()) {
						FirebaseAnalytics.getInstance(CommonUtils.getCommonContext()).logEvent("signup_activated", null);
						ApplicationPeriodTrackerLite.setFirstTimeLoginStatus(false);
					}
					UserAccountEngine.activationExpirationDaysLeft = 0;
					
					    String newEmail 	 = UserAccountEngine.email;
				        String newPassword 	 = UserAccountEngine.password;
				        
				        ApplicationPeriodTrackerLite.saveEmailForBackup(newEmail);
				        ApplicationPeriodTrackerLite.savePasswordForBackup(newPassword);								
				        ApplicationPeriodTrackerLite.saveLoginStatusForBackup("200");		
						
				        ApplicationPeriodTrackerLite.setAccountInActive(false);
					    
					    UserAccountEngine.loginError = "";
					    // The profile is built from the whole response object before the status
					    // becomes ACTIVE, so observers that handle the change can read userInfo.
					    UserAccountEngine.userInfo = new UserProfile(CommonUtils.getMapOfJSonObject(responseObject));
					    UserAccountEngine.updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_ACTIVE);
					    
				}
			}
			
			// Persisted after the status has been updated, so the saved state matches the outcome
			// just applied.
			ApplicationPeriodTrackerLite.saveSocialState();
			
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			
            // received error response
       	    processLoginErrorResponse();
		}   	
		
		// The manual-login flag is reset whatever the outcome, once the response has been handled.
		setIsManualLogin(false);
       
	}
	
	/**
	 * Used for unreadable bodies and non-2xx replies to login; it drops the profile and reports
	 * ERROR to observers.
	 */
	private static void processLoginErrorResponse(){
		setIsManualLogin(false);
		userInfo = null;						
		updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_ERROR);
	}
	
	// let everyone know that a status update has occurred
	private static void updateAppWithStatusUpdate() 
	{		
		// notify partner engine
		PartnerWebServiceEngine.getInstance().processUserStateChange();
		
		// notify social engine
		SocialEngine.receivedUserStateChange();
	}
				
    public static Pusher getPusherInstance()			
    {
    	return pusher;
    }
    
	public static HttpAuthorizer getAuthorizer()
	{
		return authorizer;
	}
		
	// for social online interaction
	public static void connectToPusher()
	{	 	
		if(ApplicationPeriodTrackerLite.hasInternetConnection() )
		{		
			if(pusher == null)
			{
				
		       	String authURL = "auth_pusher";
	        	authorizer = new HttpAuthorizer(CommonUtils.getHostServer() + authURL);

		       	PusherOptions options = new PusherOptions();
		       	options.setAuthorizer(authorizer);
		       	pusher = new Pusher(getPusherServer(), options);
			}
			
			pusher.connect(new ConnectionEventListener() 
	        	{
	        	  @Override
	        	  public void onConnectionStateChange(ConnectionStateChange change) 
	        	  {
	        	    			        	    	
	        	    if(change.getCurrentState().equals(ConnectionState.CONNECTED))
	        	    {
	        	    }
	        	  }

	        	  @Override
	        	  public void onError(String message, String code, Exception e) {
	        		       
	        		  	DisplayLogger.instance().debugLog(true, "**** SocialEngine", "Error");
	        		  	
	        	  }
	        	}, ConnectionState.ALL);
		}
	}
	
	/**
	 * Clears both references so that the next connectToPusher builds a new client and authorizer.
	 */
	public static void disConnectFromPusher()
   	{
	    if(pusher != null)
	    {
	    	pusher.disconnect();
	    	pusher = null;
	    }
	    
	    if(authorizer != null)
	    	authorizer = null;
	    
   	}
   
	/**
	 * The comparison ignores case. Any server type other than Production or Staging, including an
	 * unknown one, gets the development key.
	 */
	public static String getPusherServer()
	{
	    if(ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Production"))
	    	return PRODUCTION_PUSHER_KEY;
	    else if(ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Staging"))
	    	return STAGING_PUSHER_KEY;
	    else
	    	return DEVELOPMENT_PUSHER_KEY;
	}
	
	
	/**
	 * Handles logout operations
	 * 
	 * If a response is expected, wait for the async server interaction;
	 * otherwise process the logout immediately
	 * 
	 */
	public static NetworkRequest logoutFromAccount(boolean proceedAfterResponse)
	{
		// With true, local cleanup waits until RequestHandler sees a 200 or 201 logout reply; on
		// failure the status becomes ERROR and the account data is kept. With false, the request
		// is sent with no handler and the user is logged out locally at once, whatever the server
		// replies.
		NetworkRequest request = null;
		
		if(proceedAfterResponse)
			   request = logout(loginLogoutHandler);
		else
		{
				request = logout(null);
				processLogoutResponse();
		}
		
		return request;
	}
	
	/**
	 * Only the status changes; the profile and saved credentials stay, so the user still appears
	 * signed in to local data.
	 */
	private static void processLogoutErrorResponse(){
		updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_ERROR);
	}
	
	// No further action/communication with the backend is needed,
	// so just log out (wipe out user information)
	public static void processLogoutResponse(){
	    
		DisplayLogger.instance().debugLog(true, "**** User Account Engine", "proceedWithLogout->");
		
		// Cleanup runs before the status update, so observers of LOGGED_OUT already see no profile
		// and cleared backup credentials.
		UserAccountEngine.cleanupAccountInformation();	
		UserAccountEngine.updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT);
	}
	
	// clean up information related to this user, particularly in order
	// to proceed with logging out or releasing any resources
	private static void cleanupAccountInformation()
	{
		DisplayLogger.instance().debugLog(true, "**** User Account Engine", "cleanupAccountInformation->");
		
		ApplicationPeriodTrackerLite.getAmazonClientMgr().clearCredentials();
				
		if(userInfo != null)
		{
		    userInfo.cleanup();
			userInfo = null;
		}

		// reset backup settings
		ApplicationPeriodTrackerLite.setLastBackup("never");
		ApplicationPeriodTrackerLite.setBackupSchedule("");
		ApplicationPeriodTrackerLite.saveEmailForBackup("");
		ApplicationPeriodTrackerLite.savePasswordForBackup("");
		ApplicationPeriodTrackerLite.saveSocialState();	
		
		ApplicationPeriodTrackerLite.clearMonthlyBackup();
		
		ApplicationPeriodTrackerLite.setAccountInActive(false);
	}
	
	// see if the user is the current logged in user
	public static boolean isCurrentUser(String uID)
	{
		boolean userFound = false;
				
		if(userInfo != null)
		{
			DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "current user ID->" + userInfo.getUniqueID());
			// String.matches treats uID as a regular expression that must match the whole unique
			// ID, not as a plain string to compare.
			if(userInfo.getUniqueID().matches(uID))
				userFound = true;
		}
		
		return userFound;
	}
	
	/**
	 * Turns the current status into its stored code (0 to 6 in declaration order). LOGGED_OUT
	 * falls to the default and gives 7.
	 */
	public static int getIntOfCurrentStatus()
	{
		int intVal = 0;
		
		switch (UserAccountEngine.status) 
		{
		case PTSGENGINE_USER_STATUS_UNKNOWN:	
			intVal = 0;
		break;
			
        case PTSGENGINE_USER_STATUS_CONNECTING:
        	intVal = 1;
		break;
		
	    case PTSGENGINE_USER_STATUS_ACTIVE:	
	    	intVal = 2;
		break;
			
		case PTSGENGINE_USER_STATUS_INACTIVE:	
			intVal = 3;
		break;
        	
		case PTSGENGINE_USER_STATUS_INVALID:
			intVal = 4;
		break;
				
		case PTSGENGINE_USER_STATUS_ERROR:
			intVal = 5;
		break;
			
		case PTSGENGINE_USER_STATUS_NOINTERNET:	
			intVal = 6;
		break;
			
	    default:
	    	intVal = 7;
	    break;
		}
		
		return intVal;
	}
	
	/**
	 * Reverse of getIntOfCurrentStatus. Any value outside 0 to 6, such as 7 or -1, becomes
	 * LOGGED_OUT, so start() treats an unexpected stored code as logged out.
	 */
	public static User_Status getStatusOfIntValue(int val)
	{
		User_Status statusVal = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
		
		switch (val) 
		{
		case 0:	
			statusVal = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
		break;
			
        case 1:
        	statusVal = User_Status.PTSGENGINE_USER_STATUS_CONNECTING;
		break;
		
	    case 2:	
	    	statusVal = User_Status.PTSGENGINE_USER_STATUS_ACTIVE;
		break;
			
		case 3:	
			statusVal = User_Status.PTSGENGINE_USER_STATUS_INACTIVE;
		break;
        	
		case 4:
			statusVal = User_Status.PTSGENGINE_USER_STATUS_INVALID;
		break;
				
		case 5:
			statusVal = User_Status.PTSGENGINE_USER_STATUS_ERROR;
		break;
			
		case 6:	
			statusVal = User_Status.PTSGENGINE_USER_STATUS_NOINTERNET;
		break;
			
	    default:
	    	statusVal = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
	    break;
		}
		
		return statusVal;
		
	}
		
	// let the social module know that our state has been updated. 
	// the user may be logged in but with various other states, such as 
	// not active, invalid email/password, etc...
	private static void sendUserStateBroadcast()
	{		    
		DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "sendUserStateBroadcast->" + UserAccountEngine.getIntOfCurrentStatus());
		
		Intent  intent = new Intent(USER_STATE_BROADCAST);

		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
	}	
	
	
	// handles the server responses to login and logout requests
	private static class RequestHandler extends Handler 
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	// A cancelled or null message only clears the manual-login flag; the status is left as
	    	// it was, for example CONNECTING.
	    	if(msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED)
	    	{
	    		 Map<String, Object> resp = (Map<String, Object>) msg.obj;
				 int requestStatus = Integer.valueOf(resp.get("http_status").toString());
				 String responseBody;
				 
				 // successful request
				 if ((requestStatus == 200) || (requestStatus == 201)) 
				 {		      
					 	responseBody = resp.get("input_stream").toString();
					 	String requestType = String.valueOf(resp.get("request_name"));
					 	
					    // The case-insensitive match lets the "LOGIN" and "LOGOUT" names set in
					    // login and logout land here. Replies with other request names are
					    // ignored.
					    if(requestType.equalsIgnoreCase("login")){
					
							processLoginResponse(responseBody);	
					    } else if(requestType.equalsIgnoreCase("logout")){
					    	
					    	processLogoutResponse();
					    }
				  }
				  
				  // error request
				  else
				  {		
					    String requestType = String.valueOf(resp.get("request_name"));
					    
					    if(requestType != null){
					    	if(requestType.equalsIgnoreCase("login")){
					
					        	processLoginErrorResponse();
       	
					    	} else if(requestType.equalsIgnoreCase("logout")){
					    	
					        	processLogoutErrorResponse();
					    	} 
					    }
				  }
				  
	    	} else {
	    		UserAccountEngine.setIsManualLogin(false);
	    	}
				 
	    }
	 };

	 /**
	  * Returns an empty string if encoding fails, so callers get no exception and need not check
	  * for null.
	  */
	 public static String getEncodedString(String str)
	 {
		String encodedString = "";
	       					   
		try {
			encodedString = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return encodedString;
	}
	

	/**
	 * Shows whether the current login was started by the user. Every path that finishes handling a
	 * login reply, and every cancelled or null message, resets it to false.
	 */
	public static boolean getIsManualLogin() {
		return isManualLogin;
	}

	public static void setIsManualLogin(boolean isManualLogin) {
		UserAccountEngine.isManualLogin = isManualLogin;
	}
}
