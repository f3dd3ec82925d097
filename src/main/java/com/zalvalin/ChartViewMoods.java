/*
 * Draws one bar per mood, its top set by that mood's percentage, with a grey label above it
 * showing the percentage to one decimal and the raw count in brackets. addMoodsData replaces both
 * maps. setupDrawingObjects then builds one Rect and one label Path for each entry of xAxisLabels.
 * onDraw walks those lists by index and looks the same labels up again in the maps. Both maps must
 * hold every label in xAxisLabels, since a missing key unboxes null and throws.
 */
package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * The class which is responsible for the plot of mood percentage chart.
 *
 */
public class ChartViewMoods extends ChartView {
	private final int percentagetext_COLOR =0xff989898;
	private final int moodbar_COLOR = 0xff819f5a;
	/**
	 * Font size and gap are in density-independent units and are multiplied by
	 * dimension.getDensity() before use.
	 */
	private final int percentagetext_FONT = 12;
	private final float whitebar_GAP = 7;
	/**
	 * Percentage per mood, keyed by the same strings as xAxisLabels.
	 */
	private Map<String, Float> valuesMap;
	private Map<String, Integer> moodsCountMap;
	private Paint paint = new Paint();
	/**
	 * barRects and percentPaths are parallel: index i in each belongs to xAxisLabels.get(i).
	 */
	private ArrayList<Rect> barRects = new ArrayList<Rect> ();
	private ArrayList<Path> percentPaths = new ArrayList<Path>();
	
	public ChartViewMoods(Context context) {
		super(context);
		valuesMap = new HashMap<String, Float>();
		moodsCountMap = new HashMap<String, Integer>();
	}
	
	/**
	 * Copies the entries into the view's own maps, so later changes to the caller's maps do not
	 * reach the chart. It does not rebuild the bars, so setupDrawingObjects must run afterwards.
	 */
	public void addMoodsData(Map<String, Integer> mMap, Map<String, Float> moodsMapPerc){

		moodsCountMap.clear();
		moodsCountMap.putAll(mMap);
    	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "addMoodsData: moodsCountMap->"+ moodsCountMap);
      	
		valuesMap.clear();
		valuesMap.putAll(moodsMapPerc);
    	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "addMoodsData: valuesMap->"+ valuesMap);
      	
	}
	
	 /**
     * Sets up the mood bars and the paths for their percentage labels
     */
	@Override
	public void setupDrawingObjects() {
		// The superclass call comes first because the coordinate maps and yLocValues read below
		// are used right after it.
		super.setupDrawingObjects();
		
      	barRects.clear();
      	percentPaths.clear();
      	// The first yLocValues entry is the key for the baseline, and every bar runs from its
      	// value's y down to that line.
      	float bottomKey = yLocValues.get(0);
      	Float bottomLineY = yCoordData.get(bottomKey);
		for (String moodName : xAxisLabels) {
	      	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "setupDrawingObjects: moodName->"+ moodName);
			float x1 = xCoordData.get(moodName).first;
			float x2 =  xCoordData.get(moodName).second;
			float percentValue = valuesMap.get(moodName);
	      	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "setupDrawingObjects: percentValue->"+ percentValue);
			float yLoc = getYLocOfPoint(percentValue);
	      	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "setupDrawingObjects: yLoc->"+ yLoc);
	      	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "setupDrawingObjects: x1->"+ x1);
	      	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "setupDrawingObjects: x2->"+ x2);
			// The casts truncate the coordinates, so x1 = 10.6 and x2 = 40.2 give left 10 and
			// right 40.
			Rect moodRect = new Rect((int)x1,(int)yLoc,(int)x2,(int)(float)bottomLineY);
			barRects.add(moodRect);
			
			Path percentPath = new Path();
			// The label path lies whitebar_GAP times density above the bar top, so at density 2 it
			// is 14 px higher.
			percentPath.moveTo(x1, yLoc-whitebar_GAP*dimension.getDensity());
			percentPath.lineTo( x2, yLoc-whitebar_GAP*dimension.getDensity());
			percentPaths.add(percentPath);
		}
	}
	
	/**
	 * Method which is called by the system to draw on the canvas. This method is
	 * invoked when invalidate is called.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		for (int i = 0; i < barRects.size(); i++) {
			paint.setColor(moodbar_COLOR);
			paint.setStrokeWidth(3);
			Rect barRect = barRects.get(i);
	      	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "onDraw: barRect top->" + barRect.top);
	      	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "onDraw: barRect bottom->" + barRect.bottom);
	      	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "onDraw: barRect left->" + barRect.left);
	      	DisplayLogger.instance().debugLog(true, "ChartViewMoods", "onDraw: barRect right->" + barRect.right);
			canvas.drawRect(barRect,paint);
				
			Path rectPath = new Path();
			rectPath.moveTo(barRect.left, barRect.top);
			rectPath.lineTo(barRect.left,barRect.bottom);
			rectPath.lineTo(barRect.right, barRect.bottom);
			rectPath.lineTo(barRect.right,barRect.top);
			
			paint.setStrokeWidth(0);
			paint.setColor(percentagetext_COLOR);
			paint.setTextSize(percentagetext_FONT*dimension.getDensity());
			// Count and percentage are read by the same label index used to build barRects.
			int count = moodsCountMap.get(xAxisLabels.get(i));
			float yValue = valuesMap.get(xAxisLabels.get(i));

			Path percPath =	percentPaths.get(i); 
			// For example, yValue 33.333 and count 5 give "33.3 (5)". The default locale decides
			// the decimal separator.
			String percentageString = String.format("%.1f (%d)", yValue, count);
			Rect dataRect = getTextRect(percentageString,(int)(percentagetext_FONT*dimension.getDensity()));
			// This offset centres the text on the bar with integer division: a bar 60 px wide and
			// text 40 px wide give an offset of 10.
			canvas.drawTextOnPath(percentageString, percPath, (barRect.width()-dataRect.width())/2, 0, paint);			
		}
	}
}
