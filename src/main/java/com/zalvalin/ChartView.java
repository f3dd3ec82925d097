/*
 * Renders a chart of labelled columns with period and fertile bars, cycle-day labels, heart
 * markers and horizontal grid lines. setChartParameters stores each column's pixel x-span and each
 * value's pixel row and sizes the width. The add* setters supply per-column strings, and
 * setupDrawingObjects turns all of this into paths, rectangles and points. onDraw only paints
 * those precomputed objects, so setupDrawingObjects must run after the setters and before any
 * draw. drawChart renders offscreen into a bitmap that getBitmap takes from, or creates for, a
 * pool keyed by the pixel area.
 */
package com.zalvalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.BitmapPool;
import com.solberix.tracker.utils.BitmapPoolsCreator;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * View class that draws the chart.
 * Supports offscreen rendering - with a custom bitmap or default cached Bitmap
 *
 */
public class ChartView extends View {

	// constants for this chart
	protected ChartDimension dimension;
	
	/**
	 * Column count, taken from the size of the dates map in setChartParameters.
	 */
	private int NUMBER_OF_BARS;
	/**
	 * Pixel width of one column: the density-scaled x-axis label width.
	 */
	private int BAR_WIDTH;
	/**
	 * Pixel width of the whole chart: columns times column width, raised to the screen width when
	 * smaller; also the width of pooled bitmaps.
	 */
	public int chartWidth;
	private final int barsPeriod_COLOR = 0xffeac3cd;
	private final int barsFertile_COLOR = 0xff90b165;
	private final int cycleday_FONT = 11;
	private final int cycleday_COLOR = 0xff6d6c6b;
	private final int barsPeriodFertile_FONT = 10;
	private boolean isXAxisDate;
	private boolean includeYear = false;
	private final int barsPeriodFertile_COLOR = 0xffffffff;
	
	/**
	 * Shared by every section of onDraw; color, stroke and text size carry over between sections,
	 * so each section sets the values it relies on.
	 */
	private Paint paint = new Paint();
	/**
	 * Kept between calls so drawChart can rebind it while the bitmap width is unchanged;
	 * redrawChart paints into whatever bitmap it was last bound to.
	 */
	private Canvas chartCanvas;
	
	/**
	 * Filled by setupDrawingObjects, one path per sorted x label, so index i matches
	 * xAxisLabels.get(i) in onDraw.
	 */
	private ArrayList<Path> xAxisLabelPathArray = new ArrayList<Path>();
	private ArrayList<Path> cycleDayLabelPathArray = new ArrayList<Path>();
	private ArrayList<Point> intimateLocations = new ArrayList<Point>();
	/**
	 * Each rect is added together with a path in fertilePath (and each period rect with one in
	 * periodPath), so the same index pairs a bar with its label path.
	 */
	private ArrayList<Rect> fertileRects = new ArrayList<Rect>();
	private ArrayList<Rect> periodRects = new ArrayList<Rect>();
	private ArrayList<Path> fertilePath = new ArrayList<Path>();
	private ArrayList<Path> periodPath = new ArrayList<Path>();
	
	/**
	 * Start and end points of one full-width horizontal line per y value.
	 */
	private ArrayList<Pair<Point, Point>> grayLines = new ArrayList<Pair<Point, Point>>();
	private Rect chartRect = new Rect();
	
	protected ArrayList<String> xAxisLabels = new ArrayList<String>();
	protected ArrayList<Float> yLocValues = new ArrayList<Float>();
	
	/**
	 * Label string to the left and right pixel x of its column; with a date axis the key is a
	 * yyyymmdd number written as text.
	 */
	protected Map<String, Pair<Float, Float>> xCoordData = new HashMap<String, Pair<Float, Float>>();
	/**
	 * Data value to the pixel y of its grid line.
	 */
	protected Map<Float, Float> yCoordData = new HashMap<Float, Float>();
	
	/**
	 * Per-column strings, indexed by sorted label position; when non-empty, each needs at least
	 * one entry per label or setupDrawingObjects fails on get(i).
	 */
	private ArrayList<String> dataCycleArray = new ArrayList<String>();
	private ArrayList<String> barsPeriod = new ArrayList<String>();
	private ArrayList<String> barsFertile = new ArrayList<String>();
	private ArrayList<String> intimateArray = new ArrayList<String>();
	
	private Bitmap intimateBitmap;
	

