/*
 * Lets a user whose backup account is not yet activated resend the activation email to the backup
 * address, or log out locally. At most one request is tracked, in resendActivationRequest. The
 * handler dismisses the progress dialog, sends the reply to the success or error path, and clears
 * the field. onPause cancels a pending request and closes the dialog itself, because the handler
 * ignores cancelled replies. The caller gets RESULT_OK on cancel when opened from a signup or
 * reminder flow, and 1222 after logout or a successful resend.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBackupAccountResend extends SuperActivity {
	private final RequestHandler requestHandler = new RequestHandler(this);
	private TextView textAccount;
	private String email;
	private ProgressDialog progress;
	/**
	 * Set from intent extras in onCreate. They stay false when there are no extras or the key is
	 * absent.
	 */
	private boolean loadedFromFirstLaunchSignup;
	private boolean loadedFromNoAccountReminder;
	/**
	 * Set when a resend starts, and cleared when its reply is handled or when onPause cancels it.
	 */
	private NetworkRequest resendActivationRequest;

	private static class RequestHandler extends Handler {
		WeakReference<ActivityBackupAccountResend> parentReference;

		public RequestHandler (ActivityBackupAccountResend parent) {
			parentReference = new WeakReference<ActivityBackupAccountResend>(parent);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
				return;
			}
			ActivityBackupAccountResend parentActivity = parentReference.get();
			// Dismissed before the reply is examined, so the dialog closes on success and failure
			// alike.
			parentActivity.progress.dismiss();

			Map<String, Object> resp = (Map<String, Object>) msg.obj;
			final int status = Integer.valueOf(resp.get("http_status").toString());
			String requestType = String.valueOf(resp.get("request_name"));

			if ((status != 200) && (status != 201)) {
				parentActivity.processErrorResponse(requestType);
			}
			else {
				String line = resp.get("input_stream").toString();
				parentActivity.processCorrectResponse(line, requestType);
			}
			
			// Cleared so a later onPause does not try to cancel a request that has already
			// finished.
			parentActivity.resendActivationRequest = null;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_account_resend);

		textAccount = (TextView) findViewById(R.id.edittext_email);
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.progress_bar_please_wait));
		// Read once in onCreate. The same value is shown on screen and sent by
		// resendActivationEmailClick. If it is null, the text view keeps its layout text.
		email = UserAccountEngine.getEmailForBackup();
		if (email != null) {
			textAccount.setText(email);
		}

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			loadedFromFirstLaunchSignup = extras.getBoolean("loaded_from_firstlaunchsignup");
			loadedFromNoAccountReminder = extras.getBoolean("loaded_from_no_backup_reminder");
		}
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_backup_account_resend_titlebar);
		setBackgroundById(R.id.button_backup_account_resend_cancel);
		setBackgroundById(R.id.button_backup_account_resend);
		setBackgroundById(R.id.button_backup_account_log_out);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		applySkin();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Cancel any outstanding requests; the handler ignores them, so their progress dialog is closed here
		if (resendActivationRequest != null) {
			resendActivationRequest.cancel(true);
			resendActivationRequest = null;
			progress.dismiss();
		}
	}

	@Override 
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	public void cancelClick(View v){
		// RESULT_OK is set only when opened from the signup or no-backup-reminder flow. Otherwise
		// the screen finishes without setting a result.
		if(loadedFromNoAccountReminder || loadedFromFirstLaunchSignup){
			setResult(RESULT_OK);
		}
		finish();
	}
	
	public void resendActivationEmailClick(View v){
		try {
			// The dialog is shown before the request is built, which is why the encoding-error
			// path has to dismiss it.
			progress.show();
			resendActivationRequest = UserAccountEngine.resendActivation(email, requestHandler);
		} catch (UnsupportedEncodingException e) {
			// We have an issue with email encoding
			progress.dismiss();
			e.printStackTrace();
		}
	}
	
	public void logOutClick (View v) {
		// Clear amazon specific credentials.
		ApplicationPeriodTrackerLite.getAmazonClientMgr().clearCredentials();
		
		// Logs out locally without a network request. The 1222 result then closes the waiting
		// screen as well.
		UserAccountEngine.processLogoutResponse();
		// If user logged out, move back to parent activity with Activity result 1222 which in turn
		// closes the parent activity as well
		setResult(1222);
		finish();
	}
	
	/**
	 * Handles only "resendActivation". Inner status 200 shows an info dialog whose OK returns 1222
	 * and leaves. Any other status, for example 401, and unparsable JSON both show the same error
	 * dialog as an HTTP failure.
	 */
	private void processCorrectResponse(String response, String requestType) {
		try {
			JSONObject json = new JSONObject(response);
			json = json.getJSONObject("response");
			if(requestType.equalsIgnoreCase("resendActivation")){
				int resendActivationStatus = json.optInt("status");
				if(resendActivationStatus == 200){
					AlertDialog cd = getDialogNeutral(getString(R.string.info), getString(R.string.resend_activation_alert_text,  email), getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(1222);
							onBackPressed();
						}
					});
					cd.show();
				}
				else {
					processErrorResponse(requestType);
				}
			}
		} catch (JSONException e) {
			processErrorResponse(requestType);
		}
	}

	private void processErrorResponse(String requestType) {
		if(requestType.equalsIgnoreCase("resendActivation")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.social_resend_activation_error);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog dialog = builder.create();
			dialog.show();
		}	
	}
}
