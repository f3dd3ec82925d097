package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Pair;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;

/**
 * Class which is responsible for the plot of the temperature chart
 *
 */
public class ChartViewTemperature extends ChartView {
	private Paint paint 						 	= new Paint();

	private ArrayList<Float> pointsArray;
	private ArrayList<Pair<Float,Float>>	dotsArray;
	private int dotColor;
	private boolean hasPointFromPrev;
	private boolean hasPointFromNext;
	
	public ChartViewTemperature(Context context) {
		super(context);
		pointsArray = new ArrayList<Float>();
		dotsArray = new ArrayList<Pair<Float,Float>>();
	}
	
	/**
	 * 
	 * Sets a flag that check if the next/previous view has already drawn the point that this view will draw
	 *
	 */
	public void setPrevNextTempStatus(boolean hasPrevPoint, boolean hasNextPoint){
		hasPointFromNext = hasNextPoint;
		hasPointFromPrev = hasPrevPoint;
	}
	
	 /**
     * Sets up the dot locations of the temperature points in the chart view
     */
	@Override
	public void setupDrawingObjects() {
		super.setupDrawingObjects();
      	dotsArray.clear();
		for(int pCounter = 0; pCounter < pointsArray.size(); pCounter++) {
			float value = pointsArray.get(pCounter);
			DisplayLogger.instance().debugLog(true, "TemperatureChart", "setupdrawingobjects-> value "+value);
			// -1 marks a missing day, and it is left out without a gap, so the line joins the
			// points on either side.
			if(value!=-1) {
				// Stored values are ten times the temperature, e.g. 368 is plotted as 36.8.
				float temperValue = (value) / 10;
				DisplayLogger.instance().debugLog(true, "TemperatureChart", "setupdrawingobjects-> temperValue "+temperValue);
				float xLoc1 = xCoordData.get(xAxisLabels.get(pCounter)).first;
				float xLoc2 =  xCoordData.get(xAxisLabels.get(pCounter)).second;
				
				float ptXLoc = xLoc1 + (xLoc2-xLoc1)/2;
				float ptYLoc = getYLocOfPoint(temperValue);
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

        
        for(int pCounter =0; pCounter < dotsArray.size(); pCounter++) {
        	Pair <Float,Float> p = dotsArray.get(pCounter);
		        // Skip the dot at an edge when the neighbouring view already draws it; the line is still drawn
        	if ((pCounter == 0 && hasPointFromPrev) || (pCounter == dotsArray.size()-1) && hasPointFromNext ) {
    	      	DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "onDraw do not draw: pCounter->" + pCounter);
        	} else {
    	      	DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "onDraw draw: pCounter->" + pCounter);
            	paint.setStrokeWidth(1);
		        float ptXLoc = p.first;
		        float ptYLoc = p.second;
	        	canvas.drawCircle(ptXLoc, ptYLoc, 4 * dimension.getDensity(), paint);
        	}
	        // The connecting line is drawn even when the dot is skipped, so the line stays
	        // unbroken across views.
	        paint.setStrokeWidth(7);
	        if (pCounter < dotsArray.size()-1) {
		        Pair <Float,Float> p2 = dotsArray.get(pCounter + 1);
	        	canvas.drawLine(p.first, p.second,  p2.first, p2.second, paint); 
	        }
        }
	}
	
	/**
	 * Replaces the points and colour. setupDrawingObjects has to run again before onDraw reflects
	 * them.
	 */
	public void addPoints(ArrayList<Float> pointValues, int color){
		pointsArray.clear();
		pointsArray.addAll(pointValues);
		dotColor = color;
    	DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "pointsArray->"+pointsArray);
	}
}
