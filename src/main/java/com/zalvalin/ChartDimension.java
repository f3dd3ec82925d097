/*
 * Holds chart layout sizes in density-independent units plus the display density. Each getter
 * returns its size in pixels by multiplying by the density and truncating to int, except the chart
 * height, which is returned exactly as passed in.
 */
package com.zalvalin;

import android.util.DisplayMetrics;

public class ChartDimension {
	
	private float density;
	private int CHART_HEIGHT;
	private int MARGIN;
	private int yAxisWidth;
	private int xAxisLabelWidth;
	private int yAxisFontSize;
	private int xAxisFontSize;
	
	
	public ChartDimension (DisplayMetrics dm, int chartHeight, int margin, int yAxisW, int xAxisLabelW, int yAxisFontS, int xAxisFontS) {
		density = dm.density;
		CHART_HEIGHT = chartHeight;
		MARGIN = margin;
		yAxisWidth = yAxisW;
		xAxisLabelWidth = xAxisLabelW;
		yAxisFontSize = yAxisFontS;
		xAxisFontSize = xAxisFontS;

	}
	
	public int getChartHeight() {
		return CHART_HEIGHT;
	}
	
	public int getMargin() {
		// Truncating cast: a margin of 10 at density 1.5 gives 15, and at density 1.33 gives 13,
		// not 13.3.
		return (int)(MARGIN*density);
	}
	
	public int getYAxisWidth() {
		return (int)(yAxisWidth*density);
	}
	
	public int getXAxisLabelWidth() {
		return (int)(xAxisLabelWidth*density);
	}
	
	public int getYAxisFontSize() {
		return (int)(yAxisFontSize*density);
	}
	
	public int getXAxisFontSize() {
		return (int)(xAxisFontSize*density);
	}
	
	public float getDensity () {
		return density;
	}
}
