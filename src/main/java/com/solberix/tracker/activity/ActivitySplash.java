package com.solberix.tracker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.RemoteNotificationUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

/**
 * File name: ActivitySplash 
 * Description: shows the splash screen during launch allowing apps to initialization and responds to navigation events 
*/

public class ActivitySplash extends Activity {

	/**
	 * Splash duration in milliseconds. The timers count in 500 ms sleeps, so a value that is not a
	 * multiple of 500 is rounded up.
	 */
	public static int SPLASH_TIME = 1000; //milliseconds

	/**
	 * Receives the result of xmlToDatabase, which is delivered to processImport.
	 */
	private final RequestHandler requestHandler = new RequestHandler(this);
	private AlertDialog dialog;
	
	//intercepts the server's message when it has finished completing.
	private void processImport(String responseString) {
		//did we have a good/failed response
		boolean importResult = Boolean.valueOf(responseString);
		
		// Boolean.valueOf is true only for "true", ignoring case. Any other response text counts
		// as a failed import.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		//setup the dialog box
		builder.setNeutralButton(getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						//refresh the homepage
						if(importResult) {
							// Only a successful import signals a database change. Either way, OK
							// continues to the next screen.
							DataChangeManager.databaseHasUpdated();
						}
						
						startNextActivity();
					}
				});

		//check to see if we did successfully import
		if (importResult) {
			builder.setTitle(getString(R.string.activity_splash_success));
			builder.setMessage(getString(R.string.activity_splash_successfully_imported));
		} 
		else {
			builder.setMessage(getString(R.string.activity_restore_custom_dialog_error_import));
		}

		//start the dialog
		dialog = builder.show();
	}

	@Override
	@SuppressLint("WrongConstant")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_splash);

		//check to see if we arrent here because of an export
		if(ApplicationPeriodTrackerLite.isDeluxe()) {
			Intent intent = this.getIntent();
	
			//check export
			if(intent.getBooleanExtra("deluxe_export", false)) {
				
				//save file from this 
				String backupString = intent.getStringExtra("export");
	
				// ActivitySponsor in the other app passes the backup XML in the "export" extra. It
				// is written to a temp file and read back as the reader for xmlToDatabase.
				try {
					// write the backup xml to a temp file in the deluxe package so we can read it in
					BufferedWriter writer = new BufferedWriter(new FileWriter(
							"/data/data/com.solberix.tracker.deluxe/temp.tmp"));
					writer.write(backupString);
					writer.flush();
					writer.close();
	
					File file = new File("/data/data/com.solberix.tracker.deluxe/temp.tmp");
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(new FileInputStream(file)));
	
					ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(reader, requestHandler);
	
					file.delete();

					//the import dialog continues navigation once the result arrives
					return;
				} 
				catch (IOException e) {
					// On failure no dialog is shown, and execution falls through to the splash
					// timer below.
					e.printStackTrace();
				}
			}
			else {
				// In this branch, social-tag extras are copied without a subscriber check. First
				// start is checked only when no export was requested.
				if(intent.getExtras() != null){
					String tag = intent.getStringExtra("tag");
					if (NotificationsUtils.isTagSocialWebTag(tag)) {
						
						NotificationsUtils.setIsSocialNotificationTapped(true);
						for (String key: getIntent().getExtras().keySet()) {
							Object value = getIntent().getExtras().get(key);
							NotificationsUtils.setFCMDataDetail(key,value);
						}
					}
				}

				//start!
				if (ApplicationPeriodTrackerLite.isFirstStart()) {
					loadGetStartedPage();
					return;
				}
			}
		}
		else{
			Intent intent = this.getIntent();
			Bundle extras = intent.getExtras();
			if(extras != null) {
				String tag = intent.getStringExtra("tag");
				if (tag != null) {
					if (NotificationsUtils.isTagSocialWebTag(tag)) {
						// Here social notification data is recorded only for patron subscribers.
						// Health notifications are handled only in this branch.
						if(PatronSubscriptionEngine.isPatronSubscriber()) {
							NotificationsUtils.setIsSocialNotificationTapped(true);
							for (String key : extras.keySet()) {
								Object value = extras.get(key);
								NotificationsUtils.setFCMDataDetail(key, value);
							}
						}
					}
					else if(RemoteNotificationUtil.getInstance().isTagHealthNotification(tag)) {
						RemoteNotificationUtil.getInstance().setIsHealthNotificationTapped(true);
						for (String key: extras.keySet()) {
							Object value = extras.get(key);
							RemoteNotificationUtil.getInstance().setHealthFCMDataDetail(key,value);
						}
					}

				}
			}

			//start!
			if (ApplicationPeriodTrackerLite.isFirstStart()) {
				loadGetStartedPage();
				return;
			}
		}

		// If the home page already exists and a notification was tapped, waited starts at 1000,
		// equal to SPLASH_TIME. The loop then never sleeps and navigation starts at once.
		if (ApplicationPeriodTrackerLite.getIsHomePageCreated() && (NotificationsUtils.isSocialNotificationTapped() || RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped())) {
			if (dialog == null) {
				// start the timer to wait
				Thread timer = new Thread() {
					public void run() {
						int waited = 1000;
						while (waited < SPLASH_TIME) {
							try {
								sleep(500);
								waited += 500;
							} catch (InterruptedException e) {
							}
						}

						startNextActivity();
					}
				};

				timer.start();
			}
		}
		else {
			// dialog is only set by processImport, which this path does not reach.
			if (dialog == null) {
				// start the timer for splash
				Thread timer = new Thread() {
					public void run() {
						// A normal launch waits 2 × 500 ms = SPLASH_TIME. An interrupt skips the
						// increment, so the wait still runs to full length.
						int waited = 0;
						while (waited < SPLASH_TIME) {
							try {
								sleep(500);
								waited += 500;
							} catch (InterruptedException e) {
							}
						}
						startNextActivity();
					}
				};
	
				timer.start();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
	
	//last stop before the home activity
	private void startNextActivity() {
		//are we protected by password?
		if(ApplicationPeriodTrackerLite.isPasswordProtected()) {
			//intent to the password protection
			Intent intent = new Intent(this, ActivitySetPasscode.class);
			// Request code 1444 pairs with the check in onActivityResult. Only result 1222
			// continues to home; any other result does nothing there.
			intent.putExtra("state", 3);
			startActivityForResult(intent, 1444);
		}
		else {
			//proceed to home page
			proceedToHome();
		}
	}
	
	//when we're recalled back from another page
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		//passcode activity
		if(requestCode == 1444) {
			//if we were successful than continue
			if(resultCode == 1222) {
				proceedToHome();
			}
		}
		else if(requestCode == 1510) {
			if(resultCode == 1500) {
				loadHomeActivity();
			}
		}
	}
	
	//due to our manifest forcing a standard launch, we may get multiple home activity launches we dont wanna
	private boolean shouldResumeExistingHome() {
		DisplayLogger.instance().debugLog(true, "ActivitySplash", "shouldResumeExistingHome");

		return (ApplicationPeriodTrackerLite.getIsHomePageCreated());
	}
	
	//start the home page
	private void proceedToHome() {
		DisplayLogger.instance().debugLog(true, "ActivitySplash", "proceedToHome");

		// If a home page already exists, this splash just finishes and returns to it instead of
		// starting a second ActivityHome.
		if (shouldResumeExistingHome()) {
			finish();
		}
		else {
			loadHomeActivity();
		}
		
	}
	
	//start the home page
	private void loadHomeActivity() {
		Intent intent = new Intent(this, ActivityHome.class);
		startActivity(intent);
		// Finishing keeps back navigation from home from returning to the splash.
		finish();
	}
	
	//get started activity
	private void loadGetStartedPage() {
		Intent intent = new Intent(this, ActivityGetStarted.class);
		startActivityForResult(intent, 1510);
		finish();
	}

	/**
	 * File name: RequestHandler Description: extended handler object (to avoid
	 * memory leaks) handles thread (new) communication with activity
	 * (element-xml parsing)
	 */
	private static class RequestHandler extends Handler {
		
		/**
		 * A weak reference, so a queued message does not keep a finished splash alive. Messages
		 * that arrive after it is collected are dropped.
		 */
		WeakReference<ActivitySplash> parentReference;

		public RequestHandler(
				ActivitySplash parent) {
			
			this.parentReference = new WeakReference<ActivitySplash>(
					parent);
		}

		@Override
		public void handleMessage(Message msg) {
			// Cancelled requests and message kinds other than the XML import are ignored.
			if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
				ActivitySplash parentActivity = parentReference
						.get();

				//database import finished
				if (parentActivity != null && msg.what == GeneralHttpClient.IMPORT_XML_DATABASE) {
					parentActivity.processImport(msg.obj.toString());
				}
			}
		}
	}
}
