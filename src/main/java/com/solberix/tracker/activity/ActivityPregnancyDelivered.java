/*
 * Records how a pregnancy ended: a delivery date plus the baby's name, weight, height, gender and
 * note, saved through PregnancyModeManager under both the date the screen opened with and the
 * newly chosen date. onCreate takes the starting date from the "delivery_date" extra, or from the
 * estimated baby date. It loads any PregnancyInfo stored on that day into the fields, and sets up
 * weight entry either as a pounds/ounces picker pair or as typed text, depending on
 * TemperatureWeightUtils.isLbs(). Touch listeners remember the last edited field so hideSoftKeys
 * can close its keyboard. Date choices pass through validateChosenDeliveryDate, and saveClick
 * parses the fields, writes the record, may end pregnancy mode and returns RESULT_OK.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.CustomNumberPicker;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.HeightUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

public class ActivityPregnancyDelivered extends SuperActivity {

	private DatePickerFragment datePickerFragment;
	private TextView deliveredDateTextView;
	
	private EditText nameTextView;
	private EditText weightEditText;
	private EditText heightEditText;
	/**
	 * Text field touched most recently; hideSoftKeys closes its keyboard and resets this to null,
	 * and null means there is nothing to close.
	 */
	private EditText lastClickedEditText;
	private EditText loveNoteEditText;
	private Button girlButton;
	private Button boyButton;
	private Button bothButton;
	/**
	 * Assigned only in pounds mode and stays null otherwise, which is why every place that hides
	 * it first checks for null.
	 */
	private View weightSelectorView;

	/**
	 * Created only in pounds mode; each picker index equals the value shown, 0 to 25 pounds and 0
	 * to 15 ounces.
	 */
	private CustomNumberPicker lbNumberPicker;
	private CustomNumberPicker ozNumberPicker;
	/**
	 * Picker selections combined in saveClick as pounds plus ounces/16, e.g. 7 and 8 give 7.5.
	 */
	private int selectedLbsValue;
	private int selectedOzValue;
	
	/**
	 * Date the record was opened with, in the integer form the date picker reads and writes as
	 * YYYYMMDD text; it is the old key passed to updatePregnancyInfoToDb and is not changed after
	 * onCreate.
	 */
	private int babyDeliveryDate;
	/**
	 * Starts equal to babyDeliveryDate and changes only when validateChosenDeliveryDate accepts a
	 * picked date.
	 */
	private int newlySelectedDeliveryDate;
	/**
	 * 0 for none, 1 girl, 2 boy, 3 both, as set by updateGender.
	 */
	private int newlySelectedGender;
	
	/**
	 * True when opened to close the ongoing pregnancy: the date field then starts empty, and a
	 * successful save ends pregnancy mode.
	 */
	private boolean currentPregnancyData;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pregnancy_delivered);
		lastClickedEditText = null;
		showLogs = true;
		
		babyDeliveryDate = 0;
		
		// Keeps the keyboard closed on opening, so it only appears once the user touches a field.
		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		TextView weightLabelTextView = (TextView) findViewById(R.id.textview_baby_weight_label);
		String weightUnitLabel = TemperatureWeightUtils.getSavedWeightUnitLabel(this);
		weightLabelTextView.setText(weightUnitLabel);
		
		((TextView) findViewById(R.id.textview_baby_height_label)).setText(HeightUtils.getHeightUnitLabel(this));
		
		deliveredDateTextView = (TextView) findViewById(R.id.textview_pregnancy_delivered_date);
		nameTextView = (EditText) findViewById(R.id.edittext_baby_name);
		
		// Returning false lets the field still take focus and show its keyboard; the listener only
		// records the field and closes the weight pickers.
		nameTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				lastClickedEditText = nameTextView;
				if(weightSelectorView != null)
					weightSelectorView.setVisibility(View.GONE);
				
				return false;
			}
		});
		
		weightEditText = (EditText) findViewById(R.id.edittext_baby_weight);
		heightEditText = (EditText) findViewById(R.id.edittext_baby_height);
		
		heightEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				lastClickedEditText = heightEditText;
				if(weightSelectorView != null)
					weightSelectorView.setVisibility(View.GONE);
				
				return false;
			}
		});
		
		loveNoteEditText = (EditText) findViewById(R.id.edittext_baby_note);
		
		loveNoteEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				lastClickedEditText = loveNoteEditText;
				if(weightSelectorView != null)
					weightSelectorView.setVisibility(View.GONE);
				
				return false;
			}
		});
		
		girlButton = (Button) findViewById(R.id.radioButton_girl);
		boyButton = (Button) findViewById(R.id.radioButton_boy);
		bothButton = (Button) findViewById(R.id.radioButton_both);
		
		// Save starts disabled and the watcher below enables it once the date text is non-empty,
		// so a date must be shown before saving.
		findViewById(R.id.button_pregnancy_delivered_save).setEnabled(false);
		((Button) findViewById(R.id.button_pregnancy_delivered_save)).setTextColor(Color.GRAY);
		
		deliveredDateTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				if(deliveredDateTextView.getText().length() > 0)
				{
					findViewById(R.id.button_pregnancy_delivered_save).setEnabled(true);
					((Button) findViewById(R.id.button_pregnancy_delivered_save)).setTextColor(
							Color.WHITE);
				}
				else
				{
					findViewById(R.id.button_pregnancy_delivered_save).setEnabled(false);
					((Button) findViewById(R.id.button_pregnancy_delivered_save)).setTextColor(
							Color.GRAY);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		if(TemperatureWeightUtils.isLbs())
		{
			String weightLabelString = getString(R.string.activity_data_weight) + 
					" (" + getString(R.string.activity_data_weight_lbs) + 
					getString(R.string.baby_weight_oz, "") + ")";
			((TextView) findViewById(R.id.textview_baby_weight_label)).setText(weightLabelString);
			
			// Returning true consumes the touch, so the weight field never takes focus or opens a
			// keyboard; the picker panel opens instead.
			weightEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    onClickWeightLbsOzSelector();
                    return true;
                }
            });
            findViewById(R.id.layout_weight_row).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            		onClickWeightLbsOzSelector();
                }
            });
			
			// Both start at 0, so saving without touching the pickers or loading a record stores
			// weight 0.
			selectedLbsValue = 0;
	        selectedOzValue = 0;
			
			String[] lbsDisplayValuesArray = generateLbsSelectionArray();
			String[] ozDisplayValuesArray = generateOzSelectionArray();
			
			weightSelectorView = findViewById(R.id.include_weight_pickers);
			weightSelectorView.setBackgroundColor(Color.WHITE);
			
			View numberPickerContainer = weightSelectorView.findViewById(R.id.number_picker_one);
			lbNumberPicker = (CustomNumberPicker) numberPickerContainer.findViewById(R.id.numberPicker);
			lbNumberPicker.setWrapSelectorWheel(true);
			// Max is the array length minus one, so indexes 0 to 25 line up with the displayed
			// labels.
			lbNumberPicker.setMaxValue(lbsDisplayValuesArray.length - 1);
			lbNumberPicker.setMinValue(0);
			lbNumberPicker.setDisplayedValues(lbsDisplayValuesArray);
			lbNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			lbNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	            @Override
	            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	            	selectedLbsValue = newVal;
	            	updateLbsOzWeightValue();
	            }
	        });
			
			numberPickerContainer = weightSelectorView.findViewById(R.id.number_picker_two);
			ozNumberPicker = (CustomNumberPicker) numberPickerContainer.findViewById(R.id.numberPicker);
			ozNumberPicker.setWrapSelectorWheel(true);
			ozNumberPicker.setMaxValue(ozDisplayValuesArray.length - 1);
			ozNumberPicker.setMinValue(0);
			ozNumberPicker.setDisplayedValues(ozDisplayValuesArray);
			ozNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			ozNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	            @Override
	            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	            	selectedOzValue = newVal;
	            	updateLbsOzWeightValue();
	            }
	        });
		}
		else
		{
			((TextView) findViewById(R.id.textview_baby_weight_label)).setText(
					getString(R.string.activity_others_weight_kg));
			
			weightEditText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					lastClickedEditText = weightEditText;
					return false;
				}
			});
			
			// Weight is typed into the field in this mode, so the surrounding row does not react
			// to clicks.
			findViewById(R.id.layout_weight_row).setClickable(false);
			
		}
		
		Bundle b = getIntent().getExtras();
		
		if(b != null)
		{
			babyDeliveryDate = b.getInt("delivery_date");
			currentPregnancyData = b.getBoolean("current_pregnancy_data");
		}
		
		// A missing extra also reads as 0, so when no date is passed the estimated baby date is
		// used.
		if(babyDeliveryDate == 0) {
			babyDeliveryDate = PregnancyModeManager.getEstimatedBabyDate();
		}
		
		newlySelectedDeliveryDate = babyDeliveryDate;
		
		displayLogs("babyDeliveryDate = " + babyDeliveryDate);
		
		// When closing the current pregnancy the date text stays empty, which keeps Save disabled
		// until a date is picked.
		if(!currentPregnancyData)
		{
			deliveredDateTextView.setText(CalendarViewUtils.getDateString(babyDeliveryDate, true));
		}
		
		PregnancyInfo currentInfo = null;
		
		// Existing record for the starting date; if there are no notes or no pregnancy info, the
		// fields stay blank.
		Ptnotes2 currentNoteLocation = Ptnotes2.getNotesForDay(babyDeliveryDate);
		
		if(currentNoteLocation != null)
			currentInfo = currentNoteLocation.getPregnancyInfo();
		
		if(currentInfo != null)
		{
			nameTextView.setText(currentInfo.getBabyName());
			
			float weight = currentInfo.getBabyWeight();
			
			if(TemperatureWeightUtils.isLbs())
			{
				if(weight > 0)
	        	{
	        		// Splits decimal pounds with truncation: 7.5 gives 7 lb and (0.5 × 16) = 8 oz;
	        		// since picker index equals value, setValue selects those entries.
	        		selectedLbsValue = (int) (1 * weight);
	        		selectedOzValue = (int) ((weight - selectedLbsValue) * 16);
	        		lbNumberPicker.setValue(selectedLbsValue);
	        		ozNumberPicker.setValue(selectedOzValue);
	        	}
				
				// Runs even when weight is 0, so the field shows the picker values, 0 and 0 when
				// nothing was stored.
				updateLbsOzWeightValue();
			}
			else
			{
				weightEditText.setText(TemperatureWeightUtils.getWeightStringForUI(weight, true));
			}
			
			heightEditText.setText(currentInfo.getBabyHeight() > 0 ? 
					HeightUtils.getHeightForString(currentInfo.getBabyHeight()) : "");
			loveNoteEditText.setText(currentInfo.getBabyNote());
			// Buttons start unselected, so the toggle selects the stored gender; a stored 0
			// matches no branch and leaves the gender at 0.
			updateGender(currentInfo.getBabyGender());
			
		}
		else
		{
			if(TemperatureWeightUtils.isLbs())
			{
				// No stored record, so only a zero hint is shown; the field text stays empty.
				weightEditText.setHint(TemperatureWeightUtils.getBabyWeightStringForUI(0));
			}
			else
			{
				weightEditText.setHint("0");
			}
			heightEditText.setText("");
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_pregnancy_delivered_titlebar);
		setBackgroundById(R.id.button_pregnancy_delivered_cancel);
		setBackgroundById(R.id.button_pregnancy_delivered_save);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		applySkin();
		
		// App mode 2 turns the screen read-only by disabling the inputs and hiding Save.
		if(ApplicationPeriodTrackerLite.getAppMode() == 2)
		{
			nameTextView.setEnabled(false);
			weightEditText.setEnabled(false);
			heightEditText.setEnabled(false);
			loveNoteEditText.setEnabled(false);
			
			girlButton.setEnabled(false);
			boyButton.setEnabled(false);
			bothButton.setEnabled(false);
			findViewById(R.id.layout_delivered_date).setEnabled(false);
			findViewById(R.id.button_pregnancy_delivered_save).setVisibility(View.GONE);
		}
		else
		{
			nameTextView.setEnabled(true);
			heightEditText.setEnabled(true);
			loveNoteEditText.setEnabled(true);
			
			girlButton.setEnabled(true);
			boyButton.setEnabled(true);
			bothButton.setEnabled(true);
			findViewById(R.id.layout_delivered_date).setEnabled(true);
			findViewById(R.id.button_pregnancy_delivered_save).setVisibility(View.VISIBLE);
		}
	}
	
	public void cancelClick(View view) {
		onBackPressed();
	}
	
	public void saveClick(View view) {
		// An empty weight field stores 0.
		float weight = 0;
		
		if(TemperatureWeightUtils.isLbs())
		{
			// Picker values are stored as decimal pounds directly, e.g. 7 lb 8 oz gives 7.5; typed
			// values instead go through getWeightForDb.
			weight = selectedLbsValue + (selectedOzValue / 16f);
		}
		else
		{
			String weightForSaving = weightEditText.getText().toString();
			
			if(weightForSaving.length() > 0) {
				// Accepts a comma decimal separator, since Float.valueOf only parses a dot; other
				// non-numeric text leaves the record unsaved.
				if(weightForSaving.contains(","))
					weightForSaving = weightForSaving.replace(",", ".");
				try {
					weight = TemperatureWeightUtils.getWeightForDb(Float.valueOf(weightForSaving));
				} catch (NumberFormatException e) {
					return;
				}
			}
		}
		
		String heightForSaving = heightEditText.getText().toString();
		float height = 0;
		// An empty height stores 0; text that still fails to parse after the comma swap returns
		// without saving and without any message, as for weight.
		if(heightForSaving.length() > 0) {
			if(heightForSaving.contains(","))
				heightForSaving = heightForSaving.replace(",", ".");
			try {
				height = HeightUtils.getHeightForDb(Float.valueOf(heightForSaving));
			} catch (NumberFormatException e) {
				return;
			}
		}
		
		PregnancyInfo currentInfo = new PregnancyInfo();
		currentInfo.setDetails(nameTextView.getText().toString(), weight, height, newlySelectedGender, 
				loveNoteEditText.getText().toString(), 0);
		
		// Writes the record keyed by the new date, passing babyDeliveryDate as the date it was
		// stored under before.
		PregnancyModeManager.updatePregnancyInfoToDb(currentInfo, newlySelectedDeliveryDate, 
				babyDeliveryDate);
		
		// Pregnancy mode ends only when this screen was opened for the ongoing pregnancy and the
		// mode is still on.
		if(currentPregnancyData && PregnancyModeManager.isPregnancyMode())
			PregnancyModeManager.endPregnancyMode();
		
		// RESULT_OK is what lets ActivityPregnancyDone finish itself after this screen closes.
		setResult(Activity.RESULT_OK);
		onBackPressed();
	}
	
	public void clickGender(View view) {
		// Case-insensitive tag match: "girl" gives 1, "boy" gives 2, and any other tag gives 3.
		String tag = view.getTag().toString();
		
		if(tag.equalsIgnoreCase("girl"))
			updateGender(1);
		else
			if(tag.equalsIgnoreCase("boy"))
				updateGender(2);
		else
			updateGender(3);
	}
	
	public void clickBirthday(View view) {
		
		if(weightSelectorView != null)
			weightSelectorView.setVisibility(View.GONE);
		
		hideSoftKeys();
		
		// The picker is built once and reused; its confirm listener parses getDate() as an int and
		// hands it to validateChosenDeliveryDate.
		if(datePickerFragment == null) {
			datePickerFragment = new DatePickerFragment();
			
			datePickerFragment.setListeners(ActivityPregnancyDelivered.this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int newDate = Integer.valueOf(datePickerFragment.getDate());
					validateChosenDeliveryDate(newDate);
				}
				}, null);
			
			datePickerFragment.changeTitle(getString(R.string.choose_note_to_move));
		}
		
		// Opens on the record's date, falling back to today only if that date is still 0.
		if(babyDeliveryDate == 0)
			datePickerFragment.setYYYYMMDD("" + CommonUtils.getTodayYyyyMmDd());
		else
			datePickerFragment.setYYYYMMDD("" + babyDeliveryDate);
		
		datePickerFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	private void validateChosenDeliveryDate(int chosenDate) {
		// Re-choosing the original date is always accepted without the checks below.
		if(babyDeliveryDate == chosenDate)
		{
			newlySelectedDeliveryDate = chosenDate;
			deliveredDateTextView.setText(CalendarViewUtils.getDateString(newlySelectedDeliveryDate, true));
		}
		else
		{
			// Any other date is refused when periodOnDateExists(chosenDate, 3) holds or it is too
			// far in the future; a refusal only shows a dialog and leaves the selection unchanged.
			if(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(chosenDate, 3))
			{
				getDialogNeutral(getString(R.string.info),
						getString(R.string.activity_home_text_date_already_logged),
						getString(R.string.button_ok), null).show();
			}
			else if(ApplicationPeriodTrackerLite.isDateFarFromFuture(chosenDate)) {
				AlertDialog.Builder builder = 
						new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.too_far_from_future_period_alert));
				builder.setPositiveButton("OK", null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
			else
			{
				newlySelectedDeliveryDate = chosenDate;
				deliveredDateTextView.setText(CalendarViewUtils.getDateString(newlySelectedDeliveryDate, true));
			}
		}
	}
	
	/**
	 * Toggles one gender: picking the selected button clears it to 0, otherwise it selects that
	 * button and clears the other two. For example, with girl selected, value 1 gives 0 and value
	 * 2 gives boy only. Values other than 1 to 3 change nothing.
	 */
	private void updateGender(int value) {
		
		if(value == 1) {
			if(girlButton.isSelected()) {
				girlButton.setSelected(false);
				newlySelectedGender = 0;
			}
			else {
				girlButton.setSelected(true);
				newlySelectedGender = 1;
			}
			boyButton.setSelected(false);
			bothButton.setSelected(false);
		}
		else
		if(value == 2) {
			if(boyButton.isSelected())
			{
				boyButton.setSelected(false);
				newlySelectedGender = 0;
			}
			else
			{
				boyButton.setSelected(true);
				newlySelectedGender = 2;
			}
			
			bothButton.setSelected(false);
			girlButton.setSelected(false);
		}
		else
		if(value == 3) {
			if(bothButton.isSelected()) {
				bothButton.setSelected(false);
				newlySelectedGender = 0;
			}
			else {
				bothButton.setSelected(true);
				newlySelectedGender = 3;
			}
			
			boyButton.setSelected(false);
			girlButton.setSelected(false);
		}
	}
	
	/**
	 * Opens the pound/ounce pickers and closes the keyboard of the last touched field.
	 */
	public void onClickWeightLbsOzSelector() {
		
		weightSelectorView.setVisibility(View.VISIBLE);
		
		hideSoftKeys();
	}
	
	/**
	 * Close the weight-selector when Done is clicked 
	 */
	public void onClickDone(View v) {
		weightSelectorView.setVisibility(View.GONE);
	}
	
	private void updateLbsOzWeightValue() {
		String weightString;
		
		// Exactly 1 pound uses the singular label; every other count, 0 included, uses the plural
		// format.
		if(selectedLbsValue == 1)
		{
			weightString = getString(R.string.baby_weight_lb) + 
					" " + getString(R.string.baby_weight_oz, "" + selectedOzValue);
		}
		else
		{
			weightString = getString(R.string.baby_weight_lbs, "" + selectedLbsValue) + 
					" " + getString(R.string.baby_weight_oz, "" + selectedOzValue);
		}
		
		weightEditText.setText(weightString);
	}
	
	private String[] generateLbsSelectionArray() {
		// Labels for 0 to 25 pounds, matching lbNumberPicker's index range; index 1 takes the
		// singular form.
		String[] lbsSelectionValues = new String[26];
		
		String value;
		
		for (int i = 0; i < lbsSelectionValues.length; i++) {
			if(i == 1)
				value = getString(R.string.baby_weight_lb);
			else
				value = getString(R.string.baby_weight_lbs, "" + i);
			
			lbsSelectionValues[i] = value; 
		}
		
		return lbsSelectionValues;
	}
	
	private String[] generateOzSelectionArray() {
		// Labels for 0 to 15 ounces; 16 entries, since 16 oz make the next pound.
		String[] ozSelectionValues = new String[16];
		
		String value;
		
		for (int i = 0; i < ozSelectionValues.length; i++) {
			value = getString(R.string.baby_weight_oz, "" + i);
			
			ozSelectionValues[i] = value; 
		}
		
		return ozSelectionValues;
	}
	
	private void hideSoftKeys()
	{
		if(lastClickedEditText != null)
		{
			CommonUtils.hideSoftKeys(lastClickedEditText);

			// Clearing the field makes later calls do nothing until another field is touched.
			lastClickedEditText = null;			
		}
	}
}
