/*
 * Loads a selected photo into a preview, overlays a square crop frame, and on confirm crops the
 * visible part into a shared static bitmap. onCreate starts a BitmapDownloaderTask, and its result
 * comes back through BitmapTaskHandler. The handler rotates path-based images, shows the bitmap
 * and hides the loading overlay. The crop frame is resized to a full-width, vertically centred
 * square on each layout change of the preview or the frame. clickRightItem hands the preview's
 * bitmap, matrix, size and scale to SocialUtility and treats a non-null
 * SocialUtility.croppedBitmap as success.
 */
package com.solberix.tracker.social.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.BitmapDownloaderTask;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.PostImageView;
import com.solberix.tracker.utils.SocialUtility;

import java.lang.ref.WeakReference;

public class ActivityImageEditor extends SuperActivity {
	private PostImageView previewImageView;
	
	private View loadingView;
	private View cropView;
	
	/**
	 * Set from the image_path and image_source extras; a null path means nothing is loaded, and a
	 * missing source reads as 0, which takes the path-based branch.
	 */
	private String selectedPhotoPath;
	private int selectedPhotoSource;
	
	/**
	 * Source value meaning the path string is a URI; it picks the loader mode and skips rotation
	 * in the handler.
	 */
	private static final int OPEN_DOCUMENT_REQUEST = 3888;
	
	/**
	 * Created while the activity is constructed on the main thread, so the Handler binds to that
	 * Looper and handleMessage may touch views.
	 */
	private final BitmapTaskHandler bitmapHandler = new BitmapTaskHandler(this);

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_editor);
				
		loadingView = findViewById(R.id.layout_editor_loading);
		TextView loadingText = (TextView) loadingView.findViewById(R.id.textView_loading);
		loadingText.setTextColor(Color.WHITE);
		
		previewImageView = (PostImageView)findViewById(R.id.imageview_preview);
		// Each layout change of the preview recomputes the frame from the preview's current width
		// and height.
		previewImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
			public void onLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
				int width = previewImageView.getWidth();
				int height = previewImageView.getHeight();
				setCropViewRect(width,height);
			}
		});
		
		
		cropView = findViewById(R.id.view_size_pattern);
		// Re-applied on the frame's own layout changes too, so the bounds set by setCropViewRect
		// are restored after the frame is laid out again.
		cropView.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
			public void onLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
				int width = previewImageView.getWidth();
				int height = previewImageView.getHeight();
				
				setCropViewRect(width,height);
			}
		});
		
		cropView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch (View v, MotionEvent event){ 
				return false; //return false because if we return true, all children cannot get touch events
			}
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			selectedPhotoPath=extras.getString("image_path");
			selectedPhotoSource=extras.getInt("image_source");
		}
		
		
		if (selectedPhotoPath != null){
			loadingView.setVisibility(View.VISIBLE);
			// Mode 11 gets the parsed URI plus the content resolver, and mode 10 gets the raw
			// path; both pass 640 and 960 first.
			if (selectedPhotoSource==OPEN_DOCUMENT_REQUEST){
				BitmapDownloaderTask downloader = new BitmapDownloaderTask(11, bitmapHandler);	
				Object[] params = {640, 960, Uri.parse(selectedPhotoPath), getContentResolver()};					
				downloader.execute(params);
			}
			else {
				BitmapDownloaderTask downloader = new BitmapDownloaderTask(10, bitmapHandler);	
				Object[] params = {640, 960, selectedPhotoPath};					
				downloader.execute(params);
			}
		}
		
	}
	
	
	
	@Override
	public void onResume(){
		super.onResume();
		applySkin();
	}

	
	@Override
	protected void applySkin(){
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_image_editor_titlebar);
		setBackgroundById(R.id.button_image_editor_back);
		setBackgroundById(R.id.button_image_editor_right_item);
	}
	
	@Override
	public void onDestroy(){
		// Drops the preview's reference to the bitmap before the activity goes away.
		previewImageView.setImageDrawable(null);	
		
		super.onDestroy();
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Leaves without setResult, so the caller receives RESULT_CANCELED.
	 */
	public void backClick(View view){
		onBackPressed();
	}	
	
	public void clickRightItem(View view){
		// Cleared first so that a crop left from an earlier run cannot count as success below.
		SocialUtility.resetCroppedBitmap();		

		try {				
			BitmapDrawable bitmapd = (BitmapDrawable)previewImageView.getDrawable();
			if (bitmapd != null){
				Bitmap bitmap = bitmapd.getBitmap(); 
				Matrix imageMatrix=previewImageView.getImageMatrix();
				
				int editorWidth = previewImageView.getWidth();		
				int editorHeight = previewImageView.getHeight();		
				
				float scale = previewImageView.getScaleValue();
				
				// The crop is stored in SocialUtility.croppedBitmap rather than returned, and the
				// result intent carries no image, so the caller reads the static after RESULT_OK.
				SocialUtility.getCroppedImage(bitmap,imageMatrix,editorWidth, editorHeight,scale);
			}
		}
		catch (NullPointerException e){
			e.printStackTrace();
		}
		
		if (SocialUtility.croppedBitmap != null){
			
			Intent intent = getIntent();			
			setResult(Activity.RESULT_OK,intent);						
			finish();	
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("There was a problem cropping the image.");
			builder.setPositiveButton(getString(R.string.button_ok), null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Makes the frame a square as wide as the preview and centred vertically: a 480x800 preview
	 * gives top (800-480)/2 = 160 and bottom 480+160 = 640. A preview wider than it is tall gives
	 * a negative top.
	 */
	private void setCropViewRect(int previewWidth, int previewHeight){
		int left, top, right, bottom;		
		left=0;
		top = (previewHeight-previewWidth)/2;
		right=previewWidth;
		bottom=previewWidth+top;		
		
		cropView.setLeft(left);
		cropView.setRight(right);
		cropView.setTop(top);				
		cropView.setBottom(bottom);
	}
	
	private static class BitmapTaskHandler extends Handler {
		/**
		 * Weak so that a pending load result does not keep a destroyed editor alive; once the
		 * reference is cleared, handleMessage does nothing.
		 */
		private final WeakReference<ActivityImageEditor> parentReference;

		public BitmapTaskHandler(ActivityImageEditor parent){
			super();
			parentReference = new WeakReference<ActivityImageEditor>(parent);
		}

		@Override
		public void handleMessage(Message msg){
			ActivityImageEditor parentActivity = parentReference.get();


			if (msg != null && parentActivity != null){
				Bitmap bitmap = (Bitmap)msg.obj;
				
				// Only path-based images go through rotateBitmapWithPath with the photo path;
				// URI-based images are shown as delivered.
				if (parentActivity.selectedPhotoSource!=OPEN_DOCUMENT_REQUEST){
					bitmap = BitmapManipulatorUtil.rotateBitmapWithPath(bitmap, parentActivity.selectedPhotoPath);		
				}			
				parentActivity.previewImageView.setImageBitmap(bitmap);					
				parentActivity.loadingView.setVisibility(View.INVISIBLE);
			}

		}
	};	
}
