/*
 * Lists the user's logged period start dates, or ten projected future dates, in a list whose rows
 * open edit screens, and a tab strip that swaps the list for charts built on first use. onCreate
 * builds the adapter and wires the row listeners. Each onResume re-reads pregnancy mode, refills
 * the list through changeViewPastOrFuture, passes state to the adapter and registers local
 * broadcast receivers that onPause removes again. Any action that may change logged data sets the
 * update*Tab flags, so the chart loaders redraw from scratch instead of reusing a cached chart. In
 * the lite layout only one tab draws charts, and non-subscribers get an ad banner whose remove-ads
 * view posts to ClickHandler.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.charts.activity.ChartGenerator;
import com.solberix.tracker.charts.activity.CycleDaysChartGenerator;
import com.solberix.tracker.charts.activity.MoodsChartGenerator;
import com.solberix.tracker.charts.activity.PeriodDaysChartGenerator;
import com.solberix.tracker.charts.activity.SymptomsChartGenerator;
import com.solberix.tracker.charts.activity.TemperatureAndWeightChartGenerator;
import com.solberix.tracker.container.PeriodAdapter;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.PeriodUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity for viewing period logs
 */
public class ActivityPeriodLog extends SuperActivity {
	
	/**
	 * Rows currently shown: past start periods in the order getStartPeriodsDesc returns, or
	 * projected future ones, depending on isFutureView. It is refilled in place with clear then
	 * addAll rather than replaced, and the same object is handed to the adapter in onResume.
	 */
	protected ArrayList<Periods> list;                // list of start periods
	private ListView listVew;                         // listview used to view start periods data
	private PeriodAdapter adapter;                    
	/**
	 * Flipped by onClickFuture. While it is true, canAddPeriod returns false and clicks on rows
	 * whose type is not 3 do nothing.
	 */
	private boolean isFutureView;                     // true if viewing the future                            
	
	/**
	 * Generator whose chart is attached to the deluxe chart container. It outlives a visit to tab
	 * 0, so going weight, then period list, then weight again finds weightGenerator ==
	 * selectedGenerator and skips redrawChart.
	 */
	private ChartGenerator selectedGenerator;
	/**
	 * 0 is the period list and 1 to 5 are chart tabs. Their meaning differs by variant: index 1 is
	 * weight in the deluxe highlight methods but cycle in the lite ones.
	 */
	private int tabSelected;                         // tab selected within the activity
	/**
	 * Set after opening an edit screen, deleting or adding an entry. The chart loaders consume a
	 * flag by calling drawChart once and clearing it, and creating a new generator also clears it
	 * because a fresh generator has nothing stale to redraw.
	 */
	private boolean updateTempTab;
	private boolean updateWeightTab;
	private boolean updateSymptomsTab;
	private boolean updateMoodsTab;
	private boolean updateCycleTab;
	
	private TemperatureAndWeightChartGenerator tempGenerator;
	private TemperatureAndWeightChartGenerator weightGenerator;
	private SymptomsChartGenerator symptomsGenerator;
	private MoodsChartGenerator moodsGenerator;
	private CycleDaysChartGenerator cycleGenerator;
	private PeriodDaysChartGenerator periodGenerator;
	/**
	 * Vertical wrapper holding a title, the cycle chart, a second title and the period chart. It
	 * is built once by whichever chart loader needs it first and then reused, being attached and
	 * detached as one unit.
	 */
	private LinearLayout periodCycleLayout;
	
	private boolean isLiteVersion;
	private boolean isInPregnancyMode;
	
	private DatePickerFragment datePickerFragment;
	/**
	 * Only ever passed to the adapter in onResume; nothing in this class changes it.
	 */
	private boolean onlyOnePregnancy = true;
	private final int COLOR_TAB_HIGHLIGHT = Color.WHITE;
	/**
	 * Not final because applySkin replaces it with white for one skin before any tab is
	 * unhighlighted with it.
	 */
	private int COLOR_TAB_NO_HIGHLIGHT = 0xffb4b3b3;
	
	/**
	 * Row view last clicked or long-clicked. The visibility of its delete button decides whether
	 * the next row click only hides that button or opens the row.
	 */
	private View global;  // reference to current selected view
	
	// reference to the AdView
	private PublisherAdView adView;
	
	/**
	 * Remembers which mode-dependent receivers registerReceivers added, so unregisterReceivers
	 * removes only those even if the app mode has changed since.
	 */
	private boolean hasRegisteredCompanionReceivers;
	
	private boolean hasRegisteredStandardDataReceivers;
	
