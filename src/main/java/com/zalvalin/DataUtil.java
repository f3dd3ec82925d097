/*
 * Holds helpers that gather chart data. getDaysInPeriod returns, for each period start from the
 * database in ascending order, its date and its length in days. A period with no usable end gets
 * the default length. saveAllNotesInMap keeps the notes that matter for a chart type and keys them
 * by date string.
 */
package com.zalvalin;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class DataUtil {

	/**
	 * A start date as a yyyymmdd integer plus a length in days.
	 */
	public static class Days {
		private int startDate, duration;
		public Days(int startDate, int duration) {
			this.startDate = startDate;
			this.duration = duration;
		}

		public int getStartDate() {
			return startDate;
		}

		public int getDuration() {
			return duration;
		}
	}

	public static class SimpleSymptom {
		private String name;
		private int amount;
		public SimpleSymptom(String name, int amount) {
			this.name = name;
			this.amount = amount;
		}
		public String getName() {
			return name;
		}

		public int getAmount() {
			return amount;
		}
	}

	public static ArrayList<Days> getDaysInPeriod(){
		ArrayList<Periods> startPeriods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsAsc();
		ArrayList<Days> values = new ArrayList<DataUtil.Days>();

		// Used for any period whose end cannot be found or parsed.
		int defaultPeriodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
		for (int i  = 0; i < startPeriods.size(); i++) {
			boolean haveEnd = false;
			Periods startPeriod = startPeriods.get(i);
			Periods endPeriod = PeriodUtils.getPeriodEndForPeriodStart(startPeriod.getYyyymmdd());
			if (endPeriod != null) {
				Calendar endALarmCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(endPeriod.getYyyymmdd());
				if (endALarmCalendar != null) {
					Calendar startPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(startPeriod.getYyyymmdd());
					// One is added to the day difference, so the start day itself counts.
					values.add(new Days(startPeriod.getYyyymmdd(), CalendarViewUtils.getDifferenceInDays(endALarmCalendar, startPeriodCalendar)+1));
					haveEnd = true;
				}
			}
			if (!haveEnd) {
				values.add(new Days(startPeriod.getYyyymmdd(), defaultPeriodLength));
			}
		}
		return values;
	}

	public static Map<String, Ptnotes2> saveAllNotesInMap(ArrayList<Ptnotes2> allNotes, String chartsType) {
		// TreeMap sorts keys as strings. Equal-length yyyymmdd strings sort by date, and a later
		// note with the same date replaces an earlier one.
		Map<String, Ptnotes2> map = new TreeMap<String, Ptnotes2>();
		for (Ptnotes2 p : allNotes) {
			boolean shouldAdd = false;
			// && binds tighter than ||, so this is: symptom chart and (symptom text longer than
			// one character or intimate == 1). Chart types are tested as substrings in the order
			// symptom, weight, temperature.
			if(chartsType.contains("symptom")
					&& ((p.getSymptoms()!=null)
					&&p.getSymptoms().length()>1 ||
					p.getIntimate() == 1)) {
				shouldAdd = true;
			}else if (chartsType.contains("weight")
					&& (((int) p.getWeight()) > 0	 
					||p.getIntimate() == 1)){
				shouldAdd = true;
			}else if (chartsType.contains("temperature")
					&& (((int) p.getTemp()) > 0
					|| p.getIntimate() == 1)) {
				shouldAdd = true;
			}
			if (shouldAdd) {
				map.put(""+p.getYyyymmdd(), p);
			}
		}		
	return map;
	}
}
