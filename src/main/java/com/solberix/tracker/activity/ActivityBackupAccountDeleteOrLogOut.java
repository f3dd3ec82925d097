package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for an account whose backup is active or invalid: shows the email, and offers log out,
 * password reset, email change and account deletion. The layout is chosen once in onCreate from
 * the status at that moment.
 */
public class ActivityBackupAccountDeleteOrLogOut extends ActivityBackupSupport {
	
	private RelativeLayout progress;
	private TextView progressText;
	private EditText email;
	private UserProfile user;
	private Map<String, NetworkRequest> requestsMap;
	
	private final RequestHandler requestHandler = new RequestHandler(this);
	String resetPassResult;
	String resetEmailResult;
	
	/**
	 * Holds the activity only weakly so a pending network reply does not keep a finished activity
	 * in memory.
	 */
	private static class RequestHandler extends Handler {
		WeakReference<ActivityBackupAccountDeleteOrLogOut> parentReference;

		public RequestHandler (ActivityBackupAccountDeleteOrLogOut parent) {
			parentReference = new WeakReference<ActivityBackupAccountDeleteOrLogOut>(parent);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Cancelled requests carry no response map, so they are dropped before any cast or
			// lookup.
			if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
				return;
			}
			ActivityBackupAccountDeleteOrLogOut parentActivity = parentReference.get();
			// Only hides the spinner while the activity is still running; the response itself is
			// still processed below.
			if (!parentActivity.isFinishing() && parentActivity.progress != null) {
				parentActivity.progress.setVisibility(View.INVISIBLE);
			}

			Map<String, Object> resp = (Map<String, Object>) msg.obj;
			// Any status other than 200 or 201 counts as a failure, so a 204 or a redirect goes to
			// processErrorResponse.
			final int status = Integer.valueOf(resp.get("http_status").toString());
			String requestType = String.valueOf(resp.get("request_name"));
			if ((status != 200) && (status != 201)) {
				parentActivity.processErrorResponse(requestType);
			}
			else {
				String line = resp.get("input_stream").toString();
				parentActivity.processCorrectResponse(line, requestType);
			}
			
