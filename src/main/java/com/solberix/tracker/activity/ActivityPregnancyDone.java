/*
 * Offers three ways to leave pregnancy mode, all keyed on the estimated baby date. "Not pregnant"
 * removes that pregnancy date and ends the mode. "Delivered" opens ActivityPregnancyDelivered with
 * current_pregnancy_data set and request code 4500, and finishes here when that screen returns
 * RESULT_OK. "Miscarried" opens a date picker; an accepted date is saved as a blank PregnancyInfo
 * moved from the estimated date to the chosen one before the mode ends.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;

import java.util.Calendar;

public class ActivityPregnancyDone extends SuperActivity {


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pregnancy_done);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_pregnancy_done_titlebar);
		setBackgroundById(R.id.button_pregnancy_done_back);
	}
	
	@Override
	protected void onResume()
	{
		applySkin();
		
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		/*
		 * Exit if pregnancy delivered
		 */
		if(requestCode == 4500 &&
				resultCode == Activity.RESULT_OK) {
			finish();
		}
	}
	
	public void backClick(View view) {
		onBackPressed();
	}
	
	public void clickNotPregnant(View view) {
		removePregnancyNote();
	}
	
	public void clickDelivered(View view) {
		Intent intent = new Intent(this, ActivityPregnancyDelivered.class);
		intent.putExtra("current_pregnancy_data", true);
		startActivityForResult(intent, 4500);
	}
	
	public void clickMiscarried(View view) {
		showDatePicker();
	}
	
	private DatePickerFragment datePickerFragment;

	private void showDatePicker()
	{
		Calendar calendar = Calendar.getInstance();
		
		if(datePickerFragment == null)
		{
			datePickerFragment = new DatePickerFragment();
			
			datePickerFragment.setListeners(ActivityPregnancyDone.this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int newDate = Integer.valueOf(datePickerFragment.getDate());
					validateChosenDeliveryDate(newDate);
				}
				}, null);
			
			datePickerFragment.changeTitle(getString(R.string.choose_note_to_move));
		}
		
		// The picker always starts at today's date.
		datePickerFragment.setYYYYMMDD("" + CalendarViewUtils.getYyyymmddFromCalendar(calendar));
		datePickerFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	private void validateChosenDeliveryDate(int chosenDate)
	{
		int babyDeliveryDate = PregnancyModeManager.getEstimatedBabyDate();
		
		// Choosing the estimated date itself saves at once; other dates are refused if
		// periodOnDateExists(chosenDate, 3) holds or they are too far in the future, leaving this
		// screen open.
		if(babyDeliveryDate == chosenDate)
		{
			saveMiscarriedDate(chosenDate);
		}
		else
		{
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
				builder.setNeutralButton("OK", null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
			else
			{
				saveMiscarriedDate(chosenDate);
			}
		}
	}
	
	private void saveMiscarriedDate(int newDate)
	{
		int oldDate = PregnancyModeManager.getEstimatedBabyDate();
		
		/*
		 * Update pregnancy info in db with new date
		 */
		
		PregnancyInfo currentInfo = new PregnancyInfo();
		// Empty name, zero weight, height and gender, blank note, and a last argument of 1 where
		// the delivery screen passes 0.
		currentInfo.setDetails("", 
				0, 
				0,
				0,
				"",
				1
				);
		PregnancyModeManager.updatePregnancyInfoToDb(currentInfo, newDate, 
				oldDate);
		
		// The mode ends only after the record is written under the chosen date.
		PregnancyModeManager.endPregnancyMode();
		
		finish();
	}
	
	private void removePregnancyNote()
	{
		int oldDate = PregnancyModeManager.getEstimatedBabyDate();
		
		// Removes the pregnancy entry at the estimated date before ending the mode and closing.
		PregnancyModeManager.removePregnancyDate(oldDate);
		
		PregnancyModeManager.endPregnancyMode();
		
		finish();
	}
}
