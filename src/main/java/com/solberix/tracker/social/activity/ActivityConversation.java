/*
 * Shows one discussion thread and lets the signed-in user act on it. The root item (a post, answer
 * or comment) is the first list row and the replies follow it; the user can reply with text and an
 * optional photo, vote, edit, delete, report, follow the thread and mark it answered. Items come
 * from intent extras or saved state; onResume calls updateUI, which loads the root item and its
 * replies through SocialWebServiceManager. Each request is stored in requestsPerformed under a
 * string key, and the shared callback gets that key back as reqType and removes it. Live replies
 * arrive on a channel joined in joinRoom and left in onPause, and photo replies pass through an
 * image editor and three chained uploads before the reply request is sent.
 */
package com.solberix.tracker.social.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.social.activity.SocialFeed.PTFEED_CONTENT_TYPE;
import com.solberix.tracker.social.activity.SocialPost.PTPOST_TYPE;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3ImageUploader;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;
import com.solberix.tracker.utils.WebServiceManager;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.connection.ConnectionState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ChannelEventListener so the joined channel delivers "conversation-create" events to
 * onEvent. Implements the popup listener so onMenuItemClick handles every menu built by
 * loadPopupMenu. The mode flags loadMore, deleteItem and addPhotoOrLink link those two methods:
 * loadPopupMenu reads them to choose which menu to inflate, and onMenuItemClick reads them to
 * decide how to treat the chosen item.
 */
public class ActivityConversation extends SuperActivity implements ChannelEventListener,PopupMenu.OnMenuItemClickListener {

	/**
	 * Holds only the replies, never the root item. When a root item exists the adapter draws it at
	 * position 0, so adapter position n maps to index n-1 here; with three replies, position 3 is
	 * index 2. The list is saved as a Serializable and is cleared and refilled on each fetch.
	 */
	private ArrayList<SocialConversation> conversationsArray;
	/**
	 * post, answer and comment identify the root item. Most branches in this class pick answer
	 * first, then comment, and treat the thread as a post thread only when both of those are null.
	 * An answer or comment thread can also hold its parent post, which is used for the header.
	 */
	private SocialPost post;
	private SocialAnswer answer;
	private SocialComment comment;
	private SocialFeed feed;
	/**
	 * Set from the extras of result code 1003. Its link text is appended to the reply being typed.
	 */
	private SocialFeed feedLinked;
	/**
	 * These IDs come from the intent or from an in-app link. When the matching object is missing,
	 * fetchOriginPost and joinRoom use them to load or join the item by ID.
	 */
	private String answerID;
	private String commentID;
	private String postID;
	private String conversationID;
	private View closedView;
	/**
	 * Holds the adapter position whose button was tapped, read from the button's tag. 0 means the
	 * root item and n ≥ 1 means conversationsArray.get(n - 1). The value -1 is set in onCreate and
	 * means no row has been tapped yet.
	 */
	private int selectedRowPosition;
	/**
	 * Set only when state is restored. The next onResume then redraws from the restored lists
	 * instead of reloading, and clears the flag.
	 */
	private boolean shouldUpdateViewsOnly;
	private boolean deleteItem;
	/**
	 * True from updateUI until refreshConversationsListView runs. While it is true,
	 * showHideInputField keeps the reply bar hidden.
	 */
	private boolean isFetching;
	/**
	 * While this is true and there are no replies yet, the adapter adds a loading row under the
	 * root item. The success and failure callbacks of the fetch clear it.
	 */
	private boolean isFetchingConversations;
	private boolean loadMore;
	/**
	 * Stays null until joinRoom subscribes while the realtime connection is up. leaveRoom sets it
	 * back to null, but only if it could unsubscribe.
	 */
	private Channel channel;
	private boolean subscribedToChannel;
	private boolean addPhotoOrLink;
	private View headerView;
	private TextView addConversationEditText;
	/**
	 * When this is false, onResume and the user-state broadcast skip updateUI. onActivityResult
	 * sets it false after the camera, gallery or editor returns, so a pending photo and draft are
	 * not reset by a reload.
	 */
	private boolean shouldUpdateValues;
	private postAdapter adapter;
	/**
	 * The ID of the owner of the thread's post. It decides whether loadPopupMenu shows the owner
	 * menu with the best-answer and mark items. If the intent does not supply it, the
	 * getPostWithID callback fills it in.
	 */
	private String postOwnerID;
	/**
	 * The edited photo waiting to be attached to the next reply. It is taken from the editor
	 * result and is recycled on close and in onDestroy. While it is set, the photo menu items are
	 * hidden.
	 */
	private Bitmap croppedBitmap;
	/**
	 * These user lists are replaced by the blocked and allowed fetch callbacks.
	 * isCurrentUserBlocked and isLimited compare them case-insensitively with the current user's
	 * ID.
	 */
	private ArrayList<String> blockedUserIds;
	private ArrayList<String> allowedUserIds;
	private ListView postListView;
	/**
	 * Request codes that tell apart the camera, gallery and image-editor results in
	 * onActivityResult.
	 */
	private static final int CAMERA_REQUEST = 1888;
	private static final int PHOTOLIBRARY_REQUEST = 2888;
	private static final int EDITIMAGE_REQUEST = 4888;
	/**
	 * Passed to the permission check in addPhoto and matched again in onRequestPermissionsResult.
	 */
	private final int PERMISSION_READ_EXTERNAL = 11;
	private final Handler handler = new Handler();
	
	/**
	 * Tracks requests still in flight, keyed by the same string the callback receives as reqType.
	 * A new request with the same key replaces the older entry. onPause cancels everything still
	 * in the map.
	 */
	private Map<String,PerformNetworkRequest> requestsPerformed;
	private TextView loadingTextView;
    private View loadingView;

	/**
	 * Passed to the link formatter. It receives a Uri message when a formatted link inside a row
	 * is tapped.
	 */
	private final ClickHandler clickHandler =new ClickHandler(this);
	/**
	 * This field is static, so it is shared by all instances and is never reset here. Once a
	 * server-time request has been made, a later 403 or 408 upload error shows an error dialog
	 * instead of asking for the server time again.
	 */
	private static boolean hasRequestedServerTime;
	private int photoSelectedFrom;
	
	/**
	 * Holds the uploaded image's "name" and "file_size", recorded after the type 0 upload
	 * succeeds. It is sent with the reply request and set to null after a reply is added; for a
	 * text-only reply it stays null.
	 */
	private Map<String, String> mediaInfo ;
	private final HandlerForS3 s3Handler = new HandlerForS3(this);
	/**
	 * Counts the upload steps for one photo, from 0 to 2. HandlerForS3 increments it after each
	 * successful upload and sends the reply once it passes 2.
	 */
	private int imageType;
	/**
	 * A fresh UUID is made for each photo reply, so all three uploads of that photo use the same
	 * name.
	 */
	private String uniqueName;
	/**
	 * Kept so onPause can cancel a pending server-time request. RequestHandler sets it back to
	 * null once a response is handled.
	 */
	private NetworkRequest s3ServerTimeRequest;
	private static String serverTime;
	private final RequestHandler requestHandler = new RequestHandler(this);

	/**
	 * The intent supplies the thread to show. A saved state overrides it after a recreate, and the
	 * views are then refreshed from the restored data without fetching again, unless a fetch was
	 * still in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class is called and the layout set first, because every findViewById below
		// depends on the content view.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);

		// These flags are reset for a fresh start; the saved-state block below may overwrite some
		// of them.
		shouldUpdateViewsOnly = false;
		deleteItem = false;
		this.selectedRowPosition = -1;
		subscribedToChannel = false;
		isFetchingConversations = false;
		addPhotoOrLink = false;
		channel = null;
		croppedBitmap = null;
		shouldUpdateValues = true;

		this.conversationsArray = new ArrayList<SocialConversation>();
		this.blockedUserIds = new ArrayList<String>();
		this.allowedUserIds = new ArrayList<String>();
		this.requestsPerformed = new HashMap<String, PerformNetworkRequest>();

		// Intent extras seed the thread. Any key that is absent leaves its field null, and the
		// later code chooses the load path from whichever of these fields are set.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			this.post = b.getParcelable("selected_post");
			Log.d("conversation", "post->\n" + post);
			this.answer = b.getParcelable("selected_answer");
			this.comment = b.getParcelable("selected_comment");
			this.feed = b.getParcelable("selected_feed");
			this.answerID = b.getString("selected_answer_ID");
			this.commentID = b.getString("selected_comment_ID");
			this.postID = b.getString("selected_post_ID");
			this.conversationID = b.getString("selected_conversation_ID");
			this.postOwnerID = b.getString("post_owner_id");
		}
        if(savedInstanceState != null){
           
        	Log.d("onCreate","savedInstanceState not null");
        	this.deleteItem= savedInstanceState.getBoolean("deleteItem");
        	this.subscribedToChannel= savedInstanceState.getBoolean("subscribedToChannel");
        	this.isFetchingConversations= savedInstanceState.getBoolean("isFetchingConversations");
        	this.addPhotoOrLink= savedInstanceState.getBoolean("addPhotoOrLink");
        	this.selectedRowPosition= savedInstanceState.getInt("selectedRowPosition");
        	this.croppedBitmap = savedInstanceState.getParcelable("croppedBitmap");

        	this.post  = savedInstanceState.getParcelable("post");
        	this.answer  = savedInstanceState.getParcelable("answer");
        	this.comment  = savedInstanceState.getParcelable("comment");
        	this.feed  = savedInstanceState.getParcelable("feed");

        	this.answerID= savedInstanceState.getString("answerID");
        	this.commentID= savedInstanceState.getString("commentID");
        	this.postID= savedInstanceState.getString("postID");
        	this.conversationID= savedInstanceState.getString("conversationID");

        	this.conversationsArray=(ArrayList<SocialConversation>) savedInstanceState.getSerializable("conversationsArray");
        	this.blockedUserIds=(ArrayList<String>) savedInstanceState.getSerializable("blockedUserIds");
        	this.allowedUserIds=(ArrayList<String>) savedInstanceState.getSerializable("allowedUserIds");
        	// After a restore, onResume redraws from the saved lists and skips network loading
        	// once, unless conversations were still being fetched.
        	this.shouldUpdateViewsOnly = true;
        	this.shouldUpdateValues = false;
        }
        // The adapter reads the activity's fields directly, so it must exist before setAdapter and
        // sees every later change after notifyDataSetChanged.
        this.adapter = new postAdapter();
		
		this.postListView = (ListView) findViewById(R.id.listview_conversation_page);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The header row shows the parent post's text, and tapping it opens the post through
		// loadOriginPost.
		headerView = inflater.inflate(R.layout.view_conversation_header, null);
		headerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadOriginPost(v);

			}
		});
		// The header is attached only for answer or comment threads, whether they were identified
		// by feed type or by ID. It stays GONE until updateHeader has a post to show. It is added
		// before setAdapter, which older ListView versions require.
		if(feed !=null &&(feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE || feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE || feed.getContentType() ==PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE) || this.answerID !=null ||this.commentID!=null){
			headerView.setVisibility(View.GONE);

			postListView.addHeaderView(headerView);
			postListView.setHeaderDividersEnabled(false);
		}
		this.postListView.setAdapter(this.adapter);
		
		this.closedView = findViewById(R.id.include_conversation_closed);
		// The reply bar starts hidden. showHideInputField shows it once loading has finished and
		// isFetching is false.
		RelativeLayout inputLayout = (RelativeLayout) findViewById(R.id.layout_input_field);
		inputLayout.setVisibility(View.GONE);
		
		this.addConversationEditText=(EditText)findViewById(R.id.editText_add_conversation);
		// The field wraps over several lines and grows to at most 5 lines before it scrolls.
		this.addConversationEditText.setSingleLine(false);
		this.addConversationEditText.setMaxLines(5);
		this.addConversationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Both the keyboard's send action and a hardware Enter key post the reply.
				// Returning true stops the editor from handling the key itself.
				if ( actionId == EditorInfo.IME_ACTION_SEND||(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {
					addConversation();
					handled = true;
				}
				return handled;
			}
		});

		this.addConversationEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Only ACTION_DOWN is checked. If the user's first name is missing or their age is
				// 0 or less, the touch is consumed and a profile prompt is shown instead, so the
				// field never gets focus.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN ) {
					UserProfile user = UserAccountEngine.userInfo;
					if(user !=null){
						if(user.getFirstName()==null ||user.getFirstName().isEmpty()){
							showCompleteProfileAlert(); 
							return true;
						}else if(user.getAge()<=0){
							showCompleteProfileAgeAlert();
							return true;
						}	
					}
				}
				return false;
			}
		});

		this.addConversationEditText.addTextChangedListener(this.textWatcher);
		this.loadingView = findViewById(R.id.layout_loading);
		// The loading overlay consumes every touch, which blocks the list and reply bar underneath
		// while a request runs.
		this.loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		this.loadingView.setVisibility(View.INVISIBLE);
		this.loadingTextView = (TextView) findViewById(R.id.textView_loading);
	}

	/**
	 * Recolours the send label after each edit: teal when the field has text, grey when it is
	 * empty. The send action itself does not check this colour.
	 */
	private TextWatcher textWatcher = new TextWatcher(){

		public void afterTextChanged(Editable s) {

			TextView sendButton = (TextView)findViewById(R.id.textview_send);
			if(sendButton!=null){
				if(ActivityConversation.this.addConversationEditText!=null && ActivityConversation.this.addConversationEditText.length()>0){
					sendButton.setTextColor(Color.rgb(27, 138, 170));
				}else{
					sendButton.setTextColor(Color.GRAY);
				}
			}
		}
		public void beforeTextChanged(CharSequence s, int start, 
				int count, int after){

		}
		public void onTextChanged(CharSequence s, int start, 
				int before, int count){

		}
	};


	/**
	 * Order matters here. The skin is applied and the receiver registered before loading starts,
	 * so a login-state broadcast during the load is not missed. joinRoom runs on every resume and
	 * is paired with leaveRoom in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.applySkin();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

		// After a restore this redraws from the saved data instead of fetching. Only when the
		// saved state shows that a fetch was cut off does it call updateUI to load again.
		if(this.shouldUpdateViewsOnly){
			Log.d("onResume","shouldUpdateViewsOnly->"+this.shouldUpdateViewsOnly);
			this.shouldUpdateViewsOnly = false;
			this.updateReplyUIOpenness();
			this.refreshConversationsListView();
			this.updateInputControls();
			if(this.answerID!=null||this.commentID!=null){
				this.updateHeader();
			}
			if(this.isFetchingConversations){
				this.updateUI();
			}
		}else{

			// This is false when returning from the camera, gallery or editor, so the view is kept
			// as it was and the pending photo is not lost.
			if(this.shouldUpdateValues){
				Log.d("onResume","shouldUpdateValues->"+this.shouldUpdateValues);
				this.updateUI();
			}
		}
		// Shows or hides the preview to match croppedBitmap, which onActivityResult may just have
		// set or cleared.
		this.hideShowPhotoPreview();

		this.joinRoom();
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
	public void onDestroy() {
		// The pending photo is recycled here so its pixel memory is released with the activity.
		if (this.croppedBitmap != null) {
			this.croppedBitmap.recycle();
			this.croppedBitmap = null;
		}

		super.onDestroy();

	}
	
	
	@Override
	protected void applySkin(){

		this.skinName = ApplicationPeriodTrackerLite.getSkin();
		this.setBackgroundById(R.id.layout_conversation_titlebar);

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// The exit animation pairs with the push and present animations used when other screens
		// open.
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	public void backClick(View v){
		this.onBackPressed();
	}

	/**
	 * Opens the settings popup. This works because none of the mode flags is set when it is
	 * tapped.
	 */
	public void rightClick(View v){
		this.loadPopupMenu(v);
	}