			// Drops the finished request so onPause does not try to cancel it again.
			WebServiceManager.removeServerRequest(parentActivity.requestsMap, requestType, false);
		}
	}
	
	/**
	 * Refreshes the screen whenever the account engine reports a state change, for example after
	 * logout finishes.
	 */
	private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			ActivityBackupAccountDeleteOrLogOut.this.updateUI();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An invalid account gets the logout layout, every other status gets the delete layout.
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID)
			setContentView(R.layout.activity_backup_account_logout);
		else
			setContentView(R.layout.activity_backup_account_delete);

		requestsMap = new HashMap<String, NetworkRequest>();
		progress = (RelativeLayout) findViewById(R.id.layout_loading);
		progressText = (TextView) findViewById(R.id.textView_loading);
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_backup_account_delete_titlebar);
		setBackgroundById(R.id.button_backup_account_delete_back);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		updateUI();
		
		// Registered in onResume and removed in onPause, so state changes are only handled while
		// the screen is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
		// Cancels outstanding requests on pause; their handler then sees REQUEST_CANCELLED and
		// returns without touching the views.
		WebServiceManager.cancelAllServerRequests(requestsMap);
		
	}
	
	@Override 
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	/**
	 * Maps the current account status to the screen. Connecting and unknown states only show the
	 * spinner, logged out returns 1222 to the caller, and any other status closes the screen.
	 */
	private void updateUI() {
		progress.setVisibility(View.INVISIBLE);
		UserAccountEngine.User_Status status = UserAccountEngine.getStatus();
		if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			email = (EditText) findViewById(R.id.edittext_email);
			email.setEnabled(false);

			// The user is only set for an active account, so changePassClick and changeEmailClick
			// report an empty email when the account is invalid.
			user = ApplicationPeriodTrackerLite.getLoggedUser();
			if (user != null) {
				email.setText(user.getEmail());
			}
		}
		else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
			email = (EditText) findViewById(R.id.edittext_email);
			email.setEnabled(false);

			email.setText(UserAccountEngine.getEmailForBackup());
			
			TextView passwordTextField = (TextView) findViewById(R.id.edittext_password);
			passwordTextField.setText(UserAccountEngine.getUserPassword());
		}
		else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING || status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_UNKNOWN) {
			progress.setVisibility(View.VISIBLE);
		}
		else if(status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT){
			// If user logged out, move back to parent activity with Activity result 1222 which in turn
			// closes the parent activity as well
			setResult(1222);
			// Result 1222 tells the calling screen to close as well.
			onBackPressed();
		}
		else
		{
			// Catchall: close this page
			finish();
		}
	}

	/**
	 * A non-zero app mode logs out the companion session instead of the user account. Completion
	 * arrives through the state broadcast, which calls updateUI.
	 */
	private void proceedWithLogout() {
		progress.setVisibility(View.VISIBLE);
		if (ApplicationPeriodTrackerLite.getAppMode() != 0)
			PartnerWebServiceEngine.getInstance().logoutCompanion();
		else
			UserAccountEngine.logoutFromAccount();
	}

	public void cancelClick(View v){
		onBackPressed();
	}
	
	public void logOutClick (View v) {
		Log.d("ActivityProfile", "logout");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (TTCManager.isTTCModeEnabled())
			builder.setMessage(getString(R.string.logging_out_message_with_ttc));
		else
			builder.setMessage(getString(R.string.logging_out_message));

		builder.setPositiveButton(getString(R.string.logout_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				proceedWithLogout();
			}
		});

		builder.setNegativeButton(getString(R.string.button_cancel), null);
		AlertDialog dialog = builder.create();
		// Showing a dialog can throw if the window is already gone; in that case the dialog is
		// simply skipped.
		try {
			dialog.show();
		}
		catch(Exception ignored){}
		
	}
	
	@SuppressWarnings("unused")
	public void changePassClick(View v){
		resetPassResult = null;
		resetEmailResult = null;
		NetworkRequest request;
		// Needs a loaded user with a non-empty email before a reset request is sent.
		if(user==null || user.getEmail().length() == 0){
			getDialogNeutral(getString(R.string.error), getString(R.string.activity_log_in_email_cannot_be_empty), getString(R.string.button_ok), null).show();
			return;
		}
		try {
			request = UserAccountEngine.requestPassword(user.getEmail(), requestHandler);
			// The key is the name the reply is matched and removed by in the handler.
			WebServiceManager.addServerRequest(requestsMap, "requestPassword", request);
			progress.setVisibility(View.VISIBLE);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	
	@SuppressWarnings("unused")
	public void changeEmailClick(View v){
		resetPassResult = null;
		resetEmailResult = null;
		NetworkRequest request;
		if(user != null && user.getEmail().length() != 0){
			try {
				request = UserAccountEngine.resetEmail(requestHandler);
				WebServiceManager.addServerRequest(requestsMap, "resetEmail", request);
				progress.setVisibility(View.VISIBLE);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else{
			getDialogNeutral(getString(R.string.error), getString(R.string.activity_log_in_email_cannot_be_empty), getString(R.string.button_ok), null).show();
		}
		
	}
	
	@SuppressWarnings("unused")
	public void deleteAcountClick(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.activity_backup_support_delete_account));
		builder.setMessage(getString(R.string.dialog_delete_account_text));
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The backup schedule is cleared only once the user confirms the delete.
				ApplicationPeriodTrackerLite.setBackupSchedule("");
				progressText.setText(getString(R.string.progress_bar_please_wait));
				progress.setVisibility(View.VISIBLE);
				NetworkRequest request = UserAccountEngine.deleteAccount(requestHandler);
				WebServiceManager.addServerRequest(requestsMap, "deleteAccount", request);
			}
		});
		builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		Dialog dialog = builder.create();
		dialog.show();
		
	}

	/**
	 * The body must hold a "response" object whose inner "status" picks the message. Any other
	 * inner status shows nothing, and a parse failure falls back to the error dialog.
	 */
	private void processCorrectResponse(String response, String requestType) {
		try {
			JSONObject json = new JSONObject(response);
			json = json.getJSONObject("response");
			if(requestType.equalsIgnoreCase("REQUESTPASSWORD")){
				// A local variable with the same name as the field; the field itself keeps the
				// null set when the request was sent.
				int resetPassResult = json.optInt("status");
				if(resetPassResult==200){
					String email = json.getString("email");
					getDialogNeutral(getString(R.string.info), getString(R.string.activity_log_in_please_check, email), getString(R.string.button_ok), null).show();
				}
				else if(resetPassResult==401){
					getDialogNeutral(getString(R.string.error), getString(R.string.activity_log_in_reset_password), getString(R.string.button_ok), null).show();
				}
			}
			else if(requestType.equalsIgnoreCase("resetEmail")){
				int resetEmail = json.optInt("status");
				if(resetEmail==200){
					String email = json.getString("email");
					getDialogNeutral(getString(R.string.info), getString(R.string.account_change_email, email), getString(R.string.button_ok), null).show();
				}
				else if(resetEmail==401){
					getDialogNeutral(getString(R.string.error), getString(R.string.reset_email_failed), getString(R.string.button_ok), null).show();
				}
			}
			else if(requestType.equalsIgnoreCase("deleteAccount")){
				// A successful delete is handled as a logout, and 1222 then closes the parent
				// screen too.
				UserAccountEngine.processLogoutResponse();
				// If user deletes the account successfully, move back to parent activity with Activity result 1222 which in turn
				// closes the parent activity as well
				setResult(1222);
				onBackPressed();
			}
		} catch (JSONException e) {
			processErrorResponse(requestType);
		}
	}

	private void processErrorResponse(String requestType) {
		if(requestType.equalsIgnoreCase("REQUESTPASSWORD")){
			getDialogNeutral(getString(R.string.error), getString(R.string.activity_backup_custom_dialog_there_was), getString(R.string.button_ok), null).show();
		}
		else if(requestType.equalsIgnoreCase("resetEmail")){
			getDialogNeutral(getString(R.string.error), getString(R.string.activity_backup_custom_dialog_there_was), getString(R.string.button_ok), null).show();
		}
		else if(requestType.equalsIgnoreCase("deleteAccount")){
			getDialogNeutral(getString(R.string.error), getString(R.string.activity_backup_custom_dialog_there_was), getString(R.string.button_ok), null).show();
		}
	}

}
