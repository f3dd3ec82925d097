/*
 * Holds one TTC notification setting: a yyyymmdd date, a time string of the form
 * hour:minute:0:ampm, and start and end alert indices. The date is kept in step with year, month
 * and day fields (month zero-based, as in Calendar), and the time string with 12-hour hour, minute
 * and AM/PM fields; each setter rebuilds the packed value from its parts. getSharedPrefString
 * writes "date,time,start,end" and the String constructor parses that form back.
 */
package com.solberix.tracker.ttc.other;

import com.solberix.tracker.utils.CalendarViewUtils;

import java.util.Calendar;
import java.util.Locale;

public class TTCNotificationInfo
{
	public static int UNTIL_OVULATION_INDEX = -1;
	public static int LAST_DAY_CYCLE_INDEX = -2;
	private int date;
	private int year;
	private int month;
	private int day;
	private String time;
	private int hour;
	private int minute;
	private int ampm; // 0 => AM; 1 => PM
	private int alertStartIndex;
	private int alertEndIndex;

	public TTCNotificationInfo()
	{
		date = 0;
		time = "";
		alertStartIndex = 0;
		alertEndIndex = 0;
		year = 0;
		month = 0;
		day = 0;
		hour = 0;
		minute = 0;
		ampm = 0;
	}

	/**
	 * An empty time string leaves hour, minute and ampm at 0.
	 */
	public TTCNotificationInfo(int _yyyymmdd,
	                           String _timeStr,
	                           int _alertStartIndex,
	                           int _alertEndIndex)
	{
		date = _yyyymmdd;
		time = _timeStr;
		alertStartIndex = _alertStartIndex;
		alertEndIndex = _alertEndIndex;
		breakDownDate();
		breakDownTime();
	}

	/**
	 * An empty string gives an all-zero record; a non-empty one needs four comma-separated fields,
	 * e.g. a time field "9:30:0:1" yields hour 9, minute 30, PM.
	 */
	public TTCNotificationInfo(String infoStr)
	{
		if (infoStr.length() > 0)
		{
			String[] infoArr = infoStr.split(",");
			// yyyymmdd,timeStr,alertStartIndex,alertEndIndex
			date = Integer.valueOf(infoArr[0]);
			breakDownDate();
			time = infoArr[1];
			breakDownTime();
			alertStartIndex = Integer.valueOf(infoArr[2]);
			alertEndIndex = Integer.valueOf(infoArr[3]);
		}
		else
		{
			date = 0;
			time = "";
			alertStartIndex = 0;
			alertEndIndex = 0;
			year = 0;
			month = 0;
			day = 0;
			hour = 0;
			minute = 0;
			ampm = 0;
		}
	}

	public int getDate()
	{
		return date;
	}

	public int getMonth()
	{
		return month;
	}

	public int getYear()
	{
		return year;
	}

	public int getDay()
	{
		return day;
	}

	public String getTime()
	{
		return time;
	}

	public int getHour()
	{
		return hour;
	}

	/**
	 * Converts to 24-hour form: PM adds 12 except at 12, AM turns 12 into 0, so 9 PM gives 21. The
	 * result is stored back into hour, so later getHour and formatTime calls see the converted
	 * value.
	 */
	public int getHourMilitary()
	{
		if (ampm == 1)
		{
			if (hour < 12)
			{
				hour = hour + 12;
			}
		}
		else if (hour == 12)
		{
			hour = 0;
		}
		return hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public int getAmpm()
	{
		return ampm;
	}

	public int getSelectedStartIndex()
	{
		return alertStartIndex;
	}

	public int getSelectedEndIndex()
	{
		return alertEndIndex;
	}

	/**
	 * ti must be non-null; time strings are compared ignoring case.
	 */
	public boolean hasDifference(TTCNotificationInfo ti)
	{
		return ((ti.getDate() != date) ||
				!(ti.getTime().equalsIgnoreCase(time)) ||
				(ti.getSelectedStartIndex() != alertStartIndex) ||
				(ti.getSelectedEndIndex() != alertEndIndex));
	}

	public void setDate(int _yyyymmdd)
	{
		date = _yyyymmdd;
		breakDownDate();
	}

	/**
	 * Accepts 24-hour input: setTime(15, 5, 0) stores hour 3, PM and time "3:5:0:1"; hour 0
	 * becomes 12 with the passed ampm kept.
	 */
	public void setTime(int _hour, int _min, int _ampm)
	{
		hour = _hour;
		minute = _min;
		ampm = _ampm;
		if (_hour >= 12)
		{
			ampm = 1; // PM
			if (_hour > 12)
			{
				hour = _hour - 12;
			}
		}
		else if (_hour == 0)
		{
			hour = 12;
		}
		formTime();
	}

	public void setYear(int _year)
	{
		year = _year;
		formDate();
	}

	public void setMonth(int _month)
	{
		month = _month;
		formDate();
	}

	public void setDay(int _day)
	{
		day = _day;
		formDate();
	}

	/**
	 * Unlike setTime, no 12-hour conversion or ampm change is made.
	 */
	public void setHour(int _hour)
	{
		hour = _hour;
		formTime();
	}

	public void setMinute(int _minute)
	{
		minute = _minute;
		formTime();
	}

	public void setSelectedStartIndex(int index)
	{
		alertStartIndex = index;
	}

	public void setSelectedEndIndex(int index)
	{
		alertEndIndex = index;
	}

	public String formatTime()
	{
		// Pads minutes to two digits, so minute 5 shows as "3:05 PM".
		return String.format(Locale.getDefault(), "%d:%02d %s", hour, minute, (ampm == 0 ? "AM" : "PM"));
	}

	public String formatDate()
	{
		return CalendarViewUtils.getDateString(date, true);
	}

	public String getSharedPrefString()
	{
		return String.format(Locale.getDefault(), "%s,%s,%d,%d", date, time, alertStartIndex, alertEndIndex);
	}

	// Sub Methods
	private void breakDownDate()
	{
		if (date != 0)
		{
			Calendar calInfo = CalendarViewUtils.getCalendarFromYyyymmdd(date);
			year = calInfo.get(Calendar.YEAR);
			month = calInfo.get(Calendar.MONTH);
			day = calInfo.get(Calendar.DAY_OF_MONTH);
		}
		else
		{
			year = 0;
			month = 0;
			day = 0;
		}
	}

	private void formDate()
	{
		// Starts from the current moment; only year, month and day come from the fields.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.YEAR, year);
		date = CalendarViewUtils.getYyyymmddFromCalendar(c);
	}

	private void breakDownTime()
	{
		// Field 2 is the fixed 0 written by formTime and is skipped; at least four fields are
		// needed.
		if (time != null && time.length() > 0)
		{
			// hour:minute:0:ampm
			String[] timeStrArr = time.split(":");
			hour = Integer.valueOf(timeStrArr[0]);
			minute = Integer.valueOf(timeStrArr[1]);
			ampm = Integer.valueOf(timeStrArr[3]);
		}
	}

	private void formTime()
	{
		time = String.format(Locale.getDefault(), "%d:%d:%d:%d", hour, minute, 0, ampm);
	}
}
