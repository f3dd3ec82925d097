/*
 * Shows a paged list of one user's social conversations fetched from SocialWebServiceManager, and
 * opens a conversation, survey, tip or web page when a row or a link in its text is tapped.
 * onCreate picks the user ID and builds the list, and each onResume resets paging and calls
 * fetchRepliesOfUser, whose callback replaces or appends rows and updates lastDate and
 * isFinalContents. While more pages exist, the adapter adds a trailing loading row, and drawing
 * that row starts the next fetch unless one is already tracked in requestsPerformed, which onPause
 * cancels. Row taps go to loadReplies, and link taps arrive through ClickHandler at
 * loadLinkWithURL.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Relies on SuperActivity for the skinName field and setBackgroundById used by applySkin.
 */
public class ActivityUserConversations extends SuperActivity {

	/**
	 * One handler is shared by every row's formatted message text, and it holds the activity only
	 * weakly.
	 */
	private final ClickHandler clickHandler = new ClickHandler(this);

	private ListView listView;
	private RepliesAdapter adapter;
	private View loadingView;
	/**
	 * Backing rows for the adapter, cleared only when a first-page response arrives with data.
	 */
	private ArrayList<SocialConversation> repliesArray;
	/**
	 * isStartFetching true means the next response replaces the list and the full-screen loading
	 * view is shown; false marks a follow-up page. isFinalContents true removes the trailing
	 * loading row.
	 */
	private boolean isStartFetching, isFinalContents;
	/**
	 * lastDate is the paging cursor taken from the last response; null requests the first page.
	 */
	private String userID, lastDate;
	/**
	 * Keyed by request type. A present key means a fetch is in flight, which the adapter checks to
	 * avoid starting a duplicate and onPause uses to cancel.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_conversations);   
        
        // Must exist before onResume and the adapter read it.
        this.requestsPerformed = new HashMap<String, PerformNetworkRequest>();
        
        Bundle b = getIntent().getExtras();
    	if(b != null){
    		// The "selected_userID" extra chooses whose conversations are listed.
    		this.userID = b.getString("selected_userID");
    	}
    	
    	//if user has not already parsed with intent, use current user's data
    	if(this.userID == null && UserAccountEngine.userInfo != null){
    		this.userID = UserAccountEngine.userInfo.getUniqueID();
    	}
    	
    	this.repliesArray = new ArrayList<SocialConversation>();
        // Starting paging state; onResume sets the same values again before every fetch.
        isStartFetching = true;
        isFinalContents = true;
        lastDate = null;
        this.adapter = new RepliesAdapter();
        this.listView = ((ListView)findViewById(R.id.listview_user_conversation_page));
        this.listView.setAdapter(this.adapter); 
        
        //initialize loading icon
        this.loadingView = findViewById(R.id.layout_loading);
        // Returning true consumes every touch, so rows under the overlay cannot be tapped while it
        // is visible.
        this.loadingView.setOnTouchListener(new View.OnTouchListener(){
        	public boolean onTouch(View v, MotionEvent event){
        		return true;
        	}
        });
        
		// Stays hidden until a first-page fetch shows it.
		loadingView.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	applySkin();
    	
    	// Each resume restarts paging from the first page. Old rows remain visible until the
    	// response arrives and the callback clears them.
    	this.isStartFetching = true;
        this.isFinalContents = true;
        this.lastDate = null;
        
    	fetchRepliesOfUser();
    }
    
    public void onPause(){
    	super.onPause();
    	// Copies the in-flight requests into a list for cancelNetworkRequest, then empties the map
    	// so a later loading row can start a new fetch.
    	if(this.requestsPerformed.size() > 0){
    		ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
    		requests.addAll(this.requestsPerformed.values());
    		SocialWebServiceManager.cancelNetworkRequest(requests);
    		this.requestsPerformed.clear();
    	}
    }

	
	protected void applySkin(){
		// Reads the current skin before the backgrounds are set, since setBackgroundById is given
		// only view IDs.
		this.skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.button_user_conversation_back); 
		setBackgroundById(R.id.layout_user_conversation_titlebar);
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Pop animations reverse the push animations used when this screen opens other screens.
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	/**
	 * Takes a View so it fits the signature of a layout onClick handler.
	 */
	public void backClick(View v){
		onBackPressed();
	}
	
