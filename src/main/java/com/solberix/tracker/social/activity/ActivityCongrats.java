/*
 * Displays a static congratulations screen that applies the current skin on each resume. The back
 * key and the right title-bar button both close it through the same back handler, which uses the
 * dismiss animation.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivityCongrats extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congrats);
	}
	
	public void onResume() 
	{
		super.onResume();
		applySkin();
	}
	
	public void onStart()
	{
		super.onStart();
	}
	
    public void onStop() 
    {
       super.onStop(); 
    }

	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_congrats_titlebar);
		setBackgroundById(R.id.button_congrats_right_item);
	}
	
	public void onBackPressed() 
	{		
		super.onBackPressed();		
		// An enter id of 0 means no animation for the screen revealed underneath; only this
		// screen's exit is animated.
		overridePendingTransition(0, R.anim.dismiss_out);	
	}
	
	public void clickRightItem(View v)
	{
		Log.d("ActivityCongrats", "clickRightItem");
		onBackPressed();
	}
	
}
