/*
 * Lists blocked user profiles from the social web service and lets the user unblock them. Each
 * resume calls getBlockedUsers, which shows the touch-absorbing loading overlay and stores the
 * request handle in requestsPerformed under its request type. The callbacks remove that key, hide
 * the overlay, and then either refill blockedUsersList or show an error dialog. ListBlockAdapter
 * reads blockedUsersList live, so every change is followed by notifyDataSetChanged through
 * iterateBlockUsersListView. The title button toggles isEditing, which controls whether the
 * unblock buttons are visible. Rows and buttons carry their list position as a tag, which
 * unblockUser and loadUserInfo use to index back into the list.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityBlockedUsers extends SuperActivity
{
	private View loadingView;
	private TextView loadingTextView;
	private ListView listView;
	private ListBlockAdapter adapter;
	/**
	 * True while in edit mode; getView shows unblock buttons only while this is set, and
	 * rightClick flips it.
	 */
	private boolean isEditing;
	private ArrayList<UserProfile> blockedUsersList;
	/**
	 * Outstanding request handles keyed by request type name, so a second request of the same type
	 * replaces the earlier handle in the map.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked_users);
		getIntent().getExtras();
		blockedUsersList = new ArrayList<UserProfile>();
		isEditing = false;
		adapter = new ListBlockAdapter();
		listView = (ListView)findViewById(R.id.listview_blocked_users_page);
		listView.setAdapter(adapter);
		requestsPerformed = new HashMap<String, PerformNetworkRequest>();
		this.loadingView = findViewById(R.id.layout_loading);
		// Returning true consumes every touch, so while the overlay is visible taps cannot reach
		// the list underneath.
		this.loadingView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		this.loadingView.setVisibility(View.INVISIBLE);
		this.loadingTextView = (TextView)findViewById(R.id.textView_loading);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		this.applySkin();
		// Reloads on every resume, so returning from a public profile shows the server's current
		// list.
		this.getBlockedUsers();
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
		}
	}

	@Override
	protected void applySkin()
	{
		super.skinName = ApplicationPeriodTrackerLite.getSkin();
		this.setBackgroundById(R.id.layout_blocked_users_titlebar);
		this.setBackgroundById(R.id.button_blocked_users_cancel);
		this.setBackgroundById(R.id.button_blocked_users_right_item);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	private void getBlockedUsers()
	{
		Log.d("ActivityBlockedUsers", "getBlockedUsers");
		if (ApplicationPeriodTrackerLite.hasInternetConnection())
		{
			this.loadingView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
			SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback()
			{
				public void requestComplete(Object obj, String reqType)
				{
					// The key is removed before the type check, so the map keeps only requests
					// whose callbacks have not run yet.
					ActivityBlockedUsers.this.requestsPerformed.remove(reqType);
					if (reqType.equalsIgnoreCase("getBlockedUsers"))
					{
						ActivityBlockedUsers.this.loadingView.setVisibility(View.INVISIBLE);
						// A null result leaves the previous list on screen; the overlay is still
						// hidden above.
						if (obj!= null)
						{
							ArrayList<UserProfile> profiles = (ArrayList<UserProfile>)obj;
							// Clearing and refilling keeps the same list object, which the adapter
							// reads directly.
							ActivityBlockedUsers.this.blockedUsersList.clear();
							ActivityBlockedUsers.this.blockedUsersList.addAll(profiles);
							ActivityBlockedUsers.this.iterateBlockUsersListView();
						}						
					}
				}

				public void requestFailed(Object obj, String reqType)
				{
					ActivityBlockedUsers.this.requestsPerformed.remove(reqType);
					if (reqType.equalsIgnoreCase("getBlockedUsers"))
					{
						ActivityBlockedUsers.this.loadingView.setVisibility(View.INVISIBLE);
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBlockedUsers.this);
						String text = ActivityBlockedUsers.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			};
			PerformNetworkRequest request = SocialWebServiceManager.getBlockedUsers(callback);
			this.requestsPerformed.put("getBlockedUsers", request);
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
	
	private void unblockUser(View v)
	{
		Log.d("ActivityBlockedUsers", "getBlockedUsers");
		if (ApplicationPeriodTrackerLite.hasInternetConnection())
		{
			this.loadingView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
			// The tag is the Integer position set in getView, e.g. tag 3 selects the fourth
			// profile; it is only meaningful if the list has not changed since the row was bound.
			String strTag = v.getTag().toString();
			int which = Integer.valueOf(strTag);
			final UserProfile profile = this.blockedUsersList.get(which);
			SocialWebServiceManagerCallback unblockUserCallback = new SocialWebServiceManagerCallback()
			{
				public void requestComplete(Object obj, String reqType)
				{
					ActivityBlockedUsers.this.requestsPerformed.remove(reqType);
					if (reqType.equalsIgnoreCase("unblockUserWithID"))
					{
						ActivityBlockedUsers.this.loadingView.setVisibility(View.INVISIBLE);
						if (obj != null)
						{
							UserProfile userProfile = (UserProfile)obj;
							// Removes by the ID in the returned profile rather than by the tapped
							// position, so the right entry goes even if positions have shifted.
							ActivityBlockedUsers.this.removeUserWithId(userProfile.getUniqueID());
							ActivityBlockedUsers.this.iterateBlockUsersListView();
						}
					}
				}

				public void requestFailed(Object obj, String reqType)
				{
					ActivityBlockedUsers.this.requestsPerformed.remove(reqType);
					if (reqType.equalsIgnoreCase("unblockUserWithID"))
					{
						ActivityBlockedUsers.this.loadingView.setVisibility(View.INVISIBLE);
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBlockedUsers.this);
						String text = ActivityBlockedUsers.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			};
			PerformNetworkRequest request = SocialWebServiceManager.unblockUserWithID(profile.getUniqueID(), unblockUserCallback);
			this.requestsPerformed.put("unblockUserWithID", request);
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
	
	public void backClick(View v)
	{
		this.onBackPressed();
	}
	
	/**
	 * Toggles edit mode and swaps the button label between the edit and done strings.
	 */
	public void rightClick(View v)
	{
		Button rightButton = (Button)this.findViewById(R.id.button_blocked_users_right_item);
		if (this.isEditing)
		{
			this.isEditing = false;
			rightButton.setText(this.getString(R.string.button_edit));
		}
		else
		{
			this.isEditing = true;
			rightButton.setText(this.getString(R.string.button_done));
		}
		rightButton.invalidate();
		// Re-renders the rows so getView applies the new button visibility.
		this.iterateBlockUsersListView();
	}
	
	private void iterateBlockUsersListView()
	{
		this.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens ActivityPublicProfile for the tapped row, passing the profile's unique ID as
	 * "selected_user"; the row's tag is its position, set in getView.
	 */
	private void loadUserInfo(View v)
	{
		String strTag = v.getTag().toString();
		int which = Integer.valueOf(strTag);
		UserProfile user = this.blockedUsersList.get(which);
		Intent i = new Intent();
		i.putExtra("selected_user", user.getUniqueID());
		i.setClass(this, ActivityPublicProfile.class);
		this.startActivity(i);
		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	/**
	 * Removes only the first profile whose ID matches case-insensitively, then stops; an empty
	 * list or no match leaves the list unchanged.
	 */
	private void removeUserWithId(String id)
	{
		if (this.blockedUsersList.size() > 0)
		{
			for (int i = 0; i < this.blockedUsersList.size(); i++)
			{
				UserProfile profile = this.blockedUsersList.get(i);
				if (profile.getUniqueID().equalsIgnoreCase(id))
				{
					this.blockedUsersList.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Adapter over blockedUsersList; getCount and getItem read the outer list directly, so it
	 * reflects changes once notified.
	 */
	public class ListBlockAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return ActivityBlockedUsers.this.blockedUsersList.size();
		}

		public Object getItem(int position)
		{
			UserProfile item = ActivityBlockedUsers.this.blockedUsersList.get(position);
			return item;
		}

		public long getItemId(int position)
		{
			return 0L;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View currentRowView = convertView;
			// A recycled row is reused only if it carries a tag; getView always tags its rows
			// below, so its own rows are reused and untagged views are replaced by a fresh
			// inflate.
			if ((currentRowView == null) || (currentRowView.getTag() == null))
			{
				LayoutInflater inflater = LayoutInflater.from(ActivityBlockedUsers.this);
				currentRowView = inflater.inflate(R.layout.list_follower_item, null);
			}
			UserProfile profile = (UserProfile)getItem(position);
			if (profile != null)
			{
				SmartImageView imageV = (SmartImageView)currentRowView.findViewById(R.id.imageButton_profile);
				imageV.setImageUrl(profile.getPhotoURLString());
				imageV.setTag(profile);
				imageV.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
					}
				});
				TextView txtV = (TextView)currentRowView.findViewById(R.id.textView_username);
				txtV.setText(profile.getDisplayName());
				Button btnV = (Button)currentRowView.findViewById(R.id.button_block);
				btnV.setText(ActivityBlockedUsers.this.getString(R.string.unblock_text));
				// The position goes on the button so unblockUser can turn it back into an index
				// via toString and Integer.valueOf.
				btnV.setTag(Integer.valueOf(position));
				// Shown only in edit mode and unless the profile matches both first name "PT" and
				// last name "Announcements" (case-insensitive); e.g. first "PT", last "Smith"
				// still shows the button.
				if ((ActivityBlockedUsers.this.isEditing) && ((!profile.getFirstName().equalsIgnoreCase("PT")) || (!profile.getLastName().equalsIgnoreCase("Announcements"))))
				{
					btnV.setVisibility(View.VISIBLE);
				}
				else
				{
					// INVISIBLE rather than GONE keeps the button's space, so rows keep the same
					// layout in both modes.
					btnV.setVisibility(View.INVISIBLE);
				}
				btnV.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						ActivityBlockedUsers.this.unblockUser(v);
					}
				});
				btnV.invalidate();
			}
			// Row tag is the position, read by loadUserInfo when the row is tapped.
			currentRowView.setTag(position);
			currentRowView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ActivityBlockedUsers.this.loadUserInfo(v);
				}
			});
			currentRowView.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			return currentRowView;
		}
	}
}
