/*
 * Draws one pink bar per entry of a list of strings, each a number or the pregnancy text, with the
 * value written in white just inside the bar top. addPeriodCycleData replaces the list.
 * setupDrawingObjects pairs entry n with xAxisLabels.get(n) to build a Rect and a label Path, so
 * xAxisLabels needs at least as many entries as the data. onDraw draws each bar and its label by
 * the same index, and leaves zero bars unlabelled.
 */
package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;

/**
 * 
 * Class which is responsible for the period bar chart
 *
 */
public class ChartViewPeriodAndCycle extends ChartView {
	/**
	 * Read once at construction and compared without regard to case against each data entry.
	 */
	private final String PREG = CommonUtils.getStringOfId(R.string.cycle_chart_preg_text);
	private final int barsPeriod_COLOR = 0xffd4abb6;
	private final int number_FONT = 12;
	private final int number_COLOR = Color.WHITE;

	/**
	 * Each entry is either a number as text or the pregnancy text; a label is drawn with the same
	 * string.
	 */
	private ArrayList<String> barsPeriodCycleData;
	private Paint paint = new Paint();
	private ArrayList<Rect> periodRects = new ArrayList<Rect>();
	private ArrayList<Path> periodPath = new ArrayList<Path>();
	
	public ChartViewPeriodAndCycle(Context context) {
		super(context);
		barsPeriodCycleData = new ArrayList<String>();
	}
	 /**
     * Sets up the period bars and the paths for their labels
     */
	@Override
	public void setupDrawingObjects() {
		super.setupDrawingObjects();
		
      	periodRects.clear();
      	periodPath.clear();
      	// The last yLocValues entry is the value given to pregnancy bars, so they reach that
      	// level. The first entry is the key for the baseline.
      	float topKey = yLocValues.get(yLocValues.size()-1);
      	float bottomKey = yLocValues.get(0);
      	Float bottomLineY = yCoordData.get(bottomKey);
      	DisplayLogger.instance().debugLog(false, "ChartViewPeriodAndCycle", "bottomKey->" + bottomKey);
      	DisplayLogger.instance().debugLog(true, "ChartViewPeriodAndCycle", "setupdrawingobjects:bottomLineY->" + bottomLineY);
      	DisplayLogger.instance().debugLog(false, "ChartViewPeriodAndCycle", "setupdrawingobjects: xAxisLabels->" + xAxisLabels);
		for (int counter = 0; counter < barsPeriodCycleData.size(); counter++) {
			String date = xAxisLabels.get(counter);
			String cycleData = barsPeriodCycleData.get(counter);
			float value = topKey;
			// Any entry other than the pregnancy text goes through Float.valueOf, which throws
			// NumberFormatException on non-numeric text.
			if (!cycleData.equalsIgnoreCase(PREG)) {				
				value = Float.valueOf(barsPeriodCycleData.get(counter));
			}
			float x1 = xCoordData.get(date).first;
			float x2 = xCoordData.get(date).second;
			float yLoc = getYLocOfPoint(value);
	      	DisplayLogger.instance().debugLog(false, "ChartViewPeriodAndCycle", "setupdrawingobjects: x1->" + x1);
	      	DisplayLogger.instance().debugLog(false, "ChartViewPeriodAndCycle", "setupdrawingobjects: x2->" + x2);
	      	DisplayLogger.instance().debugLog(false, "ChartViewPeriodAndCycle", "setupdrawingobjects: yLoc->" + yLoc);
			Rect barRect = new Rect((int)x1, (int)yLoc,(int)x2,(int) (float) bottomLineY);
			periodRects.add(barRect);
			
			Path p = new Path();
			// Adding the margin moves the label path below the bar top, because canvas y grows
			// downward, so the number sits inside the bar.
			p.moveTo(x1, yLoc+dimension.getMargin());
			p.lineTo(x2, yLoc+dimension.getMargin());
			periodPath.add(p);			
	    }
	}
	
	 /**
     * Method which is called by the system to draw on the canvas. This method is
     * called when invalidate is called
     */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: periodRects->" + periodRects.size());
		// Bars and data share indices, so entry counter labels periodRects.get(counter).
		for (int counter = 0; counter < periodRects.size(); counter++) {
			paint.setColor(barsPeriod_COLOR);
			paint.setStrokeWidth(3);
			Rect barRect = periodRects.get(counter);		
			canvas.drawRect(barRect,paint);
			
			paint.setColor(number_COLOR);
			paint.setStrokeWidth(0);
			
			paint.setTextSize(dimension.getDensity()*number_FONT);
			String value = barsPeriodCycleData.get(counter);
			// Measure the label so it can be centered on the bar
			Rect periodRect = getTextRect(value, (int)(dimension.getDensity()*number_FONT));
			Path p = periodPath.get(counter);
			// A value of "0" draws an empty string. The offset centres the text with integer
			// division: a bar 50 px wide and text 15 px wide give 25 - 7 = 18.
			canvas.drawTextOnPath(
					(value.equalsIgnoreCase("0")?""            :value),
					p, (barRect.right-barRect.left)/2 - periodRect.width()/2, 0, paint);
		}
	}
	 /**
     * A method which is invoked to add the period and cycles data to plot
     */
	public void addPeriodCycleData(ArrayList<String> Bars) {
		// Replaces the previous data; setupDrawingObjects must run again before the new bars
		// exist.
		barsPeriodCycleData.clear();
		barsPeriodCycleData.addAll(Bars);

    	DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "addBarsPeriod->"+ Bars);
		
	}
}
