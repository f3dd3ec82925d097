/*
 * Lets the user set today's water intake by tapping glass icons, each worth 8 units of the stored
 * goal, and returns the result to the calling screen. onCreate takes the intake passed in under
 * "water_list", reads the goal and unit from DbInfo, then draws the goal label, the glass grid and
 * the consumed-amount text. Taps move a selection boundary, kept in lastIndexSelected, across the
 * list of glass views. The back button parses the displayed amount into a single Water entry and
 * sets it as the activity result. Returning from the goal screen with a changed goal or unit
 * redraws everything.
 */
package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.utils.CommonUtils;

import java.util.ArrayList;

public class ActivityWaterIntakeSettings extends SuperActivity {

    /**
     * Request code for the goal screen, matched in onActivityResult.
     */
    private final int WATER_GOAL_SETTINGS = 10;
    private ArrayList<Water> waterSavedList = new ArrayList<Water>();
    /**
     * Glass views in grid order, so the view at index i carries the tag i and tags can be used
     * directly as list indexes.
     */
    private ArrayList<ImageView> selectedImageViews;
    private LinearLayout waterLayout;
    /**
     * Index of the last selected glass, or -1 when none is selected; glasses 0 through this index
     * are selected and the rest are not.
     */
    private int lastIndexSelected;
    /**
     * Goal and unit as of the last drawing, compared with DbInfo after the goal screen returns to
     * decide whether to redraw.
     */
    private int originalWaterGoal;
    private int originalWaterUnit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_intake_settings);

        lastIndexSelected = -1;
        waterLayout = (LinearLayout) findViewById(R.id.layout_water_settings_section);
        waterSavedList = new ArrayList<Water>();
        selectedImageViews = new ArrayList<ImageView>();

        // Only the first Water in the passed list is used, both for the shown amount and for the
        // initial selection.
        Bundle bundleExtra = getIntent().getExtras();
        if(bundleExtra != null) {
            waterSavedList.addAll((ArrayList <Water>)bundleExtra.getSerializable("water_list"));
        }

        originalWaterGoal = DbInfo.getWaterIntakeGoal();
        originalWaterUnit = DbInfo.getWaterIntakeUnit();

        updateGoalInformation();
        updateGlassLayout();

        // With no entry passed in, the amount text shows the zero string.
        if(waterSavedList.size() > 0) {
            updateWaterAmount(waterSavedList.get(0).getAmountIntake());
        } else {
            updateWaterAmount(0);
        }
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
    protected void applySkin()  {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_water_settings_titlebar);
        setBackgroundById(R.id.button_water_settings_back);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a goal or unit that differs from the last drawn one triggers a redraw; a cancel or
        // an unchanged goal leaves the grid and the tapped selection as they are.
        if (requestCode == WATER_GOAL_SETTINGS && resultCode == RESULT_OK) {
            int newWaterGoal = DbInfo.getWaterIntakeGoal();
            int newUnitGoal = DbInfo.getWaterIntakeUnit();
            if(newWaterGoal != originalWaterGoal || newUnitGoal != originalWaterUnit) {

                originalWaterGoal = newWaterGoal;
                originalWaterUnit = newUnitGoal;
                updateGoalInformation();
                // The redraw takes its selection from waterSavedList, which holds the amount
                // passed in, so taps made since the screen opened are not carried into the new
                // grid.
                updateGlassLayout();

                if(waterSavedList.size() > 0) {
                    updateWaterAmount(waterSavedList.get(0).getAmountIntake());
                } else {
                    updateWaterAmount(0);
                }
            }
        }
    }

    public void backClick(View v) {
        // The result must be set before onBackPressed finishes the activity, so saving comes
        // first.
        saveWaterInputted();
        ActivityWaterIntakeSettings.this.onBackPressed();
    }

    public void onClickGoalSettings(View view) {
        Intent i = new Intent(ActivityWaterIntakeSettings.this, ActivityWaterGoalSettings.class);
        startActivityForResult(i, WATER_GOAL_SETTINGS);
    }

    private void saveWaterInputted() {
        // The amount is read back from the on-screen text rather than from the selection, taking
        // the digits before the first space; empty text counts as 0.
        String waterIntakeString = ((TextView)findViewById(R.id.textview_water_consumed_value)).getText().toString();
        int temporaryValue = 0;
        if(waterIntakeString.length() > 0) {
            int spaceIndex = waterIntakeString.indexOf(" ");
            temporaryValue = Integer.valueOf(waterIntakeString.substring(0, spaceIndex));
        }

        int convertedValue;
        // When the stored unit is 1, the displayed number goes through Water.getWaterInFlOz before
        // it is stored; any other unit stores it unchanged.
        if(DbInfo.getWaterIntakeUnit() == 1) {
            convertedValue = Water.getWaterInFlOz(temporaryValue);
        } else {
            convertedValue = temporaryValue;
        }

        Water water = new Water();
        water.setAmountIntake(convertedValue);
        // The list is reduced to one entry and put back into the activity's own intent under the
        // same "water_list" key the caller used, and that intent is returned as the result.
        waterSavedList.clear();
        waterSavedList.add(water);
        getIntent().putExtra("water_list", waterSavedList);
        setResult(RESULT_OK, getIntent());
    }

    private void updateWaterAmount(int waterAmount) {
        // Zero and negative amounts both show the zero string.
        if(waterAmount > 0) {
            ((TextView)findViewById(R.id.textview_water_consumed_value)).setText(Water.getWaterIntakeString(waterAmount));
        } else {
            ((TextView)findViewById(R.id.textview_water_consumed_value)).setText(Water.getZeroWaterString());
        }
    }

    private void updateGoalInformation() {
        String waterGoal = getString(R.string.goal_text) + ": " + Water.getWaterIntakeString(DbInfo.getWaterIntakeGoal())+ " >";
        ((TextView)findViewById(R.id.textview_water_intake_goal)).setText(waterGoal);
    }

    private void updateGlassLayout() {
        // The grid is rebuilt from scratch, so old views and their list entries are dropped before
        // new ones are added with matching indexes.
        waterLayout.removeAllViews();
        selectedImageViews.clear();

        // one glass per 8 units of the goal
        int items = DbInfo.getWaterIntakeGoal() / 8;
        // The glass count rounds the goal down: a goal of 64 gives 8 glasses, 60 gives 7, and any
        // goal under 8 gives none.
        LinearLayout rowLayout = null;
        int selectedButtons = 0;
        lastIndexSelected = -1;
        if(waterSavedList.size() > 0) {
            // The passed amount also rounds down, so 20 units selects 2 glasses and sets
            // lastIndexSelected to 1; capping by the glass count keeps the index inside the grid
            // when the amount exceeds the goal.
            selectedButtons = waterSavedList.get(0).getAmountIntake()/ 8;
            lastIndexSelected = Math.min(selectedButtons, items) - 1;
        }
        for(int i = 0; i < items; i++) {
            // A new horizontal row starts at every third glass, so glasses 0-2 share the first
            // row, 3-5 the second, and so on.
            if(i%3 == 0) {
                rowLayout = new LinearLayout(ActivityWaterIntakeSettings.this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.setMargins(100, 50, 100, 50);
                rowLayout.setLayoutParams(rowParams);
                waterLayout.addView(rowLayout);
            }

            // The screen width minus the row's 100+100 side margins is split three ways, then each
            // glass's 30+30 margins are removed; a 1080-pixel screen gives 880/3 = 293, then 233.
            int width = (CommonUtils.getDeviceWidth() - 200)/3;
            width = width - 60;

            ImageView imageView = new ImageView(ActivityWaterIntakeSettings.this);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.water));
            imageView.setBackgroundResource(R.drawable.bg_round_white);
            // The tag carries the glass index back to performClickingOfWater.
            imageView.setTag(Integer.toString(i));
            rowLayout.addView(imageView);
            selectedImageViews.add(imageView);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageParams.setMargins(30, 30, 30, 30);
            imageView.setLayoutParams(imageParams);
            // The first selectedButtons glasses start selected; once the counter reaches zero, the
            // remaining glasses start unselected.
            if(selectedButtons > 0) {
                selectedButtons--;
                imageView.setSelected(true);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performClickingOfWater(view);
                }
            });
        }
    }

    /**
     * Tapping a selected glass n clears it and every later glass, leaving n*8; tapping an
     * unselected glass n fills it and every earlier glass, giving (n+1)*8. With glasses 0-2
     * selected, tapping 1 gives 8, tapping 4 gives 40, and tapping 0 gives 0, which shows the zero
     * string.
     */
    private void performClickingOfWater(View view) {
        int buttonNumber = Integer.valueOf(view.getTag().toString());
        int waterAmount;
        if(view.isSelected()) {
            waterAmount = buttonNumber * 8;
            deselectButtons(buttonNumber);
        } else {
            waterAmount = (buttonNumber + 1) * 8;
            selectButtons(buttonNumber);
        }
        updateWaterAmount(waterAmount);
    }

    private void deselectButtons(int fromButtonNumber) {
        // Clears from the last selected glass down to the tapped one, then moves the boundary to
        // just before the tapped glass.
        for(int buttonIndex = lastIndexSelected; buttonIndex >= fromButtonNumber; buttonIndex--) {
            selectedImageViews.get(buttonIndex).setSelected(false);
        }
        lastIndexSelected = fromButtonNumber - 1;
    }

    private void selectButtons(int toButtonNumber) {
        // Sets only the glasses between the old boundary and the tapped one, because the earlier
        // glasses are already selected.
        for(int buttonIndex = toButtonNumber; buttonIndex > lastIndexSelected; buttonIndex--) {
            selectedImageViews.get(buttonIndex).setSelected(true);
        }
        lastIndexSelected = toButtonNumber;
    }
}
