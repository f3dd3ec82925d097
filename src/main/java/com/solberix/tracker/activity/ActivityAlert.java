/*
 * Lets the user turn on alarms for a predicted period, fertility or ovulation date, from zero to
 * five days before that date, and pick the time each one fires. Each (activity name, day offset)
 * slot has a saved time string such as "7:00 AM" in ApplicationPeriodTrackerLite and a
 * PendingIntent to AlarmReceiver whose request code is a per-name base plus the offset. Taps
 * toggle a slot or open TimePickerFragment, which writes the chosen time back into the activity's
 * picked fields and calls setupAlarm. The static refresh methods rebuild the alarms from the saved
 * strings after predictions change, with no activity instance needed.
 */
package com.solberix.tracker.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solberix.tracker.AlarmReceiver;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.PeriodUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class ActivityAlert extends SuperActivity {

	/**
	 * Key of the day-index tag set on the arrow views
	 */
	private final static int ID = R.id.imageview_image_on_day;
	
	
	/**
	 * Activity names this screen handles; they are compared with String.matches, which has no
	 * regex metacharacters to deal with here, so only an exact, case-sensitive match selects a
	 * branch.
	 */
	private static final String PERIOD = "Period";
	private static final String FERTILITY = "Fertility";
	private static final String OVULATION = "Ovulation";

	/**
	 * Request-code bases for the PendingIntents, also sent as the notification id; with offsets 0
	 * to 5 the codes fall in 1406–1411, 1506–1511 and 1606–1611, so no two slots share a code.
	 */
	private static final int ALARM_ID_PERIOD = 1406;
	private static final int ALARM_ID_FERTILITY = 1506;
	private static final int ALARM_ID_OVULATION = 1606;

	
	
	/**
	 * Chooses which of the three alarm families every slot on this screen reads and writes; if the
	 * name matches none of them, nothing is saved or scheduled.
	 */
	private String activityName = "";
	private String activityTitle = "";

	/**
	 * Created once on first use and shown again for later taps.
	 */
	private TimePickerFragment timePicker;
	
	/**
	 * Time being edited, shared with TimePickerFragment; the hour is 1–12 with pickedAMPM 0 for AM
	 * and 1 for PM once the picker has set it, but may briefly hold a 0–24 value loaded by
	 * getHourAndMin.
	 */
	private int pickedHour;
	private int pickedMin;
	private int pickedAMPM;


	private TextView textOnDay, textOneDay, textTwoDay, textThreeDay, textFourDay,
			textFiveDay;
	private ImageView checkOnDay, checkOneDay, checkTwoDay, checkThreeDay, checkFourDay,
			checkFiveDay, arrowOnDay, arrowOneDay, arrowTwoDay, arrowThreeDay, arrowFourDay,
			arrowFiveDay;
	
	/**
	 * Resource id of the slot's TextView that shows the time, and the slot's day offset 0–5 used
	 * as the alarm id.
	 */
	private int currentViewID = 0;
	private int currentViewTAG = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alert);
		// With no extras both names stay empty, so the title reads " Alert" and no slot matches a
		// family.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			activityName = b.getString("activity_name");
			activityTitle = b.getString("activity_title");
		}
		((TextView) findViewById(R.id.titlebar_text))
				.setText(activityName + " Alert");

		((TextView) findViewById(R.id.textview_text))
				.setText(activityTitle);

		initiateViews();

		// Must run after initiateViews, since it writes into the views that call looks up.
		this.showAlarms(activityName);

		// A time picker restored with the screen still reports to the slot that was tapped.
		if (savedInstanceState != null) {
			currentViewID = savedInstanceState.getInt("current_view_id");
			currentViewTAG = savedInstanceState.getInt("current_view_tag");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_view_id", currentViewID);
		outState.putInt("current_view_tag", currentViewTAG);
	}

	
	@Override
	protected void applySkin() {
		// Re-applied in onResume so a skin changed on another screen shows when the user returns.
		skinName = ApplicationPeriodTrackerLite.getSkin();

		this.setBackgroundById(R.id.layout_alert_titlebar);
		this.setBackgroundById(R.id.button_alert_back);

		this.setBackgroundById(R.id.bg_time_picker_alarm);
		this.setBackgroundById(R.id.bg_top_time_picker_alarm);

		this.setBackgroundById(R.id.dummy_button_left_alarm);
		this.setBackgroundById(R.id.dummy_button_right_alarm);

	}
	
	@Override
	protected void onResume() {
		super.onResume();

		applySkin();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	

	public void backClick(View v) {
		this.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The check mark's visibility stands for the slot's on/off state: a hidden mark turns the slot
	 * on with a 7:00 AM alarm, a visible one cancels the alarm and clears its saved time.
	 */
	public void onTheDayClick(View v) {
		if (this.checkOnDay.getVisibility() == View.GONE) {
			this.checkAlarm(0, true, "7:00 AM");
			// Hour 7, minute 0, AM (0) become 07:00 on the predicted date minus zero days.
			setupAlarm(this, this.activityName, 0, 7, 0, 0);
		} else {
			this.checkAlarm(0, false, "7:00 AM");
			destroyAlarm(this, this.activityName, 0);
		}

		// Pointed at this slot so a later time pick updates its label.
		this.currentViewID = this.textOnDay.getId();

	}

	public void oneDayBeforeClick(View v) {
		if (this.checkOneDay.getVisibility() == View.GONE) {
			this.checkAlarm(1, true, "7:00 AM");
			// Same toggle as onTheDayClick with day offset 1; the five handlers differ only in the
			// offset and views.
			setupAlarm(this, this.activityName, 1, 7, 0, 0);
		} else {
			this.checkAlarm(1, false, "7:00 AM");
			destroyAlarm(this, this.activityName, 1);
		}
		this.currentViewID = this.textOneDay.getId();
	}

	public void twoDayBeforeClick(View v) {
		if (this.checkTwoDay.getVisibility() == View.GONE) {
			this.checkAlarm(2, true, "7:00 AM");
			setupAlarm(this, this.activityName, 2, 7, 0, 0);
		} else {
			this.checkAlarm(2, false, "7:00 AM");
			destroyAlarm(this, this.activityName, 2);
		}
		this.currentViewID = this.textTwoDay.getId();
	}

	public void threeDayBeforeClick(View v) {
		if (this.checkThreeDay.getVisibility() == View.GONE) {
			this.checkAlarm(3, true, "7:00 AM");
			setupAlarm(this, this.activityName, 3, 7, 0, 0);
		} else {
			this.checkAlarm(3, false, "7:00 AM");
			destroyAlarm(this, this.activityName, 3);
		}
		this.currentViewID = this.textThreeDay.getId();
	}

	public void fourDayBeforeClick(View v) {
		if (this.checkFourDay.getVisibility() == View.GONE) {
			this.checkAlarm(4, true, "7:00 AM");
			setupAlarm(this, this.activityName, 4, 7, 0, 0);
		} else {
			this.checkAlarm(4, false, "7:00 AM");
			destroyAlarm(this, this.activityName, 4);
		}
		this.currentViewID = this.textFourDay.getId();
	}

	public void fiveDayBeforeClick(View v) {
		if (this.checkFiveDay.getVisibility() == View.GONE) {
			this.checkAlarm(5, true, "7:00 AM");
			setupAlarm(this, this.activityName, 5, 7, 0, 0);
		} else {
			this.checkAlarm(5, false, "7:00 AM");
			destroyAlarm(this, this.activityName, 5);
		}
		this.currentViewID = this.textFiveDay.getId();
	}

	// HELPER FUNCTIONS
	/**
	 * Creates and Starts Alarm
	 * 
	 * @param context
	 * @param alarmID
	 * @param timeMin
	 * @param actName
	 * @param dateForAlarm
	 */
	private static void createAndStartAlarm(Context context, int alarmID, long timeMin, String actName,
			Calendar dateForAlarm) {

		// intent delivered to AlarmReceiver
		Intent intent = new Intent(context, AlarmReceiver.class);
		// AlarmManager
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// pending intent that executes at the given time
		PendingIntent pd = null;
		// Pads minutes under 10 so 5 shows as "05".
		String pickedMinStr = "";
		if (dateForAlarm.get(Calendar.MINUTE) < 10) {
			pickedMinStr = "0" + dateForAlarm.get(Calendar.MINUTE);
		} else {
			pickedMinStr = "" + dateForAlarm.get(Calendar.MINUTE);
		}

		String sharedTime;
		// Calendar.HOUR is 0–11, so 12:05 is saved as "0:05 PM" and 15:30 as "3:30 PM"; showAlarms
		// and getHourAndMin both expect this form.
		if (dateForAlarm.get(Calendar.HOUR_OF_DAY) >= 12) {
			sharedTime = dateForAlarm.get(Calendar.HOUR) + ":" + pickedMinStr
					+ " PM";
		} else {
			sharedTime = dateForAlarm.get(Calendar.HOUR) + ":" + pickedMinStr
					+ " AM";
		}
		DisplayLogger.instance().debugLog(false, "ActivityAlert",
				"createAndStartAlarm-->createAndStartAlarm" + dateForAlarm);
		DisplayLogger.instance().debugLog(true, "ActivityAlert",
				"createAndStartAlarm sharedTime-->" + sharedTime);

		// Each branch fills the extras AlarmReceiver reads, builds the slot's PendingIntent and
		// saves the time string; an unmatched name leaves pd null and nothing happens.
		if (actName.matches(PERIOD)) {
			DisplayLogger.instance().debugLog(true, "**** ActivityAlert",
					"createAndStartAlarm-->createAndStartAlarm"
							+ dateForAlarm);
			intent.putExtra("title", "Period Alarm");
			intent.putExtra("text", getTextForAlarm(alarmID, actName));
			// One notification id per family, so the six slots of a family share it.
			intent.putExtra("not_id", ALARM_ID_PERIOD);
			// The following line makes each PD unique
			pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_PERIOD,
					intent, 0);
			// The time string is saved even when the alarm is not registered below.
			ApplicationPeriodTrackerLite.setAlarmPeriod(alarmID, sharedTime);

		} else if (actName.matches(FERTILITY)) {
			intent.putExtra("title", "Fertility Alarm");
			intent.putExtra("text", getTextForAlarm(alarmID, actName));
			intent.putExtra("not_id", ALARM_ID_FERTILITY);
			// The following line makes each PD unique
			pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_FERTILITY,
					intent, 0);
			ApplicationPeriodTrackerLite.setAlarmFertility(alarmID, sharedTime);

		} else if (actName.matches(OVULATION)) {
			intent.putExtra("title", "Ovulation Alarm");
			intent.putExtra("text", getTextForAlarm(alarmID, actName));
			intent.putExtra("not_id", ALARM_ID_OVULATION);
			// The following line makes each PD unique
			pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_OVULATION,
					intent, 0);
			ApplicationPeriodTrackerLite.setAlarmOvulation(alarmID, sharedTime);
		}

		// registers the pending intent
		if ((pd != null && timeMin > 0)) {
			// timeMin is added to the current time as an offset in milliseconds; only a positive
			// offset registers the alarm, and setting the same PendingIntent again replaces the
			// earlier alarm.
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + timeMin, pd);
			
			DisplayLogger.instance().debugLog(true, "ActivityAlert","Alarm set for " + actName
									+ alarmID+ ": "+ timeMin+ " minutes");
		}


	}

	/**
	 * Cancels the pending Alarm in the AlarmManager
	 * 
	 * @param context
	 * @param actName
	 * @param alarmID
	 */
	private static void removePendingAlarmFromManager(Context context, String actName,
			int alarmID) {

		// intent delivered to AlarmReceiver
		Intent intent = new Intent(context, AlarmReceiver.class);
		// pending intent that executes at the given time
		PendingIntent pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_PERIOD,
				intent, 0);

		// Only the request code and the AlarmReceiver target take part in matching, so this
		// rebuilt intent finds the one scheduled earlier even without its extras.
		if (actName.matches(PERIOD)) {
			pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_PERIOD,
					intent, 0);
		} else if (actName.matches(FERTILITY)) {
			pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_FERTILITY,
					intent, 0);
		} else if (actName.matches(OVULATION)) {
			pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_OVULATION,
					intent, 0);
		}

		// Cancels only the pending alarm; the saved time string stays, so refreshAlarmItem can
		// reschedule it.
		if (pd != null) {
			// AlarmManager
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			// cancel pd
			alarmManager.cancel(pd);
		}


	}

	/**
	 * Cancels the pending Alarm and clears its saved time
	 * 
	 * @param context
	 * @param actName
	 * @param alarmID
	 */
	private static void destroyAlarm(Context context, String actName, int alarmID) {

		// intent delivered to AlarmReceiver
		Intent intent = new Intent(context, AlarmReceiver.class);
		// pending intent that executes at the given time
		PendingIntent pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_PERIOD,
				intent, 0);
		// Besides cancelling, clears the saved string to empty, which getSavedAlarm and showAlarms
		// read as the slot being off.
		if (actName.matches(PERIOD)) {
			pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_PERIOD,
					intent, 0);
			ApplicationPeriodTrackerLite.setAlarmPeriod(alarmID, "");
		} else if (actName.matches(FERTILITY)) {
			pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_FERTILITY,
					intent, 0);
			ApplicationPeriodTrackerLite.setAlarmFertility(alarmID, "");
		} else if (actName.matches(OVULATION)) {
			pd = PendingIntent.getBroadcast(context, alarmID + ALARM_ID_OVULATION,
					intent, 0);
			ApplicationPeriodTrackerLite.setAlarmOvulation(alarmID, "");
		}

		if (pd != null) {

			// AlarmManager
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			// cancel pd
			alarmManager.cancel(pd);
		}

	}

	/**
	 * Delete all the Period, Fertility and Ovulation pending Alarms
	 * @param context
	 */
	private static void destroyPeriodFertilityOvulationAlarms(Context context) {
		
		// Clears all 18 slots, offsets 0–5 for each of the three families.
		for(int i = 0 ; i < 6 ; i++) {			
			ActivityAlert.destroyAlarm(context,PERIOD,i);
			ActivityAlert.destroyAlarm(context,FERTILITY,i);
			ActivityAlert.destroyAlarm(context,OVULATION,i);
			
		}
		
	}
	
	/**
	 * Builds the notification text from the offset and family, e.g. (2, "Fertility") gives "Two
	 * days left to predicted f-window.".
	 */
	public static String getTextForAlarm(int alarmID,String actName){
		String text = "";
		if (actName.matches(PERIOD))
			text = "p-start.";
		else if (actName.matches(FERTILITY))
			text = "f-window.";
		else if (actName.matches(OVULATION))
			text = "o-day.";

		// An offset outside 0–5 leaves only the suffix; an unknown name leaves the suffix empty.
		switch (alarmID) {
		case 0:
			text = "0 days left to predicted " + text;
			break;
		case 1:
			text = "One day left to predicted " + text;
			break;
		case 2:
			text = "Two days left to predicted " + text;
			break;
		case 3:
			text = "Three days left to predicted " + text;
			break;
		case 4:
			text = "Four days left to predicted " + text;
			break;
		case 5:
			text = "Five days left to predicted " + text;
			break;

		}
		
		return text;
	}

	/**
	 * Setup the Alarm
	 * 
	 * @param context
	 * @param alertName
	 * @param alarmID
	 * @param selectedHour
	 * @param selectedMinute
	 * @param ampm
	 */
	private static void setupAlarm(Context context,String alertName,int alarmID, int selectedHour,
			int selectedMinute, int ampm) {

		// Null when there is no prediction for this family or the name is not recognised; then no
		// alarm is created and no time is saved.
		Calendar dateForAlarmCalendar = getAlarmSchedDate(alertName,alarmID,selectedHour,selectedMinute,ampm);
		DisplayLogger.instance().debugLog(true, "**** ActivityAlert", "setupAlarm" + alertName);
		DisplayLogger.instance().debugLog(true, "**** ActivityAlert", "setupAlarm dateForAlarmCalendar->" + CalendarViewUtils.getYyyymmddFromCalendar(dateForAlarmCalendar));
		DisplayLogger.instance().debugLog(true, "ActivityAlert", "setupAlarm hour->" + selectedHour);		
		DisplayLogger.instance().debugLog(true, "ActivityAlert", "setupAlarm hour->" + selectedMinute);
		DisplayLogger.instance().debugLog(true, "ActivityAlert", "setupAlarm ampm->" + ampm);
				
		// getAlarmInMilliseconds turns the fire date into the delay that createAndStartAlarm adds
		// to the current time.
		if (dateForAlarmCalendar != null){
			
			createAndStartAlarm(context,alarmID, NotificationsUtils.getAlarmInMilliseconds(dateForAlarmCalendar),
					alertName, dateForAlarmCalendar);
		}

	}

	/**
	 * Steps back dayNumber days from the next predicted date and sets the 12-hour time; e.g. a
	 * predicted date on the 10th, offset 3, hour 7, AM gives the 7th at 07:00:00.000.
	 */
	private static Calendar getAlarmSchedDate(String alertName,int dayNumber,int selectedHour, int selectedMinute, int ampm) {
		Calendar fireDate = null;
		
		// Compared ignoring case, unlike the matches checks elsewhere in this class.
		if(alertName.equalsIgnoreCase("Period")){
			fireDate = PeriodUtils.getNextPeriodCalendar();		
		}else if(alertName.equalsIgnoreCase("Fertility")){
			fireDate = PeriodUtils.getNextFertileDate();
		}
		else if(alertName.equalsIgnoreCase("Ovulation")){
			fireDate = PeriodUtils.getNextOvulationDate();
		}
		
		DisplayLogger.instance().debugLog(false, "ActivityAlert", "getAlarmSchedDate fireDate->" + fireDate);
		if (fireDate != null) {

			// Adding a negative day count rolls months and years back as needed, so offset 3 from
			// the 2nd lands at the end of the previous month.
			fireDate.add(Calendar.DAY_OF_MONTH, -dayNumber);

			int hour24Format = get24HourFormat(selectedHour, ampm);
			DisplayLogger.instance().debugLog(false, "ActivityAlert", "getAlarmSchedDate hour24Format->" + hour24Format);
						
			// Seconds and milliseconds are zeroed so the alarm fires on the minute.
			fireDate.set(Calendar.HOUR_OF_DAY, hour24Format);
			fireDate.set(Calendar.MINUTE, selectedMinute);
			fireDate.set(Calendar.SECOND, 0);
			fireDate.set(Calendar.MILLISECOND, 0);
			
			DisplayLogger.instance().debugLog(false, "setupAlarm","fireDate after adding hour day minute-->\n " + fireDate.toString());

		}
		
		return fireDate;

		
	}
	
	
	
	/**
	 * Null means the slot is off; any other value comes from parsing the saved string.
	 */
	private static TimeAlarm getSavedAlarm(String actName, int alarmID) {
		
		String time = getSavedAlarmInString(actName,alarmID);
		return time.length() > 0 ? getHourAndMin(time) : null;

	}

	/**
	 * Parsed saved time: hour is 0–11 for AM and 12–23 for PM after getHourAndMin, with ampm 0 or
	 * 1.
	 */
	private static class TimeAlarm {
		private int hour;
		private int min;
		private int ampm;

		public TimeAlarm(int hour, int min, int ampm) {
			this.hour = hour;
			this.min = min;
			this.ampm = ampm;
		}

		public int getHour() {
			return this.hour;
		}

		public int getMin() {
			return this.min;
		}

		public int getAMPM() {
			return this.ampm;
		}
	}
	
	/**
	 * Returns the raw saved string, or empty when the name matches no family.
	 */
	private static String getSavedAlarmInString(String actName, int alarmID) {
		
		String time = "";
		if (actName.matches(PERIOD))
			time = ApplicationPeriodTrackerLite.getAlarmPeriod(alarmID);
		else if (actName.matches(FERTILITY))
			time = ApplicationPeriodTrackerLite.getAlarmFertility(alarmID);
		else if (actName.matches(OVULATION))
			time = ApplicationPeriodTrackerLite.getAlarmOvulation(alarmID);

		return time;

	}
	
	/**
	 * Shows the Alarms into the GUI
	 * 
	 * @param actName
	 */
	private void showAlarms(String actName) {

		// Shows every slot that has a saved time, leaving the others as the layout set them.
		for (int i = 0; i < 6; i++) {

			String time = getSavedAlarmInString(actName,i);
			
			DisplayLogger.instance().debugLog(false, "ActivityAlert", "showAlarms time->" + time);
			
			// matches("") is true only for the empty string, so any saved time turns the slot on.
			if (!time.matches("")) {

				String pickedMinStr = "";
				// Never null here, since the string was checked as non-empty just above.
				ActivityAlert.TimeAlarm timeAlarm = getSavedAlarm(actName, i);
				if (timeAlarm.getMin() < 10) {
					pickedMinStr = "0" + timeAlarm.getMin();
				} else {
					pickedMinStr = "" + timeAlarm.getMin();
				}

				// Rewrites the Calendar.HOUR zero: "0:30 AM" parses to hour 0 and shows as "12:30
				// AM", and "0:05 PM" parses to hour 12 and shows as "12:05 PM"; other strings such
				// as "3:30 PM" are shown as saved.
				if (timeAlarm.getHour() == 0 && timeAlarm.getAMPM() == 0) {

					time = "12:" + pickedMinStr + " AM";
				} else if (timeAlarm.getHour() == 12) {
					time = "12:" + pickedMinStr + " PM";
				}
				this.checkAlarm(i, true, time);
			}

		}

	}

	/**
	 * Gets Hour and Minute from saved Time
	 * 
	 * @param data
	 * @return
	 */
	private static TimeAlarm getHourAndMin(String data) {

		DisplayLogger.instance().debugLog(false, "ActivityAlert", "getHourAndMin data= " + data);
		// Expects "H:MM AM" or "H:MM PM"; without a colon or space substring throws
		// StringIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		String hour = data.substring(0, data.indexOf(":"));
		String min = data.substring(data.indexOf(":") + 1, data.indexOf(" "));
		// AM keeps the hour, so "0:30 AM" gives 0; PM adds 12, so "3:30 PM" gives 15 and "0:05 PM"
		// gives 12.
		if (data.contains("AM")) {
			return new TimeAlarm(Integer.valueOf(hour), Integer.valueOf(min),
					0);
		}
		return new TimeAlarm(Integer.valueOf(hour) + 12, Integer.valueOf(min), 1);

	}

	/**
	 * Update the selected Time of the Alarm and Actualizes the view
	 */
	private void updateSelectedAlarmTime() {

		String AMPM;
		// Formats the picked 12-hour time, e.g. hour 3, minute 5, PM gives "3:05 PM", into the
		// TextView chosen by the last tap.
		if (this.pickedAMPM == 0) {
			AMPM = "AM";
		} else {
			AMPM = "PM";
		}

		String s = (pickedMin < 10) ? "0" + String.valueOf(pickedMin)
				: String.valueOf(pickedMin);
		((TextView) this.findViewById(this.currentViewID)).setText(pickedHour
				+ ":" + s + " " + AMPM);

	}

	/**
	 * Fired when clicking the Alarm Button
	 * 
	 * @param v
	 */
	public void onClickSelectTime(View v) {

		
		// Reads the two tags initiateViews put on the arrow views: the plain tag holds the slot's
		// TextView id and the keyed tag its day offset.
		this.currentViewID = Integer.valueOf(v.getTag().toString());
		this.currentViewTAG = Integer.valueOf(v.getTag(ID).toString());

		// Starts the picker at the saved time, or at 7:00 AM when the slot has none.
		TimeAlarm timeAlarm = getSavedAlarm(this.activityName, currentViewTAG);

		if (timeAlarm != null) {
			DisplayLogger.instance().debugLog(false, "ActivityAlert",
					"onClickSelectTime->" + timeAlarm);
			pickedHour = timeAlarm.getHour();
			pickedMin = timeAlarm.getMin();
			pickedAMPM = timeAlarm.getAMPM();
		} else {
			DisplayLogger.instance().debugLog(false, "ActivityAlert", "onClickSelectTime");
			pickedHour = 7;
			pickedMin = 0;
			pickedAMPM = 0;
		}
		
		// The picker only holds a weak reference to this activity, so the activity itself keeps it
		// alive between taps.
		if(timePicker == null){
			timePicker = new TimePickerFragment();
			timePicker.setParentActivity(this);
		}				
		timePicker.show(getSupportFragmentManager(), "datePicker");
		
	}

	/**
	 * Time picker dialog whose result goes into the activity's picked fields and reschedules the
	 * slot named by currentViewTAG.
	 */
	public static class TimePickerFragment extends DialogFragment
			implements TimePickerDialog.OnTimeSetListener {
		
		private WeakReference<ActivityAlert> parentWeakReference;
		
		public void setParentActivity(ActivityAlert parentActivity) {
            // A weak reference does not keep the activity alive if it is destroyed while the
            // dialog is open.
            this.parentWeakReference = new WeakReference<>(parentActivity);
        }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// A fragment recreated by the system after its activity is rebuilt never had
			// setParentActivity called, so it takes the hosting activity instead.
			if (parentWeakReference == null) {
				setParentActivity((ActivityAlert) getActivity());
			}
			ActivityAlert parentActivity = parentWeakReference.get();
			int hour = parentActivity.pickedHour;

			// Builds the 0–23 hour the dialog needs: a 12-hour PM value such as 3 becomes 15,
			// while a loaded 15 or 12 is already right and stays; an AM hour passes through
			// unchanged.
			if (parentActivity.pickedAMPM == 1 && parentActivity.pickedHour < 12) {
				hour = parentActivity.pickedHour + 12;
			}

			int min = parentActivity.pickedMin;


			// false selects the 12-hour AM/PM display in the dialog.
			TimePickerDialog datePicker = new TimePickerDialog(parentActivity, this,
					hour, min, false);
		
			return datePicker;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			
			// Returns the same activity the dialog was built with, as set in setParentActivity or
			// onCreateDialog.
			ActivityAlert parentActivity = parentWeakReference.get();

			parentActivity.pickedHour = hourOfDay;
			parentActivity.pickedMin = minute;

			int ampm = 0;
			// Converts the 0–23 result to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, 15
			// becomes 3 PM.
			if (hourOfDay >= 12) {

				ampm = 1;
				if (hourOfDay > 12) {
					parentActivity.pickedHour = hourOfDay - 12;
				}

			} else if (hourOfDay == 0) {

				// Midnight is kept as 12 with AM, which get24HourFormat turns back into 0.
				parentActivity.pickedHour = 12;
			}

			parentActivity.pickedAMPM = ampm;

			parentActivity.updateSelectedAlarmTime();

			// Schedules and saves the new time for the tapped slot; the slot is not marked as on
			// here, so it relies on the slot already being visible.
			setupAlarm(parentActivity, parentActivity.activityName,
					parentActivity.currentViewTAG, parentActivity.pickedHour, parentActivity.pickedMin,
					parentActivity.pickedAMPM);
		}
	}

	/**
	 * Converts a 12 hour format in 24 Hour
	 * @param hour
	 * @param ampm
	 * @return
	 */
	public static int get24HourFormat(int hour, int ampm) {

		// Inverse of the 12-hour conversion: 12 AM gives 0, 3 AM gives 3, 12 PM gives 12, 3 PM
		// gives 15; any nonzero ampm counts as PM.
		int hour24Format = hour;
		if (ampm == 0) {

			if (hour == 12) {
				hour24Format = 0;
			}

		} else {

			if (hour != 12) {
				hour24Format = hour + 12;
			}

		}

		return hour24Format;

	}

	/**
	 * Initialize Module Elements
	 */
	private void initiateViews() {
		this.textOnDay = (TextView) findViewById(R.id.text_on_day);
		this.textOneDay = (TextView) findViewById(R.id.text_one_day);
		this.textTwoDay = (TextView) findViewById(R.id.text_two_day);
		this.textThreeDay = (TextView) findViewById(R.id.text_three_day);
		this.textFourDay = (TextView) findViewById(R.id.text_four_day);
		this.textFiveDay = (TextView) findViewById(R.id.text_five_day);

		// ImageView where we check item is set by alarm
		this.checkOnDay = (ImageView) findViewById(R.id.imageview_check_on_day);
		this.checkOneDay = (ImageView) findViewById(R.id.imageview_check_one_day);
		this.checkTwoDay = (ImageView) findViewById(R.id.imageview_check_two_day);
		this.checkThreeDay = (ImageView) findViewById(R.id.imageview_check_three_day);
		this.checkFourDay = (ImageView) findViewById(R.id.imageview_check_four_day);
		this.checkFiveDay = (ImageView) findViewById(R.id.imageview_check_five_day);

		this.arrowOnDay = (ImageView) findViewById(R.id.imageview_image_on_day);
		this.arrowOneDay = (ImageView) findViewById(R.id.imageview_image_one_day);
		this.arrowTwoDay = (ImageView) findViewById(R.id.imageview_image_two_day);
		this.arrowThreeDay = (ImageView) findViewById(R.id.imageview_image_three_day);
		this.arrowFourDay = (ImageView) findViewById(R.id.imageview_image_four_day);
		this.arrowFiveDay = (ImageView) findViewById(R.id.imageview_image_five_day);
				
		// The plain tag lets onClickSelectTime find which TextView to update.
		this.arrowOnDay.setTag(this.textOnDay.getId());
		// ID is a resource id, as setTag(int, Object) requires for keyed tags; the value is the
		// day offset.
		this.arrowOnDay.setTag(ID,0);
		
		this.arrowOneDay.setTag(this.textOneDay.getId());
		this.arrowOneDay.setTag(ID,1);
		
		this.arrowTwoDay.setTag(this.textTwoDay.getId());
		this.arrowTwoDay.setTag(ID,2);
		
		this.arrowThreeDay.setTag(this.textThreeDay.getId());
		this.arrowThreeDay.setTag(ID,3);
		
		this.arrowFourDay.setTag(this.textFourDay.getId());
		this.arrowFourDay.setTag(ID,4);
		
		this.arrowFiveDay.setTag(this.textFiveDay.getId());
		this.arrowFiveDay.setTag(ID,5);

	}

	/**
	 * Sets or unset the Alarm for the selected item
	 * 
	 * @param index
	 * @param set
	 * @param time
	 */
	private void checkAlarm(int index, boolean set, String time) {

		// The check mark, time label and arrow of a slot are always shown or hidden together; an
		// index outside 0–5 changes nothing.
		switch (index) {

		case 0:
			if (set) {
				this.checkOnDay.setVisibility(View.VISIBLE);

				this.textOnDay.setVisibility(View.VISIBLE);
				this.textOnDay.setText(time);

				this.arrowOnDay.setVisibility(View.VISIBLE);
			} else {
				this.checkOnDay.setVisibility(View.GONE);

				this.textOnDay.setVisibility(View.GONE);

				this.arrowOnDay.setVisibility(View.GONE);
			}

			break;
		case 1:
			if (set) {
				this.checkOneDay.setVisibility(View.VISIBLE);

				this.textOneDay.setVisibility(View.VISIBLE);
				this.textOneDay.setText(time);

				this.arrowOneDay.setVisibility(View.VISIBLE);
			} else {
				this.checkOneDay.setVisibility(View.GONE);

				this.textOneDay.setVisibility(View.GONE);

				this.arrowOneDay.setVisibility(View.GONE);
			}

			break;

		case 2:

			if (set) {
				this.checkTwoDay.setVisibility(View.VISIBLE);

				this.textTwoDay.setVisibility(View.VISIBLE);
				this.textTwoDay.setText(time);

				this.arrowTwoDay.setVisibility(View.VISIBLE);

			} else {
				this.checkTwoDay.setVisibility(View.GONE);

				this.textTwoDay.setVisibility(View.GONE);

				this.arrowTwoDay.setVisibility(View.GONE);
			}
			break;

		case 3:

			if (set) {
				this.checkThreeDay.setVisibility(View.VISIBLE);

				this.textThreeDay.setVisibility(View.VISIBLE);
				this.textThreeDay.setText(time);

				this.arrowThreeDay.setVisibility(View.VISIBLE);
			} else {
				this.checkThreeDay.setVisibility(View.GONE);

				this.textThreeDay.setVisibility(View.GONE);

				this.arrowThreeDay.setVisibility(View.GONE);
			}

			break;

		case 4:

			if (set) {
				this.checkFourDay.setVisibility(View.VISIBLE);

				this.textFourDay.setVisibility(View.VISIBLE);
				this.textFourDay.setText(time);

				this.arrowFourDay.setVisibility(View.VISIBLE);
			} else {
				this.checkFourDay.setVisibility(View.GONE);

				this.textFourDay.setVisibility(View.GONE);

				this.arrowFourDay.setVisibility(View.GONE);
			}

			break;

		case 5:

			if (set) {
				this.checkFiveDay.setVisibility(View.VISIBLE);

				this.textFiveDay.setVisibility(View.VISIBLE);
				this.textFiveDay.setText(time);

				this.arrowFiveDay.setVisibility(View.VISIBLE);
			} else {
				this.checkFiveDay.setVisibility(View.GONE);

				this.textFiveDay.setVisibility(View.GONE);

				this.arrowFiveDay.setVisibility(View.GONE);
			}

			break;
		}

	}

	/**
	 * Rebuilds one slot's alarm from its saved time and does nothing if the slot is off.
	 */
	private static void refreshAlarmItem(Context context,String alarmtype, int position) {

		TimeAlarm alarmInfo = getSavedAlarm(alarmtype, position);
		DisplayLogger.instance().debugLog(false, "ActivityAlert", "refreshAlarmItem alarmtype->" + alarmtype);
		DisplayLogger.instance().debugLog(false, "ActivityAlert", "refreshAlarmItem alarmInfo->" + alarmInfo);

		if (alarmInfo != null) {

			int hour = alarmInfo.getHour();
			int min = alarmInfo.getMin();

			// Turns the parsed 0–23 hour back into 12-hour form for setupAlarm, e.g. 0 to 12 (AM),
			// 15 to 3 (PM); 12 (PM) stays 12.
			if (hour == 0) {
				hour = 12;
			} else if (hour > 12) {
				hour = hour - 12;
			}

			// Recomputes the fire date from the current prediction, so a moved prediction moves
			// the alarm; the time string is saved again as well.
			setupAlarm(context,alarmtype, position, hour, min, alarmInfo.getAMPM());
		}

	}

	public static void refreshAlarms(Context context) {
		
		// With no predicted next period every slot of all three families is cancelled and cleared.
		Calendar lastUpdated = PeriodUtils.getNextPeriodCalendar();

		// In that case the saved times are erased too, so the slots show as off afterwards.
		if (lastUpdated == null) {
			ActivityAlert.destroyPeriodFertilityOvulationAlarms(context);
		} else {
			// Reschedules each saved slot; a new alarm with the same PendingIntent replaces the
			// old one in AlarmManager.
			for(int i = 0 ; i < 6 ; i++) {				
				refreshAlarmItem(context,PERIOD, i);									
				refreshAlarmItem(context,OVULATION, i);				
				refreshAlarmItem(context,FERTILITY, i);				
			}
		}

	}
	
	/**
	 * Cancels each period slot's alarm first, then reschedules it only if a time is saved, using
	 * the application-wide context so no activity is needed.
	 */
	public static void refreshPeriodAlarms() {
		for(int i = 0 ; i < 6 ; i++) {				
			removePendingAlarmFromManager(CommonUtils.getCommonContext(),ActivityAlert.PERIOD, i);
			refreshAlarmItem(CommonUtils.getCommonContext(),ActivityAlert.PERIOD, i);														
		}		
	}
	
	public static void refreshOvulationAlarms() {
		DisplayLogger.instance().debugLog(false, "ActivityAlert", "refreshOvulationAlarms");
		for(int i = 0 ; i < 6 ; i++) {				
			removePendingAlarmFromManager(CommonUtils.getCommonContext(),ActivityAlert.OVULATION, i);
			refreshAlarmItem(CommonUtils.getCommonContext(),ActivityAlert.OVULATION, i);														
		}		
	}
	
	public static void refreshFertilityAlarms() {
		for(int i = 0 ; i < 6 ; i++) {				
			removePendingAlarmFromManager(CommonUtils.getCommonContext(),ActivityAlert.FERTILITY, i);
			refreshAlarmItem(CommonUtils.getCommonContext(),ActivityAlert.FERTILITY, i);														
		}		
	}

}