	public void onClickSend(View v){

		this.addConversation();

	}

	public void onClickFAQ(View v){

		// Opens the FAQ with type "question" when replies are limited to allowed users, and
		// "closed" otherwise.
		String faqType = "closed";
		if(this.isLimited()){
			faqType = "question";
		}

    	Intent i = new Intent(this, ActivityClosedPostsFAQ.class);
    	i.putExtra("faq_type", faqType);
    	this.startActivity(i);

		overridePendingTransition(R.anim.present_in, R.anim.present_out);

	}

	public void showLoginSignup(View v){

		Intent intent = new Intent(this,ActivitySignupLogin.class);
		this.startActivity(intent);
		overridePendingTransition(R.anim.present_in, R.anim.present_out);

	}


	public void onClickAdd(View v){
		// The flag must be set before loadPopupMenu so the add-photo-or-link menu is inflated, and
		// onMenuItemClick clears it again.
		this.addPhotoOrLink = true;
		this.loadPopupMenu(v);
	}

	/**
	 * The button tag holds the adapter position that getView gave the row. For the user's own item
	 * this button reads "Edit" and calls editPost; for anyone else's item it casts a helpful vote.
	 */
	public void helpfulTapped(View v) {
		Log.d("ActivityConversation","helpfulTapped");
		this.selectedRowPosition = Integer.valueOf(v.getTag().toString());
		// Only active users can vote. Inactive users get a notice and anyone else is sent to sign
		// up or log in.
		if(UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE ){
			UserProfile user = UserAccountEngine.userInfo;
			if((user.getFirstName()!=null &&!user.getFirstName().isEmpty())){	
				if(user.getAge()<=0){
					this.showCompleteProfileAgeAlert();
				}else{
					String itemID = null;
					String sID = null;
					String type = "conversation";

					// Position 0 is the root item. For example, when answer is set the vote
					// targets the answer with type "answer". Any other position is a reply, and
					// the type stays "conversation" so addHelpfulVote sends it to the conversation
					// endpoint.
					if(this.selectedRowPosition==0){
						if(this.post!=null&& this.answer==null&& this.comment==null){
							sID = this.post.getUserInfo().getUniqueID();
							itemID=this.post.getUniqueID();
							type = "post";
						}else if(this.answer!=null){
							sID = this.answer.getUserInfo().getUniqueID();
							itemID=this.answer.getUniqueID();
							type = "answer";
						}else if(this.comment!=null){
							sID = this.comment.getUserInfo().getUniqueID();
							itemID=this.comment.getUniqueID();
							type = "comment";
						}
					}else{
						SocialConversation conv = this.conversationsArray.get(this.selectedRowPosition-1);
						sID = conv.getUserID();
						itemID=conv.getUniqueID();
					}

					// isCurrentUser returns false for a null sID, so if no root object matches, a
					// vote with a null itemID follows.
					if(this.isCurrentUser(sID) ){
						this.editPost();
					}else{
						this.addHelpfulVote(true,itemID,type);
					}

				}
			}else{
				this.showCompleteProfileAlert();
			}	
		}else if(UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_INACTIVE){

			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			builder.setNegativeButton(R.string.dialog_btn_cancel, null);
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{

			Intent intent = new Intent(this,ActivitySignupLogin.class);
			this.startActivity(intent);
			overridePendingTransition(R.anim.present_in, R.anim.present_out);

		}

	}

	/**
	 * Works like helpfulTapped, but this button reads "Delete" for the user's own item and "Vote
	 * down" otherwise. Its position-0 checks run in a different order, yet they pick the same root
	 * item because the post branch needs both answer and comment to be null.
	 */
	public void voteTapped(View v) {
		Log.d("ActivityConversation","voteTapped");
		this.selectedRowPosition =  Integer.valueOf(v.getTag().toString());
		if(UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE ){
			UserProfile user = UserAccountEngine.userInfo;
			if((user.getFirstName()!=null &&!user.getFirstName().isEmpty())){	
				if(user.getAge()<=0){
					this.showCompleteProfileAgeAlert();
				}else{

					String sID = null;
					String itemID = null;
					String type = "conversation";

					if(this.selectedRowPosition==0){
						if(this.answer!=null){
							sID = this.answer.getUserInfo().getUniqueID();
							itemID=this.answer.getUniqueID();
							type = "answer";
						}else if (this.comment!=null){
							sID = this.comment.getUserInfo().getUniqueID();
							itemID=this.comment.getUniqueID();
							type = "comment";
						}else if(this.post!=null&& this.answer==null&& this.comment==null){
							sID = this.post.getUserInfo().getUniqueID();
							itemID=this.post.getUniqueID();
							type = "post";
						}
					}else{
						SocialConversation conv = this.conversationsArray.get(this.selectedRowPosition-1);
						sID = conv.getUserID();
						itemID=conv.getUniqueID();
					}	

					// For the user's own item, deleteItem makes loadPopupMenu show the delete
					// menu, and choosing delete there calls deletePost for selectedRowPosition.
					if(this.isCurrentUser(sID) ){
						this.deleteItem = true;
						this.loadPopupMenu(v);

					}else{
						// For someone else's item, helpful=false is sent, which is the down vote.
						this.addHelpfulVote(false,itemID,type);
					}
				}
			}else{
				this.showCompleteProfileAlert();
			}
		}else if(UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_INACTIVE){

			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			builder.setNegativeButton(R.string.dialog_btn_cancel, null);
			builder.setCancelable(true);

			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
			Intent intent = new Intent(this,ActivitySignupLogin.class);
			this.startActivity(intent);
			overridePendingTransition(R.anim.present_in, R.anim.present_out);

		}
	}


	/**
	 * Sets loadMore so the next popup is the report menu, which acts on the row stored in
	 * selectedRowPosition.
	 */
	public void moreTapped(View v) {
		this.selectedRowPosition = Integer.valueOf(v.getTag().toString());
		this.loadMore = true;
		this.loadPopupMenu(v);

	}

	public void onCloseClick(View v){
		// Discards the pending photo and hides its preview, so the next reply is text-only and the
		// photo menu items come back.
		if(this.croppedBitmap !=null){
			this.croppedBitmap.recycle();
			this.croppedBitmap = null;
		}
		this.hideShowPhotoPreview();
	}

	private void loadPopupMenu(View v) {
		// A new popup is built on each call. The mode flags are checked in a fixed order
		// (loadMore, then deleteItem, then addPhotoOrLink, then the settings menu), so the first
		// flag that is set decides the menu.
		PopupMenu popup = new PopupMenu(this,v);
		popup.setOnMenuItemClickListener(this);
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				ActivityConversation.this.deleteItem = false;
			}
		});
		// getMenu returns the same menu that inflate fills, so the findItem calls below can run
		// after inflate on this reference.
		Menu menu1 = popup.getMenu();
		if(loadMore){
			popup.inflate(R.menu.menu_survey_loadmore);
		}else if(this.deleteItem){
			popup.inflate(R.menu.menu_delete_item_setting);

		}else if(addPhotoOrLink){
			popup.inflate(R.menu.menu_conversation_add);

			MenuItem cameraRollItem = menu1.findItem(R.id.item_add_photo_cameraroll);
			MenuItem cameraItem = menu1.findItem(R.id.item_add_photo_cameradevice);

			// Only one photo can go with a reply, so both photo sources are hidden and disabled
			// while one is pending.
			if(croppedBitmap!=null){
				cameraRollItem.setVisible(false);
				cameraRollItem.setEnabled(false);
				cameraItem.setVisible(false);
				cameraItem.setEnabled(false);
			}else{
				cameraRollItem.setVisible(true);
				cameraRollItem.setEnabled(true);
				cameraItem.setVisible(true);
				cameraItem.setEnabled(true);
			}

		}else{
			// The owner's menu adds a best-answer item, shown only for answers whose
			// getAnswerType() is 1. It also adds a mark item, shown only when isShowMarkPost says
			// the user wrote the root item.
			if(this.isCurrentUser(this.postOwnerID)){
				popup.inflate(R.menu.menu_conversation_withmark_settings);
				MenuItem bestAnswerItem = menu1.findItem(R.id.item_best_answer);
				if (this.answer != null && answer.getAnswerType() == 1) {

					String bestAnswerItemString = getSurveyStyleAnswerMenuItemString();
					bestAnswerItem.setTitle(bestAnswerItemString);
					bestAnswerItem.setVisible(true);
				} else {
					bestAnswerItem.setVisible(false);
				}

				MenuItem item = menu1.findItem(R.id.item_mark_post);

				item.setVisible(false);
				if(this.isShowMarkPost()){
					String menuItemString = getAnsweredMenuItemString();
					item.setTitle(menuItemString);
					item.setVisible(true);
				}

			}else{

				// Other users get the mark item only when they wrote the root item themselves, for
				// example the author of an answer on someone else's post. Otherwise they get the
				// plain settings menu.
				if(this.isShowMarkPost()){
					popup.inflate(R.menu.menu_conversation_withmark_settings);
					MenuItem bestAnswerItem = menu1.findItem(R.id.item_best_answer);
					bestAnswerItem.setVisible(false);
					MenuItem item = menu1.findItem(R.id.item_mark_post);
					String menuItemString = getAnsweredMenuItemString();
					item.setTitle(menuItemString);
					item.setVisible(true);
				}else{
					popup.inflate(R.menu.menu_conversation_settings);
				}

			}
		}

		popup.show();
	}

	/**
	 * Returns whether the current user wrote the root item. The author is taken from answer first,
	 * then comment, then post. When none of these is set, the empty posterID is passed to
	 * isCurrentUser.
	 */
	private boolean isShowMarkPost(){

		String posterID = "";
		if(this.answer !=null){
			posterID=this.answer.getUserInfo().getUniqueID();				
		}else if(this.comment !=null){
			posterID=this.comment.getUserInfo().getUniqueID();
		}else if(this.post!=null&&(this.answer==null||this.comment==null)){
			posterID=this.post.getUserInfo().getUniqueID();
		}

		String s = "isShowMarkPost: posterID->"+posterID;
		DisplayLogger.instance().debugLog(true, "Conversation",s );
		return this.isCurrentUser(posterID);
	}

	/**
	 * The mode that built the popup decides how the item ID is read, and that mode's flag is
	 * cleared first so the next popup falls back to the settings menu. Every branch returns true,
	 * marking the click as handled.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if(loadMore){
			this.loadMore = false;
			if(item.getItemId() == R.id.item_report_abuse){
				this.reportAbuse();
			}else {
				this.closeOptionsMenu();
			}
		}else if(this.deleteItem){
			this.deleteItem = false;
			if(item.getItemId() == R.id.item_delete_item){
				this.deletePost();
			}else {
				this.closeOptionsMenu();
			}
		}else if(this.addPhotoOrLink){
			this.addPhotoOrLink = false;
			if(item.getItemId() == R.id.item_add_helpful_link){
				this.addHelpfulLink();
			}else {
				// Photo items are ignored while a photo is already pending; loadPopupMenu hides
				// them in that case anyway.
				if(croppedBitmap==null){
					if(item.getItemId() == R.id.item_add_photo_cameradevice){
						this.addPhoto(false);
					}else if(item.getItemId() == R.id.item_add_photo_cameraroll){
						this.addPhoto(true);
					}else {
						this.closeOptionsMenu();
					}	
				}
			}
		}else{
			if(this.isCurrentUser(this.postOwnerID)){

				if(item.getItemId() == R.id.item_follow_chat){
					this.requestToFollowChat();
				}else if(item.getItemId() == R.id.item_best_answer){
					// Toggles the best-answer mark: it removes the mark if the answer already has
					// it and sets it otherwise. The item is shown only when answer is non-null.
					if (this.answer.isChosenBestAnswer() == true) {
						this.removeAnswerAsBest();
					} else {
						this.chooseAnswerAsBest();
					}
				}else if(item.getItemId() == R.id.item_mark_post){
					// Toggles the answered state, and the callback updates the open or closed UI
					// when the server confirms.
					if(this.isConversationAnswered()){
						this.markAsUnanswered();
					}else{
						this.markAsAnswered();
					}

				}else if(item.getItemId() == R.id.item_go_end){
					this.scrollToEndOfChat();
				}else {
					this.closeOptionsMenu();
				}

			}else{
				if(item.getItemId() == R.id.item_follow_chat){
					this.requestToFollowChat();
				}else if(item.getItemId() == R.id.item_go_end){
					this.scrollToEndOfChat();
				}else {
					this.closeOptionsMenu();
				}

			}
		}
		return true;
	}


	/**
	 * Undoes what onResume set up. The callback is dropped so the next request gets a new one from
	 * getServiceCallback; the receiver is unregistered, the room is left, and every tracked
	 * request plus any server-time request is cancelled.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.serviceCallback = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		this.leaveRoom();
		if (this.requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(this.requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
		
		if(this.s3ServerTimeRequest!=null){
			this.s3ServerTimeRequest.cancel(true);
		}
	}


	/**
	 * Result codes are checked before request codes, because the edit and link screens report
	 * their outcome only through a custom result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With result code 1100, "item_type" picks which root object is replaced by the "result"
		// extra. These are the same type strings editPost sends as "item_type".
		if (resultCode == 1100) {
			String itemType = (String)data.getExtras().getSerializable("item_type");
			if(itemType.equalsIgnoreCase("answer_type")){
				this.answer = data.getExtras().getParcelable("result");
			}else if(itemType.equalsIgnoreCase("comment_type")){
				this.comment = data.getExtras().getParcelable("result");
			}else if (itemType.equalsIgnoreCase("standard_type")) {
				this.post = data.getExtras().getParcelable("result");
			}
		}
		// With result code 1003, the link text of the chosen feed item is appended to the draft
		// after a space.
		if (resultCode == 1003) {
			this.feedLinked = data.getExtras().getParcelable("feed_linked");
			String newPostText = this.addConversationEditText.getText().toString();
			newPostText +=" "+SocialFeed.getLinkStringFromFeed(this.feedLinked);
			this.addConversationEditText.setText(newPostText);
		}

		String path = null;
		// The camera result is read first from the fixed file in the app's files directory. Only
		// if that file is missing is the image path looked up in MediaStore from the returned Uri,
		// and the editor is then opened on that path.
		if(requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK ) {

			try {
				File out = new File(getFilesDir(), "selectedNewImage.jpg");
				if (out.exists()) {
					path =out.getAbsolutePath();
				} else if(data!=null){

					Uri chosenImageUri = data.getData(); 
					ContentResolver cr = ApplicationPeriodTrackerLite.getInstance().getBaseContext().getContentResolver(); 
					String[] projection = { MediaStore.Images.Media.DATA };
					Cursor cursor = cr.query(chosenImageUri, projection, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					path = cursor.getString(column_index);
					cursor.close();
				}

				// The next onResume must not reload the thread, or the photo flow would be
				// interrupted by a refresh.
				this.shouldUpdateValues = false;
				this.photoSelectedFrom = CAMERA_REQUEST;
				this.loadImageEditor(path);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// A gallery pick is turned into a file path with a MediaStore DATA query, then opened in
		// the editor. Any exception stops the flow without a message.
		if (requestCode == PHOTOLIBRARY_REQUEST && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri photoUri  = null;

				try {

					photoUri  = data.getData();

					if(photoUri!=null){
						String[] projection = { MediaStore.Images.Media.DATA };

						Cursor cursor = getContentResolver().query(photoUri, projection, null, null, null);
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(column_index);
						cursor.close();
						this.shouldUpdateValues = false;
						this.photoSelectedFrom = PHOTOLIBRARY_REQUEST;
						this.loadImageEditor(path);
					}
				} catch (Exception e) {

				}
			}
		}


		// The editor hands back the bitmap through the static SocialUtility.croppedBitmap field.
		// It is cleared right after it is taken, so a later edit cannot pick up the same bitmap
		// again.
		if (requestCode == EDITIMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
			this.croppedBitmap =SocialUtility.croppedBitmap;
			SocialUtility.croppedBitmap = null;
			this.shouldUpdateValues = false;
			Log.d("onActivityResult","shouldUpdateValues->"+this.shouldUpdateValues);

		}else if (requestCode == EDITIMAGE_REQUEST && resultCode == Activity.RESULT_CANCELED) {
			this.croppedBitmap =null;
			this.shouldUpdateValues = false;
			Log.d("onActivityResult","shouldUpdateValues->"+this.shouldUpdateValues);

		}

	}

    /**
     * Only non-null objects and IDs are written, so onCreate reads the missing ones back as null.
     * The three lists are always written. onCreate does not read "shouldUpdateViewsOnly"; it sets
     * that field itself whenever saved state exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
     // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("deleteItem", this.deleteItem);
        savedInstanceState.putBoolean("subscribedToChannel", this.subscribedToChannel);
        savedInstanceState.putBoolean("isFetchingConversations", this.isFetchingConversations);
        savedInstanceState.putBoolean("addPhotoOrLink", this.addPhotoOrLink);
        savedInstanceState.putBoolean("shouldUpdateViewsOnly", this.shouldUpdateViewsOnly);

        savedInstanceState.putInt("selectedRowPosition",this.selectedRowPosition);

        if(this.croppedBitmap!=null){
        	savedInstanceState.putParcelable("croppedBitmap", this.croppedBitmap);
        }
        if(this. post!=null){
        	savedInstanceState.putParcelable("post", this. post);
        }
        if(this. answer!=null){
        	savedInstanceState.putParcelable("answer", this. answer);
        }
        if(this. comment!=null){
        	savedInstanceState.putParcelable("comment", this. comment);
        }
        if(this. feed!=null){
        	savedInstanceState.putParcelable("feed", this. feed);
        }
        if(this. answerID!=null){
        	savedInstanceState.putString("answerID", this. answerID);
        }
        if(this. commentID!=null){
        	savedInstanceState.putString("commentID", this. commentID);
        }
        if(this. postID!=null){
        	savedInstanceState.putString("postID", this. postID);
        }
        if(this. conversationID!=null){
        	savedInstanceState.putString("conversationID", this. conversationID);
        }
        savedInstanceState.putSerializable("conversationsArray", this. conversationsArray);
        savedInstanceState.putSerializable("blockedUserIds", this. blockedUserIds);
        savedInstanceState.putSerializable("allowedUserIds", this. allowedUserIds);
      
    }
    
    /**
     * Only the read-storage request is handled. On a grant the gallery picker opens, as if it had
     * been chosen from the menu; a denial does nothing.
     */
    @SuppressLint("NewApi")
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_READ_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, PHOTOLIBRARY_REQUEST);
                }
                return;
            }
        }
    }
    
    /**
     * The preview shows a copy sampled down to about 100×100, so the full-size bitmap is kept only
     * for the upload. With no pending photo, the image is cleared and the preview is hidden.
     */
    private void hideShowPhotoPreview(){
    	View previewView = findViewById(R.id.relative_image_preview_conversation);
    	ImageView previewImageView = (ImageView)findViewById(R.id.imageview_photo_preview_conversation);
    	if(this.croppedBitmap!=null){
    		Bitmap bSmallest = BitmapManipulatorUtil.decodeSampledBitmapFromBitmap(this.croppedBitmap, 100, 100);
    		if(previewImageView!=null){
    			previewImageView.setImageBitmap(bSmallest);
    		}
    		if(previewView!=null){
    			previewView.setVisibility(View.VISIBLE);
    		}
    	}else{
    		if(previewImageView!=null){
    		previewImageView.setImageDrawable(null);
    		}
    		if(previewView!=null){
    			previewView.setVisibility(View.GONE);
    		}
    	}
    }

	/**
	 * A null path (for example an empty MediaStore result) is skipped without any message, so no
	 * editor opens.
	 */
	private void loadImageEditor(String photoPostedPath){

		if(photoPostedPath != null){
			Intent i = new Intent(this,ActivityImageEditor.class);
			i.putExtra("image_path", photoPostedPath);
			i.putExtra("image_source", this.photoSelectedFrom);
			startActivityForResult(i,EDITIMAGE_REQUEST);
		}
	}

	/**
	 * Started with request code 1100. The link comes back through the result-code-1003 branch of
	 * onActivityResult, which appends it to the draft.
	 */
	private void addHelpfulLink(){
		Intent i = new Intent(this,ActivityAddLinkToPost.class);
		startActivityForResult(i,1100);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	/**
	 * Before KitKat, a generic content picker is used with no permission check. On later versions
	 * the gallery opens only if read permission is already granted; otherwise
	 * onRequestPermissionsResult opens it when the request code above is granted.
	 */
	@SuppressLint("NewApi")
	private void addPhoto(boolean cameraRoll){
		if(cameraRoll){
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
				Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, PHOTOLIBRARY_REQUEST);
			}else if (CommonUtils.isReadExternalPermissionGranted(this, PERMISSION_READ_EXTERNAL )){
				Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, PHOTOLIBRARY_REQUEST);
			} 

		}else{
			// The camera writes its image to the app's content provider URI, and the
			// CAMERA_REQUEST branch then reads that image from the fixed file.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "captured_image.jpg");

			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);

			startActivityForResult(intent, CAMERA_REQUEST);

		}
	}

	/**
	 * A case-insensitive linear scan of the last fetched blocked list. An empty list means not
	 * blocked. userInfo must be non-null here.
	 */
	private boolean isCurrentUserBlocked(){
		boolean blocked = false;
		String currentUserID = UserAccountEngine.userInfo.getUniqueID();
		for(String userID : this.blockedUserIds){
			if(userID.equalsIgnoreCase(currentUserID)){
				blocked = true;
				break;
			}
		}
		return blocked;
	}

	/**
	 * The same scan over the allowed list. It is false while the list is empty, so isLimited holds
	 * until the allowed users have been fetched.
	 */
	private boolean isCurrentUserAllowed(){
		boolean allowed = false;
		String currentUserID = UserAccountEngine.userInfo.getUniqueID();
		for(String userID : this.allowedUserIds){
			if(userID.equalsIgnoreCase(currentUserID)){
				allowed = true;
				break;
			}
		}
		return allowed;
	}

	/**
	 * The thread is closed if any root object that is present is marked closed.
	 */
	private boolean isConversationClosed(){
		return (this.answer != null && this.answer.isClosed()) || (this.comment != null && this.comment.isClosed()) || (this.post != null && this.post.isClosed());
	}

	/**
	 * Only answers and comments can be limited. An openness of 1 blocks replies unless the user is
	 * in allowedUserIds, so a post thread is never limited.
	 */
	private boolean isLimited(){
		return ((this.answer != null && this.answer.getOpenness() == 1) || (this.comment != null && this.comment.getOpenness() == 1)) && this.isCurrentUserAllowed() == false;
	}

	private boolean isConversationAnswered(){
		return (this.answer != null && this.answer.isAnswered()) || (this.comment != null && this.comment.isAnswered()) || (this.post != null && this.post.isAnswered());
	}

	/**
	 * The reason is taken from the first root object present (answer, then comment, then post),
	 * even if that object is not the closed one. With no root object it returns "".
	 */
	private String reasonConversationClosed(){
		return (this.answer != null) ? this.answer.getReasonClosed() : ((this.comment != null) ? this.comment.getReasonClosed() : ((this.post != null) ? this.post.getReasonClosed() : ""));
	}

	/**
	 * Returns the "closed by" text unless the thread is answered. Answered answer or comment
	 * threads get the mark-post text, and answered post threads get the mark-question text.
	 */
	private String getAnsweredString() {
		String closedMessage = this.getString(R.string.closed_by_text);

		if (this.isConversationAnswered()) {
			if (this.answer != null || this.comment != null) {
				closedMessage = this.getString(R.string.mark_post_text);
			} else {
				closedMessage =  this.getString(R.string.mark_question_text);
			}
		}
		return closedMessage;
	}

	/**
	 * For example, an answered answer gives "unmark post". An open post thread gives "mark
	 * question", and an answered post thread gives "unmark question". An open answer or comment
	 * thread gives "mark post".
	 */
	private String getAnsweredMenuItemString() {
		String menuItemString = "";

		if((answer !=null&&answer.isAnswered())
				|| (comment !=null&&comment.isAnswered())){
			menuItemString = this.getString(R.string.option_unmark_post);
		}else{
			if(answer ==null && comment ==null ){
				menuItemString = this.getString(R.string.option_mark_question);
				if(post !=null && post.isAnswered()){
					menuItemString = this.getString(R.string.option_unmark_question);
				}
			}else{
				menuItemString = this.getString(R.string.option_mark_post);
			}
		}
		Log.d("conversation", "menuItemString"+menuItemString);
		return menuItemString;
	}

	/**
	 * The label flips with the answer's current best-answer state, matching the toggle in
	 * onMenuItemClick.
	 */
	private String getSurveyStyleAnswerMenuItemString() {
		String menuItemString = "";

		if (answer != null && answer.isChosenBestAnswer()) {
			menuItemString = this.getString(R.string.option_survey_style_remove_best_answer);
		} else {
			menuItemString = this.getString(R.string.option_survey_style_choose_best_answer);
		}
		Log.d("conversation", "getSurveyStyleAnswerMenuItemString : menuItemString" + menuItemString);
		return menuItemString;
	}

	/**
	 * When input is hidden, the closed banner shows the given text and the field is disabled.
	 * Otherwise the banner is hidden and the field is enabled again.
	 */
	private void updateReplyUI(boolean hideInput,String closedMessageText){
		if(hideInput){
			TextView textviewClosed = (TextView)this.closedView.findViewById(R.id.textview_closed);
			textviewClosed.setText(closedMessageText);
			this.closedView.setVisibility(View.VISIBLE);
			if (this.addConversationEditText != null) {
				this.addConversationEditText.setEnabled(false);
			}
		}else{
			this.closedView.setVisibility(View.GONE);
			if (this.addConversationEditText != null) {
				this.addConversationEditText.setEnabled(true);
			}
		}
	}
	/**
	 * A closed or answered thread shows the status text, with the reason appended when there is
	 * one. For example, a reason of "Off topic" gives "<status>. Off topic". The literal string
	 * "null" counts as no reason. A limited thread shows the openness FAQ text instead.
	 */
	private void updateReplyUIOpenness(){
		Log.d("ActivityConversation","updateReplyUIOpenness");
		boolean hideInput = false;

		String closedMessage = "";

		if (this.isConversationClosed() || this.isConversationAnswered()){
			hideInput = true;
			closedMessage = this.getAnsweredString();

			String reason = this.reasonConversationClosed();
			if (reason.length()>0 && !(reason.equalsIgnoreCase("null"))) {
				closedMessage = String.format("%s. %s", closedMessage, reason);
			}else {
				closedMessage = String.format("%s", closedMessage);
			}
		}else if(this.isLimited()){

			hideInput = true;
			closedMessage = this.getString(R.string.survey_question_openness_faq);
		}
		this.updateReplyUI(hideInput,closedMessage);
	}

	/**
	 * OK opens the name screen. This prompt is used whenever the profile has no first name.
	 */
	private void showCompleteProfileAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		String text = this.getString(R.string.complete_profile_text);
		builder.setMessage(text);
		builder.setNegativeButton(R.string.dialog_btn_cancel,null);
		builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(ActivityConversation.this,ActivityUpdateProfileName.class);
				startActivity(i);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);

			}
		}); 
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * OK opens the age options. This prompt is used when the stored age is 0 or less.
	 */
	private void showCompleteProfileAgeAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		String text = this.getString(R.string.complete_profile_age_text);
		builder.setMessage(text);
		builder.setNegativeButton(R.string.dialog_btn_cancel,null);
		builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(ActivityConversation.this,ActivityAgeOptions.class);
				startActivity(i);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
		}); 
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Fills the editor's extras for the tapped row. A root post sends its title and group ID with
	 * "standard_type"; a root answer or comment sends its content and post ID. A reply sends its
	 * own content and ID, and its parent is the post, answer or comment the thread is about. The
	 * editor is started with request code 1000.
	 */
	private void editPost() {
		Log.d("ActivityConversation","editPost");
		String content = null;
		String itemID = null;
		String parentID = null;
		String itemType = null;

		if(this.selectedRowPosition==0){

			if(this.post!=null&& this.comment==null && this.answer==null){
				content = this.post.getTitle();
				itemID = this.post.getUniqueID();
				parentID = this.post.getGroupID();
				itemType = "standard_type";
			}else if(this.answer!=null){
				content = this.answer.getContent();
				itemID = this.answer.getUniqueID();
				parentID = this.answer.getPostId();
				itemType = "answer_type";
			}else if(this.comment!=null){
				content = this.comment.getContent();
				itemID = this.comment.getUniqueID();
				parentID = this.comment.getPostId();
				itemType = "comment_type";
			}
		}else{
			SocialConversation conv = this.conversationsArray.get(this.selectedRowPosition-1);
			content = conv.getContent();
			itemID=conv.getUniqueID();
			if(this.post!=null&& this.comment==null && this.answer==null){
				parentID = conv.getPostId();
				itemType = "conversation_post";
			}else if(this.answer!=null){
				parentID = conv.getAnswerId();
				itemType = "conversation_answer";
			}else if(this.comment!=null){
				parentID = conv.getCommentId();
				itemType = "conversation_comment";
			}
		}	

		Intent i = new Intent(this,ActivityEditor.class);
		i.putExtra("content", content);
		i.putExtra("item_id", itemID);
		i.putExtra("parent_id", parentID);
		i.putExtra("item_type", itemType);
		startActivityForResult(i,1000);

		overridePendingTransition(R.anim.present_in, R.anim.present_out);

	}

	/**
	 * Toggles the row's action bar. For the user's own row the first two buttons become Edit and
	 * Delete and More is hidden; for other rows they are Helpful and Vote down, with More shown.
	 * The row's tag must be the UserProfile that getView set.
	 */
	private void showConversationOptions(View v) {
		Log.d("ActivityConversation","showConversationOptions");

		UserProfile user = (UserProfile)v.getTag();

		LinearLayout l = (LinearLayout) v.findViewById(R.id.layout_helpful_vote_more);
		if (l.getVisibility() == View.GONE) {

			l.setVisibility(View.VISIBLE);
			Button helpful = (Button) l.findViewById(R.id.button_helpful);
			Button vote = (Button) l.findViewById(R.id.button_vote);
			Button more = (Button) l.findViewById(R.id.button_more);

			if (this.isCurrentUser(user.getUniqueID())) {
				helpful.setText(this.getString(R.string.button_edit));
				vote.setText(this.getString(R.string.button_delete));
				more.setVisibility(View.GONE);
			} else {
				helpful.setText(this.getString(R.string.button_helpful_text));
				vote.setText(this.getString(R.string.vote_down_text));
				more.setVisibility(View.VISIBLE);
			}
			
		} else {
			l.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the public profile of the user stored in the avatar's tag by getView.
	 */
	private void loadUserInfo(View v) {

		UserProfile user =(UserProfile)v.getTag();

		Intent i = new Intent();
		i.putExtra("selected_user", user.getUniqueID());
		i.setClass(this, ActivityPublicProfile.class);
		this.startActivity(i);

		overridePendingTransition(R.anim.present_in, R.anim.present_out);

	}

	/**
	 * A null ID is never the current user, which keeps the callers from sending null to the
	 * account engine.
	 */
	private boolean isCurrentUser(String userID) {
		boolean isUser = false;

		if (userID != null && UserAccountEngine.isCurrentUser(userID) ==true) {
			isUser = true;
			DisplayLogger.instance().debugLog(true, "Conversation",
					"isCurrentUser true");
		} else {
			DisplayLogger.instance().debugLog(true, "Conversation",
					"isCurrentUser false");
		}
		return isUser;
	}

	/**
	 * Listens to user-state broadcasts. Only broadcasts without a "message" extra are handled:
	 * they reload the thread when reloads are allowed, enable the input and join the room again
	 * now that the login state has changed.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			if (message == null) {
				if(ActivityConversation.this.shouldUpdateValues){
					Log.d("mMessageReceiver","onReceive->"+ActivityConversation.this.shouldUpdateValues);

					ActivityConversation.this.updateUI();
				}

				ActivityConversation.this.updateInputControls();
				ActivityConversation.this.joinRoom();
			}
		}
	};
	
	/**
	 * Chooses the load path from the login state. An active user gets the allowed and blocked
	 * fetches plus a thread load. A user still connecting sees the "logging in" overlay, and a
	 * logged-out user sees the sign-up prompt. The right button stays disabled until
	 * updateInputControls turns it on again.
	 */
	private void updateUI() {
		Log.d("ActivityConversation","updateUI");
		// If an earlier call left the "logging in" text, it is replaced with the normal loading
		// text; refreshConversationsListView hides the overlay only while it shows that text.
		if(this.loadingTextView.getText().toString().equalsIgnoreCase(this.getString(R.string.logging_in_progress))){
			this.loadingTextView.setText(this.getString(R.string.loading_text));
		}

		Button rightButton = (Button) findViewById(R.id.button_right_item);
		View loggedOutLayout = findViewById(R.id.layout_signup_login);
		Button loggedButton = (Button) findViewById(R.id.button_signup_login);

		rightButton.setEnabled(false);
		if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			loggedButton.setVisibility(View.GONE);
			loggedOutLayout.setVisibility(View.GONE);
			this.getAllowedUsers();
			this.getBlockedUsers();
			this.isFetching = true;
			// With only a root object (no IDs and no feed), replies are fetched at once. Otherwise
			// the root item is loaded by ID first, and its callback fetches the replies. For
			// example, a "Question_Link" gives postID, which leads to getPostWithID and then
			// fetchConversationsForPost.
			if (this.feed == null && this.answerID == null&& this.postID == null&& this.commentID == null) {
				this.isFetchingConversations = true;
				this.fetchConversations();
			} else {
				this.updateHeader();
				this.isFetchingConversations = true;
				this.fetchOriginPost();
			}
		}else if(UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_CONNECTING){
			this.loadingView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getString(R.string.logging_in_progress));
			RelativeLayout inputLayout = (RelativeLayout) findViewById(R.id.layout_input_field);
			inputLayout.setVisibility(View.GONE);
		}else{

			rightButton.setEnabled(false);
			loggedButton.setVisibility(View.VISIBLE);
			loggedOutLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Chooses the reply endpoint from the root object (post only, else answer, else comment). With
	 * no root object, nothing is sent.
	 */
	private void fetchConversations() {
		Log.d("ActivityConversation","fetchConversations");
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){

			if (this.post != null && this.answer == null && this.comment == null) {
				this.fetchConversationsForPost();
			} else if (this.answer != null) {
				this.fetchConversationsForAnswer();
			} else if (this.comment != null) {
				this.fetchConversationsForComment();
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * The overlay is hidden only while it shows the loading text, so overlays showing "please
	 * wait" for votes or deletes stay until their own callbacks run. Clearing isFetching lets
	 * showHideInputField show the reply bar.
	 */
	private void refreshConversationsListView() {
		if(this.loadingTextView.getVisibility() == View.VISIBLE && this.loadingTextView.getText().toString().equalsIgnoreCase(this.getString(R.string.loading_text))){
			this.loadingView.setVisibility(View.INVISIBLE);
		}

		this.isFetching = false;
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing while userInfo is null. Otherwise it enables the menu button and shows or hides
	 * the reply bar from isFetching.
	 */
	private void updateInputControls() {

		if(UserAccountEngine.userInfo!=null){
			Button rightButton = (Button) findViewById(R.id.button_right_item);
			if(rightButton !=null){
				rightButton.setEnabled(true);
			}
			this.showHideInputField();
		}
	}

	/**
	 * Draws the root item at position 0 and the replies after it. It reads the activity's fields
	 * directly, and getItem and getItemId are placeholders that are not used.
	 */
	public class postAdapter extends BaseAdapter {

		/**
		 * For example: three replies with a root object give 4 rows. No replies while fetching
		 * gives 2 rows (root and loading row). No replies after loading gives 1 row, which is the
		 * root or an invisible empty row when no root object exists.
		 */
		public int getCount() {
			int count = 0;

			if (conversationsArray.size() > 0) {

				if (post == null && answer == null && comment == null && feed == null) {
					count = conversationsArray.size();
				} else {
					count = conversationsArray.size() + 1;
				}
			} else if (isFetchingConversations && (post != null || answer != null || comment != null || feed != null)) {
				count = 2;
			} else {
				count = 1;
			}
			return count;
		}


		public Object getItem(int position) {
			return null;
		}


		public long getItemId(int position) {
			return 0;
		}


		public View getView(int position, View convertView, ViewGroup parent) {

			View currentRowView = convertView;

			UserProfile user = new UserProfile(null);

			// The loading row's tag is set to null, so it is never reused as a conversation row;
			// the reuse check below reinflates any view whose tag is null.
			if (conversationsArray.size() == 0 && position == 1 && isFetchingConversations) {

				LayoutInflater inflater = LayoutInflater.from(ActivityConversation.this);
				currentRowView = inflater.inflate(R.layout.list_item_loading_small, null);
				currentRowView.setTag(null);

			} else {

				if (currentRowView == null || currentRowView.getTag() == null) {
					LayoutInflater inflater = LayoutInflater.from(ActivityConversation.this);
					currentRowView = inflater.inflate(R.layout.list_item_conversation, null);

				}	

				final View selectedView = currentRowView;

				SmartImageView imageV = (SmartImageView)currentRowView.findViewById(R.id.imageButton_profile);
				TextView username = (TextView) currentRowView.findViewById(R.id.textView_username);
				TextView message = (TextView) currentRowView.findViewById(R.id.textView_feed_message);

				TextView createdTime = (TextView) currentRowView.findViewById(R.id.textView_created_time);						
				TextView voteCount = (TextView) currentRowView.findViewById(R.id.textView_vote_count);						
				ImageView thumbsup = (ImageView) currentRowView.findViewById(R.id.image_thumbsup);						
				SmartImageView mediaImageView = (SmartImageView)currentRowView.findViewById(R.id.imageview_preview_for_feed);
				final View mediaImageBg = currentRowView.findViewById(R.id.imageview_preview_for_feed_background);

				if (position == 0) {

					String content = null;
					Date createdDate = null;
					int voteCountValue = 0;
					Map<String,String> includedLinks = null;
					boolean hasMediaItem = false;
					String mediaURL = null;

					// The root's fields come from the first matching source. A feed item shows its
					// message for answer and comment types and its title for other types. A feed
					// item carries no vote count, so the count stays 0.
					if (post != null && answer == null && comment == null) {
						user = post.getUserInfo();
						content = post.getTitle();
						createdDate = post.getCreatedDate();
						voteCountValue = post.getHelpfulVotesCount();
						includedLinks = post.getIncludedLinks();
						hasMediaItem = post.hasMediaItem();
						mediaURL = post.getMediumImageURLString();
						currentRowView.setVisibility(View.VISIBLE);

					} else if (answer != null) {
						user = answer.getUserInfo();
						content = answer.getContent();
						createdDate = answer.getCreatedDate();
						voteCountValue = answer.getHelpfulVotesCount();
						includedLinks = answer.getIncludedLinks();
						hasMediaItem = answer.hasMediaItem();
						mediaURL = answer.getMediumImageURLString();
						currentRowView.setVisibility(View.VISIBLE);

					} else if (comment != null) {
						user = comment.getUserInfo();
						content = comment.getContent();
						createdDate = comment.getCreatedDate();
						voteCountValue = comment.getHelpfulVotesCount();
						includedLinks = comment.getIncludedLinks();
						hasMediaItem = comment.hasMediaItem();
						mediaURL = comment.getMediumImageURLString();
						currentRowView.setVisibility(View.VISIBLE);

					} else if (feed != null) {
						user = feed.getUserInfo();						
						includedLinks = feed.getLinks();

						if(feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE|| feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE ||feed.getContentType() ==PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE){
							content = feed.getMessage();
						}else {
							content = feed.getTitle();
						}
						createdDate = feed.getCreatedDate();		
						hasMediaItem=feed.hasMediaItem();
						mediaURL=feed.getMediumImageURLString();
						currentRowView.setVisibility(View.VISIBLE);

					} else {
						user = null;
						content = "";
						currentRowView.setVisibility(View.INVISIBLE);
					}

					if(user !=null){
						imageV.setImageUrl(user.getPhotoURLString());
						imageV.setTag(user);
						imageV.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								loadUserInfo(v);
							}
						});

						username.setText(user.getDisplayName());
					}
					final String contentMessage = content;

					if (includedLinks != null && includedLinks.size() > 0) {
						SpannableString formattedMessage =  TextManipulationUtil.formatLinksToReadableAndClickable(content, includedLinks,ActivityConversation.this.clickHandler);
						message.setText(formattedMessage);
						message.setMovementMethod(LinkMovementMethod.getInstance());
					} else {
						message.setText(content);
					}
					// A tap on the message opens the row's action bar unless it lands on a web URL
					// or an in-app link. Returning false in that case lets LinkMovementMethod
					// handle the link.
					message.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							if(arg1.getAction() == MotionEvent.ACTION_DOWN){
								selectedView.setPressed(true);
								return false;
							}
							if (arg1.getAction() == MotionEvent.ACTION_UP) {
								boolean isClickingURL = false;
								TextView messageTV = (TextView) arg0;
								URLSpan[] links = messageTV.getUrls();
								Layout layout = messageTV.getLayout();
								if (links != null && links.length > 0) {
									SpannableString messageString = (SpannableString) messageTV.getText();
									isClickingURL = TextManipulationUtil.isTouchingWebURLinTextView(messageString, layout, links, arg1);
								}
								boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, arg1, contentMessage);
								if(!isClickingURL && !isClickingLink){
									selectedView.performClick();
									selectedView.setPressed(true);
									return true;
								}

								return false;
							}
							return false;
						}
					});

					// The media view is reset first because recycled rows may still show another
					// item's image.
					mediaImageView.setImageUrl(null);
					mediaImageView.setVisibility(View.GONE);
					mediaImageBg.setVisibility(View.GONE);

					if(hasMediaItem){
						mediaImageView.setImageUrl(mediaURL);
						mediaImageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								

							}
						});

						mediaImageView.setVisibility(View.VISIBLE);
						mediaImageBg.setVisibility(View.VISIBLE);
					}

					if (createdDate != null) {
						createdTime.setText(SocialUtility.shortened_displayTimeFromTime(createdDate));
					}

					// The thumbs-up and count appear only when the helpful count is above 0; a
					// count of 0 shows neither.
					if (voteCountValue > 0) {
						voteCount.setText(Integer.toString(voteCountValue));
						thumbsup.setVisibility(View.VISIBLE);
					} else {
						voteCount.setText("");
						thumbsup.setVisibility(View.INVISIBLE);
					}

				} else {
					if (conversationsArray.size() > 0) {
						// Adapter position n maps to reply index n-1, because position 0 is always
						// the root row.
						final SocialConversation conversation = conversationsArray.get(position - 1);
						user = conversation.getUserInfo();
						if (conversation != null) {
							imageV.setImageUrl(conversation.getUserInfo().getPhotoURLString());
							imageV.setTag(user);
							imageV.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									loadUserInfo(v);
								}
							});

							username.setText(conversation.getUserInfo().getDisplayName());
							if (conversation.getIncludedLinks() != null && conversation.getIncludedLinks().size() > 0) {
								SpannableString formattedMessage =  TextManipulationUtil.formatLinksToReadableAndClickable(conversation.getContent(), conversation.getIncludedLinks(), ActivityConversation.this.clickHandler);
								message.setText(formattedMessage);
								message.setMovementMethod(LinkMovementMethod.getInstance());
							} else {
								message.setText(conversation.getContent());
							}
							// Works like the root row's listener, but checks links against this
							// reply's content.
							message.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View arg0, MotionEvent arg1) {
									if(arg1.getAction() == MotionEvent.ACTION_DOWN){
										selectedView.setPressed(true);
										return false;
									}
									if (arg1.getAction() == MotionEvent.ACTION_UP) {
										boolean isClickingURL = false;
										TextView messageTV = (TextView) arg0;
										URLSpan[] links = messageTV.getUrls();
										Layout layout = messageTV.getLayout();
										if (links != null && links.length > 0) {
											SpannableString messageString = (SpannableString) messageTV.getText();
											isClickingURL = TextManipulationUtil.isTouchingWebURLinTextView(messageString, layout, links, arg1);
										}
										boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, arg1, conversation.getContent());
										if(!isClickingURL && !isClickingLink){
											selectedView.performClick();
											selectedView.setPressed(true);
											return true;
										}
										return false;
									}
									return false;
								}
							});

							mediaImageView.setImageUrl(null);
							mediaImageView.setVisibility(View.GONE);
							mediaImageBg.setVisibility(View.GONE);
							if (conversation.hasMediaItem()) {
								mediaImageView.setImageUrl(conversation.getMediumImageURLString());
								mediaImageView.setTag(conversation);
								mediaImageView.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										

									}
								});
								mediaImageView.setVisibility(View.VISIBLE);
								mediaImageBg.setVisibility(View.VISIBLE);
							}
							createdTime.setText(SocialUtility.shortened_displayTimeFromTime(conversation.getCreatedDate()));

							if (conversation.getHelpfulVotesCount() > 0) {
								voteCount.setText(Integer.toString(conversation.getHelpfulVotesCount()));
								thumbsup.setVisibility(View.VISIBLE);
							} else {
								voteCount.setText("");
								thumbsup.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
				// A recycled row may still have its action bar open, so the bar is collapsed on
				// each bind.
				LinearLayout l = (LinearLayout) currentRowView.findViewById(R.id.layout_helpful_vote_more);
				if (l.getVisibility() == View.VISIBLE) {

					l.setVisibility(View.GONE);
				}

				// Each of the three buttons is tagged with the adapter position; helpfulTapped,
				// voteTapped and moreTapped read that tag as selectedRowPosition.
				Button helpfulEditButton = (Button) currentRowView.findViewById(R.id.button_helpful);
				helpfulEditButton.setTag(Integer.valueOf(position));
				helpfulEditButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityConversation.this.helpfulTapped(v);
					}
				});
				Button voteDeleteButton = (Button) currentRowView.findViewById(R.id.button_vote);
				voteDeleteButton.setTag(Integer.valueOf(position));
				voteDeleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityConversation.this.voteTapped(v);
					}
				});
				Button tapButton = (Button) currentRowView.findViewById(R.id.button_more);
				tapButton.setTag(Integer.valueOf(position));
				tapButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityConversation.this.moreTapped(v);
					}
				});



				// The row's tag is the author, which showConversationOptions reads. For a root row
				// with no author the tag is null, so the view is reinflated the next time it is
				// reused.
				currentRowView.setTag(user);
				
				currentRowView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivityConversation.this.showConversationOptions(v);
					}
				});
				
				currentRowView.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						return false;
					}
				});
			}

			return currentRowView;	
		}
	}

	/**
	 * Fills the header with the parent post's title, prefixed with "Survey: " or "Tip: " by post
	 * type, and makes it visible. Nothing happens while post is null, so the header stays hidden
	 * until the post has loaded.
	 */
	private void updateHeader(){
		Log.d("ActivityConversation","updateHeader");
		if(post!=null){

			TextView txtView = (TextView)headerView.findViewById(R.id.textView_post_text);	
			if(txtView!=null){
				if(post.getType() == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION){
					String newString = "Survey: "+post.getTitle();
					txtView.setText(newString);
					headerView.setVisibility(View.VISIBLE);
				}else if(post.getType() == PTPOST_TYPE.PTPOST_TYPE_TIP){
					String newString = "Tip: "+post.getTitle();
					txtView.setText(newString);
					headerView.setVisibility(View.VISIBLE);
				}else{
					txtView.setText(post.getTitle());
					headerView.setVisibility(View.VISIBLE);
				}

			}	
		}
	}

	/**
	 * Opens the survey, tip or survey-style screen for the header's post. Other post types do
	 * nothing. The header is visible only after updateHeader has a post, so post is set whenever
	 * this can be tapped.
	 */
	private void loadOriginPost(View v){
		Log.d("ActivityConversation","loadOriginPost");
		if(post.getType() == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION){
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putParcelable("selected_survey_post", post);
			i.putExtras(b);
			i.setClass(this, ActivitySurvey.class);
			startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);

		}else if(post.getType() == PTPOST_TYPE.PTPOST_TYPE_TIP){

			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putParcelable("selected_tip_post", post);
			i.putExtras(b);
			i.setClass(this, ActivityTip.class);
			startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}else if(post.getType() == PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION){
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putParcelable("selected_survey_post", post);
			b.putBoolean("survey_style", true);
			i.putExtras(b);
			i.setClass(this, ActivitySurvey.class);
			startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);

		}

	}

	/**
	 * The reply bar is shown only once no fetch is in progress.
	 */
	private void showHideInputField() {

		RelativeLayout inputLayout = (RelativeLayout) findViewById(R.id.layout_input_field);

		if(inputLayout!=null){

			if (isFetching == false) {
				inputLayout.setVisibility(View.VISIBLE);
			} else {
				inputLayout.setVisibility(View.GONE);
			}
			inputLayout.invalidate();
		}
	}

	/**
	 * Scrolls to the last row. With a root row at position 0, the last reply sits at position
	 * size(); for example, with 5 replies it is position 5.
	 */
	private void scrollToEndOfChat() {
		this.postListView.smoothScrollToPosition(this.conversationsArray.size());
		this.postListView.invalidate();
	}

	/**
	 * Scrolls to each reply whose ID matches the linked conversation ID, using its index in
	 * conversationsArray.
	 */
	private void scrollToConversation() {
		if (this.conversationID != null) {
			for (int i = 0; i < this.conversationsArray.size(); i++) {
				SocialConversation conv = this.conversationsArray.get(i);
				if (this.conversationID.equalsIgnoreCase(conv.getUniqueID())) {
					postListView.smoothScrollToPosition(i);
					postListView.invalidate();
				}
			}
		}
	}

	/**
	 * Shows the overlay, then follows the root item by type. The follow callback hides the overlay
	 * and confirms.
	 */
	private void requestToFollowChat() {
		Log.d("ActivityConversation","requestToFollowChat");
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){
			this.loadingView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getString(R.string.loading_text));
			if (this.post != null && this.answer == null && this.comment == null) {
				this.requestToFollowPost();
			} else if (this.answer != null) {
				this.requestToFollowAnswer();
			} else if (this.comment != null) {
				this.requestToFollowComment();
			}

		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Position 0 deletes the root item itself, and its callback closes the screen. Any other
	 * position deletes one reply, and its callback fetches the replies again.
	 */
	private void deletePost() {
		Log.d("ActivityConversation","deletePost");
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){
			this.loadingView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));

			if (this.selectedRowPosition==0) {

				if(this.post!=null&& this.answer==null && this.comment==null){
					this.deletePostWithID();
				}else if(this.answer!=null){
					this.deleteAnswerWithID();
				}else if (this.comment!=null){
					this.deleteCommentWithID();
				}
			} else {
				if(this.post!=null&& this.answer==null && this.comment==null){
					this.deleteConversationForPost();
				}else if(this.answer!=null){
					this.deleteConversationForAnswer();
				}else if (this.comment!=null){
					this.deleteConversationForComment();
				}
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	/**
	 * The report screen receives the root object for position 0, or the tapped reply otherwise.
	 */
	private void reportAbuse() {
		Intent i = new Intent(this,ActivityReportAbuse.class);
		if(this.selectedRowPosition==0){
			if(this.post!=null&& this.comment==null && this.answer==null){
				i.putExtra("selected_post", this.post);
			}else if(this.answer!=null){
				i.putExtra("selected_answer", this.answer);
			}else if (this.comment!=null){
				i.putExtra("selected_comment", this.comment);
			}
		}else{
			SocialConversation conversation = this.conversationsArray.get(this.selectedRowPosition - 1);
			i.putExtra("selected_conversation", conversation);

		}	
		this.startActivity(i);
		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}

	/**
	 * Chooses which root item to load. A post ID or a question feed loads the post. Otherwise an
	 * answer ID or an answer-type feed loads the answer, and otherwise a comment ID or a comment
	 * feed loads the comment. An explicit ID wins over the feed, and the feed uses its source ID
	 * for posts and its target ID for answers and comments.
	 */
	private void fetchOriginPost() {
		Log.d("ActivityConversation","fetchOriginPost");
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){

			if (this.postID == null && (this.feed == null|| this.feed.getContentType() != PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE)) {

				if (this.answerID == null && (this.feed == null|| (this.feed.getContentType() != PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE &&this.feed.getContentType() !=PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE))) {

					if (this.commentID != null || (this.feed != null&& this.feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE)) {

						if (this.commentID != null) {
							this.fetchCommentForGivenId(this.commentID);
						} else {
							this.fetchCommentForGivenId(this.feed.getTargetId());
						}
					}
				} else {
					if (this.answerID != null) {
						this.fetchAnswerForGivenId(this.answerID);
					} else {
						this.fetchAnswerForGivenId(this.feed.getTargetId());
					}
				}
			} else {
				if (this.postID != null) {
					this.fetchPostForGivenId(this.postID);
				} else {
					this.fetchPostForGivenId(this.feed.getSourceId());

				}
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * The keyboard is closed first. A user blocked on this thread only gets a notice. With a
	 * pending photo, the three uploads start under a new UUID and the reply is sent after the last
	 * one; without a photo, the reply is sent at once.
	 */
	private void addConversation() {
		Log.d("ActivityConversation","addConversation");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.addConversationEditText.getWindowToken(), 0);
		
		if(this.isCurrentUserBlocked()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.blocked_by_user_text); 
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}else if(ApplicationPeriodTrackerLite.hasInternetConnection()){
			
			if(croppedBitmap !=null){
				this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
				this.loadingView.setVisibility(View.VISIBLE);
				this.uniqueName =UUID.randomUUID().toString();
				this.imageType = 0;
				this.uploadToS3(this.imageType);
			}else{
				this.addConversationForType();
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Two analytics events are logged for each reply sent. The reply goes to the endpoint of the
	 * root type, and mediaInfo carries the uploaded image details if there are any.
	 */
	private void addConversationForType(){
		
		FirebaseAnalytics.getInstance(this).logEvent("add_genericpost", null);
		FirebaseAnalytics.getInstance(this).logEvent("add_reply", null);
		
		String newReply = this.addConversationEditText.getText().toString();
		if (newReply.length() == 0) {
			newReply = "";
		} 
		if (this.post != null && this.answer == null && this.comment == null) {
			this.requestToAddConversationForPost(newReply);
		} else if (this.answer != null) {
			this.requestToAddConversationForAnswer(newReply);

		} else if (this.comment != null) {
			this.requestToAddConversationForComment(newReply);
		}
	}

	/**
	 * Only answers and comments have an allowed list. Results for both are handled in the
	 * completion callback.
	 */
	private void getAllowedUsers() {
		// The object is checked before its ID, so an object that is already loaded wins over an ID
		// from the intent.
		Log.d("ActivityConversation","getAllowedUsers");
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){

			PerformNetworkRequest request = null;
			String key = "";
			if (this.answer != null) {
				request = SocialWebServiceManager.fetchAllowedUsersForAnswerWithID(this.answer.getUniqueID(), this.getServiceCallback());
				key = "fetchAllowedUsersForAnswerWithID";
			} else if (this.answerID != null) {
				request = SocialWebServiceManager.fetchAllowedUsersForAnswerWithID(this.answerID, this.getServiceCallback());
				key = "fetchAllowedUsersForAnswerWithID";
			} else if (this.comment != null) {
				request = SocialWebServiceManager.fetchAllowedUsersForCommentWithID(this.comment.getUniqueID(), this.getServiceCallback());
				key = "fetchAllowedUsersForCommentWithID";
			} else if (this.commentID != null) {
				request = SocialWebServiceManager.fetchAllowedUsersForCommentWithID(this.commentID, this.getServiceCallback());
				key = "fetchAllowedUsersForCommentWithID";
			}
			if (request !=null) {
				this.requestsPerformed.put(key, request);
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Uses the same fallback order as getAllowedUsers, extended to posts and feed items, so every
	 * kind of thread gets a blocked list. Feed questions use the source ID, and answers or
	 * comments use the target ID.
	 */
	private void getBlockedUsers() {
		Log.d("ActivityConversation","getBlockedUsers");
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){

			PerformNetworkRequest request = null;
			String key = "";
			if (this.answer != null) {
				request = SocialWebServiceManager.fetchedBlockedUsersForAnswerWithID(this.answer.getUniqueID(), this.getServiceCallback());
				key = "fetchedBlockedUsersForAnswerWithID";
			} else if (this.answerID != null) {
				request = SocialWebServiceManager.fetchedBlockedUsersForAnswerWithID(this.answerID, this.getServiceCallback());
				key = "fetchedBlockedUsersForAnswerWithID";
			} else if (this.comment != null) {
				request = SocialWebServiceManager.fetchedBlockedUsersForCommentWithID(this.comment.getUniqueID(), this.getServiceCallback());
				key = "fetchedBlockedUsersForCommentWithID";
			} else if (this.commentID != null) {
				request = SocialWebServiceManager.fetchedBlockedUsersForCommentWithID(this.commentID, this.getServiceCallback());
				key = "fetchedBlockedUsersForCommentWithID";
			} else if (this.post != null) {
				request = SocialWebServiceManager.fetchedBlockedUsersForPostWithID(this.post.getUniqueID(), this.getServiceCallback());
				key = "fetchedBlockedUsersForPostWithID";
			} else if (this.postID != null) {
				request = SocialWebServiceManager.fetchedBlockedUsersForPostWithID(this.postID, this.getServiceCallback());
				key = "fetchedBlockedUsersForPostWithID";
			} else if (this.feed != null&& this.feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE) {
				request = SocialWebServiceManager.fetchedBlockedUsersForPostWithID(this.feed.getSourceId(), this.getServiceCallback());
				key = "fetchedBlockedUsersForPostWithID";
			} else if (this.feed != null&& (this.feed.getContentType()== PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE || this.feed.getContentType() ==PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE)) {
				request = SocialWebServiceManager.fetchedBlockedUsersForAnswerWithID(this.feed.getTargetId(), this.getServiceCallback());
				key = "fetchedBlockedUsersForAnswerWithID";
			} else if (this.feed != null && this.feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE) {
				request = SocialWebServiceManager.fetchedBlockedUsersForCommentWithID(this.feed.getTargetId(), this.getServiceCallback());
				key = "fetchedBlockedUsersForCommentWithID";
			}
			if (request !=null) {
				this.requestsPerformed.put(key, request);
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	/**
	 * Shows the overlay and sends the unmark request for the root type. The callback reopens the
	 * thread when the server returns true.
	 */
	private void markAsUnanswered(){

		Log.d("conversation","markAsUnanswered");
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){

			this.loadingView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));

			if(this.post!=null&& this.answer==null && this.comment==null){
				Log.d("ActivityConversation","markAsUnanswered");
				PerformNetworkRequest request = SocialWebServiceManager.markPostAsUnanswered(this.post.getUniqueID(), this.getServiceCallback());
				this.requestsPerformed.put("markPostAsUnanswered", request);
			}else if(this.answer!=null){
				PerformNetworkRequest request = SocialWebServiceManager.markAnswerAsUnanswered(this.answer.getUniqueID(), this.getServiceCallback());
				this.requestsPerformed.put("markAnswerAsUnanswered", request);
			}else if (this.comment!=null){
				PerformNetworkRequest request = SocialWebServiceManager.markCommentAsUnanswered(this.comment.getUniqueID(), this.getServiceCallback());
				this.requestsPerformed.put("markCommentAsUnanswered", request);
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Uses the answer object's ID if loaded, otherwise answerID. The callback updates the answer
	 * and the menu label.
	 */
	private void chooseAnswerAsBest() {
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {

			this.loadingView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));

			if (this.answer != null) {
				PerformNetworkRequest request = SocialWebServiceManager.chooseAnswerAsBest(this.answer.getUniqueID(), this.getServiceCallback());
				this.requestsPerformed.put("chooseAnswerAsBest", request);

			} else {
				PerformNetworkRequest request = SocialWebServiceManager.chooseAnswerAsBest(this.answerID, this.getServiceCallback());
				this.requestsPerformed.put("chooseAnswerAsBest", request);
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	private void removeAnswerAsBest() {
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {

			this.loadingView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));

			if (this.answer != null) {
				PerformNetworkRequest request = SocialWebServiceManager.removeAnswerAsBest(this.answer.getUniqueID(), this.getServiceCallback());
				this.requestsPerformed.put("removeAnswerAsBest", request);

			} else {
				PerformNetworkRequest request = SocialWebServiceManager.removeAnswerAsBest(this.answerID, this.getServiceCallback());
				this.requestsPerformed.put("removeAnswerAsBest", request);
			}

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}
	
	/**
	 * Like markAsUnanswered, but its callback sets the root item both closed and answered, which
	 * hides the reply input.
	 */
	private void markAsAnswered(){
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){

			this.loadingView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));

			if(this.post!=null&& this.answer==null && this.comment==null){
				Log.d("ActivityConversation","markAsAnswered");
				PerformNetworkRequest request = SocialWebServiceManager.markPostAsAnswered(this.post.getUniqueID(), this.getServiceCallback());
				this.requestsPerformed.put("markPostAsAnswered", request);
			}else if(this.answer!=null){
				PerformNetworkRequest request = SocialWebServiceManager.markAnswerAsAnswered(this.answer.getUniqueID(), this.getServiceCallback());
				this.requestsPerformed.put("markAnswerAsAnswered", request);
			}else if (this.comment!=null){
				PerformNetworkRequest request = SocialWebServiceManager.markCommentAsAnswered(this.comment.getUniqueID(), this.getServiceCallback());
				this.requestsPerformed.put("markCommentAsAnswered", request);
			}

		}else{

			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	/**
	 * Reads the reply from selectedRowPosition-1, the row the delete menu was opened for. Sending
	 * the reply's content can raise an encoding error, which hides the overlay and shows the
	 * generic error dialog.
	 */
	private void deleteConversationForAnswer() {
		Log.d("ActivityConversation","deleteConversationForAnswer");
		try {
			SocialConversation conv = this.conversationsArray.get(this.selectedRowPosition-1);
			PerformNetworkRequest request = SocialWebServiceManager.deleteConversationForAnswerWithID(conv.getUniqueID(), conv.getAnswerId(), conv.getContent(), this.getServiceCallback());
			this.requestsPerformed.put("deleteConversationForAnswerWithID", request);
		} catch (UnsupportedEncodingException e) {
			this.loadingView.setVisibility(View.INVISIBLE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void deleteConversationForComment() {
		Log.d("ActivityConversation","deleteConversationForComment");
		try {
			SocialConversation conv = this.conversationsArray.get(this.selectedRowPosition-1);
			PerformNetworkRequest request = SocialWebServiceManager.deleteConversationForCommentWithID(conv.getUniqueID(),conv.getCommentId(),conv.getContent(), this.getServiceCallback());
			this.requestsPerformed.put("deleteConversationForCommentWithID", request);
		} catch (UnsupportedEncodingException e) {
			this.loadingView.setVisibility(View.INVISIBLE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	private void deleteConversationForPost() {
		Log.d("ActivityConversation","deleteConversationForPost");
		try {
			SocialConversation conv = this.conversationsArray.get(this.selectedRowPosition-1);
			PerformNetworkRequest request = SocialWebServiceManager.deleteConversationForPostWithID(conv.getUniqueID(), conv.getPostId(), conv.getContent(), this.getServiceCallback());
			this.requestsPerformed.put("deleteConversationForPostWithID", request);
		} catch (UnsupportedEncodingException e) {
			this.loadingView.setVisibility(View.INVISIBLE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();

		}
	}

	/**
	 * Deletes the root post with its group, content type and title. On success the callback closes
	 * the screen.
	 */
	private void deletePostWithID() {
		Log.d("ActivityConversation","deletePostWithID");
		try {
			PerformNetworkRequest request = SocialWebServiceManager.deletePostsWithID(this.post.getUniqueID(),this.post.getGroupID(),SocialPost.getIntOfContentType(this.post.getType()), this.post.getTitle(), this.getServiceCallback());
			this.requestsPerformed.put("deletePostsWithID", request);
		} catch (UnsupportedEncodingException e) {
			this.loadingView.setVisibility(View.INVISIBLE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void deleteAnswerWithID() {
		Log.d("ActivityConversation","deleteAnswerWithID");
		try {
			PerformNetworkRequest request = SocialWebServiceManager.deleteAnswerForPostWithID(this.answer.getUniqueID(),this.answer.getPostId(), this.answer.getContent(), this.getServiceCallback());
			this.requestsPerformed.put("deleteAnswerForPostWithID", request);
		} catch (UnsupportedEncodingException e) {
			this.loadingView.setVisibility(View.INVISIBLE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void deleteCommentWithID() {
		Log.d("ActivityConversation","deleteCommentWithID");
		try {
			PerformNetworkRequest request = SocialWebServiceManager.deleteCommentForPostWithID(this.comment.getUniqueID(),this.comment.getPostId(), this.comment.getContent(),this.getServiceCallback());
			this.requestsPerformed.put("deleteCommentForPostWithID", request);
		} catch (UnsupportedEncodingException e) {
			this.loadingView.setVisibility(View.INVISIBLE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Routes by substring of the type: "post", "answer" or "comment" go to the root-item
	 * endpoints, and anything else, such as "conversation", goes to the reply endpoint. The
	 * overlay is shown here, so the callback must hide it on both success and failure.
	 */
	private void addHelpfulVote(boolean helpful, String itemID, String type) {
		Log.d("ActivityConversation","addHelpfulVote");
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){
			
			FirebaseAnalytics.getInstance(this).logEvent("mark_helpful_conversation", null);
			
			this.loadingView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
			if(type.contains("post")){
				this.addHelpfulVoteToPost(helpful,itemID);
			}else if(type.contains("answer")){
				this.addHelpfulVoteToAnswer(helpful,itemID);
			}else if(type.contains("comment")){
				this.addHelpfulVoteToComment(helpful,itemID);
			}else{
				this.addHelpfulVoteToConversation(helpful,itemID);	
			}

		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void addHelpfulVoteToPost(boolean helpful, String itemID) {
		PerformNetworkRequest request = SocialWebServiceManager.addVoteForPostWithID(itemID, helpful, this.getServiceCallback());
		this.requestsPerformed.put("addVoteForPostWithID", request);
	}

	private void addHelpfulVoteToAnswer(boolean helpful, String itemID){
		this.loadingView.setVisibility(View.VISIBLE);
		this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
		PerformNetworkRequest request = SocialWebServiceManager.addVoteForAnswerWithID(itemID, helpful, this.getServiceCallback());
		this.requestsPerformed.put("addVoteForAnswerWithID", request);

	}
	private void addHelpfulVoteToComment(boolean helpful, String itemID){
		this.loadingView.setVisibility(View.VISIBLE);
		this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
		PerformNetworkRequest request = SocialWebServiceManager.addVoteForCommentWithID(itemID, helpful, this.getServiceCallback());
		this.requestsPerformed.put("addVoteForCommentWithID", request);
	}

	private void addHelpfulVoteToConversation(boolean helpful, String itemID){
		this.loadingView.setVisibility(View.VISIBLE);
		this.loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
		PerformNetworkRequest request = SocialWebServiceManager.addVoteForConversationWithID(itemID, helpful, this.getServiceCallback());
		this.requestsPerformed.put("addVoteForConversationWithID", request);
	}

	/**
	 * The follow-request helpers assume the root object they read is non-null. requestToFollowChat
	 * checks this before calling them.
	 */
	private void requestToFollowPost() {
		Log.d("ActivityConversation","requestToFollowPost");
		try {
			PerformNetworkRequest request = SocialWebServiceManager.followChatsOfPostWithID(this.post.getUniqueID(), this.getServiceCallback());
			this.requestsPerformed.put("followChatsOfPostWithID", request);
		} catch (UnsupportedEncodingException e) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void requestToFollowAnswer() {
		Log.d("ActivityConversation","requestToFollowAnswer");

		try {
			PerformNetworkRequest request = SocialWebServiceManager.followChatsOfAnswerWithID(this.answer.getUniqueID(), this.getServiceCallback());
			this.requestsPerformed.put("followChatsOfAnswerWithID", request);
		} catch (UnsupportedEncodingException e) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	private void requestToFollowComment() {
		Log.d("ActivityConversation","requestToFollowComment");
		try {
			PerformNetworkRequest request = SocialWebServiceManager.followChatsOfCommentWithID(this.comment.getUniqueID(), this.getServiceCallback());
			this.requestsPerformed.put("followChatsOfCommentWithID", request);
		} catch (UnsupportedEncodingException e) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Each fetch helper stores its request under the exact key the callback matches as reqType.
	 * Changing one of these strings means changing the matching check in getServiceCallback too.
	 */
	private void fetchConversationsForPost() {
		Log.d("ActivityConversation","fetchConversationsForPost");
		PerformNetworkRequest request = SocialWebServiceManager.fetchConversationsForPostID(this.post.getUniqueID(), this.getServiceCallback());
		this.requestsPerformed.put("fetchConversationsForPostID", request);
	}

	private void fetchConversationsForAnswer(){
		Log.d("ActivityConversation","fetchConversationsForAnswer");
		PerformNetworkRequest request = SocialWebServiceManager.fetchConversationsForAnswerID(this.answer.getUniqueID(), this.getServiceCallback());
		this.requestsPerformed.put("fetchConversationsForAnswerID", request);
	}

	private void fetchConversationsForComment(){
		Log.d("ActivityConversation","fetchConversationsForComment");
		PerformNetworkRequest request = SocialWebServiceManager.fetchConversationsForCommentID(this.comment.getUniqueID(), this.getServiceCallback());
		this.requestsPerformed.put("fetchConversationsForCommentID", request);
	}

	/**
	 * Used both for post threads and to load the parent post for the header of an answer or
	 * comment thread.
	 */
	private void fetchPostForGivenId(String sID) {
		Log.d("ActivityConversation","fetchPostForGivenId");
		PerformNetworkRequest request = SocialWebServiceManager.getPostWithID(sID, this.getServiceCallback());
		this.requestsPerformed.put("getPostWithID", request);
	}

	private void fetchAnswerForGivenId(String sID) {
		Log.d("ActivityConversation","fetchAnswerForGivenId");
		PerformNetworkRequest request = SocialWebServiceManager.getAnswerWithID(sID, this.getServiceCallback());
		this.requestsPerformed.put("getAnswerWithID", request);
	}

	private void fetchCommentForGivenId(String sID) {
		Log.d("ActivityConversation","fetchCommentForGivenId");
		PerformNetworkRequest request = SocialWebServiceManager.getCommentWithID(sID, this.getServiceCallback());
		this.requestsPerformed.put("getCommentWithID", request);
	}

	/**
	 * mediaInfo is null for a text-only reply. After the uploads it holds the image name and size
	 * from the type 0 upload.
	 */
	private void requestToAddConversationForPost(String postContent) { 
		try {
			PerformNetworkRequest request = SocialWebServiceManager.addConversationForPostID(this.post.getUniqueID(), postContent, this.mediaInfo, this.getServiceCallback());
			this.requestsPerformed.put("addConversationForPostID", request);
		} catch (UnsupportedEncodingException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	private void requestToAddConversationForAnswer(String postContent) {
		try {
			PerformNetworkRequest request = SocialWebServiceManager.addConversationForAnswerID(this.answer.getUniqueID(), postContent,this.mediaInfo, this.getServiceCallback());
			this.requestsPerformed.put("addConversationForAnswerID", request);
		} catch (UnsupportedEncodingException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	private void requestToAddConversationForComment(String postContent) {
		try {
			PerformNetworkRequest request = SocialWebServiceManager.addConversationForCommentID(this.comment.getUniqueID(), postContent, this.mediaInfo,this.getServiceCallback());
			this.requestsPerformed.put("addConversationForCommentID", request);
		} catch (UnsupportedEncodingException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.social_activity_backup_custom_dialog_there_was);
			builder.setMessage(text);
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	/**
	 * Created lazily and shared by every request of this activity. onPause sets it to null, so
	 * requests made after the next resume get a new callback.
	 */
	private SocialWebServiceManagerCallback serviceCallback;
	private SocialWebServiceManagerCallback getServiceCallback() {
		if (this.serviceCallback == null) {
			this.serviceCallback = new SocialWebServiceManagerCallback() {
				@SuppressWarnings("unchecked")
				public void requestComplete(Object obj, String reqType) {
					// The finished request is dropped from the tracking map first, so onPause will
					// not try to cancel it.
					ActivityConversation.this.requestsPerformed.remove(reqType);

					// The blocked list is replaced only when the response holds a "blocked_users"
					// array. A missing array keeps the old list, and an entry that cannot be read
					// is skipped.
					if (reqType.equalsIgnoreCase("fetchedBlockedUsersForAnswerWithID") || reqType.equalsIgnoreCase("fetchedBlockedUsersForPostWithID") || reqType.equalsIgnoreCase("fetchedBlockedUsersForCommentWithID")) {
						Log.d("ActivityConversation","requestComplete->"+reqType);
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						if (obj != null) {
							JSONObject data = (JSONObject)obj;
							Log.d("ActivityConversation","data->"+data);
							JSONArray blockedUsers = data.optJSONArray("blocked_users");
							if (blockedUsers != null) {
								ActivityConversation.this.blockedUserIds.clear();
								for (int i = 0; i < blockedUsers.length(); i++) {
									try {
										String id = blockedUsers.getString(i);
										ActivityConversation.this.blockedUserIds.add(id);
									}
									catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}
						}
					}
					// After the allowed list is replaced, the reply UI is checked again, because
					// isLimited depends on that list.
					if (reqType.equalsIgnoreCase("fetchAllowedUsersForAnswerWithID") || reqType.equalsIgnoreCase("fetchAllowedUsersForPostWithID") || reqType.equalsIgnoreCase("fetchAllowedUsersForCommentWithID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						if (obj != null) {
							JSONObject data = (JSONObject)obj;
							JSONArray allowedUsers = data.optJSONArray("allowed_users");
							Log.d("ActivityConversation","requestComplete->"+reqType);
							Log.d("ActivityConversation","allowedUsers->"+allowedUsers);
							if (allowedUsers != null) {
								ActivityConversation.this.allowedUserIds.clear();
								for (int i = 0; i < allowedUsers.length(); i++) {
									String id = allowedUsers.optString(i);
									ActivityConversation.this.allowedUserIds.add(id);
								}
								ActivityConversation.this.updateReplyUIOpenness();
							}
						}
					}
					// The response is a map whose "conversationsArray" object holds a
					// "conversations" array of {"conversation": {...}} entries. A reply is kept
					// only if its score is above 0 or the current user wrote it; for example, a
					// score-0 reply by someone else is left out.
					if (reqType.equalsIgnoreCase("fetchConversationsForPostID") || reqType.equalsIgnoreCase("fetchConversationsForAnswerID")|| reqType.equalsIgnoreCase("fetchConversationsForCommentID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						if (obj != null) {
							try {
								Map<Object, Object> data = (Map<Object, Object>)obj;
								JSONObject objData = (JSONObject)data.get("conversationsArray");
								ActivityConversation.this.conversationsArray.clear();
								JSONArray conversations = objData.getJSONArray("conversations");

								for (int i = 0; i < conversations.length(); i++) {
									JSONObject convoObj = conversations.getJSONObject(i);
									Map<Object, Object> map = SocialUtility.getMapOfJSonObject(convoObj.getJSONObject("conversation"));
									SocialConversation conversation = new SocialConversation(map);
									
									if (conversation.getScore() > 0 || UserAccountEngine.isCurrentUser(conversation.getUserInfo().getUniqueID())) {
										ActivityConversation.this.conversationsArray.add(conversation);
									}
								}

								// Loading has ended, so the loading row goes away, the input state
								// is checked again and the list is redrawn. Answer and comment
								// threads also refresh the header.
								ActivityConversation.this.isFetchingConversations = false;
								ActivityConversation.this.updateReplyUIOpenness();
								ActivityConversation.this.refreshConversationsListView();
								ActivityConversation.this.updateInputControls();
								if(reqType.equalsIgnoreCase("fetchConversationsForAnswerID")||reqType.equalsIgnoreCase("fetchConversationsForCommentID")){
									ActivityConversation.this.updateHeader();
								}
							} catch (Exception e) {
							}
						}
					}

					// Joining the room enables the input again, even if the realtime channel could
					// not be subscribed.
					if (reqType.equalsIgnoreCase("joinAnswerWithID") || reqType.equalsIgnoreCase("joinCommentWithID") || reqType.equalsIgnoreCase("joinPostWithID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						ActivityConversation.this.updateInputControls();
					}

					// Deleting a reply fetches the whole list again instead of removing the row
					// locally.
					if (reqType.equalsIgnoreCase("deleteConversationForAnswerWithID") || reqType.equalsIgnoreCase("deleteConversationForCommentWithID") || reqType.equalsIgnoreCase("deleteConversationForPostWithID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						ActivityConversation.this.fetchConversations();
					}

					// Deleting the root item leaves the thread, so the screen closes.
					if (reqType.equalsIgnoreCase("deletePostsWithID") || reqType.equalsIgnoreCase("deleteAnswerForPostWithID") || reqType.equalsIgnoreCase("deleteCommentForPostWithID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						ActivityConversation.this.onBackPressed();

					}

					// A vote on the root item returns "votes_count" and "helpful_votes_count". The
					// counts are written into the root object that was voted on, and the list is
					// redrawn to show them.
					if (reqType.equalsIgnoreCase("addVoteForPostWithID") || reqType.equalsIgnoreCase("addVoteForAnswerWithID") || reqType.equalsIgnoreCase("addVoteForCommentWithID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);

						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityConversation.this); 
						String text = ActivityConversation.this.getString(R.string.vote_posted_succesfully); 
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();

						Map<String, Integer> voteValues = (Map<String, Integer>) obj;


						if (reqType.equalsIgnoreCase("addVoteForPostWithID")) {
							ActivityConversation.this.post.setTotalVotesCount(voteValues.get("votes_count"));
							ActivityConversation.this.post.setHelpfulVotesCount(voteValues.get("helpful_votes_count"));
						} else if (reqType.equalsIgnoreCase("addVoteForAnswerWithID")) {
							ActivityConversation.this.answer.setTotalVotesCount(voteValues.get("votes_count"));
							ActivityConversation.this.answer.setHelpfulVotesCount(voteValues.get("helpful_votes_count"));
						} else {
							ActivityConversation.this.comment.setTotalVotesCount(voteValues.get("votes_count"));
							ActivityConversation.this.comment.setHelpfulVotesCount(voteValues.get("helpful_votes_count"));
						}
						ActivityConversation.this.refreshConversationsListView();
						ActivityConversation.this.updateInputControls();
						ActivityConversation.this.scrollToConversation();

					}

					// A reply vote does not return counts that this code uses, so all replies are
					// fetched again to show the new count.
					if (reqType.equalsIgnoreCase("addVoteForConversationWithID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);

						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityConversation.this); 
						String text = ActivityConversation.this.getString(R.string.vote_posted_succesfully); 
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();

						ActivityConversation.this.fetchConversations();

					}

					if (reqType.equalsIgnoreCase("followChatsOfPostWithID") || reqType.equalsIgnoreCase("followChatsOfAnswerWithID") || reqType.equalsIgnoreCase("followChatsOfCommentWithID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);

						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityConversation.this); 
						String text = ActivityConversation.this.getString(R.string.chat_follow_successful_text); 
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						dialog.show();
					}

					// When post is the root item, the loaded post leads to a fetch of its replies.
					// In an answer or comment thread, the post is used only for the header. If
					// postOwnerID was not given, it is filled from the post's author.
					if (reqType.equalsIgnoreCase("getPostWithID")) {

						if (obj != null) {
							ActivityConversation.this.post = (SocialPost)obj;
							if (ActivityConversation.this.postOwnerID == null) {
								ActivityConversation.this.postOwnerID = ActivityConversation.this.post.getUserInfo().getUniqueID();
							}
							if (ActivityConversation.this.answer == null && ActivityConversation.this.comment == null) {
								ActivityConversation.this.fetchConversationsForPost();
							} else {
								ActivityConversation.this.updateHeader();
							}
						}
					}

					// A loaded answer or comment starts two requests: one for its replies and one
					// for its parent post, which is used for the header.
					if (reqType.equalsIgnoreCase("getAnswerWithID")) {

						if (obj != null) {
							ActivityConversation.this.answer = (SocialAnswer)obj;
							ActivityConversation.this.fetchConversationsForAnswer();
							ActivityConversation.this.fetchPostForGivenId(ActivityConversation.this.answer.getPostId());

						}
					}


					if (reqType.equalsIgnoreCase("getCommentWithID")) {

						if (obj != null) {
							ActivityConversation.this.comment = (SocialComment)obj;
							ActivityConversation.this.fetchConversationsForComment();
							ActivityConversation.this.fetchPostForGivenId(ActivityConversation.this.comment.getPostId());

						}
					}


					// When the realtime connection is up, the new reply comes back through
					// onEvent, so it is added here only when that connection is down or missing;
					// this avoids showing it twice. In both cases the draft, the photo and
					// mediaInfo are cleared.
					if (reqType.equalsIgnoreCase("addConversationForPostID") || reqType.equalsIgnoreCase("addConversationForAnswerID") || reqType.equalsIgnoreCase("addConversationForCommentID")) {
						if (obj != null) {

							Pusher pusherInstance =UserAccountEngine.getPusherInstance();
							if(pusherInstance == null || pusherInstance.getConnection().getState() != ConnectionState.CONNECTED){
								Log.d("ActivityConversation","adding conversation from onEvent");
								ActivityConversation.this.conversationsArray.add((SocialConversation)obj);

								ActivityConversation.this.refreshConversationsListView();
								ActivityConversation.this.updateInputControls();
								ActivityConversation.this.scrollToEndOfChat();
							}
							ActivityConversation.this.addConversationEditText.setText("");
							ActivityConversation.this.croppedBitmap = null;
							ActivityConversation.this.hideShowPhotoPreview();
							ActivityConversation.this.mediaInfo = null;
							ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						}
					}


					// The response is read as a boolean string. Only "true" marks the root item
					// both answered and closed, and the reply UI is updated.
					if (reqType.equalsIgnoreCase("markPostAsAnswered") || reqType.equalsIgnoreCase("markAnswerAsAnswered") || reqType.equalsIgnoreCase("markCommentAsAnswered")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						if (obj != null) {
							boolean isAnswered =Boolean.valueOf(obj.toString());
							if(isAnswered){
								if(ActivityConversation.this.post!=null&& ActivityConversation.this.answer==null && ActivityConversation.this.comment==null){
									ActivityConversation.this.post.setIsClosed(isAnswered);
									ActivityConversation.this.post.setIsAnswered(isAnswered);
									
								}else if(ActivityConversation.this.answer!=null){
									ActivityConversation.this.answer.setIsClosed(isAnswered);
									ActivityConversation.this.answer.setIsAnswered(isAnswered);
								}else if (ActivityConversation.this.comment!=null){
									ActivityConversation.this.comment.setIsClosed(isAnswered);
									ActivityConversation.this.comment.setIsAnswered(isAnswered);
								}
								ActivityConversation.this.updateReplyUIOpenness();
								ActivityConversation.this.invalidateOptionsMenu();
							}
						}
					}

					// Only "true" here reopens the root item, clearing both closed and answered.
					if (reqType.equalsIgnoreCase("markPostAsUnanswered") || reqType.equalsIgnoreCase("markAnswerAsUnanswered") || reqType.equalsIgnoreCase("markCommentAsUnanswered") ) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						if (obj != null) {
							boolean isUnanswered =Boolean.valueOf(obj.toString());
							if(isUnanswered){

								if(ActivityConversation.this.post!=null&& ActivityConversation.this.answer==null && ActivityConversation.this.comment==null){
									ActivityConversation.this.post.setIsClosed(false);
									ActivityConversation.this.post.setIsAnswered(false);
								}else if(ActivityConversation.this.answer!=null){
									ActivityConversation.this.answer.setIsClosed(false);
									ActivityConversation.this.answer.setIsAnswered(false);
								}else if (ActivityConversation.this.comment!=null){
									ActivityConversation.this.comment.setIsClosed(false);
									ActivityConversation.this.comment.setIsAnswered(false);
								}

								ActivityConversation.this.updateReplyUIOpenness();
								ActivityConversation.this.invalidateOptionsMenu();
							}
						}
					}
					
					// The best-answer flag is set only when the server confirms with "true". The
					// removal below clears it only when the server returns "false". The popup is
					// rebuilt each time it opens, so its label follows the flag.
					if (reqType.equalsIgnoreCase("chooseAnswerAsBest")) {

						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						if (obj != null) {
							DisplayLogger.instance().debugLog(true, "Conversation", "obj->");
							if (obj != null) {
								boolean chosenAsBestAnswer = Boolean.valueOf(obj.toString());
								if (chosenAsBestAnswer) {
									ActivityConversation.this.answer.setChooseAsBestAnswer(chosenAsBestAnswer);
									ActivityConversation.this.invalidateOptionsMenu();

								}
							}
						}

					}

					if (reqType.equalsIgnoreCase("removeAnswerAsBest")) {

						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						if (obj != null) {
							DisplayLogger.instance().debugLog(true, "Conversation", "obj->");
							if (obj != null) {
								boolean chosenAsBestAnswer = Boolean.valueOf(obj.toString());
								if (!chosenAsBestAnswer) {
									ActivityConversation.this.answer.setChooseAsBestAnswer(chosenAsBestAnswer);
									ActivityConversation.this.invalidateOptionsMenu();

								}
							}
						}

					}

				}

				// Each failure removes its key, does its own clean-up, then shows one dialog: the
				// no-internet dialog when offline, otherwise a generic error after hiding the
				// overlay.
				public void requestFailed(Object obj, String reqType) {
					Log.d("ActivityConversation","requestFailed");
					Log.d("ActivityConversation","reqType" + reqType);
					ActivityConversation.this.requestsPerformed.remove(reqType);

					if (reqType.equalsIgnoreCase("followChatsOfPostWithID") || reqType.equalsIgnoreCase("followChatsOfAnswerWithID") || reqType.equalsIgnoreCase("followChatsOfCommentWithID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
					}

					if (reqType.equalsIgnoreCase("addVoteForPostWithID") || reqType.equalsIgnoreCase("addVoteForAnswerWithID") || reqType.equalsIgnoreCase("addVoteForCommentWithID") || reqType.equalsIgnoreCase("addVoteForConversationWithID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
					}

					if (reqType.equalsIgnoreCase("fetchConversationsForPostID") || reqType.equalsIgnoreCase("fetchConversationsForAnswerID")  || reqType.equalsIgnoreCase("fetchConversationsForCommentID")) {
						Log.d("conversation","fail fetching");

						ActivityConversation.this.isFetchingConversations = false;

						ActivityConversation.this.refreshConversationsListView();
						ActivityConversation.this.updateInputControls();

					}

					if (reqType.equalsIgnoreCase("deleteConversationForAnswerWithID") || reqType.equalsIgnoreCase("deleteConversationForCommentWithID") || reqType.equalsIgnoreCase("deleteConversationForPostWithID")
							|| reqType.equalsIgnoreCase("deletePostsWithID") || reqType.equalsIgnoreCase("deleteAnswerForPostWithID") || reqType.equalsIgnoreCase("deleteCommentForPostWithID")) {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
					}

					// If the root item fails to load, loading stops so the bar and list show the
					// empty state instead of the loading row.
					if (reqType.equalsIgnoreCase("getPostWithID") || reqType.equalsIgnoreCase("getAnswerWithID") || reqType.equalsIgnoreCase("getCommentWithID")) {
						ActivityConversation.this.isFetchingConversations = false;
						ActivityConversation.this.refreshConversationsListView();
						ActivityConversation.this.updateInputControls();

					}
					if(reqType.equalsIgnoreCase("removeAnswerAsBest") || reqType.equalsIgnoreCase("chooseAnswerAsBest")){
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
					}

					if (!ApplicationPeriodTrackerLite.hasInternetConnection()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityConversation.this);
						String text = ActivityConversation.this.getString(R.string.no_internet_text);
						builder.setMessage(text);
						builder.setPositiveButton(ActivityConversation.this.getString(R.string.button_ok), null);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						ActivityConversation.this.loadingView.setVisibility(View.INVISIBLE);
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityConversation.this);
						String text = ActivityConversation.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create(); 
						try {
							dialog.show();

						} catch (Exception e) {
						}
					}

				}
			};

		}
		return this.serviceCallback;
	}
	/**
	 * Static, and holds the activity only through a weak reference, so a pending link message does
	 * not keep a finished activity in memory.
	 */
	private final static class ClickHandler extends Handler {

		private final WeakReference<ActivityConversation> weakReference;

		public ClickHandler(ActivityConversation conversation) {
			this.weakReference = new WeakReference<ActivityConversation>(conversation);
		}

		@Override
		public void handleMessage (Message msg) {
			if (msg != null) {
				// msg.obj is the Uri of the tapped link, sent by the link formatter.
				Uri keyURL =(Uri)msg.obj;
				ActivityConversation conversation = this.weakReference.get();
				conversation.loadLinkWithURL(keyURL);
			}
		}
	}

	/**
	 * The scheme chooses the target screen and the scheme-specific part is the item ID. For
	 * example, "Answer_Link:42" opens a new conversation screen with selected_answer_ID "42". An
	 * unknown scheme opens a conversation screen with no ID extras.
	 */
	private void loadLinkWithURL(Uri url) {
		String scheme = url.getScheme();
		String urlID = url.getSchemeSpecificPart();
		// Only "http" and "https" open in the browser; other schemes are matched against the
		// in-app link names below.
		if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, url);
			this.startActivity(intent);
		} else if (scheme.equalsIgnoreCase("Survey_Link")) {
			Intent i = new Intent();
			i.putExtra("selected_survey_id", urlID);
			i.setClass(this, ActivitySurvey.class);
			this.startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);

		}else if (scheme.equalsIgnoreCase("SQuestion_Link")) {
			Intent i = new Intent();
			i.putExtra("selected_survey_id", urlID);
			i.putExtra("survey_style", true);
			i.setClass(this, ActivitySurvey.class);
			this.startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}else if (scheme.equalsIgnoreCase("Tip_Link")) {
			Intent i = new Intent();
			i.putExtra("selected_tip_id", urlID);
			i.setClass(this, ActivityTip.class);
			this.startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}else {
			Intent i = new Intent(this, ActivityConversation.class);
			if (scheme.equalsIgnoreCase("Question_Link")) {
				i.putExtra("selected_post_ID", urlID);
			} else if (scheme.equalsIgnoreCase("Answer_Link")) {
				i.putExtra("selected_answer_ID", urlID);
			} else if (scheme.equalsIgnoreCase("SQAnswer_Link")) {
				i.putExtra("selected_answer_ID", urlID);
			}else if (scheme.equalsIgnoreCase("Comment_Link")) {
				i.putExtra("selected_comment_ID", urlID);
			} else if (scheme.equalsIgnoreCase("Conversation_Link")) {
				i.putExtra("selected_conversation_ID", urlID);
			}
			this.startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}

	/**
	 * Uses the same priority as the other lookups: answer, then comment, then post, then the
	 * feed's type. It asks the server to join the room and names the channel by type and ID, for
	 * example "channel-comment-<id>". Nothing happens unless the user is active.
	 */
	private void joinRoom() {

		if(ApplicationPeriodTrackerLite.hasInternetConnection()){

			if(UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE){


				String channelName = "";
				Pusher pusher =UserAccountEngine.getPusherInstance();
				PerformNetworkRequest request = null;
				String key = "";
				if(this.answer == null && this.answerID == null){
					if((this.comment == null && this.commentID == null)){
						if(this.post == null && this.postID == null){
							if(this.feed != null && (this.feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE||this.feed.getContentType() ==PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE)){
								String joinID = this.feed.getTargetId();
								request = SocialWebServiceManager.joinAnswerWithID(joinID , this.getServiceCallback());
								key= "joinAnswerWithID";
								channelName = String.format("channel-answer-%s",joinID);
							}else if(this.feed != null && this.feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE){
								String joinID = this.feed.getTargetId();
								request = SocialWebServiceManager.joinCommentWithID(joinID , this.getServiceCallback());
								key= "joinCommentWithID";
								channelName = String.format("channel-comment-%s",joinID);
							}else if(this.feed != null && this.feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE){
								String joinID = this.feed.getSourceId();
								request = SocialWebServiceManager.joinPostWithID(joinID,this.getServiceCallback());
								key= "joinPostWithID";
								channelName = String.format("channel-post-%s",joinID);
							}
						}else{
							String joinID = this.postID;
							if(joinID == null){
								joinID = this.post.getUniqueID();
							}
							request = SocialWebServiceManager.joinPostWithID(joinID,this.getServiceCallback());
							key= "joinPostWithID";
							channelName = String.format("channel-post-%s",joinID);
						}
					}else{
						String joinID = this.commentID;
						if(joinID == null){
							joinID = this.comment.getUniqueID();
						}
						request = SocialWebServiceManager.joinCommentWithID(joinID,this.getServiceCallback());
						key= "joinCommentWithID";
						channelName = String.format("channel-comment-%s",joinID);
					}
				}else{
					String joinID = this.answerID;
					if(joinID == null){
						joinID = this.answer.getUniqueID();
					}
					request = SocialWebServiceManager.joinAnswerWithID(joinID,this.getServiceCallback());
					key= "joinAnswerWithID";
					channelName = String.format("channel-answer-%s",joinID);
				}

				// A subscription is made only when there is no channel yet and the connection is
				// up. If the library rejects it with IllegalArgumentException, the name is
				// unsubscribed and subscribed again.
				if(this.channel==null && channelName.length()>0 && pusher !=null){
					if(pusher != null && pusher.getConnection().getState() == ConnectionState.CONNECTED ){
						try{
							this.channel = pusher.subscribe(channelName);
						}catch (IllegalArgumentException e) {
							pusher.unsubscribe(channelName);
							this.channel = pusher.subscribe(channelName);
						}
					}

				}
				// The "conversation-create" event is bound on every join, whether the channel is
				// new or kept from before. If binding fails, the channel is subscribed again and
				// bound again.
				if(this.channel !=null){
					try {
						this.channel.bind("conversation-create", this);
					} catch (IllegalArgumentException e) {				
						this.channel = pusher.subscribe(channelName);
						this.channel.bind("conversation-create", this);
					}
				}	
				if (request != null) {
					this.requestsPerformed.put(key, request);
				}
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}


	/**
	 * Mirrors joinRoom's choice of item and sends the matching leave request. The channel is
	 * unsubscribed only while connected; otherwise it is kept, and the next joinRoom skips
	 * subscribing and only binds the event again.
	 */
	private void leaveRoom() {
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){
			if(UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE){
				Log.d("ActivityConversation","+leaveRoom");
				
				PerformNetworkRequest request = null;
				String key = "";

				if(this.answer == null && this.answerID == null){
					if((this.comment == null && this.commentID == null)){
						if(this.post == null && this.postID == null){
							if(this.feed != null && (this.feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE||this.feed.getContentType() ==PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE)){
								request = SocialWebServiceManager.leaveAnswerWithID(this.feed.getTargetId() , this.getServiceCallback());
								key= "leaveAnswerWithID";
							}else if(this.feed != null && this.feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE){
								request = SocialWebServiceManager.leaveCommentWithID(this.feed.getTargetId() , this.getServiceCallback());
								key= "leaveCommentWithID";
							}else if(this.feed != null && this.feed.getContentType() == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE){
								request = SocialWebServiceManager.leavePostWithID(this.feed.getSourceId(),this.getServiceCallback());
								key= "leavePostWithID";
							}
						}else{
							String joinID = this.postID;
							if(joinID == null){
								joinID = this.post.getUniqueID();
							}
							request = SocialWebServiceManager.leavePostWithID(joinID,this.getServiceCallback());
							key= "leavePostWithID";
						}
					}else{
						String joinID = this.commentID;
						if(joinID == null){
							joinID = this.comment.getUniqueID();
						}
						request = SocialWebServiceManager.leaveCommentWithID(joinID,this.getServiceCallback());
						key= "leaveCommentWithID";
					}
				}else{
					String joinID = this.answerID;
					if(joinID == null){
						joinID = this.answer.getUniqueID();
					}
					request = SocialWebServiceManager.leaveAnswerWithID(joinID,this.getServiceCallback());
					key= "leaveAnswerWithID";
				}

				if (request != null) {
					this.requestsPerformed.put(key, request);
				}

				Pusher pusher =UserAccountEngine.getPusherInstance();				
				if(this.channel !=null){
					if(pusher != null && pusher.getConnection().getState() == ConnectionState.CONNECTED ){
						Log.d("ActivityConversation",String.format("attempting to unsubscribe to channel->%s",this.channel.getName()));
						pusher.unsubscribe(this.channel.getName());
						this.subscribedToChannel = false;
						this.channel = null;
					}
				}

				Log.d("ActivityConversation","-leaveRoom");
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			String text = this.getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Runs on the realtime library's thread, so the update is moved to the UI thread. The payload
	 * is {"conversation": {...}}, parsed into a reply and appended, and the list scrolls to the
	 * end.
	 */
	@Override
	public void onEvent(String channelName,String eventName,String data) {
		final String paramData = data;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					JSONObject jsonObject = new JSONObject(paramData);
					jsonObject = jsonObject.optJSONObject("conversation");
					SocialConversation conversation = new SocialConversation(SocialUtility.getMapOfJSonObject(jsonObject));
					Log.d("ActivityConversation","adding conversation from onEvent");
					ActivityConversation.this.conversationsArray.add(conversation);
					ActivityConversation.this.refreshConversationsListView();
					ActivityConversation.this.updateInputControls();
					ActivityConversation.this.scrollToEndOfChat();
				} catch (JSONException e) {
					e.printStackTrace();

					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityConversation.this); 
					String text = ActivityConversation.this.getString(R.string.social_activity_backup_custom_dialog_there_was);
					builder.setMessage(text);
					builder.setPositiveButton(R.string.dialog_delete_OK, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}

		});
	}

	/**
	 * Records that the channel subscription succeeded. This flag is saved and restored but does
	 * not affect flow here.
	 */
	@Override
	public void onSubscriptionSucceeded(String arg0) {
		ActivityConversation.this.subscribedToChannel = true;
	}
	
	/**
	 * Builds the upload stream for one image type from the pending photo. Without a stream or a
	 * user, the chain stops and only the overlay is hidden.
	 */
	private void uploadToS3(int type) {
		Log.d("uploadToS3","type->"+type);
		ByteArrayInputStream bIS= SocialUtility.generateStreamToUpload(type,croppedBitmap);
		if(bIS!=null && UserAccountEngine.userInfo !=null){
			S3ImageUploader uploader = new S3ImageUploader(this.s3Handler,null,type, UserAccountEngine.userInfo.getUniqueID(), this.uniqueName);
			uploader.execute(bIS);
		}else{
			this.loadingView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Drives the upload chain. After each success the type goes up by one: type 0 records the
	 * media info, then types 1 and 2 are uploaded. When type 2 succeeds, imageType becomes 3 and
	 * the reply is sent. On a "403 Error" or "408 Error", the server time is requested once and
	 * the same step is retried.
	 */
	private static class HandlerForS3 extends Handler {
		private final WeakReference<ActivityConversation> parentReference;

		public HandlerForS3(ActivityConversation parent){
			parentReference = new WeakReference<ActivityConversation>(parent); 
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityConversation parentActivity = this.parentReference.get();
			if(msg!=null){
				@SuppressWarnings("unchecked")
				Map<String,String> msgMap = (Map<String,String>)msg.obj;
				// Trace: a type 0 success stores name and size, and imageType becomes 1. Type 1
				// succeeds and it becomes 2. Type 2 succeeds and it becomes 3, which is above 2,
				// so addConversationForType sends the reply.
				if(msgMap.get("s3_result").equals("true")){
					int type = Integer.valueOf(msgMap.get("type"));
					if(type==0){
						
						parentActivity.mediaInfo = new HashMap<String, String>();
						parentActivity.mediaInfo.put("name", msgMap.get("name"));
						parentActivity.mediaInfo.put("file_size", msgMap.get("file_size"));
					}
						parentActivity.imageType=++type;
						
						if(parentActivity.imageType<=2){

						parentActivity.uploadToS3(parentActivity.imageType);
						}else{

							parentActivity.addConversationForType();
						}
				}else{
					String errorMsg = msgMap.get("errorMessage");
					// Because hasRequestedServerTime is static, the retry through the server time
					// is tried only once per process; after that, these errors show the error
					// dialog.
					if(errorMsg.contains("408 Error") || errorMsg.contains("403 Error")){
						if(hasRequestedServerTime){
							parentActivity.loadingView.setVisibility(View.INVISIBLE);
							AlertDialog dialog = parentActivity.getDialogNeutral(parentActivity.getString(R.string.info),
									parentActivity.getString(R.string.activity_backup_custom_dialog_there_was),
									parentActivity.getString(R.string.button_ok),
									null);
							dialog.show();
						}else{

							parentActivity.s3ServerTimeRequest = WebServiceManager.getS3ServerTime(parentActivity.requestHandler);
						}
					}else{
						parentActivity.loadingView.setVisibility(View.INVISIBLE);
						AlertDialog dialog = parentActivity.getDialogNeutral(parentActivity.getString(R.string.info),
								parentActivity.getString(R.string.activity_backup_custom_dialog_there_was),
								parentActivity.getString(R.string.button_ok),
								null);
						dialog.show();
					}
				}
			}else{
				parentActivity.loadingView.setVisibility(View.INVISIBLE);
				AlertDialog dialog = parentActivity.getDialogNeutral(parentActivity.getString(R.string.info),
						parentActivity.getString(R.string.activity_backup_custom_dialog_there_was),
						parentActivity.getString(R.string.button_ok),
						null);
				dialog.show();
			}
		}

	}

	/**
	 * A successful server-time response marks the request as made and retries the upload step that
	 * failed. A null body takes the error path.
	 */
	private void processCorrectResponse(String response, String requestType) {

		if (requestType.equalsIgnoreCase("getS3ServerTime")) {
			hasRequestedServerTime = true;
			String serverTime = response;
			if(serverTime!=null){
				ActivityConversation.this.uploadToS3(ActivityConversation.this.imageType);
			}else{
				this.processErrorResponse(requestType);
			}

		}

	}

	/**
	 * Shows the error dialog when the server-time request fails, leaving the upload chain stopped.
	 */
	private void processErrorResponse(String requestType){
		if (requestType.equalsIgnoreCase("getS3ServerTime")) {

			AlertDialog dialog =this.getDialogNeutral(this.getString(R.string.backup_error_title_text),
					this.getString(R.string.backup_error_message_text),
					this.getString(R.string.button_ok),
					null);
			dialog.show();
		} 
	}

	/**
	 * Static, and holds the activity only through a weak reference. Cancelled requests are
	 * ignored. HTTP 200 or 201 passes the "input_stream" text as the response, and any other
	 * status takes the error path. The stored request is then set to null.
	 */
	private static class RequestHandler extends Handler {
		WeakReference<ActivityConversation> parentReference;

		public RequestHandler(ActivityConversation parent) {
			this.parentReference = new WeakReference<ActivityConversation>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
				ActivityConversation parentActivity = parentReference.get();

				@SuppressWarnings("unchecked")
				Map<String, Object> resp = (Map<String, Object>)msg.obj;
				int status = Integer.valueOf(resp.get("http_status").toString());
				String requestType = String.valueOf(resp.get("request_name"));
				
				//request succeeded
				if(status == 200 || status == 201) {
					
					String line= resp.get("input_stream").toString();
					
					parentActivity.processCorrectResponse(line,requestType);	
					
				}else{
					
					parentActivity.processErrorResponse(requestType);
				}
				parentActivity.s3ServerTimeRequest = null;
			}

		}
	}
}
