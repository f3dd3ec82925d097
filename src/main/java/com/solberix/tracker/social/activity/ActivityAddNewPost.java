/*
 * Lets the user write a new post for a social group, or an answer or comment on an existing post,
 * with an optional photo. A photo from the camera or gallery goes to ActivityImageEditor, which
 * hands the cropped result back through the static SocialUtility.croppedBitmap; onResume then
 * takes it up. When Post is tapped, a post with a photo first uploads it in three passes
 * (imageType 0, 1, 2), chained one after another through S3Handler, and only then sends the post
 * request that matches its type. A post without a photo sends that request at once. Each web
 * request is stored in requestsPerformed under the same name that the shared response callback
 * later gets as reqType, so onPause can cancel whatever is still running. Typing also starts a
 * related-posts lookup one second after the last keystroke.
 */
package com.solberix.tracker.social.activity;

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
import android.content.res.ColorStateList;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.social.activity.SocialPost.PTPOST_TYPE;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3ImageUploader;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Both handlers are built in the constructor because they are final fields. Each holds the
 * activity only through a WeakReference.
 */
public class ActivityAddNewPost extends SuperActivity{
	
	/**
	 * Request codes for startActivityForResult. CAMERA_REQUEST and PHOTOLIBRARY_REQUEST also go to
	 * the editor as the "image_source" extra, through photoSelectedFrom.
	 */
	private static final int CAMERA_REQUEST = 1888; 
	private static final int PHOTOLIBRARY_REQUEST = 2888;
	private static final int EDITIMAGE_REQUEST = 4888;
	/**
	 * Request code that onRequestPermissionsResult matches before it opens the gallery picker.
	 */
	private final int PERMISSION_READ_EXTERNAL = 10;
	
	private ImageView previewImageView;
	private LinearLayout relatedPostsLayout;
	private EditText newPost;
	
	/**
	 * Read from the "for_ttc" extra. When true, the text is prefilled, the editor starts in the
	 * kept-image state and related-post lookups are skipped.
	 */
	private boolean isForTTC;
	private boolean isFromGuidelines;
	private String ttcPostMessage;
	/**
	 * When non-null, the screen replies to this post instead of creating one, and the post-type
	 * toggle is hidden.
	 */
	private SocialPost post;
	/**
	 * Target group for new posts. A getPostTypesGroup() value of 1 in its post settings makes
	 * "question" mean the survey-style question type.
	 */
	private SocialGroup group;
	
	private String backTitle;
	/**
	 * Absolute file path of the chosen photo, passed to the image editor. It is kept across
	 * recreation so the editor can be reopened.
	 */
	private String photoPostedPath;
	private int photoSelectedFrom;
	/**
	 * Set from the editor's result and read by afterImageEditing in onResume to decide whether to
	 * keep or clear the photo.
	 */
	private boolean hasCroppedSuccessfully;
	/**
	 * The image to upload. Whether it is null decides if a post goes through the three-pass upload
	 * or straight to the web request.
	 */
	private Bitmap croppedBitmap;
	private Button rightBarButton;
	/**
	 * Text colours of the post button, saved when it is greyed out and restored by
	 * enablePostButton.
	 */
	private ColorStateList postButtonTextColors;
	private PTPOST_TYPE typeOfPost;
	
	private View loadingView;
	private TextView loadingTextView;
	/**
	 * Set on back. addNewPostByType then sends nothing, so an upload that ends after the user
	 * leaves does not create a post.
	 */
	private boolean isPostInterrupted;
	/**
	 * True while ActivityImageEditor is launched, so that recreating this activity does not open a
	 * second editor.
	 */
	private boolean isEditorOpen;
	/**
	 * Name and file size reported by the first upload pass (type 0). It goes with every post,
	 * answer or comment request and stays null when there is no photo.
	 */
	private Map<String, String> mediaInfo;
	private SocialFeed feedLinked;
	
	/**
	 * Upload pass in progress: 0, 1 or 2. A value of 3 means all passes are done.
	 */
	private int imageType;
	/**
	 * Random UUID made once per post attempt and shared by all three upload passes, so they belong
	 * to one image set.
	 */
	private String uniqueName;
	/**
	 * Made lazily by getResponseCallback and dropped in onPause.
	 */
	private SocialWebServiceManagerCallback responseCallback;
	private ArrayList<Object> relatedPostArrayList;
	/**
	 * True when the last related-posts response had a "finalContents" value below 1.
	 */
	private boolean isRelatedPostFinalContents;
	private HashMap<Object, Object> textForHighlight;
	/**
	 * Static and reset by every uploadToS3 call. It limits the server-time recovery after an S3
	 * 403/408 error to one attempt per upload pass.
	 */
	private static boolean hasRequestedServerTime;
	private static String serverTime;
	
	private final S3Handler s3Handler;
	private final ActivityAddNewPost.RequestHandler requestHandler;
	/**
	 * Server-time request in flight. onPause cancels it, and RequestHandler clears it after each
	 * response.
	 */
	private NetworkRequest s3ServerTimeRequest;
	/**
	 * In-flight web requests keyed by request name. The key is the reqType string that the
	 * callback receives, which it uses to remove the entry.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;
	/**
	 * Created on first use by the text watcher and reused, so that removeCallbacks can cancel the
	 * pending lookup.
	 */
	private Handler delayHandler;
	
