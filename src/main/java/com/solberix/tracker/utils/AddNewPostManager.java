/*
 * Drives the steps a user goes through before writing a new community post, as a singleton state
 * machine. setParams stores the parent activity weakly, together with the TTC flag. Each call to
 * attempNewPost performs the step for the current attemptState and moves to the next: group
 * selection, then login if the account is not active, then a profile prompt if the first name or
 * age is missing, then the community guidelines unless the user qualifies to skip them, and
 * finally the new-post screen. Screens are started for result from the parent; getAttemptResult
 * exposes the state reached, and resetParams returns the flow to the start.
 */
package com.solberix.tracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.solberix.tracker.R;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.ActivityAddNewPost;
import com.solberix.tracker.social.activity.ActivityCommunityGuidelines;
import com.solberix.tracker.social.activity.ActivitySocialLogin;
import com.solberix.tracker.social.activity.ActivityTTCCategory;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;

import java.lang.ref.WeakReference;

public class AddNewPostManager {
	
	/**
	 * State codes for attemptState; STATE_CANCEL is set only by a profile dialog's cancel button.
	 */
	public final int STATE_NONE = 0;
	public final int STATE_GROUP_SELECTION = 1;
	public final int STATE_LOGIN = 2;
	public final int STATE_NAME_AGE = 3;
	public final int STATE_GUIDELINES = 4;
	public final int STATE_DONE = 5;
	public final int STATE_CANCEL = 6;
	
	private static AddNewPostManager instance;
	/**
	 * A weak reference, so the manager does not keep a finished activity alive; if the activity
	 * has been collected, get returns null and the next step cannot start.
	 */
	private WeakReference<Activity> parentActivityReference;
	private boolean isForTTC;
	private int attemptState;
	private SocialGroup group;
	private String message;
	
	public static AddNewPostManager getInstance(){
		if(instance == null){
			instance = new AddNewPostManager();
		}
		return instance;
	}
	
	/**
	 * Must run before attempNewPost, which reads this reference without a null check.
	 */
	public void setParams(Activity parent, boolean isTTC){
		parentActivityReference = new WeakReference<Activity>(parent);
		isForTTC = isTTC;
	}
	
	public void setMessageParam(String msg){
		message = msg;
	}
	
	public void setGroupParam(SocialGroup grp){
		group = grp;
		Log.d("AddNewPostManager","setGroupParam->"+group);
	}
	
	/**
	 * Clears the activity, group, message and state, but keeps isForTTC.
	 */
	public void resetParams(){
		parentActivityReference = null;
		group = null;
		message = null;
		attemptState = STATE_NONE;
	}
	
	public int getAttemptResult(){
		return attemptState;
	}
	
	/**
	 * No branch handles STATE_DONE or STATE_CANCEL, so once either is reached, further calls do
	 * nothing until resetParams.
	 */
	public void attempNewPost(){
		Activity parent = parentActivityReference.get();
		
		if(attemptState == STATE_NONE){
			//show the group selection first
			Log.d("AddNewPostManager","attempNewPost->STATE_NONE");
			loadGroupSelection(parent);
			attemptState = STATE_GROUP_SELECTION;
			
		}else if(attemptState == STATE_GROUP_SELECTION){
			//here check if the user is logged in or not
			Log.d("AddNewPostManager","attempNewPost->STATE_GROUP_SELECTION");
			// An inactive account goes to login first; the STATE_LOGIN branch repeats the name and
			// age checks after login returns.
			if(UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE){
				loadLogin(parent);
				attemptState = STATE_LOGIN;
			}else{
				UserProfile user = UserAccountEngine.userInfo;
				if(user.getFirstName() == null || user.getFirstName().length() == 0){
					//show the complete profile alert here for name
					showCompleteProfileAlert();
					attemptState = STATE_NAME_AGE;
				}else{
					if(user.getAge() <= 0){
						showCompleteProfileAgeAlert();
						attemptState = STATE_NAME_AGE;
					}else{
						//check for the posts count
						UserProfile currentUser = UserAccountEngine.userInfo;
						// Guidelines are skipped only with at least five posts and a quality score
						// of 1.5 or more. For example, 5 posts with a score of 1.5 go straight to
						// the post screen, while 7 posts with 1.2, or 4 posts with 3.0, show the
						// guidelines first.
						if(currentUser.getPostsCount() >= 5 && !(currentUser.getQualityScore() < 1.5)){
							//just add the post message
							loadAddNewPost(parent);
				        	attemptState = STATE_DONE;
						}else{
							loadCommGuidelines(parent);
							attemptState = STATE_GUIDELINES;
						}
					}
				}
			}
		}else if(attemptState == STATE_LOGIN){
			//here we have been logged in and we need now to check if they have a name
			Log.d("AddNewPostManager","attempNewPost->STATE_LOGIN");
			UserProfile user = UserAccountEngine.userInfo;
			if(user.getFirstName() == null || user.getFirstName().length()==0){
				//show them the complete profile over here
				showCompleteProfileAlert();
				attemptState = STATE_NAME_AGE;
			}else{
				if(user.getAge() <= 0){
					showCompleteProfileAgeAlert();
					attemptState = STATE_NAME_AGE;
				}else{
					//check for the posts count
					UserProfile currentUser = UserAccountEngine.userInfo;
					if(currentUser.getPostsCount() >= 5 && !(currentUser.getQualityScore() < 1.5)){
						//just add the post message
						loadAddNewPost(parent);
			        	attemptState = STATE_DONE;
					}else{
						loadCommGuidelines(parent);
						attemptState = STATE_GUIDELINES;
					}
				}
				
			}
		
		}else if(attemptState == STATE_NAME_AGE){
			// After a profile prompt, name and age are not checked again; the flow moves straight
			// to the posts check.
			Log.d("AddNewPostManager","attempNewPost->STATE_NAME_AGE");
			UserProfile currentUser = UserAccountEngine.userInfo;
			if(currentUser.getPostsCount() >= 5 && !(currentUser.getQualityScore() < 1.5)){
				//just add the post message
				loadAddNewPost(parent);
	        	attemptState = STATE_DONE;
			}else{
				loadCommGuidelines(parent);
				attemptState = STATE_GUIDELINES;
			}
		}else if(attemptState == STATE_GUIDELINES){
			// Once the guidelines screen has been shown, the post screen follows with no further
			// checks.
			Log.d("AddNewPostManager","attempNewPost->STATE_GUIDELINES");
			loadAddNewPost(parent);
        	attemptState = STATE_DONE;
		}
	}
	
