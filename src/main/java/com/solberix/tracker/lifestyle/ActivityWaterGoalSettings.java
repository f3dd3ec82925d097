/*
 * Lets the user choose a water intake unit (fluid ounces or milliliters) and a daily goal in steps
 * of 8. selectedGoalValue is always kept in fluid ounces; conversionMultiplier (1 or 30) applies
 * only when values are displayed. Switching units therefore changes the labels but not the goal
 * itself. Picker index i means (i+1)*8 ounces, and backClick saves the unit and the goal together.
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
import com.solberix.tracker.utils.CustomNumberPickerFragment;

public class ActivityWaterGoalSettings extends SuperActivity {
	/**
	 * 0 means fluid ounces and 1 means milliliters, matching the multiplier set in onCreate and in
	 * the unit click handlers.
	 */
	private int selectedUnit;
	private int selectedGoalValue;
	private CustomNumberPickerFragment pickerFragment;
	/**
	 * Kept in step with selectedUnit; every displayed value is the ounce value times this.
	 */
	private int conversionMultiplier;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_water_goal_settings);

		selectedUnit = DbInfo.getWaterIntakeUnit();
		selectedGoalValue = DbInfo.getWaterIntakeGoal();

		conversionMultiplier = 1;
		if (selectedUnit == 1) {
			conversionMultiplier = 30;
		}

		pickerFragment = new CustomNumberPickerFragment();
		pickerFragment.setParameters(this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int currentValueIndex = pickerFragment.getSelectedValueIndex();
				// Index 0 gives 8 ounces and index 19 gives 160, so the goal is always a multiple
				// of 8 when chosen here.
				selectedGoalValue = (currentValueIndex+1)*8;
				updateGoalValue();
			}
		});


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
		setBackgroundById(R.id.layout_water_goal_settings_titlebar);
		setBackgroundById(R.id.button_water_goal_settings_back);
	}

	public void backClick(View view) {
		// Unit and goal are written only here, so unit taps and picker choices stay local until
		// the user leaves through this button.
		saveSettings();

		setResult(Activity.RESULT_OK);
		onBackPressed();
	}

	public void onClickSelectGoal(View v) {
		// Labels are rebuilt on each open because they depend on the unit, which may have changed
		// since the last open.
		pickerFragment.setDisplayValues(generateSelectionArray());
		// Inverse of the listener's mapping, e.g. a 64 oz goal preselects index 7.
		pickerFragment.setSelectedValueIndex((selectedGoalValue/8)-1);
		pickerFragment.show(getSupportFragmentManager(), "numberPicker");
	}

	public void onClickFluid(View v) {
		selectedUnit = 0;
		conversionMultiplier = 1;
		// Only the multiplier changes, so a 64 oz goal now shows as 64 instead of 1920.
		updateUIValues();
	}

	public void onClickMilliliter(View v) {
		selectedUnit = 1;
		conversionMultiplier = 30;
		updateUIValues();
	}

	private void updateUIValues() {
		updateUnit();
		updateGoalValue();
	}

	private void updateUnit() {
		if (selectedUnit == 0) {
			findViewById(R.id.imageview_fl_check).setVisibility(View.VISIBLE);
			findViewById(R.id.imageview_ml_check).setVisibility(View.GONE);
		} else {
			findViewById(R.id.imageview_fl_check).setVisibility(View.GONE);
			findViewById(R.id.imageview_ml_check).setVisibility(View.VISIBLE);
		}
	}

	private void updateGoalValue() {
		String goalString = getSelectedUnitString(getCorrectValueForUnitSelected(selectedGoalValue));
		((TextView) findViewById(R.id.textview_water_goal_value)).setText(goalString);
	}

	private void saveSettings() {
		DbInfo.setWaterIntakeUnit(selectedUnit);
		DbInfo.setWaterIntakeGoal(selectedGoalValue);
	}

	/**
	 * @return String array of water goal values
	 */
	private String[] generateSelectionArray() {
		// There are 20 entries covering 8 to 160 ounces, e.g. in milliliters entry 0 reads 240.
		String[] goalSelectionValues = new String[20];

		for (int i = 0; i < goalSelectionValues.length; i++) {
			goalSelectionValues[i] = getCorrectValueForUnitSelected((i+1)*8)+ "";
		}

		return goalSelectionValues;
	}

	/**
	 * The values are stored in fluid ounces and must be converted to the displayed
	 * unit, i.e. milliliter or fluid ounces
	 * @param value in fluid ounces to be converted
	 * @return int value in the selected unit
	 */
	private int getCorrectValueForUnitSelected(int value) {
		// For example, 64 oz with the milliliter unit gives 64 * 30 = 1920.
		return conversionMultiplier * value;
	}

	/**
	 * Get the water intake in the user's chosen unit type
	 * @param waterIntake integer value of the water intake
	 * @return String representation of the water intake based on the user's preferred unit type
	 */
	private String getSelectedUnitString(int waterIntake) {
		return selectedUnit == 1 ? getString(R.string.water_ml_shortcut, waterIntake) :
				getString(R.string.water_fl_oz_shortcut, waterIntake);
	}
}
