package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvalin.ChartViewMoods;
import com.zalvalin.YCoordinateView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TranslationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Class created to render the graphical representation of moods.
 *
 * Considerations:
 * 
 * 1) set initial loading to 20 bars
 * 
 * 
 */

public class MoodsChartGenerator extends ChartGenerator
{
	// used for bar chart plotting
	private ImageView imageChart;
	private ImageView imageCoord;
	
	// holds logic for bar chart drawing
	private ChartViewMoods chartView;
	
	// holds the ff: layout for the segmented controls
	private RelativeLayout pastWeekLayout;
	private RelativeLayout past2WeeksLayout;
	private RelativeLayout pastMonthLayout;

	// flag for the no. of days to be displayed on page
	private int numberOfDays;

	
	// gap between adjacent bars on the x axis
	private float X_AXIS_GAP;
	
	// data structures
	private ArrayList<String> moodNotes;
	private Map<String,Integer> moodsCountMap;
	private Map<String,Float> moodsPercentMap;

	// index to be used on sorting map keys
	private int startIndex;
	private int endIndex;
	
	public MoodsChartGenerator(Context context, DisplayMetrics dm, int chartHeight)
	{
		super(context, dm);

		// chart dimension settings
		NUMBER_OF_BARS_PER_PAGE = 20;
		YCOORD_WIDTH = 50;
		MARGIN = 30;
		X_AXIS_LABEL_WIDTH = 65;
		Y_AXIS_FONT_SIZE = 12;
		X_AXIS_FONT_SIZE = 12;
		// The bar gap is 6 density-independent units, turned into pixels.
		X_AXIS_GAP = 6 * dm.density;
		DisplayLogger.instance().debugLog(true,"MoodsGenerator","X_AXIS_GAP->"+X_AXIS_GAP);
		
		moodNotes = new ArrayList<String>();
	   	imageChart = new ImageView(context);
    	imageChart.setScaleType(ImageView.ScaleType.FIT_XY);

    	imageCoord = new ImageView(context);
    	
    	///////////////////////////////////////////////
    	// ui setup for charts
   		// horizontal layout: coord img + scroll view
   		// scroll view holds a horizontal layout with the chart image
    	
       	LinearLayout linMain   = new LinearLayout(context);
    	LinearLayout linScroll = new LinearLayout(context);
    	
    	linMain.setOrientation(LinearLayout.HORIZONTAL);
    	linScroll.setOrientation(LinearLayout.HORIZONTAL);
    	chartLayout.setOrientation(LinearLayout.HORIZONTAL);
    	
    	LinearLayout.LayoutParams paramsMain   = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,(float) 3);
    	LinearLayout.LayoutParams paramsLinScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	
    	linMain.setLayoutParams(paramsMain);
    	linScroll.setLayoutParams(paramsLinScroll);
    	
