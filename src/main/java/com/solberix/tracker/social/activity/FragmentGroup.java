/*
 * Shows the social groups screen as three row lists: the user's own groups, blocked groups and
 * group categories. Data is read from static state in SocialEngine and UserAccountEngine. onResume
 * registers one local broadcast receiver for user, group and category state broadcasts and then
 * redraws every section; each later broadcast redraws only its matching section. When the stored
 * user profile has gender value 2, a message view is shown and no section is updated. Each row's
 * integer tag indexes back into its list on tap, opening a post or category screen, or a premium
 * FAQ screen for premium items.
 */
package com.solberix.tracker.social.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.SocialEngine;
import com.solberix.tracker.engines.SocialEngine.Group_Status;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.ttc.activity.ActivityTTCPremiumFAQ;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.util.ArrayList;

public class FragmentGroup extends Fragment {
	
	/**
	 * Root of the inflated layout, set in onCreateView; every view lookup in this class goes
	 * through it, so onCreateView must have run before any update or receiver call.
	 */
	private View groupsLayoutView;

	/**
	 * Row tags hold indexes into these lists, so a list must not change between drawing its rows
	 * and a tap on them. myGroupsList and groupCategoriesList are assigned straight from
	 * SocialEngine, while blockedGroupsList is owned here and refilled in place.
	 */
	private ArrayList<SocialGroupCategory> groupCategoriesList;
	private ArrayList<SocialGroup> myGroupsList;
	private ArrayList<SocialGroup> blockedGroupsList;
	
	/**
	 * Set in onAttach and cleared in onDetach; used as the context for inflation, intents,
	 * transitions and LocalBroadcastManager.
	 */
	private ActivitySocial parentActivity;
	
	// Local Broadcast receiver
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	//Male.
        	View maleMessage = groupsLayoutView.findViewById(R.id.include_male_message);
			// Hidden first so that, if the gender check below no longer matches, a message shown
			// by an earlier broadcast disappears.
			maleMessage.setVisibility(View.INVISIBLE);
        	
