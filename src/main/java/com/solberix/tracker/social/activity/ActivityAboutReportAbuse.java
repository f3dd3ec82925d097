package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * Static screen that only shows a layout and a skinned title bar; it returns with the pop
 * animation that mirrors the push used to open it.
 */
public class ActivityAboutReportAbuse extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_report_abuse);

	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_about_report_abuse_titlebar);
		setBackgroundById(R.id.button_about_report_abuse_back);
	}

	@Override
	public void onBackPressed() {
		// The transition is set after super.onBackPressed() so it replaces the default animation
		// of the finish it starts.
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	public void backClick(View v) {
		onBackPressed();
	}
}
