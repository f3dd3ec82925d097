/*
 * Support screen whose click handlers each open another screen or an outside app. These are the
 * FAQ screen flagged as reached from support, a web page named by a string resource, the store
 * listing for whichever edition is running, an email share chooser, a fixed web address, and the
 * About screen. The shared skin is read again on every resume, so the title bar and back button
 * match the current choice.
 */
package com.solberix.tracker.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class ActivitySupport extends SuperActivity {
	/**
	 * Request code tagging the share chooser launch in tellFriendClick.
	 */
	private static final int REQ_CODE_TELL_A_FRIEND = 1333;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
	}
	
	public void emailClick(View sender){
    	Intent mainIntent = new Intent(ActivitySupport.this, ActivityFAQ.class);
    	// The FAQ screen gets the boolean extra from_support set to true, so it can tell this
    	// entry point apart from others.
    	mainIntent.putExtra("from_support", true);
        ActivitySupport.this.startActivity(mainIntent);		
	}
	
	public void eulaClick(View sender){
		Intent eulaIntent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse(getResources().getString(
                                R.string.activity_support_webpage)));
        startActivity(eulaIntent);			
	}
	
    public void backClick(View sender) {
   		onBackPressed();
    }
	
	public void writeReviewClick(View sender){
		
		try {
			Intent i = null;
			if(ApplicationPeriodTrackerLite.isDeluxe()){
				i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.solberix.tracker.deluxe"));
			}else {
				i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.solberix.tracker.lite"));
			}
			startActivity(i);
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
		}
		
	}
	
	public void tellFriendClick(View sender){
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser toward email apps.
        emailIntent.setType("message/rfc822");          
        
        String amazonLink = "https://www.amazon.com/GP-Apps-Period-Tracker/dp/B006E6NWTK";        
        String iOSLink = "https://appstore.com/periodtrackerlite";
        String androidLink = "https://market.android.com/details?id=com.solberix.tracker.lite";
        // Builds three labelled lines, one per store link, which go after the body text with a
        // blank line between them.
        String linkInfo = String.format("iOS: %s\nAndroid: %s\nAmazon: %s", iOSLink, androidLink, amazonLink);
        
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
        		getString(R.string.support_tell_title));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
        		String.format("%s\n\n%s", getString(R.string.support_tell_body), linkInfo));
        // Wrapping the intent in a chooser with an empty title makes the user pick the mail app
        // each time, instead of using a saved default.
        this.startActivityForResult(Intent.createChooser(emailIntent, ""), REQ_CODE_TELL_A_FRIEND);		
	}
	
	public void blogClick(View sender){
        Intent eulaIntent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse("https://app-maker.example/"));
        startActivity(eulaIntent);		
	}
	
	public void aboutClick(View sender){
		Intent intent = new Intent(this, ActivityAbout.class);
		startActivity(intent);
	}
	
	/**
	 * @Title: applySkin
	 * @Description: 更新皮肤
	 * @return: void
	 */
	@Override
	protected void applySkin(){
		// Refreshes skinName first, then restyles the title bar and back button.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_support_titlebar);
		setBackgroundById(R.id.button_support_back);
	}	
	
	/**
	 * Update and apply the saved skin when resume view.
	 */
	@Override
    protected void onResume()
    {
        super.onResume();
        // Reapplied on every resume, so a skin changed on another screen shows here when the user
        // returns.
        applySkin();
    }	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}	
	
}
