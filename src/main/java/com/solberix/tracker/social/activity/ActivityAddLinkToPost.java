package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class ActivityAddLinkToPost
 * */

public class ActivityAddLinkToPost extends SuperActivity implements
		SocialWebServiceManagerCallback {

	private ListView listView;
	private LinkAdapter linkAdapter;
	/**
	 * Category name maps to group name, which maps to that group's helpful posts; it is filled
	 * from the getHelpfulPosts response.
	 */
	private Map<String, Map<String, ArrayList<SocialFeed>>> linkMap;
	/**
	 * Requests still running, keyed by request type, so onPause can cancel them and late callbacks
	 * can remove their entry.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addlinktopost);
		linkMap = new HashMap<String, Map<String, ArrayList<SocialFeed>>>();
		linkAdapter = new LinkAdapter();
		listView = (ListView) findViewById(R.id.listview_category);
		listView.setAdapter(linkAdapter);
		requestsPerformed = new HashMap<String, PerformNetworkRequest>();
	}

	@Override
	public void onResume() {
		super.onResume();
		applySkin();
		// The posts are fetched again on every resume because onPause cancels any request still
		// running.
		getHelpfulPostsOnCompletion();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling stops callbacks from updating this screen once it is no longer in front.
		if (requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_link_titlebar);
		setBackgroundById(R.id.button_links_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	@Override
	public void requestComplete(Object obj, String reqType) {
		// The entry is removed before the type check so a finished request is never cancelled
		// later.
		requestsPerformed.remove(reqType);
		if (reqType.equalsIgnoreCase("getHelpfulPosts") && obj != null) {
			linkMap.clear();
			// The response object is assumed to have the same nested map shape as linkMap; a
			// different type fails this unchecked cast at runtime.
			linkMap.putAll((Map<String, Map<String, ArrayList<SocialFeed>>>) obj);
			refreshLinkListView();
		}
	}

	@Override
	public void requestFailed(Object obj, String reqType) {
		requestsPerformed.remove(reqType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1002 is the result from the helpful-post screen when a feed was picked. It is passed
		// back to the caller as 1003 with the same "feed_linked" extra, and then this screen
		// closes.
		if (resultCode == 1002) {
			SocialFeed feedLinked = (SocialFeed) data.getExtras()
					.getParcelable("feed_linked");
			Intent intent = getIntent();
			intent.putExtra("feed_linked", feedLinked);
			setResult(1003, intent);
			onBackPressed();
		}
	}

	private void refreshLinkListView() {
		// The keys must be rebuilt before notifying, because getView reads them by position.
		linkAdapter.setUpKeys();
		linkAdapter.notifyDataSetChanged();
	}

	public void backClick(View v) {
		onBackPressed();
	}

	private void getHelpfulPostsOnCompletion() {
		Log.d("ActivityAddLinkToPost", "getHelpfulPostsOnCompletion");
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
			PerformNetworkRequest request = SocialWebServiceManager
					.getHelpfulPosts(this);
			requestsPerformed.put("getHelpfulPosts", request);
		} else {
			// Show no internet connection available alert
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void loadHelpfulPost(View v) {
		Log.d("ActivityAddLinkToPost", "loadHelpfulPost");
		// The tag is the map built in iterateMyGroupsForCategory, holding "group_name" and
		// "helpful_posts".
		Map<String, Object> dataPerRow = (Map<String, Object>) v.getTag();
		Intent i = new Intent(this, ActivityHelpfulPost.class);
		i.putExtra("group_name", (String) dataPerRow.get("group_name"));
		i.putExtra("helpful_posts",
				(ArrayList<SocialFeed>) dataPerRow.get("helpful_posts"));
		startActivityForResult(i, 1200);
		this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	/**
	 * One row per category; each row holds an inner list of that category's groups.
	 */
	public class LinkAdapter extends BaseAdapter {

		private ArrayList<String> keys;
		public int listIndex;

		private void setUpKeys() {

			// An empty map leaves the old keys untouched, and getCount then returns zero.
			if ( linkMap == null || linkMap.size() <= 0){
				return;
			}
			Set<String> categoryKeys = linkMap.keySet();
			if (keys == null) {
				keys = new ArrayList<String>();
			}
			keys.clear();
			// Row order follows HashMap key order, so it can differ from one refresh to the next.
			keys.addAll(categoryKeys);

		}

		@Override
		public int getCount() {
			// The count comes from linkMap and not from keys, so it is only correct after
			// setUpKeys has run following a change to linkMap.
			return linkMap.size();
		}

		@Override
		public Object getItem(int position) {
			String key = keys.get(position);
			Map<String, ArrayList<SocialFeed>> value = linkMap
					.get(key);
			return value;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View currentRowView = view;

			// Recycled row views are reused; iterateMyGroupsForCategory clears their inner
			// container before filling it again.
			if (currentRowView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(ActivityAddLinkToPost.this);
				currentRowView = inflater.inflate(R.layout.list_item_linktopost,
						null);
			}

			Map<String, ArrayList<SocialFeed>> value = (Map<String, ArrayList<SocialFeed>>) getItem(position);
			String key = keys.get(position);

			if (value != null) {
				((TextView) currentRowView.findViewById(R.id.textview_grouptitle))
						.setText(key);
				iterateMyGroupsForCategory(value, currentRowView);
			}

			currentRowView.setTag(position);
			currentRowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			currentRowView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
			return currentRowView;
		}
	}

	/**
	 * Builds one clickable row per group inside a category row, labelled with its post count, for
	 * example "Name (4)" for four posts.
	 */
	private void iterateMyGroupsForCategory(
			Map<String, ArrayList<SocialFeed>> content, View currentView) {
		if (content != null && content.size() > 0) {
			Set<String> keys = content.keySet();
			View separatorView = null;
			LinearLayout layoutForInflateStatic = (LinearLayout) currentView
					.findViewById(R.id.layout_for_inflate_static_linktopost);
			LayoutInflater inflaterStatic = getLayoutInflater();
			LinearLayout mainStatic = new LinearLayout(this);
			mainStatic.setOrientation(LinearLayout.VERTICAL);
			mainStatic.removeAllViews();
			layoutForInflateStatic.removeAllViews();
			layoutForInflateStatic.addView(mainStatic);

			for (String key : keys) {
				ArrayList<SocialFeed> value = content.get(key);
				View rowViewStatic = inflaterStatic.inflate(
						R.layout.list_item_generic, null, true);
				Map<String, Object> dataPerRow = new HashMap<String, Object>();
				dataPerRow.put("group_name", key);
				dataPerRow.put("helpful_posts", value);
				rowViewStatic.setTag(dataPerRow);
				rowViewStatic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadHelpfulPost(v);
					}
				});
				separatorView = inflaterStatic.inflate(
						R.layout.separator_line_override, null, true);
				String label = key
						+ String.format(" (%d)", value.size());
				((TextView) rowViewStatic.findViewById(R.id.textview_generic_name))
						.setText(label);
				mainStatic.addView(rowViewStatic);
				mainStatic.addView(separatorView);
			}

			// Removes the last separator so none trails the final group.
			mainStatic.removeView(separatorView);

		}
	}
}
