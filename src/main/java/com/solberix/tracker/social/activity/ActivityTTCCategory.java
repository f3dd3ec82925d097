/*
 * Screen that loads TTC category groups through SocialWebServiceManager and shows them as a list
 * with a single check-marked group, preselecting the default group named in the response. The
 * right-item button returns the selection with result 2000, and the back button returns 10000. The
 * pending load is stored in requestsPerformed under "getTTCCaregoryGroups" until its callback
 * removes it. onStop cancels pending requests and remembers whether the group load was among them,
 * so that onRestart can start it again. TTCCategoryAdapter reads rows straight from ttcGroups, so
 * the callback refills that list in place and then notifies the adapter.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityTTCCategory extends SuperActivity {

	private View loadingView;
	
	private TTCCategoryAdapter categoryAdapter;
	private ListView categoryListView;
	
	private boolean isForTTC;
	
	/**
	 * Shared with the adapter as its row source; it is cleared and refilled rather than replaced,
	 * so the adapter keeps seeing the same list.
	 */
	private ArrayList<SocialGroup> ttcGroups;
	private SocialGroup defaultTTCGroup;
	
	/**
	 * Request name mapped to its pending request; callbacks remove their own entry, and onStop
	 * cancels and clears whatever is left.
	 */
	private Map<String,PerformNetworkRequest> requestsPerformed;
	
	/**
	 * Set in onStop when a group load was cancelled, and consumed once in onRestart.
	 */
	private boolean reloadGroupsOnRestart;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttccategory);
		
		requestsPerformed = new HashMap<String,PerformNetworkRequest>();
		
		ttcGroups = new ArrayList<SocialGroup>();
		Bundle b = getIntent().getExtras();
		if (b != null) 
			this.isForTTC = b.getBoolean("for_ttc");
		
		loadingView = findViewById(R.id.layout_loading);
		// Returning true consumes touches, so the loading overlay blocks the list while it is
		// visible.
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		loadingView.setVisibility(View.INVISIBLE);
		
		TextView loadingTextView = (TextView) findViewById(R.id.textView_loading);
		loadingTextView.setText(getString(R.string.loading_text));
		
		categoryAdapter = new TTCCategoryAdapter();
		categoryListView = (ListView) findViewById(R.id.listview_ttc_category);
		categoryListView.setAdapter(categoryAdapter);
		
		loadTTCCategoryGroupList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		applySkin();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Pending requests are cancelled when the screen stops, so their callbacks do not update
		// views that are no longer visible. A cancelled group list load is started again on restart.
		if (requestsPerformed.size() > 0) {
			reloadGroupsOnRestart = requestsPerformed.containsKey("getTTCCaregoryGroups");
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
			// Cleared after cancelling, so a later stop with no new load has nothing left to
			// cancel.
			requestsPerformed.clear();
			loadingView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		
		if (reloadGroupsOnRestart) {
			// The flag is reset before reloading, so one cancelled load leads to one reload.
			reloadGroupsOnRestart = false;
			loadTTCCategoryGroupList();
		}
	}
	
	@Override
	protected void applySkin() {
		
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.button_ttc_category_back);
		setBackgroundById(R.id.layout_ttc_category_titlebar);
		setBackgroundById(R.id.button_ttc_category_right_item);
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		
		// The dismiss animation is applied after super.onBackPressed.
		overridePendingTransition(0, R.anim.dismiss_out);
	}
	
	public void clickRightItem(View v) {
		// Without a selection no result is set here, and the caller receives the activity's
		// default result.
		if (categoryAdapter.getSelectedGroup() != null) {
			Intent i = getIntent();
			i.putExtra("selected_social_group", categoryAdapter.getSelectedGroup());
			setResult(2000, i);
		}
		
		this.onBackPressed();
	}
	
	public void backClick(View v) {
		Intent i = getIntent();
		setResult(10000,i);
		this.onBackPressed();
	}
	
	private void loadTTCCategoryGroupList() {
        Log.d("ActivityTTCCategory", "loadTTCCategoryGroupList");
        
        // When offline, a dialog is shown, no request is made and the overlay stays hidden.
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
        	loadingView.setVisibility(View.VISIBLE);
	        SocialWebServiceManagerCallback callback  = new SocialWebServiceManagerCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public void requestComplete(Object obj, String reqType) {
					// The entry is removed before the checks, so the map drops it even when obj is
					// null.
					requestsPerformed.remove(reqType);
					if (reqType.equalsIgnoreCase("getTTCCaregoryGroups") && obj != null) {
						loadingView.setVisibility(View.INVISIBLE);
						// The data map carries the group list under "ttc_groups" and the
						// preselected group under "default_group".
						Map<String,Object> data = (Map<String, Object>) obj;
						ArrayList<SocialGroup> ttcGroupsData = (ArrayList<SocialGroup>) data.get("ttc_groups");
						ttcGroups.clear();
						ttcGroups.addAll(ttcGroupsData);
						
						defaultTTCGroup = (SocialGroup) data.get("default_group");
						// Each load makes the server's default group the selection, replacing any
						// earlier pick.
						categoryAdapter.setSelectedGroup(defaultTTCGroup);
						categoryAdapter.notifyDataSetChanged();
					}
				}
				
				@Override
				public void requestFailed(Object obj, String reqType) {
					requestsPerformed.remove(reqType);
					// A failed group load hides the overlay and shows the generic failure dialog.
					if (reqType.equalsIgnoreCase("getTTCCaregoryGroups")) {
						loadingView.setVisibility(View.INVISIBLE);
						showFailedRequestDialog();
					}
				}
			};
	        PerformNetworkRequest request = SocialWebServiceManager.getTTCCaregoryGroups(callback);
	        requestsPerformed.put("getTTCCaregoryGroups", request);
        } else {
        	SocialUtility.showNoInternetDialog(this);
        }
    }
	
	private void showFailedRequestDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(R.string.social_activity_backup_custom_dialog_there_was);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.dialog_delete_OK, null);
		AlertDialog requestFailedDialog = builder.create();
		requestFailedDialog.show();
	}
	
	private class TTCCategoryAdapter extends BaseAdapter {

		private SocialGroup selectedGroup;
		
		@Override
		public int getCount() {
			return ttcGroups.size();
		}

		@Override
		public SocialGroup getItem(int position) {
			return ttcGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; selection is tracked by the group's unique ID instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View currentRowView = convertView;
			if (currentRowView == null) {
				LayoutInflater inflater = LayoutInflater.from(ActivityTTCCategory.this);
				currentRowView = inflater.inflate(R.layout.list_item_generic_checkmark, null);
				// The click listener is attached only when a row is created and reads the group
				// from the view's tag, so a recycled row selects whichever group is bound to it
				// now.
				currentRowView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SocialGroup tag = (SocialGroup)v.getTag();
						setSelectedGroup(tag);
						categoryAdapter.notifyDataSetChanged();
					}
				});
			}
			
			SocialGroup group = getItem(position);
			if (group != null) {
				currentRowView.setTag(group);
				
				TextView groupNameText = (TextView) currentRowView.findViewById(R.id.textview_generic_name_bold);
				groupNameText.setText(group.getName());
				
				ImageView checkView = (ImageView) currentRowView.findViewById(R.id.imageview_selected_item);
				
				// Only the row whose unique ID matches the selection, ignoring case, shows the
				// check; GONE clears a stale check left on a recycled row.
				if (group.getUniqueID().equalsIgnoreCase(selectedGroup.getUniqueID())) {
					checkView.setVisibility(View.VISIBLE);
				}
				else {
					checkView.setVisibility(View.GONE);
				}
			}
			
			return currentRowView;
		}
		
		public void setSelectedGroup(SocialGroup selected) {
			this.selectedGroup = selected;
		}
		
		public SocialGroup getSelectedGroup() {
			return selectedGroup;
		}
	}
}
