/*
 * Settings screen for calendar, language, cycle and lifestyle-goal options. onCreate sets four
 * switches from stored app preferences, and each switch writes its new value back as soon as it is
 * toggled. onResume reloads six lifestyle goals from DbInfo into fields and renders them. A
 * lifestyle row's view tag picks the goal to edit: steps, weight and calories go through a shared
 * number-input screen whose result returns to onActivityResult, and the other goals open their own
 * screens and show up again through the next onResume. Other rows open sub-screens or show
 * dialogs.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.lifestyle.ActivityHeightGoalSettings;
import com.solberix.tracker.lifestyle.ActivitySleepGoalSettings;
import com.solberix.tracker.lifestyle.ActivityWaterGoalSettings;
import com.solberix.tracker.ttc.activity.ActivityPredictPeriodWithLuteal;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.HeightUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

/**
 * Application settings UI logic
 *
 */
public class ActivityGeneral extends ActivityBackupSupport{
	
	/**
	 * Cached goal values, refreshed on each onResume; they prefill the number-input screen and
	 * drive the displayed text.
	 */
	private int steps, height, sleep, waterIntake;
	private float weight, calorieIntake;
	
	/**
	 * Tag index (1 to 6) of the lifestyle row tapped last; onActivityResult uses it to decide
	 * which goal a returned value belongs to.
	 */
	private int lifestyleIndexSelected;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general);
		
		Switch switch_cycle = (Switch) findViewById(R.id.switch_cycle_day_calendar);
		// Each switch is set before its listener is attached, so setting the stored value does not
		// fire a write back.
		switch_cycle.setChecked(ApplicationPeriodTrackerLite.isShowDayCycle());
		
		switch_cycle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ApplicationPeriodTrackerLite.setShowDayCycle(isChecked);				
			}
		});
		
		
		Switch switch_mon_sun = (Switch) findViewById(R.id.switch_mon_sun);
		switch_mon_sun.setChecked(ApplicationPeriodTrackerLite.isMonSunCalendar());
		
		switch_mon_sun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ApplicationPeriodTrackerLite.setMonSunCalendar(isChecked);				
			}
		});
		
		Switch lockTextToEnBtn = (Switch) findViewById(R.id.switch_show_app_in_eng);
		lockTextToEnBtn.setChecked(ApplicationPeriodTrackerLite.isLocaleLockedToEN());
		
		lockTextToEnBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ApplicationPeriodTrackerLite.lockLocaleToEN(isChecked);	
			}
		});
		
		((TextView)findViewById(R.id.textview_lifestyle_section)).setText(CommonUtils.getCAPSOfString(getString(R.string.lifestyle_text)));
		
		Switch switch_cycle_homepage = (Switch) findViewById(R.id.switch_cycle_day_homepage);
		switch_cycle_homepage.setChecked(ApplicationPeriodTrackerLite.getShowDayCycleHomePage());
		
		switch_cycle_homepage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ApplicationPeriodTrackerLite.setShowDayCycleHomePage(isChecked);				
			}
		});
		
		// Only the lite edition shows the advanced-prediction row and its separator.
		if(ApplicationPeriodTrackerLite.isLite() == true){
			findViewById(R.id.include_ovulation_acp_separator).setVisibility(View.VISIBLE);
			findViewById(R.id.relative_advanced_predition).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.include_ovulation_acp_separator).setVisibility(View.GONE);
			findViewById(R.id.relative_advanced_predition).setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void backClick(View v){
		setResult(RESULT_OK);
		onBackPressed();
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_appearance_titlebar);
		setBackgroundById(R.id.button_appearance_back);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		applySkin();
		
		// Reloading here shows goals changed on the dedicated screens or saved in
		// onActivityResult, which Android runs before onResume when a child activity returns.
		steps = DbInfo.getStepsGoal();
		weight = DbInfo.getWeightGoal();
		height = DbInfo.getHeightGoal();
		sleep = DbInfo.getSleepGoal();
		calorieIntake = DbInfo.getCalorieIntakeGoal();
		waterIntake = DbInfo.getWaterIntakeGoal();
		
		updateValues();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 1000 returns an int for steps (index 1) or calories (index 5). Request 2000
		// returns a float for weight (index 2). Any other pairing of request code and index, and
		// any result other than RESULT_OK, saves nothing.
		if(requestCode == 1000 && resultCode == RESULT_OK){
			int inputValueSaved = data.getExtras().getInt("input_value");
			
			switch (lifestyleIndexSelected) {
				case 1:
					DbInfo.setStepsGoal(inputValueSaved);
					break;
					
				case 5:
					DbInfo.setCalorieIntakeGoal(inputValueSaved);
					break;

				default:
					break;
			}
		}else if(requestCode == 2000 && resultCode == RESULT_OK){
			float inputValueSaved = data.getExtras().getFloat("input_value");
			
			switch (lifestyleIndexSelected) {
				case 2:
					// The entered weight is in display units and is converted to database units
					// before it is stored.
					DbInfo.setWeightGoal(TemperatureWeightUtils.getWeightForDb(inputValueSaved));
					break;
					
				default:
					break;
			}
		}
	}
	
	public void hideShowSymptomsClick(View v){
		Intent i = new Intent(this, ActivityHideShowSymptoms.class);
		startActivity(i);
	}

	public void hideShowMoodsClick(View v){
		Intent i = new Intent(this, ActivityHideShowMoods.class);
		startActivity(i);
	}
	
	public void widgetClick(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.dialog_widget_text);
		
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	public void periodLengthClick(View v){
		Intent i = new Intent(this, ActivitySettingsNumbers.class);
		// The "type" extra selects which number ActivitySettingsNumbers edits; this screen sends
		// 1, 2 and 3 from its three rows.
		i.putExtra("type", 2);
		startActivity(i);
	}
	
	public void cycleLengthClick(View v){
		Intent i = new Intent(this, ActivitySettingsNumbers.class);
		i.putExtra("type", 1);
		startActivity(i);
	}
	
	public void ovulationClick(View v){
		Intent i = new Intent(this, ActivitySettingsNumbers.class);
		i.putExtra("type", 3);
		startActivity(i);
	}
		
	public void weighTempUnitsClick(View v){
		Intent i = new Intent(this, ActivityUnits.class);
		startActivity(i);
	}
	
	public void legacyRestoreiPhoneClick(View v){
		// The dialog is created through Activity's managed-dialog mechanism for id 216. The two
		// calls that follow have their return values discarded.
		showDialog(216);
		
		ApplicationPeriodTrackerLite.isFirstTemp();//iPhone legacy implementation
		ApplicationPeriodTrackerLite.isFirstWeight();//iPhone legacy implementation
	}
	
	public void abstinenceClick(View v){
		Intent i = new Intent(this, ActivityAbstinenceMode.class);
		startActivity(i);
	}
	
	public void onClickLifestyleGoal(View v){
		// The tag must be numeric text, or Integer.valueOf throws NumberFormatException. The index
		// is stored before branching so that onActivityResult can use it.
		int index = Integer.valueOf(v.getTag().toString());
		
		lifestyleIndexSelected = index;
		
		switch (index) {
		case 1:
			Intent i = new Intent(this, ActivityCommonNumberInput.class);
			i.putExtra("title", "");
			
			i.putExtra("input_label", getString(R.string.lifestyle_steps_goal));
			i.putExtra("input_value", steps);
			i.putExtra("input_value_number_decimal", false);
			i.putExtra("input_hide_done_button", true);
			
			startActivityForResult(i, 1000);
			break;

		case 2:
			//weight utils
			String labelText = getString(R.string.lifestyle_weight_goal) + " (" + TemperatureWeightUtils.getWeightMeasurementLabel(this) + ") ";
			
			Intent i2 = new Intent(this, ActivityCommonNumberInput.class);
			i2.putExtra("title", "");
			
			i2.putExtra("input_label", labelText);
			// The stored weight is converted to the user's display unit to prefill the input, and
			// the result is converted back in onActivityResult.
			i2.putExtra("input_value", TemperatureWeightUtils.getWeight(weight));
			i2.putExtra("input_value_number_decimal", true);
			i2.putExtra("input_hide_done_button", true);
			
			startActivityForResult(i2, 2000);
			break;
		case 3:
			//height utils
			Intent i3 = new Intent(this, ActivityHeightGoalSettings.class);
			startActivity(i3);
			break;

		case 4:
			Intent i4 = new Intent(this, ActivitySleepGoalSettings.class);
			startActivity(i4);
			break;	
			
		case 5:
			Intent i5 = new Intent(this, ActivityCommonNumberInput.class);
			i5.putExtra("title", "");
			
			i5.putExtra("input_label", getString(R.string.lifestyle_calorie_intake_goal));
			// The float goal is truncated for the integer-only input, for example 1850.7 becomes
			// 1850.
			i5.putExtra("input_value", (int)calorieIntake);
			i5.putExtra("input_value_number_decimal", false);
			i5.putExtra("input_hide_done_button", true);
			
			// Reuses request code 1000 with steps; lifestyleIndexSelected (5 here) tells the two
			// apart.
			startActivityForResult(i5, 1000);
			break;
		case 6:
			Intent i6 = new Intent(this, ActivityWaterGoalSettings.class);
			startActivity(i6);
			break;

		default:
			break;
		}
	}
	
	public void advancedPredictionClick(View v){
		Intent i = new Intent(this, ActivityPredictPeriodWithLuteal.class);
		startActivity(i);
	}
	//--------------------------------- utils
	
	private void updateValues(){
		// The advanced-prediction row shows on/off text and colour taken from TTCManager for the
		// stored setting.
		boolean useTTCPredictLuteal = ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal();
		((TextView)findViewById(R.id.textview_advanced_predict_value)).setText(TTCManager.getOnOffValue(useTTCPredictLuteal));
		((TextView)findViewById(R.id.textview_advanced_predict_value)).setTextColor(TTCManager.getValueColor(useTTCPredictLuteal));
		
		loadLifestyleValues();
	}

	private void loadLifestyleValues(){
		((TextView)findViewById(R.id.textview_steps_goal_value)).setText(Step.getStepsCountString(steps));
		
		// A weight goal of 0 counts as unset, and the row shows an add prompt in blue instead of a
		// value.
		if(weight == 0.0f){
			((TextView)findViewById(R.id.textview_weight_goal_value)).setTextColor(Color.parseColor("#007aff"));
			((TextView)findViewById(R.id.textview_weight_goal_value)).setText(getString(R.string.lifestyle_settings_add_goal));
		}else{
			String weightString = TemperatureWeightUtils.getWeightStringForUI(weight, true) + " " + TemperatureWeightUtils.getWeightMeasurementLabel(this);
			
			((TextView)findViewById(R.id.textview_weight_goal_value)).setText(weightString);
		}
		
		// A height of 0 likewise shows an add prompt; otherwise it is split into a feet and inches
		// pair for display.
		if(height == 0){
			((TextView)findViewById(R.id.textview_height_goal_value)).setTextColor(Color.parseColor("#007aff"));
			((TextView)findViewById(R.id.textview_height_goal_value)).setText(getString(R.string.lifestyle_settings_add_height));
		}else{
			Pair<Integer, Integer> feetInchHeightValue = HeightUtils.convertHeightToFeetInches(height);
			
			((TextView)findViewById(R.id.textview_height_goal_value)).setText(HeightUtils.getFeetInchHeightString(feetInchHeightValue.first, feetInchHeightValue.second));
		}
		
		// The stored sleep goal goes through Sleep.convertSecondsToHour to a whole number of hours
		// before formatting.
		int hoursGoal = Sleep.convertSecondsToHour(sleep);
		((TextView)findViewById(R.id.textview_sleep_goal_value)).setText(Sleep.getHourString(hoursGoal));
		
		((TextView)findViewById(R.id.textview_calorie_intake_goal_value)).setText(Nutrition.getCaloriesShortcutString(calorieIntake));
		((TextView)findViewById(R.id.textview_water_intake_goal_value)).setText(Water.getWaterIntakeString(waterIntake));
	}
}
