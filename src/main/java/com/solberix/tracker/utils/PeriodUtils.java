package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Cycle arithmetic shared by the screens, the widget and the alarms. Dates are yyyymmdd ints as
 * stored in the periods table (type 0 start, 1 end, 3 pregnancy, 4 manual ovulation), and every
 * setting is read from db_info through ApplicationPeriodTrackerLite and DbInfo, so all callers
 * agree on the same numbers.
 */
public class PeriodUtils {

	/**
	 * Days from one period start to the other, whichever comes first. 20240101 and 20240129 give
	 * 28.
	 */
	public static int getCycleLength(int periodYyyymmdd, int otherPeriodYyyymmdd) {
		// Argument order does not matter: the difference is taken without sign.
		// getDifferenceInDaysWithoutAbs is used below where the direction counts.
		return CalendarViewUtils.getDifferenceInDays(CalendarViewUtils.getCalendarFromYyyymmdd(otherPeriodYyyymmdd),
				CalendarViewUtils.getCalendarFromYyyymmdd(periodYyyymmdd));
	}

	/**
	 * A cycle shorter than the "ignore less" setting or longer than the "ignore more" setting is
	 * left out of the average; "none" for the upper limit ignores no long cycle.
	 */
	public static boolean isCycleLengthOutsideValidRange(int cycleLength) {
		// This test comes first, so a short cycle is ignored even when the upper limit is set to
		// "none".
		if (cycleLength < DbInfo.getIgnoreLessCycleDays()) {
			return true;
		}

		// Any value other than 1 means the upper limit applies.
		return DbInfo.hasSetNoneIgnoreMaxCycleValue() != 1 && cycleLength > DbInfo.getIgnoreMoreCycleDays();
	}

	/**
	 * This is the same test as isCycleLengthOutsideValidRange, so both names give the same answer
	 * for the same length.
	 */
	public static boolean isCycleDaysIgnored(int cycleDays) {
		return isCycleLengthOutsideValidRange(cycleDays);
	}

	/**
	 * The cycle that begins with this start is ignored when it runs to the next start outside the
	 * valid range. The latest start has no finished cycle yet, so it is never ignored.
	 */
	public static boolean isCycleIgnored(int periodStartYyyymmdd) {
		// Null for the latest start, whose cycle is still running.
		Periods nextStart = Periods.getPeriodStartAfterPeriodStartDate(periodStartYyyymmdd);
		if (nextStart == null) {
			return false;
		}

		return isCycleLengthOutsideValidRange(getCycleLength(periodStartYyyymmdd, nextStart.getYyyymmdd()));
	}

	/**
	 * Length of a period counting both its first and last day: a start on the 3rd and an end on
	 * the 7th give 5.
	 */
	public static int getPeriodLength(int periodStartYyyymmdd, int periodEndYyyymmdd) {
		// This is also called with any day in place of the end, which gives that day's position in
		// the period. Start 20240103 and day 20240105 give 3.
		return getCycleLength(periodStartYyyymmdd, periodEndYyyymmdd) + 1;
	}

	/**
	 * Days between two period entries; for a start and the start after it this is the cycle
	 * length the report lists.
	 */
	public static int getPeriodLength(Periods period, Periods otherPeriod) {
		// Unlike the int overload there is no + 1, so the two getPeriodLength methods differ by
		// one for the same dates.
		return getCycleLength(period.getYyyymmdd(), otherPeriod.getYyyymmdd());
	}

	/**
	 * The recorded end (type 1) of the period that begins on this start: the first end on or after
	 * it and before the next start. Null when the user logged no end for it.
	 */
	public static Periods getPeriodEndForPeriodStart(int periodStartYyyymmdd) {
		Periods periodEnd = Periods.getEndPeriodForPeriodStartDate(periodStartYyyymmdd);
		if (periodEnd == null) {
			return null;
		}

		Periods nextStart = Periods.getPeriodStartAfterPeriodStartDate(periodStartYyyymmdd);
		// An end on or after the next start belongs to a later period, so it does not close this
		// one. An end on the next start's own day is also rejected.
		if (nextStart != null && periodEnd.getYyyymmdd() >= nextStart.getYyyymmdd()) {
			return null;
		}

		return periodEnd;
	}

	/**
	 * A day is a period day from a start through its recorded end, or through the default period
	 * length when no end was logged.
	 */
	public static boolean isDayPeriodDay(int yyyymmdd) {
		// The latest start on or before the day; a day before the first logged start is never a
		// period day.
		Periods periodStart = Periods.getImmediateCycleBeforeOrEqual(yyyymmdd);
		if (periodStart == null) {
			return false;
		}

		Periods periodEnd = getPeriodEndForPeriodStart(periodStart.getYyyymmdd());
		if (periodEnd != null) {
			// A recorded end wins over the default length, whether it is shorter or longer.
			return yyyymmdd <= periodEnd.getYyyymmdd();
		}

		// With start 20240103 and a default of 5, 20240107 gives 5 and is a period day, while
		// 20240108 gives 6 and is not.
		return getPeriodLength(periodStart.getYyyymmdd(), yyyymmdd) <= ApplicationPeriodTrackerLite.getDefaultPeriodLength();
	}

