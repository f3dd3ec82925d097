/*
 * Shows a screen with one switch for the setting that
 * ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal reads, plus a description text. The
 * description depends on the language, the Lite build and the TTC state. The TTC state comes from
 * the "has_enabled_ttc" extra when the intent has extras, and from TTCManager otherwise. Toggling
 * the switch only updates isPredictionEnabled; the value is written back when the user leaves
 * through onBackPressed, which the home button also calls.
 */
package com.solberix.tracker.ttc.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CommonUtils;

public class ActivityPredictPeriodWithLuteal extends SuperActivity {

	private boolean isPredictionEnabled;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_predictperiodwithluteal);
		/*
		 * If the language is not English 
		 */
		if (!CommonUtils.isLanguageEnglish()) {
			// Non-English locales always get the same description, whatever the Lite or TTC state.
			TextView ttcPredictDescriptionView = (TextView) findViewById(R.id.textview_ttc_predict_description);
			ttcPredictDescriptionView.setText(this.getString(R.string.ttc_predict_period_desc));
		} else {
			/*
			 * English needs special care for Lite and TTC users.
			 * 
			 */
			Bundle bundle = getIntent().getExtras();
			// When extras exist but lack the key, Bundle.getBoolean returns false, so TTC counts
			// as off here.
			boolean isTTCEnabled = false;
			if(bundle != null){
				// ActivitySettingsTTC.onClickPredict sends its unsaved switch state. That lets
				// this text match what the user just chose, before TTCManager has been updated.
				isTTCEnabled = bundle.getBoolean("has_enabled_ttc");
			} else {
				isTTCEnabled = TTCManager.isTTCModeEnabled();
			}
			//Lite user
			if(ApplicationPeriodTrackerLite.isLite()) {
				//TTC is enable so update message differently
				if(isTTCEnabled) {
					TextView ttcPredictDescriptionView = (TextView) findViewById(R.id.textview_ttc_predict_description);
					ttcPredictDescriptionView.setText(this.getString(R.string.ttc_predict_period_desc_eng));
				} 
				//TTC is disable so Advanced Cycle Prediction message
				else {
					TextView ttcPredictDescriptionView = (TextView) findViewById(R.id.textview_ttc_predict_description);
					ttcPredictDescriptionView.setText(this.getString(R.string.non_ttc_predict_period_desc_eng));
				}
			}
			//non Lite TTC normal users
			else {
				TextView ttcPredictDescriptionView = (TextView) findViewById(R.id.textview_ttc_predict_description);
				ttcPredictDescriptionView.setText(this.getString(R.string.ttc_predict_period_desc_eng));
			}
		}
		
		// Holds the pending choice; it starts from the stored value so the switch opens in its
		// saved position.
		isPredictionEnabled = ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal();
		Switch switchObj = (Switch) findViewById(R.id.switch_ttc_predict);
		switchObj.setChecked(isPredictionEnabled);
		switchObj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Nothing is persisted here; the choice stays in memory until onBackPressed writes
				// it.
				isPredictionEnabled = isChecked;
			}
		});

	}

	@Override
	protected void applySkin() {
		// Runs from onResume, so the title bar and home button pick up the current skin each time
		// the screen returns.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_ttc_predict_titlebar);
		setBackgroundById(R.id.button_ttc_predict_home);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The write happens after the superclass handles back, using whatever the switch last
		// reported.
		ApplicationPeriodTrackerLite.setTTCPredictPeriodLuteal(isPredictionEnabled, false);
	}
	
	public void homeClick(View v) {
		// Routing through onBackPressed makes the home button save the setting the same way the
		// back key does.
		onBackPressed();
	}
}
