/*
 * Shows the nutrition entries passed in through the "nutrition_list" extra, their rounded calorie
 * total, the calorie intake goal and whether Fitbit supplies nutrition. Editing goes through
 * ActivityCommonNumberInput. Request 100 brings an entry's calories back to onActivityResult,
 * which edits, removes or inserts into nutritionSavedList and clears hasRefreshed. Request 2000
 * stores a new goal in DbInfo. onResume then rereads the goal and rebuilds the rows only when
 * hasRefreshed is false. The edited list reaches the caller through backClick, which puts it into
 * the result intent.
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
import com.solberix.tracker.activity.ActivityCommonNumberInput;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityNutritionSettings extends SuperActivity {

    /**
     * Value cell of the "other sources" row; null until refreshNutritionLayout first builds the
     * rows.
     */
    private TextView otherSourcesTextView;
    private ArrayList<Nutrition> nutritionSavedList;
    /**
     * Position of the entry being edited, or -1 when a new one is being added; set by
     * openNutritionDetails and reset once the result is applied.
     */
    private int indexForModification;
    private LinearLayout nutritionRowLayout;
    private float calorieIntakeGoal;
    /**
     * Cleared whenever the list changes so the next onResume rebuilds the rows; set after a build,
     * so unchanged rows are not rebuilt on every resume.
     */
    private boolean hasRefreshed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nutrition_settings);
        nutritionRowLayout = (LinearLayout) findViewById(R.id.layout_nutrition_settings_section);

        nutritionSavedList = new ArrayList<>();
        Bundle bundle = getIntent().getExtras();

        // The caller's entries are copied into a list owned here, and edits reach the caller only
        // through saveList.
        if (bundle != null) {
            @SuppressWarnings("unchecked")
            ArrayList<Nutrition> tempList = (ArrayList<Nutrition>) bundle.getSerializable("nutrition_list");
            nutritionSavedList.addAll(tempList);
        }

        indexForModification = -1;
        hasRefreshed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();

        // Reread on every resume, which picks up a goal just saved by onActivityResult for request
        // 2000.
        calorieIntakeGoal = DbInfo.getCalorieIntakeGoal();
        String calorieGoal = String.format(Locale.getDefault(),
                "%s: %s >", getString(R.string.goal_text), Nutrition.getCaloriesShortcutString(calorieIntakeGoal));
        ((TextView) findViewById(R.id.textview_calories_intake_goal)).setText(calorieGoal);
        // Rows are rebuilt first because that creates otherSourcesTextView. The Fitbit label is
        // then set on every resume, so it reflects a change made in ActivityLifestyleOtherSources
        // even when the rows were not rebuilt.
        refreshNutritionLayout();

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

        setBackgroundById(R.id.layout_nutrition_settings_titlebar);
        setBackgroundById(R.id.button_nutrition_settings_back);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                int calorieValue = data.getExtras().getInt("input_value");

                // For an existing entry, 0 removes it and any other value replaces its calories;
                // for a new entry, only a positive value adds a row, at the top. For example, with
                // [200, 150], setting index 1 to 0 leaves [200] and a total of 200.
                if (indexForModification != -1) {
                    if (calorieValue == 0) {
                        nutritionSavedList.remove(indexForModification);
                    } else {
                        Nutrition nutrition = nutritionSavedList.get(indexForModification);

                        nutrition.setCalories(calorieValue);
                    }

                    indexForModification = -1;
                } else if (calorieValue > 0) {
                    Nutrition nutrition = new Nutrition();
                    nutritionSavedList.add(0, nutrition);

                    nutrition.setCalories(calorieValue);
                }

                // Forces refreshNutritionLayout to rebuild on the onResume that follows this
                // result.
                hasRefreshed = false;
            }
        } else if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                // The goal input allows decimals, so its value comes back as a float.
                float inputValueSaved = data.getExtras().getFloat("input_value");

                DbInfo.setCalorieIntakeGoal(inputValueSaved);

            }
        }
    }

    public void backClick(View view) {
        // The result is set before navigating back so the caller receives the edited list.
        saveList();
        super.onBackPressed();
    }

    public void saveList() {
        // The list is put on this activity's own launching intent, which is then returned as the
        // result.
        getIntent().putExtra("nutrition_list", nutritionSavedList);
        setResult(RESULT_OK, getIntent());
    }

    public void onClickGoalSettings(final View view) {

        Intent inputBox = new Intent(this, ActivityCommonNumberInput.class);

        inputBox.putExtra("title", "");
        inputBox.putExtra("input_label", getString(R.string.lifestyle_calorie_intake_goal));
        // The current goal is prefilled as a float, and the input screen is asked to allow
        // decimals and hide its done button.
        inputBox.putExtra("input_value", calorieIntakeGoal);
        inputBox.putExtra("input_value_number_decimal", true);
        inputBox.putExtra("input_hide_done_button", true);

        startActivityForResult(inputBox, 2000);
    }

    private void refreshNutritionLayout() {
        if (!hasRefreshed) {
            ((TextView) findViewById(R.id.textview_calories_consumed_value)).setText(getTotalCaloriesConsumed());

            // Remove all views in the layout
            nutritionRowLayout.removeAllViews();

            // Add views for each nutrition saved in the list
            for (int indexCounter = 0; indexCounter < nutritionSavedList.size(); indexCounter++) {
                // The inner loop visits each entry and advances indexCounter, so each row's tag is
                // its list position. With three entries the tags are 0, 1 and 2; the counter then
                // passes the size, and the outer loop ends after one pass.
                for (Nutrition nutrition : nutritionSavedList) {
                    addToNutritionRow(nutrition, indexCounter);

                    // add separator
                    View separatorView = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
                    nutritionRowLayout.addView(separatorView);

                    indexCounter++;
                }
            }
            // Add view to add new input item
            View inputView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "add");
            inputView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // null and -1 mark a new entry for openNutritionDetails and onActivityResult.
                    openNutritionDetails(null, -1);
                }
            });

            ((TextView) inputView.findViewById(R.id.textview_generic_name)).setText(getString(R.string.nutrition_input_calories));
            ((TextView) inputView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
            inputView.findViewById(R.id.textview_generic_value).setVisibility(View.GONE);
            nutritionRowLayout.addView(inputView);

            // add separator
            nutritionRowLayout.addView(ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator"));

            //Button to manage "other sources"
            View otherView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "other_sources");
            otherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent otherSourcesIntent = new Intent(ActivityNutritionSettings.this, ActivityLifestyleOtherSources.class);
                    otherSourcesIntent.putExtra("information_type", "nutrition");

                    // Opens the Fitbit switch for the "nutrition" type; on return, onResume
                    // refreshes this row's label.
                    startActivityForResult(otherSourcesIntent, 100);
                }
            });

            ((TextView) otherView.findViewById(R.id.textview_generic_name)).setText(getString(R.string.lifestyle_other));
            ((TextView) otherView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);

            otherSourcesTextView = (TextView) otherView.findViewById(R.id.textview_generic_value);
            otherSourcesTextView.setTypeface(null, Typeface.NORMAL);
            otherSourcesTextView.setVisibility(View.VISIBLE);

            nutritionRowLayout.addView(otherView);

            hasRefreshed = true;
        }
    }

    private void addToNutritionRow(Nutrition input, int indexCounter) {
        // The index is stored as the view tag and parsed back on click, so it must match the
        // entry's position in nutritionSavedList.
        View nutritionView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, indexCounter);
        nutritionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int indexLocation = Integer.valueOf(v.getTag().toString());
                Nutrition info = nutritionSavedList.get(indexLocation);
                openNutritionDetails(info, indexLocation);
            }
        });

        ((TextView) nutritionView.findViewById(R.id.textview_generic_name)).setText(input.getCaloriesString());
        ((TextView) nutritionView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
        ((TextView) nutritionView.findViewById(R.id.textview_generic_value)).setText(getNutritionSource(input.getType()));
        ((TextView) nutritionView.findViewById(R.id.textview_generic_value)).setTypeface(null, Typeface.NORMAL);



        nutritionView.findViewById(R.id.textview_generic_value).setVisibility(View.VISIBLE);
        // only manually entered rows (type 1) can be edited
        if (input.getType() != 1) {
            nutritionView.setEnabled(false);
        } else {
            nutritionView.setEnabled(true);
        }
        nutritionRowLayout.addView(nutritionView);
    }

    private void openNutritionDetails(Nutrition info, int index) {
        indexForModification = index;

        Intent inputBox = new Intent(this, ActivityCommonNumberInput.class);
        inputBox.putExtra("title", "");
        inputBox.putExtra("input_label", getString(R.string.nutrition_calories_text));
        float calories = 0;
        if (info != null) {
            calories = info.getCalories();
        }
        // Calories are rounded to an int and integer input is requested, so an entry of 120.6
        // opens as 121.
        inputBox.putExtra("input_value", Math.round(calories));
        inputBox.putExtra("input_value_number_decimal", false);

        startActivityForResult(inputBox, 100);
    }

    private String getTotalCaloriesConsumed() {
        int total = 0;

        for (Nutrition temp : nutritionSavedList) {
            // Each entry is rounded before summing, so 100.4 and 100.4 total 200 rather than 201;
            // Locale.ENGLISH keeps the digits ASCII.
            total += Math.round(temp.getCalories());
        }

        return String.format(Locale.ENGLISH, "%d", total);
    }

    private String getNutritionSource(int sourceType) {
        // Type 3 is labelled Fitbit and type 2 the health app; any other type, including manual
        // type 1, gets an empty label.
        return sourceType == 3 ? getString(R.string.fitbit_text) :
                sourceType == 2 ? getString(R.string.health_app_text) :
                        "";
    }

    private void setOtherSourcesValue() {
        // Skipped until refreshNutritionLayout has created the row.
        if (otherSourcesTextView != null) {
            otherSourcesTextView.setText(getOtherSourcesEnabled());
        }
    }

    private String getOtherSourcesEnabled() {
        // Depends only on the stored Fitbit profile state for "nutrition", not on the entries in
        // the list.
        return FitbitProfile.getInstance().isTypeEnabled("nutrition") ? getString(R.string.fitbit_text) : "";
    }
}
