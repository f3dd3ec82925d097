/*
 * Collects an email and password, checks them locally, and sends a signup request through
 * UserAccountEngine, showing a progress dialog until SignupHandler passes the HTTP result to
 * processSignupResponse. When the status inside the JSON body is 200, the credentials are saved,
 * the user is logged in, and ActivityBackupAlmost is opened. The launch flags read from the intent
 * extras decide the next step: either that screen is started for a result under request code 8000,
 * or this activity finishes with SIGNUP_CODE. A 422 status maps the first field error found to a
 * specific alert, and other failures show a generic error. The terms and privacy phrases are made
 * clickable, and their clicks reach loadLink through ClickHandler. The click, lifecycle and
 * response paths all share signupRequest and progress.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNewAccount extends SuperActivity
{
	//this stores the parameters and the callback for the signup request
	private NetworkRequest signupRequest;
	private ProgressDialog progress;

	/**
	 * Result code returned through setResult only when signup succeeds and none of the three
	 * launch flags is set.
	 */
	private final int SIGNUP_CODE = 4000;

	private EditText email, password, confirmPass;
	/**
	 * All three stay false when the intent carries no extras, which sends a successful signup down
	 * the plain startActivity-and-finish branch.
	 */
	private boolean loadedFromFirstLaunchSignup, loadedFromNoBackupReminder, loadedFromSocialSignupLogin;
	/**
	 * Kept by performSignup so processSignupResponse can save them once the asynchronous response
	 * arrives.
	 */
	private String emailString, passwordString;

	/**
	 * Both handlers hold this activity only through a WeakReference, so queued messages do not
	 * keep it reachable.
	 */
	private final SignupHandler signupHandler = new SignupHandler(this);
	private final ClickHandler clickHandler = new ClickHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_sign_up);
		
		email = (EditText) findViewById(R.id.edittext_email);
		password = (EditText) findViewById(R.id.edittext_password);
		confirmPass = (EditText) findViewById(R.id.edittext_confirm);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			loadedFromFirstLaunchSignup 	= extras.getBoolean("loaded_from_firstlaunchsignup");
			loadedFromNoBackupReminder 	= extras.getBoolean("loaded_from_no_backup_reminder");
			loadedFromSocialSignupLogin	= extras.getBoolean("from_social_signup");
		}

		// Hidden by default and shown below only when the screen was opened from the no-backup
		// reminder or from social signup.
		findViewById(R.id.textview_already_have).setVisibility(View.GONE);
		if(loadedFromNoBackupReminder || loadedFromSocialSignupLogin)
		{
			String loginHere = getString(R.string.settings_datashare_uninvited_message_blue);
			// Capitalises only the first character and lowercases the rest, for example "LOG IN
			// HERE" becomes "Log in here".
			loginHere = loginHere.substring(0, 1).toUpperCase() + loginHere.substring(1).toLowerCase();
			String alreadyString = getString(R.string.already_have_an_account_text) + " " + loginHere;
			SpannableString alreadySpannableString = new SpannableString(alreadyString);
			Pair<Integer, Integer> clickableIndexes = CommonUtils.getStartIndexOfString(loginHere, alreadyString);
			// A null result leaves the sentence shown without the blue highlight.
			if(clickableIndexes != null)
			{
				alreadySpannableString = CommonUtils.highlightWithColor(alreadySpannableString, Color.BLUE, clickableIndexes.first, clickableIndexes.second);
			}
			((TextView) findViewById(R.id.textview_already_have)).setText(alreadySpannableString);
			((TextView) findViewById(R.id.textview_already_have)).setMovementMethod(LinkMovementMethod.getInstance());
			findViewById(R.id.textview_already_have).setVisibility(View.VISIBLE);
		}

		/* Set the tos and pp*/
		String termsText = getString(R.string.terms_of_service_small_text);
		String privacyText = getString(R.string.privacy_policy_text);

		SpannableString backupPrivacyTermsSpannableString = new SpannableString(getString(R.string.activity_backup_sign_up_terms_of_service_text));

		// Both phrases are searched in the same sentence; a phrase that is not found is left plain
		// and not clickable.
		Pair<Integer, Integer> termIndexes 		= CommonUtils.getStartIndexOfString(termsText, backupPrivacyTermsSpannableString.toString());
		Pair<Integer, Integer> privacyIndexes 	= CommonUtils.getStartIndexOfString(privacyText, backupPrivacyTermsSpannableString.toString());

		if(termIndexes != null)
		{
			backupPrivacyTermsSpannableString = CommonUtils.highlightWithColor(backupPrivacyTermsSpannableString, Color.BLUE, termIndexes.first, termIndexes.second);
			// Clicks on these ranges go to clickHandler, whose message text loadLink compares
			// against these same resource strings.
			backupPrivacyTermsSpannableString = CommonUtils.makeLinkClickable(backupPrivacyTermsSpannableString, termIndexes.first, termIndexes.second, clickHandler);
		}
		if(privacyIndexes != null)
		{
			backupPrivacyTermsSpannableString = CommonUtils.highlightWithColor(backupPrivacyTermsSpannableString, Color.BLUE, privacyIndexes.first, privacyIndexes.second);
			backupPrivacyTermsSpannableString = CommonUtils.makeLinkClickable(backupPrivacyTermsSpannableString, privacyIndexes.first, privacyIndexes.second, clickHandler);
		}

		((TextView) findViewById(R.id.textview_terms)).setText(backupPrivacyTermsSpannableString);

		((TextView) findViewById(R.id.textview_terms)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Checks run in order: empty email, then a password shorter than 4 characters, then a mismatch
	 * with the confirmation field; for example the password "abc" is rejected at the length check
	 * before the two fields are compared. Only when all three pass is the progress dialog shown
	 * and the request sent.
	 */
	public void nextClick(View v)
	{
		if(email.getText().length() < 1)
		{
			// Any failure while showing the dialog is ignored so a validation message never
			// crashes the screen.
			try
			{
				getDialogNeutral(getString(R.string.error), getString(R.string.activity_log_in_email_cannot_be_empty), getString(R.string.button_ok), null).show();
			}
			catch (Exception e)
			{
			}
		}
		else if(password.getText().toString().length() < 4)
		{
			try
			{
				getDialogNeutral(getString(R.string.signup_error), getString(R.string.activity_new_account_email_password_must), getString(R.string.button_ok), null).show();
			}
			catch (Exception e)
			{
			}
		}
		else
			if(password.getText().toString().equals(confirmPass.getText().toString()))
			{
				// A new dialog is made on each accepted tap; the one shown is dismissed when the
				// response is processed, when the request is cancelled in onPause, or in onDestroy.
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.progress_bar_please_wait));
				progress.show();
				performSignup(email.getText().toString(), password.getText().toString(), signupHandler);
			}
			else
			{
				try
				{
					getDialogNeutral(getString(R.string.activity_new_account_email_password_mismatch), getString(R.string.activity_new_account_email_please_reenter),  getString(R.string.button_ok), null).show();
				}
				catch (Exception e)
				{
				}
			}
	}

	public void backClick(View v)
	{
		setResult(RESULT_CANCELED);
		onBackPressed();
	}

	protected void applySkin()
	{
		// The skin is read again on every resume, so a change made on another screen takes effect
		// when the user returns.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_backup_sign_up_titlebar);
		setBackgroundById(R.id.button_backup_sign_up_back);
		setBackgroundById(R.id.button_backup_sign_up_next);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();

	}

	/**
	 * Cancelling here also dismisses the progress dialog, because the handler ignores cancelled
	 * requests.
	 */
	protected void onPause()
	{
		super.onPause();
		if(signupRequest != null)
		{
			signupRequest.cancel(true);
			// Cleared so a later pause does not cancel the same request again.
			signupRequest = null;
			if(progress != null && progress.isShowing())
			{
				progress.dismiss();
			}
		}
	}

	protected void onDestroy()
	{
		// The dialog is dismissed before super.onDestroy so it does not outlive its window.
		if(progress != null && progress.isShowing())
		{
			progress.dismiss();
			progress = null;
		}
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ActivityNewAccount", "onActivityResult");
		// 8000 is the request code used for ActivityBackupAlmost; a RESULT_OK from it closes this
		// screen with RESULT_OK too, and any other result is ignored.
		if(requestCode == 8000)
		{
			if(resultCode == RESULT_OK)
			{					
				setResult(RESULT_OK);
				finish();					
			}
		}
	}

	/**
	 * Sends the signup request for the user's email and password
	 * @param em the user's email address
	 * @param pass the user's password
	 * @param requestHandler the handler receiving the response
	 */
	private void performSignup(String em, String pass, Handler requestHandler)
	{
		emailString = em;
		passwordString = pass;
		try
		{
			// The password is passed both as the password and as its confirmation; the returned
			// request is kept so onPause can cancel it.
			signupRequest = UserAccountEngine.signup(emailString, passwordString, passwordString, getUserInfoFromUI(), requestHandler);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// No request was created, so the dialog has to be dismissed here, and the user gets no
			// other message.
			if(progress != null && progress.isShowing())
			{
				progress.dismiss();
			}
		}
	}

	/**
	 * Processes the request for signing up the user.
	 * @param successful this denotes whether the request was successful
	 * @param response this contains the json for the response body in case
	 * the request was successful
	 */
	private void processSignupResponse(boolean successful, String response)
	{
		// The dialog is dismissed first, whatever the outcome.
		if(progress != null && progress.isShowing())
		{
			progress.dismiss();
		}

		// Starts true and is cleared only by a 200 status or by a 422 error body that parses.
		boolean showThereWasError = true;

		// The request has finished, so onPause no longer has anything to cancel.
		signupRequest = null;
		if(successful)
		{
			try
			{
				JSONObject j = new JSONObject(response);
				// A missing "response" key or "status" key throws JSONException, which ends in the
				// generic error below.
				JSONObject interiorJSON = j.getJSONObject("response");
				if(interiorJSON != null)
				{
					int requestStatus = interiorJSON.getInt("status");
					// This is the status inside the body, not the HTTP status SignupHandler
					// already checked for 200 or 201.
					if(requestStatus == 200)
					{
						showThereWasError = false;
						UserAccountEngine.saveEmailForBackup(emailString);
						UserAccountEngine.saveUserPassword(passwordString);
						UserAccountEngine.loginToAccount(emailString, passwordString);
						Intent intent = new Intent(this, ActivityBackupAlmost.class);
						// The first flag that is set wins; if both firstlaunchsignup and
						// no_backup_reminder are true, only the firstlaunchsignup extra is
						// forwarded.
						if(loadedFromFirstLaunchSignup)
						{
							intent.putExtra("loaded_from_firstlaunchsignup", loadedFromFirstLaunchSignup);
							startActivityForResult(intent, 8000);
						}
						else if(loadedFromNoBackupReminder)
						{
							intent.putExtra("loaded_from_no_backup_reminder", loadedFromNoBackupReminder);
							startActivityForResult(intent, 8000);
						}
						else if(loadedFromSocialSignupLogin)
						{
							intent.putExtra("from_social_signup", loadedFromSocialSignupLogin);
							startActivityForResult(intent, 8000);
						}
						else
						{
							DisplayLogger.instance().debugLog(true,"ActivityNewAccount", "after signup");
							startActivity(intent);					
							// This branch starts the next screen without waiting for a result and
							// closes this one at once with SIGNUP_CODE.
							setResult(SIGNUP_CODE);
							finish();
						}
					}
					else if(requestStatus == 422)
					{
						// The "error" value is itself a JSON string that is parsed a second time
						// below.
						String errorResponses = interiorJSON.getString("error");
						if(errorResponses != null)
						{
							try
							{
								JSONObject errorJSON = new JSONObject(errorResponses);
								if(errorJSON != null)
								{
									// Fields are checked in this order and the first one present
									// picks the message; showThereWasError is cleared even when
									// none match, so in that case no alert appears.
									if(errorJSON.opt("email") != null)
									{
										showAlertDialog(getString(R.string.activity_new_account_email_account), getString(R.string.signup_error));
									}
									else if(errorJSON.opt("password") != null)
									{
										showAlertDialog(getString(R.string.activity_new_account_email_password_must), getString(R.string.signup_error));
									}
									else if(errorJSON.opt("password_confirmation") != null)
									{
										showAlertDialog(getString(R.string.pasword_confirmation_blank_text), getString(R.string.signup_error));
									}
									else if(errorJSON.opt("device_id") != null)
									{
										showAlertDialog(getString(R.string.activity_new_account_email_account), "");
									}
									showThereWasError = false;
								}
							}
							catch (JSONException e)
							{
								// A second parse that fails leaves showThereWasError true, so the
								// generic error is shown.
								e.printStackTrace();
							}
						}
					}
				}
			}
			catch (JSONException e)
			{
			}
		}
		if(showThereWasError)
		{
			showAlertDialog(getString(R.string.activity_backup_custom_dialog_there_was), getString(R.string.error));
		}
	}

	/**
	 * Returns a string containing the language that the user is using
	 * so that it can be sent over to the server for processing
	 * @return a string for the user information
	 */
	private String getUserInfoFromUI()
	{
		String userInformation = "";
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String languageParam = "user[language]=" + lang;
		userInformation += languageParam;
		return userInformation;
	}

	private void showAlertDialog(String message, String title)
	{
		// Skipped while the activity is finishing, because a response can arrive after the screen
		// has begun closing.
		if(isFinishing() == false)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	public void loadLogin(View v)
	{
		// Opens ActivityLogIn flagged as coming from the no-backup reminder, then closes this
		// screen.
		Intent intent = new Intent(this, ActivityLogIn.class);
		intent.putExtra("loaded_from_no_backup_reminder", true);
		startActivityForResult(intent, 8000);
		finish();
	}

	private void loadLink(String link)
	{
		// Matching ignores case; the terms phrase opens the support web page, the privacy phrase
		// opens the privacy URL, and any other text does nothing.
		if(link.equalsIgnoreCase(CommonUtils.getCommonContext().getString(R.string.terms_of_service_small_text)))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtils.getCommonContext().getString(R.string.activity_support_webpage)));
			this.startActivity(intent);
		}
		else if(link.equalsIgnoreCase(CommonUtils.getCommonContext().getString(R.string.privacy_policy_text)))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtils.getCommonContext().getString(R.string.privacy_policy_url)));
			this.startActivity(intent);
		}
	}

	/**
	 * Static ClickHandler that holds a Weak Reference to the current object
	 *
	 */
	private static class ClickHandler extends Handler
	{
		WeakReference<ActivityNewAccount> parentReference;

		public ClickHandler(ActivityNewAccount parent)
		{
			parentReference = new WeakReference<ActivityNewAccount>(parent);
		}

		@Override
		public void handleMessage(Message msg)
		{
			DisplayLogger.instance().debugLog(true,"ActivityNewAccount", "clickHere");
			// msg.obj must be non-null; its text is the clicked phrase that loadLink matches.
			String messageString = msg.obj.toString();
			if(parentReference.get() != null)
			{
				parentReference.get().loadLink(messageString);
			}
		}
	}	

	private static class SignupHandler extends Handler
	{
		WeakReference<ActivityNewAccount> weakReference;

		private SignupHandler(ActivityNewAccount parent)
		{
			weakReference = new WeakReference<ActivityNewAccount>(parent);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if(msg != null)
			{
				// Cancelled requests are dropped here, which leaves the progress dialog to
				// onPause.
				if(msg.what != GeneralHttpClient.REQUEST_CANCELLED)
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> resp = (Map<String, Object>) msg.obj;
					// The status is read from the map's "http_status" entry; only 200 and 201 pass
					// on the "input_stream" body, and any other status gives false and an empty
					// string.
					int status = Integer.valueOf(resp.get("http_status").toString());
					boolean result = false;
					String line = "";

					if(status == 200 || status == 201)
					{
						line = resp.get("input_stream").toString();
						result = true;
					}
					weakReference.get().processSignupResponse(result, line);
				}
			}
		}
	}
}
