/*
 * Shows the partner account settings screen, choosing which views are visible from the current
 * UserAccountEngine status and offering log-out and delete actions through confirmation dialogs.
 * Three local broadcast receivers are registered in onResume and unregistered in onPause, so the
 * screen reacts to account events only while it is in the foreground. A user-state broadcast
 * reruns updateUI, a companion log-out broadcast leaves the screen through finishActivity, and a
 * companion alert broadcast hides the loading overlay and passes its intent on. Log-out and delete
 * both show the loading overlay, cancel companion transfers and then send their request through
 * PartnerWebServiceEngine.
 */
package com.solberix.tracker.partner;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.DisplayLogger;

public class ActivityPartnerSettings extends SuperActivity {
		
	/**
	 * The loading overlay and its label are looked up once in onCreate and then shared by
	 * updateUI, both dialogs and the alert receiver.
	 */
	private TextView loadingTextView;
	private View loadingView;
	
	/**
	 * region Activity life cycle
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_partner_settings);
        
        // Both lookups must come after setContentView. The label is searched inside the overlay
        // view rather than the whole layout.
        loadingView = findViewById(R.id.layout_loading);
        loadingTextView = (TextView) loadingView.findViewById(R.id.textView_loading);				
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The skin is reapplied on every resume, so a skin changed elsewhere shows when the user
		// returns here.
		applySkin();
		// Receivers are registered before updateUI runs, so a state change made after the first
		// render still reaches the screen. Each registration has a matching unregister in onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
				new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
		LocalBroadcastManager.getInstance(this).registerReceiver(companionHasLoggedOut,
				new IntentFilter("PTCompanionLoggedOut"));
		LocalBroadcastManager.getInstance(this).registerReceiver(homeCompanionAlertNotificationReceiver,
				new IntentFilter("PTCompanionAlertNotification"));
		updateUI();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Keeps registrations balanced with onResume, so a paused screen receives none of the
		// three broadcasts.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(companionHasLoggedOut);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(homeCompanionAlertNotificationReceiver);
	}  
	/**
	 * endregion
	 */
	
