/*
 * Lists the followers of a user profile, taken from the intent extra or else from the signed-in
 * account, and fetches them from the web service again on every resume. getFollowerForUser creates
 * one anonymous callback, which is reused until onPause clears it. That callback copies the
 * returned profiles into the list behind the adapter and refreshes it. Pending requests are stored
 * by request-type key and cancelled on pause. Tapping a follower's photo opens that user's public
 * profile, and the right button toggles an editing flag together with the button's label.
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
import com.solberix.tracker.engines.UserAccountEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityFollower extends SuperActivity {    

	/******************************PRIVATE*******************************************/
    private ListView profileListView;    
    private ProfileAdapter adapter;
    /**
     * Flipped by rightClick, which also swaps the button label between edit and done and refreshes
     * the list.
     */
    private boolean isEditing;
    /**
     * Backing list for ProfileAdapter; it is cleared and refilled in place, so the adapter keeps
     * reading the same reference.
     */
    private ArrayList<UserProfile> followersProfiles;    
    /**
     * Built lazily in getFollowerForUser and set to null on pause, so a new callback is created
     * after each resume.
     */
    private SocialWebServiceManagerCallback callback;
    
    /**
     * Pending fetches keyed by request type; a new fetch of the same type replaces the earlier
     * entry.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;
    
    private UserProfile userProfile;
    
	private View loadingView;

	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower);
        
        Bundle b = getIntent().getExtras();
    	if (b != null) {
    		userProfile = b.getParcelable("selected_user_profile");    		
    	}
        
    	// Falls back to the signed-in account's profile when the extras are missing or carry no
    	// profile.
    	if (userProfile == null) {
    		userProfile = UserAccountEngine.userInfo;
    	}
    	
        isEditing = false;
        followersProfiles = new ArrayList<UserProfile>();
        
        adapter = new ProfileAdapter();
        
    	profileListView = (ListView) findViewById(R.id.listview_follower_page);
    	profileListView.setAdapter(adapter);
    	
    	requestsPerformed = new HashMap<String, PerformNetworkRequest>();
    	
    	loadingView = this.findViewById(R.id.layout_loading);
    	// swallow touches while the loading overlay is shown
    	loadingView.setOnTouchListener(new View.OnTouchListener() {
    		
    		public boolean onTouch(View v, MotionEvent event) {
    		
    			return true;
    		}
    	});
    	
    	loadingView.setVisibility(View.INVISIBLE);   	
	}
	

	public void onResume() 
	{
		super.onResume();
		applySkin();
		
    	// Runs on every resume, so coming back from a public profile fetches the follower list
    	// again.
    	getFollowerForUser();		
	}
	

	public void onPause() 
	{
		super.onPause();
		
		callback = null;
		
		// Cancels outstanding fetches; the map is not cleared here, and entries leave it only
		// through the callbacks.
		if (requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();			
			requests.addAll(requestsPerformed.values());			
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}

	}
	
    public void onStop() 
    {
       super.onStop(); 
       
    }

	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_followers_titlebar);
		setBackgroundById(R.id.button_followers_cancel);
		setBackgroundById(R.id.button_right_item);
		
	}
	
	@Override
	public void onBackPressed() 
	{		
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);		
		
	}
	
	    
	private void getFollowerForUser()
	{
		Log.d("ActivityFollower", "getFollowerForUser");
		
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
						
			loadingView.setVisibility(View.VISIBLE);
			
			if (callback == null) {
				    	    	
		    	callback = new SocialWebServiceManagerCallback() {
					
					public void requestComplete(Object obj, String reqType) 
					{						
						requestsPerformed.remove(reqType);
						
				        if (reqType.equalsIgnoreCase("getFollowersForUserWithID")) {
				        	
				        	loadingView.setVisibility(View.INVISIBLE);
				        	
				        	// A null result leaves the current list untouched; otherwise the list
				        	// is replaced rather than merged.
				        	if (obj != null) {
				        		// For this key obj must be a list of UserProfile, because the cast
				        		// is unchecked.
				        		ArrayList<UserProfile> profiles = (ArrayList<UserProfile>) obj; 
				        		followersProfiles.clear();
				        		followersProfiles.addAll(profiles);	        		
				        		
				        		iterateFollowersList();
				        	}
				        }
						
					}
					
					
					public void requestFailed(Object obj, String reqType) 
					{							
		        		requestsPerformed.remove(reqType);
						
				        if (reqType.equalsIgnoreCase("getFollowersForUserWithID")) {
				        	
				        	loadingView.setVisibility(View.INVISIBLE);
				        	
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFollower.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);					
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);
							
							AlertDialog dialog = builder.create();
							dialog.show();

				        }						
					}
				};
			}
	    	
			if (userProfile != null) {
		    	
				PerformNetworkRequest request = SocialWebServiceManager.getFollowersForUserWithID(userProfile.getUniqueID(), callback);    	
				requestsPerformed.put("getFollowersForUserWithID", request);			
			}
			    	
		} else {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFollower.this);
			String text = getString(R.string.no_internet_text);			
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);	
			
			AlertDialog dialog = builder.create();
			dialog.show();		
		}
	}
	
	private boolean isCurrentUser()
	{		
		// A null profile counts as not the current user; otherwise the signed-in check compares by
		// unique ID.
		return (userProfile != null) ? UserAccountEngine.isCurrentUser(userProfile.getUniqueID()) : false;
	}
	
	private void iterateFollowersList()
	{
		adapter.notifyDataSetChanged();
	}

	private void loadProfile(View v)
	{	
	}
	
	public void backClick(View v)
	{
		onBackPressed();
		
	}

	public void rightClick(View v)
	{
		Log.d("ActivityFollower", "rightClick");
		
		Button rightButton = (Button) findViewById(R.id.button_right_item);
		
		if (isEditing) {
			
			isEditing  = false;			
			rightButton.setText(getString(R.string.button_edit));		
			
		} else {
			
			isEditing = true;			
			rightButton.setText(getString(R.string.button_done));			
		}
		
		rightButton.invalidate();	
		iterateFollowersList();
	}

	private void loadUserInfo(View v)
	{
		// The photo view was tagged with its row's UserProfile in getView, so v must be that view.
		UserProfile user =  (UserProfile) v.getTag();
		
		Intent i = new Intent();
		i.putExtra("selected_user", user.getUniqueID());
		i.setClass(ActivityFollower.this, ActivityPublicProfile.class);
		
		startActivity(i);
		
		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	

    public class ProfileAdapter extends BaseAdapter 
    {
    	@Override
    	public int getCount() 
    	{    		
    		return followersProfiles.size();
    	}

    	@Override
    	public Object getItem(int position) 
    	{
    		return followersProfiles.get(position);
  		}

    	@Override
    	public long getItemId(int position) 
    	{
    		return 0;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    		View currentRowView = convertView;
    		
    		// The generic row is tagged null, so the check below never reuses it for a follower
    		// row.
    		if (isCurrentUser() && position == followersProfiles.size()) {
    			
    			LayoutInflater inflater = LayoutInflater.from(ActivityFollower.this);
    			currentRowView  = inflater.inflate(R.layout.list_item_generic, null);
    			currentRowView.setTag(null);	

    			currentRowView.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					
    				}
    			});
    			
    			TextView titleTextView = (TextView)currentRowView.findViewById(R.id.textview_generic_name);
    			titleTextView.setText("");
    		
    		} else {
    			
    			// A recycled view is reused only if it carries a position tag; a null tag marks a
    			// generic row, so a fresh follower layout is inflated instead.
    			if (currentRowView == null || currentRowView.getTag() == null) {
		    		
			    	LayoutInflater inflater = LayoutInflater.from(ActivityFollower.this);
			    	currentRowView  = inflater.inflate(R.layout.list_follower_item, null);		    	
			    }
		    	
		    	UserProfile profile = followersProfiles.get(position);    	
		    	if (profile != null) {
		    		    		
	    			SmartImageView imageV = (SmartImageView) currentRowView.findViewById(R.id.imageButton_profile);
	    			// The URL and tag are set on every bind, so a recycled row shows the profile
	    			// at its new position.
	    			imageV.setImageUrl(profile.getPhotoURLString());
	    			imageV.setTag(profile);
		    			
	    			imageV.setOnClickListener(new View.OnClickListener() {
    				
	    				@Override
	    				public void onClick(View v) {
    					
	    					loadUserInfo(v);
    					
	    				}
	    			});
		    			
		    		TextView usernameTextView = (TextView) currentRowView.findViewById(R.id.textView_username);			
		    		usernameTextView.setText(profile.getDisplayName());
		    	}
    			
		    	// The integer position tag marks this view as a follower row for later recycling.
		    	currentRowView.setTag(position);
		    	
		    	currentRowView.setOnClickListener(new View.OnClickListener() {
				
		    		@Override
		    		public void onClick(View v) {
				
		    			loadProfile(v);
				
		    		}
		    	});		
		    	
		    	currentRowView.setOnLongClickListener(new View.OnLongClickListener() {
		    		
		    		public boolean  onLongClick(View v) {

		    			// Returning false leaves the long press unconsumed.
		    			return false;
		    			
		    		}
		    	});		    	
		    }
    		
	    	return currentRowView;
	    }
    }    
}
