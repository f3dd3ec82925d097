/*
 * Shows one chart, chosen by the "chart_name" extra, either drawn natively by the cycle, period
 * and moods generators or rendered in ChartWebView instances fed by the ChartDataManager
 * singleton. onCreate reads the extras, and loadChart then picks the web view path, the generator
 * path or the companion Lite layout from the app mode and chart name. Container heights are the
 * screen height minus the title bar, the status bar and, where shown, the input row. The web views
 * report back through two Handlers: scroll-edge messages fetch more periods, and "chart_loaded"
 * hides the loading overlay and lets drags through again. Receivers live from onResume to onPause,
 * refreshChart regathers data on restart or companion updates, and cleanup runs only on back.
 */
package com.solberix.tracker.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.charts.activity.ChartDataManager;
import com.solberix.tracker.charts.activity.ChartWebView;
import com.solberix.tracker.charts.activity.CycleDaysChartGenerator;
import com.solberix.tracker.charts.activity.MoodsChartGenerator;
import com.solberix.tracker.charts.activity.PeriodDaysChartGenerator;
import com.solberix.tracker.charts.activity.SymptomSelectorManager;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.lifestyle.ActivityLifestyleOtherSources;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class ActivityCharts extends SuperActivity  {
	private String chartName;							// the chart name that will be displayed in this activity
	private String localizedChartName;					// the localized title of the chart
	private ChartWebView chartWebView;					// use js for chart rendering (if not generated natively) 
	private ChartWebView exerciseMinuteWebView;			// use for displaying the exercise minutes when viewing the chart in Lite mode
	private SymptomSelectorManager selectorManager;		// manager for symptom selectors

	private CycleDaysChartGenerator cycleGenerator;		// chart generator for cycle length
	private PeriodDaysChartGenerator periodGenerator;	// chart generator for period length
	private MoodsChartGenerator moodsGenerator;			// chart generator for moods
	/**
	 * Translucent overlay made visible whenever a web chart starts loading or paging; only a
	 * "chart_loaded" message from one of the response handlers hides it again.
	 */
	private View loadingView;
	
	/**
	 * These flags record which receiver set registerReceivers actually added, so
	 * unregisterReceivers removes exactly that set even if the app mode has changed in between.
	 */
	private boolean hasRegisteredCompanionReceivers;	// does the current activty have receivers for companion in it
	private boolean hasRegisteredStandardDataReceivers;	// does the current activity have receivers for non-companion users in it
	
	/**
	 * Zero means not yet looked up; getStatusBarHeight fills it once and never leaves it at zero,
	 * because its fallback is positive.
	 */
	private int statusBarHeight;						// the status bar height
	/**
	 * Read from the title bar's layout params in onCreate before loadChart runs, since every
	 * height calculation subtracts it.
	 */
	private int topNavBarHeight;						// the height of top navigation bar
	
	/**
	 * Shared by every startActivityForResult call in onClickTodayData and onClickGoalData.
	 */
	private final int INPUT_DATA_CODE				= 5;	// request code for data input activities
	
	/**
	 * Fallback used only when the platform's status_bar_height dimension is missing or not
	 * positive.
	 */
	private final int STATUS_BAR_HEIGHT_DEF 		= CommonUtils.convertToPixels(25);
	
	/**
	 * The single-row height applies to temperature, moods and symptoms, whose input row has no
	 * goal button; all other charts are reserved the double-row height in getInputRowHeightSize.
	 */
	private final int INPUT_DATA_HEIGHT_SINGLE_ROW 	= CommonUtils.convertToPixels(38);	// data input height for single row
	private final int INPUT_DATA_HEIGHT_DOUBLE_ROW 	= CommonUtils.convertToPixels(80);	// data input height for double rows
	private final int INPUT_DATA_MARGIN_HEIGHT 	= CommonUtils.convertToPixels(40);	// margin of data input
	
	/**
	 * Installed while a web chart is loading or paging: ACTION_MOVE is consumed so the chart
	 * cannot be dragged, while taps and other events still fall through to the web view.
	 */
	private final View.OnTouchListener disableClickListener = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	// performClick runs for every touch event, not only on release.
	    	v.performClick();
	    	if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    	    return true;
	    	}
	    	return false;
	    }
	};
	
	/**
	 * Installed 400 ms after a chart reports it has loaded; it passes every event, including
	 * drags, on to the web view.
	 */
	private final View.OnTouchListener enabledClickListener = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	v.performClick();
	    	return false;
	    }
	};
	
	// broadcast receiver upon data updated from companion
	private BroadcastReceiver companionDataUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Companion data changed, so the data is gathered again and the current chart is
			// redrawn.
			refreshChart();
		}
	};
	
	// broadcast receiver to handle companion logged out broadcast
	private BroadcastReceiver companionLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A companion logout only leaves this screen when no local data remains to chart.
			if(ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
				jumpToGetStarted();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charts);
		// Default so the equalsIgnoreCase checks below have a value to work with when the activity
		// is started without extras.
		chartName = "";
		
		// retrieve intent extras passed from the chart page
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			chartName = extras.getString("chart_name");
			localizedChartName = extras.getString("localized_chart_name");
		}
		
		TextView titleTextView = (TextView)findViewById(R.id.textview_charts_date);
		titleTextView.setText(localizedChartName); // set the localized chart name as the active activity title
		loadingView = findViewById(R.id.include_chart_loading_view);
		// Alpha 90 of 255 gives a dimmed black backdrop behind the loading indicator.
		loadingView.setBackgroundColor(Color.argb(90, 0, 0, 0)); // fade out the background
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.layout_charts_titlebar).getLayoutParams();
		// This is the height declared in the layout params, taken before any layout pass, so it
		// must be a concrete size for the height arithmetic to hold.
		topNavBarHeight = params.height;
		
		// Must come after topNavBarHeight is set, because the chart sizes are derived from it.
		loadChart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Chart data, generators and the symptom selector are released only on this path; the back
		// button in the title bar also comes here through backClick.
		cleanup();
		super.onBackPressed();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void applySkin() {
		// skinName is a superclass field; it is set before the title bar and back button
		// backgrounds are applied.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_charts_titlebar);
		setBackgroundById(R.id.button_charts_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// Paired with unregisterReceivers in onPause, so broadcasts only reach this screen while
		// it is in the foreground.
		registerReceivers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceivers();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs whenever the activity comes back from the stopped state, for example after an input
		// screen started with INPUT_DATA_CODE closes, so newly entered data shows up.
		refreshChart();
	}
	
	public void backClick(View v) {
		onBackPressed();
	}
	
	private void registerReceivers() {
    	// The logout receiver is registered in every mode; the other receivers depend on app mode
    	// 2 (companion) or 1 (non-companion).
    	LocalBroadcastManager.getInstance(this).registerReceiver(companionLoggedOutReceiver,(new IntentFilter("PTCompanionLoggedOut")));
    	if(ApplicationPeriodTrackerLite.getAppMode() == 2) {
    		LocalBroadcastManager.getInstance(this).registerReceiver(companionDataUpdatedReceiver, new IntentFilter("PTPartnerDBUpdatedNotification"));
    		LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(), new IntentFilter("PTCompanionAlertNotification"));
    		hasRegisteredCompanionReceivers = true;
    	} else if(ApplicationPeriodTrackerLite.getAppMode() == 1) {
    		// for non-companion users
    		LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(), new IntentFilter("PTCompanionAlertNotification"));
    		hasRegisteredStandardDataReceivers = true;
    	}
    }
	
	private void unregisterReceivers() {
    	// The logout receiver is always removed; the other receivers are removed only when their
    	// flag shows they were registered.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(companionLoggedOutReceiver);
    	if(hasRegisteredCompanionReceivers) {
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(companionDataUpdatedReceiver);
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
    		hasRegisteredCompanionReceivers = false;
    	}
    	if(hasRegisteredStandardDataReceivers) {
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
    		hasRegisteredStandardDataReceivers = false;
    	}
    }
	
	private boolean isCompanionAppMode() {
		return (ApplicationPeriodTrackerLite.getAppMode() == 2);
	}
	
	/**
	 * Routing: in companion Lite mode, menstrual_cycle is native, steps, weight and temperature
	 * use the web view, and any other chart only shows the Lite content layout. In every other
	 * mode, moods and menstrual_cycle are native and everything else uses the web view. The input
	 * row text is set first in all cases.
	 */
	private void loadChart() {
		this.updateInputDataText();
		if(isCompanionAppMode()) {
			if(ApplicationPeriodTrackerLite.isLite()) {
				if(chartName.equalsIgnoreCase("menstrual_cycle")) {
					loadChartFromGenerator();
				} else if(chartName.equalsIgnoreCase("steps") || chartName.equalsIgnoreCase("weight") || chartName.equalsIgnoreCase("temperature")) {
					loadChartFromJS();
				} else {
					loadChartForCompanion();
				}
			} else {
				// cycle day and moods charts are drawn natively
				if(chartName.equalsIgnoreCase("moods") || chartName.equalsIgnoreCase("menstrual_cycle")) {
					loadChartFromGenerator();
				} else {
					loadChartFromJS();
				}
			}
		} else {
			if(chartName.equalsIgnoreCase("moods") || chartName.equalsIgnoreCase("menstrual_cycle")) {
				loadChartFromGenerator();
			} else {
				loadChartFromJS();
			}
			
		}
	}
	
	/**
	 * Displays the charts from the javascript library
	 */
	private void loadChartFromJS() {
		// Runs before gathering: for symptoms it creates selectorManager and pushes the selected
		// symptom ids and colors into ChartDataManager, which the gather step then uses.
		updateChartSummaryInformation();
		// gather the data before displaying the chart
		ChartDataManager.getInstance().gatherDataForChart(chartName);
		// Stays visible until the web view posts "chart_loaded" to its handler.
		loadingView.setVisibility(View.VISIBLE); // show loading view
		if(chartName.equalsIgnoreCase("exercise")) {
			// display exersice chart for calories and minutes
			findViewById(R.id.include_exercise_chart).setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.include_exercise_chart).getLayoutParams();
			
			// ajust heigh of the container to the displayable area
			layoutParams.height = CommonUtils.getScreenHeight() - getTopBarStatusBarHeight();
			
			chartWebView = (ChartWebView)findViewById(R.id.webview_chart_exercise_calories);
			chartWebView.setOnTouchListener(disableClickListener);
			// This handler receives this web view's scroll-edge and loaded messages, which keep
			// loadingView and the touch listener in step.
			chartWebView.setupWebView(responseHandler);
			
			if(ApplicationPeriodTrackerLite.isLite()) {
				LinearLayout.LayoutParams webParams2 = (LinearLayout.LayoutParams) chartWebView.getLayoutParams();
				// In Lite the calories and minutes charts each get half the screen height.
				webParams2.height = CommonUtils.getScreenHeight()/2;
				
				exerciseMinuteWebView = (ChartWebView)findViewById(R.id.webview_chart_exercise_minutes); 
				exerciseMinuteWebView.setOnTouchListener(disableClickListener);
				exerciseMinuteWebView.setupWebView(exerciseMinutesResponseHandler);
				LinearLayout.LayoutParams webParams = (LinearLayout.LayoutParams) exerciseMinuteWebView.getLayoutParams();
				webParams.height = CommonUtils.getScreenHeight()/2;
				
				// add it to the week indicator
				LinearLayout weekLayout = (LinearLayout) findViewById(R.id.layout_weekdays_exercise_indicator);
				// Each of the seven day circles gets a seventh of the device width, minus a third
				// of that as spacing. Example: width 1080 px gives 154 px per day, spacing
				// (int)50.82 = 50 and a diameter of 104; setX then gives 25, 75, 125 and so on for
				// i = 0, 1, 2.
				int width = CommonUtils.getDeviceWidth()/7;
				int spacing = (int)(width*0.33);
				int diameter = width - spacing;
				String[] dayInitials = new String[] {"S", "M", "T", "W", "T", "F", "S"};
				for(int i = 0; i < dayInitials.length; i++) {
					TextView day = new TextView(this);
					day.setWidth(diameter);
					day.setHeight(diameter);
					// The x offset grows by one spacing per circle, starting half a spacing in.
					day.setX(((i+1)*spacing)-spacing/2);
					day.setBackgroundResource(R.drawable.bg_circle_white_fill_green_border);
					day.setText(dayInitials[i]);
					day.setGravity(Gravity.CENTER);
					day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
					
					weekLayout.addView(day);
				}
				// The circles did not exist yet when the summary was updated above.
				updateChartSummaryInformation();
				
				// Only the minutes chart is displayed here; the calories chart in chartWebView is
				// displayed by the shared call at the end of this method.
				displayChart(exerciseMinuteWebView, "exercise_min");
			} else {
				findViewById(R.id.layout_weekdays_exercise_indicator).setVisibility(View.GONE);
				findViewById(R.id.textview_minutes_label).setVisibility(View.GONE);
				findViewById(R.id.webview_chart_exercise_minutes).setVisibility(View.GONE);
				findViewById(R.id.textview_calories_label).setVisibility(View.GONE);
				findViewById(R.id.layout_input_exercise_container).setVisibility(View.GONE);
				TextView messageTextView = (TextView) findViewById(R.id.textview_chart_exercise_message);
				// When the summary message has text, its height and top margin are taken off the
				// chart's height so both fit on screen.
				if(messageTextView.length() > 0) {
					LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chartWebView.getLayoutParams();
					params.height = CommonUtils.getScreenHeight() - getTopBarStatusBarHeight() - messageParams.height - messageParams.topMargin;
				} else {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chartWebView.getLayoutParams();
					params.height = CommonUtils.getScreenHeight() - getTopBarStatusBarHeight();
				}
			}
		} else {
			
			
			chartWebView = (ChartWebView)findViewById(R.id.webview_other_charts);
			chartWebView.setOnTouchListener(disableClickListener);
			chartWebView.setupWebView(responseHandler);
			LinearLayout jsContainerLayout = ((LinearLayout)findViewById(R.id.layout_chart_from_js_container));
			jsContainerLayout.setVisibility(View.VISIBLE);
			
			// selectorManager was created by updateChartSummaryInformation at the top of this
			// method, so it is non-null here for symptoms.
			if(chartName.equalsIgnoreCase("symptoms")) {
				// add the symptom selectors to the correct view of the layout
				LinearLayout otherLayout = (LinearLayout)findViewById(R.id.layout_other_container);
				otherLayout.setVisibility(View.VISIBLE);
				
				selectorManager.setCallback(new SymptomSelectorManager.SymptomSelectorManagerCallback() {
					@Override
					public void onSymptomSelectionChanged(String symptomId,
							boolean isShow) {
						// Toggling a selector shows or hides that symptom's series in the already
						// loaded chart without gathering the data again.
						chartWebView.updateSymptomChart(symptomId, isShow);
					}
				});
				otherLayout.addView(selectorManager.getSymptomsView());
			}
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) jsContainerLayout.getLayoutParams();
			// The web container fills the height left after the title bar, the status bar and the
			// input row.
			layoutParams.height = CommonUtils.getScreenHeight() - getTopBarStatusBarHeight() - getInputRowHeightSize();
		}
		
		// Both branches reach this point, so chartWebView is always displayed from the start of
		// the data with chartName as the series name.
		displayChart(chartWebView, chartName);
	}
	
	/**
	 * Displays the charts from the native chart generators
	 */
	private void loadChartFromGenerator() {
		LinearLayout chartContentView = (LinearLayout) findViewById(R.id.layout_chart_from_generator);
		chartContentView.setVisibility(View.VISIBLE);
		
		if(chartName.equalsIgnoreCase("moods")) {
			// Moods gets the screen height minus the title bar, the status bar and the single
			// input row.
			int layoutHeight = CommonUtils.getScreenHeight() - getTopBarStatusBarHeight() - getInputRowHeightSize();
			// the layout height will be computed from the screen height and the height of the nav bar and the input data
			moodsGenerator = new MoodsChartGenerator(this, CommonUtils.getDisplayMetrics(this), layoutHeight);
			moodsGenerator.drawChart();
			chartContentView.addView(moodsGenerator.getChartView());
		} else if(chartName.equalsIgnoreCase("menstrual_cycle")) {
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, CommonUtils.convertToPixels(40));
	        textParams.setMargins(CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(10), CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(0));
			TextView cycleTitleTextView = new TextView(this);
			cycleTitleTextView.setTextColor(Color.BLACK);
			cycleTitleTextView.setLayoutParams(textParams);
			cycleTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
			cycleTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			
			cycleTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));
			
			// add charts for the period length chart
			LinearLayout.LayoutParams textParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, CommonUtils.convertToPixels(40));
	        textParams2.setMargins(CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(10), CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(0));
			TextView periodTitleTextView = new TextView(this);
			periodTitleTextView.setTextColor(Color.BLACK);
			periodTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			periodTitleTextView.setLayoutParams(textParams2);
			periodTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
			periodTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_period_length));
			
			// Each label is 40 dp high with a 10 dp top margin, so the labels use 100 dp in total.
			int labelsHeight = textParams.height + textParams.topMargin + textParams2.height + textParams2.topMargin;
			// get the height of the layout, this includes both charts
			int layoutHeight = CommonUtils.getScreenHeight() - getTopBarStatusBarHeight() - labelsHeight;
						
			cycleGenerator = new CycleDaysChartGenerator(this, CommonUtils.getDisplayMetrics(this), layoutHeight/2);
			periodGenerator = new PeriodDaysChartGenerator(this, CommonUtils.getDisplayMetrics(this), layoutHeight/2);
			// Each generator has its properties initialized before drawing;
			// refreshChartFromGenerator repeats the same pair of calls.
			cycleGenerator.initializeChartProperties();
			cycleGenerator.drawChart();
			periodGenerator.initializeChartProperties();
			periodGenerator.drawChart();
			
			// create a new layout to add both charts
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			LinearLayout periodCycleLayout = new LinearLayout(this);
			periodCycleLayout.setOrientation(LinearLayout.VERTICAL);
			periodCycleLayout.setBackgroundColor(Color.WHITE);
			periodCycleLayout.setLayoutParams(params);

			// add the chart labels to the chart container
			periodCycleLayout.addView(cycleTitleTextView);
			periodCycleLayout.addView(cycleGenerator.getChartView());
			periodCycleLayout.addView(periodTitleTextView);
			periodCycleLayout.addView(periodGenerator.getChartView());
			
			chartContentView.addView(periodCycleLayout);
			
		}
	}
	
	/**
	 * Loads the chart for companion users
	 */
	private void loadChartForCompanion() {
		// This path gathers no data and creates no web view; it only reveals the Lite content
		// layout.
		findViewById(R.id.layout_chart_content_lite).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Loads the chart summary information of the chart that is accessed
	 * Depending on what the chart is and the data being viewed, we might want to either display/map the data to certain set of texts
	 */
	private void updateChartSummaryInformation() {
		// Only one of these branches runs for the current chart name; names without a branch here,
		// such as moods, temperature and menstrual_cycle, get no summary.
		if(chartName.equalsIgnoreCase("symptoms")) {
			// The manager is created once and refreshed on later calls, so refreshChartFromJS
			// reuses the same selectors and their callback.
			if(selectorManager == null) {
				selectorManager = new SymptomSelectorManager(this);
			} else {
				selectorManager.refresh();
			}
			
			LinearLayout otherLayout = (LinearLayout)findViewById(R.id.layout_other_container);
			
			String severeSymptoms = selectorManager.getSevereSymptomsForPast30Days();
			// An empty string means no severe symptoms were found for the past 30 days, and the
			// message stays hidden.
			if(severeSymptoms.length() > 0) {
				findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textview_chart_message)).setText(getString(R.string.chart_symptoms_severe, severeSymptoms));
				// A smaller weight sum is used while the severe-symptom message is shown than when
				// it is absent.
				otherLayout.setWeightSum(0.2f);
			
			} else {
				otherLayout.setWeightSum(0.6f);
			}
			
			// update the symptom settings to ChartDataManager
			ChartDataManager.getInstance().setSymptomDataFromSelector(selectorManager.getSelectedSymptomIds(), selectorManager.getAllSymptomsColorJSON());
		} else if(chartName.equalsIgnoreCase("weight")) {
			StringBuilder weightInfoBuilder = new StringBuilder();
			float weightGoal = DbInfo.getWeightGoal();
			float currentWeight = TemperatureWeightUtils.getLatestWeightSaved(); // the latest weight
			float past30DaysWeight = TemperatureWeightUtils.getWeightFromPast30Days(); // the weight from past 30 days
			// Example: latest 60 and past-30-days 62 gives -2, which the lost branch below flips
			// to 2.
			float changeInWeight = currentWeight - past30DaysWeight; // can be negative or not
			
			// string for goal weight
			if(weightGoal > 0) {
				String goalText = CommonUtils.getStringOfIdWithParams(R.string.chart_weight_goal_text, TemperatureWeightUtils.getWeightStringWithUnit(weightGoal));
				weightInfoBuilder.append(goalText);
			}
			
			if(currentWeight > 0) {
				// A space separates parts only when something has already been added, so the
				// message never starts with one.
				if(weightInfoBuilder.length() > 0) weightInfoBuilder.append(" ");
				String currentWeightText = CommonUtils.getStringOfIdWithParams(R.string.chart_weight_current_text, TemperatureWeightUtils.getWeightStringWithUnit(currentWeight));
				weightInfoBuilder.append(currentWeightText);
			}
			
			// string for gain text or lost text
			if(changeInWeight > 0) {				
				if(weightInfoBuilder.length() > 0) weightInfoBuilder.append(" ");
				String gainText = CommonUtils.getStringOfIdWithParams(R.string.chart_weight_gained_text, TemperatureWeightUtils.getWeightStringWithUnit(changeInWeight));
				weightInfoBuilder.append(gainText);
				
			} else if(changeInWeight < 0) {
				if(weightInfoBuilder.length() > 0) weightInfoBuilder.append(" ");
				changeInWeight = (changeInWeight * -1);
				String lostText = CommonUtils.getStringOfIdWithParams(R.string.chart_weight_lost_text, TemperatureWeightUtils.getWeightStringWithUnit(changeInWeight));
				weightInfoBuilder.append(lostText);
			}
			
			// If no goal, current weight or change applies, the message view is left as it was.
			if(weightInfoBuilder.length() > 0) {
				findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textview_chart_message)).setText(weightInfoBuilder.toString());
			}
		} else if(chartName.equalsIgnoreCase("steps")) {
			
			// The goal string and the average are formatted into two resources joined by a space.
			String stepsString = getString(R.string.summary_chart_steps_daily_goal, 
				ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
				getString(R.string.summary_chart_steps_average,
				ChartDataManager.getInstance().getAverageStepsForPeriod());
			
			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textview_chart_message)).setText(stepsString);
		} else if(chartName.equalsIgnoreCase("sleep")) {
			String sleepString = getString(R.string.chart_sleep_daily_goal, 
				ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
				getString(R.string.chart_sleep_average,
				ChartDataManager.getInstance().getAverageSleepForPastMonth() + "");
			
			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textview_chart_message)).setText(sleepString);
		} else if(chartName.equalsIgnoreCase("nutrition")) {
			String nutritionString = getString(R.string.chart_nutrition_daily_goal, 
				ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
				getString(R.string.chart_nutrition_average,
				ChartDataManager.getInstance().getAverageCalorieIntakeForPastMonth() + "");
			
			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textview_chart_message)).setText(nutritionString);
		} else if(chartName.equalsIgnoreCase("water")) {
			int waterIntakeAverage = ChartDataManager.getInstance().getAverageWaterForPastMonth();
			String waterAverage = "";
			// A zero or negative average uses the dedicated zero-water text instead of formatting
			// the number.
			if(waterIntakeAverage > 0) {
				waterAverage = Water.getWaterIntakeString(waterIntakeAverage);
			} else {
				waterAverage = Water.getZeroWaterString();
			}
			
			String waterString = getString(R.string.chart_water_daily_goal, 
				ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
				getString(R.string.chart_water_average, waterAverage);
			
				findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textview_chart_message)).setText(waterString);
		} else if(chartName.equalsIgnoreCase("exercise")) {
			Map<String, Pair<Integer, Float>> information = ChartDataManager.getInstance().getExerciseInformationForCurrentWeek();
			// The map's keys select which day circles are highlighted below, and its values carry
			// an exercise count and calories burned.
			if(information.keySet().size() > 0) {
				int numberOfExercises = 0;
				float totalCaloriesBurned = 0f;
				// Counts and calories are summed over all entries, skipping null pairs. Example:
				// (2, 150.5) and (1, 200) give 3 exercises and 350.5 calories, which uses the
				// plural resources.
				for(Pair<Integer, Float> value : information.values()) {
					if(value != null) {
						int firstValue = value.first;
						float secondValue = value.second;
						numberOfExercises += firstValue;
						totalCaloriesBurned += secondValue;
					}
				}
				
				if(numberOfExercises > 0) {
					
					String exerciseString = "", caloriesString = "";
					// Exactly one exercise or exactly 1.0 calorie selects the singular resource;
					// any other value is passed as a format argument.
					if(numberOfExercises == 1) {
						exerciseString = CommonUtils.getStringOfId(R.string.exercise_1_count); // 1 exercise
					} else {
						exerciseString = CommonUtils.getStringOfIdWithParams(R.string.exercises_count, numberOfExercises);
					}
					
					// caloires value
					if(totalCaloriesBurned == 1f) {
						caloriesString = CommonUtils.getStringOfId(R.string.calorie_value); // 1 calorie
					} else {
						caloriesString = CommonUtils.getStringOfIdWithParams(R.string.calories_value, totalCaloriesBurned);
					}
					
					String completeString = CommonUtils.getStringOfId(R.string.this_week_text) + " " + exerciseString + ", " + caloriesString;
					((TextView)findViewById(R.id.textview_chart_exercise_message)).setText(completeString);
					findViewById(R.id.textview_chart_exercise_message).setVisibility(View.VISIBLE);
				} else {
					((TextView)findViewById(R.id.textview_chart_exercise_message)).setText("");
					findViewById(R.id.textview_chart_exercise_message).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.textview_chart_exercise_message).setVisibility(View.GONE);
			}
			
			// highlight the week days that have exercises
			LinearLayout weekLayout = (LinearLayout)findViewById(R.id.layout_weekdays_exercise_indicator);
			if(ApplicationPeriodTrackerLite.isLite()) {
				weekLayout.setVisibility(View.VISIBLE);
				// Children are the seven circles built in loadChartFromJS; on the first call,
				// before they exist, this loop does nothing. A circle is highlighted when its
				// index, as a string, is a key in the map, e.g. key "3" marks the fourth circle.
				for(int i = 0; i < weekLayout.getChildCount(); i++) {
					TextView day = (TextView)weekLayout.getChildAt(i);
					if(day != null) {
						if(information.containsKey(i + "")) {
							day.setSelected(true);
							day.setPressed(true);
							day.setTextColor(Color.parseColor("#4a8001"));
						} else {
							day.setTextColor(Color.parseColor("#d0d0d0"));
						}
					}
				}
			} else {
				weekLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Load the chart for the current selected chart, refreshes all the data within the chart
	 */
	private void refreshChart() {
		displayLogs("refreshChart");
		// Native charts are redrawn in place; web charts are reloaded in every mode except
		// companion mode in Lite.
		if(chartName.equalsIgnoreCase("moods") || chartName.equalsIgnoreCase("menstrual_cycle")) {
			refreshChartFromGenerator();
		} else {
			if(!(ApplicationPeriodTrackerLite.getAppMode() == 2) || !ApplicationPeriodTrackerLite.isLite()) {
				refreshChartFromJS();
			}	
		}
		
	}
	
	
	/**
	 * Refresh the chart displayed in js library
	 */
	private void refreshChartFromJS() {
		// Order matters: the summary refresh updates the symptom selection, old bounds are
		// cleared, and only then is the data gathered again for both web views.
		loadingView.setVisibility(View.VISIBLE); // show loading view
		updateChartSummaryInformation();
		
		ChartDataManager.getInstance().resetMaxMinValues();
		// gather the data before displaying the chart
		ChartDataManager.getInstance().gatherDataForChart(chartName);
		
		// Null unless the Lite exercise path created it.
		if(exerciseMinuteWebView != null) { // only displayed when in LITE mode
			displayChart(exerciseMinuteWebView, "exercise_min");
		}
		
		if(chartWebView != null) {
			displayChart(chartWebView, chartName);
		}
	}
	
	/**
	 * Refresh the charts displayed in natively drawn charts
	 */
	private void refreshChartFromGenerator() {
		if(chartName.equalsIgnoreCase("moods")) {
			// Each generator is null unless loadChartFromGenerator created it for this chart name.
			if(moodsGenerator != null) {
				moodsGenerator.drawChart();
			}
		} else if(chartName.equalsIgnoreCase("menstrual_cycle")) {
			if(cycleGenerator != null) {
				cycleGenerator.initializeChartProperties();
				cycleGenerator.drawChart();
			}
			if(periodGenerator != null) {
				periodGenerator.initializeChartProperties();
				periodGenerator.drawChart();
			}
		}
	}
	
	private void cleanupChartGenerators() {
		// clean up the generators if they are not null
		if(cycleGenerator != null) cycleGenerator.cleanup();
		if(periodGenerator != null) periodGenerator.cleanup();
		if(moodsGenerator != null) moodsGenerator.cleanup();
	}
	
	private void cleanup() {
		// Releases the singleton's chart data, so a later chart screen starts with a fresh gather.
		ChartDataManager.getInstance().cleanup();
		cleanupChartGenerators();
		if(selectorManager != null) {
			selectorManager.finish();
			// Nulled so that a later updateChartSummaryInformation would create a new manager.
			selectorManager = null;
		}
	}
	
	public void onClickDownloadDeluxe(View v) {
		try {
		    // Opens the Play Store app page for the deluxe package; if no activity handles that
		    // URI, the Play Store web page is opened instead.
		    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solberix.tracker.deluxe"));
		    startActivity(i);
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe")));
		}
	}
	
	/**
	 * Get the height of the status bar so we can compute for chart View heights
	 * @return the height of the status bar
	 */
	private int getStatusBarHeight() {
		// The lookup runs only on the first call; afterwards the cached value is returned.
		if(statusBarHeight == 0) {
			int result = 0;
		    // Reads the platform's own status_bar_height dimension by name; an id of 0 means it is
		    // not defined.
		    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		    if (resourceId > 0) {
		            result = getResources().getDimensionPixelSize(resourceId);
		    }
		    
		    if(result <= 0) {
		    	result = STATUS_BAR_HEIGHT_DEF;
		    }
		    statusBarHeight = result;
		}
		return statusBarHeight;
	}
	
	/**
	 * Get the height of both the top navigation bar and the statusbar
	 */
	private int getTopBarStatusBarHeight() {
		return topNavBarHeight + getStatusBarHeight();
	}
	
	/**
	 * Get the height of the user input row that can be invisible depending on what chart that is accessed
	 * If the app mode is companion than this input data is not visible
	 * @return the height of the user input row that can be invisible or visible
	 */
	private int getInputRowHeightSize() {
		// for companion app, no input data so return nothing
		int returnSize = 0;
		// Companion mode and Deluxe show no input row, so nothing is reserved.
		if(ApplicationPeriodTrackerLite.getAppMode() == 2
				|| ApplicationPeriodTrackerLite.isDeluxe()) {
			return returnSize;
		} else {
			int chartIndex = -1;
			// Matching here is exact and case-sensitive, unlike the equalsIgnoreCase checks
			// elsewhere; an empty name falls to the default.
			switch (chartName) {
				case "temperature":
					chartIndex = 1;
					break;
				case "moods":
					chartIndex = 2;
					break;
				case "symptoms":
					chartIndex = 3;
					break;
			}
			switch(chartIndex) {
				case 3:
				case 2:
				case 1:
					// Example: 40 dp margin plus 38 dp row reserves 78 dp for temperature, moods
					// and symptoms; any other name reserves 40 + 80 = 120 dp. The exercise and
					// menstrual_cycle paths, whose row is hidden, never call this method.
					returnSize = INPUT_DATA_MARGIN_HEIGHT + INPUT_DATA_HEIGHT_SINGLE_ROW;
					break;
				default:
					returnSize = INPUT_DATA_MARGIN_HEIGHT + INPUT_DATA_HEIGHT_DOUBLE_ROW;
					break;
			}
		}
		return returnSize;
	}
	
	/**
	 * Update the texts of the data input row base on the chart being loaded or the data shown in this chart
	 */
	private void updateInputDataText() {
		// for companion app, no input data so return nothing
		if(ApplicationPeriodTrackerLite.getAppMode() == 2
				|| ApplicationPeriodTrackerLite.isDeluxe()) {
			// The row is hidden in the same cases where getInputRowHeightSize reserves no height
			// for it.
			findViewById(R.id.layout_input_data_settings).setVisibility(View.GONE);
			return;
		}
		
		if(chartName.equalsIgnoreCase("menstrual_cycle") || chartName.equalsIgnoreCase("exercise")) {
			findViewById(R.id.layout_input_data_settings).setVisibility(View.GONE);
			return;
		}
		
		TextView todayTextView = (TextView) findViewById(R.id.text_view_chart_today_input);
		TextView goalTextView = (TextView) findViewById(R.id.text_view_chart_goal_input);
		
		if(chartName.equalsIgnoreCase("steps")) {
			// For steps the first button opens the goal screen and the second imports steps,
			// matching what onClickTodayData and onClickGoalData launch for steps.
			todayTextView.setText(getString(R.string.chart_input_goal_steps));
			goalTextView.setText(getString(R.string.chart_import_steps));
		} else if(chartName.equalsIgnoreCase("weight")) {
			todayTextView.setText(getString(R.string.chart_input_today_weight));
			goalTextView.setText(getString(R.string.chart_input_goal_weight));
		} else if(chartName.equalsIgnoreCase("nutrition")) {
			todayTextView.setText(getString(R.string.chart_input_today_calories));
			goalTextView.setText(getString(R.string.chart_input_goal_calories));
		} else if(chartName.equalsIgnoreCase("sleep")) {
			todayTextView.setText(getString(R.string.chart_input_today_sleep));
			goalTextView.setText(getString(R.string.chart_input_goal_sleep));
		} else if(chartName.equalsIgnoreCase("water")) {
			todayTextView.setText(getString(R.string.chart_input_today_water));
			goalTextView.setText(getString(R.string.chart_input_goal_water));
		} else { //  Remove the spacer view and the set goal view.
			// Charts with only a today action lose the divider and the goal button; this matches
			// the single-row height in getInputRowHeightSize.
			findViewById(R.id.include_chart_input_line).setVisibility(View.GONE);
			goalTextView.setVisibility(View.GONE);
			
			// set the input text text if needed
			if (chartName.equalsIgnoreCase("moods")) {
				todayTextView.setText(getString(R.string.chart_input_today_moods));
			} else if(chartName.equalsIgnoreCase("symptoms")) {
				todayTextView.setText(getString(R.string.chart_input_today_symptoms));
			} else if(chartName.equalsIgnoreCase("temperature")) {
				todayTextView.setText(getString(R.string.chart_input_today_temperature));
			}
		}
	}
	
	/**
	 * The action responsible for inputing the data for the current chart being viewed
	 * @param v the clicked view
	 */
	public void onClickTodayData(View v) {
		// Each branch opens the note screen on a tab that suits the chart, passing whether today
		// is a period day; steps goes to the general screen instead.
		if(chartName.equalsIgnoreCase("moods")) {
			Intent intent = new Intent(this, ActivityAddNote.class);
			intent.putExtra("inperiod", PeriodUtils.isTodayPeriodDay()); // whether currently within a period day
			intent.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.MOODS_INDEX);
			startActivityForResult(intent, INPUT_DATA_CODE);
		} else if(chartName.equalsIgnoreCase("symptoms")) {
			Intent intent = new Intent(this, ActivityAddNote.class);
			intent.putExtra("inperiod", PeriodUtils.isTodayPeriodDay()); // whether currently within a period day
			intent.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.SYMPTOMS_INDEX);
			startActivityForResult(intent, INPUT_DATA_CODE);
		} else if(chartName.equalsIgnoreCase("steps")) {
			Intent intent = new Intent(this, ActivityGeneral.class);
			startActivityForResult(intent, INPUT_DATA_CODE);
		} else if(chartName.equalsIgnoreCase("weight")
				|| chartName.equalsIgnoreCase("nutrition")
				|| chartName.equalsIgnoreCase("sleep")
				|| chartName.equalsIgnoreCase("water")
				|| chartName.equalsIgnoreCase("exercise")) {			
			Intent intent = new Intent(this, ActivityAddNote.class);
			intent.putExtra("inperiod", PeriodUtils.isTodayPeriodDay()); // whether currently within a period day
			intent.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.LIFESTYLE_INDEX);
			startActivityForResult(intent, INPUT_DATA_CODE);
		} else if(chartName.equalsIgnoreCase("temperature")) {
			Intent intent = new Intent(this, ActivityAddNote.class);
			intent.putExtra("inperiod", PeriodUtils.isTodayPeriodDay()); // whether currently within a period day
			// With TTC mode on, temperature is entered on the TTC notes tab; otherwise it is
			// entered on the lifestyle tab.
			if(TTCManager.isTTCModeEnabled()) {
				intent.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.NOTES_TTC_INDEX);
			} else {
				intent.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.LIFESTYLE_INDEX);
			}
			startActivityForResult(intent, INPUT_DATA_CODE);
		}
	}
	
	/**
	 * Goal related data
	 * @param v
	 */
	public void onClickGoalData(View v) {
		// Weight, nutrition, sleep and water goals are set on the general screen, while steps
		// opens the other-sources screen for step data; other charts do nothing.
		if(chartName.equalsIgnoreCase("weight")
				|| chartName.equalsIgnoreCase("nutrition")
				|| chartName.equalsIgnoreCase("sleep")
				|| chartName.equalsIgnoreCase("water")) {
			Intent intent = new Intent(this, ActivityGeneral.class);
			startActivityForResult(intent, INPUT_DATA_CODE);
		} else if(chartName.equalsIgnoreCase("steps")) {
			Intent i = new Intent(this, ActivityLifestyleOtherSources.class);
			i.putExtra("information_type", "step");
			startActivityForResult(i, INPUT_DATA_CODE);
		}
	}
	
	public void displayChart(ChartWebView webview, String name) {
		// Start position: the periods for the start of the data are fetched and the chart is drawn
		// from offset 0.
		ArrayList<Periods> selectedPeriods = ChartDataManager.getInstance().getPeriodsForStart();
		Map<String,Object> chartData = ChartDataManager.getInstance().getDataForDisplayInChart(name, selectedPeriods, 0);		// display the chart from the start
		webview.displayChart(chartData, 0);
	}
	
	private void displayChartForLeftScrollEvent(ChartWebView webview, String name, int from, int to) {
		// Paging left: the periods between the two yyyymmdd values are fetched, and the chart is
		// drawn with from as its offset.
		ArrayList<Periods> selectedPeriods = ChartDataManager.getInstance().getPeriodsForLeft(from, to);
		Map<String,Object> chartData = ChartDataManager.getInstance().getDataForDisplayInChart(name, selectedPeriods, from);
		webview.displayChart(chartData, from);
	}
	
	public void displayChartForRightScrollEvent(ChartWebView webview, String name, int from, int to) {
		// Paging right works like paging left but uses getPeriodsForRight, and no availability
		// check is made before it is called.
		ArrayList<Periods> selectedPeriods = ChartDataManager.getInstance().getPeriodsForRight(from, to);
		Map<String,Object> chartData = ChartDataManager.getInstance().getDataForDisplayInChart(name, selectedPeriods, from);
		webview.displayChart(chartData, from);
	}
	
	public boolean canScrollToLeft(int from) {
		// Left paging is allowed only when a period starts before the given yyyymmdd date.
		return Periods.hasPeriodBeforePeriodStartDate(from);
	}
	
	/**
	 * Each handler is tied to one web view. responseHandler serves chartWebView, and
	 * exerciseMinutesResponseHandler serves the exercise minutes view.
	 */
	private final JSResponseHandler responseHandler = new JSResponseHandler(this);
	/**
	 * Both handlers hold the activity through a WeakReference and read its fields directly; they
	 * differ only in which web view and series name they act on.
	 */
	private final ExerciseMinutesResponseHandler exerciseMinutesResponseHandler = new ExerciseMinutesResponseHandler(this);
	
	private static class JSResponseHandler extends Handler {
        /**
         * Holding the activity weakly means a pending message does not keep the activity alive.
         */
        private WeakReference<ActivityCharts> parentRefView;
        
		public JSResponseHandler(ActivityCharts webview) {
            parentRefView = new WeakReference<ActivityCharts>(webview);
        }
        
        /**
         * msg.obj is a String map whose "type" is one of three events; the scroll events also
         * carry "from_yyyymmdd" and "to_yyyymmdd" as numeric strings.
         */
        public void handleMessage(Message msg) {
            if(msg != null) {
            	@SuppressWarnings("unchecked")
				Map<String,String> responseData = (Map<String,String>) msg.obj;
            	if(responseData != null) {
            		final ActivityCharts parent = parentRefView.get();
            		
            		// do the actual response here
            		if(responseData.get("type").equalsIgnoreCase("left_end_of_chart_reached")) {
            			// user scrolls to the left side of the chart, and want to load/scroll to the left (data)
            			try {
            				// Values that cannot be parsed as integers end in the empty catch, so
            				// the message is ignored.
            				int fromYyyymmdd = Integer.valueOf(responseData.get("from_yyyymmdd"));
	            			int toYyyymmdd = Integer.valueOf(responseData.get("to_yyyymmdd"));
	            			boolean canDisplay = parent.canScrollToLeft(fromYyyymmdd);
	            			if(canDisplay) {
	            				// Drags are blocked and the overlay shown before paging; the next
	            				// "chart_loaded" message undoes both.
	            				parent.chartWebView.setOnTouchListener(parent.disableClickListener);
	            				parent.loadingView.setVisibility(View.VISIBLE);
	            				parent.displayChartForLeftScrollEvent(parent.chartWebView, parent.chartName,
	            						fromYyyymmdd,
	            						toYyyymmdd);
	            			}
            			} catch(NumberFormatException nfe) {}
            			
            		} else if(responseData.get("type").equalsIgnoreCase("right_end_of_chart_reached")) {
            			// user scrolls to the right side of the chart, and want to load/scroll to the right (data)
            			try {
	            			int fromYyyymmdd = Integer.valueOf(responseData.get("from_yyyymmdd"));
	            			int toYyyymmdd = Integer.valueOf(responseData.get("to_yyyymmdd"));
	        				parent.chartWebView.setOnTouchListener(parent.disableClickListener);
	        				parent.loadingView.setVisibility(View.VISIBLE);
	            			parent.displayChartForRightScrollEvent(parent.chartWebView, parent.chartName,
	                					fromYyyymmdd,
	                					toYyyymmdd);
            			} catch(NumberFormatException nfe) {}
            			
            		} else if(responseData.get("type").equalsIgnoreCase("chart_loaded")) {
            			// chart loaded!
            			parent.loadingView.setVisibility(View.GONE);
            			// Drags are re-enabled 400 ms after the chart reports it has loaded, not
            			// at once.
            			parent.chartWebView.postDelayed(new Runnable() {
            				@Override
							public void run() {
            					parent.chartWebView.setOnTouchListener(parent.enabledClickListener);
            				}
            			}, 400);
            		}
            	}
            }
        }
    }
	
	// this is for receiving the responses of the exercise minutes chart
	private static class ExerciseMinutesResponseHandler extends Handler {
        private WeakReference<ActivityCharts> parentRefView;
        
		public ExerciseMinutesResponseHandler(ActivityCharts webview) {
            parentRefView = new WeakReference<ActivityCharts>(webview);
        }
        
        public void handleMessage(Message msg) {
            if(msg != null) {
            	@SuppressWarnings("unchecked")
				Map<String,String> responseData = (Map<String,String>) msg.obj;
            	if(responseData != null) {
            		final ActivityCharts parent = parentRefView.get();
            		
            		// do the actual response here
            		if(responseData.get("type").equalsIgnoreCase("left_end_of_chart_reached")) {
            			// user scrolls to the left side of the chart, and want to load/scroll to the left (data)
            			try {
            				// Same flow as JSResponseHandler, but it acts on exerciseMinuteWebView
            				// with the fixed "exercise_min" series.
            				int fromYyyymmdd = Integer.valueOf(responseData.get("from_yyyymmdd"));
	            			int toYyyymmdd = Integer.valueOf(responseData.get("to_yyyymmdd"));
	            			boolean canDisplay = parent.canScrollToLeft(fromYyyymmdd);
	            			if(canDisplay) {
	            				parent.exerciseMinuteWebView.setOnTouchListener(parent.disableClickListener);
	            				parent.loadingView.setVisibility(View.VISIBLE);
	            				parent.displayChartForLeftScrollEvent(parent.exerciseMinuteWebView, "exercise_min",
	            					fromYyyymmdd,
	            					toYyyymmdd);		
	            			}
            			} catch(NumberFormatException nfe) {}
            		} else if(responseData.get("type").equalsIgnoreCase("right_end_of_chart_reached")) {
            			// user scrolls to the right side of the chart, and want to load/scroll to the right (data)
            			try {
	            			int fromYyyymmdd = Integer.valueOf(responseData.get("from_yyyymmdd"));
	            			int toYyyymmdd = Integer.valueOf(responseData.get("to_yyyymmdd"));
	        				// As with left paging, drags are blocked and the overlay shown until
	        				// this chart reports it has loaded.
	        				parent.exerciseMinuteWebView.setOnTouchListener(parent.disableClickListener);
	        				parent.loadingView.setVisibility(View.VISIBLE);
	            			parent.displayChartForRightScrollEvent(parent.exerciseMinuteWebView, "exercise_min",
	            					fromYyyymmdd,
	            					toYyyymmdd);
            			} catch(NumberFormatException nfe) {}
            		} else if(responseData.get("type").equalsIgnoreCase("chart_loaded")) {
            			// chart loaded!
            			parent.loadingView.setVisibility(View.GONE);
            			// The same 400 ms delay applies before the minutes chart accepts drags
            			// again.
            			parent.exerciseMinuteWebView.postDelayed(new Runnable() {
            				@Override
							public void run() {
            					parent.exerciseMinuteWebView.setOnTouchListener(parent.enabledClickListener);
            				}
            			}, 400);
            		}
            	}
            }
        }
    }
}
