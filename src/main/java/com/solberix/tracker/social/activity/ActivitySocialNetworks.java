/*
 * Shows five social network handles passed in as extras, one per text view, and on back hands the
 * text views' current contents back to the caller as string extras with result code 3000. The
 * handles are read into fields in onCreate and copied into the views; backClick reads them back
 * out of the views before building the result, so the result reflects what the views hold rather
 * than what was first passed in. The skin is reapplied on each resume, and a separate click
 * handler opens an online safety page in an external viewer.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivitySocialNetworks extends SuperActivity
{
	/**
	 * Filled from the launch extras in onCreate and overwritten from the views in backClick.
	 */
	private String twitter;
	private String pinterest;
	private String instagram;
	private String tumblr;
	private String blog;
	private TextView twitterTextView;
	private TextView pinterestTextView;
	private TextView instagramTextView;
	private TextView tumblrTextView;
	private TextView blogTextView;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_socialnetworks);

		// With no extras at all, every handle field stays null before being set on its view.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			twitter = (String) extras.getSerializable("twitter");
			instagram = (String)extras.getSerializable("instagram");
			blog = (String)extras.getSerializable("blog");
			pinterest = (String) extras.getSerializable("pinterest");
			tumblr = (String) extras.getSerializable("tumblr");
		}

		twitterTextView = (TextView) findViewById(R.id.textView_twitter_value);
		pinterestTextView = (TextView) findViewById(R.id.textView_pinterest_value);
		instagramTextView = (TextView) findViewById(R.id.textView_instagram_value);
		tumblrTextView = (TextView) findViewById(R.id.textView_tumblr_value);
		blogTextView = (TextView) findViewById(R.id.textView_blog_value);
		
		
		twitterTextView.setText(twitter);
		pinterestTextView.setText(pinterest);
		instagramTextView.setText(instagram);
		tumblrTextView.setText(tumblr);
		blogTextView.setText(blog);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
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

	@Override
	protected void applySkin() {
		// Runs from onResume, so a skin chosen elsewhere is applied to the title bar and back
		// button when the user returns here.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_social_networks_titlebar);
		setBackgroundById(R.id.button_social_networks_back);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the finishing activity uses the pop animations
		// instead of the default transition.
		this.overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	public void backClick(View v){
		pinterest = pinterestTextView.getText().toString();
		blog = blogTextView.getText().toString();
		tumblr = tumblrTextView.getText().toString();
		twitter = twitterTextView.getText().toString();
		instagram = instagramTextView.getText().toString();
		
		// Reuses the launching intent as result data, so any other original extras travel back
		// alongside the five overwritten keys.
		Intent intent = getIntent();	        
        intent.putExtra("pinterest", pinterest);
        intent.putExtra("blog", blog);
        intent.putExtra("tumblr", tumblr);
        intent.putExtra("twitter", twitter);
        intent.putExtra("instagram", instagram);
        // Must be set before onBackPressed finishes the activity, or the caller would not receive
        // this result.
        setResult(3000, intent);
		
		onBackPressed();
	}

	public void loadTeenageOnlineSafetyGuidelines(View v){
		 // ACTION_VIEW hands the page to whatever app on the device handles web URLs.
		 Intent intent = new Intent(Intent.ACTION_VIEW,
	               Uri.parse("https://apps.example/support/teenage-online-safety/"));
	       startActivity(intent);
	}

}
