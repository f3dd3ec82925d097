/*
 * Shows the backup email and schedule while the backup account is not yet in use, and replaces the
 * restore text for the INVALID status. Tapping the account opens the delete/logout screen when the
 * status is INVALID, or the resend screen otherwise, both with request code 1222. A 1222 result
 * from either one closes this screen. The schedule screen is opened with ACTIVITY_SCHEDULE, and
 * its text is refreshed on return.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;

public class ActivityBackupAccountWait extends SuperActivity {
	private TextView textAccount;
	private TextView textSchedule;
	private static final int ACTIVITY_SCHEDULE = 1406;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_account_wait);
		textAccount = (TextView) findViewById(R.id.text_account);
		textSchedule = (TextView) findViewById(R.id.text_backup_schedule);
		String email = UserAccountEngine.getEmailForBackup();
		// The schedule text is filled in only when a non-empty backup email exists.
		if(email != null && email.length()>0){
			textAccount.setText(email);
			textSchedule.setText(ApplicationPeriodTrackerLite.getBackupSchedule());
		}
		
		
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
			TextView tv = (TextView) findViewById(R.id.textview_data_restore_status);
			tv.setText(R.string.activity_backup_status_invalid);
			
			View viewRestore = findViewById(R.id.textview_data_restore);
			viewRestore.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_backup_account_wait_titlebar);
		setBackgroundById(R.id.button_backup_account_wait_data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ACTIVITY_SCHEDULE refreshes the text whatever the result code. Request 1222 finishes
		// this screen only when the child also returned 1222, so a RESULT_OK from the resend
		// screen's cancel leaves it open.
		switch (requestCode) {
			case ACTIVITY_SCHEDULE:{
				TextView tv = (TextView)findViewById(R.id.text_backup_schedule);
				tv.setText(ApplicationPeriodTrackerLite.getBackupSchedule());
				break;
			}
			case 1222:{
				if(resultCode == 1222){
					finish();
				}
			}
		}
	}

	public void backToDataClick(View v){
		finish();
	}
	
	public void onClickAccountWait(View v){
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
			Intent i = new Intent(this, ActivityBackupAccountDeleteOrLogOut.class);
			startActivityForResult(i, 1222);
		}
		else {
			Intent i = new Intent(this, ActivityBackupAccountResend.class);
			startActivityForResult(i, 1222);
		}
	}
	
	public void onClickBackupSchedule(View v){
		Intent i = new Intent(this, ActivityBackupSchedule.class);
		i.putExtra("from", "backup");
		startActivityForResult(i, ACTIVITY_SCHEDULE);
	}

}
