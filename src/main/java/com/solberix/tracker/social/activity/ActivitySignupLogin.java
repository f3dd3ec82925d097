/*
 * Offers a choice between creating an account and logging in. It launches the chosen screen with
 * request code 8000 and passes that screen's outcome back to its own caller. RESULT_OK finishes
 * with RESULT_OK, while RESULT_CANCELED and the cancel button leave with RESULT_CANCELED. A child
 * returning result code 8000 sets a flag that makes the next onResume close this screen too.
 */
package com.solberix.tracker.social.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityNewAccount;
import com.solberix.tracker.activity.SuperActivity;

public class ActivitySignupLogin extends SuperActivity{

	/**
	 * Set only when a child returns result code 8000; on return onActivityResult runs before
	 * onResume, so the flag is already set when onResume checks it.
	 */
	private boolean isResumingFromSignupLogin;
	private String sourceActivityClassName;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signuplogin);
		isResumingFromSignupLogin=false;	
	}

	@Override
	protected void onResume(){
		super.onResume();
		applySkin();

		//came back from another screen that asked this one to close too
		if (isResumingFromSignupLogin){
			setResult(Activity.RESULT_CANCELED);
			onBackPressed();
		}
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
	protected void applySkin(){
		// The skin is re-read on each resume before the title bar and cancel button backgrounds
		// are set.
		skinName=ApplicationPeriodTrackerLite.getSkin();	
		
		setBackgroundById(R.id.layout_welcome_titlebar);
		setBackgroundById(R.id.button_sign_up_login_cancel);		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//child screen asks this one to close when resumed
		if (resultCode == 8000){
			// Checked before the request code, so result 8000 from any request schedules the
			// close; result codes matched by no branch leave the screen open.
			isResumingFromSignupLogin=true;
		}

		//result from sign up or login
		else if (requestCode == 8000 && resultCode == Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		}
		else if (requestCode == 8000 && resultCode == Activity.RESULT_CANCELED){
			setResult(Activity.RESULT_CANCELED);
			onBackPressed();
		}
	}

	public void cancelClick(View v){
		setResult(Activity.RESULT_CANCELED);
		onBackPressed();
	}

	/**
	 * Both buttons mark the child with from_social_signup and use request code 8000, so their
	 * results go through the same branches of onActivityResult.
	 */
	public void signupClick(View v){
		Log.d("ActivitySignupLogin", "signupClick");
		
		Intent intent = new Intent(this, ActivityNewAccount.class);
		intent.putExtra("from_social_signup", true);
		startActivityForResult(intent,8000);		
	}
	
	public void loginClick(View v){
		Log.d("ActivitySignupLogin", "loginClick");

		Intent intent = new Intent(this, ActivitySocialLogin.class);
		intent.putExtra("presented", true);
		intent.putExtra("from_social_signup", true);
		startActivityForResult(intent,8000);		
	}

}
