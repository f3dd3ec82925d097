/*
 * Lets the user edit a companion's name and photo and send both to the server. onCreate seeds
 * companionName and currentPhotoURLString from UserAccountEngine.userInfo, and onResume redraws
 * them. A new photo comes from the camera, the gallery or a skin icon through onActivityResult;
 * file-based photos are decoded off the UI thread by BitmapDownloaderTask, whose result returns
 * through BitmapTaskHandler to saveSelectedBitmap. onClickUpdate sends either an encoded form
 * string or a multipart map through UserAccountEngine.updateUserWithInfo, and RequestHandler
 * handles the reply. Requests in flight are tracked in requestsPerformed so onPause can cancel
 * them.
 */
package com.solberix.tracker.partner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.ActivityChooseSkinIcon;
import com.solberix.tracker.social.activity.ActivityEditName;
import com.solberix.tracker.utils.BitmapDownloaderTask;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPartnerProfile extends SuperActivity implements PopupMenu.OnMenuItemClickListener{

    /**
     * Request codes that tell camera and gallery results apart in onActivityResult;
     * photoSelectedFrom also holds one of them so saveSelectedBitmap knows the picture came from a
     * file and needs rotating.
     */
    private static final int CAMERA_REQUEST = 1888; 
	private static final int PHOTOLIBRARY_REQUEST = 2888;
	/**
	 * Newly chosen picture; when non-null the next update uploads it as an image, and it is drawn
	 * in preference to currentPhotoURLString.
	 */
	private Bitmap photoBitmap;
	private String currentPhotoURLString;
	private AlertDialog noInternetDialog;
    private View loadingView;
    private BitmapDownloaderTask downloader;
    private String photoPath;
    private int photoSelectedFrom;
    /**
     * Keyed by request name, the same string the response carries as "request_name", so
     * RequestHandler can drop a finished request by that key.
     */
    private Map<String, NetworkRequest> requestsPerformed;	
    private String companionName;
    /**
     * Request code passed to the permission check and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_READ_EXTERNAL = 15;
    /**
     * Both handlers keep only a weak reference to the activity, so a queued message does not hold
     * a strong reference to it.
     */
    private final ActivityPartnerProfile.RequestHandler requestHandler=new RequestHandler(this);
    private final BitmapTaskHandler bitmapHandler=new BitmapTaskHandler(this);

	/**
	 * Receives the decoded bitmap from BitmapDownloaderTask in msg.obj and hands it to the
	 * activity on the main thread.
	 */
	private static class BitmapTaskHandler extends Handler {
		private final WeakReference<ActivityPartnerProfile> parentReference;
		 
		public BitmapTaskHandler(ActivityPartnerProfile parent) {
			parentReference = new WeakReference<ActivityPartnerProfile>(parent);
		}
		public void handleMessage(Message msg) {
			ActivityPartnerProfile parentActivity = parentReference.get(); //parent

	        if(msg != null) {
	            Bitmap bitmap = (Bitmap) msg.obj;

	            parentActivity.saveSelectedBitmap(bitmap);
	        } else {
            	// A null message still reaches saveSelectedBitmap, with a null bitmap.
            	parentActivity.saveSelectedBitmap(null);	
	        }

		}
	}
	
    /**
     * Receives the network reply as a map in msg.obj, parses a successful updateUserWithInfo
     * response and closes the screen, or shows an error dialog.
     */
    private static class RequestHandler extends Handler {
        private final WeakReference<ActivityPartnerProfile> activityRef;
         
        public RequestHandler(ActivityPartnerProfile activity) {
            activityRef = new WeakReference<ActivityPartnerProfile>(activity);
        }
        public void handleMessage(Message msg) {
        	ActivityPartnerProfile partnerProfile=activityRef.get();
            if(msg != null){
            	// Cancelled requests return here before the map is touched; onPause has already
            	// cleared requestsPerformed for them.
            	if(msg.what == GeneralHttpClient.REQUEST_CANCELLED){
            		return;
            	}
            	@SuppressWarnings({ "unchecked", "rawtypes" })
            	Map<String, Object> resp=(Map) msg.obj;

            	// The response map carries "http_status", "request_name" and the body under
            	// "input_stream".
            	int status = Integer.valueOf(resp.get("http_status").toString());
            	String requestType = String.valueOf(resp.get("request_name"));

            	// Removed whatever the outcome, so onPause never tries to cancel a request that
            	// has already answered.
            	partnerProfile.requestsPerformed.remove(requestType);

            	// Only 200 and 201 count as success; any other status, for example 422, shows the
            	// error alert.
            	if(status == 200 || status == 201){
            		try{
            			String line=resp.get("input_stream").toString();
            			// Only updateUserWithInfo is parsed; a successful reply under any other
            			// name changes nothing.
            			if(requestType.equalsIgnoreCase("updateUserWithInfo")) {
            				JSONObject obj = new JSONObject(line);
            				// The user fields sit under the "response" key; if it is missing,
            				// getJSONObject throws JSONException and the catch shows the error
            				// alert.
            				obj = obj.getJSONObject("response");
            				if(UserAccountEngine.userInfo != null){
            					UserAccountEngine.userInfo.setParameters(SocialUtility.getMapOfJSonObject(obj));
            				}
            				
            				// The overlay is hidden before leaving, then the screen closes through
            				// onBackPressed with its transition.
            				partnerProfile.loadingView.setVisibility(View.GONE);
            				partnerProfile.onBackPressed();
            			}
            		}catch (JSONException e) {
            			e.printStackTrace();
        				partnerProfile.showErrorAlert();
            		}
            	}
            	else {
                	partnerProfile.showErrorAlert();
                }
            }         
        }
    }
    
    @SuppressLint("UseSparseArrays")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partner_profile);

        loadingView = findViewById(R.id.layout_partner_loading);
        // Returning true consumes every touch, so controls under the overlay cannot be used while
        // a request runs.
        loadingView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
        });

        requestsPerformed = new HashMap<String, NetworkRequest>();
        // Edits change only these two fields and photoBitmap; userInfo itself is updated only from
        // a successful server reply.
        currentPhotoURLString = UserAccountEngine.userInfo.getCompanionPhotoURLString();
        companionName = UserAccountEngine.userInfo.getCompanionName();
    }

    @Override
    public void onDestroy() {
    	cleanup();
    	super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();

        // onPause cancels all requests, so no reply will come back to hide the overlay; it is
        // reset here instead.
        loadingView.setVisibility(View.GONE);

		updateProfileName();
		updateProfileImageUI();
    }

    @Override
    protected void onPause() {
    	super.onPause();

    	// Cancels every pending request so no reply is handled after the screen goes to the
    	// background.
    	for(NetworkRequest request:requestsPerformed.values()) {
    		request.cancel(true);
    	}
    	requestsPerformed.clear();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    protected void applySkin() {
    	// skinName is inherited from SuperActivity and is set before the backgrounds are applied.
    	skinName = ApplicationPeriodTrackerLite.getSkin();
    	setBackgroundById(R.id.layout_partnerprofile_titlebar);
    	setBackgroundById(R.id.button_partnerprofile_back);
    	setBackgroundById(R.id.button_partnerprofile_done);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

        // These result codes are checked whatever the request code: 1000 comes with the edited
        // name, 4000 with a drawable resource id under "profile_icon".
        if (resultCode == 1000) {
        	Bundle bundle = data.getExtras();
        	companionName = bundle.getString("edited_companion_name");
        }

        if (resultCode == 4000) {
        	Bundle bundle = data.getExtras();
        	int imageResource = bundle.getInt("profile_icon");

        	// Decoding the icon makes photoBitmap non-null, so the next update uploads the icon as
        	// the companion photo.
        	photoBitmap = BitmapFactory.decodeResource(getResources(), imageResource);
        }

        if (requestCode == CAMERA_REQUEST){
    		if(resultCode == Activity.RESULT_OK) {
				try {
					String picturePath = null;

					// A file with this name in the app's files directory takes priority; otherwise
					// the path is read from the DATA column of the URI returned in the intent.
					File uploadFile = new File(getFilesDir(), "selectedNewImage.jpg");

					if(uploadFile.exists()) {
						picturePath = uploadFile.getAbsolutePath();
					} else {
						if(data != null) {
							Uri selectedImage = data.getData();
							String[] filePath = { MediaStore.Images.Media.DATA };
							Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
							int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							c.moveToFirst();
							picturePath = c.getString(column_index);
							c.close();
						}
					}

					// Set before downloadBitmap so saveSelectedBitmap rotates the decoded result
					// using this path.
					photoSelectedFrom = CAMERA_REQUEST;
			    	photoPath = picturePath;
			    	
					downloadBitmap();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}

		// Gallery result: the chosen URI is resolved to a file path through its DATA column, then
		// decoded like a camera photo.
		if (requestCode == PHOTOLIBRARY_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
			try {
				Uri uri = data.getData();

				if(uri != null){
					String[] filePath = { MediaStore.Images.Media.DATA };
					Cursor c = getContentResolver().query(uri, filePath, null, null, null);
					int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					c.moveToFirst();
					String picturePath = c.getString(column_index);
					c.close();

					photoSelectedFrom = PHOTOLIBRARY_REQUEST;
			    	photoPath = picturePath;

					downloadBitmap();
				}

			} catch (Exception e) {
			}
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_photo_settings, menu);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

    	// Camera items are handled only when the device has camera hardware; without it, "take
    	// photo" falls to the default branch and just closes the menu.
    	if(CommonUtils.hasCameraHardware(this.getApplicationContext())){
	        switch(item.getItemId()){
	            case R.id.item_take_photo:
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "captured_image.jpg");

	        		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        		// EXTRA_OUTPUT tells the camera app to write the full image to this URI
	        		// instead of returning a thumbnail.
	        		intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);

		        	startActivityForResult(intent, CAMERA_REQUEST);
	                break;
	            case R.id.item_choose_photo:
			    	pickPhotoFromGallery();	                
	                break;
	            case R.id.item_choose_skin_icon:
            		intent = new Intent(ActivityPartnerProfile.this, ActivityChooseSkinIcon.class);
		        	// The skin icon screen's answer is recognised by result code 4000 in
		        	// onActivityResult, not by this request code.
		        	startActivityForResult(intent, 4001);
    		    	overridePendingTransition(R.anim.push_in,R.anim.push_out);
	                break;
	            default:
	            	closeOptionsMenu();
	                 break;
	        }
    	} else {
	        switch(item.getItemId()){
	            case R.id.item_choose_photo:
			    	pickPhotoFromGallery();	                
	                break;
	            case R.id.item_choose_skin_icon:
            		Intent intent = new Intent(ActivityPartnerProfile.this, ActivityChooseSkinIcon.class);
		        	startActivityForResult(intent, 4001);
    		    	overridePendingTransition(R.anim.push_in,R.anim.push_out);
	                break;
	            default:
	            	closeOptionsMenu();
	                 break;
	        }    		
    	}

    	return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    	// The pop transition is set after super so it applies to the finishing activity.
    	overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    //
    // Click handlers
    //
    @SuppressWarnings("unused")
    public void onClickBack(View v){
    	onBackPressed();
    }

    @SuppressWarnings("unused")
    public void onClickUpdate(View v){
    	updateUserInfo();
    }

    @SuppressWarnings("unused")
    public void onClickEditName(View v) {
    	Intent intent = new Intent(ActivityPartnerProfile.this, ActivityEditName.class);
    	// The edit screen gets the current name and a companion flag; its edited name comes back
    	// with result code 1000.
    	intent.putExtra("from_companion", true);
    	intent.putExtra("companion_name", companionName);
        startActivityForResult(intent, 1001);
    }

    @SuppressWarnings("unused")
	public void onClickChangeProfilePic(View v){
		// The popup uses the same menu resource as the options menu and routes selections to
		// onMenuItemClick.
		PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.setOnMenuItemClickListener(this);
	    popupMenu.inflate(R.menu.menu_photo_settings);

	    popupMenu.show();
    }

    private void updateUserInfo() {
		Log.d("ActivityEditProfile", "updateUserInfo");

		// Without a connection nothing is sent and only the dialog appears.
		if(ApplicationPeriodTrackerLite.hasInternetConnection()){
	    	loadingView.setVisibility(View.VISIBLE);
	    	
	    	NetworkRequest request;
	    	// With a new photo the request is multipart: the map gives the form field name, a
	    	// filename and the bitmap; otherwise only the encoded name is sent.
	    	if(photoBitmap != null){   
				Map<String, Object> imageMap = new HashMap<String, Object>();
				imageMap.put("imageType", "user[companion_photo]");
				imageMap.put("imageFilename", "photo.jpeg");
				imageMap.put("photoData", photoBitmap);
 	    		request=UserAccountEngine.updateUserWithInfo(getUserInfoForImageUpload(), imageMap, requestHandler);
	    	}
	    	else {
	    		request=UserAccountEngine.updateUserWithInfo(getUserInfoFromUI(), requestHandler);
	    	}

	    	// Stored under the name the reply will carry, so RequestHandler can remove it and
	    	// onPause can cancel it.
	    	requestsPerformed.put("updateUserWithInfo", request);
		} else {
			showNoInternetDialog();
		}
    }

	private void updateProfileName() {
		TextView nameTV = (TextView) findViewById(R.id.textView_partnerprofile_name);
		nameTV.setText(companionName);
	}

    private String getUserInfoFromUI() {

    	StringBuilder paramsSb = new StringBuilder();

    	try {	    		
    		//
	    	// companion Name
	    	//
    		String companionNameInfo = URLEncoder.encode(companionName, "UTF-8");
    		paramsSb.append("user[companion_name]=" + companionNameInfo);
    	} catch (Exception ex) {
    	}

    	return paramsSb.toString();
    }

	public Map<String, String> getUserInfoForImageUpload() {

    	Map<String, String> paramsMap = new HashMap<String, String>();

    	// Unlike getUserInfoFromUI, the name is put in the map unencoded.
    	paramsMap.put("user[companion_name]", companionName);

    	return paramsMap;
	}

    private void updateProfileImageUI() {
		Log.d("ActivityEditProfile", "updateProfileImageUI");
		SmartImageView imageV = (SmartImageView) findViewById(R.id.imageButton_partnerprofile);

		if (imageV != null) {
			Log.d("ActivityEditProfile", "updateProfileImageUI imageV not null");
			imageV.setAdjustViewBounds(true);

			// A locally chosen picture wins over the server URL; with neither, the view keeps what
			// it shows.
			if (photoBitmap != null) {
				imageV.setImageBitmap(photoBitmap);
			} else if (currentPhotoURLString != null){ 
				imageV.setImageUrl(currentPhotoURLString);
			}
		}
	}
    private void downloadBitmap(){   	
    	downloader = new BitmapDownloaderTask(bitmapHandler);
        // The photo path is the last parameter passed to the task, after the two 640 values.
        Object[] params = {640, 640, photoPath};
        // decode type 10: the bitmap is decoded from the file path given in params
        downloader.setDecodeType(10);
        downloader.execute(params);

    }
    private void saveSelectedBitmap(Bitmap bitmap){
    	// Camera and gallery picks are rotated through BitmapManipulatorUtil using their file
    	// path; any other bitmap is used as it is.
    	photoBitmap = ((photoSelectedFrom == CAMERA_REQUEST)||(photoSelectedFrom == PHOTOLIBRARY_REQUEST)) ?
    			BitmapManipulatorUtil.rotateBitmapWithPath(bitmap, photoPath):bitmap;
    	updateProfileImageUI();
    	
    	// Reset so a later bitmap is not rotated with a stale path or source.
    	photoPath = "";
    	photoSelectedFrom = -1;
    	downloader = null;

    }
	private void showNoInternetDialog() {
		// The dialog is built once and reused, and is not shown again while it is already on
		// screen.
		if(noInternetDialog == null){
			AlertDialog.Builder noInternetbuilder = new AlertDialog.Builder(this);

			noInternetbuilder.setMessage(this.getString(R.string.no_internet_text));
			noInternetbuilder.setPositiveButton(this.getString(R.string.button_ok), null);

			noInternetDialog = noInternetbuilder.create();
		}

		if (!noInternetDialog.isShowing()) {
			noInternetDialog.show();
		}
	}

	private void showErrorAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPartnerProfile.this);
		String text = ActivityPartnerProfile.this.getString(R.string.activity_backup_custom_dialog_there_was);
		builder.setMessage(text);
		builder.setPositiveButton(getString(R.string.button_ok), null);
		AlertDialog dialog = builder.create();
		// Hides the loading overlay so the user can close the alert and try again.
		loadingView.setVisibility(View.GONE);
		dialog.show();
	}

	private void cleanup(){
		// Cancels a decode still in progress so its result is not delivered after the activity is
		// destroyed.
		photoBitmap=null;
		if(downloader !=null)
			downloader.cancel(true);
	}

	private void pickPhotoFromGallery() {
		Intent photoPickerIntent;
		// Below API 19 the picker opens through ACTION_GET_CONTENT without a permission check;
		// from 19 on, ACTION_PICK opens only when read permission is already granted.
		if(Build.VERSION.SDK_INT<19){
			photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	        photoPickerIntent.setType("image/*");
	        startActivityForResult(photoPickerIntent, PHOTOLIBRARY_REQUEST);
		}else{
			if (CommonUtils.isReadExternalPermissionGranted(this, PERMISSION_READ_EXTERNAL)){
				photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(photoPickerIntent, PHOTOLIBRARY_REQUEST);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case PERMISSION_READ_EXTERNAL: {
			// An empty result array or a denial does nothing; a grant opens the same picker
			// pickPhotoFromGallery would have opened.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(photoPickerIntent, PHOTOLIBRARY_REQUEST);
			}
			break;
			}
		}
	}

}
