/*
 * Renders the timeline strip into an off-screen bitmap as wide as the screen, not onto a laid-out
 * view. setDrawingData stores the map prepared by TTCTimelineChart and replaces the bitmap.
 * plotTimeline then runs setupDrawingObjects, which lays out one rectangle and one text path per
 * label and places the today marker, and draws through the view's own draw path into the shared
 * canvas. onDraw paints the colored cells, white edge lines and labels, then a glowing circle
 * holding today's day number. The map must hold "columns", "colors", "currentday" and
 * "currentday_color", with at least as many colors as columns.
 */
package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.Map;

/*
 * View component of timeline 
 * It actually draws timeline segments, cells
 */

public class TTCTimelineView extends View {
	
	//Private data members//
	
	private final int ROW_FONT=14;		//Calendar days cell
	/**
	 * Sizes are in dp and multiplied by displayMetrics.density wherever used; at density 2 the
	 * bitmap is 108 px tall and the strip 44 px.
	 */
	private final int TIMELINE_HEIGHT=22;	
	private final int CIRCLE_FONT=18;
	private final int CIRCLE_RADIUS_DEFAULT=16;
	private final int VIEW_HEIGHT=54;
	
	private DisplayMetrics displayMetrics;
	
	/**
	 * Cell rectangles, rebuilt in setupDrawingObjects, parallel to paths and to the color and
	 * label lists.
	 */
	private ArrayList<Rect> columns = new ArrayList<Rect>();
	
	private int viewHeight;
	private int colDividerCount;
	private Paint paint = new Paint();
	private Map<String, Object> drawingData;
	/**
	 * One canvas is reused across plots; setDrawingData points it at each new bitmap.
	 */
	private Canvas canvas;
	private Bitmap bitmap;
		
	private int currentDay;
	private int colorCurrentDay;
	private String currentDayString;
	private Path currentDayPath;
	private Rect textBounds;
	private int circleRadius;
	private float centerXCurrentDay;
	private float centerYCurrentDay;
	
	private ArrayList<Path> paths = new ArrayList<Path>();
		
	//Constructor//
	/*
	 * Constructor
	 * Initialize and set default values
	 */
	
	public TTCTimelineView(Context context, DisplayMetrics displayMet) {
		super(context);
		displayMetrics=displayMet;
		// Bitmap height in pixels, fixed for the life of the view.
		viewHeight=(int)(VIEW_HEIGHT*displayMetrics.density);
	    canvas=new Canvas();
	}

	// Setters for drawing data
	
	/*
	 * Set drawing data and create the bitmap to draw on
	 */
	
