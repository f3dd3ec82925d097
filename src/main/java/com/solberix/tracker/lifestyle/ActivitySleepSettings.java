/*
 * Shows and edits the sleep records of one day, which arrive through the launching intent with
 * that day's yyyymmdd value. Each record is drawn into sleepLayout as a row tagged with its list
 * index, followed by an add row and an other-sources row. Tapping an enabled record or the add row
 * opens ActivityAddEditSleep, and its result edits sleepSavedList before the rows are rebuilt. The
 * list goes back through the same intent with RESULT_OK when the user leaves. Goal and
 * other-sources labels are refreshed in onResume, so changes made on those screens show on return.
 */
package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ActivitySleepSettings extends SuperActivity {
	
	//holds the arraylist containing a list of all the sleep done during a day
	private ArrayList<Sleep> sleepSavedList;
	
	//holds the layout pointer to the LinearLayout which contains all the rows
	private LinearLayout sleepLayout;
	
	//holds the index of the selected sleep in the sleepSavedList
	//used to indicate the selected index during the edit singleSleep action. 
	private int selectedSleepIndex;
	
	//holds the date (yyyymmdd) of the note
	private int noteYyyymmdd;
	
	//used to keep track that we only need to load row only once
	private boolean hasRefreshed;
	
	/**
	 * Captured during the layout rebuild so onResume can update the other-sources label without
	 * rebuilding the rows; it stays null until the first refresh.
	 */
	private TextView otherSourcesTextView;

	/**
	 * Request codes that onActivityResult uses to tell which child screen returned.
	 */
	final private int EDIT_SLEEP_CODE = 100;
	final private int OTHER_SLEEP_CODE = 200;
	final private int ADD_SLEEP_CODE = 300;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep_settings);

		hasRefreshed = false;
		sleepSavedList = new ArrayList<Sleep>();
		sleepLayout = (LinearLayout) findViewById(R.id.layout_sleep_settings_section);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			@SuppressWarnings("unchecked")
			ArrayList<Sleep> arraySleep = (ArrayList<Sleep>) extras.getSerializable("sleep_list");
			// The incoming list is copied into a local ArrayList, so later edits change only this
			// screen's copy until saveList hands it back.
			sleepSavedList.addAll(arraySleep);
			noteYyyymmdd = extras.getInt("note_yyyymmdd");
		}
		
		// hasRefreshed was just set to false, so this first call always builds the rows.
		refreshSleepLayout();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();

		// Read here, not in onCreate, so the label reflects a goal just changed in
		// ActivitySleepGoalSettings.
		int hoursGoal = Sleep.convertSecondsToHour(DbInfo.getSleepGoal());
		String hoursGoalString = Sleep.getHourString(hoursGoal);

		String goalString = String.format(Locale.getDefault(), "%s: %s >",getString(R.string.goal_text), hoursGoalString);
		((TextView) findViewById(R.id.textview_sleep_goal)).setText(goalString);
		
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

	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_sleep_settings_titlebar);
		setBackgroundById(R.id.button_sleep_settings_back);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == EDIT_SLEEP_CODE)
		{
			if(resultCode == RESULT_OK)
			{
				String status = data.getStringExtra("status");
				
				if (status.equalsIgnoreCase("deleted")) {
					// The row tags match list positions, so after a removal the whole layout must
					// be rebuilt to renumber the tags.
					sleepSavedList.remove(selectedSleepIndex);
					hasRefreshed = false; //reset refresh for updating sleep layout
					refreshSleepLayout();
				} else if (status.equalsIgnoreCase("updated")) {
					// A null sleep_info leaves the entry unchanged, but the rows are still
					// rebuilt.
					Sleep updatedSleep = (Sleep) data.getSerializableExtra("sleep_info");
					if (updatedSleep != null) {
						sleepSavedList.set(selectedSleepIndex, updatedSleep);
						DisplayLogger.instance().debugLog(true, "SleepSetting", "onActivityResult-> updated ->" + updatedSleep);
					}
					hasRefreshed = false; //reset refresh for updating sleep layout
					refreshSleepLayout();
				}
				
				selectedSleepIndex = -1;
			}
		}
		else if (requestCode == ADD_SLEEP_CODE)
		{
			if(resultCode == RESULT_OK)
			{
				Sleep newSleep = (Sleep) data.getSerializableExtra("sleep_info");
				// New records are appended, so getLastInputtedEndSleep will return this one's end
				// time next time.
				sleepSavedList.add(sleepSavedList.size(), newSleep);
				hasRefreshed = false; //reset refresh for updating sleep layout
				refreshSleepLayout();
			}
		}
	}
	
	public void backClick(View v){
		saveList();
		// This calls the superclass directly because the onBackPressed override would call
		// saveList a second time.
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		saveList();
		super.onBackPressed();
	}

	public void saveList() {
		// The list is written back into the launching intent, so the caller reads the edited list
		// from the same sleep_list key it sent.
		getIntent().putExtra("sleep_list", sleepSavedList);
		setResult(Activity.RESULT_OK, getIntent());
	}
	
	public void onClickGoalSettings(View v) {
		Intent i = new Intent(this, ActivitySleepGoalSettings.class);
		startActivity(i);
	}

	private void refreshSleepLayout() {
		if (!hasRefreshed) {
			DisplayLogger.instance().debugLog(true, "SleepSetting", "refreshSleepLayout->");
			//load total sleep amount first
			((TextView) findViewById(R.id.textview_sleep_amount_value)).setText(getTotalSleepAmount());
			// The old rows are cleared first so a rebuild never duplicates rows.
			sleepLayout.removeAllViews();
			
			int indexCounter=0;
			
			Sleep s;
			//now lets load in all the saved sleep records
			
			while(indexCounter < sleepSavedList.size()) {
				s = sleepSavedList.get(indexCounter);
				addToSleepRow(s, indexCounter);
				indexCounter++;
			}

			//lets create the input row now
			View inputView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "add");
			inputView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addSleep();
				}
			});
			
			((TextView)inputView.findViewById(R.id.textview_generic_name)).setText(getString(R.string.sleep_settings_input));
			((TextView)inputView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
			inputView.findViewById(R.id.textview_generic_value).setVisibility(View.GONE);
			
			sleepLayout.addView(inputView);
			sleepLayout.addView(ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator"));

			View otherView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "other_sources");
			otherView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ActivitySleepSettings.this, ActivityLifestyleOtherSources.class);
					i.putExtra("information_type", "sleep");
					// Only EDIT and ADD results change the list; the effect of this screen shows
					// through setOtherSourcesValue in onResume.
					startActivityForResult(i, OTHER_SLEEP_CODE);
				}
			});

			//update the other row
			((TextView)otherView.findViewById(R.id.textview_generic_name)).setText(getString(R.string.lifestyle_other));
			((TextView)otherView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
			otherSourcesTextView = (TextView) otherView.findViewById(R.id.textview_generic_value);
			otherSourcesTextView.setTypeface(null, Typeface.NORMAL);
			otherSourcesTextView.setVisibility(View.VISIBLE);

			sleepLayout.addView(otherView);

			hasRefreshed = true;
		}
	}

	private void addToSleepRow(Sleep info, int indexCounter) {
		// The row tag is its list index, which the click handler below reads back to find the
		// record.
		View sleepView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, indexCounter);
		sleepView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag goes through toString and Integer.valueOf, so index 2 stored as a tag is
				// parsed back to 2.
				int indexLocation = Integer.valueOf(v.getTag().toString());
				Sleep info = sleepSavedList.get(indexLocation);
				openSleepDetails(info, indexLocation);
			}
		});

		//update the value for the row
		((TextView)sleepView.findViewById(R.id.textview_generic_name)).setText(info.getStartEndTime());
		((TextView)sleepView.findViewById(R.id.textview_generic_value)).setText(Sleep.getHoursMinuteDisplay(info.getSleepDurationInSeconds()));
		
		((TextView)sleepView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
		((TextView)sleepView.findViewById(R.id.textview_generic_value)).setTypeface(null, Typeface.NORMAL);
		
		sleepView.findViewById(R.id.textview_generic_value).setVisibility(View.VISIBLE);
		
		// Disabled rows do not deliver clicks, so records of any other type cannot be opened for
		// editing.
		if (info.getType() == 1) { //only rows of type 1 can be touched, all others are disabled.
			sleepView.setEnabled(true);
		} else {
			sleepView.setEnabled(false);
		}

		sleepLayout.addView(sleepView);

		View separatorView = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
		sleepLayout.addView(separatorView);
	}
	
	private void addSleep() {
		Intent intent = new Intent(this, ActivityAddEditSleep.class);
		intent.putExtra("note_yyyymmdd", noteYyyymmdd);
		intent.putExtra("last_inputted_end_sleep", getLastInputtedEndSleep());
		startActivityForResult(intent, ADD_SLEEP_CODE);
	}
	
	private void openSleepDetails(Sleep info, int index) {
		// Stored before launching so the result handler knows which entry to replace or remove.
		selectedSleepIndex = index; 
		
		Intent intent = new Intent(this, ActivityAddEditSleep.class);
		intent.putExtra("sleep_info", info);
		intent.putExtra("note_yyyymmdd", noteYyyymmdd);
		startActivityForResult(intent, EDIT_SLEEP_CODE);
	}

	private String getTotalSleepAmount() {
		long hoursAmount = 0;
		
		for (Sleep sleep : sleepSavedList) {
			// The sum is in seconds despite the variable's name, e.g. records of 3600 and 1800 add
			// up to 5400 seconds before formatting.
			hoursAmount += sleep.getSleepDurationInSeconds();
		}
		DisplayLogger.instance().debugLog(true, "SleepSettings", "getTotalSleepAmount-> " + hoursAmount);
		// An empty list or all-zero durations show the fixed "0:00" resource text instead of a
		// formatted duration.
		return hoursAmount == 0 ? getString(R.string.sleep_hours_value, "0:00") : Sleep.getHoursMinuteDisplay(hoursAmount);
	}
	
	private Calendar getLastInputtedEndSleep() {
		Calendar calendar = null;
		
		if (sleepSavedList.size() > 0) {
			Sleep sleep = sleepSavedList.get(sleepSavedList.size()-1);
			// The clone gives the add screen its own Calendar rather than the one held by the last
			// record; the method returns null when the list is empty.
			calendar = (Calendar) sleep.getEndDateTime().clone();
		}
		
		return calendar;
	}
	
	/**
	 * Resets the Fitbit Other sources value
	 */
	private void setOtherSourcesValue() {
		if (otherSourcesTextView != null) {
			// The null check covers any call made before the first layout build.
			otherSourcesTextView.setText(getOtherSourcesEnabled());
		}
	}
	
	/**
	 * @return String Fitbit other sources string value
	 */
	private String getOtherSourcesEnabled() {
		return FitbitProfile.getInstance().isTypeEnabled("sleep") ? getString(R.string.fitbit_text) : "";
	}
}
