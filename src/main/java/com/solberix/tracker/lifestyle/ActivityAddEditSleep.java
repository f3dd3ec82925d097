/*
 * Lets the user add, edit or delete one sleep interval for a note day, using a pair of date and
 * time pickers for its start and end. onCreate reads the note day, an optional existing Sleep and
 * an optional earlier sleep end from the intent extras, then seeds the working start and end
 * values. Each picker change is checked against lazily built minimum and maximum calendars;
 * accepted changes are copied into the working values. Done, Cancel and Delete send the outcome
 * back through the launching intent with setResult before finishing.
 */
package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.utils.CalendarUtils;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.Calendar;

public class ActivityAddEditSleep  extends SuperActivity {
	/**
	 * Note day as a yyyymmdd int; it sets every bound and default and is compared with
	 * CommonUtils.getTodayYyyyMmDd() to tell whether the note is for today.
	 */
	private int  noteYyyymmdd;
	/**
	 * The sleep being edited. When it is null after reading the extras the screen is in add mode,
	 * and clickDelete sets it to null to signal deletion to saveEditedSleep.
	 */
	private Sleep sleepInfo;
	/**
	 * End of a previously entered sleep; when present it replaces the fixed-hour defaults and
	 * lower bounds.
	 */
	private Calendar lastInputtedEndSleep;
	/**
	 * Bound caches, null until their getter first builds them; after that they are reused and are
	 * not recomputed for the lifetime of the activity.
	 */
	private Calendar minStartCalendar;
	private Calendar minEndCalendar;
	private Calendar maxStartCalendar;
	private Calendar maxEndCalendar;
	/**
	 * Working start and end values that the pickers edit in place; they are written into the Sleep
	 * only when Done is pressed.
	 */
	private Calendar newStartDateTime;
	private Calendar newEndDateTime;
	private boolean isAddingNewSleep;
	private DatePicker startDatePicker, endDatePicker;
	private TimePicker startTimePicker, endTimePicker;
	private View startPickerContainer;
	private View endPickerContainer;
	private View startEndRowViewContainer;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_add_edit_sleep);

		// The bound caches are cleared here so that the getters called below build them from the
		// extras that are read next.
		minStartCalendar = null;
		minEndCalendar = null;
		maxStartCalendar = null;
		maxEndCalendar = null;
		newStartDateTime = null;
		newEndDateTime = null;
		isAddingNewSleep = false;
		
		LayoutInflater inflaterStatic = this.getLayoutInflater();

		startEndRowViewContainer =
				inflaterStatic.inflate(R.layout.layout_sleep_start_end_input, null, 
						true);
		startPickerContainer = startEndRowViewContainer.findViewById(R.id.layout_start_picker_container);
		endPickerContainer = startEndRowViewContainer.findViewById(R.id.layout_end_picker_container);

		LinearLayout sleepInfoLayout = (LinearLayout) this.findViewById(R.id.layout_sleep_info);

		sleepInfoLayout.addView(startEndRowViewContainer);

		startDatePicker = (DatePicker) startEndRowViewContainer.findViewById(R.id.datePicker_start);
		endDatePicker = (DatePicker) startEndRowViewContainer.findViewById(R.id.datePicker_end);

		startTimePicker = (TimePicker) startEndRowViewContainer.findViewById(R.id.timePicker_start);
		endTimePicker = (TimePicker) startEndRowViewContainer.findViewById(R.id.timePicker_end);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			noteYyyymmdd = extras.getInt("note_yyyymmdd");
			sleepInfo = (Sleep) extras.getSerializable("sleep_info");
			lastInputtedEndSleep = (Calendar) extras.getSerializable("last_inputted_end_sleep");

			// Edit mode works on clones, so the pickers never change the passed-in Sleep until
			// Done copies the values back.
			if(sleepInfo != null) {
				newStartDateTime = (Calendar) sleepInfo.getStartDateTime().clone();
				newEndDateTime = (Calendar) sleepInfo.getEndDateTime().clone();

				this.findViewById(R.id.layout_add_edit_sleep_delete).setVisibility(View.VISIBLE);
				this.findViewById(R.id.layout_edit_sleep_summary).setVisibility(View.VISIBLE);

				((TextView)this.findViewById(R.id.textview_sleep_info_start_end_time)).setText(sleepInfo.getStartEndTime());
				((TextView)this.findViewById(R.id.textview_sleep_info_hours)).setText(Sleep.getHoursMinuteDisplay(sleepInfo.getSleepDurationInSeconds()));
			} else {
				isAddingNewSleep = true;

				newStartDateTime = getDefaultStartCalendar();
				newEndDateTime = getDefaultEndCalendar();

				this.findViewById(R.id.layout_add_edit_sleep_delete).setVisibility(View.GONE);
				this.findViewById(R.id.layout_edit_sleep_summary).setVisibility(View.GONE);
				// A new sleep has no summary to show, so the start line is hidden as well.
				startEndRowViewContainer.findViewById(R.id.include_start_line).setVisibility(View.GONE);
			}
		}

		// Bounds are applied to both date pickers before their values are set, so the initial
		// dates are placed against the final range.
		this.setMinimumDate(startDatePicker, this.getMinStartCalendar());
		this.setMaximumDate(startDatePicker, this.getMaxStartCalendar());

		this.setMinimumDate(endDatePicker, this.getMinEndCalendar());
		this.setMaximumDate(endDatePicker, this.getMaxEndCalendar());

		this.setDateTimeForPicker(startDatePicker, startTimePicker, newStartDateTime);
		this.setDateTimeForPicker(endDatePicker, endTimePicker, newEndDateTime);

		// The listeners are attached only after the initial values are in place, so that setup
		// does not run the process* handlers.
		startDatePicker.init(newStartDateTime.get(Calendar.YEAR), newStartDateTime.get(Calendar.MONTH),
				newStartDateTime.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
			public void onDateChanged(DatePicker datePicker,
					int year, int month, int day) {

				DisplayLogger.instance().debugLog(true, "SleepSettings", "onDateChanged-> " + year + month + day);

				processInputtedStartDate(year, month, day);
			}
		});

		endDatePicker.init(newEndDateTime.get(Calendar.YEAR), newEndDateTime.get(Calendar.MONTH),
				newEndDateTime.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
			public void onDateChanged(DatePicker datePicker,
					int year, int month, int day) {
				processInputtedEndDate(year, month, day);
			}
		});

		startTimePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
			public void onTimeChanged(TimePicker timePicker,
					int hour, int minute) {
				processInputtedStartTime(hour, minute);
			}
		});

		endTimePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
			public void onTimeChanged(TimePicker timePicker,
					int hour, int minute) {
				processInputtedEndTime(hour, minute);
			}
		});

		// Writes both value labels and resets both to the non-editing colour.
		displaySelectedTime(true);
		displaySelectedTime(false);
		setSelectedTimeInFinalMode(true);
		setSelectedTimeInFinalMode(false);
	}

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

	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();

		this.setBackgroundById(R.id.layout_add_edit_sleep_titlebar);
		this.setBackgroundById(R.id.button_add_edit_sleep_cancel);
		this.setBackgroundById(R.id.button_add_edit_sleep_done);
	}

	public void cancelClick(View view) {
		onBackPressed();
	}

	/**
	 * In edit mode this also covers the kept Sleep; the result is set before onBackPressed closes
	 * the screen.
	 */
	public void doneClick(View view) {
		if(isAddingNewSleep) {
			saveAddedSleep();
		} else {
			saveEditedSleep();
		}

		onBackPressed();
	}

	public void clickDelete(View view) {
		AlertDialog dialog =
				getDialogPositiveNegative("",
						getString(R.string.dialog_delete_confirm),
						getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				},
				getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing sleepInfo makes saveEditedSleep report the status "deleted"
						// rather than "updated".
						sleepInfo = null;
						saveEditedSleep(); 
						onBackPressed();
					}
				}
						);

		dialog.show();
	}

	private void setMinimumDate(DatePicker datePicker, Calendar minDate) {
		datePicker.setMinDate(minDate.getTimeInMillis());
	}

	private void setMaximumDate(DatePicker datePicker, Calendar maxDate) {
		datePicker.setMaxDate(maxDate.getTimeInMillis());
	}

	/**
	 * With no earlier sleep end, the earliest start is noon of the day before the note day, so a
	 * sleep starting the previous afternoon can still be entered.
	 */
	private Calendar getMinStartCalendar() {
		if(minStartCalendar==null) {
			if(lastInputtedEndSleep != null) {
				minStartCalendar = (Calendar) lastInputtedEndSleep.clone();
			} else {
				minStartCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(
						noteYyyymmdd, 12, 0);

				minStartCalendar.add(Calendar.DATE, -1);
			}
		}

		return minStartCalendar;
	}

	/**
	 * If the note day is not today, the latest start is 23:59 of the note day; if it is today, the
	 * latest start is the moment of the first call, so no start can lie in the future.
	 */
	private Calendar getMaxStartCalendar() {
		if(maxStartCalendar==null) {
			if(noteYyyymmdd != CommonUtils.getTodayYyyyMmDd()) {
				maxStartCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(
						noteYyyymmdd, 23, 59);
			} else {
				maxStartCalendar = Calendar.getInstance();
			} 
		}

		return maxStartCalendar;
	}

	/**
	 * With no earlier sleep end, the earliest end is midnight at the start of the note day.
	 */
	private Calendar getMinEndCalendar() {
		if(minEndCalendar==null) {
			if(lastInputtedEndSleep != null) {
				minEndCalendar = (Calendar) lastInputtedEndSleep.clone();
			} else {
				minEndCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(
						noteYyyymmdd, 0, 0);
			}
		}

		return minEndCalendar;
	}

	/**
	 * The upper end bound follows the same rule as the upper start bound: 23:59 of the note day,
	 * or the current moment when the note day is today.
	 */
	private Calendar getMaxEndCalendar() {
		if(maxEndCalendar==null) {
			if(noteYyyymmdd != CommonUtils.getTodayYyyyMmDd()) {
				maxEndCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(
						noteYyyymmdd, 23, 59);
			} else {
				maxEndCalendar = Calendar.getInstance();
			} 
		}

		return maxEndCalendar;
	}

	/**
	 * Pushes a calendar's date and hour/minute into a picker pair; the calendar itself is not
	 * changed.
	 */
	private void setDateTimeForPicker(DatePicker datePicker, TimePicker timePicker,
			Calendar dateTime) {
		DisplayLogger.instance().debugLog(true, "SleepSettings", "setDateTimeForPicker-> ");

		setDatePicker(datePicker, dateTime);
		setTimePicker(timePicker, dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE));
	}
	
	private void setDatePicker(DatePicker datePicker, Calendar dateTime) {
		DisplayLogger.instance().debugLog(true, "SleepSettings", "setDatePicker-> " + dateTime.get(Calendar.DATE));
		
		datePicker.updateDate(dateTime.get(Calendar.YEAR),
				dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
	}
	
	private void setTimePicker(TimePicker timePicker, int hour,
			int minute) {
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	/**
	 * With no earlier sleep end, the default start is 22:00 on the evening before the note day.
	 */
	private Calendar getDefaultStartCalendar() {
		Calendar defaultCalendar;

		if(lastInputtedEndSleep != null) {
			defaultCalendar = (Calendar) lastInputtedEndSleep.clone();
		}
		else {
			defaultCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(
					noteYyyymmdd, 22, 0);

			defaultCalendar.add(Calendar.DATE, -1);
		}

		return defaultCalendar;
	}

	/**
	 * With an earlier sleep end, the default end equals that value unless the note day is today,
	 * in which case it is now. Otherwise the default is 07:00 on the note day, but if the current
	 * time is not yet past it (for example 05:30 on today's note) the default becomes now, which
	 * keeps it under the today bound.
	 */
	private Calendar getDefaultEndCalendar() {
		Calendar defaultCalendar;

		if(lastInputtedEndSleep != null) {
			if(noteYyyymmdd != CommonUtils.getTodayYyyyMmDd()) {
				defaultCalendar = (Calendar) lastInputtedEndSleep.clone();
			} else {
				defaultCalendar = Calendar.getInstance();
			}
		} else {
			Calendar now = Calendar.getInstance();

			defaultCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(
					noteYyyymmdd, 7, 0);

			if(!now.after(defaultCalendar)) {
				defaultCalendar = now;
			}
		}

		return defaultCalendar;
	}

	/**
	 * The new date is joined with the time currently shown on the start time picker. Whole days
	 * are compared first as yyyymmdd ints, so a day outside the range snaps the date picker to the
	 * bound's date. The exact moment is compared second: a correct day but out-of-range time snaps
	 * the time picker to the bound's hour and minute. Each snap returns before anything is saved.
	 */
	private void processInputtedStartDate(int year,
			int month, int day) {
		DisplayLogger.instance().debugLog(true, "SleepSettings", "processInputtedStartDate-> " + year + month + day);
		
		Calendar selectedValue = Calendar.getInstance();
		selectedValue.set(year,month,day,startTimePicker.getCurrentHour() ,startTimePicker.getCurrentMinute(),0);

		Calendar minStart = getMinStartCalendar();
		Calendar maxStart = getMaxStartCalendar();

		int minDate = CalendarViewUtils.getYyyymmddFromCalendar(minStart);
		int maxDate = CalendarViewUtils.getYyyymmddFromCalendar(maxStart);
		int selectedDate = CalendarViewUtils.getYyyymmddFromCalendar(selectedValue);
		
		if(selectedDate < minDate) {
			setDatePicker(startDatePicker, minStart);
			
			return;
		} else if(selectedDate > maxDate) {
			setDatePicker(startDatePicker, maxStart);
			
			return;
		} else if(selectedValue.before(minStart)) {
			setTimePicker(startTimePicker, minStart.get(Calendar.HOUR_OF_DAY), minStart.get(Calendar.MINUTE));
			
			return;
		} else if(selectedValue.after(maxStart)) {
			setTimePicker(startTimePicker, maxStart.get(Calendar.HOUR_OF_DAY), maxStart.get(Calendar.MINUTE));
			
			return;
		}
		
		saveValuesFromPickers(true);
		displaySelectedTime(true);
		evaluateEndDateWithStartDate();
	}
	
	/**
	 * A time outside the start bounds is rejected by putting the picker back to the last accepted
	 * start time, not to the bound.
	 */
	private void processInputtedStartTime(int hour, int minute) {
		Calendar minStart = getMinStartCalendar();
		Calendar maxStart = getMaxStartCalendar();

		Calendar selectedValue = Calendar.getInstance();
		selectedValue.set(startDatePicker.getYear(),startDatePicker.getMonth(),startDatePicker.getDayOfMonth(),hour ,minute,0);

		if(selectedValue.before(minStart) || selectedValue.after(maxStart)) {
			setTimePicker(startTimePicker, newStartDateTime.get(Calendar.HOUR_OF_DAY), newStartDateTime.get(Calendar.MINUTE));
			
			return;
		}

		// The order matters: the working value is updated first, then the label is rebuilt from
		// it, and only then is the start-versus-end check run on the new values.
		saveValuesFromPickers(true);
		displaySelectedTime(true);
		evaluateEndDateWithStartDate();
	}
	
	/**
	 * The end date is limited to the note day itself; any other day puts the picker back to the
	 * current end date. An allowed date is not saved here; the date picker is read again when the
	 * end time is next accepted.
	 */
	private void processInputtedEndDate(int year,
			int month, int day) {
		Calendar selectedValue = Calendar.getInstance();
		selectedValue.set(year,month,day);

		if(CalendarViewUtils.getYyyymmddFromCalendar(selectedValue) != noteYyyymmdd) {
			setDatePicker(endDatePicker, newEndDateTime);
		}
	}
	
	/**
	 * The time is combined with the date picker's current day and checked against the end bounds;
	 * rejected input restores the last accepted end time.
	 */
	private void processInputtedEndTime(int hour, int minute) {
		Calendar minEnd = getMinEndCalendar();
		Calendar maxEnd = getMaxEndCalendar();

		Calendar selectedValue = Calendar.getInstance();
		selectedValue.set(endDatePicker.getYear(),endDatePicker.getMonth(),endDatePicker.getDayOfMonth(),hour ,minute);

		if(selectedValue.before(minEnd) || selectedValue.after(maxEnd)) {
			setTimePicker(endTimePicker, newEndDateTime.get(Calendar.HOUR_OF_DAY), newEndDateTime.get(Calendar.MINUTE));
		} else {
			saveValuesFromPickers(false);
			displaySelectedTime(false);
			evaluateEndDateWithStartDate();
		}
	}
	
	/**
	 * A start later than the end disables Done, greys its text and strikes through the end label,
	 * and also the summary line in edit mode. Otherwise each label is set back to the plain String
	 * form of its text, which drops the strike-through span, and Done is enabled again.
	 */
	private void evaluateEndDateWithStartDate() {
		if(newStartDateTime.after(newEndDateTime)) {
			strikeThroughEndTime((TextView) findViewById(R.id.textview_end_value));
			findViewById(R.id.button_add_edit_sleep_done).setEnabled(false);
			((Button) findViewById(R.id.button_add_edit_sleep_done)).setTextColor(Color.GRAY);
			if(!isAddingNewSleep) {
				strikeThroughEndTime((TextView) findViewById(R.id.textview_sleep_info_start_end_time));
			}
		} else {
			String endValueString = ((TextView) findViewById(R.id.textview_end_value)).getText().toString();
			((TextView) findViewById(R.id.textview_end_value)).setText(endValueString);
			findViewById(R.id.button_add_edit_sleep_done).setEnabled(true);
			((Button) findViewById(R.id.button_add_edit_sleep_done)).setTextColor(Color.WHITE);
			if(!isAddingNewSleep) {
				String summaryString = ((TextView) findViewById(R.id.textview_sleep_info_start_end_time)).getText().toString();
				((TextView) findViewById(R.id.textview_sleep_info_start_end_time)).setText(summaryString);
			}
		}
	}
	
	/**
	 * Updates the existing working Calendar object in place with the picker fields, with seconds
	 * set to 0, rather than replacing it.
	 */
	private void saveValuesFromPickers(boolean fromStart) {
		DisplayLogger.instance().debugLog(true, "SleepSettings", "saveValuesFromPickers-> " + fromStart);
		
		if(fromStart) {
			CalendarUtils.updateCalendarValues(newStartDateTime, startDatePicker.getYear(),
					startDatePicker.getMonth(), startDatePicker.getDayOfMonth(), startTimePicker.getCurrentHour(),
					startTimePicker.getCurrentMinute(), 0);
		} else {
			CalendarUtils.updateCalendarValues(newEndDateTime, endDatePicker.getYear(),
					endDatePicker.getMonth(), endDatePicker.getDayOfMonth(), endTimePicker.getCurrentHour(),
					endTimePicker.getCurrentMinute(), 0);
		}
	}
	
	/**
	 * Rebuilds the start or end label from the working value, so it shows only values that were
	 * accepted.
	 */
	private void displaySelectedTime(boolean fromStart) {
		String selectedTime;

		if(fromStart) {
			selectedTime = CalendarViewUtils.getDateTimeString(newStartDateTime, true);
			((TextView) findViewById(R.id.textview_start_value)).setText(selectedTime);
		} else {
			selectedTime = CalendarViewUtils.getDateTimeString(newEndDateTime, true);
			((TextView) findViewById(R.id.textview_end_value)).setText(selectedTime);
		}
	}

	/**
	 * Strikes through the label's entire current text, covering positions 0 to its length.
	 */
	private void strikeThroughEndTime(TextView textView) {
		SpannableString strikedString = new SpannableString(textView.getText());
		strikedString = CommonUtils.strikeThroughText(strikedString, 0, strikedString.length());

		textView.setText(strikedString);
	}
	
	/**
	 * Opening the start editor closes the end editor, marks the start label red as being edited
	 * and sets the end label back to black; clickEndPicker does the reverse.
	 */
	public void clickStartPicker(View view) {
		showHideTimePicker(true);
		setSelectedTimeInEditingMode(true);
		setSelectedTimeInFinalMode(false);
	}

	public void clickEndPicker(View view) {
		showHideTimePicker(false);
		setSelectedTimeInEditingMode(false);
		setSelectedTimeInFinalMode(true);
	}
	
	/**
	 * At most one picker container is shown at a time: the other one is always hidden, and the
	 * chosen one toggles between visible and gone.
	 */
	private void showHideTimePicker(boolean isStart) {
		if(isStart) {
			endPickerContainer.setVisibility(View.GONE);
			if(startPickerContainer.getVisibility() == View.GONE) {
				startPickerContainer.setVisibility(View.VISIBLE);
			} else {
				startPickerContainer.setVisibility(View.GONE);
			}
		} else {
			startPickerContainer.setVisibility(View.GONE);
			if(endPickerContainer.getVisibility() == View.GONE) {
				endPickerContainer.setVisibility(View.VISIBLE);
			} else {
				endPickerContainer.setVisibility(View.GONE);
			}
		}
	}
	
	private void setSelectedTimeInEditingMode(boolean forStart) {
		if(forStart) {
			((TextView) findViewById(R.id.textview_start_value)).setTextColor(Color.RED);
		} else {
			((TextView) findViewById(R.id.textview_end_value)).setTextColor(Color.RED);
			
		}
	}
	
	private void setSelectedTimeInFinalMode(boolean forStart) {
		if(forStart) {
			((TextView) findViewById(R.id.textview_start_value)).setTextColor(Color.BLACK);
		} else {
			((TextView) findViewById(R.id.textview_end_value)).setTextColor(Color.BLACK);
			
		}
	}
	
	/**
	 * The working calendars are handed to the new Sleep directly, and the launching intent is
	 * reused as the result data.
	 */
	private void saveAddedSleep() {
		sleepInfo = new Sleep();

		sleepInfo.setStartDateTime(newStartDateTime);
		sleepInfo.setEndDateTime(newEndDateTime);
		
		getIntent().putExtra("sleep_info", sleepInfo);
		this.setResult(Activity.RESULT_OK, getIntent());
	}

	/**
	 * The result carries a status of "deleted" or "updated"; only "updated" also carries the
	 * changed Sleep.
	 */
	private void saveEditedSleep() {
		if(sleepInfo == null) {
			getIntent().putExtra("status", "deleted");
		} else {
			sleepInfo.setStartDateTime(newStartDateTime);
			sleepInfo.setEndDateTime(newEndDateTime);

			getIntent().putExtra("status", "updated");
			getIntent().putExtra("sleep_info", sleepInfo);
		}

		this.setResult(Activity.RESULT_OK, getIntent());
	}
}
