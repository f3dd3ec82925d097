/*
 * An Android screen that shows one survey or question post as a fixed list header, with its
 * answers below as list rows loaded a page at a time. The post comes from intent extras, either as
 * a full post or as a feed entry plus an id. When no full post was passed, onResume fetches it
 * first, and that callback then fills the header, reads the follow status and loads the first
 * answer page. Every network call is stored in requestsPerformed under the same string that its
 * callback receives as reqType; the callback removes the entry and onPause cancels whatever is
 * still pending. Answer paging is driven by answersArray, lastDate, nextHelpfulVotesCount,
 * isStartFetching and isFinalContents, which the activity and its adapter share. The loadMore and
 * deleteItem flags choose which popup menu is built, and onMenuItemClick clears them.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for every popup menu it builds, so one onMenuItemClick must tell the
 * menus apart by reading the loadMore and deleteItem flags, not by the item alone.
 */
public class ActivitySurvey extends SuperActivity implements PopupMenu.OnMenuItemClickListener {
    // Declare variables
    private SocialPost post;
    /**
     * Fallback source for the header, ownership check and profile id while post is null;
     * fetchSurveyForGivenId also takes the post id from its source id when it is present.
     */
    private SocialFeed surveyFeed;
    /**
     * Id read from extras. fetchSurveyForGivenId uses it when no feed entry was passed, and
     * markAsAnswered and markAsUnanswered prefer it over the loaded post's own id.
     */
    private String postID;
    /**
     * Forwarded to the conversation screen only when it is non-null.
     */
    private String backTitle;
    /**
     * Paging cursor sent with each answer fetch. It is null for the first page and is replaced by
     * the "lastDate" value of every successful response.
     */
    private String lastDate;
    private boolean isSurveyStyle;
    private boolean isFollowingPost;
    /**
     * True when the server reports no further answers. The adapter adds its trailing loading row
     * only while this is false and at least one answer is shown.
     */
    private boolean isFinalContents;
    /**
     * Marks the next answer fetch as a fresh load: it shows the loading overlay and makes a
     * successful response replace the list instead of appending to it. The adapter sets it to
     * false before it asks for a further page.
     */
    private boolean isStartFetching;
    /**
     * Remembers whether the header's vote bar is expanded, so onTapHeader can flip it on each tap.
     */
    private boolean isHelpfulItemClicked;
    /**
     * Mode flags for loadPopupMenu and onCreateOptionsMenu. loadMore wins over deleteItem, and
     * onMenuItemClick resets whichever one was set before acting.
     */
    private boolean loadMore;
    private boolean deleteItem;
    /**
     * Second paging value returned by each answer response and sent back with the next fetch; it
     * starts at 0 in onCreate.
     */
    private int nextHelpfulVotesCount;
    /**
     * Line limit for answer text: 4 in survey style, 2 otherwise, set by getMaxLines.
     */
    private int answerMaxLines;
    private ArrayList<SocialAnswer> answersArray;
    private View headerView;
    private View closedView;
    private ListView postListView;
    private View loadingView;
    private TextView loadingTextView;
    private postAdapter adapter;
	/**
	 * Keyed by request type strings such as "fetchAnswersForPostID". A second request of the same
	 * type replaces the earlier entry, and the adapter checks this key so that rebinding the
	 * loading row does not start a duplicate page fetch.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;
    /**
     * Given to the link formatter so that taps on formatted links come back as messages carrying a
     * Uri, which are then opened by loadLinkWithURL.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);
    
    /**
     * Static nested handler that reaches the activity only through a WeakReference, so queued
     * messages do not keep the activity strongly reachable.
     */
    private static class ClickHandler extends Handler {
    	private final WeakReference<ActivitySurvey> surveyWeakReference;
    	
