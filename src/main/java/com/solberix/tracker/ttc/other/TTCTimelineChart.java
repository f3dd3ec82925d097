/*
 * Builds the data for a one-cycle timeline strip and hands it to a TTCTimelineView, which renders
 * it onto a bitmap. plotTimeline first fills columnsArray and numberFactor from the average cycle
 * length. processData then combines the column count with the last period start, that period's end
 * or a default length, and the ovulation date. From these it picks a color per column and a type
 * and color for today. The resulting map, with the labels added under "columns", goes to the view
 * along with numberFactor before the view draws, so getChartBitmap has a drawn result only after
 * plotTimeline has run.
 */
package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/*
 * It sorts out days to be displayed over timeline
 * Draw period, ovulation days on timeline
 * Also finds today's day on timeline and draws circle and number on it.
 * Manage and Populate data to TTCTimelineView 
 */

public class TTCTimelineChart { 
	
	//Private data members//
	
	private TTCTimelineView timelineView; 
	
	/**
	 * Day step between labelled columns, set by getColumnsData: 1 labels every column, 2 or 3
	 * label every second or third, and 0 leaves all labels blank; it is also passed to the view as
	 * its divider count.
	 */
	private int numberFactor = 0;
		
	/**
	 * Column labels, rebuilt on each getColumnsData call; its size fixes how many colored cells
	 * processData and the view produce.
	 */
	private ArrayList<String> columnsArray; 
	
	//Constructor//
	
	/*
	 * Constructor
	 * Initialize timeline view and set factor for number to be displayed on timeline
	 */
	
	public TTCTimelineChart(Context c,DisplayMetrics dm)
	{
		timelineView = new TTCTimelineView(c, dm);	
		numberFactor = 0;
	}
	
	// Public Methods
	
	/*
	 *  Plot timeline on bitmap
	 *  1) Get columns, days to be displayed on timeline 
	 *  2) Process values days on timeline for period days,ovulation fertile days and get color of cell
	 *  3) Get today's days color -which kind of day
	 *  4) Pass value to view, to get plotted on bitmap
	 */
	
	public void plotTimeline()
	{
			// Must run before processData, which reads columnsArray's size to size the color list.
			getColumnsData();
			Map<String, Object> timelineData = processData();
			timelineData.put("columns", columnsArray);
			
			// setDrawingData creates the bitmap that plotTimeline then draws on, so this order is
			// required.
			timelineView.setDrawingData(timelineData, numberFactor);
			timelineView.plotTimeline();
	}
	
	/*
	 * Get plotted timeline bitmap from view
	 */
	
	public Bitmap getChartBitmap()
	{
		return timelineView.getBitmap();
	}
	
	// Private Methods
	
	/*
	 * Get number of segments on timeline - columns dividers
	 * Based on number of segments we start to set number ratio (logic)
	 */
	
	private void getColumnsData()
	{
		columnsArray = new ArrayList<String>();
		int counter;
		
		int averageCycleLength = ApplicationPeriodTrackerLite.getAverageCycleLength();
		
		// For a 28-day average, counter is ceil(28/2.0)=14 with factor 2; for 29 it is 15.
		// Averages of 35 to 47 use fixed counters of 12 to 16 with factor 3, and anything above 47
		// gets one blank column per day.
		if(averageCycleLength <= 16)
		{
			counter = averageCycleLength;
			numberFactor = 1;
		}
		else if(averageCycleLength >=17 && averageCycleLength <= 34)
		{
			counter = (int)Math.ceil(averageCycleLength /2.0);
			numberFactor = 2;
		}
		else if(averageCycleLength >= 35 && averageCycleLength <= 36)
		{
			counter = 12;
			numberFactor = 3;
		}
		else if(averageCycleLength >= 37 && averageCycleLength <= 38)
		{
			counter = 13;
			numberFactor = 3;
		}
		else if(averageCycleLength >= 39 && averageCycleLength <= 41)
		{
			counter = 14;
			numberFactor = 3;
		}
		else if(averageCycleLength >= 42 && averageCycleLength <= 44)
		{
			counter = 15;
			numberFactor = 3;
		}
		else if(averageCycleLength >= 45 && averageCycleLength <= 47)
		{
			counter = 16;
			numberFactor = 3;
		}
		else
		{
			counter = averageCycleLength;
			numberFactor = 0;
		}
		
		DisplayLogger.instance().debugLog(false, "getColumnsData", "counter->" + counter);
		
		// With factor 2 or 3, each pass but the last adds a label plus one or two blanks, and the
		// last pass adds the cycle length itself. For 28 days, i=0..12 add "1","", "3","", ...
		// "25","", then i=13 adds "28", giving 27 entries; for 35 days (factor 3, counter 12)
		// there are 11*3+1 = 34 entries labelled 1, 4, ..., 31, 35.
		for (int i = 0; i < counter; i++) 
		{
			if(numberFactor > 1)
			{
				if(i == counter - 1 )
				{
					columnsArray.add(""+averageCycleLength);
				}
				else
				{
					columnsArray.add((numberFactor * i) + 1 > 0 ? Integer.toString((numberFactor * i) + 1) : "");
					columnsArray.add("");
					
					if(numberFactor ==3)
					{
						columnsArray.add("");
					}
				}
			}
			else if(numberFactor ==1)
			{
				// Factor 1 (averages up to 16) labels every column with its day number, 1 through
				// the average.
				columnsArray.add(""+(i+1));
			}
			else
			{
				// Above 47 days every column is left unlabelled.
				columnsArray.add("");
			}

		}	
	}
	
