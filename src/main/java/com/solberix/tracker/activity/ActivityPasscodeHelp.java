/*
 * Shows a static passcode help page whose title bar and back button are restyled with the current
 * skin on every resume, and whose back handler performs normal back navigation.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class ActivityPasscodeHelp extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_passcode_help);

	}

	public void backClick(View v) {
		onBackPressed();
	}
	
	@Override
	protected void applySkin() {

		skinName = ApplicationPeriodTrackerLite.getSkin();
		// titlebar
		setBackgroundById(R.id.layout_passcode_help_titlebar);
		setBackgroundById(R.id.button_passcode_hepl_back);

	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}
}
