/*
 * Static helpers that set or copy a Calendar's date and time down to the second.
 */
package com.solberix.tracker.utils;

import java.util.Calendar;

public class CalendarUtils {

	/**
	 * Month is zero-based as in Calendar and the hour runs 0 to 23; the millisecond field is not
	 * set and keeps its old value.
	 */
	public static void updateCalendarValues(Calendar calendarToBeUpdated, int year, int month, int day, int hourMilitay, int minute, int second) {
		calendarToBeUpdated.set(year, month, day);
		calendarToBeUpdated.set(Calendar.HOUR_OF_DAY, hourMilitay);
		calendarToBeUpdated.set(Calendar.MINUTE, minute);
		calendarToBeUpdated.set(Calendar.SECOND, second);
	}
	
	/**
	 * Copies field values rather than the instant, reading in the source's zone and setting in the
	 * destination's; milliseconds are not copied.
	 */
	public static void copyCalendarValues(Calendar sourceCalendar, Calendar destinationCalendar) {
		destinationCalendar.set(sourceCalendar.get(Calendar.YEAR), sourceCalendar.get(Calendar.MONTH), sourceCalendar.get(Calendar.DAY_OF_MONTH));
		destinationCalendar.set(Calendar.HOUR_OF_DAY, sourceCalendar.get(Calendar.HOUR_OF_DAY));
		destinationCalendar.set(Calendar.MINUTE, sourceCalendar.get(Calendar.MINUTE));
		destinationCalendar.set(Calendar.SECOND, sourceCalendar.get(Calendar.SECOND));

	}
}