	/*
	 * Process data of period, ovulation fertile days, today's date
	 */

	private Map<String, Object> processData()
	{
		boolean processLog=false;
		float periodDays, fertileDayStartLoc, fertileDayEndLoc, fertileLength=7.0f;
		Periods lastEnd;
		Periods lastStart;
		Calendar today;
		Map<String, Object> ovulationData;
		
		// Number of colored cells to produce, one per label entry.
		int columnsSize= columnsArray.size();
		 today = Calendar.getInstance();
		int yyyymmddToday=CalendarViewUtils.getYyyymmddFromCalendar(today);
		lastStart=Periods.getLastPeriodStart();
		lastEnd=PeriodUtils.getPeriodEndForPeriodStart(lastStart.getYyyymmdd());
		
		DisplayLogger.instance().debugLog(processLog, "TTCTimelineChart", "processData: lastStart->"+lastStart.getYyyymmdd());
		
		// A recorded end later than the start gives an inclusive length: a 4-day difference
		// between end and start yields 5 period days.
		if(lastEnd != null && lastStart.getYyyymmdd() < lastEnd.getYyyymmdd())
		{
			DisplayLogger.instance().debugLog(processLog, "TTCTimelineChart", "processData: lastEnd->"+ lastEnd.getYyyymmdd());
			periodDays = (1 + CalendarViewUtils.getDifferenceInDays(CalendarViewUtils.getCalendarFromYyyymmdd(lastEnd.getYyyymmdd()),CalendarViewUtils.getCalendarFromYyyymmdd(lastStart.getYyyymmdd())));
		}
		else
		{
			DisplayLogger.instance().debugLog(processLog, "TTCTimelineChart", "processData: lastEnd->"+ null);
	
			int defaultPeriodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();

			// Without a usable end, the period is taken to run up to today, counted inclusively.
			periodDays =  (CalendarViewUtils.getDifferenceInDays(CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmddToday),CalendarViewUtils.getCalendarFromYyyymmdd(lastStart.getYyyymmdd())));
			periodDays += 1f;
			
			// Counts outside the range from the default length to the current-period limit fall
			// back to the default; with a default of 5, a start two days ago gives 3, which is
			// replaced by 5.
			if(periodDays > ApplicationPeriodTrackerLite.getCurrentPeriodLengthLimit() || periodDays < defaultPeriodLength)
			{
				periodDays = defaultPeriodLength;
			}
		}
		
		ovulationData=PeriodUtils.getOvulationCalendarForPeriod(lastStart.getYyyymmdd(),TTCManager.isTTCModeEnabled());
		
		Calendar ovulationDate = (Calendar) ovulationData.get("ovulation_date");	
		// Ovulation as a 0-based offset from the last period start, the same scale used for
		// todayDate and for the column indexes.
		int ovulationDay=CalendarViewUtils.getDifferenceInDays(ovulationDate, CalendarViewUtils.getCalendarFromYyyymmdd(lastStart.getYyyymmdd()));
		
		DisplayLogger.instance().debugLog(processLog, "TTCTimelineChart", "processData: ovulationDay-> "+ ovulationDay);
		
		// The fertile window runs from five days before ovulation through one day after,
		// inclusive: ovulation offset 14 gives offsets 9 to 15, seven days, matching
		// fertileLength, which is otherwise only logged.
		fertileDayStartLoc = ovulationDay-5f;
		fertileDayEndLoc = ovulationDay+1f;
		// 0-based offset of today from the last period start; the view displays it plus one.
		int todayDate=CalendarViewUtils.getDifferenceInDays(today, CalendarViewUtils.getCalendarFromYyyymmdd(lastStart.getYyyymmdd()));
		
