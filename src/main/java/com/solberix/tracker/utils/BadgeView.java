/*
 * Draws a red circle holding a white, bold count in the view's top-left corner, and nothing when
 * the count is zero. updateBadgeNumber stores the count as text and invalidates the view, and
 * onDraw sizes the circle from the measured text each time it runs.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BadgeView extends View {

	private Paint paint;
	private Path  badgeDrawingPath;
	private String badgeNumber;
	private Rect textBounds;
	private float centerX;
	private float centerY;
	
	private final int CIRCLE_FONT = 14;
	
	public BadgeView(Context context) {
		super(context);
		initialize();
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public void initialize() {
		paint = new Paint();	
		badgeDrawingPath = new Path();
		badgeNumber = "";	
		textBounds = new Rect(0, 0, 0, 0);
	}
	
	/**
	 * Zero clears the text so that onDraw shows nothing. Any other value, negative numbers
	 * included, is shown as its decimal digits.
	 */
	public void updateBadgeNumber(int badgeCount) {
		if(badgeCount == 0) {
			badgeNumber = "";
		}
		else {
			badgeNumber = "" + badgeCount;
		}
		
		invalidate();
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
		if(badgeNumber.length() > 0) {
			float textHeight, textWidth, radius;
			float fontSize = CIRCLE_FONT * CommonUtils.getDensity();
			paint.setTextSize(fontSize);
			paint.getTextBounds(badgeNumber, 0, badgeNumber.length(), textBounds);
			textHeight = textBounds.bottom - textBounds.top;
			textWidth = paint.measureText(badgeNumber);
			// The radius is half the text height plus 6dp, and the circle is centred at (radius,
			// radius), so it touches the top and left edges. At density 2 with a text height of
			// 20px, the radius is 10 + 12 = 22.
			radius = (textHeight / 2) + (6.0f * CommonUtils.getDensity());
			centerX = radius;
			centerY = radius;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.RED);
			paint.setStrokeWidth((float)5.0);
			canvas.drawCircle(centerX, centerY, radius, paint);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth((float)2.0);
			paint.setFakeBoldText(true);
			// horizontal baseline the number is drawn along
			float x1, y1, x2, y2;
		    // The path spans the measured text width around the centre, with its y half the text
		    // height below the centre, so the number sits inside the circle.
		    x1 = centerX - (textWidth / 2);
		    y1 = centerY + (textHeight / 2);
		    x2 = centerX + (textWidth / 2);
		    y2 = centerY + (textHeight / 2);				    
		    badgeDrawingPath.reset();
		    badgeDrawingPath.moveTo(x1, y1);
		    badgeDrawingPath.lineTo(x2, y2);
		    canvas.drawTextOnPath(badgeNumber, badgeDrawingPath, 0.0f, 0.0f, paint);	    
		}
		else {
			canvas.drawColor(Color.TRANSPARENT);
		}
	}
}
