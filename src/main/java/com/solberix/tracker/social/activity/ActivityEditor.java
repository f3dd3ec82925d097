/*
 * Lets the user edit the text of a social post, answer or comment and send the change to the web
 * service. The item's ids, type and starting text come from intent extras or, after recreation,
 * from the saved state. rightClick picks one of six edit requests by item type and records the
 * pending request under its request-type key; the callback methods remove that key when the
 * service answers. On success the result is attached to the launching intent with code 1100 and
 * the screen closes unless it has been paused, and pausing cancels every pending request.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityEditor extends SuperActivity implements SocialWebServiceManagerCallback {

	/******************************PRIVATE*******************************************/
	private EditText editText;
	/**
	 * Starting text from the extras or the saved state; submissions read the edit box directly and
	 * do not copy the edits back into this field.
	 */
	private String content;
	private String itemID;
	private String parentID;
	/**
	 * Decides both which edit request is sent and how the result is packed. It is matched
	 * case-insensitively against conversation_post, conversation_answer, conversation_comment,
	 * answer_type and comment_type, and any other value is edited as a post.
	 */
	private String itemType;
	
	/**
	 * True from onPause until the next onResume; callbacks arriving in that window still set the
	 * result, but they neither touch the overlay, show a dialog nor close the screen.
	 */
	private boolean hasExited;
	/**
	 * Pending requests keyed by the same strings the callbacks receive as reqType, so a completion
	 * can remove its own entry; a second request of the same type replaces the earlier entry.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;
	
	private View loadingView;
	private TextView loadingTextView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        
        
        // A saved bundle wins over the intent, so a recreated screen keeps its ids, type, starting
        // text and exit flag.
        if (savedInstanceState != null) {
        	
        	Log.d("ActivityEditor", "getting saved instance");
        	
        	hasExited = savedInstanceState.getBoolean("hasExited");
        	content = savedInstanceState.getString("content");
        	itemID = savedInstanceState.getString("itemID");
    		parentID = savedInstanceState.getString("parentID");
    		itemType = savedInstanceState.getString("itemType");
    		
        } else {
        	hasExited = false;
        	Bundle b = getIntent().getExtras();
        	if (b != null) {
        		content = b.getString("content");
        		itemID = b.getString("item_id");
        		parentID = b.getString("parent_id");
        		itemType = b.getString("item_type");
        	}        	
        }
    	
        // Starts empty on every creation, including recreation after saved state.
        requestsPerformed = new HashMap<String, PerformNetworkRequest>();
        
        
        editText = (EditText)findViewById(R.id.editText_editor);
        editText.setText(content);
		
        loadingView = this.findViewById(R.id.layout_loading);
        // swallow touches while the loading overlay is shown
        loadingView.setOnTouchListener(new View.OnTouchListener() {
    		
    		public boolean onTouch(View v, MotionEvent event) {
    		
    			return true;
    		}
    	});
        
        // Hidden until rightClick sends a request.
        loadingView.setVisibility(View.INVISIBLE);
        
    	loadingTextView = (TextView) this.findViewById(R.id.textView_loading);
        
 	}
	

	@Override
    public void onSaveInstanceState (Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("content", content);
        savedInstanceState.putString("itemID", itemID);
        savedInstanceState.putString("parentID", parentID);
        savedInstanceState.putString("itemType", itemType);
        
        savedInstanceState.putBoolean("hasExited", hasExited);
        
    }
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Reset on each resume so that results arriving while the screen is visible can close it.
		hasExited = false;
		applySkin();
		
	}
	

	@Override
	public void onPause() 
	{
		super.onPause();
				
		hasExited = true;
		
		// The pending requests are copied into a list for cancelNetworkRequest; the map itself is
		// not cleared here.
		if (requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();			
			requests.addAll(requestsPerformed.values());			
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}
	
	@Override
    public void onStop() 
    {
       super.onStop(); 
       
    }

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_editor_titlebar);
		setBackgroundById(R.id.button_editor_cancel);
		setBackgroundById(R.id.button_editor_save);
		
	}
	
	@Override
	public void onBackPressed() 
	{		
		// Requested before the base handler finishes the activity; an enter id of 0 means the
		// screen underneath appears without animation.
		overridePendingTransition(0, R.anim.dismiss_out);
		
		super.onBackPressed();		
			
	}
	
	public void requestComplete(Object obj, String reqType)
	{		
		Log.d("ActivityEditor", "requestComplete");
		// Removed before the type checks, so any completed request leaves the pending map.
		requestsPerformed.remove(reqType);
		
		if (reqType.equalsIgnoreCase("editConversationForAnswerWithID") || 
				reqType.equalsIgnoreCase("editConversationForCommentWithID") || 
				reqType.equalsIgnoreCase("editConversationForPostWithID") || 
				reqType.equalsIgnoreCase("editPostsWithID") ||
				reqType.equalsIgnoreCase("editAnswerForPostWithID") ||
				reqType.equalsIgnoreCase("editCommentForPostWithID")) {
			
			Intent intent = this.getIntent();
			
			// Conversation edits return an empty string as the result; the other types return obj
			// cast to the class matching itemType, so obj must be of that class.
			if (itemType.equalsIgnoreCase("conversation_post") ||
					itemType.equalsIgnoreCase("conversation_answer") ||
					itemType.equalsIgnoreCase("conversation_comment")) {
				
				intent.putExtra("result", "");
				
			} else if (itemType.equalsIgnoreCase("answer_type")) {
				
				SocialAnswer answer = (SocialAnswer) obj;	
				intent.putExtra("result", answer);
				
			} else if (itemType.equalsIgnoreCase("comment_type")) {
				
				SocialComment comment = (SocialComment) obj;	
				intent.putExtra("result", comment);
				
			} else {

				SocialPost post = (SocialPost) obj;	
				intent.putExtra("result", post);
			}
			
			// The item type is returned with the result so the caller can tell which kind of
			// object the result extra holds.
			intent.putExtra("item_type", itemType);
			
			// Set even after the screen has exited, so the result still goes out whenever the
			// activity later finishes.
			setResult(1100, intent);
			
			Log.d("ActivityEditor", "hasExited->" + hasExited);			
			if (!hasExited) {
				Log.d("ActivityEditor", "hasExited->" + hasExited);		
				loadingView.setVisibility(View.INVISIBLE);
				onBackPressed();
			}
		}
	}
	
	public void requestFailed(Object obj, String reqType)
	{
		Log.d("ActivityEditor", "requestFailed");
		requestsPerformed.remove(reqType);		
		
		// While paused a failure is dropped: the overlay stays as it is and no dialog appears.
		if (!hasExited) {
			loadingView.setVisibility(View.INVISIBLE);
			
			// Only the six edit request types show the error dialog; any other key just leaves the
			// overlay hidden.
			if (reqType.equalsIgnoreCase("editConversationForAnswerWithID") || 
					reqType.equalsIgnoreCase("editConversationForCommentWithID") || 
					reqType.equalsIgnoreCase("editConversationForPostWithID") || 
					reqType.equalsIgnoreCase("editPostsWithID") ||
					reqType.equalsIgnoreCase("editAnswerForPostWithID") ||
					reqType.equalsIgnoreCase("editCommentForPostWithID")) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String text = getString(R.string.social_activity_backup_custom_dialog_there_was);				
				builder.setMessage(text);
				builder.setPositiveButton(R.string.dialog_delete_OK, null);				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
	
		}
	}
	
	public void backClick(View v)
	{
		onBackPressed();
		
	}
	
	public void rightClick(View v)
	{ 	
		// Without a connection nothing is sent and only a dialog is shown; the overlay stays
		// hidden.
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
									
			loadingView.setVisibility(View.VISIBLE);
			loadingTextView.setText(getString(R.string.progress_bar_please_wait));
			
			// Example: item_type "survey_type" matches none of these branches, falls through to
			// editPost, and there becomes the survey question content type.
			if (itemType.equalsIgnoreCase("conversation_post")) {				
				editConversationForPost();
				
			} else if (itemType.equalsIgnoreCase("conversation_answer")) {				
				editConversationForAnswer();
				
			} else if (itemType.equalsIgnoreCase("conversation_comment")) {				
				editConversationForComment();
				
			} else if (itemType.equalsIgnoreCase("answer_type")) {
				
				editAnswerForPost();
				
			} else if (itemType.equalsIgnoreCase("comment_type")) {
				
				editCommentForPost();
				
			} else {
				
				editPost();
				
			}
				
		} else {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	private void editConversationForPost()
	{
		Log.d("ActivityEditor", "editConversationForPost");
		
		// Reads the live edit box rather than the content field, so the user's changes are what
		// get sent.
		String editedContent = editText.getText().toString();
		
        try {
        	
			PerformNetworkRequest request = SocialWebServiceManager.editConversationForPostWithID(itemID, parentID, editedContent, this);
			requestsPerformed.put("editConversationForPostWithID", request);
			
		} catch (UnsupportedEncodingException e) {
			loadingView.setVisibility(View.INVISIBLE);
		}						
	}
	
	private void editConversationForAnswer()
	{
		Log.d("ActivityEditor", "editConversationForAnswer");
		
		String editedContent = editText.getText().toString();
		
        try {
        	
			PerformNetworkRequest request = SocialWebServiceManager.editConversationForAnswerWithID(itemID, parentID, editedContent, this);
			requestsPerformed.put("editConversationForAnswerWithID", request);
			
		} catch (UnsupportedEncodingException e) {
			loadingView.setVisibility(View.INVISIBLE);
		}						
	}
	
	private void editConversationForComment()
	{
		Log.d("ActivityEditor", "editConversationForComment");
		
		String editedContent = editText.getText().toString();
		
        try {
        	
			PerformNetworkRequest request = SocialWebServiceManager.editConversationForCommentWithID(itemID, parentID, editedContent, this);
			requestsPerformed.put("editConversationForCommentWithID", request);
			
		} catch (UnsupportedEncodingException e) {
			loadingView.setVisibility(View.INVISIBLE);
		}						
	}
	
	private void editPost()
	{
		Log.d("ActivityEditor", "editPost");
		
		String editedContent = editText.getText().toString();
		SocialPost.PTPOST_TYPE type;		
		
		// Maps the item type to a post content type; any value not matched here, including types
		// that reached editPost only through rightClick's final else, becomes a tip.
		if (itemType.equalsIgnoreCase("standard_type")) {
			type = SocialPost.PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION;	 
			
		} else if (itemType.equalsIgnoreCase("survey_style_type")) {
			type = SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION;

		} else if (itemType.equalsIgnoreCase("survey_type")) {
			type = SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION;
			
		} else {
			type = SocialPost.PTPOST_TYPE.PTPOST_TYPE_TIP;
		}
		
        try {
        	
			// The enum is sent as the integer code returned by getIntOfContentType.
			PerformNetworkRequest request = SocialWebServiceManager.editPostsWithID(itemID, parentID, SocialPost.getIntOfContentType(type), editedContent, this);
			requestsPerformed.put("editPostsWithID", request);
		
		} catch (UnsupportedEncodingException e) {
			loadingView.setVisibility(View.INVISIBLE);
		}						
	}
	
	private void editAnswerForPost()
	{
		Log.d("ActivityEditor", "editAnswerForPost");
		
		String editedContent = editText.getText().toString();
		
        try {
        	
			PerformNetworkRequest request = SocialWebServiceManager.editAnswerForPostWithID(itemID, parentID, editedContent, this);
			requestsPerformed.put("editAnswerForPostWithID", request);
			
		} catch (UnsupportedEncodingException e) {
			loadingView.setVisibility(View.INVISIBLE);
		}		
	}
	
	private void editCommentForPost()
	{
		Log.d("ActivityEditor", "editCommentForPost");
		
		String editedContent = editText.getText().toString();
		
        try {
        	
			PerformNetworkRequest request = SocialWebServiceManager.editCommentForPostWithID(itemID, parentID, editedContent, this);		
			requestsPerformed.put("editCommentForPostWithID", request);
			
		} catch (UnsupportedEncodingException e) {
			loadingView.setVisibility(View.INVISIBLE);
		}						
	}
	
}