		// The period starts at offset 0; the float bounds are truncated to int for the per-column
		// comparison.
		ArrayList<Integer> colorsArray=getColorsArray(columnsSize,0,(int)periodDays,(int)fertileDayStartLoc,(int)fertileDayEndLoc);
		
		DisplayLogger.instance().debugLog(processLog, "TTCTimelineChart", "processData: after compute periodDays-> "+ periodDays);
		DisplayLogger.instance().debugLog(processLog, "TTCTimelineChart", "processData: after compute fertileDayStartLoc-> "+ fertileDayStartLoc);
		DisplayLogger.instance().debugLog(processLog, "TTCTimelineChart", "processData: after compute fertileLength-> "+ fertileLength);
		DisplayLogger.instance().debugLog(processLog, "TTCTimelineChart", "processData: after compute fertileDayEndLoc-> "+ fertileDayEndLoc);
		DisplayLogger.instance().debugLog(processLog, "TTCTimelineChart", "processData: after compute todayDate-> "+ todayDate);
		
		// Today's classification uses the same bounds as the column colors, but keeps the float
		// values.
		Pair<String,Integer> currentDayData=getCurrentDayData(todayDate, 0,periodDays,fertileDayStartLoc,fertileDayEndLoc);
		
		Map<String, Object> timelineData = new HashMap<String, Object>();
		
		timelineData.put("colors", colorsArray);
		timelineData.put("currentday_color", currentDayData.second);
		timelineData.put("currentday_type", currentDayData.first);
		timelineData.put("currentday", todayDate);
		
		return timelineData;
	}
	
	/*
	 * Generate color each segment on timeline depending on values of period, ovulation fertile days
	 */
	
	private ArrayList<Integer> getColorsArray(int columnsSize, int periodDayStartLoc,int periodDaysLength,int fertileDayStartLoc,int fertileDayEndLoc)
	{
		boolean logger=false;
		
		int columnsSizeWithFactor = columnsSize;
		
		ArrayList<Integer> colorsArray =  new ArrayList<Integer>();
		
		int periodColor = Color.rgb(230, 103, 122);
		int fertilizeColor = Color.rgb(66, 111, 17);
		int ovulationColor = Color.rgb(95, 56, 23);
		
		for (int i = 0; i < columnsSizeWithFactor; i++) 
		{
			// Each column index is compared directly with the day offsets, and the period test
			// comes first, so a column in both ranges is colored as period. The period range
			// excludes its end, while the fertile range includes both ends: with period length 5
			// and fertile 9..15, columns 0-4 are period, 9-15 fertile, and the rest take the third
			// color.
			if(i >= periodDayStartLoc && i < periodDayStartLoc + periodDaysLength)
			{
				DisplayLogger.instance().debugLog(logger, "TTCTimelineChart", "getColorsArray pink: i-> "+ i);
				colorsArray.add(periodColor);
			}
			else if(i >= fertileDayStartLoc && i <= fertileDayEndLoc)
			{
				DisplayLogger.instance().debugLog(logger, "TTCTimelineChart", "getColorsArray green: i-> "+ i);
				colorsArray.add(fertilizeColor);
			}
			else 
			{
				DisplayLogger.instance().debugLog(logger, "TTCTimelineChart", "getColorsArray brown: i-> "+ i);
				colorsArray.add(ovulationColor);
			}
		}
		
		return colorsArray;
	}
	
	/*
	 * Get color, type of days for today's days 
	 */

	private Pair<String,Integer> getCurrentDayData(int todayDate,int periodDayStartLoc,float periodDayLength,float fertileDayStartLoc,float fertileDayEndLoc)
	{
		int periodColor = Color.rgb(230, 103, 122);
		int fertilizeColor = Color.rgb(66, 111, 17);
		int ovulationColor = Color.rgb(95, 56, 23);
	
		int currentDayColor;
		String currentDayType;
		
		// Same precedence and bounds as getColorsArray, so today's type matches the color that
		// method gives index todayDate; the remaining case is typed "normal" and takes
		// ovulationColor.
		if(todayDate >= periodDayStartLoc && todayDate < periodDayStartLoc + periodDayLength)
		{
			currentDayType="period";
			currentDayColor=periodColor;
		}
		else if(todayDate >= fertileDayStartLoc && todayDate <= fertileDayEndLoc)
		{
			currentDayType="fertile";
			currentDayColor=fertilizeColor;
		}
		else
		{
			currentDayType="normal";
			currentDayColor=ovulationColor;
		}

		return new Pair<String,Integer>(currentDayType,currentDayColor);
	}
}