	public void setDrawingData( Map<String, Object> timeLineData,int divCount)
	{
		this.drawingData = timeLineData;
		this.colDividerCount=divCount;
		
		// Recycling frees the previous bitmap's pixels, so any bitmap obtained earlier from
		// getBitmap becomes unusable after this call.
		if(bitmap != null)
			bitmap.recycle();
		bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, viewHeight, Config.ARGB_8888);  
		canvas.setBitmap(bitmap);
	}
	
	/*
	 * Get drawn bitmap
	 */
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	/*
	 * Calculate coordinates and draw timeline on bitmap
	 */
	
	public void plotTimeline()
	{
		setupDrawingObjects();
		// View.draw runs onDraw with this canvas, so drawing lands in the bitmap;
		// setupDrawingObjects must come first because onDraw reads the rects, paths and circle
		// position it prepares.
		draw(canvas);
	}
	
	/*
	 * Draw every segment cell on timeline
	 * Draw number over cell
	 * Draw end of segment line - value of total days on timeline
	 * Draw today's days circles
	 */
	
	protected void onDraw(Canvas canvas)
	{
		ArrayList<Integer> colorsData = (ArrayList<Integer>) this.drawingData.get("colors");
		ArrayList<String> columnsData = (ArrayList<String>) this.drawingData.get("columns");
		
		paint.setStyle(Style.FILL);
		
		for(int j=0;j<columns.size();j++)
		{		
			Integer parsedColor = colorsData.get(j);
			Rect rect = columns.get(j);
			
			paint.setColor (parsedColor);
			paint.setStrokeWidth (1);
			canvas.drawRect(rect, paint);
			
			DisplayLogger.instance().debugLog(false, "TTCTimelineView", "draw---j->"+j);
			DisplayLogger.instance().debugLog(false, "TTCTimelineView", "draw---parsedColor->"+parsedColor);

			paint.setColor (Color.WHITE);
			paint.setStrokeWidth (1);
			// White lines one pixel above the top and bottom edges frame each cell.
			canvas.drawLine(rect.left, rect.top-1, rect.right, rect.top-1, paint);
			canvas.drawLine(rect.left, rect.bottom-1, rect.right, rect.bottom-1, paint);	
		
			float textSize = ROW_FONT *  displayMetrics.density;		
			paint.setTextSize(textSize);		
			float centerX = ((rect.left + rect.right)/2);
			float centerY = (rect.top + rect.bottom)/2;
			
			float textWidth = paint.measureText(columnsData.get(j));
			int stringLength = columnsData.get(j).length();
			
			
			paint.setColor (Color.WHITE);	
			paint.setStrokeWidth (1);
			
			paint.setFakeBoldText(true);
			Path path = paths.get(j);
			
			// Half the average glyph width stands in for half the text height, pushing the
			// baseline down so the label sits vertically centered in the cell.
			float finalYloc = centerY +  textWidth/(stringLength*2);
			float xStart, xEnd;
			
			// The first label starts at the left edge and the last ends at the right edge so
			// neither runs past the bitmap; the others are centered on their cell.
			if ( j==0 )
			{
				xStart = rect.left;
				xEnd = rect.left + textWidth;
			}
			else if ( j== (columns.size()-1))
			{
				xStart = rect.right - textWidth;
				xEnd = rect.right; 
			}
			else
			{
				xStart = centerX -  textWidth/2;
				xEnd = centerX + textWidth/2;
			}
			
			// Adjusting x-coordinates few pixels left and right to avoid clashes with div lines between days in text
			xStart = xStart - 4f;
			xEnd = xEnd + 4f;
			
			path.moveTo(xStart, finalYloc);
			path.lineTo(xEnd, finalYloc);
		
			
			// Text runs along the path from its start, so the path's start point sets the label's
			// position and baseline.
			canvas.drawTextOnPath(columnsData.get(j), path, 0,0, paint);
		}
		
		//Draw the circle around current day
		paint.setColor (colorCurrentDay);
		paint.setStrokeWidth(5);
		// White glow around the marker, cleared right after so later draws carry no shadow; the
		// style is still FILL from the loop, so the circle is filled.
		paint.setShadowLayer(circleRadius+2,0f,0f,Color.WHITE);
		canvas.drawCircle(centerXCurrentDay, centerYCurrentDay, circleRadius, paint);
		paint.clearShadowLayer();
		
		//Draw current day over timeline
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setFakeBoldText(true);
		
		float textSize = CIRCLE_FONT *  displayMetrics.density;
		paint.setTextSize(textSize);
		
		float textWidth = paint.measureText(currentDayString);
		paint.getTextBounds(currentDayString, 0, currentDayString.length(), textBounds);
		int height = textBounds.bottom - textBounds.top;
		float startx = centerXCurrentDay - textWidth/2;
		float endx = centerXCurrentDay + textWidth/2;
		// Adding half the text height to the center y places the baseline so the number sits
		// vertically centered in the circle.
		float starty = centerYCurrentDay + height/2;
		float endy = centerYCurrentDay + height/2;
		
		if(currentDay > 10)
		{
			startx = centerXCurrentDay - textWidth/2;
			endx = centerXCurrentDay + textWidth/2;
			starty = centerYCurrentDay + height/2;
			endy = centerYCurrentDay + height/2;
		}
		currentDayPath.moveTo(startx, starty);
		currentDayPath.lineTo(endx, endy);
				
		canvas.drawTextOnPath(currentDayString,currentDayPath, 0, 0,paint);
	}
	
	private void setupDrawingObjects()
	{
		 currentDayPath = new Path();
		
		columns.clear();
		paths.clear();
		
		ArrayList<String> columnsData = (ArrayList<String>) this.drawingData.get("columns");
		
		DisplayLogger.instance().debugLog(true, "TTCTimelineView", "-----columnsData->"+columnsData);
		
		int rectWidth=1;
		//starting x coordinate of current column
		int startX=0;
		//ending x coordinate of current column
		int endX;
		
		int rectHeight=(int)(TIMELINE_HEIGHT *  displayMetrics.density);
		
		//calculate column divider rect locations
		
		try{
			// With n labels the first and last cells are half-width, so the width is split into
			// n-1 steps; a single label divides by zero, and rectWidth keeps its value of 1.
			rectWidth=displayMetrics.widthPixels / ((columnsData.size()-1));
		}catch (ArithmeticException e) {
			
			e.printStackTrace();
		}
		
		Rect rect;
		// At 1080 px and 27 labels, rectWidth is 41: cell 0 spans 0-20, cells 1 to 25 each add 41
		// and end at 1045, and the last cell takes 1045-1080, so cell j is centered near
		// j*rectWidth.
		for(int i=0;i<columnsData.size();i++)
		{
			if(i==0)
			{
				endX=rectWidth/2;
			}
			else if ( i== (columnsData.size()-1))
			{
				endX=displayMetrics.widthPixels ;
			}
			else
			{
				endX=startX + rectWidth ;
			}
			
			DisplayLogger.instance().debugLog(false, "TTCTimelineView", "setupDrawingObjects---prevRight->"+startX);
			DisplayLogger.instance().debugLog(false, "TTCTimelineView", "setupDrawingObjects---right->"+endX);
			
			// Cells are centered vertically: at density 2, (108-44)/2 gives top 32 and bottom 76.
			rect=new Rect(startX,(bitmap.getHeight()-rectHeight)/2,endX,((bitmap.getHeight()-rectHeight)/2)+rectHeight);
			columns.add(rect);
			DisplayLogger.instance().debugLog(false, "TTCTimelineView", "setupDrawingObjects---i->"+i);
			startX=endX;
			
			Path path = new Path();
			paths.add(path);
		}	
		
		//Marks 'today' with a circle
		circleRadius=(int) (CIRCLE_RADIUS_DEFAULT *  displayMetrics.density);
		
		colorCurrentDay= Integer.valueOf(this.drawingData.get("currentday_color").toString());
		
		currentDay= Integer.valueOf(this.drawingData.get("currentday").toString());
		currentDayString=""+ (currentDay+1);
		
		textBounds = new Rect(0, 0, 0, 0);
		paint.getTextBounds(currentDayString, 0, currentDayString.length(), textBounds);
		
		// Offset 0 and offsets at or past the last cell are pinned so the whole circle stays
		// inside the bitmap; otherwise the circle sits at the center of cell currentDay.
		if(currentDay==0)
		{
			centerXCurrentDay=circleRadius;
		}
		else if(currentDay >= columnsData.size()-1)
		{
			centerXCurrentDay=displayMetrics.widthPixels-circleRadius;
		}
		else
		{
			centerXCurrentDay=currentDay * rectWidth;
		}
	
		// The circle is centered on the strip's vertical middle, one pixel up.
		centerYCurrentDay=bitmap.getHeight()/2 -1;
	}

}
