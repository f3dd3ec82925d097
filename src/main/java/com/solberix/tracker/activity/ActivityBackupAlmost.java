/*
 * Confirms a finished backup signup. Each creation sets the schedule to "Monthly". doneClick then
 * either returns RESULT_OK to a signup, reminder or social-login caller, or opens the backup
 * waiting screen. The screen finishes in both cases.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.DisplayLogger;

public class ActivityBackupAlmost extends SuperActivity {
	private boolean loadedFromFirstLaunchSignupPage;
	private boolean loadedFromNoBackupReminder;
	private boolean loadedFromSocialSignupLogin;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_almost);
		// Runs on every creation, replacing any schedule chosen earlier with "Monthly".
		ApplicationPeriodTrackerLite.setBackupSchedule("Monthly");
		Bundle extras = getIntent().getExtras(); 
		if(extras != null){
			loadedFromFirstLaunchSignupPage = extras.getBoolean("loaded_from_firstlaunchsignup");
			loadedFromNoBackupReminder = extras.getBoolean("loaded_from_no_backup_reminder");
			loadedFromSocialSignupLogin = extras.getBoolean("from_social_signup");
		}
	}
	public void doneClick(View v){
		// If any of the three extras is true, the caller gets RESULT_OK. Otherwise the waiting
		// screen is started. finish follows either way.
		if(loadedFromFirstLaunchSignupPage || loadedFromNoBackupReminder || loadedFromSocialSignupLogin){
			setResult(RESULT_OK);
		}
		else {
			DisplayLogger.instance().debugLog(true, "ActivityBackupAccountAlmost", "PTSGENGINE_USER_STATUS_INACTIVE -- loading Wait");
			Intent i = new Intent(this, ActivityBackupAccountWait.class);
			startActivity(i);
		}
		finish();
	}

	@Override 
	public void onBackPressed(){
		super.onBackPressed();
	}
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_backup_almost_titlebar);
		setBackgroundById(R.id.button_backup_almost_done);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}
}