        	String state = intent.getStringExtra("message");
        	UserProfile user = UserAccountEngine.userInfo;
        	if(state != null && state.equalsIgnoreCase(SocialEngine.GROUP_STATE_BROADCAST)) {
        		
        		if(user != null && user.getGender() == 2) {
        			maleMessage.setVisibility(View.VISIBLE);
        		}
        		else {
        			updateMyGroupsUI();	
        		}
	        	
        	}
        	else if(state != null && state.equalsIgnoreCase(SocialEngine.GROUP_CATEGORY_STATE_BROADCAST)) {
        		
        		if(user != null && user.getGender() == 2) {
        			maleMessage.setVisibility(View.VISIBLE);
        		}
        		else {
        			updateGroupCategoriesUI();
        		}
        		
        	}
        	else {
        		if(user != null && user.getGender() == 2) {
        			maleMessage.setVisibility(View.VISIBLE);
        		}
        		else {
        			updateUserUI();
        		}
        		
        	}
        	
        }
    };
    
    /**
     * Full-screen loading overlay; the text of loadingTextView is what updateUserUI checks to
     * decide whether to hide it again.
     */
    private View loadingView;
	private TextView loadingTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.activity_groups, container, false);
		groupsLayoutView = v;
		
		// Created here, so updateMyGroupsUI, which clears and refills it, depends on onCreateView
		// having run first.
		blockedGroupsList = new ArrayList<SocialGroup>();
		
		TextView communityTextView = (TextView)groupsLayoutView.findViewById(R.id.textView_community);
        communityTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(parentActivity, ActivityCommunityGuidelines.class);
				startActivity(i);
				parentActivity.overridePendingTransition(R.anim.present_in, R.anim.present_out);
				
			}
		});
        
        TextManipulationUtil.underlineTextForTextView(communityTextView);
        
        //Fade
        loadingView = groupsLayoutView.findViewById(R.id.layout_loading);
        // Returning true consumes every touch on the overlay, so while it is visible taps do not
        // reach the views underneath it.
        loadingView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        loadingView.setVisibility(View.INVISIBLE);
        loadingTextView = (TextView)groupsLayoutView.findViewById(R.id.textView_loading);
        
		return v;

	}

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	
	     // Keeps this instance and its fields across configuration changes; the views are still
	     // rebuilt in onCreateView each time.
	     setRetainInstance(true);
	 }

	
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	     super.onActivityCreated(savedInstanceState);
	
	 }
	
	 @Override
	 public void onAttach(Activity activity) {
	     super.onAttach(activity);
	     // Cast fails with ClassCastException if the fragment is attached to any other activity
	     // type.
	     this.parentActivity = (ActivitySocial) activity;
	
	 }
	
	 @Override
	 public void onDetach() {
	     super.onDetach();
	     this.parentActivity = null;
	
	 }
	
	 @Override
	 public void onResume() {
	     super.onResume(); // Register to receive messages.
	     // The same receiver is registered under three filters; the single unregisterReceiver call
	     // in onPause removes all three registrations.
	     LocalBroadcastManager.getInstance(parentActivity).registerReceiver(mMessageReceiver,
	             new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
	     
	     // Register for group and group category state updates
	     LocalBroadcastManager.getInstance(parentActivity).registerReceiver(mMessageReceiver,
	             new IntentFilter(SocialEngine.GROUP_STATE_BROADCAST));
	     LocalBroadcastManager.getInstance(parentActivity).registerReceiver(mMessageReceiver,
	             new IntentFilter(SocialEngine.GROUP_CATEGORY_STATE_BROADCAST));
	       
	     //Set UI elements
	     LinearLayout myGroupsLayout = (LinearLayout)groupsLayoutView.findViewById(R.id.layout_my_groups);
	     // Stays hidden until updateMyGroupsUI finds a fetched, non-empty group list.
	     myGroupsLayout.setVisibility(View.GONE);
	     
	     //Male.
     	 View maleMessage = groupsLayoutView.findViewById(R.id.include_male_message);
		 maleMessage.setVisibility(View.INVISIBLE);
		 
		 UserProfile user = UserAccountEngine.userInfo;
		 // On the gender 2 path updateUI is skipped, so the lists keep whatever rows they showed
		 // before.
		 if(user != null && user.getGender() == 2) {
			maleMessage.setVisibility(View.VISIBLE);
		 }
		 else {
		     //Update UI.
		     updateUI();
		 }
		 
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
	 public void onPause() {
		 // Unregister since the activity is not visible
	     LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(mMessageReceiver);
	     super.onPause();
	
	 }
	 
	 /**
	  * Redraws the user section first, then my groups and blocked groups, then categories; each
	  * part reads its own engine status.
	  */
	 private void updateUI() {
		 updateUserUI();
		 updateMyGroupsUI();
		 updateGroupCategoriesUI();
	 }
	 
	 private void updateUserUI() {
		 
		 Log.d("FragmentGroup", "updateUserUI");
		 
		 // The overlay is hidden only when it shows the logging-in text set in the connecting
		 // branch below. If it holds any other text, it is left as it is.
		 if(loadingTextView.getText().toString().equalsIgnoreCase(getString(R.string.logging_in_progress))) {
			 loadingView.setVisibility(View.INVISIBLE);	
		 }
         
	     // Respond to user state update.
	     User_Status uState = UserAccountEngine.getStatus();
	     // In the active state the onboarding card appears until its close button records the
	     // flag; after that every update keeps it hidden.
	     if(uState == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
	    	 
	    	 final View onboarding = groupsLayoutView.findViewById(R.id.include_onboarding);	    	 
	    	 if(!ApplicationPeriodTrackerLite.hasShownGroupOnboard()) {
	    		 
	    		 onboarding.setVisibility(View.VISIBLE);
		    	 
		    	 TextView message = (TextView) onboarding.findViewById(R.id.textview_onboard_text);
		    	 message.setText(getString(R.string.onboard_groups_text));
		    	 
		    	 Button closeButton = (Button) onboarding.findViewById(R.id.button_onboarding_close);
		    	 // A fresh listener replaces the previous one on each update while the flag is
		    	 // unset.
		    	 closeButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ApplicationPeriodTrackerLite.setHasShownGroupOnboard();
						
						onboarding.setVisibility(View.INVISIBLE);
						onboarding.invalidate();
					}
				});
	    	 }
	    	 else {
	    		 onboarding.setVisibility(View.INVISIBLE);	    		 
	    	 }
	     }
	     else if(uState == User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
	    	 
	    	 // Shows the overlay with the logging-in text; a later call in any other state hides
	    	 // it through the text check at the top of this method.
	    	 loadingTextView.setText(getString(R.string.logging_in_progress));
	    	 loadingView.setVisibility(View.VISIBLE);
	     }
	     else if(uState == User_Status.PTSGENGINE_USER_STATUS_NOINTERNET) {
	    	 
	     }
	 }
	 
	 private void updateMyGroupsUI() {
		 
		 Log.d("FragmentGroup", "updateMyGroupsUI");
		 
		 //my groups
		 LinearLayout myGroupsLayout = (LinearLayout)groupsLayoutView.findViewById(R.id.layout_my_groups);
	     // Hidden by default; only the fetched branch can show it, and only with at least one
	     // group. For example, fetched with 0 groups leaves the section hidden.
	     myGroupsLayout.setVisibility(View.GONE);
	     
	     // Respond to my groups state update.
	     Group_Status uState = SocialEngine.getGroupStatus();
	     if(uState == Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING) {
	    	 myGroupsLayout.setVisibility(View.GONE);
	     }
	     else if(uState == Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED) {
	    	 myGroupsList = SocialEngine.getMyGroups();
	    	 if(myGroupsList.size() > 0) {
		    	 myGroupsLayout.setVisibility(View.VISIBLE);
		    	 iterateMyGroups();
	    	 }
	     }
	     else {
	    	 myGroupsLayout.setVisibility(View.GONE);
	     }
	     
	     //blocked groups
	     LinearLayout blockedGrpsLayout = (LinearLayout)groupsLayoutView.findViewById(R.id.layout_blocked_groups);
	     // Same rule as my groups: the section is shown only when the fetch has finished with a
	     // non-null, non-empty list.
	     blockedGrpsLayout.setVisibility(View.GONE);
	     
	     // Respond to blocked groups update.
	     Group_Status blockedGState = SocialEngine.getBlockedGroupStatus();
	     if(blockedGState == Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING) {
	    	 blockedGrpsLayout.setVisibility(View.GONE);
	     }
	     else if(blockedGState == Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED ) {
	    	 if(SocialEngine.getBlockedGroups() != null) {
	    		 // Cleared before addAll so repeated broadcasts replace the entries instead of
	    		 // appending duplicates.
	    		 blockedGroupsList.clear(); 
	    		 blockedGroupsList.addAll(SocialEngine.getBlockedGroups()); 
		    	 if(blockedGroupsList.size() > 0) {
			    	 blockedGrpsLayout.setVisibility(View.VISIBLE);
			    	 iterateBlockedGroups();
		    	 }			    	 
	    	 }
	     }
	 }
	 
	 private void updateGroupCategoriesUI() {
		 
		 Log.d("FragmentGroup", "updateGroupCategoriesUI");
		 
		 //group categories
	     // Respond to group categories update.
	     Group_Status gState = SocialEngine.getGroupCategoryStatus();
	     // While fetching, and in any state other than fetched, the category rows already drawn
	     // stay unchanged.
	     if(gState == Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING) {
	    	 
	     }
	     else if(gState == Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED) {
	    	 groupCategoriesList = SocialEngine.getGroupCategory();
	    	 
	    	 iterateGroupCategories();		    	 
	     }
	 }
	 
	 private void iterateGroupCategories() {
		 
		 Log.d("FragmentGroup", "iterateGroupCategories");
		 
		 // For a null or empty list the method returns without clearing the container, so rows
		 // from an earlier call remain.
		 if(groupCategoriesList != null && groupCategoriesList.size() > 0) {
			 
			 int position = 0;
    		 View separatorViewStatic = null;
        	 
			 // The container is emptied and given a new vertical LinearLayout, so each call
			 // replaces the rows rather than adding to them.
			 LinearLayout layoutForInflateStatic = (LinearLayout) groupsLayoutView.findViewById(R.id.layout_for_inflate_static_browse_category);
        	 LayoutInflater inflaterStatic = parentActivity.getLayoutInflater();        		 
        	 LinearLayout mainStatic = new LinearLayout(parentActivity);
        	 mainStatic.setOrientation(LinearLayout.VERTICAL);
        	 
        	 mainStatic.removeAllViews();
        	 layoutForInflateStatic.removeAllViews();
        	 layoutForInflateStatic.addView(mainStatic);
        	 
        	 for(SocialGroupCategory g : groupCategoriesList) {        		 
        		 // With a null root the row is returned unattached and is added to mainStatic
        		 // below.
        		 View rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null, true);
        		 rowViewStatic.setOnClickListener(new OnClickListener() {
         			@Override
         			public void onClick(View v) {
         				onClickLayout(v);
         				
         			}
         		 });
        		 
         		 // The tag is the row's index in groupCategoriesList; onClickLayout parses it
         		 // back. For example, the third category gets tag 2.
         		 rowViewStatic.setTag(position);
         		 position++;
      			 
        		 // A separator follows every row, and the one after the last row is removed after
        		 // the loop. Three categories give row, separator, row, separator, row.
        		 separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
        		 
        		 TextView title = (TextView) rowViewStatic.findViewById(R.id.textview_generic_name);
        		 title.setText(g.getName());
        		 mainStatic.addView(rowViewStatic);
        		 mainStatic.addView(separatorViewStatic);
        	 }
        	 
        	 mainStatic.removeView(separatorViewStatic);
		 }
	 }
	 
	 public void onClickLayout(View v) {
		 
		 // The tag is a boxed Integer, so toString and valueOf give back the index set when the
		 // rows were drawn.
		 int position = Integer.valueOf(v.getTag().toString());
		 SocialGroupCategory category = groupCategoriesList.get(position);
		 
		 // Premium categories open the FAQ screen with type "ttc_general" instead of the
		 // category's group list.
		 if(isGroupCategoryAccessible(category)) {
			 Intent i = new Intent();
			 Bundle b = new Bundle();
			 b.putParcelable("selected_category", category);
			 i.putExtras(b);
			 i.setClass(parentActivity, ActivityCategoryGroups.class);
			 startActivity(i);
			 
			 parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		 }
		 else {
			 Intent i = new Intent(parentActivity, ActivityTTCPremiumFAQ.class);
			 i.putExtra("ttc_faq_type", "ttc_general");
			 startActivity(i);
			 
			 parentActivity.overridePendingTransition(R.anim.present_in, R.anim.present_out);
		 }
	 }
	 
	 /**
	  * Same row-building pattern as iterateGroupCategories, drawn into the my-groups container,
	  * with taps going to onClickMyGroups.
	  */
	 private void iterateMyGroups() {
		 
		 Log.d("FragmentGroup", "iterateMyGroups");
		 
		 if(myGroupsList != null && myGroupsList.size() > 0) {
			 
			 int position = 0;
    		 View separatorViewStatic = null;
        	 
			 LinearLayout layoutForInflateStatic = (LinearLayout) groupsLayoutView.findViewById(R.id.layout_for_inflate_static_mygroups);
        	 LayoutInflater inflaterStatic = parentActivity.getLayoutInflater();        		 
        	 LinearLayout mainStatic = new LinearLayout(parentActivity);
        	 mainStatic.setOrientation(LinearLayout.VERTICAL);
        	 
        	 mainStatic.removeAllViews();
        	 layoutForInflateStatic.removeAllViews();
        	 layoutForInflateStatic.addView(mainStatic);
        	 
        	 for(SocialGroup g : myGroupsList) {        		 
        		 View rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null, true);
        		 rowViewStatic.setOnClickListener(new OnClickListener() {
         			@Override
         			public void onClick(View v) {
         				onClickMyGroups(v);
         				
         			}
         		 });
        		 
         		 rowViewStatic.setTag(position);
         		 position++;
      			 
        		 separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
        		 
        		 TextView title = (TextView) rowViewStatic.findViewById(R.id.textview_generic_name);
        		 title.setText(g.getName());
        		 mainStatic.addView(rowViewStatic);
        		 mainStatic.addView(separatorViewStatic);
        	 }
        	 
        	 mainStatic.removeView(separatorViewStatic);
		 }
	 }
	 
	 /**
	  * Same pattern again for blocked groups, drawn into their own container, with taps going to
	  * onClickBlockedGroups.
	  */
	 private void iterateBlockedGroups() {
		 
		 Log.d("FragmentGroup", "iterateBlockedGroups");
		 
		 if(blockedGroupsList != null && blockedGroupsList.size() > 0) {
			 
			 int position = 0;
    		 View separatorViewStatic = null;
        	 
			 LinearLayout layoutForInflateStatic = (LinearLayout) groupsLayoutView.findViewById(R.id.layout_for_inflate_static_blocked_category);
        	 LayoutInflater inflaterStatic = parentActivity.getLayoutInflater();        		 
        	 LinearLayout mainStatic = new LinearLayout(parentActivity);
        	 mainStatic.setOrientation(LinearLayout.VERTICAL);
        	 
        	 mainStatic.removeAllViews();
        	 layoutForInflateStatic.removeAllViews();
        	 layoutForInflateStatic.addView(mainStatic);
        	 
        	 for(SocialGroup g : blockedGroupsList) {        		 
        		 View rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null, true);
        		 rowViewStatic.setOnClickListener(new OnClickListener() {
         			@Override
         			public void onClick(View v) {
         				onClickBlockedGroups(v);
         				
         			}
         		 });
        		 
         		 rowViewStatic.setTag(position);
         		 position++;
      			 
        		 separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
        		 
        		 TextView title = (TextView) rowViewStatic.findViewById(R.id.textview_generic_name);
        		 title.setText(g.getName());
        		 mainStatic.addView(rowViewStatic);
        		 mainStatic.addView(separatorViewStatic);
        	 }
        	 
        	 mainStatic.removeView(separatorViewStatic);
		 }
	 }
	 
	 public void onClickMyGroups(View v) {
		 int position = Integer.valueOf(v.getTag().toString());
		 SocialGroup group = myGroupsList.get(position);
		 
		 // Non-premium groups open ActivityPost with the group as a parcelable; premium ones open
		 // the general FAQ.
		 if(isGroupAccessible(group)) {
			 Intent i = new Intent();
			 Bundle b = new Bundle();
			 b.putParcelable("selected_group", group);
			 i.putExtras(b);
			 i.setClass(parentActivity, ActivityPost.class);
			 startActivity(i);
		 }
		 else {
			 Intent i = new Intent(parentActivity, ActivityTTCPremiumFAQ.class);
			 i.putExtra("ttc_faq_type", "ttc_general");
			 startActivity(i);			 
		 }
		 
		 // The push transition is applied after both branches, so the FAQ screen also slides in
		 // here, unlike the present transition used for categories.
		 parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
	 }
	 
	 /**
	  * Blocked groups open ActivityPost directly, without the premium check used for my groups.
	  */
	 public void onClickBlockedGroups(View v) {
		 int position = Integer.valueOf(v.getTag().toString());
		 SocialGroup group = blockedGroupsList.get(position);
		 
		 Intent i = new Intent();
		 Bundle b = new Bundle();
		 b.putParcelable("selected_group", group);
		 i.putExtras(b);
		 i.setClass(parentActivity, ActivityPost.class);
		 startActivity(i);
		 
		 parentActivity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
	 }
	 
	 private boolean isGroupAccessible(SocialGroup groupTapped) {
		 
		 // A group is reachable exactly when it is not premium.
		 return !groupTapped.isPremium();			 
	 }
	 
	 private boolean isGroupCategoryAccessible(SocialGroupCategory categoryTapped) {
		 
		 // Categories follow the same rule: reachable exactly when not premium.
		 return !categoryTapped.isPremium();		
	 }
}
