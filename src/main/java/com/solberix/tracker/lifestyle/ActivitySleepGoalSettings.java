/*
 * Lets the user pick a daily sleep goal of 1 to 24 hours. DbInfo stores the goal in seconds, and
 * the screen holds it in selectedGoalValue as whole hours. The number picker works with zero-based
 * indices, so index = hours - 1. Picking a value only refreshes the label; backClick writes it
 * back as seconds.
 */
package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.utils.CustomNumberPickerFragment;

public class ActivitySleepGoalSettings extends SuperActivity {
	private int selectedGoalValue;
	private CustomNumberPickerFragment pickerFragment;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep_goal_settings);

		selectedGoalValue = Sleep.convertSecondsToHour(DbInfo.getSleepGoal());

		pickerFragment = new CustomNumberPickerFragment();
		pickerFragment.setParameters(this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int currentValueIndex = pickerFragment.getSelectedValueIndex();
				// Index 0 is the first entry (1 hour), so index 7 gives 8 hours; nothing is saved
				// until backClick.
				selectedGoalValue = currentValueIndex+1;
				updateGoalValue();
			}
		});


		// The hour labels do not depend on any setting, so they are built once here, not each time
		// the picker opens.
		pickerFragment.setDisplayValues(generateSelectionArray());
		updateUIValues();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_sleep_goal_settings_titlebar);
		setBackgroundById(R.id.button_sleep_goal_settings_back);
	}

	public void backClick(View view) {
		// Saving before leaving means ActivitySleepSettings, which rereads the goal in its
		// onResume, shows the new value on return.
		saveSettings();

		setResult(Activity.RESULT_OK);
		onBackPressed();
	}

	public void onClickHours(View v) {
		// Guards against a second tap showing the same fragment instance while it is still
		// displayed.
		if (!pickerFragment.isAdded()) {
			// Preselects the current goal, e.g. 8 hours becomes index 7.
			pickerFragment.setSelectedValueIndex(selectedGoalValue-1);
			pickerFragment.show(getSupportFragmentManager(), "numberPicker");
		}

	}

	private void updateUIValues() {
		updateGoalValue();
	}

	private void updateGoalValue() {
		String goalString = Sleep.getHourString(selectedGoalValue);
		((TextView) findViewById(R.id.textview_sleep_goal_value)).setText(goalString);
	}

	private void saveSettings() {
		DbInfo.setSleepGoal(Sleep.convertHourToSeconds(selectedGoalValue));
	}

	/**
	 * @return String array of sleep goal hour values
	 */
	private String[] generateSelectionArray() {
		// There are 24 entries, and entry i shows i+1 hours, matching the index-plus-one mapping
		// in the picker listener.
		String[] goalSelectionValues = new String[24];

		for (int i = 0; i < goalSelectionValues.length; i++) {
			goalSelectionValues[i] = Sleep.getHourString(i+1);
		}

		return goalSelectionValues;
	}
}