	private void loadGroupSelection(Activity parent){
		Intent intent = new Intent(parent, ActivityTTCCategory.class);
        intent.putExtra("for_ttc", isForTTC);
        // Each screen uses its own request code (6000 group, 2000 login, 4000 guidelines, 5000
        // post), so the parent's onActivityResult can tell which step returned.
        parent.startActivityForResult(intent,6000);
        
        parent.overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	private void loadLogin(Activity parent){
		Intent intent = new Intent(parent, ActivitySocialLogin.class);
        intent.putExtra("for_ttc", isForTTC);
        parent.startActivityForResult(intent,2000);
        
        parent.overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	private void loadCommGuidelines(Activity parent){
		Intent intent = new Intent(parent, ActivityCommunityGuidelines.class);
        intent.putExtra("for_ttc", isForTTC);
        parent.startActivityForResult(intent,4000);
        parent.overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	private void loadAddNewPost(Activity parent){
		Intent intent = new Intent(parent, ActivityAddNewPost.class);
		Log.d("AddNewPostManager", "isForTTC->"+isForTTC);
        intent.putExtra("for_ttc", isForTTC);
        // Passes the message and group set earlier; either may be null if its setter was not
        // called since the last reset.
        intent.putExtra("back_button_title", parent.getString(R.string.ttc_chart_title));
        intent.putExtra("post_message", message);
        intent.putExtra("selected_group", group);
        parent.startActivityForResult(intent,5000);
        
        parent.overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	private void showCompleteProfileAlert(){
		final Activity parent = parentActivityReference.get();
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		
		String text = parent.getString(R.string.complete_profile_text);
		builder.setMessage(text);
		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
		// OK opens the community profile screen without changing attemptState, so the flow stays
		// at STATE_NAME_AGE.
		builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//send to profile screen of community
				Intent intent = new Intent(parent,TurboLinksSocialActivity.class);
				parent.startActivity(intent);
			}
		});
		
		// This listener replaces the null one set just above on the builder; choosing cancel marks
		// the attempt as STATE_CANCEL.
		builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//cancel everything
				attemptState = STATE_CANCEL;
				dialog.cancel();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Builds the same dialog as showCompleteProfileAlert, with the age prompt text.
	 */
	private void showCompleteProfileAgeAlert(){
		final Activity parent = parentActivityReference.get();
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		
		String text = parent.getString(R.string.complete_profile_age_text);
		builder.setMessage(text);
		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
		builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//send to profile screen of community
				Intent intent = new Intent(parent,TurboLinksSocialActivity.class);
				parent.startActivity(intent);
			}
		});
		
		builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//cancel everything
				attemptState = STATE_CANCEL;
				dialog.cancel();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
