/*
 * Runs the notification settings screen, where three fixed handlers open ActivityAlert for period,
 * fertility or ovulation alerts and a rebuilt list offers an add row plus one row per stored
 * custom alarm. Every onResume reloads the alarm strings from preferences into alarmsList and
 * redraws the list, so alarms saved in ActivityCustomAlert show up on return. Each row's tag holds
 * a 1-based position that loadAlarmSelected turns back into an index into alarmsList, so the list
 * and the drawn rows must come from the same refresh.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.NotificationsUtils;

import java.util.ArrayList;

public class ActivityNotifications extends SuperActivity {

	/**
	 * Raw alarm strings, each comma separated with the display name as its first field; the list
	 * is cleared and refilled on every resume.
	 */
	private ArrayList<String> alarmsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		alarmsList  = new ArrayList<String>();
	}

	public void backClick(View v) {
		onBackPressed();
	}
	
	@Override
	protected void applySkin() {

		// Refreshes skinName from the application before the title bar backgrounds are set.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		// titlebar
		setBackgroundById(R.id.layout_notification_titlebar);
		setBackgroundById(R.id.button_notification_back);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		applySkin();
		
		// Runs on every resume, not just on create, so changes made in ActivityCustomAlert are
		// picked up when the user comes back.
		refreshCustomAlarmListData();
	}
	
	private void iterateCustomAlerts() {
		
		// Tag 0 marks the add row; the alarm rows get tags 1 to n in list order.
		int position = 0;
		
		final LinearLayout layoutForInflateStatic = (LinearLayout) findViewById(R.id.layout_custom_alerts_for_inflating);
		final LayoutInflater inflaterStatic = getLayoutInflater();
		LinearLayout mainStatic = new LinearLayout(this);
		mainStatic.setOrientation(LinearLayout.VERTICAL);
		mainStatic.removeAllViews();
		// Clearing the container first keeps repeated resumes from stacking copies of the list.
		layoutForInflateStatic.removeAllViews();
		layoutForInflateStatic.addView(mainStatic);
		View rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null, true);
		rowViewStatic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addClick();
			}
		});
		rowViewStatic.setTag(Integer.valueOf(position));
		((TextView)rowViewStatic.findViewById(R.id.textview_generic_name)).setTypeface(Typeface.DEFAULT);
		((TextView)rowViewStatic.findViewById(R.id.textview_generic_name)).setText(R.string.add_custom_alert_text);
		mainStatic.addView(rowViewStatic);

		// The separator under the add row is only added when at least one alarm follows it.
		if (alarmsList!=null && alarmsList.size()>0) {
			View separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
			mainStatic.addView(separatorViewStatic);
			
			for (String alarmString : alarmsList) {
				position++;
				rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null, true);
				rowViewStatic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadAlarmSelected(v);
					}
				});
				rowViewStatic.setTag(Integer.valueOf(position));
				TextView label = ((TextView)rowViewStatic.findViewById(R.id.textview_generic_name));
				label.setTypeface(Typeface.DEFAULT);
				Log.d("ActivityNotifications", "getView->alarmString"+alarmString);
				
				// A null or empty string leaves the row with its layout's default text; otherwise
				// the text before the first comma is shown, so "A,B,C" displays "A".
				if(alarmString!=null && alarmString.length()>0) {
					Log.d("ActivityNotifications", "getView->alarmString--"+alarmString);
					String alarmName = alarmString.split(",")[0];
					label.setText(alarmName);
				}
				mainStatic.addView(rowViewStatic);

				separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
				mainStatic.addView(separatorViewStatic);
			}
			// Removes the separator added after the last alarm so the list does not end with a
			// line.
			mainStatic.removeView(separatorViewStatic); 
		}
		
	}

	private void loadAlarmSelected(View v) {
		// Tags are 1-based, so the third alarm row (tag 3) loads alarmsList index 2.
		int position = Integer.valueOf(v.getTag().toString());
		loadCustomAlert(position-1) ;
	}

	private void refreshCustomAlarmListData() {		
		alarmsList.clear();		
		ArrayList<String> customAlarms = NotificationsUtils.getCustomAlarmsFromPreferences();
		Log.d("ActivityNotifications", "refreshCustomAlarmListData->customAlarms-->"+customAlarms);
		if(customAlarms!=null) {
			alarmsList.addAll(customAlarms);
		}
		iterateCustomAlerts();
	}

	/**
	 * The three alert handlers differ only in the activity_name value and title string they pass
	 * to ActivityAlert.
	 */
	public void periodAlertClick(View v) {
		Intent intent = new Intent(this, ActivityAlert.class);
		intent.putExtra("activity_name", "Period");
		intent.putExtra("activity_title", getString(R.string.period_alert_title));
		startActivity(intent);
	}

	public void fertilityAlertClick(View v) {
		Intent intent = new Intent(this, ActivityAlert.class);
		intent.putExtra("activity_name", "Fertility");
		intent.putExtra("activity_title", getString(R.string.fertility_alert_title));
		startActivity(intent);
	}

	public void ovulationAlertClick(View v) {
		Intent intent = new Intent(this, ActivityAlert.class);
		intent.putExtra("activity_name", "Ovulation");
		intent.putExtra("activity_title", getString(R.string.ovulation_alert_title));
		startActivity(intent);
	}
	
	
	/**
	 * Opens ActivityCustomAlert without an alarm_information extra, unlike loadCustomAlert.
	 */
	private void addClick() {
		Intent i = new Intent(ActivityNotifications.this, ActivityCustomAlert.class);
		startActivity(i);
	}

	private void loadCustomAlert(int position) {
		// The index stays in range only while alarmsList still matches the drawn rows, which holds
		// because both are rebuilt together in refreshCustomAlarmListData.
		String alarmInfoString = alarmsList.get(position);
		Log.d("ActivityCustomAlert", "loadCustomAlert->alarmInfoString"+alarmInfoString);
		// The stored string is split into its fields and handed over as an ArrayList extra under
		// "alarm_information".
		ArrayList<String> alarmInfoInArray = NotificationsUtils.getArrayFromCommaSeparatedString(alarmInfoString);
		Log.d("ActivityCustomAlert", "loadCustomAlert->alarmInfoInArray"+alarmInfoInArray);
		Intent i = new Intent(this, ActivityCustomAlert.class);
		i.putExtra("alarm_information", alarmInfoInArray);
		startActivity(i);
	}

}