        scroll = new ChartScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);	
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
			@Override
			public void onScrollChanged()
			{
				// right to left scroll
				int scrollX 		 = scroll.getScrollX();
				
				// execute when first screen reached (scroll position 0), if there are previous entries
				if (scrollX == 0 && startIndex > 0)
				{
					DisplayLogger.instance().debugLog(true, "scrolllistener", "last left");
					
					// first, load the previous moods data
					startIndex = startIndex - (NUMBER_OF_BARS_PER_PAGE/2);
					endIndex   = startIndex + NUMBER_OF_BARS_PER_PAGE;

					// secondly, re-draw the bar chart
					Handler handler = new Handler();
					// The redraw is posted with a short delay instead of run inside the listener,
					// because plotChart swaps the bitmap and scrollTo fires this listener again.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							plotChart();
							// Scrolls to the start of the old first bar, which now sits half a
							// page in, so the view does not jump after the redraw.
							scroll.scrollTo(NUMBER_OF_BARS_PER_PAGE/2 * getDimension().getXAxisLabelWidth(),scroll.getScrollY()); 								
						}
					}, 50);		
				}
				// execute when last screen reached (width of scroll), if there are more entries
				else if (scrollX == (chartView.chartWidth - getDisplayMetrics().widthPixels) + (coordView.dimension!=null?coordView.dimension.getYAxisWidth():0) && endIndex < moodsCountMap.size())
				{
					// first, load the next moods data
					startIndex = startIndex + (NUMBER_OF_BARS_PER_PAGE/2);
					endIndex   = startIndex + NUMBER_OF_BARS_PER_PAGE;
					
					DisplayLogger.instance().debugLog(true, "scrolllistener", "last left");

					// secondly, re-draw the bar chart
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							plotChart();
							// Puts the old last visible bar back at the right edge; unlike the
							// left case this reads coordView.dimension without a null check.
							scroll.scrollTo(NUMBER_OF_BARS_PER_PAGE/2 * getDimension().getXAxisLabelWidth() - getDisplayMetrics().widthPixels + coordView.dimension.getYAxisWidth(),scroll.getScrollY()); 								
						}
					}, 50);
				}
			}        	
        });
        
        chartLayout.addView(linMain);
        linMain.addView(imageCoord);
        linMain.addView(scroll);
        scroll.addView(linScroll);
        linScroll.addView(imageChart);
        
        
		if (chartView == null)
		{
			chartView = new ChartViewMoods(context);
		}
        
    	///////////////////////////////////////////////
		// use layout inflater to construct UI dynamically	        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
        {
            View moodsView   = inflater.inflate(R.layout.layout_inflate_moods, null);
            
            otherViewsLayout.addView(moodsView);

        	// configure the past week
            pastWeekLayout = (RelativeLayout) moodsView.findViewById(R.id.layout_pastweek);
            pastWeekLayout.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v) {
					pastWeek();
				}
			});
            // default selected
            pastWeekLayout.setSelected(true);
            
        	// configure the past 2 weeks
            past2WeeksLayout = (RelativeLayout) moodsView.findViewById(R.id.layout_past2weeks);
            past2WeeksLayout.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v) {
					past2Weeks();
				}
			});
            
        	// configure the past month
            pastMonthLayout = (RelativeLayout) moodsView.findViewById(R.id.layout_pastmonth);
            pastMonthLayout.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v) {
					pastMonth();
				}
			});
            
            ///////////////////////////////////////////////
            // remove the height of the container (other items) from CHART_HEIGHT

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pastWeekLayout.getLayoutParams();
            // params.height must be a fixed size from the layout; a wrap or match constant would
            // be negative here.
            int moodsSegmentedHeight 	= params.height;
            int padding				 	= CommonUtils.convertToPixels(30);
            int containerHeight  		= moodsSegmentedHeight + (padding * 2);

            RelativeLayout.LayoutParams moodsViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, containerHeight);
            moodsViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            moodsViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            moodsViewParams.setMargins(padding, 0, padding, 0);
            moodsView.setLayoutParams(moodsViewParams);
       
            
            // The segmented controls take their height plus 30 units of padding above and below
            // away from the chart area.
            CHART_HEIGHT = chartHeight - containerHeight;    
        }
        else
        {
        	CHART_HEIGHT = chartHeight;
        }        

		moodsCountMap   = new HashMap<String,Integer>();
		moodsPercentMap = new HashMap<String,Float>();
		// Matches the past-week control, which starts selected.
		numberOfDays    = 7;

		///////////////////////////////////////////		
        // threading technique: from a separate thread, send a delayed draw message to the handler
        // so the activity can load first
        new Thread()
        {
			@Override
			public void run()
			{
				// start drawing by sending a message to the handler
				Message msg = new Message();
				// The "draw,left" message is read by the handler this class inherits.
				msg.obj = "draw,left";
				handler.sendMessageDelayed(msg, 250);
			}
        }.start();
	}

	
	// load images into the ChartView ImageViews;
	// actual chart edit is in chartview
	@Override
	public void drawChart()
	{
		// load moods data based on the number of days
		gatherMoodsData();
 
		// plot the chart
		plotChart();

	}
	
	
	private void plotChart()
	{
		// first, draw all necessary configurations for mood's chart
		
		// set the y axis for all the mood bars
		Map<Float,Float> yAxisMap = getYAxisMap();
		
		//////////////////////
		// BEGIN setting the y coordinate caption
		if (coordView == null)
		{
			coordView = new YCoordinateView(context);
			coordView.setYAxisLabelMap(new String[]{"%"});
			coordView.setChartParameters(getDisplayMetrics(),yAxisMap,getDimension());

			Bitmap coordBitmap = getCoordBitmap("Moods");
			
			imageCoord.setImageBitmap(coordBitmap);

			// draw the y coordinate onto its bitmap
			drawCoordView(coordBitmap);
		}
		// END setting the y coordinate caption
		//////////////////////

		// set the x axis for all the mood bars
		Map<String,Pair<Float,Float>> xAxisMap = getXAxisMap();
		
		chartView.setChartParameters(xAxisMap, false, yAxisMap,getDimension(),getDisplayMetrics());

		// set the data for all bars in the graph
		chartView.addMoodsData(getMoodsMapByPage(),getMoodsPercentageByPage());

		// clean up the image chart if already have an image
		if (imageChart.getDrawable() != null )
		{
			DisplayLogger.instance().debugLog(true,"MoodsGenerator","imagechart not null");			

			// Expected bitmap width is the bar count times the label width, never less than the
			// screen width.
			int newChartWidth = getDimension().getXAxisLabelWidth() * xAxisMap.size();
			
			if (newChartWidth < getDisplayMetrics().widthPixels)
			{
				newChartWidth = getDisplayMetrics().widthPixels;
			}
			
			// only recycle when the current bitmap width differs from the new chart width
			Bitmap b = ((BitmapDrawable)imageChart.getDrawable()).getBitmap();
			// The old bitmap is recycled only when the width changes; chartView.getBitmap is then
			// assumed to give a new one, while an equal width keeps the current bitmap in use.
			if (b != null && b.getWidth() != newChartWidth)
			{
				DisplayLogger.instance().debugLog(true,"MoodsGenerator","getbitmap remove existing bitmap " + newChartWidth);
				b.recycle();
			}
		}
	
		// get the chart bitmap, and then display it
		Bitmap chartBitmap = chartView.getBitmap(); 
		imageChart.setImageBitmap(chartBitmap);
		
		// lastly, draw necessary drawing in the canvas
		chartView.setupDrawingObjects();
		chartView.drawChart(chartBitmap);
	}
	
	
	// delegate the redraw function to its children objects
	public void redrawChart()
	{
		// redraw subordinate views
		chartView.redrawChart();

		// invalidate scrollview
		scroll.invalidate();
		
	}
	

	// will free all resources allocated for this chart
	public void cleanup()
	{
		if (imageChart.getDrawable() != null)
		{
			Bitmap b = ((BitmapDrawable)imageChart.getDrawable()).getBitmap();
			if (b != null)
			{
				DisplayLogger.instance().debugLog(true,"MoodsGenerator","cleanup bitmap");
				b.recycle();
			}
		}
		if (imageCoord.getDrawable() != null)
		{
			Bitmap b = ((BitmapDrawable)imageCoord.getDrawable()).getBitmap();
			if (b != null)
			{
				DisplayLogger.instance().debugLog(true,"MoodsGenerator","cleanup coord bitmap");
				b.recycle();
			}
		}
	}
	
	////////////////////////////////////////////
	// START gather moods data for display

	// retrieve the moods notes from database
	private void gatherMoodsData()
	{
		// reset first the start and end index
		startIndex = 0;
		endIndex   = NUMBER_OF_BARS_PER_PAGE;

		// using the number of days, retrieve moods note stored within the sql database
        Calendar today = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        // The range reaches numberOfDays back from today, and both ends are passed as yyyymmdd
        // strings.
        startCal.add(Calendar.DAY_OF_YEAR, -numberOfDays);

		// first, load all the moods from the sql database, based on the number of days selected
        moodNotes.clear();
		moodNotes.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getMoodsNotesBetween(
					  CalendarViewUtils.getYyyymmddFromCalendar(startCal)
					, CalendarViewUtils.getYyyymmddFromCalendar(today)
					)
				);
        DisplayLogger.instance().debugLog(true,"MoodsGenerator","gatherMoodsData: moodNotes->" + moodNotes);
        
		// tabulate the total number of moods for the given number of days
		moodsCountMap.clear();
		for (int x = 0; x < moodNotes.size(); x++)
		{
			String notes = moodNotes.get(x);
			if (notes.length() > 0)
			{
				// A note holds comma-separated mood ids; every id counts once per note, so a
				// repeated id in one note is counted twice.
				String[] moodsArray = notes.split(",");
				for (int i = 0; i < moodsArray.length; i++)
				{
					// Counts are keyed by the translated name, so ids that translate to the same
					// text merge into one bar.
					String name = Moods.getMoodNameById(moodsArray[i]);
					name = TranslationHelper.getTranslation(name, context);
					Integer counter = moodsCountMap.get(name);
					moodsCountMap.put(name, (counter == null ? 1 : counter+1));
				}
			}
		}
		DisplayLogger.instance().debugLog(true,"MoodsGenerator","gatherMoodsData: moodsCountMap->" + moodsCountMap);

		// finally, tabulate the total percentile ratings
		moodsPercentMap.clear();
		Set<String> moodNameKeys = moodsCountMap.keySet();
		for (String name : moodNameKeys)
		{
			// Each count is divided by the period length, not by the number of notes: a mood
			// logged on 3 of 7 days gives 3/7*100 ≈ 42.9. Several moods can share one day, so the
			// percentages need not sum to 100.
			float value = moodsCountMap.get(name);
			value = (value/(float) numberOfDays) * 100;
			moodsPercentMap.put(name, value);
		}
		DisplayLogger.instance().debugLog(true,"MoodsGenerator","gatherMoodsData: moodsPercentMap->" + moodsPercentMap);
	}
	
	
	// get the moods corresponding to startIndex and endIndex; we use this instead of the whole mood map to reconstruct the chartview data objects
	private Map<String,Integer> getMoodsMapByPage()
	{
		// Keys are sorted on every call so the startIndex..endIndex window selects the same moods
		// here, in getMoodsPercentageByPage and in getXAxisMap; HashMap order alone would not be
		// stable.
		ArrayList<String> moodKeys = new ArrayList<String>(moodsCountMap.keySet());
		Collections.sort(moodKeys);
		
		Map<String,Integer> mapPortion = new HashMap<String,Integer>();
		// endIndex may pass the number of moods; the size bound stops the loop there, and an empty
		// map gives an empty page.
		for (int i = startIndex; i < endIndex && i < moodKeys.size(); i++)
		{
			String key = moodKeys.get(i);
			mapPortion.put(key, moodsCountMap.get(key));
		}
		
		return mapPortion;
	}

	
	// get the moods percentage map corresponding to startIndex and endIndex
	private Map<String,Float> getMoodsPercentageByPage()
	{
		ArrayList<String> moodKeys = new ArrayList<String>(moodsPercentMap.keySet());
		Collections.sort(moodKeys);
		
		Map<String,Float> mapPortion = new HashMap<String,Float>();
		for (int i = startIndex; i < endIndex && i < moodKeys.size(); i++)
		{
			String key = moodKeys.get(i);
			mapPortion.put(key, moodsPercentMap.get(key));
		}

		return mapPortion;
	}
	
	

	////////////////////////////////////////////
	// START getters for x and y axis
	
	// get the y axis map
	private Map<Float,Float> getYAxisMap()
	{
		Map<Float,Float> yAxisValues = new HashMap<Float,Float>();
		
		float maxYValue = 100;
		float minYValue = 0;
		int range = 5;
		
		float addend = (maxYValue - minYValue)/(float) range;

		// Five bands span the chart height less three margins, starting one margin from the top.
		// Values 100, 80, ... 0 map top to bottom, 6 entries in all. Subtracting 20 is exact in
		// float, so 0 is reached.
		float dataHeight = (getDimension().getChartHeight() - (getDimension().getMargin() * 3))/range;
		int top = getDimension().getMargin();
		int counter = 0;

		// map each y value, from max down to min, to its vertical location
		float yValue = maxYValue;
		while (yValue >= minYValue)
		{
			float yLoc = (top + ((counter++) *dataHeight));
			yAxisValues.put(yValue, yLoc);
			yValue -= addend;
		}	
		
		return yAxisValues;
	}	
	
	
	// get the x axis map
	private Map<String,Pair<Float,Float>> getXAxisMap()
	{
		Map<String,Pair<Float,Float>> xAxisValues = new HashMap<String,Pair<Float,Float>>();
		int barWidth = getDimension().getXAxisLabelWidth();
		int i = 0;

		// note that when showing subset of actual moodmap, we use moodpercentagemap 
		// (map used for the data set of this chart)
		ArrayList<String> moodsKey = new ArrayList<String>(getMoodsPercentageByPage().keySet());
		Collections.sort(moodsKey);
		
		for (String mood : moodsKey)
		{
			float xLoc1 = (i * barWidth);
			// Each bar is barWidth wide minus X_AXIS_GAP, e.g. with a width of 65 and density 2
			// bar 1 covers 65..118.
			float xLoc2 = (i++ * barWidth + barWidth - X_AXIS_GAP);
			
			DisplayLogger.instance().debugLog(false,"MoodsGenerator","getX mood->" + mood);
			DisplayLogger.instance().debugLog(false,"MoodsGenerator","getX xLoc1->" 	+ xLoc1);
			DisplayLogger.instance().debugLog(false,"MoodsGenerator","getX xLoc2->" 	+ xLoc2);
			
			xAxisValues.put(mood, new Pair<Float,Float>(xLoc1,xLoc2));
		}
		
		return xAxisValues;
	}
	
	// END getters for x and y axis
	////////////////////////////////////////////

	///////////////////////////////////////////////
	// handlers to different buttons
	
	private void pastWeek()
	{
		// Tapping the period already selected does nothing and does not reload data.
		if (!pastWeekLayout.isSelected())
		{
			clearButtons();
			pastWeekLayout.setSelected(true);
			
			numberOfDays = 7;
			drawChart();
		}
	}
	
	private void past2Weeks()
	{
		if (!past2WeeksLayout.isSelected())
		{
			clearButtons();
			past2WeeksLayout.setSelected(true);
			
			numberOfDays = 14;
			drawChart();
		}	
	}
	
	private void pastMonth()
	{
		if (!pastMonthLayout.isSelected())
		{
			clearButtons();
			pastMonthLayout.setSelected(true);
			
			numberOfDays = 30;
			drawChart();
		}		
	}
	
	private void clearButtons()
	{
		pastWeekLayout.setSelected(false);
		past2WeeksLayout.setSelected(false);
		pastMonthLayout.setSelected(false);
	}
}
