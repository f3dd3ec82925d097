/*
 * Builds a horizontally scrolling bar chart of period lengths in days, with one bar per recorded
 * period start, drawn into a bitmap that an ImageView displays. The constructor builds the view
 * tree, loads the period starts through initializeChartProperties and sends a delayed "draw"
 * message to the handler inherited from ChartGenerator. drawChart takes the window [startIndex,
 * endIndex) of the start list and sorts it into dates. It then passes x and y coordinate maps and
 * the per-date lengths to the ChartViewPeriodAndCycle. When scrolling reaches either edge, the
 * listener moves the window by half a page and redraws after a short delay.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvalin.ChartViewPeriodAndCycle;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeriodDaysChartGenerator extends ChartGenerator {
	private final int PERIOD_CHART = 1;
	/**
	 * Pixel gap trimmed from each bar's right edge, scaled by screen density: at density 2 it is
	 * 12 px.
	 */
	private float X_AXIS_GAP;

	private ImageView periodChartImageView;
	private TextView periodTitleTextView;

	/**
	 * Window into periods, which holds starts newest first, so index 0 is the most recent start
	 * and higher indices are older.
	 */
	private int startIndex;
	private int endIndex;

	private ArrayList<Integer> periods;
	private ArrayList<String> dates;
	private ChartViewPeriodAndCycle periodChartView;

	public PeriodDaysChartGenerator(Context context, DisplayMetrics dimension, int chartHeight) {
		super(context, dimension);
		NUMBER_OF_BARS_PER_PAGE = 7;
		YCOORD_WIDTH = 50;
		MARGIN = 20;

		CHART_HEIGHT = chartHeight;

		X_AXIS_LABEL_WIDTH = 55;

		Y_AXIS_FONT_SIZE = 12;
		X_AXIS_FONT_SIZE = 12;

		X_AXIS_GAP = 6 * dimension.density;

		// Replaces the 7 set above with three screens' worth of bars: a 1080 px screen and a 55 px
		// label width give (1080 / 55) * 3 = 19 * 3 = 57 bars.
		NUMBER_OF_BARS_PER_PAGE = ((dimension.widthPixels / getDimension().getXAxisLabelWidth()) * 3);

		periods = new ArrayList<Integer>();
		dates = new ArrayList<String>();

		periodChartImageView = new ImageView(context);
		periodTitleTextView = new TextView(context);
		periodTitleTextView.setTextColor(Color.BLACK);
		periodTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_period_length));

		LinearLayout linMain = new LinearLayout(context);
		LinearLayout linScroll = new LinearLayout(context);

		linMain.setOrientation(LinearLayout.HORIZONTAL);
		chartLayout.setOrientation(LinearLayout.HORIZONTAL);
		linScroll.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
		LinearLayout.LayoutParams paramsLinScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		linMain.setLayoutParams(paramsMain);
		linScroll.setLayoutParams(paramsLinScroll);

		scroll = new ChartScrollView(context);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				int scrollX = scroll.getScrollX();
				// Reaching the left edge shows the oldest bar in the window, so the window moves
				// toward older starts, but only while unread starts remain past endIndex.
				if (scrollX == 0 && endIndex < periods.size()) {
					startIndex += (NUMBER_OF_BARS_PER_PAGE / 2);
					endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;
					DisplayLogger.instance().debugLog(true, "scrolllistener", "first left");
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							drawChart();
							// The former leftmost bar is now half a page from the end of dates.
							// With 57 dates and a half page of 28, the view scrolls to 29 * 55 =
							// 1595 px.
							int numberOfBarsLeftAfterScroll = (dates.size() - (NUMBER_OF_BARS_PER_PAGE / 2));
							scroll.scrollTo((getDimension().getXAxisLabelWidth() * (numberOfBarsLeftAfterScroll)), scroll.getScrollY());
						}
                    }, 50);
				} else if (scrollX == (periodChartView.chartWidth - getDisplayMetrics().widthPixels) && startIndex > 0) {
					DisplayLogger.instance().debugLog(true, "scrolllistener", "last left");
					startIndex -= (NUMBER_OF_BARS_PER_PAGE / 2);
					endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							drawChart();
							// Puts the screen's right edge at the end of the first half page: 28 *
							// 55 - 1080 = 460 px.
							scroll.scrollTo(((NUMBER_OF_BARS_PER_PAGE / 2) * getDimension().getXAxisLabelWidth()) - getDisplayMetrics().widthPixels,
									scroll.getScrollY());
						}
                    }, 50);
				}
			}
        });

		chartLayout.addView(linMain);

		linMain.addView(scroll);

		scroll.addView(linScroll);
		linScroll.addView(periodChartImageView);
		periodChartImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		initializeChartProperties();
		// The first drawing is requested through a "draw" message that the handler receives 250 ms
		// later.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.obj = "draw";
				handler.sendMessageDelayed(msg, 250);
			}
		}.start();
	}

	/**
	 * Reloads all period starts as yyyymmdd integers and resets the window to the first, newest
	 * page. The chart view is created only once, so repeated calls reuse it.
	 */
	public void initializeChartProperties() {
		DisplayLogger.instance().debugLog(true, "CycleAndPeriodGenerator", "initializeChartProperties");
		periods.clear();
		periods.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsYyyymmddDesc());
		DisplayLogger.instance().debugLog(true, "CycleAndPeriodGenerator", "initializeChartProperties periods->" + periods);
		startIndex = 0;
		endIndex = NUMBER_OF_BARS_PER_PAGE;
		if (periodChartView == null) {
			periodChartView = new ChartViewPeriodAndCycle(context);
			periodChartView.addYear(true);
		}

	}

	@Override
	public void drawChart() {
		// This must run first, because the axis map and the per-date lengths both read dates.
		getDates();

		DisplayLogger.instance().debugLog(true, "CycleAndPeriodGenerator", "drawChart dates->" + dates);
		periodChartView.setChartParameters(getXAxisMap(), true, getYAxisMap(1), getDimension(), getDisplayMetrics());
		periodChartView.addPeriodCycleData(getPeriodDaysForDates());
		//draw the chart
		Bitmap periodBitmap = periodChartView.getBitmap("1");
		periodChartImageView.setImageBitmap(periodBitmap);
		periodChartView.setupDrawingObjects();
		periodChartView.drawChart(periodBitmap);
	}

	/**
	 * To redraw the chart
	 */
	public void redrawChart() {
		//redraw chart
		periodChartView.redrawChart();
		scroll.invalidate();
	}

	/**
	 * To cleanup the resources used
	 */
	public void cleanup() {
		// Assumes the image view's drawable is a BitmapDrawable, as set by drawChart through
		// setImageBitmap.
		Bitmap bitmap;
		//get the bitmap from the chart image
		if (periodChartImageView.getDrawable() != null) {
			bitmap = ((BitmapDrawable) periodChartImageView.getDrawable()).getBitmap();
			//recycle the bitmap if it is not null
			if (bitmap != null) {
				DisplayLogger.instance().debugLog(true, "PeriodGenerator", "cleanup bitmap");
				bitmap.recycle();
			}
		}
	}

	/**
	 * Copies the current window as strings and stops early when endIndex passes the list size.
	 * Equal-length yyyymmdd strings sort in date order, so the bars read oldest to newest.
	 */
	private void getDates() {
		dates.clear();
		List<Integer> periodList = periods;
		dates.ensureCapacity(NUMBER_OF_BARS_PER_PAGE);
		for (int counter = startIndex; counter < endIndex && counter < periodList.size(); counter++) {
			dates.add(""+periodList.get(counter));
		}
		Collections.sort(dates);
	}

	/**
	 * Bar i spans i*w to i*w + w - gap. With w = 55 and a 12 px gap, bar 2 spans 110 to 153. Keys
	 * are date strings, so duplicate starts collapse into one entry.
	 */
	private Map<String, Pair<Float, Float>> getXAxisMap() {
		Map<String, Pair<Float, Float>> xAxisValues = null;
		if (xAxisValues == null) {
			xAxisValues = new HashMap<String, Pair<Float, Float>>();
			int numberOfBars = dates.size();
			int barWidth = (getDimension().getXAxisLabelWidth());
			for (int counter = 0; counter < numberOfBars; counter++) {
				float xStart = (counter) * barWidth;
				float xEnd = (counter) * barWidth + (barWidth - X_AXIS_GAP);
				Object date = dates.get(counter);
				Float startX = xStart;
				Float endX = xEnd;
				Pair<Float, Float> xCoord = new Pair<Float, Float>(startX, endX);
				xAxisValues.put((String) date, xCoord);
			}
		}
		DisplayLogger.instance().debugLog(true, "CycleAndPeriodGenerator", "getXAxisMap() xAxisValues->" + xAxisValues);

		return xAxisValues;
	}

	private Map<Float, Float> getYAxisMap(int chartType) {
		Map<Float, Float> yAxisValues = null;
		if (yAxisValues == null) {
			yAxisValues = new HashMap<Float, Float>();

            // The scale uses every stored start, not just the window, so gridlines stay fixed
            // while paging.
            Pair<Integer, Integer> maxMinValueForY = getMaxMinPeriodDays();
            int maxYValue = maxMinValueForY.first;
            int minYValue = maxMinValueForY.second;
            int range = 4;

            // The range is split into quarters, which gives five gridlines from max down to min.
            // For max 8 and min 0 the step is 2, so the values are 8, 6, 4, 2 and 0.
            float addend = (float) (maxYValue - minYValue) / range;
            // A chart height of 300 with a margin of 20 gives (300 - 60) / 4 = 60, so the
            // gridlines sit at 20, 80, 140, 200 and 260.
            float dataHeight = ((getDimension().getChartHeight() - getDimension().getMargin() * 3) / range);
            int top = getDimension().getMargin();

            int counter = 0;
            for (float yValue = maxYValue; yValue >= minYValue; yValue -= addend) {
                float yLoc = top + counter++ * dataHeight;
                yAxisValues.put(yValue, yLoc);
            }
		}
		DisplayLogger.instance().debugLog(true, "CycleAndPeriodGenerator", "getYAxisMap() yAxisValues->" + yAxisValues);
		return yAxisValues;
	}

    /**
     * Returns the longest period length across all starts as max. min stays 0, so bars are
     * measured from zero.
     */
    private Pair<Integer, Integer> getMaxMinPeriodDays() {
        int max = 0;
        int min = 0;
        ArrayList<Integer> sortedAscPeriods = new ArrayList<Integer>(periods);
        Collections.sort(sortedAscPeriods);
        int defaultPeriodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
        for (int counter = 0; counter < sortedAscPeriods.size(); counter++) {
            int PERIOD_LENGTH = defaultPeriodLength;
            int start;
            boolean isNextPeriodAPeriodStart = false;
            // For the newest start there is no next start, so the search for an end runs from that
            // start up to the current day.
            Calendar nextPerCal = Calendar.getInstance();
            start = sortedAscPeriods.get(counter);
            Calendar startPerCal = CalendarViewUtils.getCalendarFromYyyymmdd(start);

            if (counter + 1 < sortedAscPeriods.size()) {
                nextPerCal = CalendarViewUtils.getCalendarFromYyyymmdd(sortedAscPeriods.get(counter + 1));
                isNextPeriodAPeriodStart = true;
            }
            ArrayList<Periods> endPeriodList = ApplicationPeriodTrackerLite.getDatabaseUtilities().getEndPeriodsBetween(start,
                    CalendarViewUtils.getYyyymmddFromCalendar(nextPerCal));
            if (endPeriodList != null && endPeriodList.size() > 0) {
                Periods endPeriod = endPeriodList.get(0);
                // skip the length when the end falls on the next period's start day
                if (CalendarViewUtils.getYyyymmddFromCalendar(nextPerCal) != endPeriod.getYyyymmdd() || !isNextPeriodAPeriodStart
                        || start == CalendarViewUtils.getYyyymmddFromCalendar(nextPerCal)) {
                    Calendar endCal = CalendarViewUtils.getCalendarFromYyyymmdd(endPeriod.getYyyymmdd());
                    if (endCal != null) {
                        // Counts inclusive days: an end four days after the start gives 5.
                        PERIOD_LENGTH = CalendarViewUtils.getDifferenceInDays(endCal, startPerCal) + 1;
                    }
                }
            }

            if (PERIOD_LENGTH > max) {
                max = PERIOD_LENGTH;
            }
        }
        // Reached when no length exceeds zero, for example with no stored periods. It keeps the y
        // range nonzero, so the quarter step is not zero.
        if (max == min)
            max += 5;
        return new Pair<Integer, Integer>(max, min);
    }

	/**
	 * Produces one length string per entry of dates, in the same order, so each value lines up
	 * with its x-axis key. Starts that have no recorded end fall back to the default length.
	 */
	private ArrayList<String> getPeriodDaysForDates() {
		ArrayList<String> values = new ArrayList<String>();
		int defaultPeriodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
		for (int counter = 0; counter < dates.size(); counter++) {
			int periodLength = defaultPeriodLength;
			int start;
			start = Integer.valueOf(dates.get(counter));
			Calendar startPerCal = CalendarViewUtils.getCalendarFromYyyymmdd(start);
			Periods endPeriod = PeriodUtils.getPeriodEndForPeriodStart(start);
			if (endPeriod != null) {
				Calendar endCal = CalendarViewUtils.getCalendarFromYyyymmdd(endPeriod.getYyyymmdd());
				if (endCal != null) {
					periodLength = CalendarViewUtils.getDifferenceInDays(endCal, startPerCal) + 1;
					DisplayLogger.instance().debugLog(false, "ChartView", "getPeriodDaysForDates: periodLength->");
				}
			}
			values.add(""+periodLength);
		}
		return values;
	}

}
