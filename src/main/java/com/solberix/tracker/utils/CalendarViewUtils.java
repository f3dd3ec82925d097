/*
 * Keeps a static cache of one calendar range: its period starts, period ends, notes, projected
 * periods and ovulation entries. It answers per-day questions from that cache and also provides
 * yyyymmdd/Calendar conversion and date text helpers. A view loads a range with
 * getPeriodStartsForRange, getPeriodEndsForRange and getNotesForRange, then calls
 * computeProjectedPeriods, then resetOvulationDates, which reads both the loaded starts and the
 * projections. getPeriodForDate, isProjectedPeriod, fertilityStatus and periodEndForPeriodStart
 * then read those caches day by day. Every cache is static, so all callers see the last range
 * loaded, and clearData drops them all; dates pass between methods as yyyymmdd ints or their
 * decimal strings used as map keys.
 */
package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CalendarViewUtils {
	
	/**
	 * Notes of the loaded range, keyed by the decimal string of each note's yyyymmdd, which is how
	 * getNoteForDate looks them up.
	 */
	private static Map<String,Ptnotes2> notes = null;
	/**
	 * Recorded period starts of the loaded range, newest first, reaching back to the nearest
	 * pregnancy-mode start before the range; the same list object is refilled on each load.
	 */
	private static ArrayList<Periods> periodStarts = null;
	/**
	 * Recorded period ends of the loaded range; like periodStarts, one list object is cleared and
	 * refilled on each load.
	 */
	private static ArrayList<Periods> periodEnds = null;
	/**
	 * Projected period starts (yyyymmdd strings) mapped to the Calendar of each projection's last
	 * day; extended forward or trimmed as the view moves.
	 */
	private static Map<String,Calendar> projectedPeriodDates = null;
	/**
	 * Ovulation entries keyed by a period start string, or by that string plus "_first" for the
	 * cycle that ends at that start; each value holds "ovulation_date" (a Calendar) and
	 * "ovulation_type".
	 */
	private static Map<String,Map<String,Object>> ovulationDates = null;
	/**
	 * Passed as the first argument of every debugLog call in this class, so this one flag switches
	 * its logging.
	 */
	private static final boolean enableLogger = false;
	
	/**
	 * Resets all five caches to null; the load methods recreate them lazily, while the readers
	 * that index into them, such as computeOvulationDates and the projection branch of
	 * getPeriodForDate, expect a load to have run first.
	 */
	public static void clearData(){
		periodStarts	= null;
		periodEnds		= null;
		projectedPeriodDates = null;
		notes = null;
		ovulationDates = null;
	}
	
	/*
	 * Loads the period starts for the range, beginning from the nearest pregnancy mode period before it.
	 * @param yyyymmddStart
	 * @param yyyymmddEnd
	 */
	public static void getPeriodStartsForRange(int yyyymmddStart,int yyyymmddEnd){
		DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodStartsForRange endyyyymmdd->"+yyyymmddEnd);
		if(periodStarts == null)
		{
			periodStarts = new ArrayList<Periods>();
		}
		
		//Get the nearest pregnancy mode period before the current range
		Periods periodWithPreg = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodWithPregBeforePeriodStartDate(yyyymmddStart);
		// When a pregnancy-mode start exists before the range, the query begins at it rather than
		// at the range start, so the list also covers the days from there up to the range.
		int actualStart = yyyymmddStart;
		if(periodWithPreg != null)
		{
			actualStart = periodWithPreg.getYyyymmdd(); //Date of preg mode for period
		}
		
		// Clearing and refilling keeps the same list instance, so a list already handed out by
		// getPeriodStartsForEvaluation sees the new range.
		periodStarts.clear();
		periodStarts.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsWithPregBetweenDesc(actualStart,yyyymmddEnd));
	}
	
	/*
	 * Returns the period starts loaded by getPeriodStartsForRange.
	 */
	public static ArrayList<Periods> getPeriodStartsForEvaluation(){
		// Returns the live cached list, not a copy; it is null until the first load and changes
		// with the next one.
		return periodStarts;
	}
	
	/**
	 * Loads recorded period ends for exactly the given range, without the pregnancy-mode extension
	 * that getPeriodStartsForRange applies to starts.
	 */
	public static void getPeriodEndsForRange(int yyyymmddStart,int yyyymmddEnd){
		if(periodEnds == null)
		{
			periodEnds = new ArrayList<Periods>();
		}
		periodEnds.clear();
		periodEnds.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getEndPeriodsBetweenDesc(yyyymmddStart,yyyymmddEnd));
	}
	
	//get period end dates for evaluation as with period starts
	public static ArrayList<Periods> getPeriodEndsForEvaluation(){
		return periodEnds;
	}
	
	/**
	 * Replaces the whole note cache with the database map for the range, so notes outside it are
	 * dropped.
	 */
	public static void getNotesForRange(int yyyymmddStart,int yyyymmddEnd){
		DisplayLogger.instance().debugLog(enableLogger,"CalendarViewUtils" , "getNotesForRange yyyymmddStart:"+yyyymmddStart+"...");
		DisplayLogger.instance().debugLog(enableLogger,"CalendarViewUtils" , "getNotesForRange yyyymmddStart:"+yyyymmddEnd+"...");
		if(notes == null)
		{
			notes = new HashMap<String,Ptnotes2>();
		}
		notes.clear();
		notes.putAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getPtnotes2BetweenToMap(yyyymmddStart, yyyymmddEnd));
	}
	
	/**
	 * Looks up the decimal string of key; returns null before any load or when no note exists for
	 * that date.
	 */
	public static Ptnotes2 getNoteForDate(int key){
		return (notes!=null)?(notes.get(""+key)):(null);
	}
	
	/**
	 * moveDirection 0 rebuilds projections from scratch, 2 extends the existing ones forward to
	 * toCalendar, and any other value trims projections that start after toCalendar.
	 */
	public static void computeProjectedPeriods(Calendar fromCalendar,Calendar toCalendar, int moveDirection){
		DisplayLogger.instance().debugLog(enableLogger,"CalendarViewUtils" , "computeProjectedPeriods end->"+getYyyymmddFromCalendar(toCalendar));
		if(moveDirection == 2 || moveDirection == 0){
			if(moveDirection == 0)
			{
				// Without this clear, computeProjectedForNext would resume from the last cached
				// projection instead of restarting from the last recorded start.
				if(projectedPeriodDates!= null)projectedPeriodDates.clear();
			}

			computeProjectedForNext(toCalendar);
		}else{
			computeProjectedForBack(toCalendar);  //drop the projected periods after the range
		}
	}
	
	private static void computeProjectedForNext(Calendar endRangeCal){
		
		
		// Where the chain starts: the newest projection already cached, or the last recorded start
		// when the cache is empty.
		Calendar projectedLimit;
		if(projectedPeriodDates != null && projectedPeriodDates.size() > 0)
		{
			DisplayLogger.instance().debugLog(enableLogger,"CalendarViewUtils" , "projectedPeriodDates count->"+projectedPeriodDates.size());
			
			// Keys are 8-digit yyyymmdd strings, so sorting them as text gives date order and the
			// last element is the newest projection.
			Set<String> keys = projectedPeriodDates.keySet();
			ArrayList<String> keysArray = new ArrayList<String>(keys);
			Collections.sort(keysArray);
			int retValue =  Integer.valueOf(keysArray.get(keysArray.size() -1));
			projectedLimit = getCalendarFromYyyymmdd(retValue);
		}else
		{
			DisplayLogger.instance().debugLog(enableLogger,"CalendarViewUtils" , "projectedPeriodDates recompute->");
			DisplayLogger.instance().debugLog(enableLogger,"CalendarViewUtils" , "computeProjectedPeriods end->"+getYyyymmddFromCalendar(endRangeCal));
			projectedPeriodDates = new HashMap<String,Calendar>();
			Periods latestPeriod = Periods.getLastPeriodStart(); 
			// With no projections yet, the chain starts from the last recorded period start. If
			// there is none, nothing is projected.
			projectedLimit = (latestPeriod != null)?getCalendarFromYyyymmdd(latestPeriod.getYyyymmdd()):null;
		}
		
		if(projectedLimit != null){
			DisplayLogger.instance().debugLog(enableLogger,"PeriodCalendarView" , "computeProjected next: latestProjectedDate->"+getYyyymmddFromCalendar(projectedLimit));
			// The default length counts the first day, so 4 days are added for a 5-day default: a
			// projection starting on the 10th ends on the 14th.
			int periodlen = ApplicationPeriodTrackerLite.getDefaultPeriodLength()-1;
			Calendar tempCal = (Calendar) projectedLimit.clone(); 
			//Strategy here is to use starting projectedLimit cal point
			//move to the next projection and compute the period end for it
			//if valid, add to projectedperiodDates map and move to next
			do{
				
				// Each pass asks PeriodUtils for the projection after the previous one, so the
				// chain advances one cycle per pass.
				tempCal = PeriodUtils.getProjectedPeriodDateAfterPeriod(getYyyymmddFromCalendar(tempCal));
				// Only starts on or before the range end are stored; the first start past it fails
				// this test and also ends the loop, so that start is not kept.
				if(getDifferenceInDaysWithoutAbs(tempCal, endRangeCal) <=0){
					DisplayLogger.instance().debugLog(enableLogger,"CalendarViewUtils" , "computeProjectedForNext->"+getYyyymmddFromCalendar(tempCal));
					Calendar endCal = (Calendar)tempCal.clone();
					endCal.add(Calendar.DATE,periodlen);
					projectedPeriodDates.put(""+getYyyymmddFromCalendar(tempCal),endCal);
					
				}
			}while(getDifferenceInDaysWithoutAbs(tempCal, endRangeCal)<=0);
		}
		
	}
	
	/**
	 * Walks projections from newest to oldest, deleting each one that starts after toCalendar and
	 * stopping at the first on or before it; because the keys are sorted, every older projection
	 * is kept.
	 */
	private static void computeProjectedForBack(Calendar toCalendar){
		if(projectedPeriodDates != null && projectedPeriodDates.size() > 0)
		{
			Set<String> keys = projectedPeriodDates.keySet();
			ArrayList<String> keysArray = new ArrayList<String>(keys);
			Collections.sort(keysArray);
			for(int i=keysArray.size()-1;i>=0;i--){
				String key = keysArray.get(i);
				Calendar tempCal = getCalendarFromYyyymmdd(Integer.valueOf(key));
				// A result of zero or less means tempCal falls on or before toCalendar, measured
				// in whole days after rounding.
				if(getDifferenceInDaysWithoutAbs(tempCal, toCalendar) <= 0){
					DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "projected remove stop->"+key);
					break;
				}else{
					projectedPeriodDates.remove(key);
					DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "projected remove->"+key);
				}
			}
		}
	}
	
	
	//TODO: optimise so that projected dates are picked from previous range of month and 
	//generate selectively for current range
	public static Map<String,Calendar> getProjectedDatesForEvaluation(){
		// Returns the live map, which stays null until the first forward computation.
		return projectedPeriodDates;
	}
	
	/**
	 * nearestPeriod must be a key of the projection map; a day counts when it lies between that
	 * projected start and its stored end, both inclusive. For a projection from the 10th to the
	 * 14th, the 10th and the 14th give true and the 15th gives false.
	 */
	public static boolean isProjectedPeriod(Calendar eachDay,String nearestPeriod){
		boolean result = false;
		if(projectedPeriodDates != null && projectedPeriodDates.size() > 0)
		{
			Calendar endCal = projectedPeriodDates.get(nearestPeriod);
			if(endCal != null){
				if(getDifferenceInDaysWithoutAbs(eachDay, getCalendarFromYyyymmdd(Integer.valueOf(nearestPeriod)))>=0
					&& getDifferenceInDaysWithoutAbs(endCal, eachDay) >=0)
						result =  true; 
			}
		}
		
		return result;
	}
	
	/**
	 * Zero means no period and yields null. Otherwise the next recorded start in the loaded list
	 * is preferred, with a projection after the given start as the fallback.
	 */
	public static Calendar getNextPeriodDateForPeriod(int periodYyyymmdd){
		Calendar nextPeriod = null;
		
		if(periodYyyymmdd != 0)
		{
			Periods fallsInPeriod = PeriodUtils.periodAfter(periodStarts,periodYyyymmdd);
			if(fallsInPeriod != null)
			{
				nextPeriod = getCalendarFromYyyymmdd(fallsInPeriod.getYyyymmdd()); 
			}else{
				nextPeriod = PeriodUtils.getProjectedPeriodDateAfterPeriod(periodYyyymmdd);
			}
		}
		
		return nextPeriod;
	}
	
	/**
	 * Returns a map with "ovulation_date" and "ovulation_type" ("ov_master", "manual" or
	 * "average"). In TTC mode a positive ov-master value for the period wins outright. Otherwise
	 * the window from this period to the next start is searched for a manually entered ovulation,
	 * and failing that the ovulation offset is counted back from the next start.
	 */
	public static Map<String,Object> getNextOvulationDateForPeriod(int nearestPeriod, boolean isTTCModeEnabled){
		DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getNextOvulationDateForPeriod: nearest yyyymmdd->"+nearestPeriod);
		Map<String,Object> result = new HashMap<String,Object>();
		Calendar ovulationDate = null;
		
		int OVulMaster = TTCManager.getOvMasterForDate(nearestPeriod);
			if(isTTCModeEnabled && OVulMaster > 0)
			{
				ovulationDate = getCalendarFromYyyymmdd(OVulMaster);
				result.put("ovulation_date", ovulationDate);
				result.put("ovulation_type", "ov_master");
				DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getNextOvulationDateForPeriod: ovmaster ovulationDate->"+getYyyymmddFromCalendar(ovulationDate));
			}else{
	
				// The next start comes from getNextPeriodDateForPeriod, so it depends on the
				// loaded periodStarts and may be a projection.
				Calendar nextPeriod = getNextPeriodDateForPeriod(nearestPeriod);
				DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getNextOvulationDateForPeriod: nearest period->"+getYyyymmddFromCalendar(nextPeriod));
				
				ArrayList<Periods> fallsInOvulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getManualOvulationBetween(nearestPeriod, getYyyymmddFromCalendar(nextPeriod));
				
				if(fallsInOvulation != null && fallsInOvulation.size() > 0){
					// When several manual ovulations fall in the window, only the first one
					// returned is used.
					Periods manualOvulation = fallsInOvulation.get(0);
					ovulationDate = getCalendarFromYyyymmdd(manualOvulation.getYyyymmdd());
					result.put("ovulation_type", "manual");
					DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getNextOvulationDateForPeriod: manual ovulationDate->"+manualOvulation);
				}else{
					// For example, a next start on the 30th with an ovulation offset of 14 gives
					// the 16th. This branch clones nextPeriod, so it needs a nonzero
					// nearestPeriod.
					int ovulationPrediction = ApplicationPeriodTrackerLite.getOvulation();
					ovulationDate = (Calendar)nextPeriod.clone();
					ovulationDate.add(Calendar.DAY_OF_MONTH,-ovulationPrediction);
					result.put("ovulation_type", "average"); //set to average by default
					DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getNextOvulationDateForPeriod: average ovulationDate->"+getYyyymmddFromCalendar(ovulationDate));
				}

				result.put("ovulation_date", ovulationDate);
			}
			
			DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getNextOvulationDateForPeriod: ovulation date->"+getYyyymmddFromCalendar(ovulationDate));
		return result;
	}
	
	/**
	 * Tries three lookups in order: an end returned by periodExistOn called with 1 for this start,
	 * then an end between this start and the next loaded start, and for the latest start any end
	 * after it. Both periodStarts and periodEnds must be loaded for the range.
	 */
	public static Periods periodEndForPeriodStart(int periodStartYyyymmdd){
		Periods result = null;
		result = PeriodUtils.periodExistOn(periodEnds,periodStartYyyymmdd,1);
		if(result == null){
			//Try to search for it
			Periods nextperiod = PeriodUtils.periodAfter(periodStarts,periodStartYyyymmdd);
			if(nextperiod != null)
			{
				DisplayLogger.instance().debugLog(enableLogger,"PeriodCalendarView" , "nextPeriod-->"+nextperiod.getYyyymmdd());
				result = PeriodUtils.periodBetween(periodEnds,periodStartYyyymmdd,nextperiod.getYyyymmdd());
			}else{
				DisplayLogger.instance().debugLog(enableLogger,"PeriodCalendarView" , "periodEnd-->latest period");
				result = PeriodUtils.periodAfter(periodEnds,periodStartYyyymmdd);
				
			}
		}
		
		return result;
	}
	
	
	/**
	 * Rebuilds every ovulation entry from the loaded period starts and projections, so call it
	 * after getPeriodStartsForRange and computeProjectedPeriods for the same range.
	 */
	public static void resetOvulationDates(){
		if(ovulationDates == null)
		{
			ovulationDates = new HashMap<String,Map<String,Object>>();
		}
		ovulationDates.clear();
		computeOvulationDates();
	}
	
	private static void setOvulationInfo(String dateKey,Map<String,Object> ovulInfo){
		ovulationDates.put(dateKey,ovulInfo);
	}
	
	/**
	 * For each loaded start whose type is not 3, adds an own-cycle entry unless the neighbour
	 * later in time has type 3. It adds an extra "_first" entry when the start is the first ever
	 * recorded or the neighbour earlier in time has type 3. Every projected start then gets an
	 * own-cycle entry.
	 */
	private static void computeOvulationDates(){
		
		for(int i=0;i<periodStarts.size();i++){
			Periods period = periodStarts.get(i);
			Periods prevPeriod = null;
			Periods nextPeriod = null;
			
			// periodStarts is newest first, so index i+1 is the earlier start; past the end of the
			// list, the database supplies the pregnancy-mode start before this one.
			if(i<periodStarts.size()-1){
				nextPeriod = periodStarts.get(i+1);
			}else 
			{
				//the period before the oldest one in the range
				nextPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodWithPregBeforePeriodStartDate(period.getYyyymmdd());
			}
			
			// Index i-1 is the later start; for the newest loaded start, the one after this date
			// is looked up instead.
			if(i>0){
				prevPeriod = periodStarts.get(i-1);
			}else{
				//the period after the latest one in the range
				prevPeriod = Periods.getPeriodPregAfterDate(period.getYyyymmdd());
			}
			
			if(period.getType() != 3){
								
				String dateKey = ""+period.getYyyymmdd();
				int dateKeyInt = Integer.valueOf(dateKey);
				Periods firstPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getFirstPeriodStart();
				// The "_first" entry counts the ovulation offset back from this start itself, for
				// the cycle that ends here; for example, 14 days before a start on the 20th is the
				// 6th.
				if(dateKeyInt==firstPeriod.getYyyymmdd() || 
						(nextPeriod != null && nextPeriod.getType() == 3)){

					int ovulation = ApplicationPeriodTrackerLite.getOvulation();
					Calendar databaseCal = CalendarViewUtils.getCalendarFromYyyymmdd(dateKeyInt);
					databaseCal.add(Calendar.DAY_OF_MONTH,-ovulation); 
					Map<String,Object> ovulInfo = new HashMap<String, Object>();
					ovulInfo.put("ovulation_date", databaseCal);
					ovulInfo.put("ovulation_type","average");
					setOvulationInfo(dateKey+"_first", ovulInfo);	
				}
				
				// A later neighbour of type 3 suppresses this start's own-cycle entry.
				if(prevPeriod == null || (prevPeriod != null && prevPeriod.getType() != 3)){
				
					DisplayLogger.instance().debugLog(enableLogger, "CalendarUtils","computeOvulationDates: dateKey->"+dateKey);
					Map<String,Object> result = getNextOvulationDateForPeriod(Integer.valueOf(dateKey), TTCManager.isTTCModeEnabled());
					setOvulationInfo(dateKey, result);
				}
			}
		}
		
		// Projection keys get entries through the same lookup, whose next start may itself resolve
		// to another projection.
		if(projectedPeriodDates != null && projectedPeriodDates.keySet() != null){
			Iterator<String> itor = projectedPeriodDates.keySet().iterator();
			
			while(itor != null && itor.hasNext()){
				String key = itor.next();
				
				DisplayLogger.instance().debugLog(enableLogger, "CalendarUtils", "computeOvulationDates: dateKey->"+key);
				Map<String,Object> result = getNextOvulationDateForPeriod(Integer.valueOf(key), TTCManager.isTTCModeEnabled());
				setOvulationInfo(key, result);	
			}
		}
	}
	
	/**
	 * Returns a value from the first entry whose window contains the day: its ovulation_type on
	 * the ovulation day, "fertile" on the other days of the window, and "" when no window matches.
	 * Entries are scanned in HashMap order, so when windows overlap any one of them may decide.
	 */
	public static String fertilityStatus(Calendar day){
		//search the ovulationDate map for the date
		String status = "";
		if(ovulationDates != null && ovulationDates.values() != null){
			Iterator<Map<String,Object>> ovulDates = ovulationDates.values().iterator();
			while(ovulDates!=null && ovulDates.hasNext()){
				Map<String,Object> map = ovulDates.next();
				Calendar ovulCal = (Calendar)map.get("ovulation_date");
				Calendar startRangeCal = (Calendar)ovulCal.clone();
				// The window runs from 5 days before to 1 day after the ovulation date, inclusive:
				// an ovulation on the 16th makes the 11th through the 17th match.
				startRangeCal.add(Calendar.DAY_OF_MONTH,-5);
				Calendar endRangeCal = (Calendar)ovulCal.clone();
				endRangeCal.add(Calendar.DAY_OF_MONTH,1);
					
				DisplayLogger.instance().debugLog(enableLogger,"Calendar Utils","fertilityStatus:startFertileCalendar->"+getYyyymmddFromCalendar(startRangeCal));
				DisplayLogger.instance().debugLog(enableLogger,"Calendar Utils","fertilityStatus:endFertileCalendar->"+getYyyymmddFromCalendar(endRangeCal));
				
				// Comparing yyyymmdd ints keeps date order across month and year ends and ignores
				// time of day.
				if(getYyyymmddFromCalendar(startRangeCal) <=  getYyyymmddFromCalendar(day) &&
						getYyyymmddFromCalendar(endRangeCal) >= getYyyymmddFromCalendar(day)){
					//date in focus falls within a fertile range
					
					if(getDifferenceInDays(day, ovulCal)==0){
						status = (String)map.get("ovulation_type");
						break;
					}
					
					status = "fertile";
					break;
				}
			}
		}
		
		DisplayLogger.instance().debugLog(enableLogger,"Calendar Utils","fertilitystatus: status->"+status);
		return status;
	}
	
	/**
	 * Returns {nearest start, type}, or {0, 0} when nothing is recorded. A type 0 start on the day
	 * wins, then a type 3 record on the day. Past the latest start and outside pregnancy mode, the
	 * answer comes from the projection map; otherwise it is the nearest loaded start before the
	 * day. The caller supplies the two flags that getPeriodForDate(int) works out itself.
	 */
	public static int[] getPeriodForDate(Calendar dayInFocus,boolean pastLatestPeriod,boolean latestPeriodIsPregMode){
		int yyyymmdd = getYyyymmddFromCalendar(dayInFocus);
		int nearestPeriod = 0; 
		int periodType = 0;
		Periods lastPeriod = Periods.getLastPeriodStart();
		
		if(lastPeriod != null){
			ArrayList<Periods> periods = getPeriodStartsForEvaluation();
			
			/*if a period starts on this day use it,
			 * else pick the nearest period before */
			Periods dayEqualsPeriodDate = PeriodUtils.periodExistOn(periods, yyyymmdd,0);
			if(dayEqualsPeriodDate != null){
				//period exist here
				nearestPeriod = yyyymmdd;
				periodType = 0;
				DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodForDate: period exist here->"+nearestPeriod);
			}else{
				Periods luteal = PeriodUtils.periodExistOn(periods, yyyymmdd, 3);
				if(luteal != null){
					nearestPeriod = yyyymmdd;
					periodType = 3;
				}else{
					if(pastLatestPeriod && !latestPeriodIsPregMode){
					
						//here computation of projected period is necessary
						Calendar projectedDate = PeriodUtils.getProjectedPeriodDateAfterPeriod(lastPeriod.getYyyymmdd());
						// Days before the first projected start still belong to the latest
						// recorded cycle.
						if(getDifferenceInDaysWithoutAbs(dayInFocus, projectedDate) >= 0)
						{
							// Relies on computeProjectedPeriods having filled the map for this
							// range.
							Map<String,Calendar> computedProjectedDates = CalendarViewUtils.getProjectedDatesForEvaluation();
							Calendar dayFromList = computedProjectedDates.get(""+yyyymmdd);
							if(dayFromList != null)
							{
								nearestPeriod = yyyymmdd;
								DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection found->"+nearestPeriod);
							}else{
								Set<String> datesKey = computedProjectedDates.keySet();
								ArrayList<String> projectedDatesString = new ArrayList<String>(datesKey);
								Collections.sort(projectedDatesString);
								
								// A zero here is treated as no projected start before the day. The
								// first projection after the day is then stepped back one average
								// cycle: a projection 40 days out with a 28-day cycle points to
								// day 12.
								int dateBefore = PeriodUtils.dateYyyymmddBefore(projectedDatesString, yyyymmdd);
								if(dateBefore == 0){
									int dateAfter = PeriodUtils.dateYyyymmddAfter(projectedDatesString, yyyymmdd);
									Calendar nearestYyyymmddCal = CalendarViewUtils.getCalendarFromYyyymmdd(dateAfter);
									nearestYyyymmddCal.add(Calendar.DAY_OF_MONTH,-ApplicationPeriodTrackerLite.getAverageCycleLength());
									nearestPeriod = CalendarViewUtils.getYyyymmddFromCalendar(nearestYyyymmddCal);
									DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection after today->"+nearestPeriod);									
								}else{
									nearestPeriod = dateBefore;
									DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection before today->"+nearestPeriod);
								}
							}
						}else{
							nearestPeriod = lastPeriod.getYyyymmdd();
							DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd last period->"+nearestPeriod);
						}
					}else{
						//pick from the current range
						Periods period = PeriodUtils.periodBefore(periods, yyyymmdd);	
						if(period!=null){
							nearestPeriod = period.getYyyymmdd();
							periodType = period.getType();
						}
					}
				}
			}
		}
		
		return new int[]{nearestPeriod,periodType};
	}
	
	
	/**
	 * Same lookup as the Calendar overload, but it works out the flags itself. The day is past the
	 * latest start when its yyyymmdd is greater, and that latest cycle counts as pregnancy mode
	 * when pregnancy mode is on or a pregnancy record is later than the latest start.
	 */
	public static int[] getPeriodForDate(int yyyymmdd){
		int nearestPeriod = 0; 
		int periodType = 0;
		Periods lastPeriod = Periods.getLastPeriodStart();
		
		if(lastPeriod != null){
			ArrayList<Periods> periods = getPeriodStartsForEvaluation();
			Calendar dayInFocus = getCalendarFromYyyymmdd(yyyymmdd);
			boolean pastLatestPeriod = false;
			boolean latestPeriodIsPregMode = false;
			
			if(yyyymmdd > lastPeriod.getYyyymmdd()){
				pastLatestPeriod = true;
				
				if(PregnancyModeManager.isPregnancyMode() || isFreshFromPregnancy(lastPeriod.getYyyymmdd()))
				{
					latestPeriodIsPregMode = true;
				}
			}
			
			/*if a period starts on this day use it,
			 * else pick the nearest period before */
			Periods dayEqualsPeriodDate = PeriodUtils.periodExistOn(periods, yyyymmdd,0);
			if(dayEqualsPeriodDate != null){
				//period exist here
				nearestPeriod = yyyymmdd;
				periodType = 0;
				DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodForDate: period exist here->"+nearestPeriod);
			}else{
				Periods luteal = PeriodUtils.periodExistOn(periods, yyyymmdd, 3);
				if(luteal != null){
					nearestPeriod = yyyymmdd;
					periodType = 3;
				}else{
					if(pastLatestPeriod && !latestPeriodIsPregMode){
					
						//here computation of projected period is necessary
						Calendar projectedDate = PeriodUtils.getProjectedPeriodDateAfterPeriod(lastPeriod.getYyyymmdd());
						if(getDifferenceInDaysWithoutAbs(dayInFocus, projectedDate) >= 0)
						{
							Map<String,Calendar> computedProjectedDates = CalendarViewUtils.getProjectedDatesForEvaluation();
							Calendar dayFromList = computedProjectedDates.get(yyyymmdd+"");
							if(dayFromList != null)
							{
								nearestPeriod = yyyymmdd;
								DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection found->"+nearestPeriod);
							}else{
								Set<String> datesKey = computedProjectedDates.keySet();
								ArrayList<String> projectedDatesString = new ArrayList<String>(datesKey);
								Collections.sort(projectedDatesString);
								
								int dateBefore = PeriodUtils.dateYyyymmddBefore(projectedDatesString, yyyymmdd);
								if(dateBefore == 0){
									int dateAfter = PeriodUtils.dateYyyymmddAfter(projectedDatesString, yyyymmdd);
									Calendar nearestYyyymmddCal = CalendarViewUtils.getCalendarFromYyyymmdd(dateAfter);
									nearestYyyymmddCal.add(Calendar.DAY_OF_MONTH,-ApplicationPeriodTrackerLite.getAverageCycleLength());
									nearestPeriod = CalendarViewUtils.getYyyymmddFromCalendar(nearestYyyymmddCal);
									DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection after today->"+nearestPeriod);									
								}else{
									nearestPeriod = dateBefore;
									DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection before today->"+nearestPeriod);
								}
							}
						}else{
							nearestPeriod = lastPeriod.getYyyymmdd();
							DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd last period->"+nearestPeriod);
						}
					}else{
						//pick from the current range
						Periods period = PeriodUtils.periodBefore(periods, yyyymmdd);	
						if(period!=null){
							nearestPeriod = period.getYyyymmdd();
							periodType = period.getType();
						}
					}
				}
			}
		}
		
		return new int[]{nearestPeriod,periodType};
	}
	
	/**
	 * The date comes from getCalendarFromYyyymmdd, with hour and minute replaced and seconds
	 * zeroed; milliseconds keep the current clock's value.
	 */
	public static Calendar getCalendarFromYyyymmddTimeComponents(int yyyymmdd,int hour,int minutes){
		Calendar cal = getCalendarFromYyyymmdd(yyyymmdd);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND,0);
		return cal;
	}

	/**
	 * Splits the digits arithmetically: dividing by 10000 gives the year, the next two digits are
	 * the month and the last two the day, so month 3, day 7 sits in the low digits as 307.
	 * Calendar months are zero-based, hence month-1. The result keeps the current time of day, so
	 * two calendars built this way differ by whole days, which the rounding day-difference methods
	 * rely on. A lenient Calendar rolls day 0 or 32 into the next month.
	 */
	public static Calendar getCalendarFromYyyymmdd(int yyyymmdd){
		
		int year = yyyymmdd/10000;
		int balance = yyyymmdd - (year*10000);
		int month = balance/100;
		balance = balance - (month*100);
		int day = balance;
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DAY_OF_MONTH,day);
		
		return cal;
		
	}
	
	/**
	 * Decodes the date the same way, then splits hhmmss likewise: 143005 gives hour 14 and minute
	 * 30, and seconds are dropped and set to 0.
	 */
	public static Calendar getCalendarFromYmdAndHms(int yyyymmdd, int hhmmss){
		int year = yyyymmdd/10000;
		int balance = yyyymmdd - (year*10000);
		int month = balance/100;
		balance = balance - (month*100);
		int day = balance;
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DAY_OF_MONTH,day);
		
		DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getCalendarFromYmdAndHms-> hms "+hhmmss);
		int hh = hhmmss/10000;
		DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getCalendarFromYmdAndHms-> hour"+hh);
		DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getCalendarFromYmdAndHms->  hms"+hh);
		int minHhmmss = hhmmss - (hh*10000);
		int mm = minHhmmss/100;
		DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getCalendarFromYmdAndHms->  minute"+mm);
		cal.set(Calendar.HOUR_OF_DAY,hh);
		cal.set(Calendar.MINUTE, mm);
		cal.set(Calendar.SECOND,0);
				
		return cal;
		
	}

	/**
	 * Inverse of getCalendarFromYyyymmdd; null gives 0, which other methods here treat as no date.
	 */
	public static int getYyyymmddFromCalendar(Calendar cal){
		int yyyymmdd = 0;
		
		if(cal != null)
		{
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH)+1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			
			yyyymmdd = (year*10000) + (month*100) + day;
		}
		
		
		return yyyymmdd;
	}
	
	/**
	 * Packs hour and minute into hhmmss with seconds always 00, so 9:05 gives 90500; null gives 0.
	 */
	public static int getHhmmssFromCalendar(Calendar cal){
		int hhmmss = 0;
		
		if(cal != null){
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minutes = cal.get(Calendar.MINUTE);
			
			hhmmss = (hour*10000) + (minutes*100);
		}
		
		return hhmmss;
	}
	
	/**
	 * Milliseconds are divided by 1000 as longs first, truncating any fraction of a second, then
	 * days are rounded to the nearest whole number, so 36 hours gives 2. The result is absolute,
	 * so argument order does not matter; null on either side gives 0.
	 */
	public static int getDifferenceInDays(Calendar cal1, Calendar cal2) {
		
		return (cal1==null || cal2==null)?0:((int) (Math.abs( Math.round((double)((cal1.getTimeInMillis() - cal2.getTimeInMillis())/1000)*1.0/60/60/24 ) )));
	}
	
	/**
	 * Signed cal1 minus cal2 in days, positive when cal1 is later. Math.round rounds halves
	 * upward, so +36 hours gives 2 but -36 hours gives -1. A one-hour daylight-saving shift
	 * between whole-day calendars rounds away.
	 */
	public static int getDifferenceInDaysWithoutAbs(Calendar cal1, Calendar cal2){
		return (cal1==null || cal2==null)? 0 : (int)( Math.round((double)((cal1.getTimeInMillis() - cal2.getTimeInMillis())/1000)*1.0/60/60/24 ));
	}
	
	/**
	 * Positive when to is later; the result is truncated toward zero to whole seconds, and null
	 * gives 0.
	 */
	public static long getSecondsBetweenCalendars(Calendar start, Calendar to){
		return (start==null || to==null)?0:(to.getTimeInMillis() - start.getTimeInMillis())/1000;
	}
	
	/**
	 * Gives the localised short month and day, plus ", year" when showYear is set.
	 */
	public static String getDateString(int yyyymmdd, boolean showYear){
		Calendar cal = getCalendarFromYyyymmdd(yyyymmdd);
		return getDateString(cal,showYear);
	}
	
	/**
	 * Gives the weekday from Calendar.DAY_OF_WEEK, then the short month and day separated by
	 * spaces, with ", year" appended when showYear is set.
	 */
	public static String getDateStringWithDay(int yyyymmdd, boolean showYear){
		Calendar cal = getCalendarFromYyyymmdd(yyyymmdd);
		DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getDateStringWithDay->"+yyyymmdd);
		StringBuilder dateString = new StringBuilder();
		if(cal != null)
		{
			dateString.append(getDayShort(cal.get(Calendar.DAY_OF_WEEK)));
			dateString.append(' ');
			dateString.append(getShortMonth(cal.get(Calendar.MONTH)));
			dateString.append(' ');
			dateString.append(cal.get(Calendar.DAY_OF_MONTH));
			
			if(showYear)
			{
				dateString.append(',');
				dateString.append(' ');
				dateString.append(cal.get(Calendar.YEAR));
			}
		}
		return dateString.toString();
	}
	
	public static String getDateString(Calendar cal,boolean showYear){
		StringBuilder dateString = new StringBuilder();
		if(cal != null)
		{
			dateString.append(getShortMonth(cal.get(Calendar.MONTH)));
			dateString.append(' ');
			dateString.append(cal.get(Calendar.DAY_OF_MONTH));
			
			if(showYear)
			{
				dateString.append(',');
				dateString.append(' ');
				dateString.append(cal.get(Calendar.YEAR));
			}
		}
		
		return dateString.toString();
	}
	
	/**
	 * Uses a 12-hour clock: Calendar.HOUR gives 0 for twelve o'clock, which is shown as 12, and
	 * minutes are padded to two digits, so 00:07 reads "12:07 AM".
	 */
	public static String getDateTimeString(Calendar cal, boolean showYear){
		StringBuilder dateString = new StringBuilder();
		if(cal != null)
		{
			dateString.append(getShortMonth(cal.get(Calendar.MONTH)));
			dateString.append(' ');
			dateString.append(cal.get(Calendar.DAY_OF_MONTH));
			
			if(showYear)
			{
				dateString.append(',');
				dateString.append(' ');
				dateString.append(cal.get(Calendar.YEAR));
			}
			
			dateString.append(" ");
			int hourOfDay = cal.get(Calendar.HOUR);
			if(hourOfDay == 0)
			{
				hourOfDay = 12;
			}
			dateString.append(hourOfDay);
			dateString.append(":");
			dateString.append(String.format("%02d", cal.get(Calendar.MINUTE)));
			dateString.append(" ");
			int amPm = cal.get(Calendar.AM_PM);
			dateString.append((amPm==0)?("AM"):("PM"));
		}
		
		return dateString.toString();
	}
	
	/**
	 * showAMPM selects the 12-hour form with an AM/PM suffix; otherwise HOUR_OF_DAY is printed
	 * with no suffix.
	 */
	public static String getTimeString(Calendar cal,boolean showAMPM){
		StringBuilder dateString = new StringBuilder();
		if(cal != null)
		{
			if(showAMPM)
			{
				
				int hourOfDay = cal.get(Calendar.HOUR);
				if(hourOfDay == 0)
				{
					hourOfDay = 12;
				}
				dateString.append(hourOfDay);
				dateString.append(":");
				dateString.append(String.format("%02d", cal.get(Calendar.MINUTE)));
				dateString.append(" ");
				int amPm = cal.get(Calendar.AM_PM);
				dateString.append((amPm==0)?("AM"):("PM"));
			}else
			{
				int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
				if(hourOfDay == 0)
				{
					hourOfDay = 12;
				}
				dateString.append(hourOfDay);
				dateString.append(":");
				dateString.append(String.format("%02d", cal.get(Calendar.MINUTE)));
			}
		}
		return dateString.toString();
	}
	
	/**
	 * The index follows Calendar.MONTH (0 is January); values outside 0 to 11 fall back to
	 * January's name.
	 */
	public static String getShortMonth(int month){
		String monthShort = "";
		switch (month) {
		case 0:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_january);
			break;
		case 1:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_february);
			break;
			
		case 2:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_march);
			break;
		case 3:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_april);
			break;
		case 4:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_may);
			break;
		case 5:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_june);
			break;
		case 6:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_july);
			break;
		case 7:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_august);
			break;
		case 8:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_september);
			break;
		case 9:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_october);
			break;
		case 10:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_november);
			break;
		case 11:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_december);
			break;
		default:
			monthShort = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.short_january);
			break;
		}
		return monthShort;
	}
	
	/**
	 * Same index rule as getShortMonth, but returns full month names.
	 */
	public static String getMonth(int month){
		String monthLong = "";
		switch (month) {
		case 0:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.january);
			break;
		case 1:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.february);
			break;
			
		case 2:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.march);
			break;
		case 3:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.april);
			break;
		case 4:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.may);
			break;
		case 5:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.june);
			break;
		case 6:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.july);
			break;
		case 7:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.august);
			break;
		case 8:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.september);
			break;
		case 9:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.october);
			break;
		case 10:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.november);
			break;
		case 11:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.december);
			break;
		default:
			monthLong = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.january);
			break;
		}
		return monthLong;
	}
	
	/**
	 * Expects Calendar.DAY_OF_WEEK (1 is Sunday to 7 is Saturday); the %7 turns Saturday into 0,
	 * hence its separate case. Negative input falls to the default, Sunday.
	 */
	public static String getDayShort(int day){
		String result = "";
		switch (day%7) {
		
		case Calendar.SUNDAY:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.sunday_short);
			break;
			
		case Calendar.MONDAY:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.monday_short);
			break;
			
		case Calendar.TUESDAY:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.tuesday_short);
			break;

		case Calendar.WEDNESDAY:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.wednesday_short);
			break;
			
		case Calendar.THURSDAY:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.thursday_short);
			break;
			
		case Calendar.FRIDAY:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.friday_short);
			break;

		case 0: //Calendar.SATURDAY % 7
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.saturday_short);
			break;
			
		default:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.sunday_short);
			break;
		}

		DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getDayShort->"+day);
		DisplayLogger.instance().debugLog(enableLogger, "CalendarViewUtils", "getDayShort->"+result);
		return result;
	}
	
	/**
	 * Unlike getDayShort, this takes a zero-based index after %7, with 0 for Sunday through 6 for
	 * Saturday, so 7 also maps to Sunday and negative input falls to the default.
	 */
	public static String getDayInitial(int day){
		String result = "";
		switch (day%7) {
		
		case 0:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.sunday_initial);
			break;
			
		case 1:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.monday_initial);
			break;
			
		case 2:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.tuesday_initial);
			break;

		case 3:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.wednesday_initial);
			break;
			
		case 4:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.thursday_initial);
			break;
			
		case 5:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.friday_initial);
			break;

		case 6:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.saturday_initial);
			break;
			
		default:
			result = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.sunday_initial);
			break;
		}
		return result;
	}
	
	public static boolean isDayPeriodDay(int yyyymmmdd){
		return PeriodUtils.isDayPeriodDay(yyyymmmdd);
	}
	
	/**
	 * True only when a pregnancy record exists and its yyyymmdd is strictly later than the given
	 * start; an equal date gives false.
	 */
	public static boolean isFreshFromPregnancy(int lastPeriodStartYyyymm){
		boolean result = false;
		//check if the latest pregnancy is later than the latest period start
		Periods pregnancyPeriods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy();
		if(pregnancyPeriods != null)
		{
			int pregEndYyyymmdd = pregnancyPeriods.getYyyymmdd();
			
			if(pregEndYyyymmdd>lastPeriodStartYyyymm)
			{
				result = true;
			}
		}
		return result;
	}
	
}