	public static boolean isTodayPeriodDay() {
		return isDayPeriodDay(CommonUtils.getTodayYyyyMmDd());
	}

	public static boolean isYyyymmddLatestPeriodStart(int yyyymmdd) {
		Periods lastPeriodStart = Periods.getLastPeriodStart();
		return lastPeriodStart != null && lastPeriodStart.getYyyymmdd() == yyyymmdd;
	}

	/**
	 * The current cycle runs from the latest period start until the next start is logged.
	 */
	public static boolean isDateWithinCurrentCycle(int yyyymmdd) {
		Periods lastPeriodStart = Periods.getLastPeriodStart();
		// There is no upper bound: any later date, future ones included, is in the current cycle.
		return lastPeriodStart != null && yyyymmdd >= lastPeriodStart.getYyyymmdd();
	}

	/**
	 * Day of the current cycle, the latest start being day 1; 0 when no period is logged.
	 */
	public static int getCycleDayNumber() {
		Periods lastPeriodStart = Periods.getLastPeriodStart();
		if (lastPeriodStart == null) {
			return 0;
		}

		// Signed, so a latest start after today gives 0 or less. Start 20240101 and today 20240110
		// give 9 + 1 = 10.
		return CalendarViewUtils.getDifferenceInDaysWithoutAbs(CommonUtils.getTodayCalendar(),
				CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriodStart.getYyyymmdd())) + 1;
	}

	/**
	 * True while the cycle day falls inside the latest period: up to its recorded end, or up to the
	 * default period length when no end was logged.
	 */
	public static boolean isCycleDayWithinCurrentPeriodDays(int cycleDay) {
		Periods lastPeriodStart = Periods.getLastPeriodStart();
		// Also catches the 0 that getCycleDayNumber returns when no period is logged.
		if (lastPeriodStart == null || cycleDay < 1) {
			return false;
		}

		int periodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
		Periods periodEnd = getPeriodEndForPeriodStart(lastPeriodStart.getYyyymmdd());
		if (periodEnd != null) {
			// Inclusive length: a start on the 3rd with an end on the 7th covers cycle days 1 to
			// 5.
			periodLength = getPeriodLength(lastPeriodStart.getYyyymmdd(), periodEnd.getYyyymmdd());
		}

		return cycleDay <= periodLength;
	}

	/**
	 * Days from today to the next period; negative once the period is late, 0 with no period.
	 */
	public static int getDaysLeft() {
		Calendar nextPeriod = getNextPeriodCalendar();
		if (nextPeriod == null) {
			return 0;
		}

		return CalendarViewUtils.getDifferenceInDaysWithoutAbs(nextPeriod, CommonUtils.getTodayCalendar());
	}

	/**
	 * The ovulation that anchors a luteal prediction for the cycle starting on this date: the TTC
	 * ov master in TTC mode, otherwise (lite) the first manual ovulation logged after the start and
	 * before the next one. 0 when there is none.
	 */
	private static int getLutealOvulationForPeriod(int periodYyyymmdd) {
		// TTC mode takes precedence: the manual search below is skipped even when the ov master is
		// 0.
		if (TTCManager.isTTCModeEnabled()) {
			return TTCManager.getOvMasterForDate(periodYyyymmdd);
		}

		if (ApplicationPeriodTrackerLite.isLite()) {
			Periods nextStart = Periods.getPeriodStartAfterPeriodStartDate(periodYyyymmdd);
			// 99991231 is later than any yyyymmdd date, so the search for the latest start runs
			// open-ended.
			int searchEnd = (nextStart != null) ? nextStart.getYyyymmdd() : 99991231;
			ArrayList<Periods> manualOvulations = ApplicationPeriodTrackerLite.getDatabaseUtilities()
					.getManualOvulationBetween(periodYyyymmdd, searchEnd);
			if (manualOvulations.size() > 0) {
				return manualOvulations.get(0).getYyyymmdd();
			}
		}

		return 0;
	}

	/**
	 * The period expected after the one starting on this date: with "predict using luteal" on and
	 * an ovulation known for that cycle, the ovulation plus the luteal days (the ovulation
	 * setting); otherwise the start plus the average cycle length.
	 */
	public static Calendar getProjectedPeriodDateAfterPeriod(int periodYyyymmdd) {
		if (ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()) {
			int ovulationYyyymmdd = getLutealOvulationForPeriod(periodYyyymmdd);
			// 0 means no ovulation is known, and the average-cycle projection is used instead.
			if (ovulationYyyymmdd > 0) {
				Calendar projected = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationYyyymmdd);
				// Ovulation 20240114 with 14 luteal days gives 20240128.
				projected.add(Calendar.DAY_OF_MONTH, ApplicationPeriodTrackerLite.getOvulation());
				return projected;
			}
		}

		Calendar projected = CalendarViewUtils.getCalendarFromYyyymmdd(periodYyyymmdd);
		// Start 20240101 with an average of 28 gives 20240129.
		projected.add(Calendar.DAY_OF_MONTH, ApplicationPeriodTrackerLite.getAverageCycleLength());
		return projected;
	}

	/**
	 * The period expected after the latest start. Null with no period logged or while the latest
	 * entry is a pregnancy.
	 */
	public static Calendar getNextPeriodCalendar() {
		Periods lastStart = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();
		// Type 3 is a pregnancy; no period is projected while one is the latest entry.
		if (lastStart == null || lastStart.getType() == 3) {
			return null;
		}

		return getProjectedPeriodDateAfterPeriod(lastStart.getYyyymmdd());
	}

	/**
	 * "ovulation_date" (Calendar) and "ovulation_type" for the cycle starting on this date, chosen
	 * as the calendar does: the ov master (when TTC is asked for and one exists), else a manual
	 * ovulation before the next period, else the next period minus the luteal days. The next
	 * period is the next logged start, or the projected one after the latest start.
	 */
	public static Map<String, Object> getOvulationCalendarForPeriod(int periodYyyymmdd, boolean isTTCModeEnabled) {
		Map<String, Object> result = new HashMap<String, Object>();

		int ovMaster = TTCManager.getOvMasterForDate(periodYyyymmdd);
		// The flag is a parameter rather than TTCManager's setting, so a caller can ask for the
		// non-TTC answer while TTC mode is on.
		if (isTTCModeEnabled && ovMaster > 0) {
			result.put("ovulation_date", CalendarViewUtils.getCalendarFromYyyymmdd(ovMaster));
			result.put("ovulation_type", "ov_master");
			return result;
		}

		Calendar nextPeriod;
		Periods nextStart = Periods.getPeriodStartAfterPeriodStartDate(periodYyyymmdd);
		// A logged next start wins over any projection, so past cycles use their real end.
		if (nextStart != null) {
			nextPeriod = CalendarViewUtils.getCalendarFromYyyymmdd(nextStart.getYyyymmdd());
		} else {
			nextPeriod = getProjectedPeriodDateAfterPeriod(periodYyyymmdd);
		}

		ArrayList<Periods> manualOvulations = ApplicationPeriodTrackerLite.getDatabaseUtilities()
				.getManualOvulationBetween(periodYyyymmdd, CalendarViewUtils.getYyyymmddFromCalendar(nextPeriod));
		if (manualOvulations.size() > 0) {
			result.put("ovulation_date", CalendarViewUtils.getCalendarFromYyyymmdd(manualOvulations.get(0).getYyyymmdd()));
			result.put("ovulation_type", "manual");
		} else {
			Calendar ovulationDate = (Calendar) nextPeriod.clone();
			// Next period 20240129 with 14 luteal days gives ovulation on 20240115.
			ovulationDate.add(Calendar.DAY_OF_MONTH, -ApplicationPeriodTrackerLite.getOvulation());
			result.put("ovulation_date", ovulationDate);
			result.put("ovulation_type", "average");
		}

		return result;
	}

	public static int getOvulationYyyymmddForPeriod(int periodYyyymmdd, boolean isTTCModeEnabled) {
		// Every branch above puts "ovulation_date", so the cast never meets a missing key.
		Calendar ovulationDate = (Calendar) getOvulationCalendarForPeriod(periodYyyymmdd, isTTCModeEnabled).get("ovulation_date");
		return CalendarViewUtils.getYyyymmddFromCalendar(ovulationDate);
	}

	/**
	 * Ovulation of the current cycle; null with no period logged or during a pregnancy.
	 */
	public static Calendar getNextOvulationDate() {
		Periods lastStart = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();
		if (lastStart == null || lastStart.getType() == 3) {
			return null;
		}

		return (Calendar) getOvulationCalendarForPeriod(lastStart.getYyyymmdd(), TTCManager.isTTCModeEnabled()).get("ovulation_date");
	}

	/**
	 * First fertile day of the current cycle: the fertile window opens five days before ovulation.
	 */
	public static Calendar getNextFertileDate() {
		Calendar fertileDate = getNextOvulationDate();
		if (fertileDate != null) {
			// Ovulation on 20240115 gives a first fertile day of 20240110.
			fertileDate.add(Calendar.DAY_OF_MONTH, -5);
		}

		return fertileDate;
	}

	/**
	 * True when the TTC luteal length (latest ov master to latest start) is known and no longer
	 * matches the ovulation setting while periods are predicted from it.
	 */
	public static boolean hasDifferenceInDefaultOvulationValue() {
		if (!ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()) {
			return false;
		}

		int lutealDays = TTCManager.getLutealWithTTC();
		// A value of 0 or less means the luteal length is unknown, which is never reported as a
		// difference.
		return lutealDays > 0 && lutealDays != ApplicationPeriodTrackerLite.getOvulation();
	}

	/**
	 * Oldest start of the cycles getAverageCycleLength averages (the three latest valid ones,
	 * stopping at a pregnancy); 0 when there is no such cycle.
	 */
	public static int getEarliestDateOfCycleForAverageCycleLength() {
		ArrayList<Periods> periodStarts = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();
		int earliestYyyymmdd = 0;
		int cycleCount = 0;

		// The list is newest first. Each step pairs a start with the newer one before it, so the
		// open latest cycle is never counted, and the loop stops after three valid cycles.
		for (int index = 1; index < periodStarts.size() && cycleCount < 3; index++) {
			Periods period = periodStarts.get(index);
			// A pregnancy on either side ends the search, so no cycle older than a pregnancy
			// counts.
			if (period.getType() == 3 || periodStarts.get(index - 1).getType() == 3) {
				break;
			}

			// An ignored cycle is skipped without stopping the search, so the three valid cycles
			// may reach further back than three gaps.
			if (!isCycleLengthOutsideValidRange(getCycleLength(period.getYyyymmdd(), periodStarts.get(index - 1).getYyyymmdd()))) {
				earliestYyyymmdd = period.getYyyymmdd();
				cycleCount++;
			}
		}

		return earliestYyyymmdd;
	}

	///////////////////////////// Searches over loaded lists /////////////////////////////

	/**
	 * The entry of this type on this day, or null.
	 */
	public static Periods periodExistOn(ArrayList<Periods> periods, int yyyymmdd, int type) {
		if (periods != null) {
			for (Periods period : periods) {
				if (period.getYyyymmdd() == yyyymmdd && period.getType() == type) {
					return period;
				}
			}
		}

		return null;
	}

	/**
	 * The nearest entry after the day, or null.
	 */
	public static Periods periodAfter(ArrayList<Periods> periods, int yyyymmdd) {
		Periods result = null;
		if (periods != null) {
			for (Periods period : periods) {
				// The list need not be sorted: every entry is scanned. An entry on the day itself
				// is not "after".
				if (period.getYyyymmdd() > yyyymmdd && (result == null || period.getYyyymmdd() < result.getYyyymmdd())) {
					result = period;
				}
			}
		}

		return result;
	}

	/**
	 * The nearest entry before the day, or null.
	 */
	public static Periods periodBefore(ArrayList<Periods> periods, int yyyymmdd) {
		Periods result = null;
		if (periods != null) {
			for (Periods period : periods) {
				if (period.getYyyymmdd() < yyyymmdd && (result == null || period.getYyyymmdd() > result.getYyyymmdd())) {
					result = period;
				}
			}
		}

		return result;
	}

	/**
	 * The earliest entry on or after the first day and before the second, or null.
	 */
	public static Periods periodBetween(ArrayList<Periods> periods, int yyyymmddFrom, int yyyymmddTo) {
		Periods result = null;
		if (periods != null) {
			for (Periods period : periods) {
				// Half-open range: an entry on yyyymmddTo is left out.
				if (period.getYyyymmdd() >= yyyymmddFrom && period.getYyyymmdd() < yyyymmddTo
						&& (result == null || period.getYyyymmdd() < result.getYyyymmdd())) {
					result = period;
				}
			}
		}

		return result;
	}

	/**
	 * The latest of the sorted yyyymmdd strings before the day, or 0.
	 */
	public static int dateYyyymmddBefore(ArrayList<String> sortedDates, int yyyymmdd) {
		int result = 0;
		for (String date : sortedDates) {
			// Each entry must parse as an int, or Integer.parseInt throws NumberFormatException.
			int dateYyyymmdd = Integer.parseInt(date);
			// The list must be ascending. An entry equal to the day is not "before", and the scan
			// stops at the first entry that is not earlier.
			if (dateYyyymmdd >= yyyymmdd) {
				break;
			}
			result = dateYyyymmdd;
		}

		return result;
	}

	/**
	 * The earliest of the sorted yyyymmdd strings after the day, or 0.
	 */
	public static int dateYyyymmddAfter(ArrayList<String> sortedDates, int yyyymmdd) {
		for (String date : sortedDates) {
			int dateYyyymmdd = Integer.parseInt(date);
			// Strictly later: an entry equal to the day is passed over.
			if (dateYyyymmdd > yyyymmdd) {
				return dateYyyymmdd;
			}
		}

		return 0;
	}
}
