/*
 * Draws a bar chart of cycle lengths, one bar per recorded period start, into an image inside a
 * horizontally scrolling view, showing a window of NUMBER_OF_BARS_PER_PAGE starts at a time.
 * Period starts are read from the database into two lists: plain yyyymmdd values, and Periods
 * records that carry a type. Each redraw rebuilds the x-axis labels for the current window, the
 * y-axis scale from the longest cycle, and the value of each bar, then paints them into a bitmap.
 * Scrolling to either edge moves the window by half a page and redraws after a short delay; the
 * first draw comes from a delayed handler message sent during construction.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CycleDaysChartGenerator extends ChartGenerator {

	private ChartViewPeriodAndCycle cycleChartView;
	private ImageView cycleChartImageView;
	private TextView cycleTitleTextView;
	private ArrayList<Integer> periods;
	private ArrayList<Periods> periodStartWithPreg;
	private ArrayList<Pair<String, Integer>> dates;
	private float X_AXIS_GAP;
	private int startIndex;
	private int endIndex;
	
	private final int CYCLE_CHART = 0; 	
	/**
	 * Label shown in place of a cycle length when the previous record is not type 0.
	 */
	private final String PREG = CommonUtils.getCommonContext().getString(R.string.cycle_chart_preg_text);

	/**
	 * Sizes are set before the first getDimension call because that call caches them.
	 * NUMBER_OF_BARS_PER_PAGE covers three screen widths of labels: if getXAxisLabelWidth returns
	 * 120 on a 1080 px wide screen, 1080 / 120 = 9, times 3 gives 27.
	 */
	public CycleDaysChartGenerator(Context context, DisplayMetrics dm,
			int height) {
		super(context, dm);

		YCOORD_WIDTH = 50;
		MARGIN = 20;
		CHART_HEIGHT = height;
		X_AXIS_LABEL_WIDTH = 55;
		Y_AXIS_FONT_SIZE = 12;
		X_AXIS_FONT_SIZE = 12;
		// Space left after each bar, converted from 6 dp to pixels.
		X_AXIS_GAP = 6 * dm.density;
		NUMBER_OF_BARS_PER_PAGE = ((dm.widthPixels / this.getDimension()
				.getXAxisLabelWidth()) * 3);

		periods = new ArrayList<Integer>();
		periodStartWithPreg = new ArrayList<Periods>();
		dates = new ArrayList<Pair<String, Integer>>();

		cycleChartImageView = new ImageView(context);
		cycleTitleTextView = new TextView(context);
		cycleTitleTextView.setTextColor(Color.BLACK);
		cycleTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));

		LinearLayout linMain = new LinearLayout(context);
		LinearLayout linScroll = new LinearLayout(context);

		linMain.setOrientation(LinearLayout.HORIZONTAL);
		this.chartLayout.setOrientation(LinearLayout.HORIZONTAL);
		linScroll.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 3);

		LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		linMain.setLayoutParams(params);
		linScroll.setLayoutParams(scrollParams);

		scroll = new ChartScrollView(context);
		scroll.setHorizontalScrollBarEnabled(false);

		// page through the periods when the chart is scrolled to either edge
		scroll.getViewTreeObserver().addOnScrollChangedListener(
				new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						// getXAxisMap lays dates out reversed, so higher list indices sit at the
						// left. At the left edge, with more starts past endIndex, the window moves
						// forward by half a page: with 27 bars per page, indices 0 to 27 become 13
						// to 40.
						int scrollX = scroll.getScrollX();
						if (scrollX == 0 && endIndex < periods.size()) {
							startIndex += (NUMBER_OF_BARS_PER_PAGE / 2);
							endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									drawChart();

									// set the scroll position
									int position = dates.size()
											- (NUMBER_OF_BARS_PER_PAGE / 2);
									// Counts label slots from the left so the bars that were at
									// the left edge stay in view. With 27 dates and a half page of
									// 13, it scrolls to slot 14.
									int scrollPositionX = position
											* getDimension()
													.getXAxisLabelWidth();
									scroll.scrollTo(scrollPositionX,
											scroll.getScrollY());
								}
							}, 50);
						} else if (scrollX == (cycleChartView.chartWidth - getDisplayMetrics().widthPixels)
								&& startIndex > 0) {
							startIndex -= (NUMBER_OF_BARS_PER_PAGE / 2);
							endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									drawChart();

									// set the scroll position
									int position = (NUMBER_OF_BARS_PER_PAGE / 2)
											* getDimension()
													.getXAxisLabelWidth();
									// Puts the right edge of the screen at the end of the first
									// half page, where the bars that were just on screen now sit.
									scroll.scrollTo(
											position
													- getDisplayMetrics().widthPixels,
											scroll.getScrollY());
								}
							}, 50);
						}
					}
				});

		this.chartLayout.addView(linMain);
		linMain.addView(scroll);
		scroll.addView(linScroll);

		linScroll.addView(cycleChartImageView);
		this.cycleChartImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		initializeChartProperties();
		// The first draw is sent from a background thread with a 250 ms delay. The handler runs it
		// on the looper of the thread that built the generator and then scrolls to the right edge.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = "draw";
				handler.sendMessageDelayed(msg, 250);
				return;
			}
		};
		thread.start();

	}

	/**
	 * Reloads both period lists and resets the window to the first page; the chart view is created
	 * once and kept across reloads. getIndex searches periodStartWithPreg starting from a date's
	 * position in periods, so that list must hold each date at the same position or a later one.
	 */
	public void initializeChartProperties() {
		periods.clear();
		periods.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities()
				.getStartPeriodsYyyymmddDesc());
		periodStartWithPreg.clear();
		periodStartWithPreg.addAll(ApplicationPeriodTrackerLite
				.getDatabaseUtilities().getStartPeriodsDesc());
		startIndex = 0;
		endIndex = NUMBER_OF_BARS_PER_PAGE;
		if (this.cycleChartView == null) {
			this.cycleChartView = new ChartViewPeriodAndCycle(context);
			this.cycleChartView.addYear(true);
		}
	}

	/**
	 * getDates must fill the window first, because the x-axis map and the cycle values both read
	 * dates. The bitmap is attached to the ImageView before it is painted, so the painted result
	 * shows without a second setImageBitmap.
	 */
	@Override
	public void drawChart() {
		// get the dates for x-Axis
		getDates();

		this.cycleChartView.setChartParameters(this.getXAxisMap(),
				true, this.getYAxisMap(CYCLE_CHART), this.getDimension(),
				this.getDisplayMetrics());
		this.cycleChartView.addPeriodCycleData(getCycleDays());
		Bitmap cycleBitmap = this.cycleChartView.getBitmap("0");
		this.cycleChartImageView.setImageBitmap(cycleBitmap);
		this.cycleChartView.setupDrawingObjects();
		this.cycleChartView.drawChart(cycleBitmap);

	}

	/**
	 * Leaves the window and axes as they are, only asking the chart view to redraw, then
	 * invalidates the scroll view.
	 */
	public void redrawChart() {
		this.cycleChartView.redrawChart();
		this.scroll.invalidate();
	}

	/**
	 * Recycles the bitmap shown in the image view, so that view must not draw it again; the
	 * drawable has to be a BitmapDrawable for the cast to work.
	 */
	public void cleanup() {
		if (this.cycleChartImageView.getDrawable() != null) {
			Bitmap bmp = ((BitmapDrawable) this.cycleChartImageView
					.getDrawable()).getBitmap();
			if (bmp != null) {
				DisplayLogger.instance().debugLog(true, "CycleGenerator",
						"cleanup bitmap");
				bmp.recycle();
			}
		}
	}

	/**
	 * Pairs each start in the window with its position in periodStartWithPreg. The window is
	 * clipped at the end of the list, so the last page can hold fewer than NUMBER_OF_BARS_PER_PAGE
	 * entries.
	 */
	private void getDates() {
		dates.clear();

		for (int i = startIndex; i < endIndex && i < periods.size(); i++) {
			Pair<String, Integer> dateItem = new Pair<String, Integer>(
					""+String.valueOf(periods.get(i)), getIndex(i, periods.get(i)));
			dates.add(dateItem);
		}
	}

	/**
	 * Scans forward from the given position for the first record with the same yyyymmdd.
	 */
	private int getIndex(int startIndex, int period) {
		int index = -1;
		while (index == -1) {
			Periods temp = periodStartWithPreg.get(startIndex);
			if (temp.getYyyymmdd() == period) {
				index = startIndex;
				break;
			}
			startIndex++;
		}
		return index;
	}

	/**
	 * Maps each date label to the left and right pixel edges of its bar, with the last entry of
	 * dates placed leftmost. Example with a label width of 100 and a gap of 12: slot 0 spans 0 to
	 * 88 and slot 1 spans 100 to 188. Duplicate labels would overwrite each other in the map.
	 */
	private Map<String, Pair<Float, Float>> getXAxisMap() {
		Map<String, Pair<Float, Float>> result = null;
		if (result == null) {
			result = new HashMap<String, Pair<Float, Float>>();
			float offsetX = this.X_AXIS_GAP;
			int n = this.dates.size();
			int width = this.getDimension().getXAxisLabelWidth();
			for (int i = 0, j = n - 1; i < n; i++, j--) {
				float leftVal = i * width;
				float rightVal = (i * width) + (width - offsetX);
				Pair<Float, Float> dateVal = new Pair<Float, Float>(leftVal,
						rightVal);
				result.put(this.dates.get(j).first, dateVal);
			}
		}
		return result;
	}

	/**
	 * Maps axis values to pixel rows. The span from min to max is cut into 4 steps, and the usable
	 * height (chart height less three margins) into 4 rows starting one margin from the top, with
	 * max at the top. Example: max 32, min 0, height 400, margin 20 give a step of 8 and a row of
	 * 85, so 32 maps to 20, 24 to 105, and so on down to 0 at 360.
	 */
	private Map<Float, Float> getYAxisMap(int chartType) {
		Map<Float, Float> result = null;
		if (result == null) {
			result = new HashMap<Float, Float>();

			Pair<Integer, Integer> minMaxValues = this.getMaxMinCycleDays();

			int max = minMaxValues.first, min = minMaxValues.second, n = 4;
			float step = (float) (max - min) / n, v = max;
			float y = (this.getDimension().getChartHeight() - (this
					.getDimension().getMargin() * 3))
					/ n;
			int top = this.getDimension().getMargin();
			for (int i = 0; v >= min; i++, v -= step) {
				float val = top + (i * y);
				result.put(v, val);
			}
		}
		return result;
	}

	/**
	 * Finds the longest gap in days between neighbouring records where neither one is type 3; min
	 * stays 0. If no pair qualifies or the largest gap is 0, max becomes 5, so the axis span is
	 * never zero.
	 */
	private Pair<Integer, Integer> getMaxMinCycleDays() {
		int max = 0;
		int min = 0;

		for (int i = 0; i < periodStartWithPreg.size() - 1; i++) {
			int index1 = i;
			int index2 = i + 1;

			int item1Type = periodStartWithPreg.get(index1).getType();
			int item2Type = periodStartWithPreg.get(index2).getType();

			// entries of type 3 are left out of the cycle length range
			if (item1Type != 3
					&& item2Type != 3) {
				Calendar c = Calendar.getInstance();

				int startPeriod1 = periodStartWithPreg.get(index1)
						.getYyyymmdd();
				Calendar startPerCal1 = CalendarViewUtils
						.getCalendarFromYyyymmdd(startPeriod1);
				int startPeriod2 = periodStartWithPreg.get(index2)
						.getYyyymmdd();
				Calendar startPerCal2 = CalendarViewUtils
						.getCalendarFromYyyymmdd(startPeriod2);
				int cycleDays = CalendarViewUtils.getDifferenceInDays(
						startPerCal1, startPerCal2);
				if (cycleDays > max) {
					max = cycleDays;
				} 
			}
		}
		if(max == min){
			max += 5;
		}
		return new Pair<Integer, Integer>(max, min);
	}

	/**
	 * Builds one label per date, walking dates in reverse to match the x-axis layout. The label is
	 * the gap in days to the record just before it in periodStartWithPreg when that record is type
	 * 0, PREG for any other type, and "0" for the first record, which has nothing before it.
	 */
	private ArrayList<String> getCycleDays() {
		ArrayList<String> result = new ArrayList<String>();

		for (int i = dates.size() - 1; i >= 0; i--) {
			String cycleDays = "0";
			int index2 = dates.get(i).second;
			Periods previousPeriod;
			int startPeriod1 = Integer.valueOf(dates.get(i).first);

			if (index2 - 1 >= 0) {
				previousPeriod = periodStartWithPreg.get(index2 - 1);
				// type 0 entries give a cycle length, any other type is shown as pregnancy
				if (previousPeriod.getType() == 0) {
										
					Calendar startPerCal1 = CalendarViewUtils
							.getCalendarFromYyyymmdd(startPeriod1);
					Calendar startPerCal2 = CalendarViewUtils
							.getCalendarFromYyyymmdd(previousPeriod
									.getYyyymmdd());
					cycleDays = ""
							+ CalendarViewUtils.getDifferenceInDays(
									startPerCal1, startPerCal2);
				} else {
					cycleDays = this.PREG;
				}

			} else {
				cycleDays = "0";
			}

			result.add(cycleDays);
		}
		return result;
	}

}
