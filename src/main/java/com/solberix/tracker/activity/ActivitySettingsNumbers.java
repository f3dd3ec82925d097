/*
 * Lets the user edit one group of day-count settings, chosen by the "type" intent extra: the cycle
 * group (default cycle length, a lower and an upper ignore threshold with a None choice), the
 * default period length, or the ovulation day. onCreate shows the matching layout, loads the
 * current values into fields and builds one CustomNumberPickerFragment whose click listener turns
 * the chosen index back into a day count. Each tap handler fills the picker with labels from
 * generateStringsForPicker and preselects the current value's index. For the cycle group it first
 * sets cycleType, so the shared listener knows which field to update. Edited values stay in fields
 * and are written back only in backClick, which the back key also routes through.
 */
package com.solberix.tracker.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.utils.CustomNumberPickerFragment;

import java.util.Locale;

public class ActivitySettingsNumbers extends SuperActivity {
	
	/**
	 * Values of the "type" intent extra; any other value leaves both settings layouts hidden and
	 * saves nothing on exit.
	 */
	public static final int CYCLE = 1;
	public static final int PERIOD = 2;
	public static final int OVULATION = 3;
	
	/**
	 * Picker range for the default cycle length; DEFAULT_CYCLE below is a cycleType selector, not
	 * a length.
	 */
	private static final int MIN_DEFAULT_CYCLE = 1;
	private static final int MAX_DEFAULT_CYCLE = 90;
	private static final int DEFAULT_CYCLE = 0;
	
	/**
	 * cycleType selector for the lower ignore threshold, plus its 1 to 20 picker range; its value
	 * equals CYCLE but the two are compared against different fields.
	 */
	private static final int IGNORE_LESS_CYCLE = 1;
	private static final int MIN_IGNORE_LESS = 1;
	private static final int MAX_IGNORE_LESS = 20;
	
	/**
	 * cycleType selector for the upper ignore threshold; its 40 to 90 range is followed by one
	 * extra None entry, so that picker has 52 entries.
	 */
	private static final int IGNORE_MORE_CYCLE = 2;
	private static final int MIN_IGNORE_MORE = 40;
	private static final int MAX_IGNORE_MORE = 90;
		
	/**
	 * Upper ends of the period and ovulation pickers, which both start at 1.
	 */
	private static final int MAX_PERIOD = 15;
	private static final int MAX_OVULATION = 30;
	
	/**
	 * Which cycle field the shared picker is editing; the click handlers set it before showing the
	 * picker, and the listener and generateStringsForPicker read it.
	 */
	private int cycleType;
	private int type;
	/**
	 * Value being edited for PERIOD or OVULATION; the initial 5 is replaced in onCreate for both
	 * of those types.
	 */
	private int settingsValue = 5;

	private int defaultCycleValue;
	private int ignoreLessCycleValue;
	private int ignoreMoreCycleValue;
	/**
	 * True when None is picked for the upper threshold; in that case ignoreMoreCycleValue is not
	 * what gets saved.
	 */
	private boolean hasSelectedIgnoreMoreNone;
	
