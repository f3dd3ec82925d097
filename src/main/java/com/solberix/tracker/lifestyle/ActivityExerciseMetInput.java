package com.solberix.tracker.lifestyle;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * Asks for the MET value of an exercise the user requests, with a note on where it comes from, and
 * returns them to ActivityExerciseRequestForm as "met_value" and "met_explanation".
 */
public class ActivityExerciseMetInput extends SuperActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exercise_met_input);
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();

        // Focus goes to the value field on every resume, so typing starts there.
        findViewById(R.id.edittext_met_value).requestFocus();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_exercise_met_input_titlebar);
        setBackgroundById(R.id.button_exercise_met_input_back);
    }

    /**
     * Only this button saves. setResult has to run before onBackPressed, because a result reaches
     * the caller only if it is set before the activity finishes.
     */
    public void backClick(View v) {
        saveInputtedMet();
        onBackPressed();
    }

    private void saveInputtedMet() {
        String metString = ((EditText)findViewById(R.id.edittext_met_value)).getText().toString();
        // With an empty field no result is set, so the form keeps the value it had.
        if(metString.length() > 0) {
            // Accepts a comma as the decimal separator: "3,5" becomes 3.5.
            if(metString.contains(",")) {
                // Every comma is replaced, so "1,2,3" becomes "1.2.3" and fails to parse below.
                metString = metString.replace(",", ".");
            }
            final float metValue;
            try {
                // Float.valueOf trims surrounding spaces and also accepts forms such as "-2",
                // "1e1" and "NaN", which are passed on as they are.
                metValue = Float.valueOf(metString);
            } catch (NumberFormatException e) {
                // A value that is not a number sets no result, like an empty field.
                return;
            }
            final String metExplanation = ((EditText)findViewById(R.id.edittext_met_explanation)).getText().toString();
            // The result rides on this activity's own intent, so any extras it was started with go
            // back as well.
            getIntent().putExtra("met_value", metValue);
            getIntent().putExtra("met_explanation", metExplanation);
            setResult(RESULT_OK, getIntent());
        }
    }
}
