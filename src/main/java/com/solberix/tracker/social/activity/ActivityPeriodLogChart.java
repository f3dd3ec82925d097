/*
 * Runs a screen whose title bar holds a two-button toggle that switches one shared container
 * between a period log fragment and a chart fragment. onCreate adds the log fragment, or finds
 * both fragments again by their "log" and "chart" tags after a recreate, and sets isLog from what
 * it finds. onResume reads isLog to give the toggle buttons their backgrounds and text colours for
 * the current theme. The click handlers go through displayLog and displayChart, which update isLog
 * and the button backgrounds and then hide one fragment and show the other in a single
 * transaction. Analytics tracking follows the activity's start and stop, and the plus button hands
 * off to the log fragment.
 */
package com.solberix.tracker.social.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.CustomDialog;

public class ActivityPeriodLogChart  extends SuperActivity
{
	/**
	 * Log fragment kept across toggles; after a recreate it is found again by its "log" tag
	 * instead of being built again, and onCreate always leaves it non-null.
	 */
	private FragmentPeriodLog fragmentLog;
	/**
	 * Null until the chart is first chosen, then created lazily by displayChart under the "chart"
	 * tag; after a recreate it may be found again in onCreate.
	 */
	private FragmentChart fragmentChart;
	/**
	 * True while the log tab is selected; written by onCreate, displayLog and displayChart, and
	 * read by onResume to choose which toggle skin and text colours to apply.
	 */
	private boolean isLog;
			    
	@Override
	public void onCreate(Bundle instance)
	{
	    super.onCreate(instance);
	    setContentView(R.layout.activityperiodlogchart);
	    // Set here because onCreate runs before onStart, so the tracker has its context before
	    // activityStart is called there.
	    EasyTracker.getInstance().setContext(this);
	    
	    // Extras are null when the activity is started without any, and then neither the dialog
	    // nor the back button relabel happens.
	    Bundle extras = getIntent().getExtras();
	    if(extras != null)
	    {
	    	// Defaults to false, so a missing key behaves like a normal launch.
	    	boolean fromPregnancy = extras.getBoolean("FROM_PREGNANCY", false);
	    	
	    	if(fromPregnancy)
	    	{
	    		// The message is two strings joined directly, with no separator added between
	    		// them.
	    		CustomDialog dialog = new CustomDialog(this,
	    				getString(R.string.info),
	    				getString(R.string.activity_period_log_if_you) +
	    				getString(R.string.activity_period_log_please));
	    		
	    		dialog.show();
	    		
	    		// Only on the pregnancy path does the button with this id get the back string as
	    		// its text.
	    		Button back = (Button) findViewById(R.id.button_period_log_back);
	    		back.setText(getString(R.string.back));
	    		
	    	}
	    }
	    
	    // The log tab starts selected unless a restored chart is showing, so the first
	    // onResume skins the toggle to match.
	    isLog = true;

	    // the log fragment is shown first
    	FragmentManager fragmentManager = getFragmentManager();
    	// One transaction collects the possible add and is committed once at the end, even when
    	// nothing was added.
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	// A non-null bundle means a recreate; the fragment manager brings the fragments back
    	// itself, so they are looked up by tag to avoid adding a second copy into the container.
    	if(instance != null)
    	{
    		fragmentLog = (FragmentPeriodLog) fragmentManager.findFragmentByTag("log");
    		fragmentChart = (FragmentChart) fragmentManager.findFragmentByTag("chart");
    		// Example: a chart that was restored and still showing gives isHidden false, so isLog
    		// becomes false and onResume skins the charts tab; with no restored chart, isLog stays
    		// true.
    		isLog = fragmentChart == null || fragmentChart.isHidden();
    	}
    	// Happens on a fresh start or when no tagged log fragment came back; the "log" tag is what
    	// a later recreate searches for.
    	if(fragmentLog == null)
    	{
    		fragmentLog = new FragmentPeriodLog();
    		fragmentTransaction.add(R.id.viewgroup_frag_container, fragmentLog, "log");
    	}
    	fragmentTransaction.commit();		    
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// applySkin sets the backgrounds of both toggle buttons too, so it must run first; the
		// update calls below then replace those two backgrounds with the selected or unselected
		// drawables.
		applySkin();
		
		// Runs on every resume, so a skin changed while this screen was away shows when it
		// returns.
		if(isLog)
		{
			updateLogButtonSkin();
			// 0 marks the log button as selected; any other value, such as the 1 below, marks the
			// charts button.
			setToggleTitleTextColor(0);
		}
		else
		{
			updateChartButtonSkin();
			setToggleTitleTextColor(1);
		}
	}

    @Override
    public void onStart()
    {
      super.onStart();
      // Paired with activityStop in onStop so that each visible period of the activity is reported
      // once.
      EasyTracker.getInstance().activityStart(this);
    }
	    
