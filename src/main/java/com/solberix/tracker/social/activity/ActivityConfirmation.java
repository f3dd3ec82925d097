/*
 * Shows a sign-up confirmation message that includes the email address passed in the launching
 * intent, or a generic phrase when none is given. The done button sets result code 11000 on the
 * launching intent and then leaves through the back handler, so the caller receives that code
 * along with the pop animation. The current skin is applied again on every resume.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivityConfirmation extends SuperActivity {

	/******************************PRIVATE*******************************************/
	private String emailAddress;
	
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // If the extras lack this key the field stays null and the generic phrase below is
            // used instead.
            emailAddress = b.getString("signup_email_address");
        }
        
        TextView textViewMessage = (TextView) findViewById(R.id.textview_message1);
        
        if (emailAddress != null) {
            textViewMessage.setText(String.format(getString(R.string.signup_confirmation_activation_text), emailAddress));
        } else {
        	textViewMessage.setText(String.format(getString(R.string.signup_confirmation_activation_text), "your email address"));
        }
	}

	protected void onResume() 
	{
		super.onResume();
		applySkin();
		
	}
	

	public void onStart()
	{
		super.onStart();
		
	}
	
    public void onStop() 
    {
       super.onStop(); 
       
    }

	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_confirmation_titlebar);
		setBackgroundById(R.id.button_done);
		
	}

	@Override
	public void onBackPressed() 
	{		
		super.onBackPressed();		
		// Called after the base back handling so the pop animations replace the default transition
		// for this finish.
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);	
		
	}

	public void doneClick(View v)
	{
		Log.d("ActivityConfirmation", "doneClick");
		Intent intent = this.getIntent();		
		// The result is set before leaving so it goes out with the finish that onBackPressed
		// triggers next.
		setResult(11000, intent);
		onBackPressed();
		
	}
	    
}