	/**
	 * Bundle.getInt yields 0 when "luteal_value" is absent, so an intent with extras but no value
	 * still asks about 0 days. An intent without extras is ignored.
	 */
	private final BroadcastReceiver ttcLutealChangeReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    Bundle extras = intent.getExtras();
		    if (extras != null) {
		    	int lutealValue = extras.getInt("luteal_value");
		    	showLutealChangeAlert(lutealValue);
		    }
		  }
	};
	
	/**
	 * Registered only in app mode 2. It reloads whichever view is showing from the database and
	 * refreshes the average line.
	 */
	private BroadcastReceiver companionDataUpdatedReceiver = new BroadcastReceiver() {
			  @Override
			  public void onReceive(Context context, Intent intent) {
				changeViewPastOrFuture(isFutureView);
			 	updateAverageDays();
			  }
	};
	
	/**
	 * Leaves for the getting-started screen only when the database is empty after the logout
	 * broadcast; otherwise it does nothing.
	 */
	private BroadcastReceiver companionLoggedOutReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
				  jumpToGetStarted();
			  }
		  }
	};
	
	/**
	 * Both patron receivers re-run processAdView, which hides and destroys the banner for a
	 * subscriber and builds one if none exists otherwise.
	 */
	private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  updateUIForPatronSubscription();
		  }
	};
	
	private final BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  updateUIForPatronSubscription();
		  }
	};
	
	/**
	 * Handles a tap on a row. If a delete button is showing, the tap only hides it. Otherwise rows
	 * of type 3 open the pregnancy mode screen when pregnancy mode is on and the row's date equals
	 * the last pregnancy's date, and open the pregnancy editor keyed by that date in every other
	 * case. Other rows open the period editor, past view only. Each launch marks the charts dirty
	 * because the opened screen may change data.
	 */
	private final OnClickListener rowViewClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The first tap has no earlier row to compare against, so the tapped row is adopted to
			// give the delete-button check below a view to inspect.
			if (global == null) {
				global = v;
			}
			// This checks the previously stored row, not necessarily the tapped one: while any row
			// shows its delete button, a tap on a different row also just hides it and opens
			// nothing.
			if (global.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE){
				global.findViewById(R.id.button_delete).setVisibility(View.GONE);
			} else {
				global = v;
				Periods periods = (Periods) global.getTag();
				
				final int yyyymmdd = periods.getYyyymmdd();
				
				if (periods.getType() == 3) {
					if (isInPregnancyMode && ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().getYyyymmdd() == yyyymmdd) {
						Intent i = new Intent(ActivityPeriodLog.this,ActivityPregnancyMode.class);
						startActivity(i);
						updateTempTab = true;
						updateWeightTab = true;
						updateSymptomsTab = true;
						updateCycleTab = true;
					} else {
						Intent i = new Intent(ActivityPeriodLog.this, ActivityEditPregnancy.class);
						i.putExtra("pregnancy_yyyymmdd", yyyymmdd);
						startActivity(i);
						updateTempTab = true;
						updateWeightTab = true;
						updateSymptomsTab = true;
						updateCycleTab = true;
					}
					
					
				} else if (!isFutureView) {
					Intent intent = new Intent(ActivityPeriodLog.this,ActivityEditPeriod.class);
					intent.putExtra("yyyymmdd", yyyymmdd);
					intent.putExtra("id", periods.getId());
					startActivity(intent);
					updateTempTab = true;
					updateWeightTab = true;
					updateSymptomsTab = true;
					updateCycleTab = true;
				}
			}	
		}
	};
	
	private final OnClickListener addViewClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			addClick();
		}
	};
	
	/**
	 * A long press shows the row's delete button only when adding is allowed, meaning past view
	 * and app mode not 2. Returning true consumes the press so no click follows; returning false
	 * leaves it to normal handling.
	 */
	private final OnLongClickListener rowLongClickListener = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			if (canAddPeriod()) {
				global = v;
				View global = v.findViewById(R.id.button_delete); 
				global.setVisibility(View.VISIBLE);
				return true;
			}
			return false;
		}
	};
	
	private final OnClickListener deleteViewListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			deleteClick(v);
		}
	};
	
	/**
	 * Passed to the remove-ads view in processAdView and held there for this activity's lifetime.
	 */
	private final ClickHandler clickHandler = new ClickHandler(this);
	
	
	/**
	 * Sets up the screen: when launched with FROM_PREGNANCY it shows an info dialog and relabels
	 * the back button. It creates the list and adapter, starts on the past view with tab 0, and
	 * shows the lite or deluxe tab container. Data is not loaded here; onResume does that every
	 * time the screen returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_period_log);
		showLogs = true;
		Bundle extras = getIntent().getExtras() ;
		if(extras != null) {
			boolean result = extras.getBoolean("FROM_PREGNANCY",false) ;
			if (result) {
				// The dialog text is two string resources joined with no separator between them.
				AlertDialogMaker.getNeutralCustomDialog(ActivityPeriodLog.this, getString(R.string.info), getString(R.string.activity_period_log_if_you)+getString(R.string.activity_period_log_please)).show();
				((Button)findViewById(R.id.button_period_log_back)).setText(getString(R.string.back));
			}
		}
		
		list = new ArrayList<Periods>();		
		
		isLiteVersion = ApplicationPeriodTrackerLite.isLite();
		
		adapter = new PeriodAdapter(this);
		// The four listeners are handed to the adapter so every row it inflates routes its taps
		// back into this activity.
		adapter.setListeners(addViewClickListener, rowViewClickListener, deleteViewListener, rowLongClickListener);
		
		listVew = (ListView) findViewById(R.id.listview_period_log);
		listVew.setAdapter(adapter);
		
		isFutureView = false;
		tabSelected = 0;
		
		updateTempTab = false;
		updateWeightTab = false;
		updateSymptomsTab = false;
		updateMoodsTab = false;
		updateCycleTab = false;
		
		findViewById(R.id.button_view_future).setVisibility(View.VISIBLE);
		
		if (isLiteVersion) {
			findViewById(R.id.layout_chart_tab_container_deluxe).setVisibility(View.GONE);
			findViewById(R.id.layout_chart_tab_container_lite).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_chart_tab_container_deluxe).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_chart_tab_container_lite).setVisibility(View.GONE);
		}
			
	}	
	
	/**
	 * performDestroyAdView reports whether it destroyed the view; only then is the reference
	 * dropped.
	 */
	@Override
	public void onDestroy() {
		if (DFPAdViewHelper.getSharedInstance().performDestroyAdView(adView)){
	    	adView = null;
	    }
		super.onDestroy();
	}
	
	/**
	 * Releases chart generator resources before leaving; homeClick goes through here too.
	 */
	@Override
	public void onBackPressed() {
		cleanupChart();
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// Called when the activity is no longer visible to the user
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Runs on every onResume, before any highlighting, so the tab colours below are in place
	 * first. For the skin named "theme_beachyg_" the unhighlighted colour becomes white and all
	 * six lite tab labels are repainted with it, the same as the highlight colour.
	 */
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.dummy_period_log_titlebar);
		setBackgroundById(R.id.button_period_log_back);
		setBackgroundById(R.id.scrollview_tab);
		setBackgroundById(R.id.bg_time_picker);
		setBackgroundById(R.id.dummy_button_left_alarm);
		setBackgroundById(R.id.dummy_button_right_alarm);
		
		if (skinName.equalsIgnoreCase("theme_beachyg_")) {
			COLOR_TAB_NO_HIGHLIGHT = Color.WHITE;
			((TextView) this.findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
			((TextView) this.findViewById(R.id.tab_weight)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
			((TextView) this.findViewById(R.id.tab_temperature)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
			((TextView) this.findViewById(R.id.tab_symptoms)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
			((TextView) this.findViewById(R.id.tab_moods)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
			((TextView) this.findViewById(R.id.tab_cycle)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
		}
		
		
	}

	/**
	 * Order matters here. isInPregnancyMode is read before updateAverageDays and setParameters,
	 * which both use it, and changeViewPastOrFuture refills the list before the adapter receives
	 * it. Ads are handled only in the lite variant, and receivers are registered last so a
	 * broadcast cannot arrive before the list exists.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		
		if (isLiteVersion) {
			processAdView();
			DFPAdViewHelper.getSharedInstance().resumeAdView(adView);
			
			// Patron receivers are registered only for lite outside app mode 2. onPause uses the
			// same test to unregister them, so the two conditions must stay identical.
			if ((ApplicationPeriodTrackerLite.getAppMode() != 2) && ApplicationPeriodTrackerLite.isLite()){			
				 LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
				 LocalBroadcastManager.getInstance(this).registerReceiver(patronPurchaseResultReceiver, new IntentFilter("PatronPurchaseFinishBroadcast")); 
			}
		}
		
		isInPregnancyMode = PregnancyModeManager.isPregnancyMode();
		updateUIForAppMode();
		changeViewPastOrFuture(isFutureView);
		updateAverageDays();
		adapter.setParameters(canAddPeriod(), isFutureView, list, onlyOnePregnancy, isInPregnancyMode);
		registerReceivers();
	}

	
	/**
	 * Mirrors onResume: unregisters the receivers onResume added and pauses the ad view.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceivers();
		if ((ApplicationPeriodTrackerLite.getAppMode() != 2) && ApplicationPeriodTrackerLite.isLite()){			
			LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(patronPurchaseResultReceiver);
		}		
		DFPAdViewHelper.getSharedInstance().pauseAdView(adView);
	}
	
	/**
	 * In app mode 2, or in the deluxe variant when CommonUtils.canShowSocial is false, it hides
	 * the tab strip and centres the average text. Otherwise it writes upper-cased labels, using
	 * the default locale, into the lite or deluxe tab views.
	 */
	private void updateUIForAppMode() {
		TextView averageTextView = ((TextView) this.findViewById(R.id.textview_day));
		TextView averageLabelTextView = ((TextView) this.findViewById(R.id.textview_period_log_average));
		LinearLayout tabContainer = (LinearLayout)this.findViewById(R.id.layout_tab_container);
		
		if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
			averageTextView.setGravity(Gravity.CENTER_HORIZONTAL);  
			averageLabelTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			tabContainer.setVisibility(View.GONE);
		} else {
			if (isLiteVersion ) {
				((TextView) this.findViewById(R.id.tab_period_log)).setText(getString(R.string.tab_period_log).toUpperCase(Locale.getDefault()));
				((TextView) this.findViewById(R.id.tab_weight)).setText(getString(R.string.activity_charts_weight).toUpperCase(Locale.getDefault()));
				((TextView) this.findViewById(R.id.tab_temperature)).setText(getString(R.string.activity_charts_temperature).toUpperCase(Locale.getDefault()));
				((TextView) this.findViewById(R.id.tab_symptoms)).setText(getString(R.string.activity_charts_symptoms).toUpperCase(Locale.getDefault()));
				((TextView) this.findViewById(R.id.tab_moods)).setText(getString(R.string.activity_charts_moods).toUpperCase(Locale.getDefault()));
				((TextView) this.findViewById(R.id.tab_cycle)).setText(getString(R.string.chart_bar_cycle).toUpperCase(Locale.getDefault()));
				
			} else {
				if (CommonUtils.canShowSocial()) {
					tabContainer.setVisibility(View.VISIBLE);
					((TextView) this.findViewById(R.id.tab_period_log)).setText(getString(R.string.tab_period_log).toUpperCase(Locale.getDefault()));
					((TextView) this.findViewById(R.id.tab_weight_deluxe)).setText(getString(R.string.activity_charts_weight).toUpperCase(Locale.getDefault()));
					((TextView) this.findViewById(R.id.tab_temperature_deluxe)).setText(getString(R.string.activity_charts_temperature).toUpperCase(Locale.getDefault()));
					((TextView) this.findViewById(R.id.tab_symptoms_deluxe)).setText(getString(R.string.activity_charts_symptoms).toUpperCase(Locale.getDefault()));
					((TextView) this.findViewById(R.id.tab_moods_deluxe)).setText(getString(R.string.activity_charts_moods).toUpperCase(Locale.getDefault()));
					((TextView) this.findViewById(R.id.tab_cycle_deluxe)).setText(getString(R.string.chart_bar_cycle).toUpperCase(Locale.getDefault()));
				} else {
					averageTextView.setGravity(Gravity.CENTER_HORIZONTAL);  
					averageLabelTextView.setGravity(Gravity.CENTER_HORIZONTAL);
					tabContainer.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Logout and luteal receivers are always registered. App mode 2 adds the partner-data and
	 * alert receivers, and app mode 1 adds only the alert receiver. The two flags record which
	 * branch ran so unregisterReceivers can undo exactly that.
	 */
	private void registerReceivers() {
		LocalBroadcastManager.getInstance(this).registerReceiver(companionLoggedOutReceiver, new IntentFilter("PTCompanionLoggedOut"));
		LocalBroadcastManager.getInstance(this).registerReceiver(ttcLutealChangeReceiver, new IntentFilter("TTCLutealChanged"));
		
		if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
			LocalBroadcastManager.getInstance(this).registerReceiver(companionDataUpdatedReceiver, new IntentFilter("PTPartnerDBUpdatedNotification"));
			LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(), new IntentFilter("PTCompanionAlertNotification"));
			hasRegisteredCompanionReceivers = true;
		} else if (ApplicationPeriodTrackerLite.getAppMode() == 1){
			LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(), new IntentFilter("PTCompanionAlertNotification"));
			hasRegisteredStandardDataReceivers = true;
		}
	}
	
	/**
	 * Always removes the two receivers that registerReceivers always adds; the others are removed
	 * only if their flag says they were added, and the flags are then reset.
	 */
	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ttcLutealChangeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(companionLoggedOutReceiver);
		
		if (hasRegisteredCompanionReceivers) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(companionDataUpdatedReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
			hasRegisteredCompanionReceivers = false;
		}
		
		if (hasRegisteredStandardDataReceivers) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
			hasRegisteredStandardDataReceivers = false;
		}
	}
	
	
	/**
	 * Adding or deleting is allowed only in the past view and outside app mode 2. In the future
	 * view this is false, so long presses do nothing and an empty list hides its container.
	 */
	private boolean canAddPeriod() {
		return (!isFutureView && ApplicationPeriodTrackerLite.getAppMode() != 2);
	}
	
	/**
	 * Switches the adapter to past mode, reloads from the database and relabels the toggle button
	 * to offer the future view. isFutureView must already be false, because canAddPeriod reads it.
	 */
	private void loadPast() {
		adapter.switchToPast();
		adapter.setCanAddPeriod(canAddPeriod());
		changeViewPastOrFuture(false);
		Button pastFutureButton = (Button) this.findViewById(R.id.button_view_future);
		pastFutureButton.setText(R.string.view_future_text);	
		((TextView) this.findViewById(R.id.textview_period_log_swipe)).setText(R.string.periods_cycle_length_text);
	}
	
	/**
	 * Future counterpart of loadPast: the adapter is told it cannot add, ten projected dates are
	 * loaded, and the button offers the past view.
	 */
	private void loadFuture() {
		adapter.switchToFuture();
		adapter.setCanAddPeriod(canAddPeriod());
		changeViewPastOrFuture(true);
		Button pastFutureButton = (Button) this.findViewById(R.id.button_view_future);
		pastFutureButton.setText(R.string.view_past_text);	
		((TextView) this.findViewById(R.id.textview_period_log_swipe)).setText(R.string.activity_period_log_future_periods);
		
	}
	
	/**
	 * Redraws the rows from the current list. The container is hidden only when the list is empty
	 * and nothing can be added; while adding is allowed it stays visible even with no entries.
	 */
	private void updatePeriodList() {
		
		displayLogs("updatePeriodList list size=" + list.size());  
		adapter.notifyDataSetChanged();
		View listContainer = this.findViewById(R.id.layout_period_list); 
		if (list.size()==0 && !canAddPeriod()) {
			listContainer.setVisibility(View.GONE);
		} else {
			listContainer.setVisibility(View.VISIBLE);
		}
	}
	
		
	/**
	 * The flag flips before loading because loadFuture and loadPast call canAddPeriod, which reads
	 * it.
	 */
	public void onClickFuture(View v) {		
		isFutureView = !isFutureView;
		if (isFutureView) {
			loadFuture();
		} else {
			loadPast();
		}
	}
	
	/**
	 * Deletes the row whose position is carried as a String tag on the delete button. The record
	 * is fetched again from the database by date and type. A type 3 entry is removed through
	 * PregnancyModeManager, which first ends pregnancy mode and resets the average when its date
	 * equals the estimated baby date. Any other type is deleted as a period. The row is then
	 * removed from the list in place and the charts are marked dirty.
	 */
	public void deleteClick(View v) {
		if (global.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE){
			global.findViewById(R.id.button_delete).setVisibility(View.GONE);
		}
		// The tag must be a String holding a decimal index; any other tag type or text throws
		// before anything is deleted.
		int position = Integer.parseInt((String)v.getTag());
		// Guards a stale index: with three rows and a tag of "3", nothing is deleted.
		if (!list.isEmpty() && position < list.size()) {
			Periods p = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(list.get(position).getYyyymmdd(), list.get(position).getType());
			int dateForDeletion = p.getYyyymmdd();
			
			if (p.getType() == 3) {
				if (dateForDeletion == PregnancyModeManager.getEstimatedBabyDate()) {
					PregnancyModeManager.endPregnancyMode();
					TextView average = ((TextView) this.findViewById(R.id.textview_day));
					average.setText(ApplicationPeriodTrackerLite.getAverageCycleLength() + " "+getString(R.string.days));
				} 
				PregnancyModeManager.removePregnancyDate(dateForDeletion);
			} else {
				ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(p);
			}
			list.remove(position);
			updatePeriodList();
			updateTempTab = true;
			updateWeightTab = true;
			updateSymptomsTab = true;
			updateCycleTab = true;
		}
	}
	
	// back button
	public void homeClick(View v) {
		// Routes the back button through onBackPressed so chart cleanup runs.
		onBackPressed();
	}
	
	// called by date picker after a chosen date
	public void dateSaveClick(int newDate) {
		// In pregnancy mode, a date whose signed day difference from today is zero or more is not
		// saved. The user is offered the pregnancy mode screen instead, and the method returns.
		if (isInPregnancyMode) {
			Calendar todayCalendar = Calendar.getInstance();
			Calendar dateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(newDate);
			if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(dateCalendar, todayCalendar) >= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.pregnancy_over_message));
				builder.setPositiveButton(getString(R.string.button_ok),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(ActivityPeriodLog.this,ActivityPregnancyMode.class);
						startActivity(i);
						updateTempTab = true;
						updateWeightTab = true;
						updateSymptomsTab = true;
						updateCycleTab = true;
					}
				});

				builder.setNegativeButton(getString(R.string.button_cancel), null);

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}
		}
		
		// Otherwise a date too far ahead is rejected, a date that already has an entry (checked
		// with 0 as the second argument) gets an info dialog, and any other date is inserted. The
		// list is reloaded from the database rather than appended, so it keeps the descending
		// order of getStartPeriodsDesc.
		if (ApplicationPeriodTrackerLite.isDateFarFromFuture(newDate)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.too_far_from_future_period_alert));
			builder.setPositiveButton("OK",	null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(newDate, 0)){
			Periods _period = new Periods(0, 0, newDate, newDate);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(_period);
			list.clear();
		    list.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc());
			updatePeriodList();
			String averageString = ApplicationPeriodTrackerLite.getAverageCycleLength() + " "+getString(R.string.days);
			TextView average = ((TextView) this.findViewById(R.id.textview_day));
			average.setText(averageString);  
			updateTempTab = true;
			updateWeightTab = true;
			updateSymptomsTab = true;
			updateCycleTab = true;
		} else {
			AlertDialogMaker.getNeutralCustomDialog(ActivityPeriodLog.this, "Info", "Period for current date, already exist!").show();
		}
	}
	
	/**
	 * Past mode reloads start periods. Future mode starts from getLastStartPregPeriod and projects
	 * only when that entry exists and has type 0. Each new date is projected from the previous
	 * projection, so from a last start X the list holds p(X), p(p(X)) and so on for ten entries. A
	 * null last entry, or one of another type, gives an empty future list.
	 */
	@SuppressWarnings("deprecation")
	private void changeViewPastOrFuture(boolean isFuture) {
		if (!isFuture) {
			list.clear();
		    list.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc());
		} else {
			Periods lastStartPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();
			ArrayList<Periods> futurePeriods = new ArrayList<Periods>();
			if (lastStartPeriod != null && lastStartPeriod.getType() == 0){
				
				Calendar cal = PeriodUtils.getProjectedPeriodDateAfterPeriod(lastStartPeriod.getYyyymmdd());
				// The number of projected periods shown; the loop does not stop early.
				int limit = 10;	
	
				for (int i = 0; i < limit; i++) {
					futurePeriods.add(new Periods(0, 0, 0.0, CalendarViewUtils.getYyyymmddFromCalendar(cal)));
					cal = PeriodUtils.getProjectedPeriodDateAfterPeriod(CalendarViewUtils.getYyyymmddFromCalendar(cal));
				}
			}
			
			list.clear();
            list.addAll(futurePeriods);
				
		}
		
		updatePeriodList();
	}
	
	/**
	 * Shows "0" days in pregnancy mode or when no period start exists, and the application's
	 * average cycle length otherwise.
	 */
	private void updateAverageDays()
	{
		TextView averageTextView = ((TextView) this.findViewById(R.id.textview_day));
		String averageString;
		if (isInPregnancyMode || Periods.getLastPeriodStart() == null) {
			averageString = "0 "+ getString(R.string.days);
		} else {
			averageString = ApplicationPeriodTrackerLite.getAverageCycleLength()+" "+getString(R.string.days);
		}
		averageTextView.setText(averageString);  
	}
	
	/**
	 * The picker is created once, with a save listener that turns its yyyymmdd string into an int
	 * and calls dateSaveClick; a non-numeric string would throw there. The isAdded check stops
	 * repeated taps from showing it twice, and each showing resets the title and preselects today.
	 */
	private void addClick() {
		Calendar calendar = Calendar.getInstance();
		if (datePickerFragment == null) {
			datePickerFragment = new DatePickerFragment();

			datePickerFragment.setListeners(ActivityPeriodLog.this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int newDate = Integer.valueOf(datePickerFragment.getDate());
							dateSaveClick(newDate);
						}
					}, null);
		}
		if (!datePickerFragment.isAdded()) {
			datePickerFragment.changeTitle(getString(R.string.time_picker_choose_start));

			datePickerFragment.setYYYYMMDD(CalendarViewUtils.getYyyymmddFromCalendar(calendar) + "");
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}
	
	/**
	 * The luteal day count fills both placeholders of the message. "Yes" stores it through
	 * setOvulation, and "No" only closes the dialog.
	 */
	private void showLutealChangeAlert(final int lutealDays) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getString(R.string.ttc_luteal_change_text, lutealDays, lutealDays));
		builder.setNegativeButton(getString(R.string.no_text), null);
		builder.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApplicationPeriodTrackerLite.setOvulation(lutealDays);
					}
				});
		

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	
	/**
	 * Tab views carry their index as a tag whose text must parse as an integer.
	 */
	public void onClickTab(View v) {
		int tag = Integer.valueOf(v.getTag().toString());
		
				
		setChartTabIndex(tag);
	}

	/**
	 * Reselecting the current tab does nothing. The new tab is highlighted and the old one cleared
	 * before tabSelected changes, because loadContents reads tabSelected.
	 */
	public void setChartTabIndex(int tabIndex) {
		if (tabIndex != tabSelected) {
			highlightTab(tabIndex);
			removeHighlight(tabSelected);
			tabSelected = tabIndex;
			loadContents();
		} 
	}

	public void highlightTab(int tabIndex) {
		if (isLiteVersion) {
			highlightTabLite(tabIndex);
		} else {
			highlightTabDeluxe(tabIndex);
		}
	}
	
	public void removeHighlight(int tabIndex) {
		if (isLiteVersion) {
			removeHighlightLite(tabIndex);
		} else {
			removeHighlightDeluxe(tabIndex);
		}
	}
	
	/**
	 * Tab 0 shows the period list; any other tab hides it and shows the variant's chart container,
	 * then fills it through loadChart.
	 */
	private void loadContents() {
		View periodContentView = findViewById(R.id.layout_period_content);
		LinearLayout chartContentView;
		if (isLiteVersion) {
			chartContentView = (LinearLayout)findViewById(R.id.layout_chart_content_lite);	
		} else {
			chartContentView = (LinearLayout) this.findViewById(R.id.layout_chart_from_generator);
		}
		
		if (tabSelected == 0) {
			periodContentView.setVisibility(View.VISIBLE);
			chartContentView.setVisibility(View.GONE);
		} else {
			periodContentView.setVisibility(View.GONE);
			chartContentView.setVisibility(View.VISIBLE);
			loadChart(chartContentView);
		}
	}
	
	/**
	 * Calls cleanup on every cycle, period, symptoms, weight and temperature generator that has
	 * been created.
	 */
	private void cleanupChart() {
		if (cycleGenerator != null) {
			cycleGenerator.cleanup();
		}
		if (periodGenerator != null) {
			periodGenerator.cleanup();
		}
		if (symptomsGenerator != null) {
			symptomsGenerator.cleanup();
		}
		if (weightGenerator != null) {
			weightGenerator.cleanup();
		}
		if (tempGenerator != null) {
			tempGenerator.cleanup();
		}
		
	}

	private void loadChart(LinearLayout chartContentView) {
		if (isLiteVersion) {
			loadChartLite(chartContentView);
		} else {
			loadChartDeluxe(chartContentView);
		}
	}
	
	/**
	 * The previous chart is detached first because an Android view can have only one parent, and
	 * adding it again would throw. The cycle tab attaches the wrapper layout, so the wrapper is
	 * what gets detached. Each case then builds the generator if it is missing, calls drawChart if
	 * its flag is set, calls redrawChart if it differs from the previous selection, and otherwise
	 * reuses the chart as it is.
	 */
	private void loadChartDeluxe(LinearLayout chartContentView) { 
		if (selectedGenerator != null) {
			if (selectedGenerator == cycleGenerator) {
				((ViewGroup) periodCycleLayout.getParent()).removeView(periodCycleLayout);
			} else {
				((ViewGroup) selectedGenerator.getChartView().getParent()).removeView(selectedGenerator.getChartView());
			}
		} 
		
		switch (tabSelected) {
			case 1:
				if (weightGenerator == null) {
					weightGenerator = new TemperatureAndWeightChartGenerator(this,CommonUtils.getDisplayMetrics(this), false);
					updateWeightTab = false; 
				} else {
					if (updateWeightTab) {
						weightGenerator.drawChart();
						updateWeightTab = false;
					} else if (weightGenerator != selectedGenerator) {
						weightGenerator.redrawChart();
					} 
				}
				selectedGenerator = weightGenerator;
				break;
			case 2:
				if (tempGenerator == null) {
					tempGenerator = new TemperatureAndWeightChartGenerator(this,CommonUtils.getDisplayMetrics(this), true);
					updateTempTab = false;
				}
				else {
					if (updateTempTab){
						tempGenerator.drawChart();
						updateTempTab = false;
					} else if (tempGenerator != selectedGenerator){
						tempGenerator.redrawChart();
					}
				}
				selectedGenerator = tempGenerator;	
				break;
			case 3:
				if (symptomsGenerator == null) {
					symptomsGenerator = new SymptomsChartGenerator(this,CommonUtils.getDisplayMetrics(this));
					updateSymptomsTab = false;
				} else {
					if (updateSymptomsTab){
						symptomsGenerator.drawChart();
						updateSymptomsTab = false;
					} else if (symptomsGenerator != selectedGenerator) {
						symptomsGenerator.redrawChart();
					}
					
				}
				selectedGenerator = symptomsGenerator;
				break;
			case 4:
				if (moodsGenerator == null) {
					moodsGenerator = new MoodsChartGenerator(this,CommonUtils.getDisplayMetrics(this), 0);
					updateMoodsTab = false;
				} else {
					if (updateMoodsTab){
						moodsGenerator.drawChart();
						updateMoodsTab = false;
					} else if (moodsGenerator != selectedGenerator) {
						moodsGenerator.redrawChart();
					}
				}
				selectedGenerator = moodsGenerator;
				break;
			case 5:
				// The two cycle-tab generators are created together, here with 0 as the last
				// argument; the lite loader passes a third of the screen height instead.
				if (cycleGenerator == null || periodGenerator == null) {
					cycleGenerator = new CycleDaysChartGenerator(this,CommonUtils.getDisplayMetrics(this) ,0);
					periodGenerator = new PeriodDaysChartGenerator(this,CommonUtils.getDisplayMetrics(this),0);
					updateCycleTab = false;
				} else {
					
					if (updateCycleTab){
						cycleGenerator.initializeChartProperties();
						cycleGenerator.drawChart();
						periodGenerator.initializeChartProperties();
						periodGenerator.drawChart();
						updateCycleTab = false;
					} else if (cycleGenerator != selectedGenerator) {
						cycleGenerator.redrawChart();
						periodGenerator.redrawChart();
					}
					
				}
				selectedGenerator = cycleGenerator;
				break;
		}
		// The cycle tab shows the shared wrapper holding both charts; every other tab adds its
		// generator's chart view directly.
		if (selectedGenerator == cycleGenerator) {		
			if (periodCycleLayout == null) {
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				textParams.leftMargin = (int)(20 * CommonUtils.getDensity());	
				
				TextView cycleTitleTextView = new TextView(this);
				cycleTitleTextView.setTextColor(Color.BLACK);
				cycleTitleTextView.setLayoutParams(textParams);
				
				TextView periodTitleTextView = new TextView(this);
				periodTitleTextView.setTextColor(Color.BLACK);
				periodTitleTextView.setLayoutParams(textParams);
				
				periodCycleLayout = new LinearLayout(this); 
				periodCycleLayout.setOrientation(LinearLayout.VERTICAL);
				periodCycleLayout.setBackgroundColor(Color.WHITE);
					
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				periodCycleLayout.setLayoutParams(params);
				periodCycleLayout.addView(cycleTitleTextView);
				periodCycleLayout.addView(cycleGenerator.getChartView());
				periodCycleLayout.addView(periodTitleTextView);
				periodCycleLayout.addView(periodGenerator.getChartView());
				
				cycleTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));
				periodTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_period_length));
			}
			chartContentView.addView(periodCycleLayout);
		} else {
			chartContentView.addView(selectedGenerator.getChartView());
		}
	}
	
	
	/**
	 * Deluxe index mapping: 0 uses the shared period-log tab, then 1 weight, 2 temperature, 3
	 * symptoms, 4 moods and 5 cycle. An index outside 0 to 5 changes nothing.
	 */
	public void highlightTabDeluxe(int tabIndex) {
		switch (tabIndex) {
			case 0:
				((TextView) this.findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_period_log).setVisibility(View.VISIBLE);
				break;
			case 1:
				((TextView) this.findViewById(R.id.tab_weight_deluxe)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_weight_deluxe).setVisibility(View.VISIBLE);
				break;
			case 2:
				((TextView) this.findViewById(R.id.tab_temperature_deluxe)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_temperature_deluxe).setVisibility(View.VISIBLE);
				break;
			case 3:
				((TextView) this.findViewById(R.id.tab_symptoms_deluxe)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_symptoms_deluxe).setVisibility(View.VISIBLE);
				break;
			case 4:
				((TextView) this.findViewById(R.id.tab_moods_deluxe)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_moods_deluxe).setVisibility(View.VISIBLE);
				break; 
			case 5:
				((TextView) this.findViewById(R.id.tab_cycle_deluxe)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_cycle_deluxe).setVisibility(View.VISIBLE);
				break;
		}
	}

	
	/**
	 * Same mapping as highlightTabDeluxe, restoring the unhighlighted colour and making the
	 * underline INVISIBLE so the tab keeps its layout space.
	 */
	public void removeHighlightDeluxe(int tabIndex) {
		switch (tabIndex) {
			case 0:
				((TextView) this.findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_period_log).setVisibility(View.INVISIBLE);
				break;
			case 1:
				((TextView) this.findViewById(R.id.tab_weight_deluxe)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_weight_deluxe).setVisibility(View.INVISIBLE);
				break;
			case 2:
				((TextView) this.findViewById(R.id.tab_temperature_deluxe)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_temperature_deluxe).setVisibility(View.INVISIBLE);
				break;
			case 3:
				((TextView) this.findViewById(R.id.tab_symptoms_deluxe)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_symptoms_deluxe).setVisibility(View.INVISIBLE);
				break;
			case 4:
				((TextView) this.findViewById(R.id.tab_moods_deluxe)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_moods_deluxe).setVisibility(View.INVISIBLE);
				break;
			case 5:
				((TextView) this.findViewById(R.id.tab_cycle_deluxe)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_cycle_deluxe).setVisibility(View.INVISIBLE);
				break;
		}

	}
	
	/**
	 * Tries the store app's URI first; if no activity can handle it, the same listing is opened
	 * through a web URL.
	 */
	public void onClickDownloadDeluxe(View v) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.solberix.tracker.deluxe"));
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe")));
		}
	}
	
	/**
	 * Only tab 1 draws charts, with both generators sized to a third of the screen height. Unlike
	 * the deluxe loader it calls redrawChart on every visit when nothing is dirty. The wrapper is
	 * added once, on first build, and afterwards only its visibility is toggled. Every other tab
	 * shows the download panel and hides the wrapper if it exists.
	 */
	private void loadChartLite(LinearLayout chartContentView) {
		LinearLayout downloadLayout = (LinearLayout)findViewById(R.id.layout_download_deluxe);
		
		if (tabSelected == 1) {
			downloadLayout.setVisibility(View.GONE);
			

			if (cycleGenerator == null || periodGenerator == null) {
				cycleGenerator = new CycleDaysChartGenerator(this,CommonUtils.getDisplayMetrics(this) ,CommonUtils.getDisplayMetrics(this).heightPixels / 3);
				periodGenerator = new PeriodDaysChartGenerator(this,CommonUtils.getDisplayMetrics(this),CommonUtils.getDisplayMetrics(this).heightPixels / 3);
				updateCycleTab = false;
			} else {
				if (updateCycleTab){
					cycleGenerator.initializeChartProperties();
					cycleGenerator.drawChart();
					periodGenerator.initializeChartProperties();
					periodGenerator.drawChart();
					updateCycleTab = false;
				} else {
					cycleGenerator.redrawChart();
					periodGenerator.redrawChart();
				}
			}
					
			
			if (periodCycleLayout == null) {
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				textParams.leftMargin = (int)(20 * CommonUtils.getDensity());	
				
				TextView cycleTitleTextView = new TextView(this);
				cycleTitleTextView.setTextColor(Color.BLACK);
				cycleTitleTextView.setLayoutParams(textParams);
				
				TextView periodTitleTextView = new TextView(this);
				periodTitleTextView.setTextColor(Color.BLACK);
				periodTitleTextView.setLayoutParams(textParams);
				
				periodCycleLayout = new LinearLayout(this); 
				periodCycleLayout.setOrientation(LinearLayout.VERTICAL);
				periodCycleLayout.setBackgroundColor(Color.WHITE);
					
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				periodCycleLayout.setLayoutParams(params);
				periodCycleLayout.addView(cycleTitleTextView);
				periodCycleLayout.addView(cycleGenerator.getChartView());
				periodCycleLayout.addView(periodTitleTextView);
				periodCycleLayout.addView(periodGenerator.getChartView());
				
				cycleTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));
				periodTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_period_length));
				chartContentView.addView(periodCycleLayout);
			} else {
				periodCycleLayout.setVisibility(View.VISIBLE);
			}
		} else {
			downloadLayout.setVisibility(View.VISIBLE);
			if (periodCycleLayout != null) {
				periodCycleLayout.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Lite index mapping, which differs from the deluxe one: 1 cycle, 2 weight, 3 temperature, 4
	 * symptoms, 5 moods.
	 */
	public void highlightTabLite(int tabIndex) {
		switch (tabIndex) {
			case 0:
				((TextView) this.findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_period_log).setVisibility(View.VISIBLE);
				break;
			case 1:
				((TextView) this.findViewById(R.id.tab_cycle)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_cycle).setVisibility(View.VISIBLE);
				break;
			case 2:
				((TextView) this.findViewById(R.id.tab_weight)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_weight).setVisibility(View.VISIBLE);
				break;
			case 3:
				((TextView) this.findViewById(R.id.tab_temperature)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_temperature).setVisibility(View.VISIBLE);
				break;
			case 4:
				((TextView) this.findViewById(R.id.tab_symptoms)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_symptoms).setVisibility(View.VISIBLE);
				break;
			case 5:
				((TextView) this.findViewById(R.id.tab_moods)).setTextColor(COLOR_TAB_HIGHLIGHT);
				findViewById(R.id.view_highlight_moods).setVisibility(View.VISIBLE);
				break; 
		}
	}

	
	public void removeHighlightLite(int tabIndex) {
		switch (tabIndex) {
			case 0:
				((TextView) this.findViewById(R.id.tab_period_log)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_period_log).setVisibility(View.INVISIBLE);
				break;
			case 1:
				((TextView) this.findViewById(R.id.tab_cycle)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_cycle).setVisibility(View.INVISIBLE);
				break;
			case 2:
				((TextView) this.findViewById(R.id.tab_weight)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_weight).setVisibility(View.INVISIBLE);
				break;
			case 3:
				((TextView) this.findViewById(R.id.tab_temperature)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_temperature).setVisibility(View.INVISIBLE);
				break;
			case 4:
				((TextView) this.findViewById(R.id.tab_symptoms)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_symptoms).setVisibility(View.INVISIBLE);
				break;
			case 5:
				((TextView) this.findViewById(R.id.tab_moods)).setTextColor(COLOR_TAB_NO_HIGHLIGHT);
				findViewById(R.id.view_highlight_moods).setVisibility(View.INVISIBLE);
				break;
		}

	}
	
	// opens the join patron page
	private void loadJoinPatronPage() {
		// The join page receives the URL that PatronSubscriptionEngine builds for the "ads"
		// argument.
		Intent intent = new Intent(this, JoinPatronActivity.class);
		intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));
	    startActivity(intent);
	}
	
	private void updateUIForPatronSubscription() {
		processAdView();
	}
	
	// create and load the ads view
	private void processAdView() {
		// A subscriber gets the container hidden and any existing banner removed and destroyed.
		// Otherwise a banner is built only if none exists yet, so repeated calls from onResume and
		// the receivers do not stack views. The container becomes visible only after an ad loads
		// and is hidden again on failure. No request is made when getAdRequest returns null.
		final LinearLayout adsLayoutContainer = (LinearLayout)this.findViewById(R.id.include_ads);
		
		if (PatronSubscriptionEngine.isPatronSubscriber()) {					
			adsLayoutContainer.setVisibility(View.GONE);
			
			if (adView != null){
				adsLayoutContainer.removeAllViews();
		    	adView.destroy();
		    	adView = null;
		    }
		} else if (adView == null && adsLayoutContainer != null) {
			adView = DFPAdViewHelper.getSharedInstance().generateAdView(ActivityPeriodLog.this, DFPAdViewHelper.getSharedInstance().getAdID(false));
			// Reuses the container's layout params so the banner fills the same slot.
			adView.setLayoutParams(adsLayoutContainer.getLayoutParams());
			
			adView.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {
			    	adsLayoutContainer.setVisibility(View.VISIBLE);
			    }
			    
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			    	adsLayoutContainer.setVisibility(View.GONE);
			    }
			});
			
			adsLayoutContainer.addView(adView);
			adsLayoutContainer.addView(PatronSubscriptionEngine.getRemoveAdsView(ActivityPeriodLog.this, clickHandler));
			
			PublisherAdRequest adRequest = ApplicationPeriodTrackerLite.getAdRequest();
			if (adRequest != null) {
				adView.loadAd(adRequest);
			}
		}
	}
	
	// static handler
	private static class ClickHandler extends Handler {
		/**
		 * Held weakly so a queued message cannot keep a finished activity in memory; once the
		 * activity is gone, messages are dropped.
		 */
		WeakReference<ActivityPeriodLog> parentReference;
		
	    public ClickHandler(ActivityPeriodLog parent) {
	        this.parentReference = new WeakReference<ActivityPeriodLog>(parent);
	    }
	    
	    /**
	     * Every message, whatever its contents, opens the join page while the activity is still
	     * alive.
	     */
	    @Override
	    public void handleMessage(Message msg) {
	    	ActivityPeriodLog parent = parentReference.get();
		    if (parent != null) {
		    	parent.loadJoinPatronPage();
		    }
		}    
	}
	
}
