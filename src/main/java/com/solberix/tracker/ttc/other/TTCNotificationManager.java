package com.solberix.tracker.ttc.other;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solberix.tracker.AlarmReceiver;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class TTCNotificationManager {

	/**
	 * 
	 * @return - true if atleast one notification is enabled
	 */
	public static boolean hasEnabledNotification()
	{		
		// The pregnancy and fertility-medicine alerts are stored apart from the per-method TTC
		// alerts, so they are checked first.
		if(ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("pregnancy_notification_status")
				|| ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("fert_meds_notification_status"))
			return true;
		else
		{
			//check each ttc method
			ArrayList<Map<String,String>> mapInfo = TTCManager.getAlertStringsForEnabledTTC(); 
			for(int index=0; mapInfo!=null && index<mapInfo.size(); index++) {
				Map<String,String> map = mapInfo.get(index);	//ttc_alert and ttc_method names
				String ttcMethodKey = map.get("ttc_alert");	
				//get status
				boolean status = ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(ttcMethodKey);
				if(status)
					return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * for all enabled alerts, it will refresh
	 */
	public static void refreshAllEnabledTTCAlarms()
	{
		DisplayLogger.instance().debugLog(true, "TTCManager", "refreshAllEnabledTTCAlarms->");
		// Every enabled TTC method is rebuilt here, not only those that end at ovulation.
		refreshTTCMethodEnabledAlert(false);
		//an enabled pregnancy alert is removed and disabled
		if(ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("pregnancy_notification_status")) {
			removePregnancyTestAlert();
			ApplicationPeriodTrackerLite.setNonTTCMethodNotificationStatus("pregnancy_notification_status",false);
			ApplicationPeriodTrackerLite.setTTCPregnancyNotificationSettingsInfo("");//clear the notification settings info
		}
		
		if(ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("fert_meds_notification_status")) {
			refreshFertilityTestAlert();			
		}
		
	}
	
	/**
	 * refreshes the alerts that depend on ovulation being confirmed
	 */
	public static void refreshTTCOvulationRelatedAlerts()
	{
		DisplayLogger.instance().debugLog(true, "TTCManager", "refreshTTCOvulationRelatedAlerts->");
		refreshTTCMethodEnabledAlert(true);
		
		if(ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("pregnancy_notification_status")) {
			//refresh pregnancy test reminder - no change in this method				
		}
		// This runs whether or not the pregnancy status is on; refreshPregnancyTestAlert schedules
		// the alert again only while the status is on.
		refreshPregnancyTestAlert();
		
		if(isFertilityAlertUntilOvulationConfirmed()) {
			refreshFertilityTestAlert();
		}		
		
	}
	
	/**
	 * 
	 * @return false if it is either artifical insemination, in vitro fertilization or IUI,
	 * else true if the ttc method alert ends when ovulation is confirmed
	 */
	public static boolean isTTCMethodOvulationConfirmed(String alarmName)
	{
		boolean refresh = false;
		DisplayLogger.instance().debugLog(true, "TTCManager", "isTTCMethodOvulationConfirmed->"+alarmName);
		// Insemination and in vitro methods use a single fixed date, so they never count as ending
		// at ovulation.
		if(!alarmName.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_artificial_insemination)) 
				&& !alarmName.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_intrauterine_insemination))
				&& !alarmName.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_in_vitro_fertilization))){
			String notInfo = ApplicationPeriodTrackerLite.getTTCMethodNotificationSettingsInfo(alarmName+"_info");
			if(notInfo.length() > 0)
			{
				TTCNotificationInfo mNotInfo = new TTCNotificationInfo(notInfo);
				//until Ovulation is confirmed
				if(mNotInfo != null) {
					if(mNotInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX) {
						DisplayLogger.instance().debugLog(false, "TTCManager", "isTTCMethodOvulationConfirmed true for->"+alarmName);
						refresh=true;
					}
				}
			}		
		}
		
		if(!refresh)
			DisplayLogger.instance().debugLog(false, "TTCManager", "isTTCMethodOvulationConfirmed false for->"+alarmName);
		return refresh;		
	}
	
	/**
	 * for a given method it will check if that alert needs to be enabled and fire
	 * keep in mind the ovulation confirmed 
	 */
	public static void refreshTTCMethodEnabledAlert(boolean afterOvulationConfirmed)
	{
		//get the ttc method alert in enabled state 
		//if afterOvulationConfirmed is true, only the alerts ending when ovulation is confirmed are refreshed
		boolean refresh = false;
		ArrayList<Map<String,String>> mapInfo = TTCManager.getAlertStringsForEnabledTTC(); 
		// No null check on mapInfo here, unlike hasEnabledNotification.
		for(int index=0; index<mapInfo.size(); index++) {
			Map<String,String> map = mapInfo.get(index);
			String ttcMethodKey = map.get("ttc_alert");
			String ttcMethodName = map.get("ttc_method");		
			
			//get status
			boolean status = ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(ttcMethodKey);
			if(status) {
				refresh=true;
				//if this method is confirmed with ovulation and still to be refreshed
				if(afterOvulationConfirmed) {
					// With afterOvulationConfirmed set, only enabled methods that end at ovulation
					// are rebuilt; the others keep their existing alarms.
					refresh = isTTCMethodOvulationConfirmed(ttcMethodKey);		
				}				
				DisplayLogger.instance().debugLog(false, "TTCManager", "refreshTTCMethodEnabledAlert refresh->"+refresh);
				
				if(refresh)
					refreshTTCMethodAlert(ttcMethodKey, ttcMethodName);
			}
		}
	}
	
	
	/**
	 * given key, remove the notification, and schedule new one
	 */
	public static void refreshTTCMethodAlert(String alertName, String methodName)
	{
		//remove old notification
		removeTTCMethodNotification(alertName, methodName);
		
		//generate notification only if the methods's notification status is true
		if(ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(alertName))
			generateTTCMethodNotification(alertName, methodName);		
	}
	
	
	/**
	 * on creating or refreshing a condition method, generate notification
	 */
	public static void generateTTCMethodNotification(String alarmName, String ttcMethodName)
	{
		String notInfo = ApplicationPeriodTrackerLite.getTTCMethodNotificationSettingsInfo(alarmName+"_info");
		if(notInfo.length() > 0)
		{
			TTCNotificationInfo mNotInfo = new TTCNotificationInfo(notInfo);
			String notId = "";		
		
			AlarmManager am = (AlarmManager) TTCManager.getCommonContext().getSystemService(Context.ALARM_SERVICE);

			//following ttc methods use only the selected date and trigger a one-time alert
			if(alarmName.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_artificial_insemination)) 
					|| alarmName.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_intrauterine_insemination))
					|| alarmName.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_in_vitro_fertilization))) {
				// one shot alert 
				Calendar calendarDate = CalendarViewUtils.getCalendarFromYyyymmdd(Integer.valueOf(mNotInfo.getDate()));

				// Calendar.HOUR is the 12-hour field, so it is paired with AM_PM below; the stored
				// hour is expected in the range 0 to 11 with a separate AM/PM value.
				calendarDate.set(Calendar.HOUR, mNotInfo.getHour());
				calendarDate.set(Calendar.MINUTE, mNotInfo.getMinute());
				calendarDate.set(Calendar.SECOND, 0);
				calendarDate.set(Calendar.MILLISECOND, 0);
				calendarDate.set(Calendar.AM_PM, mNotInfo.getAmpm());
				
				long timeInMillis = calendarDate.getTimeInMillis();
				
				Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);												
				intent.putExtra("title", TTCManager.getTTCMethodAlertText(ttcMethodName));
				intent.putExtra("text", TTCManager.getTTCMethodAlertDescription(ttcMethodName));
				intent.putExtra("not_id", TTCManager.getTTCMethodAlertID(ttcMethodName));

				// The request code is the alarm's yyyymmdd plus the method's alert ID, and
				// removeTTCMethodNotification rebuilds that same sum from the saved fire date to
				// cancel the alarm. An eight-digit yyyymmdd stays below 100000000, so the sum
				// stays within int range as long as the alert ID leaves that much room below
				// 2147483647.
				PendingIntent pd = PendingIntent.getBroadcast(TTCManager.getCommonContext(), CalendarViewUtils.getYyyymmddFromCalendar(calendarDate) + TTCManager.getTTCMethodAlertID(ttcMethodName), intent, 0);
				if(pd != null && timeInMillis > 0)
				{ 
					// One-shot alarm: these methods fire once on the chosen date and never repeat.
					am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pd);
				}
				// The date is recorded even when no alarm was set, so a later removal still
				// rebuilds this request code.
				notId = notId+CalendarViewUtils.getYyyymmddFromCalendar(calendarDate)+",";				
			}
			else {
				Calendar today = Calendar.getInstance();//current date
				Calendar calendarDate;
				Periods lastPeriodFirstDay = Periods.getLastPeriodStart();
				if(lastPeriodFirstDay != null) {
					Calendar lastPeriodCalendarDate = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriodFirstDay.getYyyymmdd());
					// The start index counts days from the first day of the last period. For
					// example, an index of 3 starts the alerts on the fourth day of the cycle.
					lastPeriodCalendarDate.add(Calendar.DATE, (mNotInfo.getSelectedStartIndex()));
					int ovulationYyyymmdd = TTCManager.getComputedOvulationDate(lastPeriodFirstDay.getYyyymmdd(), ttcMethodName);

									
					// This branch has no fixed end: either the alert runs to the end of the cycle,
					// or it runs until ovulation and no ovulation date is known yet. In that case
					// one daily repeating alarm stands in for the whole range.
					if((mNotInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX) || 
							(mNotInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX && ovulationYyyymmdd==0)){

						// The clone keeps lastPeriodCalendarDate unchanged while the time fields
						// are overwritten.
						calendarDate = (Calendar)lastPeriodCalendarDate.clone();
						calendarDate.set(Calendar.HOUR, mNotInfo.getHour()); 
						calendarDate.set(Calendar.MINUTE, mNotInfo.getMinute());
						calendarDate.set(Calendar.SECOND, 0);
						calendarDate.set(Calendar.MILLISECOND, 0);
						calendarDate.set(Calendar.AM_PM, mNotInfo.getAmpm());
						
						// set up to fire the notification at a given time
						long alarmTime = calendarDate.getTimeInMillis();

						Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);												
						intent.putExtra("title", TTCManager.getTTCMethodAlertText(ttcMethodName));
						intent.putExtra("text", TTCManager.getTTCMethodAlertDescription(ttcMethodName));
						intent.putExtra("not_id", TTCManager.getTTCMethodAlertID(ttcMethodName));

						// Only the start date is saved for the repeating alarm, so cancelling that
						// one request code stops every later repeat.
						PendingIntent pd = PendingIntent.getBroadcast(TTCManager.getCommonContext(), CalendarViewUtils.getYyyymmddFromCalendar(calendarDate) + TTCManager.getTTCMethodAlertID(ttcMethodName), intent, 0);
						
						if(pd != null && alarmTime > 0) {
							am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, pd);
							DisplayLogger.instance().debugLog(false, "TTCManager", "Alarm set for alarmTime "+alarmTime);
						}
						notId = notId+CalendarViewUtils.getYyyymmddFromCalendar(calendarDate)+",";
						DisplayLogger.instance().debugLog(true, "TTCManager", "generateTTCMethodNotification"+ttcMethodName);							
						DisplayLogger.instance().debugLog(true, "TTCManager", "generateTTCMethodNotification repeating");							
					}
					else {						
						
						//end at the computed ovulation date if there is one, else at the selected end index
						Calendar endDate = null;
						// A known ovulation date takes precedence over the selected end index as
						// the last day to alert.
						if(ovulationYyyymmdd != 0) {
							endDate = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationYyyymmdd);
						}else{
							//get the exact endDate selected
							endDate = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriodFirstDay.getYyyymmdd());
							endDate.add(Calendar.DATE, (mNotInfo.getSelectedEndIndex()));
						}
						
						DisplayLogger.instance().debugLog(true, "TTCManager", "generateTTCMethodNotification:"+ttcMethodName+"endDate->"+CalendarViewUtils.getYyyymmddFromCalendar(endDate));
						
						// The loop compares yyyymmdd integers, so it ignores time of day and
						// includes the end date. Each day gets its own one-shot alarm with a
						// distinct request code, because the date is part of the code. If the
						// start is after the end, nothing is scheduled and an empty fire date is
						// saved.
						while(CalendarViewUtils.getYyyymmddFromCalendar(lastPeriodCalendarDate) <= CalendarViewUtils.getYyyymmddFromCalendar(endDate))
						{
							calendarDate = (Calendar)lastPeriodCalendarDate.clone();
							calendarDate.set(Calendar.HOUR, mNotInfo.getHour());
							calendarDate.set(Calendar.MINUTE, mNotInfo.getMinute());
							calendarDate.set(Calendar.SECOND, 0);
							calendarDate.set(Calendar.MILLISECOND, 0);
							calendarDate.set(Calendar.AM_PM, mNotInfo.getAmpm());
							
							//set up to notify after the selected date - hence have to check if today is already greater than the time
							//it maybe possible that the date is within the range, but time has passed for that date
							if(calendarDate.after(today)) {
								// set up to fire the notification at a given time
								long alarmTime = calendarDate.getTimeInMillis();
								// Only alarms still in the future are scheduled and recorded. A
								// day within the range whose time has already passed is skipped
								// and is not saved for cancellation.
								DisplayLogger.instance().debugLog(true, "**** alarm", ttcMethodName+"->"+CalendarViewUtils.getDateTimeString(calendarDate, true));
			
								Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);												
								intent.putExtra("title", TTCManager.getTTCMethodAlertText(ttcMethodName));
								intent.putExtra("text", TTCManager.getTTCMethodAlertDescription(ttcMethodName));
								intent.putExtra("not_id", TTCManager.getTTCMethodAlertID(ttcMethodName));
			
								PendingIntent pd = PendingIntent.getBroadcast(TTCManager.getCommonContext(), CalendarViewUtils.getYyyymmddFromCalendar(calendarDate) + TTCManager.getTTCMethodAlertID(ttcMethodName), intent, 0);
	
								if(pd != null && alarmTime > 0) {
									am.set(AlarmManager.RTC_WAKEUP, alarmTime, pd);
									DisplayLogger.instance().debugLog(false, "LOG", "Alarm set for alarmTime "+alarmTime);							
								}
								notId = notId+CalendarViewUtils.getYyyymmddFromCalendar(calendarDate)+",";						
							}
							else
								DisplayLogger.instance().debugLog(true, "TTCManager", "generateTTCMethodNotification"+ttcMethodName+"date is before today");							
							
							// This advances the loop. The times set on calendarDate do not affect
							// it, because they go onto a clone.
							lastPeriodCalendarDate.add(Calendar.DATE, 1);
						}
					}				
				}
			}
			// Drop the trailing comma so the saved value is a plain comma-separated list of
			// yyyymmdd values that split(",") can read back.
			if(notId.length() > 0)
				notId = notId.substring(0, notId.length()-1);
			DisplayLogger.instance().debugLog(false, "TTCManager", "generateTTCMethodNotification->"+ttcMethodName+"->"+notId);
			// This overwrites the previous list, so the caller must cancel the old alarms first
			// (as refreshTTCMethodAlert does), or their request codes are lost.
			ApplicationPeriodTrackerLite.setTTCMethodNotificationFireDate(alarmName+"_firedate", notId);//save this date
		}		
	}
	
	
	
	/**
	 * remove any existing notifications for a particular method
	 * @param alertName - key, used for getting the stored notId
	 */

	public static void removeTTCMethodNotification(String alertName, String ttcMethodName)
	{
		// The stored value is the comma-separated yyyymmdd list written by
		// generateTTCMethodNotification. Every entry must parse as an integer, or Integer.valueOf
		// throws.
		String notId = ApplicationPeriodTrackerLite.getTTCMethodNotificationFireDate(alertName+"_firedate");
		if(notId.length() > 0)
		{
			String notIdArray[] = notId.split(",");
			for(int i=0; i<notIdArray.length; i++)
			{					
				int requestCode = Integer.valueOf(notIdArray[i])+TTCManager.getTTCMethodAlertID(ttcMethodName);					
				DisplayLogger.instance().debugLog(false, "TTCManager", "removeTTCMethodNotification:"+ttcMethodName+"->"+requestCode);
				Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();

				// PendingIntent matching ignores extras. It is the target component together with
				// the request code that finds the alarm to cancel, so the extras here need not
				// match the ones used when scheduling.
				Intent intent = new Intent(context, AlarmReceiver.class);
				intent.putExtra("title", TTCManager.getTTCMethodAlertText(ttcMethodName));
				intent.putExtra("text", TTCManager.getTTCMethodAlertText(ttcMethodName));
				intent.putExtra("not_id",TTCManager.getTTCMethodAlertID(ttcMethodName));				

				PendingIntent pd = PendingIntent.getBroadcast(context, requestCode, intent, 0);
				if(pd != null)
				{
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					am.cancel(pd);																	
				}
			}
		}
		
		// The list is cleared even when it was already empty, so a repeated removal cancels
		// nothing twice.
		ApplicationPeriodTrackerLite.setTTCMethodNotificationFireDate(alertName+"_firedate", "");		
	}
			
	
	
					
	/**
	 * remove the old pregnancy test alert and generate a new one
	 */
	public static void refreshPregnancyTestAlert()
	{
		removePregnancyTestAlert();
		
		if(ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("pregnancy_notification_status")) {
			generatePregnancyTestAlert();
		}
	}
	
	/**
	 * schedule the pregnancy test alert after the ovulation date of the last period
	 */
	public static void generatePregnancyTestAlert()
	{
		Periods lastPeriod = Periods.getLastPeriodStart();
		if(lastPeriod != null)
		{
			String notInfo = ApplicationPeriodTrackerLite.getTTCPregnancyNotificationSettingsInfo();
			if(notInfo.length() > 0)
			{
				TTCNotificationInfo mNotInfo = new TTCNotificationInfo(notInfo);
				//computes ovulation date
				int ovulationYyyymmdd = PeriodUtils.getOvulationYyyymmddForPeriod(lastPeriod.getYyyymmdd(), true);
				Calendar ovulationCalendarDate = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationYyyymmdd);
				// The extra 1 makes index 0 mean the day after ovulation.
				ovulationCalendarDate.add(Calendar.DATE, mNotInfo.getSelectedStartIndex()+1);//selected index counts from the day after ovulation
				ovulationCalendarDate.set(Calendar.HOUR, mNotInfo.getHour());
				ovulationCalendarDate.set(Calendar.MINUTE, mNotInfo.getMinute());
				ovulationCalendarDate.set(Calendar.SECOND, 0);
				ovulationCalendarDate.set(Calendar.MILLISECOND, 0);
				ovulationCalendarDate.set(Calendar.AM_PM, mNotInfo.getAmpm());
				
				// set up to fire the notification at a given time
				DisplayLogger.instance().debugLog(false, "generateTTCPregnancyNotification", "ovulationCalendarDate->"+CalendarViewUtils.getYyyymmddFromCalendar(ovulationCalendarDate));
				AlarmManager am = (AlarmManager) TTCManager.getCommonContext().getSystemService(Context.ALARM_SERVICE);
				
				long alarmTime = ovulationCalendarDate.getTimeInMillis();

				Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);												
				intent.putExtra("title", TTCManager.getCommonContext().getString(R.string.pregnancy_alert_text));
				intent.putExtra("text", TTCManager.getCommonContext().getString(R.string.ttc_preg_alert_message));
				intent.putExtra("not_id", TTCManager.TTC_PREGNANCY_ALARM_ID);								
				
				// The base 1100000000 keeps pregnancy request codes apart from the fertility codes
				// that use base 1200000000. For example, a yyyymmdd of 20000101 gives 1120000101.
				PendingIntent pd = PendingIntent.getBroadcast(TTCManager.getCommonContext(), CalendarViewUtils.getYyyymmddFromCalendar(ovulationCalendarDate)  + TTCManager.TTC_PREGNANCY_ALARM_ID, intent, 0);
				
				if(pd != null && alarmTime > 0)
				{ 
					// This is an inexact daily repeat, so the exact firing time may drift. Only
					// this one start date is saved, which is enough to cancel the whole repeat.
					am.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, pd); 
					DisplayLogger.instance().debugLog(false, "LOG", "Alarm set for alarmTime "+alarmTime);						
				}

				String notId = CalendarViewUtils.getYyyymmddFromCalendar(ovulationCalendarDate)+"";
				DisplayLogger.instance().debugLog(false, "LOG", "notInfo-> "+notId);							
				ApplicationPeriodTrackerLite.setTTCPregnancyNotificationFireDate(notId);
			}			
		}					
	}
			
	
	
			
	/**
	 * cancel the scheduled pregnancy test alert
	 */
	public static void removePregnancyTestAlert() {

		//remove old notification
		String notId = ApplicationPeriodTrackerLite.getTTCPregnancyNotificationFireDate();
		if(notId.length() > 0) {
			// The request code must be rebuilt with the same base used in
			// generatePregnancyTestAlert, or cancel will not find the alarm.
			int requestCode =  Integer.valueOf(notId)+TTCManager.TTC_PREGNANCY_ALARM_ID;					
			Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();

			Intent intent = new Intent(context, AlarmReceiver.class);										
			intent.putExtra("title", TTCManager.getCommonContext().getString(R.string.pregnancy_alert_text));
			intent.putExtra("text", TTCManager.getCommonContext().getString(R.string.ttc_preg_alert_message));
			intent.putExtra("not_id", TTCManager.TTC_PREGNANCY_ALARM_ID);		

			PendingIntent pd = PendingIntent.getBroadcast(context, requestCode, intent, 0);
			if(pd != null)
			{
				DisplayLogger.instance().debugLog(false, "TTCManager", "removePregnancyTestAlert alarmID: "+requestCode);										
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(pd);										
			}
		}
		ApplicationPeriodTrackerLite.setTTCPregnancyNotificationFireDate("");
	}
	


	
	
	/**
	 * 
	 * @return true if the fertility medicine alert is enabled and lasts until Ovulation is confirmed
	 */
	public static boolean isFertilityAlertUntilOvulationConfirmed()
	{
		boolean status = false;		
		if(ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("fert_meds_notification_status")) {
			
			String notInfo = ApplicationPeriodTrackerLite.getTTCFertilityMedsNotificationSettingsInfo();
			if(notInfo.length() > 0)
			{
				TTCNotificationInfo mNotInfo = new TTCNotificationInfo(notInfo);
				//until Ovulation is confirmed
				if(mNotInfo != null) {
					if(mNotInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX) {
						DisplayLogger.instance().debugLog(false, "TTCManager", "isFertilityAlertUntilOvulationConfirmed true");
						status = true;
					}
				}
			}
		}
		
		if(!status)
			DisplayLogger.instance().debugLog(false, "TTCManager", "isFertilityAlertUntilOvulationConfirmed false");
			
			
		return status;
	}
	/**
	 * remove the old fertility medicine alerts and generate new ones if enabled
	 */	
	public static void refreshFertilityTestAlert() {
		removeTTCFertilityNotification();
		
		if(ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("fert_meds_notification_status")) 
			generateTTCFertilityMedicineNotification();
		
	}

	/**
	 * schedule the fertility medicine alerts starting from the last period
	 */
	public static void generateTTCFertilityMedicineNotification()
	{	
		Calendar today = Calendar.getInstance();
		Calendar calendarDate;
		Periods lastPeriod = Periods.getLastPeriodStart();
		if(lastPeriod != null)
		{
			String notInfo = ApplicationPeriodTrackerLite.getTTCFertilityMedsNotificationSettingsInfo();
			DisplayLogger.instance().debugLog(false, "generateTTCFertilityMedicineNotification", "alarmInfo->"+notInfo);
			
			if(notInfo.length()>0) {
				
				TTCNotificationInfo mNotInfo = new TTCNotificationInfo(notInfo);
				// Here the end date comes from getOvMasterForDate, not from the per-method
				// computed ovulation date used for TTC methods. A value of 0 means no ovulation
				// date is known.
				int ovulationYyyymmdd = TTCManager.getOvMasterForDate(lastPeriod.getYyyymmdd());					
				
				Calendar startCalendarDate = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
				startCalendarDate.add(Calendar.DATE, mNotInfo.getSelectedStartIndex());
				DisplayLogger.instance().debugLog(false, "generateTTCFertilityMedicineNotification", "startDate->"+CalendarViewUtils.getYyyymmddFromCalendar(startCalendarDate));
								
				String notId = "";		
				AlarmManager am = (AlarmManager) TTCManager.getCommonContext().getSystemService(Context.ALARM_SERVICE);
				
				// This is the same open-ended rule as for TTC methods: one daily repeating alarm
				// from the start date.
				if (mNotInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX
						|| (mNotInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX && ovulationYyyymmdd==0)) { 
					
					calendarDate = (Calendar)startCalendarDate.clone();
					calendarDate.set(Calendar.HOUR, mNotInfo.getHour()); 
					calendarDate.set(Calendar.MINUTE, mNotInfo.getMinute());
					calendarDate.set(Calendar.SECOND, 0);
					calendarDate.set(Calendar.MILLISECOND, 0);
					calendarDate.set(Calendar.AM_PM, mNotInfo.getAmpm());				
					
					long repeatingFactor = AlarmManager.INTERVAL_DAY;
					// set up to fire the notification at a given time
					long alarmTime = calendarDate.getTimeInMillis();
					
					DisplayLogger.instance().debugLog(false, "no end date", "fireDate after adding hour day minute-->\n "+CalendarViewUtils.getYyyymmddFromCalendar(calendarDate));
					
					Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);												
					intent.putExtra("title", TTCManager.getCommonContext().getString(R.string.fertility_alert_text));
					intent.putExtra("text", TTCManager.getCommonContext().getString(R.string.ttc_fert_alert_message));
					intent.putExtra("not_id", TTCManager.TTC_FERTILITY_ALARM_ID);
					
					
					PendingIntent pd = PendingIntent.getBroadcast(TTCManager.getCommonContext(), CalendarViewUtils.getYyyymmddFromCalendar(calendarDate) + TTCManager.TTC_FERTILITY_ALARM_ID, intent, 0);
					if(pd != null && alarmTime > 0)
					{ 
						am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, repeatingFactor, pd);					
						DisplayLogger.instance().debugLog(false, "LOG", "Alarm set for alarmTime "+alarmTime);															
					}
					notId = notId+CalendarViewUtils.getYyyymmddFromCalendar(calendarDate)+",";
					DisplayLogger.instance().debugLog(false, "LOG", "notInfo-> "+notId);												
				}
				else {					
									
					Calendar endCalendarDate = null;
					if(ovulationYyyymmdd > 0) {
						endCalendarDate = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationYyyymmdd);
					}else{
						//get the exact endDate selected
						endCalendarDate = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
						endCalendarDate.add(Calendar.DATE, (mNotInfo.getSelectedEndIndex()));
					}						
					DisplayLogger.instance().debugLog(false, "generateTTCFertilityMedicineNotification", "endDate->"+CalendarViewUtils.getYyyymmddFromCalendar(endCalendarDate));
										
					// Inclusive day-by-day loop on yyyymmdd integers; only future times are
					// scheduled and recorded.
					while(CalendarViewUtils.getYyyymmddFromCalendar(startCalendarDate) <= CalendarViewUtils.getYyyymmddFromCalendar(endCalendarDate)) {
					
						calendarDate = (Calendar)startCalendarDate.clone();
						calendarDate.set(Calendar.HOUR, mNotInfo.getHour());
						calendarDate.set(Calendar.MINUTE, mNotInfo.getMinute());
						calendarDate.set(Calendar.SECOND, 0);
						calendarDate.set(Calendar.MILLISECOND, 0);
						calendarDate.set(Calendar.AM_PM, mNotInfo.getAmpm());
						
						//set up to notify after the selected date - hence have to check if today is already greater than the time
						//it maybe possible that the date is within the range, but time has passed for that date

						if(calendarDate.after(today)) { // add only future alerts
							// set up to fire the notification at a given time
							long alarmTime = calendarDate.getTimeInMillis();
							
							DisplayLogger.instance().debugLog(false, "TTCManager", "generateTTCFertilityMedicineNotification fireDate after adding hour day minute-->\n "+CalendarViewUtils.getYyyymmddFromCalendar(calendarDate));
		
							Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);												
							intent.putExtra("title", TTCManager.getCommonContext().getString(R.string.fertility_alert_text));
							intent.putExtra("text", TTCManager.getCommonContext().getString(R.string.ttc_fert_alert_message));
							intent.putExtra("not_id", TTCManager.TTC_FERTILITY_ALARM_ID);
		
							PendingIntent pd = PendingIntent.getBroadcast(TTCManager.getCommonContext(), CalendarViewUtils.getYyyymmddFromCalendar(calendarDate) + TTCManager.TTC_FERTILITY_ALARM_ID, intent, 0);
							if(pd != null && alarmTime > 0) {
								am.set(AlarmManager.RTC_WAKEUP, alarmTime, pd);
								
								DisplayLogger.instance().debugLog(false, "LOG", "Alarm set for alarmTime "+alarmTime);														
							}
							
							notId = notId+CalendarViewUtils.getYyyymmddFromCalendar(calendarDate)+",";
							DisplayLogger.instance().debugLog(false, "TTCManager", "generateTTCFertilityMedicineNotification notInfo-> "+notId);							
						}
						startCalendarDate.add(Calendar.DATE, 1);					
					}
				}
				
				if(notId.length() > 0)
					notId = notId.substring(0, notId.length()-1);
				
				DisplayLogger.instance().debugLog(false, "TTCManager", "generateTTCFertilityMedicineNotification notInfo-> "+notId);
				// This replaces the saved list; removeTTCFertilityNotification must run first, and
				// refreshFertilityTestAlert ensures that order.
				ApplicationPeriodTrackerLite.setTTCFertilityMedsNotificationFireDate(notId);//save this date
			}			
		}			
	}
	
	
	/**
	 * This cancels every fertility alarm listed in the saved fire dates, using the base 1200000000
	 * plus each yyyymmdd, then clears the list.
	 */
	public static void removeTTCFertilityNotification() {

		String notId = ApplicationPeriodTrackerLite.getTTCFertilityMedsNotificationFireDate();
		if(notId.length() > 0){			
			if(notId.length() > 0)
			{
				String notIdArray[] = notId.split(",");
				for(int i=0; i<notIdArray.length; i++)
				{					
					int requestCode = Integer.valueOf(notIdArray[i])+TTCManager.TTC_FERTILITY_ALARM_ID;	
					DisplayLogger.instance().debugLog(true, "TTCManager", "removeTTCFertilityNotification alarmID: "+requestCode);										
					Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
	
					Intent intent = new Intent(context, AlarmReceiver.class);												
					intent.putExtra("title", TTCManager.getCommonContext().getString(R.string.fertility_alert_text));
					intent.putExtra("text", TTCManager.getCommonContext().getString(R.string.ttc_fert_alert_message));
					intent.putExtra("not_id", TTCManager.TTC_FERTILITY_ALARM_ID);
	
					PendingIntent pd = PendingIntent.getBroadcast(context, requestCode, intent, 0);
					if(pd != null){							
						AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						am.cancel(pd);										
					}
				}
			}
		}
		ApplicationPeriodTrackerLite.setTTCFertilityMedsNotificationFireDate("");
	}	

	/**
	 * cancel the intimacy alert and, when it is switched on, schedule it again to fire every day at
	 * the saved time ("hour:minute:0:ampm")
	 */
	public static void refreshIntimacyAlert()
	{
		Context context = TTCManager.getCommonContext();

		// The base 1300000000 keeps the one intimacy alarm apart from the pregnancy and fertility
		// alarms; the same request code finds the old alarm to cancel.
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("title", context.getString(R.string.intimacy_text));
		intent.putExtra("text", context.getString(R.string.ttc_intimacy_alert_message));
		intent.putExtra("not_id", 1300000000);
		PendingIntent pd = PendingIntent.getBroadcast(context, 1300000000, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pd);

		String timeString = ApplicationPeriodTrackerLite.getIntimacyNotificationTime();
		if(ApplicationPeriodTrackerLite.getTTCIntimacyNotification() && timeString.length() > 0)
		{
			String[] timeArray = timeString.split(":");
			Calendar calendarDate = Calendar.getInstance();
			calendarDate.set(Calendar.HOUR, Integer.valueOf(timeArray[0]));
			calendarDate.set(Calendar.MINUTE, Integer.valueOf(timeArray[1]));
			calendarDate.set(Calendar.SECOND, 0);
			calendarDate.set(Calendar.MILLISECOND, 0);
			calendarDate.set(Calendar.AM_PM, Integer.valueOf(timeArray[3]));
			// a time already past today first fires tomorrow
			if(!calendarDate.after(Calendar.getInstance()))
				calendarDate.add(Calendar.DATE, 1);

			am.setRepeating(AlarmManager.RTC_WAKEUP, calendarDate.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pd);
			DisplayLogger.instance().debugLog(false, "TTCManager", "refreshIntimacyAlert alarmTime->"+calendarDate.getTimeInMillis());
		}
	}
}
