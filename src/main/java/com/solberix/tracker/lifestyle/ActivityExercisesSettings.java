/*
 * Shows the exercises logged for one note day and lets the user add, edit or remove them through
 * child screens, then hands the edited list and weight back to the launching screen. The list,
 * date and weight arrive as intent extras in onCreate. They change in onActivityResult when
 * ActivityExercises, ActivityExerciseDetail or ActivityExercisesWeightInput returns, and leave
 * through backClick on the same intent. refreshAllExercises rebuilds every row from
 * exerciseSavedList after each change. onResume recomputes the calorie total and chooses between
 * showing that total and the calculator prompt.
 */
package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityExercisesSettings extends SuperActivity {

    /**
     * Working list of exercises. Row tags hold positions in this list, so clicks, edits and
     * removals all index into it.
     */
    private ArrayList<Exercise> exerciseSavedList;
    private LinearLayout exercisesRowLayout;
    /**
     * Weight carried through this screen; 0 means none. Any value above 0 makes onResume show the
     * calorie total even when no weight is found for the past 30 days.
     */
    private float savedWeight;
    /**
     * Note date in yyyymmdd form, passed to every child screen and to the weight lookup. It stays
     * 0 when no extras were given.
     */
    private int noteYyyymmdd;
    /**
     * Request code shared by the add, detail and other-sources screens; the weight-input screen
     * uses 200 instead.
     */
    private final int INPUT_EXERCISE = 100;
    private TextView otherSourcesTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exercises_settings);

        exercisesRowLayout = (LinearLayout) findViewById(R.id.layout_exercises_section);

        // A fresh list is filled from the extra, so edits reach the caller only through backClick.
        exerciseSavedList = new ArrayList<Exercise>();
        savedWeight = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            exerciseSavedList.addAll((ArrayList<Exercise>) extras.getSerializable("exercises"));
            noteYyyymmdd = extras.getInt("note_yyyymmdd");
            savedWeight = extras.getFloat("saved_weight");
        }

        refreshAllExercises();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();

        // The total shows when a weight exists in the 30 days up to the note date, or one was
        // entered here. Otherwise the calculator prompt shows, and it leads to
        // ActivityExercisesWeightInput.
        if(TemperatureWeightUtils.getWeightForPast30DaysFromDateGiven(noteYyyymmdd) > 0 ||
                savedWeight > 0) {
            findViewById(R.id.layout_calories_burned).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_calorie_calculator).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_calorie_calculator).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_calories_burned).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.edittext_calories_burned_value)).setText(getTotalNumberOfCalories());
        // Runs after refreshAllExercises has created otherSourcesTextView; the null check inside
        // covers the case where it was never set.
        setOtherSourcesValue();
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
        setBackgroundById(R.id.layout_exercises_titlebar);
        setBackgroundById(R.id.button_exercises_back);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An index of -1 means a new entry, inserted at the top. A returned entry with 0 minutes
        // removes the entry at that index. Otherwise its details are copied onto the existing
        // object through JSON. Any OK result with this code also overwrites savedWeight, and
        // Bundle.getFloat yields 0 when "saved_weight" is absent.
        if (requestCode == INPUT_EXERCISE && resultCode == RESULT_OK) {
            int indexLocation = data.getExtras().getInt("exercise_index");
            Exercise savedExercise = (Exercise) data.getExtras().getSerializable("exercise_info");
            if (savedExercise != null) {
                if (indexLocation != -1) {
                    if(savedExercise.getMinutes() == 0) {
                        exerciseSavedList.remove(indexLocation);
                    } else {
                        Exercise selectedExercise = exerciseSavedList.get(indexLocation);
                        selectedExercise.setDetailsFromJSONObject(savedExercise.getJSONDetails());
                    }
                } else {
                    exerciseSavedList.add(0, savedExercise);
                }
                refreshAllExercises();
            }
            savedWeight = data.getExtras().getFloat("saved_weight");
        } else if(requestCode == 200 && resultCode == RESULT_OK) {
            savedWeight = data.getExtras().getFloat("saved_weight_input");
        }
    }

    /**
     * Returns the list under "exercises" and the weight under "saved_weight_input" on the
     * launching intent.
     */
    public void backClick(View v) {
        getIntent().putExtra("exercises", exerciseSavedList);
        getIntent().putExtra("saved_weight_input", savedWeight);
        setResult(RESULT_OK, getIntent());
        onBackPressed();
    }

    public void onClickActivateCalorieCalculator(View v) {
        Intent intent = new Intent(this, ActivityExercisesWeightInput.class);
        intent.putExtra("note_yyyymmdd", noteYyyymmdd);
        startActivityForResult(intent, 200);
    }

    /**
     * Clearing all views first keeps rows from piling up on each rebuild. It then adds one
     * exercise row plus a separator per entry, then the add row, then the other-sources row.
     */
    private void refreshAllExercises() {
        exercisesRowLayout.removeAllViews();

        // The inner loop walks the whole list and advances i once per entry, so the outer loop
        // runs only once. i becomes each row's position tag; three entries get tags 0, 1 and 2.
        for(int i=0; i < exerciseSavedList.size(); ) {
            for (Exercise exercise : exerciseSavedList) {
                addToExercisesRow(exercise, i);

                View separatorView = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
                exercisesRowLayout.addView(separatorView);
                i++;
            }
        }

        // The add row opens ActivityExercises with the current list, date and weight under
        // INPUT_EXERCISE.
        View inputView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "add");
        inputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityExercisesSettings.this, ActivityExercises.class);
                intent.putExtra("exercises_selected", exerciseSavedList);
                intent.putExtra("note_yyyymmdd", noteYyyymmdd);
                intent.putExtra("saved_weight", savedWeight);
                startActivityForResult(intent, INPUT_EXERCISE);
            }
        });
        ((TextView)inputView.findViewById(R.id.textview_generic_name)).setText(getString(R.string.exercises_input));
        ((TextView)inputView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
        inputView.findViewById(R.id.textview_generic_value).setVisibility(View.VISIBLE);
        exercisesRowLayout.addView(inputView);
        exercisesRowLayout.addView(ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator"));

        // The value view of this row is kept in otherSourcesTextView so onResume can fill it
        // later.
        View otherView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "other_sources");
        otherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityExercisesSettings.this, ActivityLifestyleOtherSources.class);
                intent.putExtra("information_type", "exercise");
                startActivityForResult(intent, INPUT_EXERCISE);
            }
        });
        ((TextView)otherView.findViewById(R.id.textview_generic_name)).setText(getString(R.string.lifestyle_other));
        ((TextView)otherView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
        otherSourcesTextView = ((TextView)otherView.findViewById(R.id.textview_generic_value));
        otherSourcesTextView.setTypeface(null, Typeface.NORMAL);
        otherSourcesTextView.setVisibility(View.VISIBLE);
        exercisesRowLayout.addView(otherView);
    }

    /**
     * Builds one row whose view tag is indexCounter; the click listener parses that tag back to
     * find the entry.
     */
    private void addToExercisesRow(Exercise info, int indexCounter) {
        View exerciseView = ViewGenerator.generateRowViewWithTag(this, R.layout.layout_exercise_info, indexCounter);

        // exercises of type 2 and 3 cannot be edited from here
        if(info.getType() == 3 || info.getType() == 2) {
            exerciseView.setEnabled(false);
        } else {
            exerciseView.setEnabled(true);
            exerciseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read at click time, so it reflects the positions from the last
                    // rebuild.
                    int indexLocation = Integer.valueOf(v.getTag().toString());
                    Exercise info = exerciseSavedList.get(indexLocation);
                    openExerciseDetails(info, indexLocation);
                }
            });
        }

        String minutesString = "(" + info.getMinutesString() + ")";
        ((TextView)exerciseView.findViewById(R.id.textview_exercise_name)).setText(info.getName());
        ((TextView)exerciseView.findViewById(R.id.textview_exercise_minutes)).setText(minutesString);
        ((TextView)exerciseView.findViewById(R.id.textview_exercise_calories)).setText(info.getCaloriesString());
        exercisesRowLayout.addView(exerciseView);
    }

    /**
     * The index comes back as "exercise_index" in onActivityResult and locates the entry to
     * replace or remove.
     */
    private void openExerciseDetails(Exercise info, int index) {
        Intent intent = new Intent(this, ActivityExerciseDetail.class);
        intent.putExtra("exercise_info", info);
        intent.putExtra("exercise_index", index);
        intent.putExtra("note_yyyymmdd", noteYyyymmdd);
        intent.putExtra("saved_weight", savedWeight);
        startActivityForResult(intent, INPUT_EXERCISE);
    }

    /**
     * Each exercise's calories are rounded before summing. For example, 10.4 plus 10.4 gives 20
     * rather than the 21 that rounding the sum would give. The English locale keeps the digits in
     * a fixed form.
     */
    private String getTotalNumberOfCalories() {
        float totalCalories = 0;
        for(Exercise exercise : exerciseSavedList) {
            totalCalories += (float) Math.round(exercise.getCalories());
        }
        return String.format(Locale.ENGLISH, "%.0f", totalCalories);
    }

    private void setOtherSourcesValue() {
        if(otherSourcesTextView != null) {
            otherSourcesTextView.setText(getOtherSourcesEnabled());
        }
    }

    /**
     * Returns the fitbit_text string when FitbitProfile reports the "exercise" type as enabled,
     * otherwise an empty string.
     */
    private String getOtherSourcesEnabled() {
        return FitbitProfile.getInstance().isTypeEnabled("exercise") ? getString(R.string.fitbit_text) : "";
    }
}
