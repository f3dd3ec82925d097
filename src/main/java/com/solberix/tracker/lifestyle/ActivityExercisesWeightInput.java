/*
 * Asks for the user's current weight and returns it under "saved_weight_input" when the screen is
 * left through backClick. The note date from the extras only gates saving. The label shows the
 * saved weight unit, and onResume moves focus to the weight field.
 */
package com.solberix.tracker.lifestyle;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.TemperatureWeightUtils;

public class ActivityExercisesWeightInput extends SuperActivity {
    /**
     * Stays 0 when no extras are passed, in which case saveInputtedWeight never sets a result.
     */
    private int noteYyyymmdd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exercises_weight_input);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            noteYyyymmdd = extras.getInt("note_yyyymmdd");
        }

        String titleMessage = getString(R.string.exercises_calories_burned_details)
                + " " + getString(R.string.exercises_enter_current_weight);
        ((TextView)findViewById(R.id.textview_calorie_computation)).setText(titleMessage);
        ((TextView)findViewById(R.id.textview_weight)).setText(TemperatureWeightUtils.getSavedWeightUnitLabel(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();

        findViewById(R.id.edittext_weight).requestFocus();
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
        setBackgroundById(R.id.layout_exercises_weight_input_titlebar);
        setBackgroundById(R.id.button_exercises_weight_input_back);
    }

    public void backClick(View v) {
        saveInputtedWeight();
        onBackPressed();
    }

    /**
     * Sets RESULT_OK with the parsed weight only when the field is non-empty and a note date came
     * in. Otherwise no result is set here, and ActivityExercisesSettings then ignores the return
     * because it checks for RESULT_OK.
     */
    private void saveInputtedWeight() {
        String weightString = ((EditText)findViewById(R.id.edittext_weight)).getText().toString();
        if(weightString.length() > 0 && noteYyyymmdd > 0) {
            // Accepts a comma as the decimal separator: "60,5" becomes 60.5. Input that still
            // doesn't parse as a number sets no result, as with an empty field.
            if(weightString.contains(",")) {
                weightString = weightString.replace(",", ".");
            }
            final float convertedWeight;
            try {
                convertedWeight = Float.valueOf(weightString);
            } catch (NumberFormatException e) {
                return;
            }
            // The number is stored as typed in the unit shown on the label; no conversion is done
            // here.
            getIntent().putExtra("saved_weight_input", convertedWeight);
            setResult(RESULT_OK, getIntent());
        }
    }
}