    @Override
    public void onStop()
    {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
    }

	
	@Override
	protected void applySkin()
	{
		// The inherited skinName is refreshed from the application's current skin before any
		// backgrounds are set.
		this.skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.titlebar_periodlogchart);
		setBackgroundById(R.id.button_periodlogchart_back);
		setBackgroundById(R.id.button_periodlogchart_plus);
		setBackgroundById(R.id.button_periodlogchart_periodlog);
		setBackgroundById(R.id.button_periodlogchart_charts);		
		
		if(fragmentLog != null && fragmentLog.isVisible())
		{
		}
	}
	
	/**
	 * Called to apply skin to frag views
	 * E.g. Background
	 */
	public void applySkinToFragmentViewWithId(int viewId)
	{
		// Hands fragment views to the same helper used for the title bar, so their backgrounds
		// follow the current skin as well.
		setBackgroundById(viewId);
	}
	
	/**
	 * Gives the selected toggle button the theme's title text colour and the other one -1, which
	 * as an ARGB int is opaque white. The theme checks are separate ifs matched by substring, not
	 * else-ifs, so if a skin name held two markers the last one to match would win. Example: skin
	 * "theme_retrog_a" with selectedButton 1 gives charts the retro colour and the log button -1.
	 */
	private void setToggleTitleTextColor(int selectedButton)
	{
		Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);	    	
    	Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);

    	// If no theme marker matches, both stay 0, which as an ARGB int is fully transparent text.
    	int periodLogColor = 0;
    	int chartsColor = 0;
    	
    	// Read fresh from the application instead of the inherited field, so this works even
    	// before applySkin has run.
    	String skinName = ApplicationPeriodTrackerLite.getSkin();
    	
    	if(skinName.contains("theme_natureg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_natureg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_natureg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}
    	
    	if(skinName.contains("theme_girlyg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_girlyg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_girlyg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}
    	
    	if(skinName.contains("theme_beachyg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_beachyg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_beachyg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}
    	
    	if(skinName.contains("theme_retrog_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_retrog_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_retrog_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}
    	
    	if(skinName.contains("theme_glamg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_glamg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_glamg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}
    	
    	if(skinName.contains("theme_glowg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_glowg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_glowg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}
    	
    	if(skinName.contains("theme_holidayg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_holidayg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_holidayg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}
    	
    	if(skinName.contains("theme_luxg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_luxg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_luxg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}
  
    	if(skinName.contains("theme_outdoorsyg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_outdoorsyg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_outdoorsyg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}
    	
    	if(skinName.contains("theme_partyg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_partyg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_partyg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}

    	if(skinName.contains("theme_stageg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_stageg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_stageg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}
    	
    	if(skinName.contains("theme_fantasyg_"))
    	{
    		if(selectedButton == 0)
			{
				periodLogColor = getResources().getColor(R.color.theme_stageg_toggle_titlebar_textcolor);
				chartsColor = -1;
			}
    		else
    		{
    			chartsColor = getResources().getColor(R.color.theme_stageg_toggle_titlebar_textcolor);
    			periodLogColor = -1;
    		}
    	}


    	// Both colours are set together, so the pair always shows one selected button and one
    	// unselected button.
    	periodLog.setTextColor(periodLogColor);
    	charts.setTextColor(chartsColor);
	}
	
	/**
	 * Marks the log tab as selected by giving the log button the pressed left drawable and the
	 * charts button the plain right one. Each theme is matched by substring in its own if, and an
	 * unmatched skin leaves whatever backgrounds applySkin set. It is called from onResume and
	 * displayLog.
	 */
	public void updateLogButtonSkin()
	{
		String skinName = ApplicationPeriodTrackerLite.getSkin();
	    
	    if(skinName.contains("theme_natureg_"))
	    {
		    // Each block looks its buttons up again, so it does not rely on any cached view.
		    Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_right);
	    }
	    
	    if(skinName.contains("theme_girlyg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_right);
	    }
	    
	    if(skinName.contains("theme_beachyg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_right);
	    }

	    if(skinName.contains("theme_retrog_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_right);
	    }
	    
	    if(skinName.contains("theme_glamg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_right);
	    }
	    
	    if(skinName.contains("theme_glowg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_right);
	    }

	    if(skinName.contains("theme_holidayg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_right);
	    }
	    
	    if(skinName.contains("theme_luxg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_right);
	    }
	    
	    if(skinName.contains("theme_outdoorsyg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_right);
	    }
	    
	    if(skinName.contains("theme_partyg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_right);
	    }

	    if(skinName.contains("theme_stageg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_right);
	    }
	    
	    if(skinName.contains("theme_fantasyg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_pressed_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_right);
	    }
	    
	}
	
	/**
	 * Mirror of updateLogButtonSkin: the log button gets the plain left drawable and the charts
	 * button the pressed right one, marking charts as selected. It is called from onResume and
	 * displayChart.
	 */
	public void updateChartButtonSkin()
	{
	    String skinName = ApplicationPeriodTrackerLite.getSkin();
	    
	    if(skinName.contains("theme_natureg_"))
	    {
		    Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_pressed_right);
	    }
	    
	    if(skinName.contains("theme_girlyg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_pressed_right);
	    }

	    if(skinName.contains("theme_beachyg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_pressed_right);
	    }

	    if(skinName.contains("theme_retrog_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_pressed_right);
	    }
	    
	    if(skinName.contains("theme_glamg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_pressed_right);
	    }
	    
	    if(skinName.contains("theme_glowg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_pressed_right);
	    }
	    
	    if(skinName.contains("theme_holidayg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_pressed_right);
	    }

	    if(skinName.contains("theme_luxg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_pressed_right);
	    }
	    
	    if(skinName.contains("theme_outdoorsyg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_pressed_right);
	    }

	    if(skinName.contains("theme_partyg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_pressed_right);
	    }

	    if(skinName.contains("theme_stageg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_pressed_right);
	    }

	    if(skinName.contains("theme_fantasyg_"))
	    {
	    	Button periodLog = (Button) findViewById(R.id.button_periodlogchart_periodlog);
		    periodLog.setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_left);
		    
		    Button charts = (Button) findViewById(R.id.button_periodlogchart_charts);
		    charts.setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_pressed_right);
	    }


	}
	
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

    /**
     * Click handler that takes a View; the fragment swap and button skin are done before the text
     * colours are set.
     */
    public void onClickLog(View view) 
    {
    	displayLog();
    	setToggleTitleTextColor(0);
    }

    /**
     * Same order as onClickLog, with 1 selecting the charts colours.
     */
    public void onClickCharts(View view) 
    {
    	displayChart();
    	setToggleTitleTextColor(1);
    }
    
    private void displayLog()
    {
		// Set first so that a later onResume restores this same tab.
		isLog = true;
		// Background skin changes right away, before any fragment transaction is committed.
		updateLogButtonSkin();
	    
    	
    	// no log frag yet?
    	if(fragmentLog == null)
    	{
	    	// Only built when no log fragment exists, which onCreate otherwise rules out.
	    	fragmentLog = new FragmentPeriodLog();
	    	FragmentManager fragmentManager = getFragmentManager();
	    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    	fragmentTransaction.add(R.id.viewgroup_frag_container, fragmentLog);
	    	fragmentTransaction.commit();
    	}

    	// make sure that the Log frag is displayed
    	if(fragmentLog.isVisible() == false)
    	{
    		// Hide and show share one transaction so both fragments change together; nothing is
    		// committed when the log is already visible.
    		FragmentManager fragmentManager = getFragmentManager();
        	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        	fragmentTransaction.hide(fragmentChart);
        	fragmentTransaction.show(fragmentLog);
        	fragmentTransaction.commit();
    	}
    }
    
    private void displayChart()
    {
    	// Set before the swap so that a resume shows the charts tab as selected.
    	isLog = false;
    	updateChartButtonSkin();
    	
    	// no charts frag? Create it
    	if(fragmentChart == null)
    	{
	    	// First visit: the chart is built, and the log is hidden in the same transaction that
	    	// adds the chart. Example: the first Charts click finds fragmentChart null and takes
	    	// this branch, while a second click with the chart already visible commits nothing.
	    	fragmentChart = new FragmentChart();
	    	FragmentManager fragmentManager = getFragmentManager();
	    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    	fragmentTransaction.hide(fragmentLog);
	    	// The "chart" tag is the one onCreate looks up after a recreate, so this fragment is
	    	// found again instead of being added a second time.
	    	fragmentTransaction.add(R.id.viewgroup_frag_container, fragmentChart, "chart");
	    	fragmentTransaction.commit();
    	}
    	else
    	{
    		// charts frag must exist, so make it visible
    		if(fragmentChart.isVisible() == false)
        	{
        		// Later visits only swap visibility, so the chart fragment is created once and
        		// then reused.
        		FragmentManager fragmentManager = getFragmentManager();
            	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            	fragmentTransaction.hide(fragmentLog);
            	fragmentTransaction.show(fragmentChart);
            	fragmentTransaction.commit();
        	}
    	}
    }
    
    public void homeClick(View v)
    {
    	// The title bar's home button goes through the same onBackPressed path as the system back
    	// key.
    	onBackPressed();
    }

	public void addClick(View view)
	{
		// Relies on fragmentLog being non-null, which onCreate ensures before any click can
		// arrive.
		fragmentLog.addPeriod();
	}
}
