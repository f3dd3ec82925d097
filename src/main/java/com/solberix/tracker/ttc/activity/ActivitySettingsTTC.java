package com.solberix.tracker.ttc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.TTCInfo;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCNotificationManager;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

/**
 * Settings screen for TTC mode. A change to the mode switch is kept in isTTCEnabled and only
 * applied through TTCManager when the screen is left with back or home.
 */
public class ActivitySettingsTTC extends SuperActivity {

	private boolean isTTCEnabled;
	private View loadingView;
	/**
	 * Value when the screen opened, or after the first-time dialog turned the mode on;
	 * onBackPressed compares against it so an unchanged mode calls neither enableTTC nor
	 * disableTTC.
	 */
	private boolean oldTTCStatusValue;
	private Switch ttcModeSwitch;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_settings);
		
		//Loading View Controls
		loadingView = findViewById(R.id.include_loading_ttc_setting);
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				// Consuming every touch stops taps from reaching the controls under the loading
				// overlay.
				return true;
			}
		});
		loadingView.setVisibility(View.GONE);
		
		//Instance Variables and UI
		oldTTCStatusValue = TTCManager.isTTCModeEnabled();
		isTTCEnabled      = TTCManager.isTTCModeEnabled();
		ttcModeSwitch     = (Switch) findViewById(R.id.switch_ttc_mode);
		ttcModeSwitch.setChecked(isTTCEnabled);
		ttcModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				//Enable
				if(isChecked) {
					/*
					 * TTC vs PREGNACY verification
					 */
					if(PregnancyModeManager.isPregnancyMode()) {
						// isTTCEnabled is left unchanged here, and the dialog's OK button turns
						// the switch back off.
						showShouldTurnOffPregnancy();
						return;
					}
					
					if(!ApplicationPeriodTrackerLite.isUserLoggedInStatus()) {
						showShouldSignedIn();
						// This re-enters the listener with isChecked false, which sets
						// isTTCEnabled to false.
						ttcModeSwitch.setChecked(false);
						return;
					}
					
					isTTCEnabled = true;
					
					/*
					 * Only for first time message will be shown
					 */
					if(!TTCInfo.getInstance().hasEnabledTTC() && CommonUtils.isLanguageEnglish()) {
						showShould7PartMessage();
					}
					updateUIWithStatus();
				} 
				//disable
				else {
					isTTCEnabled = false;
				}	
			}
		});
		
		if(ApplicationPeriodTrackerLite.isLite()) {
			TextView predictTextView = (TextView) findViewById(R.id.textview_ttc_predict_label);
			predictTextView.setText(getString(R.string.advanced_cycle_prediction));
			
			/*
			 * TTC NOTIFICATION
			 */
			findViewById(R.id.layout_ttc_notifications).setVisibility(View.VISIBLE);
			findViewById(R.id.include_ttc_notifications_separator).setVisibility(View.VISIBLE);
		} else {
			TextView predictTextView = (TextView) findViewById(R.id.textview_ttc_predict_label);
			predictTextView.setText(getString(R.string.ttc_predict_period_luteal));
			
			/*
			 * TTC NOTIFICATION
			 */
			findViewById(R.id.layout_ttc_notifications).setVisibility(View.GONE);
			findViewById(R.id.include_ttc_notifications_separator).setVisibility(View.GONE);
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_ttc_titlebar);
		setBackgroundById(R.id.button_ttc_home);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		updateUIWithStatus();
	}
	
	public void onPause() {
		super.onPause();
	}
	
	public void onStart() {
		super.onStart();
	}
	
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	public void onBackPressed() {
		// If the user turned the mode on and then off again, old and new values match, so nothing
		// is called.
		if(oldTTCStatusValue != isTTCEnabled) {
			if(isTTCEnabled) {
				TTCManager.enableTTC();
			} else {
				TTCManager.disableTTC();
			}
		}
		super.onBackPressed();
	}

	public void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10001 is the request code used when opening the sign-in screen. A successful sign-in
		// closes this screen with RESULT_OK and skips onBackPressed, so a pending mode change is
		// not applied.
		if(requestCode == 10001 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public void homeClick(View v) {
		onBackPressed();
	}
	
	public void onClickLearnMoreTTC(View v) {
		Intent i = new Intent(this, ActivityTTCLearnMore.class);
		startActivity(i);
	}
	
	public void onClickTTCMethod(View v) {
		Intent i = new Intent(this, ActivityTTCMethod.class);
		startActivity(i);
	}
	
	public void onClickTTCNotifications(View v) {
		Intent i = new Intent(this, ActivityTTCNotifications.class);
		startActivity(i);
	}
	public void onClickPredict(View v) {
		Intent i = new Intent(this, ActivityPredictPeriodWithLuteal.class);
		// Passes the unsaved switch state so the next screen shows text for the mode as it will be
		// once saved.
		i.putExtra("has_enabled_ttc", this.isTTCEnabled);
		startActivity(i);
	}
	
	/*
	 * SHOW SHOULD SIGNED IN 
	 */
	private void showShouldSignedIn() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = this.getString(R.string.ttc_turn_on_not_signed_up_message);
		builder.setMessage(text);
		builder.setNegativeButton(this.getString(R.string.button_cancel), null);
		builder.setPositiveButton(this.getString(R.string.sign_in_text), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent(ActivitySettingsTTC.this, ActivityLogIn.class);
				intent.putExtra("loaded_from_settings", true);
				// The result comes back in onActivityResult under the same request code.
				startActivityForResult(intent, 10001);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/*
	 * SHOW SHOULD DISABLE PREGNANCY MODE
	 */
	private  void showShouldTurnOffPregnancy() {
		AlertDialog dialog = getDialogNeutral("", getString(R.string.pregnancy_ttc_mode_conflict_alert), getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ttcModeSwitch.setChecked(false);
			}
		});
		// The dialog cannot be dismissed; the user must press OK, which unchecks the switch.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	
	/*
	 * SHOW SHOULD 7 PART MESSAGE
	 */
	private void showShould7PartMessage(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = this.getString(R.string.ttc_first_time_text);
		builder.setMessage(text);
		builder.setNegativeButton(this.getString(R.string.button_cancel), null);
		builder.setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//also set first time for enrollment
				TTCManager.requestTTCFirstTimeEnrollment();
				TTCManager.enableTTC();
				// The mode is on now, so back compares the switch with this.
				oldTTCStatusValue = true;
				updateUIWithStatus();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/*
	 * UPDATE UI WITH STATUS
	 */
	private void updateUIWithStatus() {
		// Runs on every resume so values changed on child screens appear here when the user
		// returns.
		String ttcMethods = TTCManager.getEnabledTTCMethodInitial();
		printLogs("updateUIWithStatus->ttcMethods="+ttcMethods);
		TextView ttcTextView = (TextView) findViewById(R.id.textview_ttc_method_value);
		ttcTextView.setText(ttcMethods);
		
		((TextView)(findViewById(R.id.textview_ttc_predict_value ))).setText(TTCManager.getOnOffValue(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()));
		((TextView)(findViewById(R.id.textview_ttc_predict_value ))).setTextColor(TTCManager.getValueColor(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()));
		boolean hasEnabledNotification = TTCNotificationManager.hasEnabledNotification();
		
		((TextView)(findViewById(R.id.textview_ttc_notifications_value ))).setText(TTCManager.getOnOffValue(hasEnabledNotification));
		((TextView)(findViewById(R.id.textview_ttc_notifications_value ))).setTextColor(TTCManager.getValueColor(hasEnabledNotification));
		/**
		 * Homepage Bubble
		 */
		Switch switchObj = (Switch) findViewById(R.id.switch_homepage_tips);
		// Setting the checked state before attaching the listener keeps the initial value from
		// being saved back through setTTCBubbleState.
		switchObj.setChecked(ApplicationPeriodTrackerLite.getTTCBubbleState());
		switchObj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				TTCManager.setTTCBubbleState(isChecked);
			}
		});
	}
	
	/*
	 * printLogs
	 */
	private void printLogs(String logs) {
		DisplayLogger.instance().debugLog(true, "**** ActivitySettingsTTC",logs);
	}
}
