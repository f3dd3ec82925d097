/*
 * Signs the user in with email and password, and also offers a password reset and account
 * creation. A login does not return a result here: login() starts the engine call and shows the
 * progress dialog. The outcome arrives later as a local broadcast, received only between onResume
 * and onPause, which dismisses the dialog and runs receiverUserStateChanged. That method picks the
 * next screen from the login status and the three launch flags. A password reset instead posts its
 * reply to RequestHandler, which parses it and shows an info or error dialog. The launch flags are
 * read once in onCreate and also choose the layout and how the sign-in control is enabled.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.partner.ActivityPartnerLogin;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogIn extends ActivityBackupSupport {

	/**
	 * Read from the "loaded_from_settings" extra and false when there are no extras. It selects
	 * the settings layout and the text-colour path in enableDisableLogin.
	 */
	private boolean isFromSettings;
	private boolean isLoadedFromNoAccountReminder;
	/**
	 * When true, the restore-from-backup hint is shown and the flag is forwarded to the backup
	 * screens.
	 */
	private boolean loadedFromFirstLaunchSignup;
	/**
	 * Request code for the new-account screen; onActivityResult finishes this screen only when the
	 * result code also equals 4000.
	 */
	private final int SIGNUP_CODE = 4000;
	/**
	 * Shared by the login and reset flows; whichever reply comes back (the broadcast or the
	 * handler) dismisses it.
	 */
	private ProgressDialog progress;
	/**
	 * The screen is routed first and the dialog dismissed afterwards, so a failed login leaves the
	 * user here with the dialog closed.
	 */
	private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			receiverUserStateChanged();

			if(progress != null) {
				if(progress.isShowing()) {
					progress.dismiss();
				}
			}
		}
	};
	/**
	 * Non-null only while a reset is pending. The handler clears it after a reply, and onPause
	 * clears it after cancelling.
	 */
	private NetworkRequest resetPasswordRequest;
	private final RequestHandler requestHandler = new RequestHandler(this);

	/**
	 * Holds the activity only through a WeakReference, so a queued message does not keep the
	 * activity strongly reachable.
	 */
	private class RequestHandler extends Handler {

		WeakReference<ActivityLogIn> parentReference;

		public RequestHandler(ActivityLogIn parent) {

			this.parentReference = new WeakReference<ActivityLogIn>(parent);
		}

		public void handleMessage(Message msg) {

			if (msg == null||msg.what == GeneralHttpClient.REQUEST_CANCELLED) return;

			ActivityLogIn parentActivity = this.parentReference.get();

			if(parentActivity.progress!=null) {
				if(parentActivity.progress.isShowing()){
					parentActivity.progress.dismiss();
				}
			}

			// The reply map is expected to carry "http_status", "request_name" and, on success,
			// "input_stream".
			Map<String,Object> resp = (Map<String,Object>)msg.obj;

			int status = Integer.valueOf(resp.get("http_status").toString());
			String requestType = String.valueOf(resp.get("request_name"));

			// Only 200 and 201 count as success; a 500, for example, goes to processErrorResponse.
			// A successful body is still checked for its own inner status.
			if(status != 200 && status != 201 ) {
				parentActivity.processErrorResponse(requestType);
			} else {
				String line = resp.get("input_stream").toString();				
				parentActivity.processCorrectResponse(line, requestType);
			}

			// Cleared so that onPause does not cancel a request that has already finished.
			parentActivity.resetPasswordRequest = null;
		}

	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		Bundle b = getIntent().getExtras();
		if (b != null){

			isFromSettings = b.getBoolean("loaded_from_settings");
			loadedFromFirstLaunchSignup = b.getBoolean("loaded_from_firstlaunchsignup");
			isLoadedFromNoAccountReminder =  b.getBoolean("loaded_from_no_backup_reminder");
		}

		// The normal layout is used unless the screen was opened from settings or from the
		// no-account reminder. A first-launch signup still gets the normal layout, with the
		// restore hint made visible.
		if (isFromSettings ==false && isLoadedFromNoAccountReminder == false){


			setContentView(R.layout.activity_log_in );

			EditText password = (EditText) findViewById(R.id.edittext_password);
			EditText email = (EditText) findViewById(R.id.edittext_email);

			if (loadedFromFirstLaunchSignup){
				TextView restoreInstruction = (TextView) findViewById(R.id.textview_restore_from_backup); 
				restoreInstruction.setVisibility(View.VISIBLE);
			}

			// Returning false leaves the touch unconsumed, so the field still takes focus and
			// places the cursor.
			password.setOnTouchListener( new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if ( MotionEvent.ACTION_UP == event.getAction() ) {					
						Log.i("ActivityLogIn", "tapping password");					
						doEmailPasswordTouchEvent(v);					
					}
					return false;
				}
			} );

			email.setOnTouchListener( new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if ( MotionEvent.ACTION_UP == event.getAction() ) {					
						Log.i("ActivityLogIn", "tapping password");					
						doEmailPasswordTouchEvent(v);					
					}
					return false;
				}
			} );


		}else{
			setContentView(R.layout.activity_log_in_settings);

		}


		// These lookups run for both layouts, so each layout must contain edittext_password and
		// edittext_email.
		EditText password = (EditText) findViewById(R.id.edittext_password);
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				enableDisableLogin();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		EditText email = (EditText)findViewById(R.id.edittext_email);
		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				enableDisableLogin();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		
		// Created once and reused by login() and the reset dialog.
		progress = new ProgressDialog( this );
		progress.setMessage( getString(R.string.progress_bar_please_wait) );

	}


	@Override
	protected void applySkin( ) {		
		skinName = ApplicationPeriodTrackerLite.getSkin();	
		setBackgroundById( R.id.layout_log_in_titlebar );
		setBackgroundById( R.id.button_log_in_cancel );
		setBackgroundById( R.id.button_log_in_login );
	}

	@Override
	protected void onResume( ) {

		super.onResume( );

		applySkin( );	

		// Broadcasts sent while the screen is paused are not received, because the receiver is
		// removed in onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
		if (resetPasswordRequest != null) {
			// Cancelling makes the handler get REQUEST_CANCELLED, which it ignores, so the progress
			// dialog is dismissed here.
			resetPasswordRequest.cancel(true);
			resetPasswordRequest = null;
			if(progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}

		super.onPause();
	}


	@Override
	protected void onDestroy() {

		if(progress!=null) {
			if(progress.isShowing()) {
				progress.dismiss( );					
				progress = null;
			}
		}		

		super.onDestroy();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intentData ) {
		super.onActivityResult( requestCode, resultCode, intentData );

		// 8000 is the request code used for the backup schedule, resend and wait screens.
		// RESULT_OK and 1500 are both passed back as 1500, and any result code finishes this
		// screen.
		if ( requestCode == 8000 ) {
			if ( resultCode == Activity.RESULT_OK ){

				setResult( 1500 );

			}else if(resultCode == 1500){
				
				Log.d("ActivityLogin", "onActivityResult resultcode 1500");
				
				setResult( 1500 );
			}

			finish( );			

		} else if ( (requestCode == SIGNUP_CODE) && (resultCode == SIGNUP_CODE) ){
			finish( );
		}
	}

	public void cancelClick(View view) {		

		setResult( Activity.RESULT_CANCELED );
		onBackPressed( );
	}

	public void onClickRestoreInstruction(View view){

		showDialog(216);		
		ApplicationPeriodTrackerLite.isFirstTemp();
		ApplicationPeriodTrackerLite.isFirstWeight();
	}

	public void loginClick(View view) {		

		login();		
	}

	public void onClickSignIn(View view) {

		login();

	}

	public void getAccountClick( View view ) {


		Intent intent = new Intent(this, ActivityNewAccount.class);
		startActivityForResult(intent, SIGNUP_CODE);
		finish();

	}

	/**
	 * Opens a dialog that cannot be dismissed by tapping outside it. The positive button closes it
	 * whatever the outcome, so an empty email shows an error and the user must reopen the dialog
	 * to try again.
	 */
	public void onClickForgotPass(View view) {

		LayoutInflater factory = LayoutInflater.from ( this );
		final View textEntryView = factory.inflate( R.layout.dialog_forgot_pass , null );

		AlertDialog.Builder ad = new AlertDialog.Builder( this );
		ad.setTitle( getString( R.string.enter_account_email_text ) );
		ad.setIcon( 0 );
		ad.setView( textEntryView );
		ad.setNegativeButton( getString( R.string.button_cancel ),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		ad.setPositiveButton( "Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				EditText editMail = (EditText)textEntryView.findViewById(R.id.edit_mail);

				if(editMail.getText().toString().length() < 1){

					AlertDialog.Builder adb = null;
					adb = AlertDialogMaker.getNeutralCustomDialog( ActivityLogIn.this, 
							getString( R.string.error ), 
							getString( R.string.activity_log_in_email_cannot_be_empty ) );
					adb.show( );
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(editMail.getWindowToken(), 0);
				}
				else {

					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(editMail.getWindowToken(), 0);
					try {
						// If this throws, the progress dialog is not shown, because show() comes
						// after the call.
						resetPasswordRequest = UserAccountEngine.requestPassword(editMail.getText().toString(), requestHandler);
						progress.show();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
			}
		});
		ad.setCancelable(false);
		ad.show();
	}

	/**
	 * The settings layout enables a clickable layout and colours its text instead of enabling a
	 * button. For example, email "a" with an empty password disables it in grey (84,84,84); two
	 * non-empty fields enable it in blue (0,122,255).
	 */
	private void enableDisableLogin( ) {
		EditText passwordEditText= (EditText)findViewById( R.id.edittext_password );
		EditText emailEditText = (EditText)findViewById( R.id.edittext_email);

		if (isFromSettings){

			View signinLayout = findViewById(R.id.layout_sign_in);
			TextView signinTextView = (TextView)findViewById(R.id.textview_sign_in);

			if (emailEditText.length() > 0 && passwordEditText.length() > 0){
				signinLayout.setEnabled(true);
				signinLayout.setClickable(true);
				signinTextView.setTextColor(Color.rgb(0, 122, 255));
			} else {

				signinLayout.setEnabled(false);
				signinLayout.setClickable(false);
				signinTextView.setTextColor(Color.rgb(84,84,84));
			}

		}else{
			Button loginButton = (Button)findViewById( R.id.button_log_in_login );

			// The null check covers a layout that has no login button.
			if ( loginButton != null ) {
				if ( emailEditText.length( ) > 0 && passwordEditText.length( ) > 0 ) {
					loginButton.setEnabled(true);
				} else {
					loginButton.setEnabled(false);
				}
			}
		}
	}

	/**
	 * No validation happens here; the login control is enabled only when both fields are
	 * non-empty. The manual-login flag is set before the engine call.
	 */
	private void login( ) {		

		String email = ((EditText)findViewById( R.id.edittext_email) ).getText( ).toString( );
		String password = ((EditText)findViewById( R.id.edittext_password) ).getText( ).toString( );

		progress.show();
		UserAccountEngine.setIsManualLogin( true );
		UserAccountEngine.loginToAccount(email, password);		

	}

	/**
	 * Routes to the partner login when the app mode is 2 or the user's companion status is 1.
	 * Otherwise the next step depends on the engine status: active or inactive moves on to other
	 * screens, invalid shows a specific error, logged-out or connecting does nothing, and any
	 * other status shows a generic error.
	 */
	private void receiverUserStateChanged() {

		if( ApplicationPeriodTrackerLite.getAppMode() != 2 ) {

			if ( UserAccountEngine.userInfo == null || UserAccountEngine.userInfo.getCompanionStatus() != 1 ) {

				UserAccountEngine.User_Status loginStatus = UserAccountEngine.getStatus();

				if(loginStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE || loginStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {

					Bundle extras = getIntent().getExtras();

					// This branch is a plain launch that carried extras but none of the three
					// flags. A "from" value of "restore" opens the restore screen; any other value
					// just closes this screen.
					if(extras!=null && (loadedFromFirstLaunchSignup == false && isFromSettings == false && isLoadedFromNoAccountReminder == false)){

						Log.d("ActivityLogIn", "with extras");

						if(extras.getString("from")!=null && extras.getString("from").matches("restore")) {

							Log.d("ActivityLogIn", "after login from restore");

							Intent intent = new Intent(this, ActivityRestore.class);
							startActivity(intent);
							onBackPressed( );
						} else {
							finish();
						}

					} else if(loginStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE){

						Log.d("ActivityLogIn", "no extras");

						// The first-launch and reminder cases stay open until onActivityResult
						// finishes them. The settings or no-extras case finishes at once.
						Intent intent = new Intent(this, ActivityBackupSchedule.class);
						intent.putExtra("from", "login");

						if(loadedFromFirstLaunchSignup){

							Log.d("ActivityLogIn", "after login from loadedfromfirst launch");
							intent.putExtra("loaded_from_firstlaunchsignup", loadedFromFirstLaunchSignup);
							startActivityForResult(intent, 8000);

						}else if(isLoadedFromNoAccountReminder){
							intent.putExtra("loaded_from_no_backup_reminder", isLoadedFromNoAccountReminder);
							startActivityForResult(intent, 8000);						

						}else {

							Log.d("ActivityLogIn", "after login from settings");
							startActivityForResult(intent, 8000);
							finish();
						}

					} else {

						// An inactive account opens the resend or wait screen. When opened from
						// the reminder or from settings, the screen instead returns RESULT_OK to
						// its caller.
						if(!isLoadedFromNoAccountReminder && !isFromSettings){

							Intent resendIntent = new Intent (this, ActivityBackupAccountResend.class);

							if(loadedFromFirstLaunchSignup ) {

								resendIntent.putExtra("loaded_from_firstlaunchsignup", loadedFromFirstLaunchSignup );
								startActivityForResult(resendIntent, 8000);
							}else {

								DisplayLogger.instance().debugLog(true, "ActivityLogin", "PTSGENGINE_USER_STATUS_INACTIVE -- loading Wait");

								Intent waitIntent = new Intent (this, ActivityBackupAccountWait.class);
								startActivityForResult(waitIntent, 8000);
								finish();
							}

						}  else {

							setResult(Activity.RESULT_OK);
							finish();
						}
					}

				} else if(loginStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID){

					// The engine's error text is matched by substring: "Invalid Email" offers the
					// help page, "Invalid Password" gets its own message, and anything else falls
					// back to the invalid-email message.
					String errorMessage = UserAccountEngine.loginError;

					if(errorMessage.contains("Invalid Email")){

						showNoAccountForEmailDialog();

					} else if(errorMessage.contains("Invalid Password")){

						AlertDialog.Builder adb;
						adb = AlertDialogMaker.getNeutralCustomDialog( this,
								getString(R.string.login_error), 
								getString(R.string.account_wrong_password_error ) );
						adb.show();

					} else {

						AlertDialog.Builder adb;
						adb = AlertDialogMaker.getNeutralCustomDialog( this,
								getString(R.string.login_error), 
								getString(R.string.activity_log_in_invalid_email ) );
						adb.show();
					}

				} else if (loginStatus ==UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT || loginStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING){



				}else {

					AlertDialog.Builder adb;
					adb = AlertDialogMaker.getNeutralCustomDialog( this,
							getString( R.string.error ),
							getString( R.string.activity_backup_custom_dialog_login_error ) );
					adb.show( );
				}

			} else {

				setResult(Activity.RESULT_OK);
				Intent i = new Intent( this, ActivityPartnerLogin.class );
				i.putExtra("loaded_from_login", true);				
				startActivity( i );
				finish();
			}
		} else {

			setResult(Activity.RESULT_OK);
			Intent i = new Intent( this, ActivityPartnerLogin.class );
			i.putExtra("loaded_from_login", true);			
			startActivity( i );
			finish();

		}
	}

	/**
	 * The positive button opens the no-account help screen; OK only closes the dialog.
	 */
	private void showNoAccountForEmailDialog() {

		final AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(getString(R.string.login_error));
		ad.setMessage(getString(R.string.account_no_email_error));

		ad.setPositiveButton(getString(R.string.account_help_text), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {							

				dialog.dismiss();								
				openHelpPage();
			}
		});

		ad.setNegativeButton(getString(R.string.button_ok), null);		
		ad.show();
	}

	private void openHelpPage() {

		Intent i = new Intent (this, ActivityNoAccountHelp.class);
		startActivity(i);

	}

	/**
	 * Registered only in the normal layout. It keeps the restore hint visible in the first-launch
	 * case and hides it otherwise.
	 */
	private void doEmailPasswordTouchEvent( View  view) {

		TextView restoreInstruction = (TextView) findViewById(R.id.textview_restore_from_backup); 

		if(loadedFromFirstLaunchSignup){
			restoreInstruction.setVisibility(View.VISIBLE);

		}else{
			restoreInstruction.setVisibility(View.GONE);
		}
	}


	/**
	 * Reads the "response" object. For REQUESTPASSWORD it checks the inner status: 200 shows a
	 * check-your-email message using the email from the reply, 401 shows an error, and any other
	 * status shows nothing. A parse failure falls back to the same dialog as an HTTP failure.
	 */
	private void processCorrectResponse(String response,String requestType) {		

		try {

			JSONObject jsonObject = new JSONObject(response).getJSONObject("response");

			if(requestType.equalsIgnoreCase("REQUESTPASSWORD")) {

				int resetPassResult= jsonObject.optInt("status");						

				switch (resetPassResult) {
				case 200:						

					String email = jsonObject.getString("email");
					AlertDialog.Builder adb;
					adb = AlertDialogMaker.getNeutralCustomDialog( this, getString(R.string.info), 
							getString(R.string.activity_log_in_please_check, email ) );
					adb.show( );

					break;

				case 401:

					adb = AlertDialogMaker.getNeutralCustomDialog( this, getString(R.string.error), 
							getString(R.string.activity_log_in_reset_password));
					adb.show( );

					break;
				default:
					break;
				}


			}

		} catch (JSONException e) {				
			processErrorResponse(requestType);
		}

	}


	/**
	 * Only the reset request has an error dialog; any other request type fails silently.
	 */
	private void processErrorResponse(String requestType) {

		if(requestType.equalsIgnoreCase("REQUESTPASSWORD")) {
			AlertDialog.Builder adb = AlertDialogMaker.getNeutralCustomDialog( this, getString(R.string.error), 
					getString(R.string.activity_backup_custom_dialog_there_was));
			adb.show( );			
		}
	}
}
