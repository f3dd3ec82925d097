/*
 * Shows the signed-in user's social profile screen and switches among four included panels (logged
 * out, awaiting activation, profile, no internet) according to UserAccountEngine's status.
 * onCreate looks up the panels and builds the static list rows. onResume registers for user-state
 * broadcasts and redraws, and each broadcast calls refreshProfileDisplay again, so the panels
 * follow engine status changes while the screen is in the foreground. One full-screen loading
 * overlay is shared by the connecting state, logout and the resend-activation request, and its
 * current text decides whether a redraw may hide it. A resend-activation reply comes back through
 * RequestHandler and becomes an alert; onPause cancels a request still pending.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityProfile extends SuperActivity
{
	/**
	 * Log tag used by every debug line in this class.
	 */
	private final static String CLASS_NAME = "ActivityProfile";
	
	/**
	 * Labels for the static rows built by iterateProfileRows; a row's index in this list becomes
	 * its view tag.
	 */
	private ArrayList<String> profileList;
	/**
	 * refreshProfileDisplay makes one of the first four panels visible and hides the rest;
	 * loadingView is an overlay drawn above them.
	 */
	private View loggedOut, waitingForActivation, profile, noInternet, loadingView;
	private TextView loadingTextView;
	
	/**
	 * Set by resendActivation and cleared either when RequestHandler handles the reply or when
	 * onPause cancels it.
	 */
	private NetworkRequest resendActivationRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_profile_container);
		
		loggedOut = findViewById(R.id.include_profile_general_authentication);
		waitingForActivation = findViewById(R.id.include_profile_waitingforactivation);
		profile = findViewById(R.id.include_profile);
		noInternet = findViewById(R.id.include_profile_no_internet);
		loadingView = findViewById(R.id.layout_loading);
		// Consumes every touch so taps do not reach the panels underneath while the overlay is
		// visible.
		loadingView.setOnTouchListener(new View.OnTouchListener() 
		{
		    @Override
		    public boolean onTouch(View v, MotionEvent event)
		    {
		        return true;
		    }
		});
		loadingView.setVisibility(View.INVISIBLE);
		
		loadingTextView = (TextView)findViewById(R.id.textView_loading);
		
		profileList = new ArrayList<String>();
		
		// Only one row is added, so iterateProfileRows builds a single row and didSelectItemInList
		// only sees tag 0.
		profileList.add(getString(R.string.about_ptracker_social_text));
		
		iterateProfileRows();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered here and unregistered in onPause, so status broadcasts redraw the screen only
		// while it is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
		
		applySkin();
		
		// Redraws on every resume, picking up whatever status and userInfo the engine holds at
		// that moment.
		refreshProfileDisplay();
	}
	
	@Override
	public void onStop()
	{
	  super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_profile_container_titlebar);
		setBackgroundById(R.id.button_profile_back);
		setBackgroundById(R.id.button_profile_right_item);
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	public void onPause()
	{
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		if(resendActivationRequest != null)
		{
			// Cancels an unfinished resend request and drops the reference to it.
			resendActivationRequest.cancel(true);
			resendActivationRequest = null;
		}
	}
	
	/**
	 * Rebuilds the rows from profileList inside a fresh vertical LinearLayout, adding a light-gray
	 * separator after each row and then removing the last separator, so separators appear only
	 * between rows. Each row's tag is its list index, which didSelectItemInList reads back. With
	 * the one entry added in onCreate, the loop adds a row and a separator, and the final
	 * removeView leaves just the row.
	 */
	private void iterateProfileRows()
	{
		String METHOD_NAME = "iterateProfileRows";
		Log.d(CLASS_NAME, METHOD_NAME);
		LinearLayout mainStatic = (LinearLayout)this.findViewById(R.id.layout_for_inflate_static);
		LayoutInflater inflaterStatic = this.getLayoutInflater();
		View rowViewStatic = null;
		View separatorViewStatic = null;
		LinearLayout mainStatic2 = new LinearLayout(this);
		mainStatic2.setOrientation(LinearLayout.VERTICAL);
		mainStatic2.removeAllViews();
		// Clears rows from an earlier call so calling this again does not duplicate them.
		mainStatic.removeAllViews();
		mainStatic.addView(mainStatic2);
		    	
		TextView textViewStatic;
		    	
		int i = 0;
		
		for(String s : profileList)
		{
			rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null, true);
			rowViewStatic.setTag(Integer.valueOf(i));
			rowViewStatic.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					didSelectItemInList(v);
				}
			});
			textViewStatic = (TextView)rowViewStatic.findViewById(R.id.textview_generic_name);
			textViewStatic.setText(s);
			mainStatic2.addView(rowViewStatic);
			
			separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
			mainStatic2.addView(separatorViewStatic);
			
			i++;
		}
		mainStatic2.removeView(separatorViewStatic);
	}
	
	/**
	 * Picks the visible panel and the title-bar right button from UserAccountEngine.getStatus().
	 * Active shows the profile and fills it through updateUserInfo. Connecting shows the profile
	 * under the logging-in overlay. Inactive shows the activation panel, and no internet shows its
	 * own panel. Any other status shows the logged-out panel. The right button is visible only in
	 * the active state.
	 */
	private void refreshProfileDisplay()
	{
		String METHOD_NAME = "refreshProfileDisplay";
		Log.d(CLASS_NAME, METHOD_NAME);
		// The overlay is cleared when it shows the logging-in or logging-out text. An overlay
		// showing please-wait stays up until its own request finishes.
		if(loadingTextView.getText().toString().equalsIgnoreCase(getString(R.string.logging_in_progress))
				|| loadingTextView.getText().toString().equalsIgnoreCase(getString(R.string.logging_out_text)))
		{
			loadingTextView.setText(getString(R.string.loading_text));
			loadingView.setVisibility(View.INVISIBLE);
		}
		
		Button rightButton = (Button)findViewById(R.id.button_profile_right_item);
		
		if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
		{
			loggedOut.setVisibility(View.INVISIBLE);
			waitingForActivation.setVisibility(View.INVISIBLE);
			profile.setVisibility(View.VISIBLE);
			noInternet.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			// Profile fields are refilled only here; the connecting branch shows the profile panel
			// with whatever it last displayed.
			updateUserInfo();
		}
		else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING)
		{
			// Sets the logging-in text that the check at the top of this method recognises, so the
			// first redraw after the status leaves CONNECTING hides the overlay again.
			loadingTextView.setText(getString(R.string.logging_in_progress));
			loadingView.setVisibility(View.VISIBLE);
			loggedOut.setVisibility(View.INVISIBLE);
			waitingForActivation.setVisibility(View.INVISIBLE);
			profile.setVisibility(View.VISIBLE);
			noInternet.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		}
		else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE)
		{
			loggedOut.setVisibility(View.INVISIBLE);
			waitingForActivation.setVisibility(View.VISIBLE);
			profile.setVisibility(View.INVISIBLE);
			noInternet.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		}
		else if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET)
		{
			loggedOut.setVisibility(View.INVISIBLE);
			waitingForActivation.setVisibility(View.INVISIBLE);
			profile.setVisibility(View.INVISIBLE);
			noInternet.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			{
				// The text is set only if the logged-out panel contains a view with this id.
				TextView textView = (TextView) loggedOut.findViewById(R.id.button_background);
				if(textView != null)
				{
					textView.setText(this.getString(R.string.logged_out_profile_text));
				}
			}
			loggedOut.setVisibility(View.VISIBLE);
			waitingForActivation.setVisibility(View.INVISIBLE);
			profile.setVisibility(View.INVISIBLE);
			noInternet.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Copies UserAccountEngine.userInfo into the profile panel: photo URL, display name, an
	 * age/location line, biography, four counters and the age-filter summary. It is called only
	 * from the active branch of refreshProfileDisplay.
	 */
	private void updateUserInfo() 
	{
		UserProfile currentUser = UserAccountEngine.userInfo;
		String METHOD_NAME = "updateUserInfo";
		Log.d(CLASS_NAME, METHOD_NAME+":currentUser->"+currentUser);
		SmartImageView imageV = (SmartImageView) findViewById(R.id.imageButton_profile);
		imageV.setImageUrl(currentUser.getPhotoURLString());
		
		TextView textViewUsername = (TextView) findViewById(R.id.textView_username);
		textViewUsername.setText(currentUser.getDisplayName());
		
		// Builds the line from the parts present, each followed by ", ", then cuts the last two
		// characters. Example: age 30 with showAge on, no city, state "CA", country "US" gives
		// "30, CA, US, " and then "30, CA, US". With no parts the text stays empty. Age is
		// included only when it is positive and showAge is true.
		String ageLocationText = "";
		if (currentUser.getAge() > 0 && currentUser.showAge()) {
			ageLocationText = currentUser.getAge() + ", ";
		}

		if (currentUser.getCity() != null && currentUser.getCity().length() > 0) {
			ageLocationText += currentUser.getCity() + ", ";
		}

		if (currentUser.getState() != null && currentUser.getState().length() > 0) {
			ageLocationText += currentUser.getState() + ", ";
		}

		if (currentUser.getCountry() != null && currentUser.getCountry().length() > 0) {
			ageLocationText += currentUser.getCountry() + ", ";
		}
		
		if (ageLocationText.length() > 0) {
			ageLocationText = ageLocationText.substring(0, ageLocationText.length() - 2);
		}	
		TextView ageLocationTextView = (TextView) findViewById(R.id.textView_profile_location);
		ageLocationTextView.setText(ageLocationText);
		
		// Handle Unicode
		if(currentUser.getBiography() != null)
		{
			// Encodes the biography to UTF-8 bytes and turns them back into a String with the
			// platform default charset, using only the bytes up to limit because the buffer's
			// backing array can be longer than the encoded text. If encoding throws, biographyText
			// stays empty and the description is cleared.
			Charset charset = Charset.forName("UTF-8");
			CharsetEncoder encoder = charset.newEncoder();
			CharBuffer uCharBuffer = CharBuffer.wrap(currentUser.getBiography());
			String biographyText = "";
			try 
			{
				ByteBuffer bbuf = encoder.encode(uCharBuffer);
				if(currentUser.getBiography() != null)
				{
					biographyText = new String(bbuf.array(), 0, bbuf.limit());
				}
				else
				{
					biographyText = "";
				}
			} 
			catch (CharacterCodingException e) 
			{
				e.printStackTrace();
			}
			TextView profileDescriptionTextView = (TextView) findViewById(R.id.textView_profile_description);
			profileDescriptionTextView.setText(biographyText);
		}
		
		TextView postCountTextView = (TextView) findViewById(R.id.textView_post_count);
		// Appending "" turns the count into text; setText(int) would treat the number as a
		// resource id.
		postCountTextView.setText(currentUser.getPostsCount()+"");
		
		TextView followingCountTextView = (TextView) findViewById(R.id.textView_following_count);
		followingCountTextView.setText(currentUser.getFollowingCount()+"");
		
		TextView followersCountTextView = (TextView) findViewById(R.id.textView_followers_count);
		followersCountTextView.setText(currentUser.getFollowersCount()+"");
		
		TextView repliesCountTextView = (TextView) findViewById(R.id.textView_replies_count);
		repliesCountTextView.setText(currentUser.getConversationsCount()+"");
		
		// Fewer than four selected entries are listed by name; a null list or four or more entries
		// shows the all-ages text. Each entry is a numeric string used as an index into
		// SocialUtility.ageFiltersValues(), and entries that are null or the text "null" are
		// skipped.
		if(currentUser.getAgeFilter() != null && currentUser.getAgeFilter().size() < 4)
		{
			ArrayList<String> ages = SocialUtility.ageFiltersValues();
			StringBuilder ageValues = new StringBuilder();
			for(String s : currentUser.getAgeFilter()) 
			{
				if (s != null && !s.equals("null")) 
				{
					// Integer.valueOf throws NumberFormatException for non-numeric text, and get
					// throws for an index outside the list.
					String ageItem = ages.get(Integer.valueOf(s));
					ageValues.append(ageItem);
					ageValues.append(", ");
				}
			}
			if(ageValues.length() > 0)
			{
				// For two entries naming A and C the builder holds "A, C, "; deleting index
				// length-2 removes the final comma, giving "A, C " with one trailing space.
				ageValues.deleteCharAt(ageValues.length()-2);
				((TextView) findViewById(R.id.textView_age_filter_value)).setText(ageValues.toString());
			}
			else
			{
				((TextView) findViewById(R.id.textView_age_filter_value)).setText("");
			}
			 
		}
		else
		{
			((TextView) findViewById(R.id.textView_age_filter_value)).setText(this.getString(R.string.age_filter_all_text));
		}
	}
	
	/**
	 * Every tag falls into the default case, so any row opens the about screen; the tag is the
	 * Integer set in iterateProfileRows, read back through its text.
	 */
	private void didSelectItemInList(View v)
	{
		String METHOD_NAME = "didSelectItemInList";
		Log.d(CLASS_NAME, METHOD_NAME);
		int row = Integer.valueOf(v.getTag().toString());
		
		switch(row)
		{
			default:
				Intent i;
				i = new Intent(this, ActivityAboutSocial.class);
				startActivity(i);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				break;
		}
	}
	
	/**
	 * This launcher and the ones below each open one screen with the push_in/push_out animation
	 * and ignore the View they are given.
	 */
	public void loadAgeFilter(View v)
	{
		Intent intent;
		intent = new Intent(this, ActivityAgeFilter.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void editProfile(View v)
	{
		Intent intent;
		intent = new Intent(this, ActivityEditProfile.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void showPost(View v)
	{
		Intent intent;
		intent = new Intent(this, ActivityUserPost.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void showReplies(View v)
	{
		Intent i = new Intent();
    	i.setClass(this, ActivityUserConversations.class);
    	startActivity(i);
    	overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void showFollowing(View v)
	{
		Intent intent;
		intent = new Intent(this, ActivityFollowing.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void showFollowers(View v)
	{
		Intent intent;
		intent = new Intent(this, ActivityFollower.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void loadBlockedUsers(View v)
	{
		Intent i;
		i = new Intent(this, ActivityBlockedUsers.class);
		startActivity(i);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void backClick(View v) 
	{
		this.onBackPressed();
	}
	
	/**
	 * Asks for confirmation first, with a different message when TTC mode is enabled. Confirming
	 * shows the logging-out overlay, which refreshProfileDisplay hides on a later redraw because
	 * it recognises that text. Cancelling closes the dialog and changes nothing.
	 */
	public void logout(View v)
	{
		String METHOD_NAME = "logout";
		Log.d(CLASS_NAME, METHOD_NAME);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(TTCManager.isTTCModeEnabled())
		{
			builder.setMessage(getString(R.string.logging_out_message_with_ttc));
		}
		else
		{
			builder.setMessage(getString(R.string.logging_out_message));
		}
		builder.setPositiveButton(getString(R.string.logout_text), 
									new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int which) 
										{
											loadingTextView.setText(getString(R.string.logging_out_text));
											loadingView.setVisibility(View.VISIBLE);
											// A non-zero app mode logs out through the partner
											// engine. Otherwise the user account engine logs out.
											if(ApplicationPeriodTrackerLite.getAppMode() != 0)
											{
												PartnerWebServiceEngine.getInstance().logoutCompanion();
											}
											else
											{
												UserAccountEngine.logoutFromAccount();
											}
										}
									});
		
		builder.setNegativeButton(getString(R.string.button_cancel), null);
		
		// Create the alert dialog
	    AlertDialog dialog = builder.create();
	    // Any exception from show is caught and ignored, so a dialog that cannot be shown is
	    // skipped.
	    try
	    {
	    	dialog.show();
	    }
	    catch(Exception e)
	    {
	    	
	    }
		 
	}
	
	/**
	 * Alert with only an OK button, shown when a resend-activation request fails.
	 */
	public void showRequestFailureMessage() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
		builder.setMessage(text);
		builder.setPositiveButton(getString(R.string.button_ok), null);

		// Create the alert dialog
		AlertDialog dialog = builder.create();
		 try
		    {
		    	dialog.show();
		    }
		    catch(Exception e)
		    {
		    	
		    }
	}
	
	public void showLoginSignup(View v)
	{
		Intent intent = new Intent(this, ActivitySignupLogin.class);
		startActivity(intent);
		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	public void loginToDifferentAccount(View v)
	{
		Intent intent = new Intent(this, ActivitySignupLogin.class);
		startActivity(intent);
		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	/**
	 * Without a connection it records NOINTERNET in the engine and redraws, which switches to the
	 * no-internet panel. With a connection it shows the please-wait overlay, which
	 * refreshProfileDisplay leaves in place, and starts the request; RequestHandler hides the
	 * overlay when a reply that was not cancelled arrives. If the call throws
	 * UnsupportedEncodingException, the overlay is hidden at once and the request field is not
	 * assigned.
	 */
	public void resendActivation(View v)
	{
		String METHOD_NAME = "resendActivation";
		Log.d(CLASS_NAME, METHOD_NAME);
		if(ApplicationPeriodTrackerLite.hasInternetConnection())
		{
			try
			{
				loadingView.setVisibility(View.VISIBLE);
				loadingTextView.setText(this.getString(R.string.progress_bar_please_wait));
				String email = UserAccountEngine.getEmailForBackup();
				resendActivationRequest = UserAccountEngine.resendActivation(email, requestHandler);
			}
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
				loadingView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			UserAccountEngine.updateUserStatus(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
			refreshProfileDisplay();
		}
	}
	
	/**
	 * Created along with the activity and passed to every resend request it starts.
	 */
	private final ActivityProfile.RequestHandler requestHandler = new ActivityProfile.RequestHandler(this);
	
	/**
	 * Receives the result of the resend request. The message obj is a map holding http_status and
	 * request_name. A status of 200 or 201 sends the input_stream text to processCorrectResponse,
	 * and any other status goes to processErrorResponse keyed by request_name. The activity is
	 * held through a WeakReference, so a queued message does not keep it strongly reachable.
	 */
	private static class RequestHandler extends Handler
	{
		WeakReference<ActivityProfile> parentReference;
		
		public RequestHandler(ActivityProfile parent)
		{
		    super();
		    parentReference = new WeakReference<ActivityProfile>(parent);
		}
		
		public void handleMessage(Message msg)
		{
			// Null messages and cancelled requests are ignored, so the overlay and the request
			// field stay untouched.
			if(msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED)
			{
				ActivityProfile parentActivity = (this.parentReference.get());
				parentActivity.loadingView.setVisibility(View.INVISIBLE);
				
				// Process the request message
				@SuppressWarnings("unchecked")
				Map<String, Object> resp = (Map<String, Object>)msg.obj;
				int status = Integer.valueOf(resp.get("http_status").toString());
				String requestType = String.valueOf(resp.get("request_name")); 
				if(status == 200 || status == 201)
				{
					String line = resp.get("input_stream").toString();
					parentActivity.processCorrectResponse(line, requestType);
				}
				else
				{
					parentActivity.processErrorResponse(requestType);
				}
				// Clearing the field leaves onPause nothing to cancel.
				parentActivity.resendActivationRequest = null;
			}
		}
	};
	
	/**
	 * Parses the body as a JSON object that must contain a nested response object. For
	 * resendActivation the nested status must be 200 to show a confirmation naming the backup
	 * email; optInt gives 0 when status is missing. Any other status, or a parse error or missing
	 * response object, goes to processErrorResponse. Other request types are ignored.
	 */
	private void processCorrectResponse(String response, String requestType)
	{
		try
		{
			JSONObject jObj = new JSONObject(response);
			JSONObject jobjReponse = jObj.getJSONObject("response");
			if(requestType.equalsIgnoreCase("resendActivation"))
			{
				int status = jobjReponse.optInt("status");
				if(status == 200)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String email = UserAccountEngine.getEmailForBackup();
					String text = String.format(getString(R.string.resend_activation_alert_text), email);
					builder.setMessage(text);
					builder.setPositiveButton(getString(R.string.button_ok), null);

					// Create the alert dialog
					AlertDialog dialog = builder.create();
					 try
					    {
					    	dialog.show();
					    }
					    catch(Exception e)
					    {
					    	
					    }
				}
				else
				{
					this.processErrorResponse(requestType);
				}
			}
		}
		catch(JSONException execption)
		{
			this.processErrorResponse(requestType);
		}
		 
	}
	
	/**
	 * Only resendActivation failures show an alert; other request names are ignored.
	 */
	private void processErrorResponse(String requestType)
	{
		 if(requestType.equalsIgnoreCase("resendActivation"))
		 {
			this.showRequestFailureMessage();
		 }
	}
	
	/**
	 * Each user-state broadcast triggers a full redraw; the intent's contents are not read.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
	  @Override
	  public void onReceive(Context context, Intent intent) 
	  {
	    refreshProfileDisplay();
	  }
	};
}