	/**
	 * One picker instance is reused for every setting on this screen.
	 */
	private CustomNumberPickerFragment pickerFragment;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_numbers);
		
		//set up off UI elements
		View cycleSettingsContainer = findViewById(R.id.layout_cycle_day_settings);
		View commonSettingsContainer = findViewById(R.id.layout_common_settings);
	
		// Both containers start hidden, and only the one for the current type is shown again
		// below.
		cycleSettingsContainer.setVisibility(View.GONE);
		commonSettingsContainer.setVisibility(View.GONE);

		//what type of settings are we dealing with here?
		type = getIntent().getIntExtra("type", 0);
		
		switch(type) {
		case CYCLE: {
			//set up components
			cycleSettingsContainer.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textview_cycle_ovulation_message)).setText(R.string.cycle_setting_message);
			((TextView)findViewById(R.id.titlebar)).setText(R.string.activity_data_cycle);
			
			//grab data needed to propagate the fields
			defaultCycleValue = ApplicationPeriodTrackerLite.getDefaultCycleLength();
			ignoreLessCycleValue = DbInfo.getIgnoreLessCycleDays();
			ignoreMoreCycleValue = DbInfo.getIgnoreMoreCycleDays();
			// The store keeps this choice as an int flag, with 1 meaning None.
			hasSelectedIgnoreMoreNone = (DbInfo.hasSetNoneIgnoreMaxCycleValue() == 1) ? true : false;
			
			((TextView)findViewById(R.id.textview_default_value)).setText(getDayString(defaultCycleValue));
			((TextView)findViewById(R.id.textview_ignore_less_value)).setText(getDayString(ignoreLessCycleValue));
			((TextView)findViewById(R.id.textview_ignore_more_value)).setText(getIgnoreMoreValueString());
			
			//toggle the lock average cycle length to default switch
			if(ApplicationPeriodTrackerLite.isAverageCycleLockedToDefault()) {
				((Switch) findViewById(R.id.toggle_default_cycle)).setChecked(true);
			}
			
			//add an on check listener so we can toggle the preference
			((Switch) findViewById(R.id.toggle_default_cycle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Written immediately, unlike the other cycle values, which wait for
					// backClick.
					ApplicationPeriodTrackerLite.lockAverageCycleLengthToDefault(isChecked);
				}
			});
			
			break;
		}
		case PERIOD: {
			commonSettingsContainer.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.titlebar)).setText(R.string.activity_period_length);
			((TextView)findViewById(R.id.textview_setting_label)).setText(R.string.activity_default_period_length);
			((TextView)findViewById(R.id.textview_cycle_ovulation_message)).setText(R.string.activity_period_and_fertility_period_length);

			settingsValue = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
			updateSettingsValue();
			break;
		}
		case OVULATION: {
			commonSettingsContainer.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textview_setting_label)).setText(R.string.activity_default_ovulation);
			((TextView)findViewById(R.id.textview_cycle_ovulation_message)).setText(
					String.format(Locale.getDefault(), "%s\n\n%s",
							getString(R.string.activity_period_and_fertility_default_ovulation),
							getString(R.string.ovulation_setting_message)));
			((TextView)findViewById(R.id.titlebar)).setText(R.string.activity_default_ovulation);
			
			settingsValue = ApplicationPeriodTrackerLite.getOvulation();
			updateSettingsValue();
			break;
		}
		default: break;
		}
		
		//config picker
		pickerFragment = new CustomNumberPickerFragment();
		// The listener is attached once here and every click handler reuses it, so it dispatches
		// on type and cycleType rather than on which row was tapped.
		pickerFragment.setParameters(this, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				//set value form picker
				int currentValueIndex = pickerFragment.getSelectedValueIndex();
				
				if(type == CYCLE) {
					switch(cycleType) {
					case DEFAULT_CYCLE: {
						// The default cycle and lower threshold lists start at 1, so value = index
						// + 1; for example, index 27 gives 28 days.
						defaultCycleValue = currentValueIndex + 1;
						break;
					}
					case IGNORE_LESS_CYCLE: {
						ignoreLessCycleValue = currentValueIndex + 1;
						break;
					}
					case IGNORE_MORE_CYCLE: {
						//check to see if none is selected/active
						if(currentValueIndex + MIN_IGNORE_MORE > MAX_IGNORE_MORE) {
							hasSelectedIgnoreMoreNone = true;
						}
						else {
							hasSelectedIgnoreMoreNone = false;
						}
						ignoreMoreCycleValue = currentValueIndex + MIN_IGNORE_MORE;
						break;
					}
					default: break;
					}
					
					updateCycleSettingsValue();
				}
				else {
					// Period and ovulation lists also start at 1; for example, index 4 becomes 5.
					settingsValue = currentValueIndex + 1;
					updateSettingsValue();
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_settings_numbers_titlebar);
		setBackgroundById(R.id.button_settings_numbers_back);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume, so the skin read from the application takes effect each time
		// the screen returns to the front.
		applySkin();
	}

	@Override
	public void onBackPressed() {
		// Routed through backClick so that leaving by the back key also saves the edited values.
		backClick(null);
	}

	public void backClick(View v) {
		//apply settings
		switch(type) {
		case CYCLE: {
			//set value
			ApplicationPeriodTrackerLite.setDefaultCycleLength(defaultCycleValue);
			DbInfo.setIgnoreLessCycleDays(ignoreLessCycleValue, false);
			
			//check to see if we selected the ignore more none
			if(hasSelectedIgnoreMoreNone) {
				DbInfo.setNoneIgnoreMaxCycleValue(1, false);
				DbInfo.setIgnoreMoreCycleDays(MAX_IGNORE_MORE, true);
			}
			else {
				DbInfo.setNoneIgnoreMaxCycleValue(0, false);
				DbInfo.setIgnoreMoreCycleDays(ignoreMoreCycleValue, true);
			}
	
			break;
		}
		case PERIOD: {
			//set value
			ApplicationPeriodTrackerLite.setDefaultPeriodLength(settingsValue);
			break;
		}
		case OVULATION: {
			//set value
			ApplicationPeriodTrackerLite.setOvulation(settingsValue);
			break;
		}
		default: break;
		}

		//goodbye
		super.onBackPressed();
	}

	/**
	 * Used for PERIOD and OVULATION. The isAdded check keeps a second tap from showing the
	 * fragment again while it is open. settingsValue - 1 maps the value to its index because both
	 * lists start at 1.
	 */
	public void onClickSetting(View v) {
		//validate that picker isnt added already
		if (!pickerFragment.isAdded()) {
			//build display strings
			pickerFragment.setDisplayValues(generateStringsForPicker());
			
			//current value
			pickerFragment.setSelectedValueIndex(settingsValue - 1);
			
			pickerFragment.show(getSupportFragmentManager(), "numberPicker");
		}
	}
	
	public void clickDefaultCycle(View v) {
		cycleType = DEFAULT_CYCLE;
		
		//validate that picker isnt added already
		if (!pickerFragment.isAdded()) {
			//build display strings
			pickerFragment.setDisplayValues(generateStringsForPicker());
			
			//current value
			pickerFragment.setSelectedValueIndex(defaultCycleValue - 1);
			
			pickerFragment.show(getSupportFragmentManager(), "numberPicker");
		}
	}
	
	public void clickIgnoreLess(View v) {
		cycleType = IGNORE_LESS_CYCLE;

		//validate that picker isnt added already
		if (!pickerFragment.isAdded()) {
			//build display strings
			pickerFragment.setDisplayValues(generateStringsForPicker());
			
			//current value
			pickerFragment.setSelectedValueIndex(ignoreLessCycleValue - 1);
			
			pickerFragment.show(getSupportFragmentManager(), "numberPicker");
		}
	}
	
	/**
	 * Preselects index 51 (the None entry, 90 - 40 + 1) when None is active; otherwise it uses the
	 * value minus 40, so 60 days selects index 20.
	 */
	public void clickIgnoreMore(View v) {
		cycleType = IGNORE_MORE_CYCLE;
		
		//validate that picker isnt added already
		if (!pickerFragment.isAdded()) {
			//build display strings
			pickerFragment.setDisplayValues(generateStringsForPicker());
			
			//current value
			pickerFragment.setSelectedValueIndex(hasSelectedIgnoreMoreNone ? (MAX_IGNORE_MORE - MIN_IGNORE_MORE + 1) : (ignoreMoreCycleValue - MIN_IGNORE_MORE));
			
			pickerFragment.show(getSupportFragmentManager(), "numberPicker");
		}
	}
	
	private void updateSettingsValue() {
		((TextView)findViewById(R.id.textview_setting_value)).setText(getDayString(settingsValue));
	}
	
	/**
	 * Refreshes only the label for the field that cycleType says was just edited.
	 */
	private void updateCycleSettingsValue() {
		switch(cycleType) {
		case DEFAULT_CYCLE: {
			((TextView)findViewById(R.id.textview_default_value)).setText(getDayString(defaultCycleValue));
			break;
		}
		case IGNORE_LESS_CYCLE: {
			((TextView)findViewById(R.id.textview_ignore_less_value)).setText(getDayString(ignoreLessCycleValue));
			break;
		}
		case IGNORE_MORE_CYCLE: {
			((TextView)findViewById(R.id.textview_ignore_more_value)).setText(getIgnoreMoreValueString());
			break;
		}
		default: break;
		}
	}
	
	/**
	 * Builds one label per whole day from start to end inclusive; for example, 40..90 gives 51
	 * labels. For the upper threshold one more slot is added and filled with the None string. With
	 * an unrecognised type, start and end stay 0 and the array holds a single label for 0.
	 */
	private String[] generateStringsForPicker() {
		String[] pickerStringArray;
		
		int start = 0;
		int end = 0;
		boolean hasNoneOption = false;
		
		switch(type) {
		case CYCLE: {
			switch(cycleType) {
			case DEFAULT_CYCLE: {
				start = MIN_DEFAULT_CYCLE;
				end = MAX_DEFAULT_CYCLE;
				break;
			}
			case IGNORE_LESS_CYCLE: {
				start = MIN_IGNORE_LESS;
				end = MAX_IGNORE_LESS;
				break;
			}
			case IGNORE_MORE_CYCLE: {
				hasNoneOption = true;
				start = MIN_IGNORE_MORE;
				end = MAX_IGNORE_MORE;
				break;
			}
			default: break;
			}
			break;
		}
		case PERIOD: {
			start = 1;
			end = MAX_PERIOD;
			break;
		}
		case OVULATION: {
			start = 1;
			end = MAX_OVULATION;
			break;
		}
		default: break;
		}
		
		//generate size of array
		int size = (end - start) + 1;
		
		//should capture the none option in the last selection
		if(hasNoneOption) {
			size++;
		}
		
		//generate a string array for the picker and set the values
		pickerStringArray = new String[size];
		// i indexes the array while value walks the range; when a None slot exists, the loop stops
		// one short of it.
		for(int i = 0, value = start; value <= end; value++, i++) {
			pickerStringArray[i] = getDayString(value);
		}
		
		//replace with the predefien none option string
		if(hasNoneOption) {
			pickerStringArray[pickerStringArray.length - 1] = getString(R.string.none);
		}
		
		return pickerStringArray;
	}
	
	/**
	 * Cycle and period values read as a plain count followed by singular or plural "day". Any
	 * other type, in practice ovulation, uses the days-before-period resource with the number
	 * formatted for the default locale.
	 */
	private String getDayString(int value) {
		String s;
		
		if(type == CYCLE || type == PERIOD) {
			s = value + " " + ((value == 1) ? getString(R.string.day) : getString(R.string.days));
		}
		else {		
			String valueString = String.format(Locale.getDefault(), "%d", value);
			s = (value == 1) ? getString(R.string.day_before_period, valueString) : getString(R.string.days_before_period, valueString);
		}
		
		return s;
	}
	
	private String getIgnoreMoreValueString() {
		return hasSelectedIgnoreMoreNone ? getString(R.string.none) : getDayString(ignoreMoreCycleValue);
	}
}
