/*
 * Plots several symptom series as coloured dots joined by lines. addSymptomsPoints clears every
 * series and calls addSymptomsPoint for each entry. That method turns the values straight into
 * pixel points using xCoordData and getYLocOfPoint, so the coordinate maps must already be filled
 * when it runs. The setupDrawingObjects override does not recompute them. Each series keeps two
 * lists: dots to draw, and vertices for the line, which can include vertices with no dot.
 */
package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class which is responsible for the symptom chart
 * 
 *
 */
public class ChartViewSymptoms extends ChartView {
	private Paint paint 						 	= new Paint();
	Canvas chartCanvas;
	// <Symptom_Name> <Points>
	private Map<String, ArrayList<ChartPoint>> symptomsPoints = new HashMap<String, ArrayList<ChartPoint>>();
	/**
	 * Line vertices per symptom; gaps and isolated partial values put extra vertices here that
	 * have no dot.
	 */
	private Map<String, ArrayList<ChartPoint>> symptomsLinePoints = new HashMap<String, ArrayList<ChartPoint>>();	
	
	public ChartViewSymptoms(Context context) {
		super(context);
	}
	
	 /**
     * A method used to add a symptom to plot on the chart with its relative color
     */
	public void addSymptomsPoint(String symptomName, ArrayList<Float> symptoms, int color){
		DisplayLogger.instance().debugLog(true, "ChartViewSymptoms", "addSymptomPoints: symptomName->"+symptomName);
		DisplayLogger.instance().debugLog(true, "ChartViewSymptoms", "addSymptomPoints: symptoms->"+symptoms);
		ArrayList<ChartPoint>symptomPoints = new ArrayList<ChartPoint>();;
		ArrayList<ChartPoint> symptomLinePoints = new ArrayList<ChartPoint>();
		for(int i=0;i<symptoms.size();i++){
			float value = symptoms.get(i);
			// A -2 entry adds neither a dot nor a vertex, so the line joins its neighbours across
			// the gap.
			if(value != -2){
				String dateKey= xAxisLabels.get(i);
				float xLoc1 = xCoordData.get(dateKey).first;
				float xLoc2 =  xCoordData.get(dateKey).second;
				float xLoc = xLoc1 + (xLoc2-xLoc1)/2;
				// Values are plotted one level up, so -1 sits at level 0 and 0 at level 1.
				float yLoc = getYLocOfPoint(value+1);
				ChartPoint point = new ChartPoint(xLoc, yLoc, color);
				if(value != -1){
					symptomPoints.add(point);
					symptomLinePoints.add(point);
				}else{// value is equal -1 (Partial data), should check the status of Data for previous and next dates
					int pDateIndex = i-1; // Get the index of the Previous date
					int nDateIndex = i+1; // Get the index of the Next date
					// For values [-1, 3], index 0 gets a dot because its next neighbour is 3. For
					// [-1, -1], neither entry has a valid neighbour, and -2 does not count as one
					// either.
					if(	(pDateIndex >= 0 && symptoms.get(pDateIndex) > -1) || // if pDateIndex has valid data
						(nDateIndex < symptoms.size() && symptoms.get(nDateIndex) > -1)){ //or nDateIndex has valide data
						symptomPoints.add(point);
						symptomLinePoints.add(point);
					}else{ //Do not add Point, only Line
						float lineXLoc;
						// A partial value on the first date anchors the line at x = 0, so the line
						// starts at the left edge.
						if (i == 0) {
							lineXLoc = 0;
						}else {
							 lineXLoc = xLoc1 + (xLoc2 - xLoc1)/2;
						}
						float lineYLoc = point.getY();
						ChartPoint newPoint = new ChartPoint(lineXLoc, lineYLoc, point.getColor());
						symptomLinePoints.add(newPoint);	
					}
				}
			}
		}
		// A series with the same name replaces the earlier one.
		symptomsPoints.put(symptomName,symptomPoints);
		symptomsLinePoints.put(symptomName,symptomLinePoints);
	}
	
	
	/**
	 * Series are drawn in the key order of the caller's map, so later series paint over earlier
	 * ones.
	 */
	public void addSymptomsPoints(Map<String,Pair<ArrayList<Float>, Integer>> symptomDetails){
		symptomsPoints.clear();
		symptomsLinePoints.clear();
		for(String symptomKey : symptomDetails.keySet()){
			Pair<ArrayList<Float>, Integer> value = symptomDetails.get(symptomKey);
			addSymptomsPoint(symptomKey,value.first, value.second);
		}
	}
	
	/**
	 * Removes both lists for the symptom; the view is not redrawn here.
	 */
	public void removeSymptomPoint(String symptomName){
	DisplayLogger.instance().debugLog(true, "ChartViewSymptom", "removeSymptomPoint->"+symptomsPoints);
		symptomsPoints.remove(symptomName);
		symptomsLinePoints.remove(symptomName);
	DisplayLogger.instance().debugLog(true, "ChartViewSymptom", "removeSymptomPoint->"+symptomsPoints);
	}
	
	@Override
	public void setupDrawingObjects() {
		super.setupDrawingObjects();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		DisplayLogger.instance().debugLog(true, "ChartViewSymptom", "onDraw");
		// Fills the canvas black before the superclass draws over it.
		canvas.drawColor(Color.BLACK);
		super.onDraw(canvas);
		for (String key : symptomsPoints.keySet()) {			
			paint.setStrokeWidth(1);
			ArrayList<ChartPoint> points = symptomsPoints.get(key);
			int i = 0;
	        
	        for(i=0; i < points.size(); i++) {
	        	ChartPoint point = points.get(i);
	        	paint.setColor(point.getColor());
	        	canvas.drawCircle(point.getX(), point.getY(), 4 * dimension.getDensity(), paint);
	        }
	        
	        paint.setStrokeWidth(5);
	        ArrayList<ChartPoint> linePoints = symptomsLinePoints.get(key);
	        // An empty or single-vertex list makes this bound zero or less, so no segment is
	        // drawn.
	        for(i=0; i < linePoints.size()-1; i++) { 
	        	ChartPoint prev = linePoints.get(i);
	        	ChartPoint current = linePoints.get(i+1);
	        	// Each segment takes the colour of its starting vertex.
	        	paint.setColor(prev.getColor());
	        	canvas.drawLine(prev.getX(), prev.getY(),  current.getX(), current.getY(), paint);
	        }
        
		}
		
	}
}
