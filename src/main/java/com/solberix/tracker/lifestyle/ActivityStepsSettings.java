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
import com.solberix.tracker.container.Step;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;

/**
 * Shows one day's step entries read-only, with their totals, and edits the steps goal.
 */
public class ActivityStepsSettings extends SuperActivity {
	//holds the arraylist containing a list of all steps of a particular the day
	private ArrayList<Step> stepArrayList;
	
	//holds the location of the LinearLayout pointer
	private LinearLayout stepsLayout;
	
	//holds the steps goal value
	private int stepsGoal;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_steps_settings);

		stepArrayList = new ArrayList<Step>();
		stepsLayout = (LinearLayout) findViewById(R.id.layout_steps_section);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			@SuppressWarnings("unchecked")
			ArrayList<Step> arraySteps = (ArrayList<Step>) extras.getSerializable("step_list");
			// Step list stays unchanged here; this screen never returns it to the caller.
			stepArrayList.addAll(arraySteps);
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();

		// Read on every resume so a goal saved in onActivityResult shows once this screen returns.
		stepsGoal = DbInfo.getStepsGoal();
		
		String goalString = getString(R.string.goal_text) + ": " + stepsGoal + " " + getString(R.string.steps_text) + " >";
		((TextView) findViewById(R.id.textview_step_goal)).setText(goalString);
		
		// The layout is rebuilt on every resume, unlike the sleep screen, so the other sources
		// value stays current.
		refreshStepLayout();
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
		setBackgroundById(R.id.layout_step_settings_titlebar);
		setBackgroundById(R.id.button_step_settings_back);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 1000 is the request code used by onClickGoalSettings; the goal is saved right away, and
		// the label refreshes in the onResume that follows.
		if(requestCode == 1000 && resultCode == RESULT_OK) {
			//number return from the Common number input activity
			int inputValueSaved = data.getExtras().getInt("input_value");
			DbInfo.setStepsGoal(inputValueSaved);
		}
	}

	public void backClick(View v) {
		super.onBackPressed();
	}

	public void onClickGoalSettings(View v) {
		//open new activity with the enter value view layout
		Intent i = new Intent(this, ActivityCommonNumberInput.class);
		i.putExtra("title", ""); //blank field
		i.putExtra("input_label", getString(R.string.lifestyle_steps_goal));
		i.putExtra("input_value", stepsGoal);
		i.putExtra("input_value_number_decimal", false);
		i.putExtra("input_hide_done_button", true);

		startActivityForResult(i, 1000);
	}

	private void refreshStepLayout() {
		int totalSteps = getTotalStep();
		float totalDistance = getTotalDistance();
		
		// With zero steps the totals keep their layout default text.
		if (totalSteps > 0) {
			((TextView) findViewById(R.id.textview_steps_total_value)).setText(totalSteps+"");
			((TextView) findViewById(R.id.textview_distance_total_value)).setText(Step.getDistanceCountString(totalDistance));
		}

		stepsLayout.removeAllViews();

		for (int indexCounter = 0; indexCounter < stepArrayList.size(); indexCounter++) {
			Step s = stepArrayList.get(indexCounter);
			addToStepRow(s, indexCounter);

			//add separator
			View separatorView = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
			stepsLayout.addView(separatorView);
		}

		View otherView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "other_sources");
		otherView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityStepsSettings.this, ActivityLifestyleOtherSources.class);
				i.putExtra("information_type", "step");
				startActivityForResult(i, 100);
			}
		});

		//update the other row
		((TextView)otherView.findViewById(R.id.textview_generic_name)).setText(getString(R.string.lifestyle_other));
		((TextView)otherView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
		((TextView)otherView.findViewById(R.id.textview_generic_value)).setText(getOtherSourcesEnabled());
		((TextView)otherView.findViewById(R.id.textview_generic_value)).setTypeface(null, Typeface.NORMAL);
		otherView.findViewById(R.id.textview_generic_value).setVisibility(View.VISIBLE);

		//layout added
		stepsLayout.addView(otherView);
	}

	/**
	 * Adds step information to a new steps row.
	 * @param info
	 * @param indexCounter
	 */
	private void addToStepRow(Step info, int indexCounter) {
		View stepView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, indexCounter);
		// The empty listener makes the row clickable but does nothing.
		stepView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//not enabled
			}
		});

		//update the value for the row
		((TextView)stepView.findViewById(R.id.textview_generic_name)).setText(getStepsInfoString(info));
		((TextView)stepView.findViewById(R.id.textview_generic_value)).setText(getStepSource(info.getType()));
		((TextView)stepView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
		((TextView)stepView.findViewById(R.id.textview_generic_value)).setTypeface(null, Typeface.NORMAL);

		((TextView)stepView.findViewById(R.id.textview_generic_value)).setVisibility(View.VISIBLE);

		// Only type 1 rows are enabled, though their click handler does nothing.
		if (info.getType() != 1) { //only rows of type 1 can be touched, all others are disabled.
			stepView.setEnabled(false);
		} else {
			stepView.setEnabled(true);
		}

		stepsLayout.addView(stepView);
	}

	/**
	 * @return int total count of all the steps together
	 */
	private int getTotalStep() {
		int totalSteps = 0;
		
		for (Step s : stepArrayList) {
			totalSteps += s.getCount();
		}
		
		return totalSteps;
	}
	
	/**
	 * @return float total distance of all the steps together
	 */
	private float getTotalDistance() {
		float totalDistance = 0;
		
		for (Step s : stepArrayList) {
			totalDistance += s.getDistance();
		}
		
		return totalDistance;
	}
	
	/**
	 * Produce step information String
	 * @return String
	 */
	private String getStepsInfoString(Step info) {
		StringBuilder stepStringBuilder = new StringBuilder();
		String stepStringDisplay = Step.getStepsCountString(info.getCount());
		
		// An empty count string gives an empty row label with no distance either.
		if (stepStringDisplay.length() > 0) {
			stepStringBuilder.append(stepStringDisplay);
			stepStringBuilder.append(" ");
			stepStringBuilder.append("(");
			stepStringBuilder.append(Step.getDistanceCountString(info.getDistance()));
			stepStringBuilder.append(")");
		}
		return stepStringBuilder.toString();
	}
	
	/**
	 * Get step data source as string value 
	 * @param type (Step Type Code)
	 * @return String Data Source label
	 */
	private String getStepSource(int type) {
		// Type 3 shows the Fitbit label, type 2 the health app label, and any other type shows
		// nothing.
		return type == 3 ? getString(R.string.fitbit_text) : type == 2 ? getString(R.string.health_app_text) : "";
	}
	
	/** Retrieve the label for the other sources enabled.
	 * @return String
	 */
	private String getOtherSourcesEnabled() {
		return FitbitProfile.getInstance().isTypeEnabled("step") ? getString(R.string.fitbit_text) : "";
	}
}
