/*
 * Draws a horizontal dashed line along the top edge of the view: the measured width is split into
 * equal slots and every other slot, starting with the first, gets a filled segment in the set
 * color and thickness, which setAttributes can change before the next draw.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DottedLineView extends View {

    private Paint paint = new Paint();
    private int divisions = 10;
    private int dottedHeight = 10;
    private int color = 0xFFF98197;

    public DottedLineView(Context context) {
        super(context);
    }

    public DottedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAttributes(int color, int division, int height) {
        this.color = color;
        this.divisions = division;
        this.dottedHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setColor(color);
        paint.setStrokeWidth(dottedHeight);
        paint.setStyle(Paint.Style.FILL);

        // Integer division, so divisions must be above zero. Example: width 200 and 10 divisions
        // give 20-pixel slots, and dashes 10–30, 50–70, 90–110, 130–150 and 170–190, each shifted
        // by half a slot.
        int divisionWidth = getMeasuredWidth() / divisions;
        int startPointX = divisionWidth / 2;
        int endPointX = startPointX + divisionWidth;
        int y = 0;

        for (int counter = 0; counter < divisions - 1; counter++) {

            if (counter % 2 == 0) {
                canvas.drawLine(startPointX, y, endPointX, y, paint);
            } //end if

            startPointX = endPointX;
            endPointX = startPointX + divisionWidth;
        } //end for
    } //end onDraw
} //end class