	@Override
	protected void applySkin() {
		// Reads the current skin into the inherited skinName field first, then restyles the title
		// bar and back button.
		skinName=ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_partner_settings_titlebar);
		setBackgroundById(R.id.button_partner_settings_back);
	}

	/**
	 * region onClick event handlers
	 */

	public void onClickBack(View v){
		onBackPressed();
	}
	
	/**
	 * A user whose companion status is 1 is logged out at once through UserAccountEngine, with no
	 * dialog. Every other case, including a null userInfo, shows the confirmation dialog.
	 */
	public void onClickLogoutAccount(View v){
		if(UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getCompanionStatus() == 1){
			UserAccountEngine.logoutFromAccount();	
		}		
		else{
			showLogoutAlert();
		}
	}
	
	public void onClickDeleteAccount(View v){
		showDeleteAccountAlert();
	}
	/**
	 * endregion
	 */
	
	private void updateUI(){
		// Resets everything to a default layout first: the overlay and both texts are hidden, and
		// the container and delete section are shown. Each status branch below then changes only
		// what differs from that default.
		TextView yourAccountTextView = (TextView) findViewById(R.id.textview_partner_settings_accountinfo);
		TextView dataShareInfoTextView = (TextView) findViewById(R.id.textview_partner_settings_datashare_info);
		loadingView .setVisibility(View.GONE);
		yourAccountTextView.setVisibility(View.GONE);
		dataShareInfoTextView.setVisibility(View.GONE);
		findViewById(R.id.layout_partner_settings_container).setVisibility(View.VISIBLE);
		findViewById(R.id.include_separator_delete).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_partner_delete_account).setVisibility(View.VISIBLE);
		
		// Connecting and unknown both show the overlay with the logging-in text and hide the whole
		// container, so no account action can be pressed until the status changes.
		if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING || 
				UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_UNKNOWN){
			
			loadingView .setVisibility(View.VISIBLE);		
			loadingTextView.setText(getString(R.string.logging_in_progress));
			findViewById(R.id.layout_partner_settings_container).setVisibility(View.GONE);
		} 		
		else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE){
			// Status 2 shows the user's email and a sharing summary built from the CompanionInfo
			// singleton's email and shared data types. Status 1 shows only the email and calls
			// showAcceptDeclineAlert. updateUI runs on every resume and every user-state
			// broadcast, so that call repeats each time. Any other value keeps the default, with
			// both texts hidden.
			if(UserAccountEngine.userInfo.getCompanionStatus() == 2){
				yourAccountTextView.setVisibility(View.VISIBLE);
				yourAccountTextView.setText(getString(R.string.text_your_account, UserAccountEngine.userInfo.getEmail()));
				dataShareInfoTextView.setVisibility(View.VISIBLE);
				dataShareInfoTextView.setText(getString(R.string.partner_settings_active_info, 
									CompanionInfo.getInstance().getEmail(), 
									CompanionInfo.getInstance().getSharedDataTypes())); 
			}		
			else if(UserAccountEngine.userInfo.getCompanionStatus() == 1){
				yourAccountTextView.setVisibility(View.VISIBLE);
				yourAccountTextView.setText(getString(R.string.text_your_account, UserAccountEngine.userInfo.getEmail()));
				dataShareInfoTextView.setVisibility(View.GONE);
				showAcceptDeclineAlert();
			}
		}		
		else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE){
			yourAccountTextView.setVisibility(View.VISIBLE);
			yourAccountTextView.setText(getString(R.string.text_your_account, UserAccountEngine.getEmailForBackup()));
			dataShareInfoTextView.setVisibility(View.GONE);
			findViewById(R.id.include_separator_delete).setVisibility(View.GONE);
			findViewById(R.id.layout_partner_delete_account).setVisibility(View.GONE);
		}		
		else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID){
			// The invalid status shows the stored loginError text as its message.
			String error = UserAccountEngine.loginError;
			yourAccountTextView.setVisibility(View.VISIBLE);
			yourAccountTextView.setText(getString(R.string.text_your_account, UserAccountEngine.getEmailForBackup()));	
			dataShareInfoTextView.setVisibility(View.VISIBLE);
			dataShareInfoTextView.setText(error);	
			findViewById(R.id.include_separator_delete).setVisibility(View.GONE);
			findViewById(R.id.layout_partner_delete_account).setVisibility(View.GONE);
		}		
		else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ERROR){
			// Error shows a generic failure text under the account email and hides the delete
			// section.
			yourAccountTextView.setVisibility(View.VISIBLE);
			yourAccountTextView.setText(getString(R.string.text_your_account, UserAccountEngine.userInfo.getEmail()));		
			dataShareInfoTextView.setVisibility(View.VISIBLE);
			dataShareInfoTextView.setText(getString(R.string.activity_backup_custom_dialog_there_was));
			findViewById(R.id.include_separator_delete).setVisibility(View.GONE);
			findViewById(R.id.layout_partner_delete_account).setVisibility(View.GONE);
		}		
		else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET){
			// Without internet only the failure text stays visible. The container, including
			// log-out and delete, is hidden.
			yourAccountTextView.setVisibility(View.GONE);
			dataShareInfoTextView.setVisibility(View.VISIBLE);
			dataShareInfoTextView.setText(getString(R.string.activity_backup_custom_dialog_there_was));	
			findViewById(R.id.layout_partner_settings_container).setVisibility(View.GONE);
		}
		else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT){
			// A logged-out status leaves the screen the same way the companion log-out broadcast
			// does.
			finishActivity();
		}
		else{
			// Any status not handled above hides both texts and the container. The overlay is also
			// hidden by the defaults, so only the title bar remains.
			yourAccountTextView.setVisibility(View.GONE);
			dataShareInfoTextView.setVisibility(View.GONE);
			findViewById(R.id.layout_partner_settings_container).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Ignores the intent's contents and redraws the whole screen from the current status.
	 */
	private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI();
		}
	};
	
	private BroadcastReceiver companionHasLoggedOut = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finishActivity();
		}
	};
	
	/**
	 * Hides the overlay before handing the intent to the inherited processErrorCompanionDownload,
	 * so a pending log-out or delete stops showing its waiting text.
	 */
	protected final BroadcastReceiver homeCompanionAlertNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	DisplayLogger.instance().debugLog(true, "**** Partner Engine", "companionAlertNotificationReceiver");
        	loadingView .setVisibility(View.GONE);
        	processErrorCompanionDownload(intent);

        }
    };
	
    /**
     * Asks the user to confirm log-out. The message changes when userInfo reports at least one
     * backup. Cancel only dismisses the dialog.
     */
    private void showLogoutAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);				
		builder.setNegativeButton(R.string.button_cancel, null);
		if(UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getBackupsCount() > 0)
			builder.setMessage(getString(R.string.companion_logout_message_with_backup));
		else
			builder.setMessage(getString(R.string.partner_logout_message));
		builder.setPositiveButton(R.string.button_backup_log_out, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On confirm, the overlay appears first. Any companion download and backup are
				// then cancelled before logoutCompanion is requested.
				loadingView .setVisibility(View.VISIBLE);		
        		loadingTextView.setText(getString(R.string.logging_out_text));
        		PartnerWebServiceEngine.getInstance().cancelDownloadCompanionData();
        		PartnerWebServiceEngine.getInstance().cancelBackupCompanionData();
        		PartnerWebServiceEngine.getInstance().logoutCompanion();		
			}
		});						
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Follows the same flow as showLogoutAlert but ends in deleteCompanion, with its own
	 * backup-aware messages and deleting text.
	 */
	private void showDeleteAccountAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getBackupsCount() > 0)
			builder.setMessage(getString(R.string.companion_delete_account_message_with_backup));
		else
			builder.setMessage(getString(R.string.partner_delete_account_message));
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_backup_delete, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadingView .setVisibility(View.VISIBLE);		
        		loadingTextView.setText(getString(R.string.deleting_text));
        		PartnerWebServiceEngine.getInstance().cancelDownloadCompanionData();
        		PartnerWebServiceEngine.getInstance().cancelBackupCompanionData();
        		PartnerWebServiceEngine.getInstance().deleteCompanion();					
			}
		});						
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Shows a generic failure dialog with a single OK button. Any exception thrown by show is
	 * caught and dropped, so the caller never sees it.
	 */
	public void showRequestFailureMessage(){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
		builder.setMessage(text);
		builder.setPositiveButton(getString(R.string.button_ok),null);								
		AlertDialog dialog = builder.create();
		try{
			dialog.show();
		}
		catch(Exception exp){
		}
	}
	
	/**
	 * When the local database is empty, the user is sent on through the inherited
	 * jumpToGetStarted. Otherwise the activity just finishes.
	 */
	private void finishActivity(){
		if(ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
        	jumpToGetStarted();
        }
        else {
        	finish();
        }
	}

}