	public ChartView(Context context) {
		super(context);
		
		// draw intimate
		intimateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.heart);
	}
	
	public void setChartParameters(Map<String, Pair<Float, Float>> dates, boolean xAxisDates, Map<Float, Float> yData, ChartDimension dimension, DisplayMetrics displayMetrics) {
		// clear internal data objects
		xCoordData.clear();
		xCoordData.putAll(dates);
		
		yCoordData.clear();
		yCoordData.putAll(yData);
		
		// x axis labels
		xAxisLabels.clear();
		xAxisLabels.addAll(xCoordData.keySet());
		// String sort; this order fixes the column index i that every per-column list is read
		// with. Equal-length yyyymmdd keys sort chronologically.
		Collections.sort(xAxisLabels);
		
		// y axis labels
		yLocValues.clear();
		yLocValues.addAll(yCoordData.keySet());
		// Ascending, so index 0 holds the bottom line's value and the last index the top line's.
		Collections.sort(yLocValues);
		
		this.dimension = dimension;
		
		isXAxisDate = xAxisDates;
		
		NUMBER_OF_BARS = dates.size();
		BAR_WIDTH = dimension.getXAxisLabelWidth();
		
		// Example: 40 columns of 30 px give 1200, which stays on a 1080-px screen; 20 columns give
		// 600, raised to 1080.
		chartWidth = NUMBER_OF_BARS * BAR_WIDTH;
		
		if (chartWidth < displayMetrics.widthPixels) {
			chartWidth = displayMetrics.widthPixels;
		}
	}
	
	public void addYear(boolean flag) {
		includeYear = flag;
	}
	
	/**
	 * Needs setChartParameters first and at least one y value, since yLocValues.get(0) is read;
	 * data set through the add* setters shows only after this runs again.
	 */
	public void setupDrawingObjects() {
		// clear all data objects
		chartRect.left = 0;
		chartRect.top = 0;
		chartRect.right = chartWidth;
		// Height is the unscaled value from ChartDimension, not multiplied by density.
		chartRect.bottom = dimension.getChartHeight();
		
		xAxisLabelPathArray.clear();
		cycleDayLabelPathArray.clear();
		intimateLocations.clear();
		fertileRects.clear();
		periodRects.clear();
		fertilePath.clear();
		periodPath.clear();
		grayLines.clear();
		
		// Prepare all data
		
		// Consider all X axis Labels (dates)
		
		// find the yLoc associated with bottomKey. 
		// This is to be used as the yValue of the bottom axis
		float bottomKey = yLocValues.get(0);
		float bottomLineY = yCoordData.get(bottomKey);
		
		DisplayLogger.instance().debugLog(false, "ChartView", "bottomKey->"+bottomKey);
		DisplayLogger.instance().debugLog(false, "ChartView", "setupdrawingobjects:bottomLineY->"+bottomLineY);
		
		// -1 marks that no bar run is open; a run opens when X1 takes a column's left x.
		float fertileX1 = -1;
		float fertileX2 = -1;
		float periodX1 = -1;
		float periodX2 = -1;
		boolean completedPeriod = false;
		boolean completedFertile = false;

		DisplayLogger.instance().debugLog(true, "ChartView", "setupdrawingobjects: xAxisLabels->"+xAxisLabels);
		
		for (int i=0; i < xAxisLabels.size(); i++) {
			String date = xAxisLabels.get(i);
			
			String formattedDate = date;
			
			if (isXAxisDate && (formattedDate.length() > 0)) {
				// Turns the yyyymmdd text into M/D or M/D/YY so the measured width matches the
				// text onDraw prints.
				formattedDate = getStringFormatForDate(Integer.valueOf(formattedDate), includeYear);
			}
			// Getting Rect of the label text
			Rect dataRect = getTextRect(formattedDate, dimension.getXAxisFontSize());
			
			// define a path object for the bottom axis label
			Path datePath = new Path();
			
			// Pair of x coordinates
			float x1 = xCoordData.get(date).first;
			float x2 = xCoordData.get(date).second;
			
			// Centres the text in its column: x1=100, x2=140 and a text width of 20 give
			// (240-20)/2 = 110, so the text spans 110 to 130. The path runs on to x2.
			float xLoc1 = ((x2 + x1) - dataRect.width()) / 2f;
			
			float xLoc2 = x2;
			
			// Text baseline sits one margin below the bottom grid line.
			float y = bottomLineY + dimension.getMargin(); 
			
			datePath.moveTo(xLoc1, y);
			datePath.lineTo(xLoc2, y);
			
			xAxisLabelPathArray.add(datePath);
			
			
			if (dataCycleArray.size() > 0) {
				// draw the cycle day label assuming array is in 1-1 order
				String cycleDay = dataCycleArray.get(i);
				
				Rect cycleDayRect = getTextRect(cycleDay, (int)(cycleday_FONT * dimension.getDensity()));
				
				float cycleDayXLoc1 = ((x2 + x1) - cycleDayRect.width()) / 2f;
				float cycleDayXLoc2 = x2;
				// Second row, just under the date row: with a margin of 10 at density 2 it sits at
				// y + 20 - 10 = y + 10.
				float cycleDayY = y + (dimension.getMargin() - 5 * dimension.getDensity());
				
				// define a path object for the cycle day label
				Path cycleDayPath = new Path();
				
				cycleDayPath.moveTo(cycleDayXLoc1, cycleDayY);
				cycleDayPath.lineTo(cycleDayXLoc2, cycleDayY);
				
				cycleDayLabelPathArray.add(cycleDayPath);
			}
			
			// find location of the period bars
			if (!barsPeriod.isEmpty()) {
				// period not empty. this means a bar rect needs to be made
				String periodData = barsPeriod.get(i);
				
				// Any non-null entry counts as a period day, whereas a fertile day needs the text
				// "Fertile".
				if (periodData != null) {
					if (periodX1 <= -1) {
						// set the periodX1 
						periodX1 = x1;
					} 
					
					// continously set periodX2 to the current x2
					periodX2 = x2;
				} else {
					// period not present for the day. 
					if (periodX1 > -1) {
						// this would be the end
						completedPeriod = true;
					}
				}
			}
			
			// if completed set periodRect
			if ((completedPeriod) || ((i >= (xAxisLabels.size() - 1)) && (periodX1 > -1))) {
				DisplayLogger.instance().debugLog(true, "ChartView", "periodX1->"+periodX1);
				DisplayLogger.instance().debugLog(true, "ChartView", "periodX2->"+periodX2);
				// Bar reaches from the top margin down to the bottom grid line.
				Rect barRect = new Rect((int) periodX1, dimension.getMargin(), (int) periodX2, (int) bottomLineY);
				periodRects.add(barRect);

				// draw the corresponding Path too
				Path p = new Path();
				// Path for the bar's caption, at twice the margin from the top, spanning the bar's
				// width.
				p.moveTo(periodX1, dimension.getMargin() * 2);
				p.lineTo(periodX2, dimension.getMargin() * 2);
				periodPath.add(p);
				
				// reset variables
				periodX1 = -1;
				periodX2 = -1;
				completedPeriod = false;
			}
			
			// find locations of the fertile bars
			if (!barsFertile.isEmpty()) {
				String fertileData = barsFertile.get(i);
				
				// Matched without regard to case; a null or any other text counts as a gap day
				// that ends an open run.
				if (fertileData != null && fertileData.equalsIgnoreCase("Fertile")) {
					if (fertileX1 <= -1) {
						// set the fertileX1 as current x1
						fertileX1 = x1;
					} 
					
					// continuously set fertileX2
					fertileX2 = x2;
					
				} else {
					// fertile not present for the day
					if (fertileX1 > -1) {
						// this would be the end
						completedFertile = true;
					}
					
					
				}
			}
			
			// if completed set fertileRect
			if ((completedFertile) || ((i >= (xAxisLabels.size() - 1)) && (fertileX1 > -1))) {
				DisplayLogger.instance().debugLog(true, "ChartView", "adding to fertile->");
				Rect barRect = new Rect((int) fertileX1, dimension.getMargin(), (int) fertileX2, (int) bottomLineY);
				fertileRects.add(barRect);
				
				// draw the corresponding Path too
				Path p = new Path();
				p.moveTo(fertileX1, dimension.getMargin() * 2);
				p.lineTo(fertileX2, dimension.getMargin() * 2);
				fertilePath.add(p);
				
				// reset variables
				fertileX1 = -1;
				fertileX2 = -1;
				completedFertile = false;
			}
			
			if (!intimateArray.isEmpty()) {
				String intimateData = intimateArray.get(i);
				
				if (intimateData != null && intimateData.equalsIgnoreCase("intimate")) {
					// find the center of x1 and x2
					float intimateLeft = ((x2 + x1)/2f) - (intimateBitmap.getWidth()/2);
					intimateLocations.add(new Point((int) intimateLeft, (int) (bottomLineY - intimateBitmap.getHeight())));
				}
			}
		}
		
		
		// Consider all data points
		
		// gray lines
		for (int i=0; i < yLocValues.size(); i++) {
			float key = yLocValues.get(i);
			float yLoc = yCoordData.get(key);
			Point p1 = new Point(0, (int) yLoc);
			Point p2 = new Point(chartWidth, (int) yLoc);
			Pair<Point, Point> pair = new Pair<Point, Point>(p1, p2);
			grayLines.add(pair);
		}
	}
	
	/**
	 * A new Canvas is made when none exists or the bitmap width differs; draw() then runs onDraw
	 * onto that bitmap.
	 */
	public void drawChart(Bitmap bitmap) {
		if ((chartCanvas == null) || (bitmap.getWidth() != chartCanvas.getWidth())) {
			chartCanvas = new Canvas();
		}
		
		chartCanvas.setBitmap(bitmap);
		draw(chartCanvas);
	}
	
	public void redrawChart() {
		// draw the charts 
		draw(chartCanvas);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		DisplayLogger.instance().debugLog(false, "ChartView", "onDraw");
		
		// Black fill first, then chartRect in white, so anything outside chartRect stays black.
		canvas.drawColor(Color.BLACK);
		
		// draw the chart background
		paint.setColor(Color.WHITE);
		canvas.drawRect(chartRect, paint);
		
		float topKey = yLocValues.get(yLocValues.size() - 1);
		float topLineY = yCoordData.get(topKey);
		
		// get the y val of the bottom line
		float bottomKey = yLocValues.get(0);
		float bottomLineY = yCoordData.get(bottomKey);
		
		// redraw the temperature axis
		paint.setColor(Color.LTGRAY);
		// Vertical axis at x = 0, from the top value's row to the bottom value's row.
		canvas.drawLine(0, topLineY, 0, bottomLineY, paint);
		
		// change the color to black
		paint.setStrokeWidth(1f);
		paint.setColor(Color.BLACK);
		paint.setTextSize(dimension.getXAxisFontSize());
		
		// draw the x axis labels
		DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: xAxisLabelPathArray->"+xAxisLabelPathArray.size());
		for (int i=0; i < xAxisLabelPathArray.size(); i++) {
			
				// Labels are formatted again here in the same way as in setupDrawingObjects, so
				// each text fits the path measured for it.
				String data = xAxisLabels.get(i);
				
				String formattedDate = data;
				
				if (isXAxisDate && (formattedDate.length() > 0)) {
					formattedDate = getStringFormatForDate(Integer.valueOf(formattedDate), includeYear);
				}
				
				DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: plotting x axis data->"+data);
				Path datePath = xAxisLabelPathArray.get(i);
				canvas.drawTextOnPath(formattedDate, datePath,0, 0, paint);	
			
		}
		
		// draw the cycle values
		paint.setColor(cycleday_COLOR);
		paint.setTextSize(cycleday_FONT * dimension.getDensity());
		for (int i=0; i < cycleDayLabelPathArray.size(); i++) {
			String cycleDay = dataCycleArray.get(i);
			// A null cycle day prints as empty text; the path list holds an entry for every label
			// once cycle data is set.
			if (cycleDay == null) {
				cycleDay = "";
			}
			
			Path datePath = cycleDayLabelPathArray.get(i);
			canvas.drawTextOnPath(cycleDay, datePath, 0f, 0f, paint);
		}
				
		// draw all the period periods
		DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: periodRects->"+periodRects.size());
		for (int i=0; i < periodRects.size(); i++) {
			paint.setColor(Color.TRANSPARENT);
			paint.setStyle(Style.FILL);
			paint.setColor(barsPeriod_COLOR);
			paint.setStrokeWidth(3);
			Rect barRect = periodRects.get(i);
			
			canvas.drawRect(barRect, paint);
			
			// draw the PERIOD FOR THE RECT
			paint.setColor(barsPeriodFertile_COLOR);
			paint.setStrokeWidth(0);
			paint.setTextSize(barsPeriodFertile_FONT * dimension.getDensity());
			
			// Measured at the same size the paint uses, so its width can centre the caption.
			Rect periodRect = getTextRect("PERIOD", (int)(barsPeriodFertile_FONT * dimension.getDensity()));
			
			Path p = periodPath.get(i);
			// Offset along the path, which starts at the bar's left edge: a 100-px bar and 40-px
			// text give 50 - 20 = 30 (integer division).
			canvas.drawTextOnPath("PERIOD", p, ((barRect.right - barRect.left)/2) - (periodRect.width()/2), 0, paint);
		}
		
		// draw all the fertile periods
		DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: fertileRects->"+fertileRects.size());
		for (int i=0; i < fertileRects.size(); i++) {
			// draw the rect and the label
			paint.setColor(Color.TRANSPARENT);
			paint.setStyle(Style.FILL);
			paint.setColor(barsFertile_COLOR);
			paint.setStrokeWidth(3);
			Rect barRect = fertileRects.get(i);
			
			canvas.drawRect(barRect, paint);
			
			// draw the FERTILE FOR THE RECT
			paint.setColor(barsPeriodFertile_COLOR);
			paint.setStrokeWidth(0);
			paint.setTextSize(barsPeriodFertile_FONT * dimension.getDensity());

			Path p = fertilePath.get(i);
			
			Rect fertileRect = getTextRect("FERTILE", (int)(barsPeriodFertile_FONT * dimension.getDensity()));
			
			canvas.drawTextOnPath("FERTILE", p, ((barRect.right - barRect.left)/2) - (fertileRect.width()/2), 0, paint);
		}
		
		// Grid lines need a thin gray stroke after the white captions.
		paint.setStrokeWidth(1);
		paint.setColor(Color.LTGRAY);
		
		// draw the gray lines
		DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: grayLines->"+grayLines.size());
		for (int i=0; i < grayLines.size(); i++) {
			Pair<Point, Point> p  = grayLines.get(i);
			Point p1 = p.first;
			Point p2 = p.second;
			
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		}
		
		DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: intimateLocations->"+intimateLocations.size());
		// draw the intimate markers
		for (int i=0; i < intimateLocations.size(); i++) {
			Point p = intimateLocations.get(i);
			
			// Drawn last, so hearts sit above bars and grid lines.
			canvas.drawBitmap(intimateBitmap, p.x, p.y, null);
		}
	}
	
	/**
	 * Replaces the previous markers; they appear after the next setupDrawingObjects.
	 */
	public void addIntimatePoint(ArrayList<String> intimatePoints) {
		intimateArray.clear();
		intimateArray.addAll(intimatePoints);
	}
	
	public void addBarsPeriod(ArrayList<String> bars) {
		barsPeriod.clear();
		barsPeriod.addAll(bars);
		DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "addBarsPeriod->"+bars);
	}
	
	public void addBarsFertile(ArrayList<String> bars) {
		barsFertile.clear();
		barsFertile.addAll(bars);
		DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "addBarsFertile->"+bars);
	}
	
	public void addCycleDataArray(ArrayList<String> data) {
		dataCycleArray.clear();
		dataCycleArray.addAll(data);
		DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "dataCycleArray->"+dataCycleArray);
	}
	
	/**
	 * Pool key is the pixel area written as a decimal string, e.g. 1200 × 300 gives "360000".
	 */
	public Bitmap getBitmap() {
		Bitmap bitmapChart = null;
		
		// see if a bitmap is available, otherwise create a fresh one
		String key = Integer.toString((chartWidth * dimension.getChartHeight()));
		BitmapPool bpSmall = BitmapPoolsCreator.getBitmapPool(key);

		if (bpSmall != null) {
			bitmapChart = bpSmall.getBitmap(chartWidth, dimension.getChartHeight());
			DisplayLogger.instance().debugLog(true, "ChartView", "getBitmap - reuse" + bitmapChart.getWidth());
		}

		// A fresh bitmap is made when there is no pool or it gave nothing usable; it is handed to
		// the pool through returnBitmap and still returned to the caller.
		if ((bitmapChart == null) || (bitmapChart.isRecycled())) {
			bitmapChart = Bitmap.createBitmap(chartWidth, dimension.getChartHeight(), Config.ARGB_8888);
			DisplayLogger.instance().debugLog(true, "ChartView", "getBitmap - created freshs" + bitmapChart.getWidth());
			// hand the fresh bitmap over to the bitmap pool
			if (bpSmall == null) {
				bpSmall = BitmapPoolsCreator.createBitmapPool(chartWidth, dimension.getChartHeight(), 1, key);
			}
			
			bpSmall.returnBitmap(bitmapChart);
		}
		
		return bitmapChart;
	}
	
	public Bitmap getBitmap(String extraKey) {
		Bitmap bitmapChart = null;
		
		// see if a bitmap is available, otherwise create a fresh one
		String key = Integer.toString((chartWidth * dimension.getChartHeight())) + extraKey;
		BitmapPool bpSmall = BitmapPoolsCreator.getBitmapPool(key);

		if (bpSmall != null) {
			bitmapChart = bpSmall.getBitmap(chartWidth, dimension.getChartHeight());
			DisplayLogger.instance().debugLog(true, "ChartView", "getBitmap with key - reuse" + bitmapChart.getWidth());
		}

		if ((bitmapChart == null) || (bitmapChart.isRecycled())) {
			bitmapChart = Bitmap.createBitmap(chartWidth, dimension.getChartHeight(), Config.ARGB_8888);
			DisplayLogger.instance().debugLog(true, "ChartView", "getBitmap with key - created freshs" + bitmapChart.getWidth());
			// hand the fresh bitmap over to the bitmap pool
			if (bpSmall == null) {
				bpSmall = BitmapPoolsCreator.createBitmapPool(chartWidth, dimension.getChartHeight(), 1, key);
			}
			
			bpSmall.returnBitmap(bitmapChart);
		}
		
		return bitmapChart;
	}
	
	public void cleanupBitmap() {
	}
	
	/**
	 * Maps a data value to a pixel y. An exact match returns the stored row; otherwise the walk
	 * stops at a bracketing pair and interpolates linearly. Returns -1 when the list is empty.
	 */
	protected float getYLocOfPoint(float value) {
		// get the yVal corresp to y
		float yLoc = -1f;

		boolean finishedSearching = false;
		float val1 = 0f;
		float val2 = 0f;

		for (int i=0; i < yLocValues.size(); i++) {
			// y values are in ASC order
			val1 = yLocValues.get(i);
			
			// Exact float equality after unboxing; near values fall through to interpolation.
			if (Float.valueOf(val1) == value) {
				yLoc = yCoordData.get(val1);
				break;
			}

			val2 = yLocValues.get(i+1);

			// Stops either when the next value is the last one or when it is below the target.
			if ((i+1) == (yLocValues.size() - 1)) {
				finishedSearching = true;
				break;
			} else if (val2 < value) {
				finishedSearching = true;
				break;
			}

		}

		if (finishedSearching) {
			// need to compute the y value in between val1 & val2
			float yLoc1 = yCoordData.get(val1);
			float yLoc2 = yCoordData.get(val2);

			// Example: 36.0 at y 400 and 37.0 at y 200 give a gap of 200 / -1 = -200, so 36.5 maps
			// to 400 - (-0.5 × -200) = 300.
			float pixelGap = (yLoc1 - yLoc2)/(val1 - val2);

			yLoc = (int) (yLoc1 - ((val1 - value) * pixelGap));
		}
		
		DisplayLogger.instance().debugLog(false, "ChartView", "getYLocOfPoint->"+value);
		DisplayLogger.instance().debugLog(false, "ChartView", "getYLocOfPoint->"+yLoc);
		return yLoc;

	}
	
	private String getStringFormatForDate(int yyyymmdd, boolean withYear) {
		// format:
		// M/D - OR
		// M/D/YY
		

		Calendar cal = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
		
		// Calendar months start at 0, so the +1 makes month index 2 print as 3.
		String formattedDate = "" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
		
		if (withYear) {
			String year = "" + cal.get(Calendar.YEAR);

			// substring(2) keeps the last two digits of a four-digit year.
			formattedDate = formattedDate + '/'
					+ year.substring(2, year.length());
		}

		return formattedDate;

	}
	
	/**
	 * Measures text with a fresh Paint that has only the size set, so it is unaffected by the
	 * view's shared paint; null text gives an all-zero rect.
	 */
	protected Rect getTextRect(String textString, int fontSize) {
		Rect rectTemp = new Rect();
		rectTemp.set(0,0,0,0);
		
		if (textString != null) {
			Paint paint = new Paint();
			paint.setTextSize(fontSize);
			paint.getTextBounds(textString, 0, textString.length(), rectTemp);
		}
		
		return rectTemp;
	}
}
