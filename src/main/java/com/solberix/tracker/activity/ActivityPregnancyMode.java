/*
 * Screen for switching pregnancy mode on or off and for viewing or changing the estimated delivery
 * date. When the app mode is 2, the switch and the date row are disabled and no listener is
 * attached. Otherwise, checking the switch computes a baby date and refuses it if
 * periodOnDateExists reports a period there with the argument 3; if not, it stores the period,
 * turns the mode on, shows the date and requests articles. Unchecking opens ActivityPregnancyDone.
 * Each onResume re-reads the stored mode into the switch, guarded by notFromClickEvent so that
 * this sync is not handled as a user action.
 */
package com.solberix.tracker.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;

public class ActivityPregnancyMode extends SuperActivity {

	private DatePickerFragment datePickerFragment;
	/**
	 * Request code for the ActivityPregnancyDone screen opened when the switch is turned off;
	 * onActivityResult only logs the result.
	 */
	public static final int PREGNANCY_REQUEST_CODE=4500;
	
	// set while the switch is changed programmatically so the listener ignores that change
	private boolean notFromClickEvent;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pregnancy_mode);
		final RelativeLayout  layoutEstimate = (RelativeLayout)findViewById(R.id.layout_estimated_delivery);
		final Switch togglePregn = (Switch)findViewById(R.id.toggle_temp);
		
		if (ApplicationPeriodTrackerLite.getAppMode() == 2)
		{
			layoutEstimate.setEnabled(false);
			togglePregn.setEnabled(false);
		}
		else
		{
			layoutEstimate.setEnabled(true);
			togglePregn.setEnabled(true);
		
			togglePregn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The flag is consumed by exactly one callback and reset here. setChecked only
					// fires this listener when the state really changes, which is why
					// showPregnancyModeLayout clears the flag itself after its call.
					if (notFromClickEvent)
					{
						notFromClickEvent = false;
					}
					else if (isChecked)
					{
						
						// The computed date is converted to a yyyymmdd integer so it can be
						// checked against and stored in the database in the same form used by the
						// delivery-date picker.
						int date = CalendarViewUtils.getYyyymmddFromCalendar(PregnancyModeManager.calculateDateForBaby());
				    	
				    	if (ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(date, 3))
				        {
				    		getDialogNeutral(getString(R.string.info), getString(R.string.activity_home_text_date_already_logged), getString(R.string.button_ok), null).show();
							// The flag is raised before unchecking so the revert lands in the
							// first branch rather than the else branch, which would open the done
							// screen.
							notFromClickEvent = true;
							togglePregn.setChecked(false);
				        }
				        else
				        {
				        	layoutEstimate.setVisibility(View.VISIBLE);
		                	((TextView)findViewById(R.id.textview_mode_text)).setText(getString(R.string.pregnancy_mode_on_message));
		                	// The period is written before the mode is saved. A date of -1 is
		                	// treated elsewhere as no stored date, so only the display is skipped
		                	// for it.
		                	PregnancyModeManager.addPregnancyPeriodToDb(date);
		                	PregnancyModeManager.setPregnancyMode(isChecked);
		                	if (date != -1)
		                		displayChosenDate(date);
		                	
		                	PregnancyModeManager.getInstance().getPregnancyArticles();
				        }
					}
					else
					{
						
						// Unchecking does not clear the mode here. When this screen resumes
						// afterwards, showPregnancyModeLayout resets the switch from whatever mode
						// is then stored.
						Intent intent = new Intent(ActivityPregnancyMode.this, ActivityPregnancyDone.class);
						startActivityForResult(intent, PREGNANCY_REQUEST_CODE);
					}
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including the return from ActivityPregnancyDone, so the switch and
		// layout always follow the stored mode.
		applySkin();
		showPregnancyModeLayout();

		super.onResume();
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_pregnancy_mode_titlebar);
		setBackgroundById(R.id.button_pregnancy_mode_back);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    Log.d("ActivityNewAccount", "onActivityResult");
	}
	
	public void onClickDelivery(View v)
	{
		// The stored date is captured when the picker is opened to preset it; the listener reads the
		// stored date again as the old value so the existing pregnancy period is replaced.
		final int oldDate = PregnancyModeManager.getEstimatedBabyDate();
		    	
    	// The fragment and its listener are built once and reused. Only the preset date is
    	// refreshed on each open.
    	if (datePickerFragment == null)
    	{
    		datePickerFragment = new DatePickerFragment();
	    	
	    	datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			// The picker returns its date as text, and Integer.valueOf throws
	    			// NumberFormatException if that text is not numeric.
	    			int newDate = Integer.valueOf(datePickerFragment.getDate());
	    			
	    			// On a conflict nothing is stored and the displayed date stays as it was.
	    			if (ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(newDate, 3))
	                {
	    				getDialogNeutral(getString(R.string.info), getString(R.string.activity_home_text_date_already_logged), getString(R.string.button_ok), null).show();
	                }
	                else
	                {
	                	PregnancyModeManager.updatePregnancyPeriodToDb(newDate, PregnancyModeManager.getEstimatedBabyDate());
	                	PregnancyModeManager.getInstance().getPregnancyArticles();
	                	displayChosenDate(newDate);
	                }
	    		}
			}, null);
	    	
	    	datePickerFragment.changeTitle(getString(R.string.pregnancy_choose_end_date));
    	}
    	
    	datePickerFragment.setYYYYMMDD("" + oldDate);
    	
    	datePickerFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	public void backClick(View v) {
		onBackPressed();
	}

	private void displayChosenDate(int date)
    {
		((TextView)findViewById(R.id.textview_estimated_deliverydate)).setText(CalendarViewUtils.getDateString(date, true));
    }
	
	/**
	 * -1 means no date is stored, and the label then keeps its previous text.
	 */
	private void displayDueDateFromDb() {
		int date = PregnancyModeManager.getEstimatedBabyDate();
		
		if (date != -1)
    		displayChosenDate(date);
	}
	
	/**
	 * The flag brackets setChecked so a state change made here is ignored by the listener.
	 */
	private void showPregnancyModeLayout(){
		boolean status = PregnancyModeManager.isPregnancyMode();
		notFromClickEvent = true;
		Switch togglePregn = (Switch)findViewById(R.id.toggle_temp);
		togglePregn.setChecked(status);
		notFromClickEvent = false;
		RelativeLayout  layoutEstimate = (RelativeLayout)findViewById(R.id.layout_estimated_delivery);
		
		Log.d("PregnancyMode","pregnancy status->"+status);
		
		if(status){
			layoutEstimate.setVisibility(View.VISIBLE);
        	((TextView)findViewById(R.id.textview_mode_text)).setText(getString(R.string.pregnancy_mode_on_message));
			displayDueDateFromDb();
		}else{
			((TextView)findViewById(R.id.textview_mode_text)).setText(getString(R.string.pregnancy_mode_message));
	    		// With the mode off, the delivery-date row is hidden entirely.
	    		layoutEstimate.setVisibility(View.GONE);
			}
	}
}