	private void loadReplies(View v){		
		// The row tag holds the row position, set in getView.
		int position = Integer.valueOf(v.getTag().toString());
		SocialConversation conversation = this.repliesArray.get(position);
		
		// Answer ID wins over comment ID, which wins over post ID; the first one above zero is
		// sent. Example: answer "0", comment "12" opens ActivityConversation with
		// selected_comment_ID "12". If none is above zero, the tap does nothing.
		if(Integer.valueOf(conversation.getAnswerId()) > 0){
			Intent i = new Intent();
			i.putExtra("selected_answer_ID", conversation.getAnswerId());
			i.putExtra("selected_conversation_ID", conversation.getUniqueID());
			i.setClass(this, ActivityConversation.class);
			startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}else if(Integer.valueOf(conversation.getCommentId()) > 0){
			Intent i = new Intent();
			i.putExtra("selected_comment_ID", conversation.getCommentId());
			i.putExtra("selected_conversation_ID", conversation.getUniqueID());
			i.setClass(this, ActivityConversation.class);
			startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}else if(Integer.valueOf(conversation.getPostId()) > 0){
			Intent i = new Intent();
			i.putExtra("selected_post_ID", conversation.getPostId());
			i.putExtra("selected_conversation_ID", conversation.getUniqueID());
			i.setClass(this, ActivityConversation.class);
			startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}
	
	/**
	 * notifyDataSetChanged makes the ListView call getCount again, so a change to isFinalContents
	 * also adds or removes the loading row.
	 */
	private void refreshListView(){
		//refresh list contents
        this.adapter.notifyDataSetChanged();
	}
	
	/* ------------------
	 * Start Social Network Calls  
	 * ------------------ */
	
	public void fetchRepliesOfUser(){
		Log.d("ActivityUserConversations", "fetchRepliesOfUser");
		// Without a connection the contents are marked final, so the loading row disappears
		// instead of retrying on every redraw.
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){
			// The full-screen overlay is used only for a first page; later pages show the loading
			// row instead.
			if(this.isStartFetching){
				this.loadingView.setVisibility(View.VISIBLE);
			}
			try{
				SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback(){
					public void requestComplete(Object obj, String reqType){
						// Removing the key lets the next loading row start another fetch.
						ActivityUserConversations.this.requestsPerformed.remove(reqType);
						if(reqType.equalsIgnoreCase("fetchConversationsForUserID")){
							ActivityUserConversations.this.loadingView.setVisibility(View.INVISIBLE);
							if(obj != null){							
								Map<Object,Object> data = (Map<Object,Object>)obj;
								
								// parseBoolean treats any value other than "true", ignoring case,
								// as false, which ends paging.
								boolean shouldLoadMore = Boolean.parseBoolean(data.get("shouldLoadMore").toString());
								if(shouldLoadMore){
									ActivityUserConversations.this.isFinalContents = false;
								}else{
									ActivityUserConversations.this.isFinalContents = true;
								}
								
								// A first-page response replaces the rows, so a resume does not
								// duplicate them.
								if(ActivityUserConversations.this.isStartFetching && ActivityUserConversations.this.repliesArray.size() > 0){
									ActivityUserConversations.this.repliesArray.clear();
								}
								
								// The returned lastDate becomes the cursor for the next page
								// request.
								ActivityUserConversations.this.lastDate = data.get("lastDate").toString();
								ArrayList<SocialConversation> conversations = (ArrayList<SocialConversation>)data.get("conversationsArray");
								ActivityUserConversations.this.repliesArray.addAll(conversations);
								
								refreshListView();
							}
						}
					}
					
					public void requestFailed(Object obj, String reqType){
						ActivityUserConversations.this.requestsPerformed.remove(reqType);
						if(reqType.equalsIgnoreCase("fetchConversationsForUserID")){
							ActivityUserConversations.this.loadingView.setVisibility(View.INVISIBLE);
							// Marking the contents final removes the loading row, so the adapter
							// does not retry on its own.
							ActivityUserConversations.this.isFinalContents = true;
							refreshListView();
							
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUserConversations.this);
			    			String text = getString(R.string.social_activity_backup_custom_dialog_there_was);							
			    			builder.setMessage(text);
			    			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			    			AlertDialog dialog = builder.create();
			    			dialog.show();
						}
					}
				};
				
				// Stored under the same key the callbacks remove. A new put replaces an older
				// entry of this type.
				PerformNetworkRequest request = SocialWebServiceManager.fetchConversationsForUserID(this.userID, this.lastDate, callback);
				this.requestsPerformed.put("fetchConversationsForUserID", request);
			}catch(UnsupportedEncodingException e){
				this.loadingView.setVisibility(View.INVISIBLE);
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUserConversations.this);
    			String text = getString(R.string.social_activity_backup_custom_dialog_there_was);							
    			builder.setMessage(text);
    			builder.setPositiveButton(R.string.dialog_delete_OK, null);
    			AlertDialog dialog = builder.create();
    			dialog.show();
			}
		}else{
			this.isFinalContents = true;
			refreshListView();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = getString(R.string.no_internet_text);
	        builder.setMessage(message);
	        builder.setPositiveButton(getString(R.string.button_ok), null);
	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
	}
	
	private void loadLinkWithURL(Uri url){
		String scheme = url.getScheme();
		// The part after the scheme colon is used as the ID. Example: "Tip_Link:42" gives scheme
		// "Tip_Link" and urlID "42". Schemes are compared ignoring case.
		String urlID = url.getSchemeSpecificPart();
		
		// Only the schemes "http" and "https" are passed to the system viewer. Any scheme not matched in
		// this method falls through to ActivityConversation, and an unknown scheme opens it with
		// no ID extra.
		if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")){
			 Intent intent = new Intent(Intent.ACTION_VIEW, url);
			 startActivity(intent);
		}else if(scheme.equalsIgnoreCase("Survey_Link")){
			Intent i = new Intent();
			i.putExtra("selected_survey_id", urlID);
			i.setClass(this, ActivitySurvey.class);
			startActivity(i);		
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}else if(scheme.equalsIgnoreCase("SQuestion_Link")){
			Intent i = new Intent();
			i.putExtra("selected_survey_id", urlID);
			// The survey_style flag is the only difference between the SQuestion_Link and
			// Survey_Link cases.
			i.putExtra("survey_style", true);
			i.setClass(this, ActivitySurvey.class);
			startActivity(i);		
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}else if(scheme.equalsIgnoreCase("Tip_Link")){
			Intent i = new Intent();
			i.putExtra("selected_tip_id", urlID);
			i.setClass(this, ActivityTip.class);
			startActivity(i);		
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}else{
			Intent i = new Intent(this, ActivityConversation.class);
			if(scheme.equalsIgnoreCase("Question_Link")){
				i.putExtra("selected_post_ID", urlID);
			}else if(scheme.equalsIgnoreCase("Answer_Link")){
				i.putExtra("selected_answer_ID",urlID);
			}else if(scheme.equalsIgnoreCase("SQAnswer_Link")){
				// SQAnswer_Link and Answer_Link send the same extra.
				i.putExtra("selected_answer_ID",urlID);
			}else if(scheme.equalsIgnoreCase("Comment_Link")){
				i.putExtra("selected_comment_ID",urlID);
			}else if(scheme.equalsIgnoreCase("Conversation_Link")){
				i.putExtra("selected_conversation_ID",urlID);
			}
			startActivity(i);		
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}
	
	/**
	 * Static with a weak reference, so queued messages do not hold the activity itself.
	 */
	private static class ClickHandler extends Handler{
		private final WeakReference<ActivityUserConversations> weakReference;
		public  ClickHandler(ActivityUserConversations userConversation){
			this.weakReference = new WeakReference<ActivityUserConversations>(userConversation);
		}
		
		public void handleMessage(Message msg){
			if(msg != null){
				// msg.obj is expected to carry the tapped link as a Uri.
				Uri keyURL = (Uri)msg.obj;
				ActivityUserConversations userConversationActivity = weakReference.get();
				userConversationActivity.loadLinkWithURL(keyURL);
			}
		}
	}
	
	/* ------------------
	 * Adapter for Replies Page
	 * ------------------ */
	
	public class RepliesAdapter extends  BaseAdapter{
		public int getCount(){
			// One extra position is reported for the loading row while more pages exist. Example:
			// 10 rows, not final, gives 11.
			return ActivityUserConversations.this.repliesArray.size() + ((ActivityUserConversations.this.isFinalContents) ? 0 : 1);
		}
		
		public Object getItem(int position){
			// The loading row position has no item and returns null.
			return (position >= ActivityUserConversations.this.repliesArray.size()) ? null : ActivityUserConversations.this.repliesArray.get(position);
		}
		/**
		 * Item IDs are not used and are all 0.
		 */
		public long getItemId(int position){return 0;}
		
		public View getView(int position, View convertView, ViewGroup parent){
			View currentRowView = convertView;
			// The position just past the last row is the loading row. It is always freshly
			// inflated and tagged null, so a recycled copy fails the post-row check below. Drawing
			// it starts the next page fetch, marked non-first, unless one is in flight.
			if(ActivityUserConversations.this.repliesArray.size() > 0 && position == ActivityUserConversations.this.repliesArray.size()){
				LayoutInflater inflater = LayoutInflater.from(ActivityUserConversations.this);
				currentRowView = inflater.inflate(R.layout.list_item_loading, null);
				currentRowView.setTag(null);
				if(!ActivityUserConversations.this.requestsPerformed.containsKey("fetchConversationsForUserID")){
					ActivityUserConversations.this.isStartFetching =  false;
					ActivityUserConversations.this.fetchRepliesOfUser();
				}
			}else{
				//reset view type if tag is equal to "add post"
				if(currentRowView == null || currentRowView.getTag() == null || currentRowView.getTag().toString().contains("add_post")){
					LayoutInflater inflater = LayoutInflater.from(ActivityUserConversations.this);
					currentRowView = inflater.inflate(R.layout.list_item_post, null);
				}  
				
				// A final copy lets the touch listener press and click the whole row.
				final View selectedView = currentRowView;
				
				LinearLayout l = (LinearLayout)currentRowView.findViewById(R.id.layout_parent);
				// Backgrounds depend on position. Example with 3 rows and final contents: 0 top, 1
				// middle, 2 bottom. If contents are not final, the last row gets middle because
				// the loading row follows. A single row gets the rounded background.
				if(ActivityUserConversations.this.repliesArray.size() > 1){
					if(position == ActivityUserConversations.this.repliesArray.size()-1 && ActivityUserConversations.this.isFinalContents){
						l.setBackgroundResource(R.drawable.bg_feed_bottom);
					}else if(position == 0){
						l.setBackgroundResource(R.drawable.bg_feed_top);
					}else{
						l.setBackgroundResource(R.drawable.bg_feed_middle);
					}
				}else{
					l.setBackgroundResource(R.drawable.bg_round_social);
				}
				l.invalidate();
				final SocialConversation conversation = ActivityUserConversations.this.repliesArray.get(position);
				
				 if(conversation != null){
					//set profile image
	        		SmartImageView imageV = (SmartImageView)currentRowView.findViewById(R.id.imageButton_profile);
	        		imageV.setImageUrl(conversation.getUserInfo().getPhotoURLString());
	        		imageV.setTag(conversation.getUserInfo());
	        		imageV.setOnClickListener(new View.OnClickListener(){
	    				public void onClick(View v){
	    				}
	    			});
	        		
	        		((TextView)currentRowView.findViewById(R.id.textView_username)).setText(conversation.getUserInfo().getDisplayName());
	        		
	        		//set post TextView message
					TextView messageTextView = (TextView)currentRowView.findViewById(R.id.textView_feed_message);
					// Clickable spans are built only when the conversation has links, and
					// LinkMovementMethod lets those spans receive taps.
					if(conversation.getIncludedLinks() != null && conversation.getIncludedLinks().size() > 0){
						SpannableString formattedMessage = TextManipulationUtil.formatLinksToReadableAndClickable(conversation.getContent(), conversation.getIncludedLinks(), ActivityUserConversations.this.clickHandler);
						messageTextView.setText(formattedMessage);
						messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
					}else{
						messageTextView.setText(conversation.getContent());
					}
					
					//Add onTouchListener to prevent click on TextView to work, rather it should work like onClick of relative layout
					//Check if TextView has Web URL in it and if it is clicked on web URL text, perform logic there or else perform click on selectedView
					messageTextView.setOnTouchListener(new View.OnTouchListener(){
		        		public boolean onTouch(View v, MotionEvent event){
				        		// On press, the row is only highlighted and false is returned, so
				        		// the TextView still gets the gesture for its link spans.
				        		if(event.getAction() == MotionEvent.ACTION_DOWN){
				        			selectedView.setPressed(true);
				        			return false;
				        		}else if(event.getAction() == MotionEvent.ACTION_UP){	        	
				        			boolean isClickingURL = false;
				             		TextView messageTV = (TextView)v;
		        					URLSpan[] links = messageTV.getUrls();
		        					Layout layout = messageTV.getLayout();
		        					if(links != null && links.length > 0){
			        					SpannableString messageString = (SpannableString)messageTV.getText();
			        					isClickingURL = TextManipulationUtil.isTouchingWebURLinTextView(messageString, layout, links, event);
		        					}
		        					// This check runs on every release, whether or not the text
		        					// holds web URLs.
		        					boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, event, conversation.getContent());
		        					// A touch on a link returns false so the movement method
		        					// handles it; any other release is passed on as a click on the
		        					// whole row.
		        					if(isClickingURL || isClickingLink){
			        					return false;
						        	}else{
						        		selectedView.performClick();
						        		selectedView.setPressed(true);
						        		return true;	
				        			}
				        		}
				        		
				        		return false;
				        	}
	                   });
					
					//set media cell 
					SmartImageView mediaImageView = (SmartImageView)currentRowView.findViewById(R.id.imageview_preview_for_feed);
					// The media views are cleared and hidden first because rows are recycled, and
					// an image from another conversation would otherwise stay visible.
					mediaImageView.setImageUrl(null);
					View mediaImageBg = currentRowView.findViewById(R.id.imageview_preview_for_feed_background);
					mediaImageView.setVisibility(View.GONE);
					mediaImageBg.setVisibility(View.GONE);
					if(conversation.hasMediaItem()){
						mediaImageView.setImageUrl(conversation.getSmallImageURLString());
						mediaImageView.setTag(conversation);
						mediaImageView.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v){
							}
						});
						
						mediaImageView.setVisibility(View.VISIBLE);
						mediaImageBg.setVisibility(View.VISIBLE);
					}
					
					((TextView)currentRowView.findViewById(R.id.textView_created_time)).setText(SocialUtility.shortened_displayTimeFromTime(conversation.getCreatedDate()));
				}
				
				// The position tag is read by loadReplies. A non-null tag also lets this view be
				// reused as a post row.
				currentRowView.setTag(position);
				currentRowView.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						loadReplies(v);
					}
				});
				
				currentRowView.setOnLongClickListener(new View.OnLongClickListener(){
					public boolean onLongClick(View v){
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});
				
			}		
			return currentRowView;
		}
	}
	
	
}
