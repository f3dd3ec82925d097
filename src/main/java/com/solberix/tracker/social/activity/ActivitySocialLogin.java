/*
 * Login screen that enables its button only when both the email and password fields hold text,
 * starts a login through UserAccountEngine, and reacts to the user-state broadcast the engine
 * sends afterwards. The broadcast receiver is registered in onResume and unregistered in onPause,
 * and hasExited marks the same paused window. Forgot-password requests return through
 * requestHandler, which unpacks the HTTP result from a Message and routes it to
 * processCorrectResponse or processErrorResponse. On leaving, the caller is given result 10000,
 * 8000, RESULT_OK or 0, depending on the extras read in onCreate and on the login state.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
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
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.partner.ActivityPartnerLogin;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySocialLogin extends SuperActivity {

	private View loadingView;
	private TextView loadingTextView;
	
	private EditText emailEditText;
	private EditText passwordEditText;
	
	private Button loginButton;
	
	/**
	 * isPresented picks the closing animation in onBackPressed, while isFromSignupLoginPage and
	 * isForTTC pick result codes; all three come from intent extras and stay false when no extras
	 * are passed.
	 */
	private boolean isPresented;
	private boolean isFromSignupLoginPage;
	private boolean isForTTC;
	
	private String email;
	private String password;
	
	/**
	 * True from onPause until the next onResume; receivedUserStateChanged checks it before closing
	 * the screen for an active account.
	 */
	private boolean hasExited;
	
	/**
	 * Requests keyed by name; onPause hands every value to
	 * SocialWebServiceManager.cancelNetworkRequest.
	 */
	private Map<String,PerformNetworkRequest> requestsPerformed;
	
	/**
	 * The intent's contents are ignored; any broadcast makes receivedUserStateChanged read the
	 * current state from UserAccountEngine.
	 */
	private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			receivedUserStateChanged();
		}
	};
	
	/**
	 * A static handler holding only a weak reference, so a pending password request does not keep
	 * this activity reachable.
	 */
	private final RequestHandler requestHandler = new RequestHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_in);
		
		hasExited = false;
		requestsPerformed = new HashMap<String,PerformNetworkRequest>();
		
		loginButton = (Button) findViewById(R.id.button_log_in_login);
		// The fields are empty at creation, so login starts disabled and gray; each keystroke in
		// either field re-runs enableDisableLogin.
		loginButton.setEnabled(false);
		loginButton.setTextColor(Color.GRAY);
		
		emailEditText = (EditText) findViewById(R.id.edittext_email);
		emailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableDisableLogin();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable arg0) { }
		});
		
		passwordEditText = (EditText) findViewById(R.id.edittext_password);
		passwordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableDisableLogin();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable arg0) { }
		});
		
		loadingView = findViewById(R.id.layout_loading);
		// Returning true consumes every touch, so while the overlay is visible it blocks input to
		// the views beneath it.
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		loadingView.setVisibility(View.INVISIBLE);
		
		loadingTextView = (TextView) findViewById(R.id.textView_loading);
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
		    this.isPresented = b.getBoolean("presented");
		    this.isFromSignupLoginPage = b.getBoolean("from_signup_login");
		    this.isForTTC = b.getBoolean("for_ttc");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		hasExited = false;
		applySkin();
		// Paired with the unregister in onPause, so state changes are handled only while the
		// screen is resumed.
		LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
		hasExited = true;
		
		requestPassCallback = null;
		
		if (requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
		
		// The handler drops messages whose what is REQUEST_CANCELLED, so the overlay is hidden
		// here rather than by the response path.
		if (requestPasswordRequest != null) {
			requestPasswordRequest.cancel(true);
			requestPasswordRequest = null;
			loadingView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void applySkin() {
		
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_log_in_titlebar);
		setBackgroundById(R.id.button_log_in_cancel);
		setBackgroundById(R.id.button_log_in_login);
		
	}
	
	@Override
	public void onBackPressed() {
		
		// The transition is chosen before super.onBackPressed, which finishes the activity.
		if (isPresented)
			overridePendingTransition(0, R.anim.dismiss_out);
		else
			overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
		
		super.onBackPressed();
	}
	
	private void enableDisableLogin() {
		// Example: email "a" with an empty password leaves the button disabled and gray; typing
		// one character into the password enables it and turns it white.
		if (emailEditText.length() > 0 && passwordEditText.length() > 0) {
			loginButton.setEnabled(true);
			loginButton.setTextColor(Color.WHITE);
		}
		else {
			loginButton.setEnabled(false);
			loginButton.setTextColor(Color.GRAY);
		}
	}
	
	public void cancelClick(View v) {
		// 10000 is returned with the original intent when the screen was opened for TTC; otherwise
		// 0 is returned.
		if (isForTTC) {
			Intent i = getIntent();
			setResult(10000,i);
		}
		else {
			setResult(0);
		}
		
		onBackPressed();
	}
	
	public void loginClick(View v) {
		attemptLogin();
	}
	
    public void onClickForgotPass(View v) {
		requestForPassword();
	}
    
    NetworkRequest requestPasswordRequest;
	/**
	 * Reads the email field directly. An empty field opens the forgot-password dialog, no
	 * connection records the no-internet status and shows an alert, and otherwise the request is
	 * sent with requestHandler as its reply target.
	 */
	private void requestForPassword() {
		
		Log.d("ActivitySocialLogin", "requestForPassword");
		
        EditText emailText = (EditText) findViewById(R.id.edittext_email);
        email = emailText.getText().toString();
        
        if (email.length() > 0)
        {
        	if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
        		try {
        			loadingView.setVisibility(View.VISIBLE);
        			// The overlay text is cleared, so the overlay appears with no message during
        			// the password request.
        			loadingTextView.setText("");
        			// The returned request is kept so that onPause can cancel it; the handler sets
        			// it back to null once a reply is processed.
        			requestPasswordRequest = UserAccountEngine.requestPassword(email, requestHandler);
        		}
        		catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        			// On an encoding failure no request was started, so the overlay is hidden
        			// again here.
        			loadingView.setVisibility(View.INVISIBLE);
        		}
        	}
    		else {
    			UserAccountEngine.updateUserStatus(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
    			showAlertDialog(getString(R.string.no_internet_text),getString(R.string.error));
    		}
        }
        else {
            showInputAlertForgotPassword();
        }
	}
	
	/**
	 * Starts a login only. Its outcome arrives later through the USER_STATE_BROADCAST receiver,
	 * which hides the overlay or closes the screen.
	 */
	private void attemptLogin() {
		
		Log.d("ActivitySocialLogin", "attemptLogin");
		
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
			
			loadingView.setVisibility(View.VISIBLE);
			loadingTextView.setText(getString(R.string.logging_in_progress));
			
			EditText emailText = (EditText) findViewById(R.id.edittext_email);
			email = emailText.getText().toString(); 
			
			EditText passText = (EditText) findViewById(R.id.edittext_password);
			password = passText.getText().toString();
				
			if ( email != null && email.length() > 0 && password != null && password.length() > 0) {
				// The manual-login flag is set before the login call starts.
				UserAccountEngine.setIsManualLogin(true);
				UserAccountEngine.loginToAccount(email, password);
			}
		}
		else {
			UserAccountEngine.updateUserStatus(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
			showAlertDialog(getString(R.string.no_internet_text),getString(R.string.error));
		}
	}
	
	private void receivedUserStateChanged() {
		
		// App mode 2 or a companion account goes to the partner login screen
		if (ApplicationPeriodTrackerLite.getAppMode() == 2 ||
			(UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getCompanionStatus() == 1)) {
			setResult(RESULT_OK);
			Intent i = new Intent(ActivitySocialLogin.this, ActivityPartnerLogin.class);
			i.putExtra("loaded_from_login", true);
			ActivitySocialLogin.this.startActivity(i);
			this.finish();
		}
		else {
			// Reached only when the app-mode and companion checks above fail; the engine status
			// then picks a dialog or closes the screen.
			UserAccountEngine.User_Status e = UserAccountEngine.getStatus();
	
			if (e == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
				loadingView.setVisibility(View.INVISIBLE);
				DisplayLogger.instance().debugLog(true, "ActivitySocialLogin", "inactive");
				showAlertDialog(getString(R.string.dialog_inactive_account_text), getString(R.string.dialog_inactive_account));
				return;
			}
			else if (e == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
				loadingView.setVisibility(View.INVISIBLE);
				DisplayLogger.instance().debugLog(true, "ActivitySocialLogin", "invalid");
				
				// The error text is matched by substring: "Invalid Email" and "Invalid Password"
				// get their own messages, and any other text gets the generic invalid-email
				// message.
				if (UserAccountEngine.loginError.contains("Invalid Email"))
					showAlertDialog(getString(R.string.account_no_email_error), getString(R.string.login_error));
				else if (UserAccountEngine.loginError.contains("Invalid Password"))
					showAlertDialog(getString(R.string.account_wrong_password_error), getString(R.string.login_error));
				else
					showAlertDialog(getString(R.string.activity_log_in_invalid_email), getString(R.string.login_error));
				
				return;
			}
			else if (e == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
				// Coming from the signup/login page, result 8000 is set together with the original
				// intent.
				if (isFromSignupLoginPage) {
					DisplayLogger.instance().debugLog(true, "ActivitySocialLogin", "from signup");
					
					Intent i = getIntent();
					setResult(8000,i);
				}
		
				// The screen closes only when it is not paused, with RESULT_OK set just before.
				if (!hasExited) {
					DisplayLogger.instance().debugLog(true, "ActivitySocialLogin", "not from signup");
					setResult(RESULT_OK);
					onBackPressed();
				}
				
				return;
			
			}
			else if (e == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
				// While the engine reports it is still connecting, the overlay is hidden and no
				// dialog is shown.
				loadingView.setVisibility(View.INVISIBLE);
			}
			else {
				loadingView.setVisibility(View.INVISIBLE);
				DisplayLogger.instance().debugLog(true, "ActivitySocialLogin", "among others");
				showAlertDialog(getString(R.string.login_failed_error), getString(R.string.error));
				return;
			}
		}
	}
	
	/**
	 * Does nothing once the activity is finishing. The dialog has only an OK button, which has no
	 * listener and simply dismisses it.
	 */
	private void showAlertDialog(String message, String title) {
		if (!this.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
	
	/**
	 * The dialog cannot be cancelled, so only its two buttons close it. Send with an empty field
	 * shows an error dialog. In both branches the soft keyboard is hidden from the field's window.
	 */
	private void showInputAlertForgotPassword(){
		
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.dialog_forgot_pass, null);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    ad.setTitle(getString(R.string.enter_account_email_text));
	    ad.setIcon(0);
	    ad.setView(textEntryView);
	    ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int arg1) {
	    		dialog.dismiss();
	    	}
	    });
	    
	    ad.setPositiveButton("Send", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		EditText edit_mail = (EditText) textEntryView.findViewById(R.id.edit_mail);
	    		if(edit_mail.getText().toString().length() < 1){
	    			AlertDialogMaker.getNeutralCustomDialog(ActivitySocialLogin.this, 
							getString(R.string.error), 
							getString(R.string.activity_log_in_email_cannot_be_empty)).show();
	    			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    			mgr.hideSoftInputFromWindow(edit_mail.getWindowToken(), 0);
	    		}
	    		else{
		    		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    		mgr.hideSoftInputFromWindow(edit_mail.getWindowToken(), 0);
	    		}
	    	}
	    });
	    ad.setCancelable(false);
	    ad.show();
	}
	
	private static class RequestHandler extends Handler {
		WeakReference<ActivitySocialLogin> parentReference;
		
		public RequestHandler(ActivitySocialLogin parent) {
			parentReference = new WeakReference<ActivitySocialLogin>(parent);
		}
		
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Null messages and cancelled requests are dropped before the activity is touched.
			if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED)
				return;
			
			ActivitySocialLogin parentActivity = parentReference.get();
			parentActivity.loadingView.setVisibility(View.GONE);
			
			// Expects a map with "http_status", "request_name" and, on success, "input_stream"
			// holding the response body.
			Map<String,Object> resp = (Map<String,Object>) msg.obj;
			
			int status = Integer.valueOf(resp.get("http_status").toString());
			String requestType = String.valueOf(resp.get("request_name"));
			
			// Only 200 and 201 count as success; for example, 404 goes to processErrorResponse
			// with the same request name.
			if (status == 200 || status == 201) {
				String line = resp.get("input_stream").toString();
				parentActivity.processCorrectResponse(line,requestType);
			}
			else {
				parentActivity.processErrorResponse(requestType);
			}
			
			// Cleared after either path, so onPause does not try to cancel a request that has
			// already finished.
			parentActivity.requestPasswordRequest = null;
		}
	};
	
	/**
	 * Expects a JSON body with a "response" object, and only "REQUESTPASSWORD" requests are acted
	 * on. A status of 200 in the body shows the "email" it contains, and 401 shows the
	 * reset-password message.
	 */
	private void processCorrectResponse(String response, String requestType) {
		try {
			JSONObject object = new JSONObject(response);
			JSONObject resp = object.getJSONObject("response");
			
			if (requestType.equalsIgnoreCase("REQUESTPASSWORD")) {
				// optInt returns 0 when "status" is missing, so neither dialog is shown in that
				// case.
				int resetPassResult = resp.optInt("status");
				if (resetPassResult == 200) {
					String email = resp.getString("email");
					AlertDialogMaker.getNeutralCustomDialog(ActivitySocialLogin.this, 
							getString(R.string.info), 
							getString(R.string.activity_log_in_please_check,email)
					).show();
				}
				else if (resetPassResult == 401){
					AlertDialogMaker.getNeutralCustomDialog(ActivitySocialLogin.this, 
							getString(R.string.error), 
							getString(R.string.activity_log_in_reset_password)
					).show();
				}
			}
		} 
		catch (JSONException e) {
			// A body that is not valid JSON, or lacks "response", is handled like an HTTP error.
			processErrorResponse(requestType);
		}
	}
	
	private void processErrorResponse(String requestType) {
		
		// Only password requests get an error dialog; other request names are ignored.
		if (requestType.equalsIgnoreCase("REQUESTPASSWORD")) {
			AlertDialogMaker.getNeutralCustomDialog(ActivitySocialLogin.this, 
					getString(R.string.error), 
					getString(R.string.activity_backup_custom_dialog_there_was)
			).show();
		}
	}
	
	SocialWebServiceManagerCallback requestPassCallback;
	
}
