/*
 * Draws weight values as dots joined by lines in one colour. addPoints stores the raw values and
 * the colour. setupDrawingObjects drops -1 entries and turns each other value into a point at the
 * centre of its x slot. Because those entries are dropped, the line joins the points either side
 * of a gap. onDraw draws a dot for each point and a segment to the next. setPrevNextTempStatus can
 * hide the first or last dot, while the lines are still drawn.
 */
package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Pair;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;

public class ChartViewWeight extends ChartView {
	private ArrayList<Float> pointsArray;
	private Paint paint 						 	= new Paint();
	private ArrayList<Pair<Float,Float>>	dotsArray;
	/**
	 * When set, the first or last plotted dot is not drawn by this view.
	 */
	private boolean hasPointFromPrev;
	private boolean hasPointFromNext;
	private int dotColor;

	public ChartViewWeight(Context context) {
		super(context);
		pointsArray = new ArrayList<Float>();
		dotsArray = new ArrayList<Pair<Float,Float>>();
	}

	/**
	 * Arguments come in previous-then-next order and are stored in the matching fields.
	 */
	public void setPrevNextTempStatus(boolean hasPrevPoint, boolean hasNextPoint){
		hasPointFromNext = hasNextPoint;
		hasPointFromPrev = hasPrevPoint;
	}
	
	 /**
     * Sets up the dot locations of the weight points in the chart view
     */
	@Override
	public void setupDrawingObjects() {
		super.setupDrawingObjects();

		dotsArray.clear();		
		for(int pCounter =0; pCounter < pointsArray.size(); pCounter++) {
			float value = pointsArray.get(pCounter);
			// -1 marks a missing weight; other values are plotted unscaled.
			if (value != -1) {			
				float xLoc1 = xCoordData.get(xAxisLabels.get(pCounter)).first;
				float xLoc2 =  xCoordData.get(xAxisLabels.get(pCounter)).second;

				// Centre of the slot: edges at 20 and 60 give 40.
				float ptXLoc = xLoc1 + (xLoc2-xLoc1)/2;
				float ptYLoc = getYLocOfPoint(value);
				Pair<Float, Float> location = new Pair<Float, Float>(ptXLoc, ptYLoc);
				dotsArray.add(location);
			}
		}
	}
	
	 /**
     * Method which is called by the system to draw on the canvas. This method is
     * called when invalidate is called
     */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        paint.setColor(dotColor);
        // Indices count plotted points, not days, so "first" and "last" mean the first and last
        // kept value.
        for(int pCounter =0; pCounter < dotsArray.size(); pCounter++) {
        	Pair <Float,Float> p = dotsArray.get(pCounter);
		        // Skip the dot at an edge when the neighbouring view already draws it; the line is still drawn
        	if ((pCounter == 0 && hasPointFromPrev) || (pCounter == dotsArray.size()-1) && hasPointFromNext ) {
    	      	DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "onDraw do not draw: pCounter->" + pCounter);
        	} else {
            	paint.setStrokeWidth(1);
		        float ptXLoc = p.first;
		        float ptYLoc = p.second;
	        	canvas.drawCircle(ptXLoc, ptYLoc, 4 * dimension.getDensity(), paint);
        	}
	        // Segments use width 6; the width is reset to 1 before each dot.
	        paint.setStrokeWidth(6);
	        if (pCounter < dotsArray.size()-1) {
		        Pair <Float,Float> p2 = dotsArray.get(pCounter + 1);
	        	canvas.drawLine(p.first, p.second,  p2.first, p2.second, paint); 
	        }
        }
	
	}

	/**
	 * Stores values and colour only; setupDrawingObjects must run before they appear.
	 */
	public void addPoints(ArrayList<Float> pointValues, int color) {
		pointsArray.clear();
		pointsArray.addAll(pointValues);
		DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "addPoints->"+pointsArray);
		dotColor=color;
	}
}
