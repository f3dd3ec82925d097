/*
 * Shows the groups in one social group category, received as the "selected_category" parcelable,
 * and opens a group's posts when its row is tapped. onCreate sets the title and the premium note.
 * Each resume calls getGroupsOfCategory, which shows the loading overlay and stores the fetch
 * handle in requestsPerformed under its request type. The shared fetchGroupsCallback saves the
 * result in categoryGroups, and iterateMyGroups then rebuilds the rows by hand. Each row is tagged
 * with its group's unique ID, which onClickMyGroups resolves through findGroupById before starting
 * ActivityPost. onPause drops the callback and cancels outstanding requests.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityCategoryGroups extends SuperActivity
{	
	private SocialGroupCategory selectedCategory;
	/**
	 * Built lazily on the first fetch and reused by later ones; onPause sets it to null, so the
	 * next resume creates a new instance.
	 */
	private SocialWebServiceManagerCallback fetchGroupsCallback;
	private View loadingView;
	private ArrayList<SocialGroup> categoryGroups;
	private Map<String, PerformNetworkRequest> requestsPerformed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categorygroups);
		Bundle b = this.getIntent().getExtras();
		if (b != null)
		{
			this.selectedCategory = (SocialGroupCategory)b.getParcelable("selected_category");
			TextView nameTxtV = (TextView)this.findViewById(R.id.textview_group_name);
			nameTxtV.setText(selectedCategory.getName());
		}
		this.requestsPerformed = new HashMap<String, PerformNetworkRequest>();
		this.loadingView = this.findViewById(R.id.layout_loading);
		// The overlay consumes all touches, blocking the rows beneath while a fetch is running.
		this.loadingView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		this.loadingView.setVisibility(View.INVISIBLE);
		TextView premiumNote = (TextView)this.findViewById(R.id.textview_premiumgroup_note);
		if (this.selectedCategory.isPremium())
		{
			premiumNote.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE removes the note's space entirely for non-premium categories.
			premiumNote.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		this.applySkin();
		if (this.selectedCategory != null)
		{
			this.getGroupsOfCategory();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Cleared before cancelling, so getGroupsOfCategory must build a new callback on the next
		// resume.
		this.fetchGroupsCallback = null;
		if (this.requestsPerformed.size() > 0)
		{
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}	
	
	@Override
	protected void applySkin()
	{
		super.skinName = ApplicationPeriodTrackerLite.getSkin();
		this.setBackgroundById(R.id.layout_category_titlebar);
		this.setBackgroundById(R.id.button_category_social);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	public void homeClick(View v)
	{
		this.onBackPressed();
	}
	
	private void getGroupsOfCategory()
	{
		Log.d("ActivityCategoryGroups", "getGroupsOfCategory");
		if (ApplicationPeriodTrackerLite.hasInternetConnection())
		{
			this.loadingView.setVisibility(View.VISIBLE);
			try
			{
				if (this.fetchGroupsCallback == null)
				{
					this.fetchGroupsCallback = new SocialWebServiceManagerCallback()
					{
						@Override
						public void requestComplete(Object obj, String reqType)
						{
							ActivityCategoryGroups.this.requestsPerformed.remove(reqType);
							if (reqType.equalsIgnoreCase("fetchGroupsWithCategoryID"))
							{
								ActivityCategoryGroups.this.loadingView.setVisibility(View.INVISIBLE);
								// The result is stored as returned; a null result makes
								// iterateMyGroups hide the scroll view.
								ActivityCategoryGroups.this.categoryGroups = (ArrayList<SocialGroup>)obj;
								ActivityCategoryGroups.this.iterateMyGroups();
							}
						}

						@Override
						public void requestFailed(Object obj, String reqType)
						{
							ActivityCategoryGroups.this.requestsPerformed.remove(reqType);
							if (reqType.equalsIgnoreCase("fetchGroupsWithCategoryID"))
							{
								ActivityCategoryGroups.this.loadingView.setVisibility(View.INVISIBLE);
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCategoryGroups.this);
								String text = ActivityCategoryGroups.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
								builder.setMessage(text);
								builder.setPositiveButton(ActivityCategoryGroups.this.getString(R.string.button_ok), null);
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}
					};
				}
				// A handle stored under the same key replaces any earlier one still in the map.
				PerformNetworkRequest request = SocialWebServiceManager.fetchGroupsWithCategoryID(selectedCategory.getUniqueID(), this.fetchGroupsCallback);
				this.requestsPerformed.put("fetchGroupsWithCategoryID", request);
			}
			catch (UnsupportedEncodingException e)
			{
				// On an encoding failure the overlay is hidden and no dialog is shown.
				e.printStackTrace();
				this.loadingView.setVisibility(View.INVISIBLE);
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
	
	private void iterateMyGroups()
	{
		Log.d("ActivityCategoryGroups", "iterateMyGroups");
		ScrollView myGroupScrollView = (ScrollView)this.findViewById(R.id.scrollview_category_my_groups);
		// With a null or empty result the scroll view is only hidden; rows added by an earlier
		// fetch stay inside it.
		if ((this.categoryGroups != null) && (this.categoryGroups.size() > 0))
		{
			myGroupScrollView.setVisibility(View.VISIBLE);
			LinearLayout layoutForInflateStatic = (LinearLayout)findViewById(R.id.layout_for_inflate_static_category_mygroups);
			LayoutInflater inflaterStatic = this.getLayoutInflater();
			View rowViewStatic;
			View separatorViewStatic = null;
			// A new inner container replaces whatever the host held, so a repeated fetch shows
			// each group once instead of appending duplicates.
			final LinearLayout mainStatic = new LinearLayout(this);
			mainStatic.setOrientation(LinearLayout.VERTICAL);
			mainStatic.removeAllViews();
			layoutForInflateStatic.removeAllViews();
			layoutForInflateStatic.addView(mainStatic);
			for (SocialGroup g : this.categoryGroups)
			{
				rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null, true);
				rowViewStatic.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ActivityCategoryGroups.this.onClickMyGroups(v);
					}
				});
				rowViewStatic.setTag(g.getUniqueID());
				separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
				// Premium groups are marked with a trailing star, e.g. "Runners" is shown as
				// "Runners*".
				if (g.isPremium())
				{
					((TextView)rowViewStatic.findViewById(R.id.textview_generic_name)).setText(g.getName()+"*");
				}
				else
				{
					((TextView)rowViewStatic.findViewById(R.id.textview_generic_name)).setText(g.getName());
				}
				mainStatic.addView(rowViewStatic);
				mainStatic.addView(separatorViewStatic);
			}
			// drop the trailing separator after the last row
			mainStatic.removeView(separatorViewStatic);
		}
		else
		{
			myGroupScrollView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void onClickMyGroups(View v)
	{
		Log.d("ActivityCategoryGroups", "onClickMyGroups");
		// The tag is the group's unique ID, set in iterateMyGroups.
		String tagID = v.getTag().toString();
		SocialGroup group = this.findGroupById(tagID);
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putParcelable("selected_group", group);
		// The category name is passed as the title for the next screen's back button.
		b.putString("back_button_title", this.selectedCategory.getName());
		i.putExtras(b);
		i.setClass(this, ActivityPost.class);
		this.startActivity(i);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	/**
	 * Returns the first group whose ID matches case-insensitively, or null if none does.
	 */
	private SocialGroup findGroupById(String sID)
	{
		for (SocialGroup group : this.categoryGroups)
		{
			if (group.getUniqueID().equalsIgnoreCase(sID))
			{
				return group;
			}
		}
		return null;
	}
}