    	public ClickHandler(ActivitySurvey survey){
    		surveyWeakReference = new WeakReference<ActivitySurvey>(survey);
    	}
    	
        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the tapped link as a Uri.
        	 if (msg != null){
        		 ActivitySurvey surveyActivity = surveyWeakReference.get();
        		 Uri keyURL = (Uri) msg.obj;
        		 // Sends the tapped link to the activity's scheme dispatcher on the thread this
        		 // handler was created on.
        		 surveyActivity.loadLinkWithURL(keyURL);
        	 }
        }
    };
    
    /**
     * Adapter whose positions index answersArray directly. The header is added with addHeaderView,
     * so the ListView shifts positions for it and position 0 here is the first answer. getItem and
     * getItemId return placeholders, so rows find their answer through the position stored in
     * their tag.
     */
    public static class postAdapter extends BaseAdapter {
    	private final WeakReference<ActivitySurvey> parentWeakReference;
    	
    	public  postAdapter(ActivitySurvey survey){
    		parentWeakReference = new WeakReference<ActivitySurvey>(survey);
    	}
    	
        @Override
        public int getCount() {
        	ActivitySurvey survey = parentWeakReference.get();
            // Worked example: with 5 answers and more pages available this returns 6, the sixth
            // row being the loading row; with 5 answers and isFinalContents true it returns 5;
            // with no answers it returns 0, so no page fetch is ever triggered from an empty list.
            return (!survey.isFinalContents && survey.answersArray.size() > 0) ? survey.answersArray.size() + 1 : survey.answersArray.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	final ActivitySurvey survey = parentWeakReference.get();
            // convertView is a recycled row that may have been either a loading row or an answer
            // row; its tag tells the two apart.
            View currentRowView = convertView;
            // Drawing the trailing row is what fetches the next page. It runs when the list
            // binds that position and no fetch is pending, so scrolling to the bottom loads more.
            if (survey.answersArray.size() > 0 && position == survey.answersArray.size()){
            	LayoutInflater inflater = LayoutInflater.from(survey);
                currentRowView = inflater.inflate(R.layout.list_item_loading, null);
                // A null tag marks this as a loading row, so it is never reused as an answer row
                // without inflating a new one.
                currentRowView.setTag(null);
                if (!survey.requestsPerformed.containsKey("fetchAnswersForPostID")){
                    // Switched off so the coming response is appended after the existing answers
                    // and no blocking overlay covers the list during the fetch.
                    survey.isStartFetching = false;
                    survey.fetchAnswersForSurvey();
                }
            }
            else{
	            // Inflates a fresh answer layout when nothing can be recycled or the recycled view
	            // was a loading row (null tag); answer rows always get a position tag further
	            // down.
	            if (currentRowView == null || currentRowView.getTag() == null) {
	                // inflate a new answer row
	            	LayoutInflater inflater = LayoutInflater.from(survey);
	                currentRowView = inflater.inflate(R.layout.list_item_answers, null);
	            }
	
	            final View selectedView = currentRowView;
	            
	            RelativeLayout rowLayout = (RelativeLayout) currentRowView.findViewById(R.id.layout_parent_answers);
	            // Chooses the row background so the group draws as one block. Example with 3
	            // answers: if isFinalContents is true, positions 0 and 1 get the middle background
	            // and position 2 the bottom one; if more pages remain, all three get the middle
	            // background because the loading row follows. A single answer always gets the
	            // bottom background.
	            if (survey.answersArray.size() > 1){
	            	if ((position == survey.answersArray.size() - 1) && survey.isFinalContents)
	            		rowLayout.setBackgroundResource(R.drawable.bg_feed_bottom);
	            	else
	            		rowLayout.setBackgroundResource(R.drawable.bg_feed_middle);
	            }
	            else
	            	rowLayout.setBackgroundResource(R.drawable.bg_feed_bottom);
	            rowLayout.invalidate();
	            
	            final SocialAnswer answer = survey.answersArray.get(position);
	            if (answer != null){
		            TextView bestAnswer = (TextView) currentRowView.findViewById(R.id.textView_best_answer_label);
		            
		            // The best-answer label appears only on the first row and only when that
		            // answer is flagged as chosen; every other row hides it, which also clears it
		            // on recycled views.
		            if (position == 0 && answer.isChosenBestAnswer()){
		            	bestAnswer.setVisibility(View.VISIBLE);
		            	bestAnswer.setText(survey.getString(R.string.survey_style_best_answer, answer.getUserInfo().getDisplayName()));
		            }
		            else
		            	bestAnswer.setVisibility(View.GONE);
		            
		            SmartImageView imageV = (SmartImageView) currentRowView.findViewById(R.id.imageButton_profile);
		            imageV.setImageUrl(answer.getUserInfo().getPhotoURLString());
		            // The tag carries the answer's user info, which loadUserInfo reads back to
		            // find the profile to open.
		            imageV.setTag(answer.getUserInfo());
		            imageV.setOnClickListener(new View.OnClickListener(){    
		                 @Override
		                 public void onClick(View v) {
		                	 survey.loadUserInfo(v);
				         }  
		             });
		            
		            TextView userName = (TextView) currentRowView.findViewById(R.id.textView_username);
		            userName.setText(answer.getUserInfo().getDisplayName());
		            final TextView messageTextView = (TextView) currentRowView.findViewById(R.id.textView_feed_message);
		            // Applies the style-dependent limit on every bind, because recycled rows may
		            // have shown a different answer.
		            messageTextView.setMaxLines(survey.answerMaxLines);
		            // Links are turned into clickable spans only when the answer lists some;
		            // LinkMovementMethod is needed for those spans to receive taps.
		            if (answer.getIncludedLinks() != null && answer.getIncludedLinks().size() > 0){
		            	SpannableString formattedMessage = 
		        				TextManipulationUtil.formatLinksToReadableAndClickable(answer.getContent(), answer.getIncludedLinks(), survey.clickHandler);
		            	messageTextView.setText(formattedMessage);
		            	messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
		            }
		            else
		            	messageTextView.setText(answer.getContent());
		            // Lets a tap on the message text act as a tap on the whole row unless it
		            // landed on a link. ACTION_DOWN only shows the row as pressed and returns
		            // false, so the text view still sees the gesture.
		            messageTextView.setOnTouchListener(new View.OnTouchListener() {
		                @Override
		                public boolean onTouch(View view, MotionEvent event) {
		                    if (event.getAction() == MotionEvent.ACTION_DOWN){
		                        selectedView.setPressed(true);
		                        return false;
		                    }
		                    else if (event.getAction() == MotionEvent.ACTION_UP) {
		                    	boolean isClickingURL = false;
		                    	TextView messageTV = (TextView)view;
		                    	URLSpan[] links = messageTV.getUrls();
		                    	Layout layout = messageTV.getLayout();
		                    	if (links != null && links.length > 0){
		                    		SpannableString messageString = (SpannableString) messageTV.getText();
		                    		isClickingURL = TextManipulationUtil.isTouchingWebURLinTextView(messageString, layout, links, event);
		                    	}
		                    	// Checked even when the text has no URL spans, using the raw
		                    	// answer content and the touch position.
		                    	boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, event, answer.getContent()); 
		                    	// On a tap outside any link, the row's click runs (opening the
		                    	// conversation) and the event is consumed. Otherwise false is
		                    	// returned so LinkMovementMethod can fire the span.
		                    	if (!isClickingURL && !isClickingLink){
			                    	selectedView.performClick();
			                        selectedView.setPressed(true);
			                        return true;
		                    	}
		                    	return false;
		                    }
		                    else
		                        return false;
		                }
		            });
		            SmartImageView mediaImageView = (SmartImageView) currentRowView.findViewById(R.id.imageview_preview_for_feed);
		            // Clears any earlier image and hides the preview first, since a recycled row
		            // may still hold another answer's media.
		            mediaImageView.setImageUrl(null);
		            View mediaImageBg = currentRowView.findViewById(R.id.imageview_preview_for_feed_background);
		            mediaImageView.setVisibility(View.GONE);
		            mediaImageBg.setVisibility(View.GONE);
		            if (answer.hasMediaItem()){
		            	mediaImageView.setImageUrl(answer.getSmallImageURLString());
		            	mediaImageView.setTag(answer);
		            	mediaImageView.setOnClickListener(new View.OnClickListener(){    
		            		@Override
		                    public void onClick(View v) {}  
		                });
		                mediaImageView.setVisibility(View.VISIBLE);
		                mediaImageBg.setVisibility(View.VISIBLE);
		            }
		            TextView timeLabel = (TextView) currentRowView.findViewById(R.id.textView_created_time);
		            // Shows the answer's creation time in the short form produced by the social
		            // time formatter.
		            timeLabel.setText(SocialUtility.shortened_displayTimeFromTime(answer.getCreatedDate()));
	            }
	            
	            // The position tag both marks this as an answer row for recycling and lets
	            // loadConversationPage find the answer later.
	            currentRowView.setTag(position);
	            
	            currentRowView.setOnClickListener(new View.OnClickListener(){    
	                 @Override
	                 public void onClick(View v) {
	                	 survey.loadConversationPage(v);
			         }  
	             });
	           
	            currentRowView.setOnLongClickListener(new View.OnLongClickListener() {    
	            	
					@Override
					public boolean onLongClick(View v) {
						return false;
					}
				});
            }

            return currentRowView;
        }
    }
    
    /**
     * Sets up state and views once; network loading waits until onResume. The header view is built
     * here and refilled on each resume, while the adapter reads the shared fields through its weak
     * reference.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        
        // initialize variables.
		requestsPerformed = new HashMap<String, PerformNetworkRequest>();
        isFollowingPost = false;
        loadMore = false;
        nextHelpfulVotesCount = 0;
        
        Bundle bundle = this.getIntent().getExtras();
        if (null != bundle) {
            // Either a full post or a feed entry is expected; with neither, the later calls that
            // read from them have nothing to use.
            this.post = bundle.getParcelable("selected_survey_post");
            this.surveyFeed = bundle.getParcelable("selected_survey_feed");
            this.postID = bundle.getString("selected_survey_id");
            this.backTitle = bundle.getString("back_button_title");
            this.isSurveyStyle = bundle.getBoolean("survey_style");
            
            // Must run after isSurveyStyle is read, since the line limit depends on it.
            getMaxLines();
        }
        
        String title = getString(R.string.survey_title);
        // The survey-style flag switches the title to the question wording.
        if (isSurveyStyle)
        	title = getString(R.string.question_text);
        TextView dialogTitle = (TextView) findViewById(R.id.textview_survey_page_title);
        dialogTitle.setText(title);
        
        answersArray = new ArrayList<SocialAnswer>();
        // Starts in fresh-load mode with no cursor and isFinalContents true, so the adapter shows
        // no loading row before the first response arrives.
        isStartFetching = true;
        isFinalContents = true;
        lastDate = null;
        isHelpfulItemClicked = false;
        
        // populate answers.
        adapter = new postAdapter(ActivitySurvey.this);
        postListView = (ListView) this.findViewById(R.id.listview_survey_page);
        loadingView = findViewById(R.id.layout_loading);
        
        // Returning true consumes every touch, so the overlay blocks input to the list while it is
        // visible.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        loadingView.setVisibility(View.INVISIBLE);
        loadingTextView = (TextView)findViewById(R.id.textView_loading);
        
        // create views of listView.
        LayoutInflater inflater = LayoutInflater.from(ActivitySurvey.this);
        headerView = inflater.inflate(R.layout.list_item_survey, null);
        headerView.setOnClickListener(new View.OnClickListener(){    
			@Override
			public void onClick(View v) {
				onTapHeader(v);
			}   
        });
        
        // The closed-post banner starts hidden; updateDisplayWithClosedStatus shows it once the
        // post is known to be closed.
        closedView = headerView.findViewById(R.id.include_conversation_closed);
        closedView.setVisibility(View.GONE);
        View imageV = headerView.findViewById(R.id.view_background);
        imageV.setBackgroundResource(R.drawable.bg_round_transparent);
        imageV.setOnClickListener(new View.OnClickListener(){    
            @Override
            public void onClick(View v) {
            	loadPublicProfile(v);
            }  
        });
        // The header is added before setAdapter, which older Android versions require for ListView
        // headers to take effect.
        postListView.addHeaderView(headerView);
        postListView.setHeaderDividersEnabled(false);
        
        postListView.setAdapter(adapter);
    }
    
    /**
     * Reloads on every resume so that returning from add-answer, edit or other screens shows
     * current data. With a post at hand it resets paging to a fresh first page; otherwise it
     * fetches the post, and that callback runs the same three steps.
     */
    @Override
    public void onResume(){
    	super.onResume();
    	applySkin();
    	if (post == null)
        	fetchSurveyForGivenId();
    	else{
	    	isStartFetching = true;
	        isFinalContents = true;
	        lastDate = null;
	        
	        updateSurveyHeader();
            getFollowStatusOfPost();
            fetchAnswersForSurvey();
    	}
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	// Copies the pending requests into a list for the cancel call; the map entries themselves
    	// are left in place here.
    	if (requestsPerformed.size()> 0){
    		ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
    		requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
    	}
    }
    
    @Override
    protected void applySkin(){
    	skinName = ApplicationPeriodTrackerLite.getSkin();
    	setBackgroundById(R.id.layout_survey_titlebar);
    	setBackgroundById(R.id.button_survey_cancel);
    }
    
    @Override
    public void onBackPressed(){
    	super.onBackPressed();
    	overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }
    
    /**
     * Builds the same menu choices as loadPopupMenu, so the invalidateOptionsMenu calls made after
     * follow and mark changes rebuild it with current titles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	if (loadMore)
    		inflater.inflate(R.menu.menu_survey_loadmore, menu);
    	else if (deleteItem)
    		inflater.inflate(R.menu.menu_delete_item_setting, menu);
    	else{
	    	if (isCurrentUser()){
	    		inflater.inflate(R.menu.menu_survey_withmark_settings, menu);
	    		MenuItem markItem = menu.findItem(R.id.item_mark_post);
	    		// A post that is closed or answered offers the unmark option, and a non-closed one
	    		// offers mark; survey style replaces the survey wording with the question wording.
	    		if (isPostClosed() || isPostAnswered()){
	    			markItem.setTitle(R.string.option_unmark_survey);
	    			if (isSurveyStyle)
	    				markItem.setTitle(R.string.option_unmark_question);
	    		}
	    		else{
	    			markItem.setTitle(R.string.option_mark_survey);
	    			if (isSurveyStyle)
	    				markItem.setTitle(R.string.option_mark_question);
	    		}
	    	}
	    	else
	    		inflater.inflate(R.menu.menu_survey_settings, menu);
	    	
	    	// This item exists in both default menus, the owner's and the non-owner's, so its
	    	// title always reflects the current follow state.
	    	MenuItem item = menu.findItem(R.id.item_follow_answer);
	    	if (isFollowingPost)
	    		item.setTitle(R.string.option_unfollow_answers);
	    	else
	    		item.setTitle(R.string.option_follow_answers);
    	}
    	return true;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
    	// Each branch first clears its mode flag, so the next popup falls back to the default menu
    	// unless a caller sets a flag again.
    	if (loadMore){
    		loadMore = false;
    		if (item.getItemId() == R.id.item_report_abuse)
    			reportAbuse();
    		else
    			closeOptionsMenu();
    	}
    	else if (deleteItem){
    		deleteItem = false;
    		if (item.getItemId() == R.id.item_delete_item)
    			deletePost();
    		else
    			closeOptionsMenu();
    	}
    	else{
	    	if (item.getItemId() == R.id.item_follow_answer){
	    		if (isFollowingPost)
	    			requestToUnfollowAnswers();
	    		else
	    			requestToFollowAnswers();
	    	}
	    	else if (isCurrentUser() && item.getItemId() == R.id.item_mark_post){
	    		if (isPostClosed())
	    			markAsUnanswered();
	    		else
	    			markAsAnswered();
	    	}
	    	else
	    		closeOptionsMenu();
    	}
    	return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a result code of 1100 with item_type "survey_type" replaces the post.
    	// onActivityResult runs before onResume, so the resume that follows redraws the header
    	// from the returned post.
    	if (resultCode == 1100){
    		String type = (String) data.getExtras().getSerializable("item_type");
    		if (type.equalsIgnoreCase("survey_type"))
				this.post = data.getExtras().getParcelable("result");
    	}
    }
    
    public void onClickFAQ(View v){
    	Intent intent = new Intent(ActivitySurvey.this, ActivityClosedPostsFAQ.class);
        startActivity(intent);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }
    
    public void backClick(View v){
    	onBackPressed();
    }
    
    /**
     * Clears loadMore so the popup shows the default settings or delete menu instead of the report
     * menu.
     */
    public void rightClick(View v){
    	loadMore = false;
    	loadPopupMenu(v);
    }
    
    public void onClickLink(View v){
    	Intent intent = new Intent(ActivitySurvey.this, ActivityAddLinkToPost.class);
        startActivityForResult(intent, 1100);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }
    
    /**
     * Same gate as the other actions: an active account needs a first name and an age above 0
     * before acting. The owner's helpful button opens the editor and anyone else's posts a helpful
     * vote; an inactive account only gets a notice, and any other status goes to sign-up/login.
     */
    public void helpfulTapped(View v){
    	Log.d("ActivitySurvey", "helpfulTapped");
    	if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE){
    		UserProfile user = UserAccountEngine.userInfo;
    		if ((user.getFirstName() == null) || (user.getFirstName().isEmpty()))
        		showCompleteProfileAlert();
        	else{
        		if (user.getAge() <= 0)
            		showCompleteProfileAgeAlert();
        		else{
        			if (isCurrentUser())
        				editPost();
        			else
        				addHelpfulVote(true);
        		}
        	}
    	}
    	else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getString(R.string.dialog_inactive_account_text));
    		builder.setPositiveButton(R.string.dialog_delete_OK, null);
    		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
    		builder.setCancelable(true);
    		AlertDialog dialog = builder.create();
    		dialog.show();
    	}
    	else{
    		Intent intent = new Intent(ActivitySurvey.this, ActivitySignupLogin.class);
            startActivity(intent);
            overridePendingTransition(R.anim.present_in, R.anim.present_out);
    	}
    }
    
    /**
     * Uses the same gate as helpfulTapped. For the owner this button is the delete button, so it
     * sets deleteItem and opens the delete popup; for others it posts a not-helpful vote.
     */
    public void voteTapped(View v){
    	Log.d("ActivitySurvey", "voteTapped");
    	if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE){
    		UserProfile user = UserAccountEngine.userInfo;
    		if ((user.getFirstName() == null) || (user.getFirstName().isEmpty()))
        		showCompleteProfileAlert();
        	else{
        		if (user.getAge() <= 0)
            		showCompleteProfileAgeAlert();
        		else{
        			if (isCurrentUser()){
            			deleteItem = true;
        				loadPopupMenu(v);
            		}
        			else
        				addHelpfulVote(false);
        		}
        	}
    	}
    	else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getString(R.string.dialog_inactive_account_text));
    		builder.setPositiveButton(R.string.dialog_delete_OK, null);
    		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
    		builder.setCancelable(true);
    		AlertDialog dialog = builder.create();
    		dialog.show();
    	}
    	else{
    		Intent intent = new Intent(ActivitySurvey.this, ActivitySignupLogin.class);
            startActivity(intent);
            overridePendingTransition(R.anim.present_in, R.anim.present_out);
    	}
    }
    
    /**
     * Sets loadMore before building the popup, so the report-abuse menu is shown.
     */
    public void moreTapped(View v){
    	loadMore = true;
    	loadPopupMenu(v);
    }
    
    /**
     * Menu precedence is loadMore, then deleteItem, then the default menu, whose layout depends on
     * whether the viewer owns the post.
     */
    private void loadPopupMenu(View v){
    	PopupMenu popupMenu = new PopupMenu(ActivitySurvey.this, v);
    	popupMenu.setOnMenuItemClickListener(ActivitySurvey.this);
    	if (loadMore)
    		popupMenu.inflate(R.menu.menu_survey_loadmore);
    	else if (deleteItem)
    		popupMenu.inflate(R.menu.menu_delete_item_setting);
    	else{
	    	if (isCurrentUser()){
	    		popupMenu.inflate(R.menu.menu_survey_withmark_settings);
	    		MenuItem markItem = popupMenu.getMenu().findItem(R.id.item_mark_post);
	    		if (isPostClosed() || isPostAnswered()){
	    			markItem.setTitle(R.string.option_unmark_survey);
	    			if (isSurveyStyle)
	    				markItem.setTitle(R.string.option_unmark_question);
	    		}
	    		else{
	    			markItem.setTitle(R.string.option_mark_survey);
	    			if (isSurveyStyle)
	    				markItem.setTitle(R.string.option_mark_question);
	    		}
	    	}
	    	else
	    		popupMenu.inflate(R.menu.menu_survey_settings);
	    	
	    	MenuItem item = popupMenu.getMenu().findItem(R.id.item_follow_answer);
	    	if (isFollowingPost)
	    		item.setTitle(R.string.option_unfollow_answers);
	    	else
	    		item.setTitle(R.string.option_follow_answers);
    	}
    	popupMenu.show();
    }
    
    /**
     * The profile id is taken first from the loaded post's owner, then from postID, then from the
     * feed entry's owner.
     */
    private void loadPublicProfile(View v){
    	Intent intent = new Intent();
    	String uniqueID;
		if (post != null)
			uniqueID = post.getUserInfo().getUniqueID();
    	else
    		uniqueID = (postID != null) ? postID : surveyFeed.getUserInfo().getUniqueID();
    	intent.putExtra("selected_user", uniqueID);
    	intent.setClass(ActivitySurvey.this, ActivityPublicProfile.class);
    	startActivity(intent);
    	overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }
    
    /**
     * Uses the same account and profile gate as voting; when it passes, the add-post screen
     * receives the current post.
     */
    public void addAnswerClick(View v){
    	Log.d("ActivitySurvey", "addAnswerClick");
    	if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE){
    		UserProfile user = UserAccountEngine.userInfo;
    		if ((user.getFirstName() == null) || (user.getFirstName().isEmpty()))
        		showCompleteProfileAlert();
        	else{
        		if (user.getAge() <= 0)
            		showCompleteProfileAgeAlert();
        		else{
			    	Intent intent = new Intent(ActivitySurvey.this, ActivityAddNewPost.class);
			    	intent.putExtra("selected_post", post);
			        startActivity(intent);
			        overridePendingTransition(R.anim.push_in, R.anim.push_out);
        		}
        	}
    	}
    	else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getString(R.string.dialog_inactive_account_text));
    		builder.setPositiveButton(R.string.dialog_delete_OK, null);
    		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
    		builder.setCancelable(true);
    		AlertDialog dialog = builder.create();
    		dialog.show();
    	}
    	else{
    		Intent intent = new Intent(ActivitySurvey.this, ActivitySignupLogin.class);
            startActivity(intent);
            overridePendingTransition(R.anim.present_in, R.anim.present_out);
    	}
    }
    
    // update UI with closed status.
    private void updateDisplayWithClosedStatus(){
    	// Shows the answered text for answered posts and the closed-by text for other closed
    	// posts. INVISIBLE hides the add-answer button while keeping its layout space.
    	Button addButton = (Button) headerView.findViewById(R.id.button_add_answer);
    	if (isPostClosed()){
    		String closedMessage = getString(R.string.closed_by_text);
    		if (isPostAnswered())
    			closedMessage = getString(R.string.mark_survey_text);
    		TextView textviewClosed = (TextView) closedView.findViewById(R.id.textview_closed);
        	textviewClosed.setText(String.format("%s", closedMessage));
        	closedView.setVisibility(View.VISIBLE);
        	addButton.setVisibility(View.INVISIBLE);
    	}
    	else{
    		closedView.setVisibility(View.GONE);
    		addButton.setVisibility(View.VISIBLE);
    	}
    }
    
    // check whether the post is closed or not.
    private boolean isPostClosed(){
    	// Reports false while the post has not been loaded.
    	boolean isClosed = false;
    	if (post != null)
    		isClosed = post.isClosed();
    	return isClosed;
    }
    
 // check whether the post is answered or not.
    private boolean isPostAnswered(){
    	// Reports false while the post has not been loaded.
    	boolean isAnswered = false;
    	if (post != null)
    		isAnswered = post.isAnswered();
    	return isAnswered;
    }
    
    // show alert to complete profile name.
    private void showCompleteProfileAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = getString(R.string.complete_profile_text);
		builder.setMessage(text);
		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
    	builder.setPositiveButton(R.string.dialog_delete_OK,
    	           new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	Intent intent = new Intent(ActivitySurvey.this, ActivityUpdateProfileName.class);
                startActivity(intent);
    	        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    	    }
    	});
    	AlertDialog dialog = builder.create();
		dialog.show();
	}
    
 // show alert to complete profile age.
    private void showCompleteProfileAgeAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = getString(R.string.complete_profile_age_text);
		builder.setMessage(text);
		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
    	builder.setPositiveButton(R.string.dialog_delete_OK,
    	           new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	Intent intent = new Intent(ActivitySurvey.this, ActivityAgeOptions.class);
                startActivity(intent);
    	        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    	    }
    	});
    	AlertDialog dialog = builder.create();
		dialog.show();
	}
    
    // check whether the post owner is the logged-in user.
    private boolean isCurrentUser(){
    	// The owner id comes from the loaded post, or from the feed entry before it loads; a null
    	// id counts as not the current user.
    	String sID;
    	if (post != null)
    		sID = post.getUserInfo().getUniqueID();
    	else
    		sID = surveyFeed.getUserInfo().getUniqueID();
    	return (sID != null && UserAccountEngine.isCurrentUser(sID));
    }
    
    // refresh listview.
    private void refreshAnswersListView(){
    	DisplayLogger.instance().debugLog(true,"ActivitySurvey", "refreshAnswersListView");
        loadingView.setVisibility(View.INVISIBLE);
        // The header uses the top background when answer rows follow it and a fully rounded one
        // when it stands alone.
        RelativeLayout headerLayout = (RelativeLayout) headerView.findViewById(R.id.layout_item_survey);
        if (this.answersArray.size() > 0)
        	headerLayout.setBackgroundResource(R.drawable.bg_feed_top);
        else
        	headerLayout.setBackgroundResource(R.drawable.bg_round_social);
        headerLayout.invalidate();
        // Rebuilds the rows, which also adds or removes the trailing loading row according to
        // isFinalContents.
        adapter.notifyDataSetChanged();
    }
    
    private void onTapHeader(View v){
    	// Each header tap flips the vote bar between shown and gone.
    	LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.layout_helpful_vote_more);
    	if (isHelpfulItemClicked){
    		isHelpfulItemClicked = false;
    		layout.setVisibility(View.GONE);
    	}
    	else{
    		isHelpfulItemClicked = true;
    		layout.setVisibility(View.VISIBLE);
    	}
    }

    // fill the header view.
    private void updateSurveyHeader(){
    	Log.d("ActivitySurvey", "updateSurveyHeader");
    	String urlString;
    	String name;
    	String message;
    	Date createdTime;
    	String uniqueID;
    	Map<String, String> includedLinks;
    	boolean hasMediaItem;
    	String mediaURL;
    	// The loaded post is preferred; the feed entry fills the header until then, with its name
    	// built as first name, a space, then last name.
    	if (post != null){
    		urlString = post.getUserInfo().getPhotoURLString();
    		name = post.getUserInfo().getDisplayName();
    		message = post.getTitle();
    		createdTime = post.getCreatedDate();
    		uniqueID = post.getUniqueID();
    		includedLinks = post.getIncludedLinks();
    		hasMediaItem = post.hasMediaItem();
    		mediaURL = post.getMediumImageURLString();
    	}
    	else{
    		urlString = surveyFeed.getUserInfo().getPhotoURLString();
    		name = surveyFeed.getUserInfo().getFirstName() + " " + surveyFeed.getUserInfo().getLastName();
    		message = surveyFeed.getTitle();
    		createdTime = surveyFeed.getCreatedDate();
    		uniqueID = surveyFeed.getTargetId();
    		includedLinks = surveyFeed.getLinks();
    		hasMediaItem = surveyFeed.hasMediaItem();
    		mediaURL = surveyFeed.getMediumImageURLString();
    	}
    	// Copied into a final local so the touch listener below can check link hits against the
    	// raw title text.
    	final String surveyContent = message;
    	SmartImageView imageV = (SmartImageView) headerView.findViewById(R.id.imageButton_profile);
        imageV.setImageUrl(urlString);
        imageV.setTag(uniqueID);
        imageV.setOnClickListener(new View.OnClickListener(){    
            @Override
            public void onClick(View v) {
           
            }  
        });
        TextView userName = (TextView) headerView.findViewById(R.id.textView_username);
        userName.setText(name);
        final TextView messageTextView = (TextView) headerView.findViewById(R.id.textView_feed_message);
        if (includedLinks != null && includedLinks.size() > 0){
        	SpannableString formattedMessage = 
    				TextManipulationUtil.formatLinksToReadableAndClickable(message, includedLinks, clickHandler);
        	messageTextView.setText(formattedMessage);
        	messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        	messageTextView.setText(message);
        // Same tap routing as the answer rows: a tap off any link acts as a header click, which
        // toggles the vote bar.
        messageTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    headerView.setPressed(true);
                    return false;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                	boolean isClickingURL = false;
                	TextView messageTV = (TextView)view;
                	URLSpan[] links = messageTV.getUrls();
                	Layout layout = messageTV.getLayout();
                	if (links != null && links.length > 0){
                		SpannableString messageString = (SpannableString) messageTV.getText();
                		isClickingURL = TextManipulationUtil.isTouchingWebURLinTextView(messageString, layout, links, event);
                	}
                	boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, event, surveyContent);
                	if (!isClickingURL && !isClickingLink){
                		headerView.performClick();
                    	headerView.setPressed(true);
                    	return true;
                	}
                	return false;
                }
                else
                    return false;
            }
        });
        SmartImageView mediaImageView = (SmartImageView) headerView.findViewById(R.id.imageview_preview_for_feed);
        // Resets the preview before deciding visibility, because the header view is reused on
        // every resume.
        mediaImageView.setImageUrl(null);
        View mediaImageBg = headerView.findViewById(R.id.imageview_preview_for_feed_background);
        mediaImageView.setVisibility(View.GONE);
        mediaImageBg.setVisibility(View.GONE);
        if (hasMediaItem){
        	mediaImageView.setImageUrl(mediaURL);
        	mediaImageView.setOnClickListener(new View.OnClickListener(){    
        		@Override
                public void onClick(View v) {}  
            });
            mediaImageView.setVisibility(View.VISIBLE);
            mediaImageBg.setVisibility(View.VISIBLE);
        }
        TextView timeLabel = (TextView) headerView.findViewById(R.id.textView_created_time);
        timeLabel.setText(SocialUtility.shortened_displayTimeFromTime(createdTime));
        
        Button helpful = (Button) headerView.findViewById(R.id.button_helpful);
        Button notHelpful = (Button) headerView.findViewById(R.id.button_vote);
        Button more = (Button) headerView.findViewById(R.id.button_more);
        // For the owner the two vote buttons become edit and delete and the more button is hidden;
        // helpfulTapped and voteTapped make the same owner check to pick their action.
        if (isCurrentUser()){
        	helpful.setText(getString(R.string.button_edit));
        	notHelpful.setText(getString(R.string.button_delete));
        	more.setVisibility(View.INVISIBLE);
        }
        else{
        	helpful.setText(getString(R.string.button_helpful_text));
        	notHelpful.setText(getString(R.string.vote_down_text));
        	more.setVisibility(View.VISIBLE);
        }
    	updateDisplayWithClosedStatus();
    }
    
    // mark post as unanswered.
    private void markAsUnanswered(){
		// Without a connection only a notice is shown. Otherwise the overlay is shown and the
		// request is stored under the same key its callback removes.
		if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			loadingView.setVisibility(View.VISIBLE);
	    	loadingTextView.setText(getString(R.string.progress_bar_please_wait));

            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback(){
                @Override
                public void requestComplete(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                    loadingView.setVisibility(View.INVISIBLE);
                    if (reqType.equalsIgnoreCase("markPostAsUnanswered")){
                    	if (obj != null){
	                    	// Boolean.valueOf gives true only for the text "true" in any case; for
	                    	// example "1" gives false and leaves the post's state unchanged.
	                    	boolean isUnanswered = Boolean.valueOf(obj.toString());
	                    	if (isUnanswered){
	                    		post.setIsClosed(false);
	                    		post.setIsAnswered(false);
	                    		updateDisplayWithClosedStatus();
	                    		invalidateOptionsMenu();
	                    	}
                    	}
                    }
                }
                @Override
                public void requestFailed(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                	loadingView.setVisibility(View.INVISIBLE);
                	if (reqType.equalsIgnoreCase("markPostAsUnanswered")){
	                	loadingView.setVisibility(View.INVISIBLE);
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
						String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();
                	}
                }
            };

    		String uniqueID = null;
			// Id precedence is postID, then the loaded post's id, then the feed entry's source id.
			if (null != postID) {
                Log.d("ActivityConversation", "markAsUnanswered");
                uniqueID = postID;
			}
    		else if (post != null)
				uniqueID = post.getUniqueID();
    		else if (surveyFeed != null)
    			uniqueID = surveyFeed.getSourceId();
            PerformNetworkRequest request = SocialWebServiceManager.markPostAsUnanswered(uniqueID, callback);
            requestsPerformed.put("markPostAsUnanswered", request);
		} 
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
    
    // mark post as answered.
    private void markAsAnswered(){
		if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			loadingView.setVisibility(View.VISIBLE);
	    	loadingTextView.setText(getString(R.string.progress_bar_please_wait));

            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback(){
                @Override
                public void requestComplete(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                    loadingView.setVisibility(View.INVISIBLE);
                    if (reqType.equalsIgnoreCase("markPostAsAnswered")){
                    	if (obj != null){
	                    	// On a true response the post is marked both closed and answered, then
	                    	// the banner and the menu titles are refreshed.
	                    	boolean isAnswered = Boolean.valueOf(obj.toString());
	                    	if (isAnswered){
	                    		post.setIsClosed(isAnswered);
	                    		post.setIsAnswered(isAnswered);
	                    		updateDisplayWithClosedStatus();
	                    		invalidateOptionsMenu();
	                    	}
                    	}
                    }
                }
                @Override
                public void requestFailed(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                	loadingView.setVisibility(View.INVISIBLE);
                	if (reqType.equalsIgnoreCase("markPostAsAnswered")){
	                	loadingView.setVisibility(View.INVISIBLE);
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
						String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();
                	}
                }
            };

    		String uniqueID = null;
			// Uses the same id precedence as markAsUnanswered.
			if (null != postID) {
                Log.d("ActivityConversation", "markAsAnswered");
                uniqueID = postID;
			}
    		else if (post != null)
				uniqueID = post.getUniqueID();
    		else if (surveyFeed != null)
    			uniqueID = surveyFeed.getSourceId();
            PerformNetworkRequest request = SocialWebServiceManager.markPostAsAnswered(uniqueID, callback);
            requestsPerformed.put("markPostAsAnswered", request);
		} 
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
    
    // report abuse for the post.
    private void reportAbuse(){
    	Log.d("ActivitySurvey", "reportAbuse");
    	Intent intent = new Intent(ActivitySurvey.this, ActivityReportAbuse.class);
    	intent.putExtra("selected_post", post);
    	startActivity(intent);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }
    
    // delete post.
    private void deletePost(){
    	Log.d("ActivitySurvey", "deletePost");
		// On success the screen closes through onBackPressed. An encoding failure only hides the
		// overlay, with no message.
		if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			loadingView.setVisibility(View.VISIBLE);
	    	loadingTextView.setText(getString(R.string.progress_bar_please_wait));
	    	try {
	            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback(){
	                @Override
	                public void requestComplete(Object obj, String reqType) {
	                	requestsPerformed.remove(reqType);
	                	if (reqType.equalsIgnoreCase("deletePostsWithID")){
	                		loadingView.setVisibility(View.INVISIBLE);
	                		onBackPressed();
	                	}
	                }
	                @Override
	                public void requestFailed(Object obj, String reqType) {
	                	requestsPerformed.remove(reqType);
	                	if (reqType.equalsIgnoreCase("deletePostsWithID")){
	                		loadingView.setVisibility(View.INVISIBLE);
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);
							AlertDialog dialog = builder.create();
							dialog.show();
	                	}
	                }
	            };
	            // The post's content type is converted to its integer code before it is sent with
	            // the delete request.
	            PerformNetworkRequest request = SocialWebServiceManager.deletePostsWithID(post.getUniqueID(), post.getGroupID(), SocialPost.getIntOfContentType(post.getType()), post.getTitle(), callback);
	            requestsPerformed.put("deletePostsWithID", request);
            } catch (UnsupportedEncodingException e) {
            	loadingView.setVisibility(View.INVISIBLE);
			} 
		} 
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
    
    // Edit post.
    private void editPost(){
    	// Opens the editor for the title with request code 1000; onActivityResult applies the
    	// returned post when the result code is 1100 and the type is "survey_type".
    	Intent intent = new Intent(ActivitySurvey.this, ActivityEditor.class);
    	intent.putExtra("content", post.getTitle());
    	intent.putExtra("item_id", post.getUniqueID());
    	intent.putExtra("parent_id", post.getGroupID());
    	intent.putExtra("item_type", "survey_type");
    	ActivitySurvey.this.startActivityForResult(intent, 1000);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }
    
    // post helpful vote.
    private void addHelpfulVote(final boolean isHelpful){
    	Log.d("ActivitySurvey", "addHelpfulVote");
		if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			loadingView.setVisibility(View.VISIBLE);
	    	loadingTextView.setText(getString(R.string.progress_bar_please_wait));
	    	// The vote target is the loaded post's id, or the feed entry's source id before the
	    	// post loads.
	    	String s = (post != null) ? post.getUniqueID() : surveyFeed.getSourceId();
            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback(){
                @Override
                public void requestComplete(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("addVoteForPostWithID")){
                    	loadingView.setVisibility(View.INVISIBLE);
                    	
                    	// The response map supplies both counters under "votes_count" and
                    	// "helpful_votes_count"; only the post object is updated, and the header
                    	// is not redrawn here.
                    	Map<String, Integer> voteValues = (Map<String, Integer>)obj;
                    	post.setTotalVotesCount(voteValues.get("votes_count"));
                    	post.setHelpfulVotesCount(voteValues.get("helpful_votes_count"));
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
						String text = getString(R.string.vote_posted_succesfully);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();
                    }
                }
                @Override
                public void requestFailed(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                	if (reqType.equalsIgnoreCase("addVoteForPostWithID")){
                		loadingView.setVisibility(View.INVISIBLE);
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
						String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();
                	}
                }
            };
            PerformNetworkRequest request = SocialWebServiceManager.addVoteForPostWithID(s, isHelpful, callback);
            requestsPerformed.put("addVoteForPostWithID", request);
		} 
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
    
    // Request to follow answers.
    private void requestToFollowAnswers(){
    	Log.d("ActivitySurvey", "requestToFollowAnswers");
    	if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			loadingView.setVisibility(View.VISIBLE);
	    	loadingTextView.setText(getString(R.string.following_small_text));
            try {
	            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback(){
	                @Override
	                public void requestComplete(Object obj, String reqType) {
	                	requestsPerformed.remove(reqType);
	                	if (reqType.equalsIgnoreCase("followPostWithID")){
	                		loadingView.setVisibility(View.INVISIBLE);
	                		
	                		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
							String text = getString(R.string.answers_follow_successful_text);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);
							AlertDialog dialog = builder.create();
							dialog.show();
							// Flips the follow flag only after the server confirms, then
							// invalidates the menu so the item title changes to unfollow.
							isFollowingPost = true;
							invalidateOptionsMenu();
	                	}
	                }
	                @Override
	                public void requestFailed(Object obj, String reqType) {
	                	requestsPerformed.remove(reqType);
	                	if (reqType.equalsIgnoreCase("followPostWithID")){
	                		loadingView.setVisibility(View.INVISIBLE);
	                		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);
							AlertDialog dialog = builder.create();
							dialog.show();
	                	}
	                }
	            };
	            PerformNetworkRequest request = SocialWebServiceManager.followPostWithID(post.getUniqueID(), callback);
	            requestsPerformed.put("followPostWithID", request);
            } catch (UnsupportedEncodingException e) {
            		loadingView.setVisibility(View.INVISIBLE);
            		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
					String text = getString(R.string.activity_backup_custom_dialog_there_was);
					builder.setMessage(text);
					builder.setPositiveButton(R.string.dialog_delete_OK, null);
					AlertDialog dialog = builder.create();
					dialog.show();
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
    
    // Request to unfollow answers.
    private void requestToUnfollowAnswers(){
    	Log.d("ActivitySurvey", "requestToUnfollowAnswers");
    	if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			loadingView.setVisibility(View.VISIBLE);
	    	loadingTextView.setText(getString(R.string.progress_bar_please_wait));
            try {
	            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback(){
	                @Override
	                public void requestComplete(Object obj, String reqType) {
	                	requestsPerformed.remove(reqType);
	                	if (reqType.equalsIgnoreCase("unfollowPostWithID")){
	                		loadingView.setVisibility(View.INVISIBLE);
	                		
	                		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
							String text = getString(R.string.answers_unfollow_successful_text);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);
							AlertDialog dialog = builder.create();
							dialog.show();
							// Mirrors the follow flow: the flag is cleared on success and the menu
							// title returns to follow.
							isFollowingPost = false;
							invalidateOptionsMenu();
	                	}
	                }
	                @Override
	                public void requestFailed(Object obj, String reqType) {
	                	requestsPerformed.remove(reqType);
	                	if (reqType.equalsIgnoreCase("unfollowPostWithID")){
	                		loadingView.setVisibility(View.INVISIBLE);
	                		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);
							AlertDialog dialog = builder.create();
							dialog.show();
	                	}
	                }
	            };
	            PerformNetworkRequest request = SocialWebServiceManager.unfollowPostWithID(post.getUniqueID(), callback);
	            requestsPerformed.put("unfollowPostWithID", request);
            } catch (UnsupportedEncodingException e) {
            		loadingView.setVisibility(View.INVISIBLE);
            		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
					String text = getString(R.string.activity_backup_custom_dialog_there_was);
					builder.setMessage(text);
					builder.setPositiveButton(R.string.dialog_delete_OK, null);
					AlertDialog dialog = builder.create();
					dialog.show();
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
    
    // Fetch follow status of the post.
    private void getFollowStatusOfPost(){
    	Log.d("ActivitySurvey", "getFollowStatusOfPost");
    	if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			loadingView.setVisibility(View.VISIBLE);
	    	loadingTextView.setText(getString(R.string.progress_bar_please_wait));
            
            SocialWebServiceManagerCallback getFollowStatusCallback = new SocialWebServiceManagerCallback(){
                @Override
                public void requestComplete(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                	if (reqType.equalsIgnoreCase("getFollowStatusForPostWithID")){
                		loadingView.setVisibility(View.INVISIBLE);
                		// The response is cast to Boolean. The right title-bar button is then
                		// enabled only for an active account.
                		Boolean res = (Boolean) obj;
						isFollowingPost = res;
						invalidateOptionsMenu();
						Button rightButton = (Button) findViewById(R.id.button_right_item);
						if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE){
							rightButton.setEnabled(true);
						}
						else
							rightButton.setEnabled(false);
                	}
                }
                @Override
                public void requestFailed(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                	if (reqType.equalsIgnoreCase("getFollowStatusForPostWithID")){
                		loadingView.setVisibility(View.INVISIBLE);
                		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
						String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();
                	}
                }
            };
            PerformNetworkRequest request = SocialWebServiceManager.getFollowStatusForPostWithID(post.getUniqueID(), getFollowStatusCallback);
            requestsPerformed.put("getFollowStatusForPostWithID", request);
		} 
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
    
    // Fetch answers for the post.
    private void fetchAnswersForSurvey(){
    	// Loads one page of answers. Example: on resume isStartFetching is true and lastDate is
    	// null; the response clears and refills the list, and if "shouldLoadMore" is true
    	// isFinalContents becomes false, so the adapter adds a loading row. Binding that row sets
    	// isStartFetching false and calls here again with the returned lastDate and
    	// nextHelpfulVotesCount, and the next page is appended.
    	Log.d("ActivitySurvey", "fetchAnswersForSurvey");
    	if (ApplicationPeriodTrackerLite.hasInternetConnection()){
    		if (isStartFetching){
    			loadingView.setVisibility(View.VISIBLE);
    	    	loadingTextView.setText(getString(R.string.loading_text));
    		}
    		SocialWebServiceManagerCallback callback = 
    				new SocialWebServiceManagerCallback(){
                @Override
                public void requestComplete(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                	if (reqType.equalsIgnoreCase("fetchAnswersForPostID")){
                		loadingView.setVisibility(View.INVISIBLE);
                		if (obj != null){
		                    Map<Object,Object> data = (Map<Object, Object>) obj;
		                    boolean shouldLoadMore = Boolean.parseBoolean(data.get("shouldLoadMore").toString());
		                    if (shouldLoadMore)
		                    	isFinalContents = false;
		                    else
		                    	isFinalContents = true;
		                    nextHelpfulVotesCount = Integer.parseInt(data.get("nextHelpfulVotesCount").toString());
		                    // Clearing happens only when the response arrives, so old rows stay
		                    // visible during a fresh reload.
		                    if (isStartFetching && (answersArray.size() > 0))
		                    	answersArray.clear();
		                    lastDate = data.get("lastDate").toString();
		                    ArrayList<SocialAnswer> answersTemp = (ArrayList<SocialAnswer>) data.get("answersArray");
		                    answersArray.addAll(answersTemp);
		                    refreshAnswersListView();
                		}
                	}
                }
                @Override
                public void requestFailed(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                	if (reqType.equalsIgnoreCase("fetchAnswersForPostID")){
                		loadingView.setVisibility(View.INVISIBLE);
    					// On failure the list is marked final, which removes the loading row;
    					// otherwise binding it would request the same page again.
    					isFinalContents = true;
    					adapter.notifyDataSetChanged();
    					AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
    					String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
    					builder.setMessage(text);
    					builder.setPositiveButton(R.string.dialog_delete_OK, null);
    					AlertDialog dialog = builder.create();
    					dialog.show();
                	}
                }
            };
            // Uses the cursor and vote count left by the previous response, or null and the
            // current count for the first page.
            PerformNetworkRequest request = SocialWebServiceManager.fetchAnswersForPostID(post.getUniqueID(), lastDate, nextHelpfulVotesCount, callback);	
            requestsPerformed.put("fetchAnswersForPostID", request);
		} 
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
    
    // Fetch the survey post for the given id.
    private void fetchSurveyForGivenId(){
    	Log.d("ActivitySurvey", "fetchSurveyForGivenId");
    	if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			loadingView.setVisibility(View.VISIBLE);
	    	loadingTextView.setText(getString(R.string.loading_text));
	    	// The post is looked up by the feed entry's source id when there is one, otherwise by
	    	// postID.
	    	String s = (surveyFeed != null) ? surveyFeed.getSourceId() : postID;
            SocialWebServiceManagerCallback fetchPostIDCallback = new SocialWebServiceManagerCallback(){
                @Override
                public void requestComplete(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                	if (reqType.equalsIgnoreCase("getPostWithID")){
                		loadingView.setVisibility(View.INVISIBLE);
                		if (obj != null){
                			// Once the post is stored, the header, follow status and first answer
                			// page follow in the same order onResume uses when a post is already
                			// present.
                			post = (SocialPost) obj;
                			updateSurveyHeader();
                			getFollowStatusOfPost();
                			fetchAnswersForSurvey();
                		}
                	}
                }
                @Override
                public void requestFailed(Object obj, String reqType) {
                	requestsPerformed.remove(reqType);
                	if (reqType.equalsIgnoreCase("getPostWithID")){
                		loadingView.setVisibility(View.INVISIBLE);
                		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySurvey.this);
						String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();
                	}
                }
            };
            PerformNetworkRequest request = SocialWebServiceManager.getPostWithID(s, fetchPostIDCallback);
            requestsPerformed.put("getPostWithID", request);
		} 
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
    
    // load Conversation viewController.
    private void loadConversationPage(View v){
    	// The row's tag holds its position in answersArray, set when the row was bound.
    	int position = Integer.valueOf(v.getTag().toString());
		SocialAnswer answer = answersArray.get(position);
		
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable("selected_answer", answer);
        // The post owner's id is passed along with the answer, and the back title only when one
        // was given.
        extras.putString("post_owner_id", post.getUserInfo().getUniqueID());
        if (backTitle != null)
            extras.putString("back_button_title", backTitle);
        intent.putExtras(extras);
        intent.setClass(this, ActivityConversation.class);
        this.startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }
  
    // load User Info page viewController.
    private void loadUserInfo(View v){
    	// The tag is the answer author's user info, set on the avatar when the row was bound.
    	UserProfile user = (UserProfile)v.getTag();

    	Intent intent = new Intent();
    	intent.putExtra("selected_user", user.getUniqueID());
    	intent.setClass(ActivitySurvey.this, ActivityPublicProfile.class);
    	this.startActivity(intent);
    	overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }
    
    // load viewController for URL
    private void loadLinkWithURL(Uri url){
    	// Dispatches on the scheme produced by the link formatter. Only "http" and "https" open an
    	// external viewer; survey, survey-style question and tip links open their own screens.
    	String scheme = url.getScheme();
        // For a link such as "Tip_Link:42" the scheme is "Tip_Link" and the id passed on is "42".
        String urlID = url.getSchemeSpecificPart();
        // The scheme match is exact apart from case.
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")){
        	// Web links are handed whole to whatever app handles ACTION_VIEW for them.
        	Intent intent = new Intent(Intent.ACTION_VIEW, url);
        	startActivity(intent);
        }
        else if (scheme.equalsIgnoreCase("Survey_Link")){
        	Intent intent = new Intent();
        	intent.putExtra("selected_survey_id", urlID);
        	// Opens another instance of this same screen, which fetches that post by id because no
        	// full post is passed.
        	intent.setClass(ActivitySurvey.this, ActivitySurvey.class);
        	startActivity(intent);
        	overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
        else if (scheme.equalsIgnoreCase("SQuestion_Link")){
        	Intent intent = new Intent();
        	intent.putExtra("selected_survey_id", urlID);
        	intent.putExtra("survey_style", true);
        	intent.setClass(ActivitySurvey.this, ActivitySurvey.class);
        	startActivity(intent);
        	overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
        else if (scheme.equalsIgnoreCase("Tip_Link")){
        	Intent intent = new Intent();
        	intent.putExtra("selected_tip_id", urlID);
        	intent.setClass(ActivitySurvey.this, ActivityTip.class);
        	startActivity(intent);
        	overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
        else{
	    	// Every remaining scheme opens the conversation screen; an unrecognized scheme adds no
	    	// id extra at all.
	    	Intent intent = new Intent(this, ActivityConversation.class);
	    	if (scheme.equalsIgnoreCase("Question_Link")) 
	            intent.putExtra("selected_post_ID", urlID);
	        else if (scheme.equalsIgnoreCase("Answer_Link"))
	            intent.putExtra("selected_answer_ID", urlID);
	        else if (scheme.equalsIgnoreCase("SQAnswer_Link"))
	            intent.putExtra("selected_answer_ID", urlID);
	        else if (scheme.equalsIgnoreCase("Comment_Link"))
	            intent.putExtra("selected_comment_ID", urlID);
	        else if (scheme.equalsIgnoreCase("Conversation_Link"))
	            intent.putExtra("selected_conversation_ID", urlID);
	        startActivity(intent);
	        overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
    }
    
    // get MaxLines for answers.
    private void getMaxLines(){
    	// Survey-style posts show up to 4 lines per answer and others 2.
    	if (isSurveyStyle)
    		answerMaxLines = 4;
    	else
    		answerMaxLines = 2;
    }
}
