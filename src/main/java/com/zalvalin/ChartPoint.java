/*
 * Immutable point holding an x/y pair in a two-element array plus a color int; the two-argument
 * constructor sets the color to 0.
 */
package com.zalvalin;

/**
 * Class ChartPoint
 * Implements a point in the chart
 *
 */
public class ChartPoint {
	
	private float[] point;
	private int color;
	
	public ChartPoint(float x, float y, int c) {
        point = new float[] {x, y};
        color = c;
    }
	
	public ChartPoint(float x, float y) {
		point = new float[]{x,y};
		color = 0;
	}
	
	public float getX() {
		return point[0];
	}
	
	public float getY() {
		return point[1];
	}
	
	public int getColor() {
		return color;
	}

}
