/*
 * Lets the user switch the intimacy reminder on or off and choose its time. onCreate loads the
 * saved flag and time string into fields. The switch button and the time picker change those
 * fields, and homeClick writes them back and has TTCNotificationManager refresh the alert before
 * leaving. The picker reports a chosen time by messaging MyHandler, which copies the picker's
 * values into the activity and redraws the label.
 */
package com.solberix.tracker.ttc.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.ttc.other.TTCNotificationManager;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TimePickerFragment;

import java.lang.ref.WeakReference;

public class ActivityTTCIntimacyNotifications extends SuperActivity
{
	/**
	 * pickedAMPM 0 is displayed as AM and any other value as PM; the hour is shown as stored,
	 * without conversion.
	 */
	private int pickedHour, pickedMinute, pickedAMPM;
	private TimePickerFragment timePicker;
	private boolean typeValue;
	private final MyHandler handler = new MyHandler(this);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_intimate_alert);
		
		this.typeValue = ApplicationPeriodTrackerLite.getTTCIntimacyNotification();
		Button switchButton = (Button)findViewById(R.id.button_intimacy_not_switch);
		switchButton.setSelected(typeValue);

		// Stored as "hour:minute:0:ampm"
		String timeString = ApplicationPeriodTrackerLite.getIntimacyNotificationTime();
		if ((timeString != null) && (timeString.length()>0)) {
			String[] timeArray = timeString.split(":");
			pickedHour = Integer.valueOf(timeArray[0]);
			pickedMinute = Integer.valueOf(timeArray[1]);
			// Index 2 is skipped, so "7:30:0:1" gives 7, 30 and PM; a string with fewer than four
			// parts throws here.
			pickedAMPM = Integer.valueOf(timeArray[3]);
		}
		else {
			// With no saved time the screen starts at 7:00 AM.
			pickedHour =  7;
			pickedMinute =  0;
			pickedAMPM = 0;
		}
		updateTimeText();
	}

	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_ttc_intimacy_not_titlebar);
		setBackgroundById(R.id.button_ttc_intimacy_not_home);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}
	
	public void onStart()
	{
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
	}

	public void onStop()
	{
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	public void homeClick(View v)
	{
		String timeString = "";
		// When switched off an empty string is saved, so the next onCreate falls back to 7:00 AM.
		if (typeValue)
			timeString = String.format("%d:%d:0:%d", pickedHour, pickedMinute, pickedAMPM);
			
		ApplicationPeriodTrackerLite.setIntimacyNotificationTime(timeString);
		ApplicationPeriodTrackerLite.setTTCIntimacyNotification(typeValue);
		// Runs after both setters so the refresh sees the new time and flag.
		TTCNotificationManager.refreshIntimacyAlert();
		onBackPressed();
	}
	
	public void onClickSwitch(View v)
	{
		boolean value = ((Button)v).isSelected();
		((Button)v).setSelected(!value);
		// The field mirrors the button's selected state but is only persisted by homeClick;
		// pressing back discards it.
		typeValue = !value;
		
		DisplayLogger.instance().debugLog(true, "ActivityTTCIntimacy", "onClickSwitch typeValue->"+typeValue);
	}
	
	public void onClickAlertTimePicker(View v)
	{
		// The picker is built once and reused, and setTime runs on every open so it starts from
		// the current values.
		if (timePicker==null) {
			timePicker = new TimePickerFragment();
			timePicker.setParameters(this, handler);
		}
		timePicker.setTime(pickedHour, pickedMinute, pickedAMPM);
		timePicker.show(getSupportFragmentManager(), "datePicker");
	}
	
	private void updateTimeText()
	{
		TextView timeTextView = (TextView)findViewById(R.id.text_alert_time_value);

		// Minutes are zero-padded, so hour 7, minute 5, AM/PM 1 shows "7:05 PM".
		String timeText = String.format("%d:%02d %s", pickedHour, pickedMinute, (pickedAMPM==0)?"AM":"PM");
		timeTextView.setText(timeText);
	}
	
	private static class MyHandler extends Handler
	{
		/**
		 * A weak reference keeps queued messages from holding the activity alive.
		 */
		private final WeakReference<ActivityTTCIntimacyNotifications> weakReference;
		public MyHandler(ActivityTTCIntimacyNotifications parent) {
			weakReference = new WeakReference<ActivityTTCIntimacyNotifications>(parent);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ActivityTTCIntimacyNotifications parentActivity = weakReference.get();
			Log.d("handleMessage", "save");
	        // Only a message whose obj text contains "save_time" updates the time.
	        if ((msg != null) && msg.obj.toString().contains("save_time"))
			{
	        	if (parentActivity.timePicker != null) {
	        		Log.d("onClick","timePicker not null");
	        		parentActivity.pickedHour = parentActivity.timePicker.getHour();
	        		parentActivity.pickedMinute = parentActivity.timePicker.getMinute();
	        		parentActivity.pickedAMPM = parentActivity.timePicker.getAMPM();
	        	}
	        	parentActivity.updateTimeText();
			}
		}
	}
	
}
