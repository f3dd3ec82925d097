/*
 * Lets the user pick a height goal in feet and inches on two wheel pickers, and stores it through
 * DbInfo when the screen is left with backClick. onCreate splits the stored goal into
 * selectedFeetValue and selectedInchValue. The picker listeners then update those values, and
 * updateGoalValue shows them as text. onClickHeight shows the picker panel after syncing the
 * wheels to the selection, and onClickDone hides it.
 */
package com.solberix.tracker.lifestyle;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.utils.CustomNumberPicker;
import com.solberix.tracker.utils.HeightUtils;

public class ActivityHeightGoalSettings extends SuperActivity {

    private View heightSelectorView;
    private CustomNumberPicker numberPickerFeet, numberPickerInch;
    /**
     * A picker value is an index into its label array, so feet range 0–9 and inches 0–11.
     */
    private int selectedFeetValue, selectedInchValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_height_goal_settings);

        int goalSaved = DbInfo.getHeightGoal();
        // A stored goal of 0 or below starts both values at 0.
        if(goalSaved > 0) {
            Pair<Integer, Integer> feetInchHeight = HeightUtils.convertHeightToFeetInches(goalSaved);
            selectedFeetValue = feetInchHeight.first;
            selectedInchValue = feetInchHeight.second;
        } else {
            selectedFeetValue = 0;
            selectedInchValue = 0;
        }

        heightSelectorView = findViewById(R.id.include_height_pickers);
        String[] feetDisplayValuesArray = generateFeetSelectionArray();
        String[] inchDisplayValuesArray = generateInchSelectionArray();

        numberPickerFeet = (CustomNumberPicker)heightSelectorView.findViewById(R.id.numberPickerFeet).findViewById(R.id.numberPicker);
        numberPickerFeet.setWrapSelectorWheel(true);
        // Setting the max to length - 1 maps each wheel value to exactly one label; the ten feet
        // labels give values 0 to 9.
        numberPickerFeet.setMaxValue(feetDisplayValuesArray.length - 1);
        numberPickerFeet.setMinValue(0);
        numberPickerFeet.setDisplayedValues(feetDisplayValuesArray);
        // Blocks focus on the wheel's inner text field, so the value is chosen by scrolling rather
        // than typing.
        numberPickerFeet.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerFeet.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedFeetValue = newVal;
                updateGoalValue();
            }
        });

        numberPickerInch = (CustomNumberPicker)heightSelectorView.findViewById(R.id.numberPickerInch).findViewById(R.id.numberPicker);
        numberPickerInch.setWrapSelectorWheel(true);
        numberPickerInch.setMaxValue(inchDisplayValuesArray.length - 1);
        numberPickerInch.setMinValue(0);
        numberPickerInch.setDisplayedValues(inchDisplayValuesArray);
        numberPickerInch.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerInch.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedInchValue = newVal;
                updateGoalValue();
            }
        });

        // Shows the stored goal as text before any picker change.
        updateGoalValue();
    }

    @Override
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

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_height_goal_settings_titlebar);
        setBackgroundById(R.id.button_height_goal_settings_back);
    }

    /**
     * Saves the current selection even when unchanged, then reports RESULT_OK.
     */
    public void backClick(View view) {
        saveSettings();
        setResult(RESULT_OK);
        onBackPressed();
    }

    public void onClickHeight(View v) {
        updatePickerValues();
        heightSelectorView.setVisibility(View.VISIBLE);
    }

    public void onClickDone(View v) {
        heightSelectorView.setVisibility(View.GONE);
    }

    /**
     * The wheels are never set to the stored goal in onCreate, so this aligns them before the
     * panel is shown.
     */
    private void updatePickerValues() {
        numberPickerFeet.setValue(selectedFeetValue);
        numberPickerInch.setValue(selectedInchValue);
    }

    private void updateGoalValue() {
        ((TextView)findViewById(R.id.textview_height_goal_value)).setText(
                HeightUtils.getFeetInchHeightString(selectedFeetValue, selectedInchValue));
    }

    private void saveSettings() {
        // The value stored is whatever HeightUtils.convertHeightToInches returns for the chosen
        // feet and inches.
        DbInfo.setHeightGoal(HeightUtils.convertHeightToInches(selectedFeetValue, selectedInchValue));
    }

    /**
     * Index i holds the label for i feet, and that same index serves as the picker value and
     * selectedFeetValue.
     */
    private String[] generateFeetSelectionArray() {
        String[] goalSelectionValues = new String[10];
        for (int i = 0; i < goalSelectionValues.length; i++){
            goalSelectionValues[i] = HeightUtils.getFeetHeightString(i);
        }
        return goalSelectionValues;
    }

    /**
     * Twelve inch labels, for 0 to 11 inches, indexed the same way as the feet labels.
     */
    private String[] generateInchSelectionArray() {
        String[] goalSelectionValues = new String[12];
        for (int i = 0; i < goalSelectionValues.length; i++){
            goalSelectionValues[i] = HeightUtils.getInchHeightString(i);
        }
        return goalSelectionValues;
    }

}
