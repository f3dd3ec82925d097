/*
 * Settings screen for cycle and fertility options. Three handlers open ActivitySettingsNumbers
 * with an integer "type" extra of 1, 2 or 3, and two others open the abstinence and pregnancy mode
 * screens. onCreate hides the pregnancy row and its separator when deluxe mode is off. onResume
 * reapplies the skin each time the screen returns to the foreground.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class ActivityPeriodAndFertility extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_period_and_fertility);

		// Hide deluxe features if needed
		if (!ApplicationPeriodTrackerLite.isDeluxeMode()) {
			// Both the separator and the row are set to GONE, so no empty gap or stray divider
			// takes up space in the layout.
			findViewById(R.id.deluxe_pregnancy_separator).setVisibility(View.GONE);
			findViewById(R.id.deluxe_pregnancy_layout).setVisibility(View.GONE);
		}

	}

	public void defaultCycleClick(View v) {
		Intent i = new Intent(this, ActivitySettingsNumbers.class);
		// The receiving screen gets only this integer to tell these three launches apart: 1 here,
		// 2 for period length, 3 for ovulation.
		i.putExtra("type", 1);
		startActivity(i);
	}

	public void periodLengthClick(View v) {
		Intent i = new Intent(this, ActivitySettingsNumbers.class);
		i.putExtra("type", 2);
		startActivity(i);

	}

	public void defaultOvulationClick(View v) {
		Intent i = new Intent(this, ActivitySettingsNumbers.class);
		i.putExtra("type", 3);
		startActivity(i);
	}

	public void backClick(View v) {
		super.onBackPressed();
	}

	/**
	 * The body is empty and super is not called, so nothing is written to outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	public void onClickAbstinenceMode(View v) {
		// open Abstinence Mode page
		Intent i = new Intent(this, ActivityAbstinenceMode.class);
		startActivity(i);
	}

	public void onClickPregnancyMode(View v) {
		// open Pregnancy Mode
		Intent i = new Intent(this, ActivityPregnancyMode.class);
		startActivity(i);
	}

	@Override
	protected void applySkin() {

		// Reading the skin on every resume, not just once, means a skin chosen on another screen
		// is picked up when this one comes back.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_period_and_fertility_titlebar);
		setBackgroundById(R.id.button_period_and_fertility_back);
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
}
