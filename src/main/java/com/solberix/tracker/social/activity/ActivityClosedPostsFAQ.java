/*
 * Fetches an FAQ text from the social web service and shows it under a title chosen by the
 * "faq_type" extra. The activity is its own request callback. fetchClosedFAQ sends getQuestionFAQ
 * for type "question" or getClosedPostsFAQ for "closed", and stores the handle in
 * requestsPerformed. requestComplete shows the result's string form in the FAQ text view, while
 * requestFailed shows an error dialog. onPause cancels outstanding requests and sets
 * refetchOnResume, so the next onResume sends the request again.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityClosedPostsFAQ extends SuperActivity implements SocialWebServiceManagerCallback
{
	private View loadingView;
	private Map<String, PerformNetworkRequest> requestsPerformed;
	private String faqType;
	/**
	 * Set by onPause only when it actually cancelled a request, and cleared by onResume before
	 * refetching.
	 */
	private boolean refetchOnResume = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_closedposts_faq);
		Bundle b = this.getIntent().getExtras();
		if (b != null)
		{
			this.faqType = b.getString("faq_type");
		}
		String title;
		// Any type other than "question" gets the closed-posts title.
		if (this.faqType.equalsIgnoreCase("question"))
		{
			title = this.getString(R.string.question_faq_title);
		}
		else
		{
			title = this.getString(R.string.closed_posts_faq_title);
		}
		((TextView)this.findViewById(R.id.textview_closed_title)).setText(title);
		TextView faqTextView = (TextView)findViewById(R.id.textview_faq);
		// Hidden until requestComplete fills in the text.
		faqTextView.setVisibility(View.INVISIBLE);
		this.loadingView = this.findViewById(R.id.layout_loading);
		// The overlay consumes all touches while it is visible.
		this.loadingView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		this.loadingView.setVisibility(View.INVISIBLE);
		this.requestsPerformed = new HashMap<String, PerformNetworkRequest>();
		// The fetch runs in onCreate, and again on resume only if a pause cancelled it.
		this.fetchClosedFAQ();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		this.applySkin();
		if (this.refetchOnResume)
		{
			this.refetchOnResume = false;
			this.fetchClosedFAQ();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (this.requestsPerformed.size() > 0)
		{
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(this.requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
			// Clearing the map means a later pause with nothing outstanding will not set the
			// refetch flag again.
			this.requestsPerformed.clear();
			this.loadingView.setVisibility(View.INVISIBLE);
			this.refetchOnResume = true;
		}
	}
	
	@Override
	protected void applySkin()
	{
		super.skinName = ApplicationPeriodTrackerLite.getSkin();
		this.setBackgroundById(R.id.layout_closed_titlebar);
		this.setBackgroundById(R.id.button_closed_back);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(0, R.anim.dismiss_out);
	}
	
	@Override
	public void requestComplete(Object obj, String reqType)
	{
		// The key is removed first, so the map holds only requests still waiting for a callback.
		this.requestsPerformed.remove(reqType);
		if (this != null)
		{
			this.loadingView.setVisibility(View.INVISIBLE);
			// Only the two FAQ request types update the text; any other type just hides the
			// overlay.
			if ((reqType.equalsIgnoreCase("getClosedPostsFAQ")) || (reqType.equalsIgnoreCase("getQuestionFAQ")))
			{
				DisplayLogger.instance().debugLog(true, "ActivityClosedPostsFAQ", "obj->" + obj.toString());
				String closedFAQ = obj.toString();
				TextView faqTextView = (TextView)this.findViewById(R.id.textview_faq);
				faqTextView.setText(closedFAQ);
				faqTextView.setVisibility(View.VISIBLE);
				faqTextView.invalidate();
			}
		}
	}

	@Override
	public void requestFailed(Object obj, String reqType)
	{
		this.requestsPerformed.remove(reqType);
		if (this != null)
		{
			this.loadingView.setVisibility(View.INVISIBLE);
			if ((reqType.equalsIgnoreCase("getClosedPostsFAQ")) || (reqType.equalsIgnoreCase("getQuestionFAQ")))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityClosedPostsFAQ.this);
				String text = ActivityClosedPostsFAQ.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
				builder.setMessage(text);
				builder.setPositiveButton(R.string.dialog_delete_OK, null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	public void backClick(View v)
	{
		this.onBackPressed();
	}
	
	private void fetchClosedFAQ()
	{
		Log.d("ActivityCommunityGuidelines", "fetchGuidelines");
		if (ApplicationPeriodTrackerLite.hasInternetConnection())
		{
			this.loadingView.setVisibility(View.VISIBLE);
			// For a type other than "question" or "closed", no request is sent, though the overlay
			// has been shown.
			if (this.faqType.equalsIgnoreCase("question"))
			{
				PerformNetworkRequest request = SocialWebServiceManager.getQuestionFAQ(this);
				this.requestsPerformed.put("getQuestionFAQ", request);
			}
			else if (this.faqType.equalsIgnoreCase("closed"))
			{
				PerformNetworkRequest request = SocialWebServiceManager.getClosedPostsFAQ(this);
				this.requestsPerformed.put("getClosedPostsFAQ", request);
			}
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}		
	}
}
