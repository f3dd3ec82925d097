/*
 * Lists a user's social network entries, passed in through intent extras as two parallel string
 * lists of titles and values, and opens a web page for a tapped entry. onCreate copies the
 * serialized lists into fields, and the adapter reads both by position. onResume shows the list
 * when there is at least one title and a no-info text otherwise. A tapped row's tag holds its
 * position, which openSocialNetworkLink uses to read both lists and build a URL from the title.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.util.ArrayList;

public class ActivityProfileSocialNetworks extends SuperActivity 
{
	/**
	 * Parallel lists where index i of each describes one entry; the adapter counts titles, so the
	 * entries list must be at least as long.
	 */
	private ArrayList<String> socialNetworkTitles, socialNetworkEntries;
	private SocialNetworksAdapter adapter;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_profile_social_networks);

		socialNetworkTitles = new ArrayList<String>();
		socialNetworkEntries = new ArrayList<String>();
		// Missing extras or a missing key leave the matching list empty, and empty titles make
		// onResume show the no-info text.
		Bundle b = getIntent().getExtras();
		if (b != null) 
		{
			@SuppressWarnings("unchecked")
			ArrayList<String> titles = (ArrayList<String>) b.getSerializable("social_network_titles");
			if(titles != null)
			{
				socialNetworkTitles.addAll(titles);
			}
			
			@SuppressWarnings("unchecked")
			ArrayList<String> values = (ArrayList<String>) b.getSerializable("social_network_values");
			if(values != null)
			{
				socialNetworkEntries.addAll(values);
			}
		}
		
		adapter = new SocialNetworksAdapter();
		listView = (ListView) findViewById(R.id.listview_profile_social_networks_page);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
		
		TextView noSocialTextView = (TextView) findViewById(R.id.textview_no_social_info);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_listview);
		if(socialNetworkTitles.size() > 0)
		{
			refreshListView();
			noSocialTextView.setVisibility(View.INVISIBLE);
			layout.setVisibility(View.VISIBLE);
		}
		else
		{
			noSocialTextView.setVisibility(View.VISIBLE);
			layout.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
    public void onStart()
    {
      super.onStart();
    }
 
    @Override
    public void onStop()
    {
      super.onStop();
    }
	
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_profile_social_networks_titlebar);
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	public void backClick(View v) 
	{
		this.onBackPressed();
	}
	
	private void refreshListView()
	{
		adapter.notifyDataSetChanged();
	}
	
	private void openSocialNetworkLink(View v) 
	{
		int position = Integer.valueOf(v.getTag().toString());
		String urlString = null;
		String entry = this.socialNetworkEntries.get(position);
		String title = this.socialNetworkTitles.get(position);
		if (title.contains("Twitter")) 
		{
			urlString = String.format("https://twitter.com/%s", entry);
		} 
		else if (title.contains("Instagram")) 
		{
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			mFirebaseAnalytics.logEvent("view_user_socialnetworks_instagram", null);
			urlString = String.format("https://web.stagram.com/n/%s", entry);
		} 
		else if (title.contains("Pinterest"))
		{
			urlString = String.format("https://pinterest.com/%s", entry);
		} 
		else if (title.contains("Tumblr")) 
		{
			urlString = String.format("https://%s.tumblr.com", entry);
		} 
		else if (title.contains("Blog url")) 
		{
			if (entry.toLowerCase().startsWith("http://")
					|| entry.toLowerCase().startsWith("https://")) 
			{
				urlString = entry;
			} 
			else 
			{
				String urlPrefix = "https://";
				urlString = String.format("%s%s", urlPrefix, entry);
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		startActivity(intent);
	}
	
	public class SocialNetworksAdapter extends BaseAdapter
	{
		
		@Override
		public int getCount() 
		{
			return socialNetworkTitles.size();
		}

		@Override
		public Object getItem(int position)
		{
			return socialNetworkTitles.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0; rows are identified by their position tag instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView,	ViewGroup parent) 
		{
			View currentRowView = convertView;
			
			// A recycled row is reused only if it already carries a tag, and rows from this
			// adapter always get one below.
			if(currentRowView == null || currentRowView.getTag() == null)
			{
				LayoutInflater inflater = LayoutInflater.from(ActivityProfileSocialNetworks.this);
				currentRowView = inflater.inflate(R.layout.list_item_title_value, null);
			}
			
			String title = socialNetworkTitles.get(position);
			// A null title or value leaves the recycled row's earlier text in place.
			if(title != null)
			{
				TextView titleTextView = (TextView) currentRowView.findViewById(R.id.textview_generic_title);
				titleTextView.setText(title);
			}
			String value = socialNetworkEntries.get(position);
			if(value != null)
			{
				TextView valueTextView = (TextView) currentRowView.findViewById(R.id.textview_generic_value);
				valueTextView.setText(value);
			}
			
			currentRowView.setTag(Integer.valueOf(position));
			currentRowView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					openSocialNetworkLink(v);
				}
			});
			// Returning false leaves the long press unconsumed.
			currentRowView.setOnLongClickListener(new View.OnLongClickListener() 
			{
				@Override
				public boolean onLongClick(View v) 
				{
					return false;
				}
			});
			
			return currentRowView;
		}
		
	}
}
