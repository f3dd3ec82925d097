/*
 * Runs the backup screen for a signed-in account. It shows the account's login state, writes the
 * local database to a temporary XML file, uploads that file through S3BackupUploader and then
 * posts the upload's details to the web service. Upload results arrive on S3BackupHandler and
 * web-service replies arrive on RequestHandler; both hold the activity weakly and call back into
 * it, while requestsMap tracks requests in flight so onDestroy can cancel them. When an upload
 * fails with a 403 or 408 error, the code fetches the S3 server time once and retries the upload
 * with it. A local broadcast of user-state changes re-runs the account and upgrade UI updates.
 */
package com.solberix.tracker.activity;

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
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.BackupInfo;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3BackupUploader;
import com.solberix.tracker.utils.WebServiceManager;
import com.solberix.tracker.utils.XmlGenerator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBackup extends ActivityBackupSupport {
	private ProgressDialog progress;
	/**
	 * Static so the static S3BackupHandler can read it directly. It limits the server-time retry
	 * to one per backup and is reset in onCreate and at the start of each backup.
	 */
	private static boolean hasRequestedServerTime = false;
	/**
	 * Holds either a backup_date or an error_message for the latest postBackupInfo attempt. Each
	 * writer clears it before storing its result, and processBackupResult reads it.
	 */
	private static Map<String, String> backupInfoUploadResult = null;
	/**
	 * Set only when the launching intent carries from=login; it makes updateAccountStatus offer a
	 * restore when the database is empty.
	 */
	private boolean fromLogin;
    private static final int ACTIVITY_SCHEDULE = 1406;
    private static final int RESTORE_CODE = 3000;
	/**
	 * Requests in flight, keyed by request name such as postBackupInfo or getS3ServerTime. Entries
	 * are added when a request is sent, removed after RequestHandler handles the reply, and
	 * cancelled together in onDestroy.
	 */
	private Map<String, NetworkRequest> requestsMap;
    /**
     * Fires on each user-state broadcast, for example once the login started by updateUserState
     * completes, and closes the please-wait progress that the login showed.
     */
    private BroadcastReceiver userStateChangeReceiver=new BroadcastReceiver() {

		@Override
        public void onReceive(Context ctx, Intent intent) {
        	updateUpgradeStatus();
			updateUserState();
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
        }
    };
    /**
     * The handlers are created with the activity and keep only weak references to it, so a pending
     * callback does not keep a destroyed screen reachable.
     */
    private final S3BackupHandler backupHandler = new S3BackupHandler(this);
	private final RequestHandler requestHandler = new RequestHandler(this);
	private final ClickHandler clickHandler = new ClickHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_account_active);
		// Static state can outlive an earlier instance of this screen, so it is reset here before
		// any backup starts.
		hasRequestedServerTime = false;
		backupInfoUploadResult = new HashMap<String, String>();
		requestsMap = new HashMap<String, NetworkRequest>();
		progress = new ProgressDialog(this);

        // Registered here and unregistered in onDestroy, so state broadcasts reach the screen for
        // its whole lifetime, even while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
		fromLogin = false;
		
		// hiding Upgrade account for Deluxe users
		if (ApplicationPeriodTrackerLite.isDeluxe()) {
			// Lite builds toggle the same view in updateUpgradeStatus instead.
			findViewById(R.id.textview_patron_upgrade).setVisibility(View.GONE);
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_backup_account_active_titlebar);
		setBackgroundById(R.id.button_backup_account_active_back_to_data);
		setBackgroundById(R.id.layout_backup_account_wait_titlebar);
		setBackgroundById(R.id.button_backup_account_wait_data);
	}
	
    @Override
    public void onStart(){
		super.onStart();
    }
    
    @Override
    public void onStop(){
        super.onStop();
    }

	@Override
    protected void onResume() {
		super.onResume();
		Log.d("backup", "onResume");
		
		applySkin();
		updateUserState();
		updateUpgradeStatus();

		View emailPrefLayout = findViewById(R.id.textview_email_preferences);
		View emailPrefSeperatar = findViewById(R.id.include_separator_email_pref);
		// The email preferences row and its separator are shown or hidden together on every
		// resume, depending on TTCManager.canShowTTC.
		if (TTCManager.canShowTTC()) {
			emailPrefLayout.setVisibility(View.VISIBLE);
			emailPrefSeperatar.setVisibility(View.VISIBLE);
		} else {
			emailPrefLayout.setVisibility(View.GONE);
			emailPrefSeperatar.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		applySkin();
	}
	
	@Override
	protected void onDestroy() {
		// Outstanding server requests are cancelled when the screen is destroyed. Their cancelled
		// callbacks are then ignored by RequestHandler.
		WebServiceManager.cancelAllServerRequests(requestsMap);
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress = null;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
		// 1222 is both the request code used by onClickAccount and the result code on which the
		// account screen makes this screen close too.
		case 1222:
			// result from ActivityBackupAccountDeleteOrLogOut
			if (resultCode == 1222) {
				finish();
			}
			break;
		// A restore that returns RESTORE_CODE passes the same code on to this screen's caller
		// before closing.
		case RESTORE_CODE:
			// result from ActivityRestore
			if (resultCode == RESTORE_CODE) {
				setResult(RESTORE_CODE);
				finish();
			}
		// After the schedule screen returns, the label is refreshed from the stored schedule
		// whatever the result code.
		case ACTIVITY_SCHEDULE:
			TextView backupSchedule = (TextView) findViewById(R.id.text_backup_schedule);
			backupSchedule.setText(ApplicationPeriodTrackerLite.getBackupSchedule());
			break;
		default:
			break;
		}
	}

	public void backToDataClick(View v) {
        finish();
    }
	
	public void onClickAccount(View v) {
		Intent intent = new Intent(this, ActivityBackupAccountDeleteOrLogOut.class);
		startActivityForResult(intent, 1222);
	}

	public void onClickBackupSchedule(View v) {
		Intent intent = new Intent(this, ActivityBackupSchedule.class);
		intent.putExtra("from", "backup");
		startActivityForResult(intent, ACTIVITY_SCHEDULE);
	}
	
	public void buckupNowClick(View v) {
    	// With nothing stored there is nothing to back up, so the user only sees an alert and no
    	// upload starts.
    	if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.no_data_for_backup_text));
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog dialog = builder.create();
			dialog.show();
    		return;
    	}
		// Each new backup may again fall back to fetching the server time once.
		hasRequestedServerTime = false;
    	// Fixed path inside the app's private data directory; the server-time retry in
    	// processCorrectResponse rebuilds the same path to upload the same file again.
    	String fileName = "/data/data/" + getPackageName() + "/temp_backup.xml";
		progress.setMessage(getString(R.string.progress_bar_backing_up_data));
		progress.show();
    	try {
    		new XmlGenerator().saveXMLFile(fileName);
            // The first attempt passes no server time; only the retry in processCorrectResponse
            // passes one. The result comes back on backupHandler.
            S3BackupUploader uploader = new S3BackupUploader(backupHandler, null);
            uploader.execute(new String[]{fileName});
    	} catch (IOException e) {
			e.printStackTrace();
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
    	}
    }
	
    public void restoreClick(View v) {
		Intent intent = new Intent(this, ActivityRestore.class);
		startActivityForResult(intent, RESTORE_CODE);
	}

	public void emailPreferencesClick(View v) {
		Intent intent = new Intent(this, ActivityEmailPreferences.class);
		startActivity(intent);
	}
	
	@SuppressWarnings("unchecked")
	private void postBackupInfo(String uniqueName, String fileName) {
		String errorMessage = "";
		try {
			NetworkRequest request = WebServiceManager.postBackupInfo(uniqueName, fileName, requestHandler);
			WebServiceManager.addServerRequest(requestsMap, "postBackupInfo", request);
		} catch (IOException e) {
			// The error text joins the exception's class and its message on two lines.
			errorMessage = e.getClass().toString()+"\n"+e.getMessage();
		}
		if (errorMessage.length() > 0) {
			backupInfoUploadResult.clear();
			backupInfoUploadResult.put("error_message", errorMessage);
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			processBackupResult();
		}
    }

	
	/**
	 * Success needs a backup_date and a last-backup label in the layout. In that case the date is
	 * stored, the label is refreshed and the monthly backup tag is set to the current year and day
	 * of year. Otherwise an error alert shows the stored error_message, or a generic message when
	 * none is stored. No alert is shown while the activity is finishing.
	 */
	private void processBackupResult() {
		String date = backupInfoUploadResult.get("backup_date");
		if (date != null && findViewById(R.id.textview_text_backup) != null) {
			ApplicationPeriodTrackerLite.setLastBackup(BackupInfo.convertDateTime(date));
			getSetLastBackup();
            Calendar c = Calendar.getInstance();
            ApplicationPeriodTrackerLite.setMonthlyBackupTAGS(c.get(Calendar.YEAR), c.get(Calendar.DAY_OF_YEAR));
			if (!isFinishing()) {
				showNeutralAlert(getString(R.string.info), getString(R.string.backup_successful), null);
			}
		} else if (!isFinishing()) {
			String exceptionMessage = backupInfoUploadResult.get("error_message");
			if (exceptionMessage != null && exceptionMessage.length() > 0) {
				showNeutralAlert(getString(R.string.error), exceptionMessage, null);
			} else {
				showNeutralAlert(getString(R.string.error), getString(R.string.activity_backup_custom_dialog_there_was), null);
			}
		}
	}
	
	/**
	 * Acts only for a logged-in user: it shows the account email and backup schedule, and after a
	 * login entry it first offers a restore.
	 */
	private void updateAccountStatus() {
		Log.d("Backup", "updateAccountStatus");
		UserProfile loggedUser = UserAccountEngine.userInfo;
		if (loggedUser != null) {
			if (fromLogin) {
				displayShowBackupListAlert();
			}
			((TextView) findViewById(R.id.text_account)).setText(loggedUser.getEmail());
			((TextView) findViewById(R.id.text_backup_schedule)).setText(ApplicationPeriodTrackerLite.getBackupSchedule());
		}
	}

	/**
	 * The restore offer is made only when the local database is empty. OK opens the restore screen
	 * under request code 8000, which onActivityResult handles in its default case by doing
	 * nothing.
	 */
	private void displayShowBackupListAlert() {
		if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setMessage(getString(R.string.activity_backup_support_would_you_like ));
			alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ActivityBackup.this, ActivityRestore.class);
							startActivityForResult(intent, 8000);
							dialog.dismiss();
						}
					});
			alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel),
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = alertDialogBuilder.create();
			dialog.show();
		}
	}
	
	/**
	 * A stored value containing never shows the never-backed-up text; any other value is shown
	 * after the last-backup label. Does nothing when the layout lacks the text view.
	 */
	private void getSetLastBackup() {
		Log.d("Backup", "getSetLastBackup");
		TextView lastBackupTextView = (TextView) findViewById(R.id.textview_text_backup);
		if (lastBackupTextView != null) {
			String backupDate = ApplicationPeriodTrackerLite.getLastBackup();
			Log.d("Backup", "getSetLastBackup->"+backupDate);
			if (backupDate.contains("never")) {
				lastBackupTextView.setText(getString(R.string.activity_backup_custom_dialog_last_backup_never));
			} else {
				lastBackupTextView.setText(String.format(Locale.getDefault(), "%s %s",
						getString(R.string.last_backup), backupDate));
			}
		}
	}
	
	// If the user is logged in, display the account UI,
	// if not, open the wait screen
	private void updateUserState() {
		

		// UNKNOWN starts a login with the stored credentials and shows a please-wait progress; the
		// state broadcast that follows calls this method again and closes the progress. CONNECTING
		// only shows the progress and waits for that broadcast.
		UserAccountEngine.User_Status loginStatus = UserAccountEngine.getStatus();
		if (loginStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_UNKNOWN) {
			DisplayLogger.instance().debugLog(true, "Backup", "PTSGENGINE_USER_STATUS_UNKNOWN");
			UserAccountEngine.loginToAccount(UserAccountEngine.getEmailForBackup(), UserAccountEngine.getUserPassword());
			DisplayLogger.instance().debugLog(true, "Backup", "we are logging in");
			progress.setMessage(getString(R.string.progress_bar_please_wait));
			progress.show();
		} else if (loginStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			DisplayLogger.instance().debugLog(true, "Backup", "PTSGENGINE_USER_STATUS_ACTIVE");
			
			getSetLastBackup();
			// we just need set logged UI
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				Log.d("Backup", "called after logged in page");
				String from = extras.getString("from");
				// matches applies a regular expression to the whole string, so only exactly login
				// sets the flag.
				if (from != null && from.matches("login")) {
					fromLogin = true;
				}
				updateAccountStatus();
			} else {
				updateAccountStatus();
			}

		} else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
			DisplayLogger.instance().debugLog(true, "Backup", "PTSGENGINE_USER_STATUS_CONNECTING");
			progress.setMessage(getString(R.string.progress_bar_please_wait));
			progress.show();
		} else if (loginStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE ||
		 loginStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID ) {
			// open the wait screen
			DisplayLogger.instance().debugLog(true, "ActivityBackup", "PTSGENGINE_USER_STATUS_INACTIVE -- loading Wait");
			// Inactive or invalid accounts are sent to the wait screen, and this screen closes so
			// going back does not return here.
			Intent i = new Intent(ActivityBackup.this, ActivityBackupAccountWait.class);
			ActivityBackup.this.startActivity(i);
			ActivityBackup.this.finish();
		} else {
			DisplayLogger.instance().debugLog(true, "Backup", "ERROR");
			// Any other status closes the screen.
			finish();
		}
	}


	
	/**
	 * For postBackupInfo, a reply with the path response.item.backup.created_at yields a
	 * backup_date. A response object without item is stored whole as the error text. A reply
	 * without response, or one that is not valid JSON, throws JSONException, and its message
	 * becomes the error. finally makes processBackupResult run in every case.
	 */
	private void processCorrectResponse(String response, String requestType) {
		if (requestType.equalsIgnoreCase("postBackupInfo")) {
			backupInfoUploadResult.clear();
			try {
				JSONObject object = new JSONObject(response);
				if (object.has("response") && object.getJSONObject("response").has("item")) {
					// Backup info has been sent successfully
					String date = object.getJSONObject("response").getJSONObject("item").getJSONObject("backup").optString("created_at");
					backupInfoUploadResult.put("backup_date", date);
				}else {
					String errorMessage = object.getJSONObject("response").toString();
					backupInfoUploadResult.put("error_message", errorMessage);				}
				
			} catch (JSONException ex) {
				String errorMessage = ex.getMessage();
				backupInfoUploadResult.put("error_message", errorMessage);
			} finally {
				processBackupResult();
			}
		} else if (requestType.equalsIgnoreCase("getS3ServerTime")) {
			// S3 server time received, retry the upload with it
			hasRequestedServerTime = true;
			if (response != null) {
				String fileName = "/data/data/" + getPackageName() + "/temp_backup.xml";
				// The reply body is passed to the uploader as the server time for the retry.
				S3BackupUploader uploader = new S3BackupUploader(backupHandler, response);
				uploader.execute(new String[]{fileName});
			} else {
				processErrorResponse(requestType);
			}
		}
	}

	/**
	 * Called for replies whose status is neither 200 nor 201, and for a server-time reply without
	 * a body; other request names are ignored.
	 */
	private void processErrorResponse(String requestType) {
		if (requestType.equalsIgnoreCase("postBackupInfo")) {
			showNeutralAlert(getString(R.string.info), getString(R.string.activity_backup_custom_dialog_there_was), null);
		} else if (requestType.equalsIgnoreCase("getS3ServerTime")) {
			showNeutralAlert(getString(R.string.backup_error_title_text), getString(R.string.backup_error_message_text), null);
		}
	}
	
	private void showNeutralAlert(String title, String message, DialogInterface.OnClickListener listener) {
		AlertDialog alertDialog = getDialogNeutral(title, message, getString(R.string.button_ok), listener);
		alertDialog.show();
	}
	
	/**
	 * Only Lite builds change the upgrade line here: patron subscribers have it hidden, and other
	 * users see it with its highlighted join link. Deluxe builds hide it in onCreate.
	 */
	private void updateUpgradeStatus() {
		if (ApplicationPeriodTrackerLite.isLite()) {
			if (PatronSubscriptionEngine.isPatronSubscriber()){
				findViewById(R.id.textview_patron_upgrade).setVisibility(View.GONE);
			} else {
				// upgrading account for Lite users, until they join patron program
				findViewById(R.id.textview_patron_upgrade).setVisibility(View.VISIBLE);
				highlightJoiningPatron();
			}
		}
	}
	
	private void highlightJoiningPatron() {
		// Getting message string
		String message = getString(R.string.account_upgrade_message);
		String textForBlue = getString(R.string.upgrade_highlight);
		SpannableString messageSpannable = new SpannableString(message);
		
		// color upgrading as green
		Pair<Integer, Integer> greenIndexes = CommonUtils.getStartIndexOfString(textForBlue, message);
		if (greenIndexes != null) {
			// clickHandler is given to the clickable span, and its handleMessage opens the
			// join-patron screen.
			CommonUtils.makeLinkClickable(messageSpannable, greenIndexes.first, greenIndexes.second, clickHandler);
			CommonUtils.highlightWithColor(messageSpannable, Color.rgb(86, 126, 35), 
					greenIndexes.first, greenIndexes.second);
			
			CommonUtils.boldText(messageSpannable, greenIndexes.first, greenIndexes.second);
		}
		
		// Display the new textview
		TextView textViewMessage = (TextView)findViewById(R.id.textview_patron_upgrade);
		textViewMessage.setText(messageSpannable);
		// LinkMovementMethod lets a tap on the clickable span reach it; without it the text would
		// only look like a link.
		textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void loadJoinPatron() {
		Intent intent = new Intent(this, JoinPatronActivity.class);
		intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("settings"));
		intent.putExtra("from_settings", true);
		startActivity(intent);
	}

	/**
	 * Handles clicks on the upgrade link by opening the join-patron screen through the activity it
	 * refers to.
	 */
	private static class ClickHandler extends Handler {
		WeakReference<ActivityBackup> parentReference;
		
		public ClickHandler(ActivityBackup parent) {
			parentReference = new WeakReference<>(parent);
		}
		
		@Override
		public void handleMessage(Message msg) {
			parentReference.get().loadJoinPatron();
		}
	}
	
	/**
	 * Receives web-service replies as a map with http_status, request_name and input_stream. A
	 * reply that was not cancelled closes the progress. It goes to processErrorResponse unless the
	 * status is 200 or 201, and to processCorrectResponse otherwise; the request's entry is then
	 * dropped from requestsMap. If the activity has already been collected, the reply is ignored.
	 */
	private static class RequestHandler extends Handler {
		WeakReference<ActivityBackup> parentReference;
		
		public RequestHandler(ActivityBackup parent) {
			parentReference = new WeakReference<>(parent);
		}
		
		@Override
	    public void handleMessage(Message msg) {
	    	// Cancelled requests are ignored, so requests cancelled in onDestroy produce no alerts
	    	// or result handling on a destroyed screen.
	    	if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
	    		ActivityBackup parentActivity = parentReference.get();
				// stop progress bar
	    		if (parentActivity != null) {
                    // isFinishing is checked so no dismiss is attempted on a screen that is
                    // closing.
                    if (!parentActivity.isFinishing() && parentActivity.progress != null && parentActivity.progress.isShowing()) {
                        parentActivity.progress.dismiss();
                    }
					@SuppressWarnings("unchecked")
					Map<String, Object> resp = (Map<String, Object>) msg.obj;
					// The status is parsed from its string form, so any object whose text is a
					// number works; text that is not a number throws NumberFormatException.
					int status = Integer.valueOf(resp.get("http_status").toString());
					String requestType = String.valueOf(resp.get("request_name"));
					// if there are any errors
					if (status != 200 && status != 201) {
						parentActivity.processErrorResponse(requestType);
					} else {
						String line = resp.get("input_stream").toString();
						parentActivity.processCorrectResponse(line, requestType);
					}
					// The request is removed from the tracking map after handling, so onDestroy will
					// not try to cancel a request that has already completed.
					WebServiceManager.removeServerRequest(parentActivity.requestsMap, requestType, false);
	    		}
	    	}
	    }
	}
	
	/**
	 * Receives the uploader's result map with fileName, uniqueName, s3_result and errorMessage. A
	 * result of true with a logged-in user leads to postBackupInfo. A 403 or 408 error triggers
	 * one server-time fetch and retry, and any other failure closes the progress and shows a
	 * generic alert.
	 */
	public static class S3BackupHandler extends Handler {
		private final WeakReference<ActivityBackup> parentWeakReference;
		
		public S3BackupHandler(ActivityBackup parent) {
			parentWeakReference = new WeakReference<>(parent);
		}
		
		@Override
	    public void handleMessage(Message msg) {
			ActivityBackup parentActivity = parentWeakReference.get();
			if (parentActivity != null) {
				if (msg != null) {
		    		@SuppressWarnings("unchecked")
					Map<String, String> msgMap = (Map<String, String>)msg.obj;
		        	String fileName = msgMap.get("fileName");
		        	String uniqueName = msgMap.get("uniqueName");
		        	String result = msgMap.get("s3_result");
		        	UserProfile loggedUser = UserAccountEngine.userInfo;
		        	if (result.equals("true") && loggedUser != null) {
		        		// successfully uploading xml file to S3, crate a request for sending info to server
		        		parentActivity.postBackupInfo(uniqueName, fileName);
		        	} else {
		        		// backup failed, notify the user
						String errorMsg = msgMap.get("errorMessage");
						// Example: the first upload fails with 403 Error while
						// hasRequestedServerTime is false, so the server time is fetched.
						// processCorrectResponse then sets the flag and retries. If the retry
						// fails with 408 Error, the flag is now true and the error alert is shown
						// instead.
						if (errorMsg != null && (errorMsg.contains("408 Error") || errorMsg.contains("403 Error"))) {
							if (hasRequestedServerTime) {
								// if has already requested the correct server time, stop the progress bar and show the alert.
                                if (parentActivity.progress != null && parentActivity.progress.isShowing()) {
                                    parentActivity.progress.dismiss();
                                }
                                // Any exception from showing the alert is dropped so it does not
                                // escape the handler.
                                try {
                                    parentActivity.showNeutralAlert(parentActivity.getString(R.string.backup_error_title_text),
                                            parentActivity.getString(R.string.backup_error_message_text), null);
                                } catch(Exception e) {}
							} else {
								// if backup failed because of wrong server time, request the correct server time
								NetworkRequest request = WebServiceManager.getS3ServerTime(parentActivity.requestHandler);
								WebServiceManager.addServerRequest(parentActivity.requestsMap, "getS3ServerTime", request);
							}
						} else {
                            if (parentActivity.progress != null && parentActivity.progress.isShowing()) {
                                parentActivity.progress.dismiss();
                            }
                            try {
                                parentActivity.showNeutralAlert(parentActivity.getString(R.string.info), parentActivity.getString(R.string.activity_backup_custom_dialog_there_was), null);
                            } catch(Exception e) {}
						}
		        	}
		        } else {
                    // A null message still gets the generic failure alert.
                    try {
                        parentActivity.showNeutralAlert(parentActivity.getString(R.string.info), parentActivity.getString(R.string.activity_backup_custom_dialog_there_was), null);
                    } catch(Exception e) {}
		        }
			}
	    }
	}
}
