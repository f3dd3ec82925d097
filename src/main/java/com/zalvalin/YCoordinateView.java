/*
 * Draws the labels for a chart's vertical axis, on a white strip drawn over a black background,
 * and can hand the result back as a bitmap. setChartParameters must be called first: it copies the
 * value-to-position map, keeps the chart dimensions and creates one reusable Path per entry.
 * onDraw and getYLabel depend on those fields. The label text comes from getYLabel, and onDraw
 * centers it using the bounds from getTextRect. getBitmap and drawCoordView draw the view into an
 * off-screen canvas rather than the screen.
 */
package com.zalvalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public  class YCoordinateView extends View {


    public ChartDimension dimension;
    private final int LEFT = 0;
    private int TOP = 0;
	private Paint paint;
	private Rect coordinateRect;
    private String[] yAxisLabelMap;
	/**
	 * Each key is the value shown as a label, and each value is the pixel y position where that
	 * label's baseline line is drawn.
	 */
	private Map<Float, Float> 	data;
	private ArrayList<Path> 	pathList;



	public YCoordinateView(Context context) {
		super(context);
		paint = new Paint();
		data = new HashMap<Float, Float>();
	}	
	
	public void setChartParameters(DisplayMetrics metrics, Map<Float,Float> xydata, ChartDimension _dimension){
		this.data.clear();
		this.data.putAll(xydata);
		dimension = _dimension;
		// The white label strip spans the y-axis width and the full chart height, starting at the
		// origin.
		coordinateRect = new Rect(LEFT , TOP, _dimension.getYAxisWidth() , _dimension.getChartHeight());
        pathList = new ArrayList<Path>();
        for(int i = 0; i < xydata.size() ; i++){
            pathList.add(new Path());
        }
	}
	
	public Bitmap getBitmap(){
        DisplayLogger.instance().debugLog(true, "YCoordinate", "getBitmap: dimension"+dimension.getYAxisWidth());
        DisplayLogger.instance().debugLog(true, "YCoordinate", "getBitmap: dimension"+dimension.getChartHeight());
		// The bitmap matches the label strip's size, and draw runs onDraw into it.
		Bitmap bitmapCoordSys = Bitmap.createBitmap(dimension.getYAxisWidth(), dimension.getChartHeight() , Bitmap.Config.ARGB_8888);
		Canvas cCoord = new Canvas(bitmapCoordSys);
		draw(cCoord);
		return bitmapCoordSys;
	}
	
	
	public void drawCoordView(Bitmap bitmapCoordSys){
		Canvas cCoord = new Canvas(bitmapCoordSys);
		draw(cCoord);
	}

	public void setYAxisLabelMap(String[] yAxisLabelMap){
		this.yAxisLabelMap = yAxisLabelMap;
	}


    @Override
	protected void onDraw(Canvas canvas) {
        DisplayLogger.instance().debugLog(true, "YCoordinateView", "onDraw->");
		canvas.drawColor(0xff000000);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setDither(true);
		paint.setColor(0xffffffff);
		paint.setStrokeWidth(3);
		canvas.drawRect(coordinateRect, paint);
		paint.setStrokeWidth(1);
		paint.setColor(0xff000000);
		paint.setTextSize(dimension.getYAxisFontSize());
		
		Set<Float> keys = data.keySet();
		
		Iterator<Float> itr = keys.iterator();
        Path dataPath;
        String dataString;
        Rect dataRect;
        int index = 0;
        // HashMap iteration order is unspecified, so the index only pairs each entry with some
        // path, not with a particular key.
        while(itr != null && itr.hasNext()){
        	Float t = itr.next();
            dataPath = pathList.get(index);
            dataPath.moveTo(0f, data.get(t));
            dataPath.lineTo((float)(dimension.getYAxisWidth() + LEFT), data.get(t));
            dataString = getYLabel(t);
            dataRect = getTextRect(dataString);
            // The horizontal offset centers the text across the axis width, and the vertical
            // offset moves it down by half its height so it straddles the line.
            canvas.drawTextOnPath(dataString, dataPath, ((dimension.getYAxisWidth() - dataRect.width())/2), (dataRect.height()/2), paint);
            index++;
        }
	}

    private String getYLabel(Float dataKey){
        String dataString;
        if (yAxisLabelMap != null) {
                if(yAxisLabelMap.length == 1){
                    // With a single-element map the entry is a unit suffix, e.g. key 5.0 with
                    // {"kg"} gives "5 kg".
                    dataString = String.format(Locale.getDefault(), "%d %s", dataKey.intValue(), yAxisLabelMap[0]);
                }else {
                    // Otherwise each key's integer part is an index into the array, and the label
                    // is recased, e.g. "MONDAY" becomes "Monday"; keys must be valid indices and
                    // the labels non-empty.
                    dataString = yAxisLabelMap[dataKey.intValue()];
                    dataString = dataString.substring(0, 1).toUpperCase(Locale.getDefault()) + dataString.substring(1).toLowerCase(Locale.getDefault());
                }
        } else {
            dataString = String.format(Locale.getDefault(), "%d", dataKey.intValue());
        }
        return dataString;
    }
	
	private Rect getTextRect(String textString) {
		Rect rectTemp = new Rect();
		// A separate Paint with only the font size set measures the text, independent of the
		// drawing paint's stroke settings.
		Paint paint = new Paint();
		paint.setTextSize(dimension.getYAxisFontSize());
		paint.getTextBounds(textString, 0, textString.length(), rectTemp);
		return rectTemp;
	}
}
