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

/**
 * Class ActivityAddTipComment, extends SuperActivity.
 * */

public class ActivityAddTipComment extends SuperActivity {

	private View loadingView;
	private TextView loadingTextView;
	private SocialPost tip;
	private Map<String, PerformNetworkRequest> requestsPerformed;
	private SocialFeed feedLinked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tip_comment);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			tip = (SocialPost) b.getParcelable("parent_tip_post");
		}
		EditText newPost = (EditText) findViewById(R.id.editText_add_tip_comment);
		newPost.setSingleLine(false);
		loadingView = findViewById(R.id.layout_loading);
		// Swallows every touch so the controls underneath the loading overlay can't be used while
		// a post is sending.
		loadingView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		loadingView.setVisibility(View.INVISIBLE);
		loadingTextView = (TextView) findViewById(R.id.textView_loading);
		requestsPerformed = new HashMap<String, PerformNetworkRequest>();
	}

	@Override
	public void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_tip_comment_titlebar);
		setBackgroundById(R.id.button_tip_comment_cancel);
		setBackgroundById(R.id.button_tip_comment_post);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.dismiss_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1003 is the result from ActivityAddLinkToPost; the link text for the chosen feed is
		// added after one space at the end of the comment text.
		if (resultCode == 1003) {
			feedLinked = (SocialFeed) data.getExtras().getParcelable(
					"feed_linked");
			EditText newPost = (EditText) findViewById(R.id.editText_add_tip_comment);
			String newPostText = newPost.getText().toString();
			newPostText = newPostText + " "
					+ SocialFeed.getLinkStringFromFeed(feedLinked);
			newPost.setText(newPostText);
		}
	}

	public void backClick(View v) {
		onBackPressed();
	}

	/**
	 * Request code 2100 is not checked on return; only the result code 1003 is used.
	 */
	public void onClickLink(View v) {
		Intent i = new Intent(this, ActivityAddLinkToPost.class);
		startActivityForResult(i, 2100);
		this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	public void rightClick(View v) {
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);
			loadingTextView.setText(getString(R.string.posting_text));
			EditText newPost = (EditText) findViewById(R.id.editText_add_tip_comment);
			final String commentText = newPost.getText().toString();
			try {
				// Add comment to the tip
				SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

					@Override
					public void requestComplete(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						// The overlay is hidden and the screen closed only when the response is
						// not null; a null response leaves the overlay showing.
						if (reqType.equalsIgnoreCase("addCommentForPostWithID") && obj != null) {

							loadingView.setVisibility(View.INVISIBLE);
							onBackPressed();
						}
					}

					@Override
					public void requestFailed(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						if (reqType
								.equalsIgnoreCase("addCommentForPostWithID")) {

							loadingView.setVisibility(View.INVISIBLE);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ActivityAddTipComment.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK,
									null);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				};
				Log.d("ActivityAddTipComment", "addCommentForPostWithID");
				PerformNetworkRequest request = SocialWebServiceManager
						.addCommentForPostWithID(tip.getUniqueID(), commentText,
								null, callback);
				requestsPerformed.put("addCommentForPostWithID", request);
			} catch (UnsupportedEncodingException e) {

				loadingView.setVisibility(View.INVISIBLE);
			}

		} else {
			// Show no internet connection available alert
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