	public ActivityAddNewPost(){
		super();
		s3Handler = new S3Handler(this);
		requestHandler = new ActivityAddNewPost.RequestHandler(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_post);
		// State is reset here because the launch extras and the saved state below may override it.
		hasCroppedSuccessfully=false;
		isPostInterrupted = false;
		isEditorOpen = false;
		relatedPostArrayList = new ArrayList<Object>();
		isRelatedPostFinalContents = false;
		textForHighlight = new HashMap<Object, Object>();
		requestsPerformed = new HashMap<String, PerformNetworkRequest>();
		//back button title
		Bundle b = getIntent().getExtras();
		if (b!=null){
			backTitle = b.getString("back_button_title");
			group = b.getParcelable("selected_group");
			post = b.getParcelable("selected_post");
			isFromGuidelines = b.getBoolean("from_guidelines");
			isForTTC = b.getBoolean("for_ttc");
			ttcPostMessage = b.getString("post_message");
			Log.d("ActivityAddNewPost", "isForTTC->"+isForTTC);
			// In this mode afterImageEditing takes its keep-image branch, so a bitmap already left
			// in SocialUtility.croppedBitmap is shown instead of cleared.
			if (isForTTC)
				hasCroppedSuccessfully = true;
		}
		
		loadingView = findViewById(R.id.layout_add_post_loading);
		// The loading overlay takes every touch, so the form beneath it cannot be edited or tapped
		// while a request runs.
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		loadingView.setVisibility(View.INVISIBLE);
		loadingTextView = (TextView)findViewById(R.id.textView_loading);
		
		TextView titleText = (TextView)findViewById(R.id.textview_titlebar_add_new_post);
		titleText.setText(getString(R.string.new_post_title));
		// A reply takes its type from the parent post, so the type buttons are hidden.
		if (post!=null){
			typeOfPost = post.getType();
			findViewById(R.id.layout_add_post_toggle_buttons).setVisibility(View.GONE);
		}else{
			// When there is no group, the question type is the standard one.
			if (group!=null && group.getPostSettings().getPostTypesGroup()==1)
				typeOfPost = PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION;
			else
				typeOfPost = PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION;
			togglePostType();
			
			Button questionButton = (Button)findViewById(R.id.radioButton_question);
			Button surveyButton = (Button)findViewById(R.id.radioButton_survey);
			Button tipButton = (Button)findViewById(R.id.radioButton_tip);
			questionButton.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					addQuestion(v);
				}
			});
			surveyButton.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					addSurvey(v);
				}
			});
			tipButton.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					addTip(v);
				}
			});
		}
		
		relatedPostsLayout = (LinearLayout)findViewById(R.id.layout_related_posts);
		relatedPostsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadRelatedPostsPage(v);
			}
		});
		newPost=(EditText)findViewById(R.id.editText_add_post);
		// Each edit reschedules the debounced related-posts lookup.
		newPost.addTextChangedListener(tw);
		newPost.setSingleLine(false);
		
		if (isForTTC)
			newPost.setText(ttcPostMessage);
		
		previewImageView = (ImageView)findViewById(R.id.imageview_add_post_photo_preview);
		rightBarButton = (Button)findViewById(R.id.button_add_post_right_item);
		
		// Lets a user-state broadcast show the post button later. The receiver is unregistered in
		// onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
		
		// Restores what onSaveInstanceState stored. If a photo path was saved while the editor was
		// closed, the editor is reopened for that photo.
		if (savedInstanceState!=null){
			isEditorOpen = savedInstanceState.getBoolean("editor_open");
			photoPostedPath = savedInstanceState.getString("photoPostedPath");
    		if (photoPostedPath!=null && !isEditorOpen){
    			loadImageEditor();
    		}
    		String newPostText = savedInstanceState.getString("newPost");
    		if (newPostText!=null){
    			newPost.setText(newPostText);
    		}
    		// The saved type replaces the one chosen from the extras above, and the buttons are
    		// restyled to match it.
    		typeOfPost = (PTPOST_TYPE) savedInstanceState.getSerializable("post_type");
    		togglePostType();
    		isFromGuidelines = savedInstanceState.getBoolean("isFromGuidelines");
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		this.applySkin();
		
		// The related-posts bar stays hidden after each resume until a new lookup returns results.
		relatedPostsLayout.setVisibility(View.INVISIBLE);
		// A local Handler delays showing the keyboard by one second. The delayHandler field is
		// left for the text watcher.
		Handler delayHandler = new Handler();
		delayHandler.postDelayed(showKeyboardDelayRunnable, 1000);
		
		// onActivityResult runs before onResume, so the editor's result flag is already set when
		// this checks it.
		afterImageEditing();
		// Posting is offered only to an active account. mMessageReceiver can show the button
		// later.
		if (UserAccountEngine.getStatus()== User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
			rightBarButton.setVisibility(View.VISIBLE);
		else
			rightBarButton.setVisibility(View.GONE);
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Later requests get a fresh callback from getResponseCallback.
		responseCallback = null;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(newPost, 0); 
		
		Log.d("ACTIVITYADDNEWPOST", "onStop->removing requests");
		// Every request still in requestsPerformed is cancelled when the screen pauses.
		if (requestsPerformed.size()>0){
			Log.d("ACTIVITYADDNEWPOST", "onStop->removing requests");
			Log.d("ACTIVITYADDNEWPOST", "requestsPerformed"+requestsPerformed);
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
		if (s3ServerTimeRequest!=null)
			s3ServerTimeRequest.cancel(true);
	}
	@Override
	public void onDestroy(){
		// Stops the user-state broadcasts and frees the cropped bitmap's pixel memory.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		if (croppedBitmap!=null){
			croppedBitmap.recycle();
			croppedBitmap = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_add_post_titlebar);
		setBackgroundById(R.id.button_add_post_right_item);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after leaving, so an upload or request still finishing will not send the post.
		isPostInterrupted = true;
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result code of 1003 from any launched activity carries a "feed_linked" feed. Its link
		// string is appended to the current text after a space.
		if (resultCode==1003) {
			feedLinked = data.getExtras().getParcelable("feed_linked");
			String newPostText = newPost.getText().toString();
			newPostText+=" "+SocialFeed.getLinkStringFromFeed(feedLinked);
			newPost.setText(newPostText);
		}

		// The camera image is looked up first as selectedNewImage.jpg in the app's files
		// directory. Otherwise the returned URI is resolved to a path through the MediaStore DATA
		// column.
		if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) { 
			String path = null;
			try{
				File out = new File(getFilesDir(), "selectedNewImage.jpg");
				if(out.exists()) {
					path = out.getAbsolutePath();
				}else{
					if (data!=null){
						Uri chosenImageUri = data.getData();
	
						ContentResolver cr = ApplicationPeriodTrackerLite.getInstance().getBaseContext().getContentResolver();
						    String[] projection = {MediaStore.MediaColumns.DATA};
						    Cursor cursor = cr.query(chosenImageUri, projection, null, null, null);
						    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
						    cursor.moveToFirst();
						    
						    path = cursor.getString(column_index);
						    cursor.close();
					}
				}
				// If no path was found, loadImageEditor does nothing and the screen stays
				// unchanged.
				photoPostedPath = path;
				photoSelectedFrom = CAMERA_REQUEST;
				
				loadImageEditor();
				
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A gallery pick is resolved to a file path through the MediaStore DATA column, then sent
		// to the editor. Any failure is ignored and leaves the screen unchanged.
		if (requestCode == PHOTOLIBRARY_REQUEST && resultCode == Activity.RESULT_OK && data!=null) { 
		
			try{
				Uri chosenImageUri = data.getData();
				if (chosenImageUri!=null){
				
					String path = null;
	
					ContentResolver cr = ApplicationPeriodTrackerLite.getInstance().getBaseContext().getContentResolver();

					String[] projection = {MediaStore.MediaColumns.DATA};
				    Cursor cursor = cr.query(chosenImageUri, projection, null, null, null);
				    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				    cursor.moveToFirst();	    
				    path = cursor.getString(column_index);
				    cursor.close();

					photoPostedPath = path;
					photoSelectedFrom = PHOTOLIBRARY_REQUEST;
					
					loadImageEditor();
				}
			}catch (Exception e) {}
		}
		
		// This only records the outcome. afterImageEditing in the following onResume takes the
		// bitmap or clears the photo.
		if (requestCode == EDITIMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
			hasCroppedSuccessfully = true;
			isEditorOpen = false;
		} else if (requestCode == EDITIMAGE_REQUEST && resultCode == Activity.RESULT_CANCELED) {
			hasCroppedSuccessfully = false;
			isEditorOpen = false;
		}
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// Keys must match the ones onCreate reads back. Empty text and a null path are not stored.
		super.onSaveInstanceState(savedInstanceState);
		if (photoPostedPath!=null)
			savedInstanceState.putString("photoPostedPath", photoPostedPath);
		if (newPost.length()>0)
			savedInstanceState.putString("newPost", newPost.getText().toString());
		savedInstanceState.putBoolean("editor_open", isEditorOpen);
		savedInstanceState.putSerializable("post_type", typeOfPost);
		savedInstanceState.putBoolean("isFromGuidelines", isFromGuidelines);
	}
	
	public void backClick(View v){
		// Returns result code 10000 with the launch intent when in the for_ttc mode and not opened
		// from guidelines.
		if (isForTTC && !isFromGuidelines){
			Intent i = getIntent();
			setResult(10000, i);
		}
		onBackPressed();
	}
	public void clickRightItem(View v){
		proceedAddingNewPost();
	}
	public void onClickLink(View v) {
	}
	/**
	 * The camera is told to write to ImageFileContentProvider.CONTENT_URI. The result arrives in
	 * onActivityResult under CAMERA_REQUEST.
	 */
	public void onAddPhotoFromCamera(View v){
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "captured_image.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);
	    startActivityForResult(intent, CAMERA_REQUEST);
	}
	public void onAddPhotoFromLibrary(View v){
			// Below KitKat the generic content picker is used. Newer versions pick from external
			// MediaStore images once read permission is granted; otherwise
			// onRequestPermissionsResult opens the picker if the grant arrives.
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
				Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, PHOTOLIBRARY_REQUEST);
			}else{
				if (CommonUtils.isReadExternalPermissionGranted(this, PERMISSION_READ_EXTERNAL)){
					Intent galleryIntent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(galleryIntent, PHOTOLIBRARY_REQUEST);
				}
			}
	}
	public void onCloseClick(View v){
		// Dropping both values makes the next Post tap take the text-only path.
		photoPostedPath = null;
		croppedBitmap = null;
		this.hideShowPhotoPreview(false);
	}
	
	private void proceedAddingNewPost(){
		// A post needs text or a photo. For example, empty text with a cropped image passes, while
		// empty text without one shows a hint that fits the type.
		if ( (newPost.length()<=0 && croppedBitmap==null) ){
			//nothing to post, tell the user what is missing for this post type
			
			String message;
			if (typeOfPost == PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION || 
					typeOfPost == PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION)
				message = getString(R.string.empty_question_text);
			else if (typeOfPost == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION)
				message = getString(R.string.empty_survey_question_text);
			else 
				message = getString(R.string.empty_tip_text);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddNewPost.this);
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			try{
				dialog.show();
			}catch(Exception e){}

		}else{
			Button postNavButton = (Button)findViewById(R.id.button_add_post_right_item);
			// The post button is disabled before any request starts, so a second tap cannot send
			// the same post twice; it is enabled again when the post fails.
			postNavButton.setEnabled(false);
			postButtonTextColors = postNavButton.getTextColors();
			postNavButton.setTextColor(Color.GRAY);
			// Starts the first upload pass with a new UUID. S3Handler chains passes 1 and 2 and
			// then calls addNewPostByType, so the post request is sent only after all uploads
			// succeed.
			if (croppedBitmap!=null){
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(newPost.getWindowToken(), 0);
				loadingView.setVisibility(View.VISIBLE);
				uniqueName = UUID.randomUUID().toString();
				imageType = 0;
				uploadToS3(imageType);
			}else{
				//no image added
				addNewPostByType();
			}
		}
	}
	
	//called by onResume()
	private void afterImageEditing(){
		// The bitmap is taken from the static handoff and the static is cleared, so each editor
		// result is used only once.
		Log.d("ACTIVITYADDNEWPOST", "afterImageEditing()");
		if (hasCroppedSuccessfully){
			if (SocialUtility.croppedBitmap!=null){
				croppedBitmap = SocialUtility.croppedBitmap;
				SocialUtility.croppedBitmap = null;
			}
			
			hasCroppedSuccessfully = true;
			hideShowPhotoPreview(true);
			
		}else{
			croppedBitmap = null;
			photoPostedPath=null;
			hideShowPhotoPreview(false);
		}
	}
	
	private void loadImageEditor(){
		// isEditorOpen is set before launching, so saved state taken while the editor is up does
		// not reopen it.
		if (photoPostedPath!=null){
			isEditorOpen = true;
			Intent i = new Intent(this, ActivityImageEditor.class);
			i.putExtra("image_path", photoPostedPath);
			i.putExtra("image_source", photoSelectedFrom);
			startActivityForResult(i, EDITIMAGE_REQUEST);
		}
	}
	
	private void addNewPostByType(){
		// A reply to a survey or survey-style question is sent as an answer, and a reply to a tip
		// as a comment. For an existing post of any other type no request is sent.
		if (!isPostInterrupted){
    	    if (post!=null){
    	    	if (post.getType()==PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION || 
    	    			post.getType()==PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION)
    	    		requestToAddAnswer();
    	    	else if (post.getType()==PTPOST_TYPE.PTPOST_TYPE_TIP)
    	    		requestToAddComment();
    	    }else{
    	    	requestToAddPost(typeOfPost);
    	    }
    	}
	}
	
	//---Upload to S3---//
	private void uploadToS3(int type){
		
    // Each pass starts with a fresh one-time allowance for the server-time retry after a 403 or
    // 408 error.
    hasRequestedServerTime = false;
	Log.d("uploadToS3", "type->"+type);
	
	// Builds the byte stream for this pass from the cropped bitmap. With no stream or no signed-in
	// user, the attempt ends and the form is usable again.
	ByteArrayInputStream bIS = SocialUtility.generateStreamToUpload(type, croppedBitmap);
	if (bIS!=null && UserAccountEngine.userInfo!=null){
		// The uploader reports success or failure to s3Handler, which moves on to the next pass.
		S3ImageUploader uploader = new S3ImageUploader(s3Handler, null, type, 
				UserAccountEngine.userInfo.getUniqueID(), uniqueName);
		uploader.execute(bIS);
	}else{
		loadingView.setVisibility(View.INVISIBLE);
		enablePostButton();
	}

	}
	/**
	 * true - show image view, hide add photo,
	 * false - hide image view, show add photo buttons
	 */
	private void hideShowPhotoPreview(boolean showImageView){
		// The preview shows a copy scaled down to about 100 by 100. croppedBitmap stays full size
		// for upload.
		View photoView = findViewById(R.id.layout_load_photo);
		View cameraView = findViewById(R.id.layout_load_camera);
		View previewView = findViewById(R.id.relative_add_post_image_preview);
		
		if (showImageView && croppedBitmap!=null){
			Bitmap bSmallest = BitmapManipulatorUtil.decodeSampledBitmapFromBitmap(croppedBitmap, 100, 100);
			previewImageView.setImageBitmap(bSmallest);
			previewView.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.INVISIBLE);
			cameraView.setVisibility(View.INVISIBLE);
		
		}else{
			
			previewView.setVisibility(View.INVISIBLE);
			photoView.setVisibility(View.VISIBLE);
			cameraView.setVisibility(View.VISIBLE);
			previewImageView.setImageDrawable(null);
		}
	}
	
	private void loadRelatedPostsPage(View v) {
	}
	
	private void togglePostType(){
		// The three buttons act as one segmented control: the selected one gets the pressed
		// background. Both question types highlight the question button.
		Button questionButton = (Button)findViewById(R.id.radioButton_question);
		Button surveyButton = (Button)findViewById(R.id.radioButton_survey);
		Button tipButton = (Button)findViewById(R.id.radioButton_tip);
		
		if (typeOfPost == PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION || 
				typeOfPost == PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION){
			
			questionButton.setBackgroundResource(R.drawable.bg_rounded_left_pressed);
			surveyButton.setBackgroundResource(R.drawable.bg_no_rounded);
			tipButton.setBackgroundResource(R.drawable.bg_rounded_right);
			
		}else if (typeOfPost == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION){
			
			questionButton.setBackgroundResource(R.drawable.bg_rounded_left);
			surveyButton.setBackgroundResource(R.drawable.bg_no_rounded_pressed);
			tipButton.setBackgroundResource(R.drawable.bg_rounded_right);
			
		}else if (typeOfPost == PTPOST_TYPE.PTPOST_TYPE_TIP){
			
			questionButton.setBackgroundResource(R.drawable.bg_rounded_left);
			surveyButton.setBackgroundResource(R.drawable.bg_no_rounded);
			tipButton.setBackgroundResource(R.drawable.bg_rounded_right_pressed);
		}
	}
	
	private void addQuestion(View v){
		Log.d("ACTIVITYADDNEWPOST", "addQuestion");
		
		// Uses the same rule as onCreate: getPostTypesGroup() == 1 selects the survey-style
		// question.
		if (group.getPostSettings().getPostTypesGroup()==1)
			typeOfPost = PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION;
		else
			typeOfPost = PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION;
		
		togglePostType();
		
	}
	private void addSurvey(View v){
		Log.d("ACTIVITYADDNEWPOST", "addSurvey");
		
		typeOfPost = PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION;
		togglePostType();
		
	}
	private void addTip(View v){
		Log.d("ACTIVITYADDNEWPOST", "addTip");
		
		typeOfPost = PTPOST_TYPE.PTPOST_TYPE_TIP;
		togglePostType();
	}

	private void fetchRelatedPosts(){
		// Skipped in the for_ttc mode. The progress bar is shown only while the related-posts bar
		// is already visible.
		if (!isForTTC){
			Log.d("ACTIVITYADDNEWPOST", "fetchRelatedPosts");
			ProgressBar loadingBar = (ProgressBar)findViewById(R.id.progressBar_loading);
			if (relatedPostsLayout.getVisibility()==View.VISIBLE && loadingBar!=null)
				loadingBar.setVisibility(View.VISIBLE);
			
			if (ApplicationPeriodTrackerLite.hasInternetConnection()){
					
					PerformNetworkRequest request;
					// The group ID comes from the group, or else from the replied-to post. With
					// neither, no lookup is made. Page 1 of results is requested.
					String groupID = null;
					if (group!=null)
						groupID = group.getUniqueID();
					else if (post!=null)
						groupID = post.getGroupID();
					if (groupID!=null){
						request = SocialWebServiceManager.getRelatedPostsWithText(newPost.getText().toString(), 
								groupID, 1, getResponseCallback());	
						// The key matches the reqType that getResponseCallback handles for this
						// lookup.
						requestsPerformed.put("getRelatedPostsWithText", request);
					}
				
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
				String text = getString(R.string.no_internet_text);
				builder.setMessage(text);
				builder.setPositiveButton(getString(R.string.button_ok), null);
				try{
					builder.show();
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Sends the text, the type's integer code from SocialPost.getIntOfContentType and mediaInfo to
	 * the group. mediaInfo is null for a text-only post.
	 */
	private void requestToAddPost(PTPOST_TYPE type){
		Log.d("ACTIVITYADDNEWPOST", "requestToAddPost");
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(newPost.getWindowToken(), 0);
		
		if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			
			loadingView.setVisibility(View.VISIBLE);
			loadingTextView.setText(getString(R.string.progress_bar_please_wait));
			try{
				String s = "";
				if (newPost.getText().toString()!=null)
					s = newPost.getText().toString();
				
				PerformNetworkRequest request;
				request = SocialWebServiceManager.addPostsForGroupID(group.getUniqueID(), s,
						SocialPost.getIntOfContentType(type),
						mediaInfo, getResponseCallback());
				
				requestsPerformed.put("addPostsForGroupID", request);
			}catch(UnsupportedEncodingException uEx){
				loadingView.setVisibility(View.INVISIBLE);
				enablePostButton();
			}
		}else{
			enablePostButton();
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddNewPost.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			try{
				dialog.show();
			}catch(Exception e){}
		}
	}
	/**
	 * Adds the text and mediaInfo as an answer to the existing post. It has the same offline and
	 * encoding fallbacks as requestToAddPost, and also shows an error dialog on encoding failure.
	 */
	private void requestToAddAnswer(){
		Log.d("ACTIVITYADDNEWPOST", "requestToAddAnswer");
		if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			loadingView.setVisibility(View.VISIBLE);
			loadingTextView.setText(getString(R.string.progress_bar_please_wait));
			
			try{
				PerformNetworkRequest request;
			
				String s = "";
				if (newPost.getText().toString()!=null)
					s = newPost.getText().toString();
				request = SocialWebServiceManager.addAnswerForPostWithID(post.getUniqueID(), s,
						mediaInfo,getResponseCallback());
				requestsPerformed.put("addAnswerForPostWithID", request);
			}catch(UnsupportedEncodingException uEx){
				loadingView.setVisibility(View.INVISIBLE);
				enablePostButton();
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddNewPost.this);
				String text = getString(R.string.activity_backup_custom_dialog_there_was);
				builder.setMessage(text);
				builder.setPositiveButton(R.string.dialog_delete_OK, null);
				AlertDialog dialog = builder.create();
				try{
					dialog.show();
				}catch(Exception e){}
			}
		}else{
			enablePostButton();
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddNewPost.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			try{
				dialog.show();
			}catch(Exception e){}
		}
	}
	/**
	 * Adds the text and mediaInfo as a comment on the existing post, with the "posting" text on
	 * the overlay.
	 */
	private void requestToAddComment(){
		
		if (ApplicationPeriodTrackerLite.hasInternetConnection()){
			
			loadingView.setVisibility(View.VISIBLE);
			loadingTextView.setText(getString(R.string.posting_text));
			try{
				Log.d("ACTIVITYADDNEWPOST", "addCommentForPostWithID");
				PerformNetworkRequest request;
				
				String s = "";
				if (newPost.getText().toString()!=null)
					s = newPost.getText().toString();
				request = SocialWebServiceManager.addCommentForPostWithID(post.getUniqueID(), s,
						mediaInfo, getResponseCallback());
				requestsPerformed.put("addCommentForPostWithID", request);
			}catch(UnsupportedEncodingException uEx){
				loadingView.setVisibility(View.INVISIBLE);
				enablePostButton();
			}
		}else{
			enablePostButton();
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddNewPost.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			try{
				dialog.show();
			}catch(Exception e){}
		}
	}
	//---NETWORK RESPONSE HANDLING---//

	private SocialWebServiceManagerCallback getResponseCallback(){
		// One callback serves every request and dispatches on reqType. Each branch first drops the
		// finished request from requestsPerformed.
		if (responseCallback == null){
			responseCallback = new SocialWebServiceManagerCallback() {
				@Override
				public void requestComplete(Object obj, String reqType) {
					requestsPerformed.remove(reqType);
					
					// A non-null result means success and closes the screen. A null result
					// re-enables the button and shows an error dialog.
					if (reqType.equalsIgnoreCase("addAnswerForPostWithID")){
						loadingView.setVisibility(View.INVISIBLE);
						if (obj!=null){
							loadingView.setVisibility(View.INVISIBLE);
							relatedPostsLayout.setVisibility(View.INVISIBLE);
							finish();
							overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
						}else{
							enablePostButton();
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddNewPost.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);
							AlertDialog dialog = builder.create();
							try{
								dialog.show();
							}catch(Exception e){}
						}
					}
					if (reqType.equalsIgnoreCase("addCommentForPostWithID")){
						if (obj!=null){
							loadingView.setVisibility(View.INVISIBLE);
							finish();
							overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
						}else{
							requestFailed(obj, reqType);
						}
					}
					// A successful post closes the screen. When opened from guidelines it first
					// sets RESULT_OK for the caller.
					if (reqType.equalsIgnoreCase("addPostsForGroupID")){
						if (obj!=null){
							loadingView.setVisibility(View.INVISIBLE);
							relatedPostsLayout.setVisibility(View.INVISIBLE);
							
							if (isFromGuidelines){
								Log.d("ACTIVITYADDNEWPOST", "addPostCallback");
								ActivityAddNewPost.this.setResult(RESULT_OK);
								finish();
								overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
							}else{
								finish();
								overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
							}
						}else{
							requestFailed(obj, reqType);
						}
					}
					// The response map holds "items", "totalResults", "finalContents" and
					// "highlights". For example, totalResults "3" shows the bar with count 3 and
					// replaces the stored items.
					if (reqType.equalsIgnoreCase("getRelatedPostsWithText")){
						Log.d("ACTIVITYADDNEWPOST", "requestComplete");
						if (obj!=null){
							ProgressBar loadingBar = (ProgressBar)findViewById(R.id.progressBar_loading);
							if (loadingBar!=null)
								loadingBar.setVisibility(View.GONE);
							
							@SuppressWarnings("unchecked")
							Map<Object, Object> data = (Map<Object, Object>)obj;
							ArrayList<Object> items = (ArrayList<Object>)data.get("items");
							int totalItems = Integer.valueOf(data.get("totalResults").toString());
							// True when finalContents is below 1, for example "0" gives true and
							// "1" gives false.
							isRelatedPostFinalContents = Integer.valueOf(data.get("finalContents").toString())<1;
							
							// Highlights are merged into what earlier lookups stored, not
							// replaced.
							textForHighlight.putAll((Map<Object, Object>) data.get("highlights"));
							
							if (totalItems>0){
								relatedPostsLayout.setVisibility(View.VISIBLE);
								TextView relatedCount = (TextView)findViewById(R.id.textView_related_posts_count);
								if (relatedCount!=null)
									relatedCount.setText(Integer.toString(totalItems));
								relatedPostArrayList.clear();
								relatedPostArrayList.addAll(items);
								
							}else{
								relatedPostsLayout.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
				@Override
				public void requestFailed(Object obj, String reqType) {
					requestsPerformed.remove(reqType);
					
					if (reqType.equalsIgnoreCase("addAnswerForPostWithID")){
						loadingView.setVisibility(View.INVISIBLE);
						enablePostButton();
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddNewPost.this);
						String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						try{
							dialog.show();
						}catch(Exception e){}
					}
					if (reqType.equalsIgnoreCase("addCommentForPostWithID")){
						loadingView.setVisibility(View.INVISIBLE);
						enablePostButton();
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddNewPost.this);
						String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						try{
							dialog.show();
						}catch(Exception e){}
					}
					if (reqType.equalsIgnoreCase("addPostsForGroupID")){
						loadingView.setVisibility(View.INVISIBLE);
						enablePostButton();
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddNewPost.this);
						String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
						builder.setMessage(text);
						builder.setPositiveButton(R.string.dialog_delete_OK, null);
						AlertDialog dialog = builder.create();
						try{
							dialog.show();
						}catch(Exception e){}
					}
					if (reqType.equalsIgnoreCase("getRelatedPostsWithText")){
						relatedPostsLayout.setVisibility(View.INVISIBLE);
					}
				}
			};
		}
		return responseCallback;
	}
	
	private void processCorrectResponse(String response, String requestType) {
		// A server-time reply means S3 rejected the upload. A non-null body retries the current
		// pass.
		if (requestType.equalsIgnoreCase("getS3ServerTime")){

			hasRequestedServerTime = true;
			String serverTime = response;
			
			if (serverTime!=null){
				uploadToS3(imageType);
				// Set again after uploadToS3 has reset it, so a second 403/408 on this pass shows
				// an error instead of asking for server time again.
				hasRequestedServerTime = true;
			}else{
				processErrorResponse(requestType);
			}
		}
	}
	private void processErrorResponse(String requestType) {
		// A failed server-time request ends the attempt with an error alert and lets the user tap
		// Post again.
		if (requestType.equalsIgnoreCase("getS3ServerTime")){
			enablePostButton();
			this.showNeutralAlert(getString(R.string.backup_error_title_text), 
					getString(R.string.backup_error_message_text), null);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	        // Opens the gallery only when the first permission in the result was granted. An empty
	        // result means the request was cancelled.
	        case PERMISSION_READ_EXTERNAL:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent galleryIntent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(galleryIntent, PHOTOLIBRARY_REQUEST);
	            } 
	            break;
	        default:
	            break;
	        }
	}

	private TextWatcher tw = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Debounce: each edit cancels the pending lookup and schedules a new one after one
			// second. Typing "abc" quickly leads to one lookup, one second after the "c".
			if (delayHandler==null)
				delayHandler = new Handler();
			
			delayHandler.removeCallbacks(delayerRunnable);
			
			// Empty text hides the related-posts bar and schedules no lookup.
			if (newPost.length()>0)
				delayHandler.postDelayed(delayerRunnable, 1000);

			else
				relatedPostsLayout.setVisibility(View.INVISIBLE);
		}
	};
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  // Get extra data included in the Intent
		  String message = intent.getStringExtra("message");
		  // A user-state broadcast without a "message" extra shows the post button.
		  if (message==null){
			  rightBarButton.setVisibility(View.VISIBLE);
		  }
	  }
	};
	
	private Runnable showKeyboardDelayRunnable = new Runnable(){
		// SHOW_IMPLICIT asks for the keyboard on the post field after the delay set in onResume.
		public void run(){
			//here, we want to show the keyboard if it is not already shown
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.showSoftInput(newPost, InputMethodManager.SHOW_IMPLICIT);
	    }
	};
	
	private Runnable delayerRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Runs the related-posts lookup on the main thread once typing has paused.
			fetchRelatedPosts();
		}
	};

	/**
	 * Handler for S3 for uploading image files
	 * 
	 */
	private static class S3Handler extends Handler {

		/**
		 * Weak, so a pending upload message does not keep the activity alive.
		 */
		private final WeakReference<ActivityAddNewPost> parentWeakReference;

		public S3Handler(ActivityAddNewPost postDetailActivity) {
			parentWeakReference = new WeakReference<ActivityAddNewPost>(postDetailActivity);
		}

		/**
		 * Drives the upload chain. Each success advances imageType, and after pass 2 the post
		 * request is sent. Any failure hides the overlay, re-enables Post and shows an alert.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The activity is held weakly, so a message arriving after the activity has been
			// collected is dropped here.
			ActivityAddNewPost parentActivity = parentWeakReference.get();
			if (parentActivity == null)
				return;
			if (msg != null) {

				// Expected keys are "s3_result", "type", "name", "file_size" and "errorMessage".
				Map<String, String> msgMap = (Map<String, String>) msg.obj;
				if (msgMap.get("s3_result").equals("true")) {
					int type = Integer.valueOf(msgMap.get("type"));
					// Only the first pass supplies the name and size sent with the post.
					if (type==0){
						parentActivity.mediaInfo = new HashMap<String, String>();
						parentActivity.mediaInfo.put("name", msgMap.get("name"));
						parentActivity.mediaInfo.put("file_size", msgMap.get("file_size"));
					}
					// Example: type 0 succeeds, so pass 1 starts; type 2 succeeds, imageType
					// becomes 3 and addNewPostByType sends the post.
					parentActivity.imageType = type+1;
					if (parentActivity.imageType<=2)
						parentActivity.uploadToS3(parentActivity.imageType);
					else
						parentActivity.addNewPostByType();
					
				} else {
					String errorMsg = msgMap.get("errorMessage");
					// A 408 or 403 upload error first fetches the S3 server time. Its reply goes
					// through requestHandler to processCorrectResponse, which retries the same
					// pass.
					if (errorMsg.contains("408 Error")
							|| errorMsg.contains("403 Error")) {
						if (ActivityAddNewPost.hasRequestedServerTime){
							parentActivity.loadingView.setVisibility(View.INVISIBLE);
							parentActivity.enablePostButton();
							parentActivity.showNeutralAlert(parentActivity.getString(R.string.info), 
									parentActivity.getString(R.string.activity_backup_custom_dialog_there_was), null);
						}else
							parentActivity.s3ServerTimeRequest = WebServiceManager.getS3ServerTime(
									parentActivity.requestHandler);
					} else {
						parentActivity.loadingView.setVisibility(View.INVISIBLE);
						parentActivity.enablePostButton();
						parentActivity.showNeutralAlert(parentActivity.getString(R.string.info), 
								parentActivity.getString(R.string.activity_backup_custom_dialog_there_was), null);
					}
				}
			} else {
				// A message with no object ends the attempt the same way as an upload error.
				parentActivity.loadingView.setVisibility(View.INVISIBLE);
				parentActivity.enablePostButton();
				parentActivity.showNeutralAlert(parentActivity.getString(R.string.info), 
						parentActivity.getString(R.string.activity_backup_custom_dialog_there_was), null);
			}
		}
	}
	/**
	 * Handler for network API requests.
	 */
	private static class RequestHandler extends Handler {

		/**
		 * Weak, so a late server-time reply does not keep the activity alive.
		 */
		WeakReference<ActivityAddNewPost> parentReference;

		public RequestHandler(ActivityAddNewPost parent) {
			parentReference = new WeakReference<ActivityAddNewPost>(parent);
		}

		/**
		 * Cancelled requests are ignored. HTTP 200 or 201 sends the "input_stream" text to
		 * processCorrectResponse; any other status goes to processErrorResponse, routed by
		 * "request_name".
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg == null
					|| msg.what == GeneralHttpClient.REQUEST_CANCELLED)
				return;

			ActivityAddNewPost parentActivity = parentReference.get();
			Map<String, Object> resp = (Map<String, Object>) msg.obj;

			int status = Integer.valueOf(resp.get("http_status")
					.toString());
			String requestType = String.valueOf(resp.get("request_name"));

			if (status != 200 && status != 201) {
				parentActivity.processErrorResponse(requestType);
			} else {
				String line = resp.get("input_stream").toString();
				parentActivity.processCorrectResponse(line, requestType);
			}
			// Cleared after every handled reply, so onPause has nothing left to cancel.
			parentActivity.s3ServerTimeRequest = null;
		}
	}
	//--Show neutral alert--//
	/**
	 * Shows an alert with the given title and message. The neutral button will
	 * have the default title. The given listener's onClick method will be
	 * called when the button is pressed. If the listener is null, then nothing
	 * will be done when the button is pressed.
	 * 
	 * @param title
	 *            The title of the alert
	 * @param msg
	 *            The message displayed in the alert
	 * @param listener
	 *            The listener for the neutral button
	 */
	private void showNeutralAlert(String title, String msg,
			DialogInterface.OnClickListener listener) {
		// The dialog's button uses the app's OK label.
		getDialogNeutral(title, msg, getString(R.string.button_ok), listener).show();
	}

	/**
	 * Undoes the greying from proceedAddingNewPost. If Post was never disabled, no colours were
	 * saved and the current colour is kept.
	 */
	private void enablePostButton() {
		Button postNavButton = (Button)findViewById(R.id.button_add_post_right_item);
		postNavButton.setEnabled(true);
		if (postButtonTextColors!=null)
			postNavButton.setTextColor(postButtonTextColors);
	}
}
