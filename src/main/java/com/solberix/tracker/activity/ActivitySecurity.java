/*
 * Settings screen with a passcode switch: turning it on opens passcode setup, and turning it off
 * clears protection and the stored passcode.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class ActivitySecurity extends SuperActivity 
{	
	/**
	 * True from onResume until onPostResume while the switch is set from stored state; the
	 * listener ignores changes in that window, so syncing neither opens setup nor clears the
	 * passcode.
	 */
	private boolean isFromResume;
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security);
				
		Switch passcode = (Switch) findViewById(R.id.toggle_password);
		passcode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (!isFromResume)
				{
					if (isChecked)
					{
						Intent intent = new Intent(ActivitySecurity.this, ActivitySetPasscode.class);
						intent.putExtra("state", 1);
						startActivity(intent);
					}
					else
					{						
						ApplicationPeriodTrackerLite.setPasswordProtect(false, "");						   			
					}					
				}
			}
		});		
	}	
	
	public void backClick(View v)
	{
		onBackPressed();
	}
	
	public void passcodeHelpClick(View v)
	{
		Intent intent = new Intent(this, ActivityPasscodeHelp.class);
		startActivity(intent);
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_security_titlebar);
		setBackgroundById(R.id.button_security_back);
	}
	
    @Override
	protected void onResume()
	{
		super.onResume();
		applySkin();	
		
		isFromResume = true;
		
		Switch passcode = (Switch) findViewById(R.id.toggle_password);
		// Resynced on every resume, so the switch shows whatever protection state passcode setup
		// left stored.
		passcode.setChecked(ApplicationPeriodTrackerLite.isPasswordProtected());
	}
    
    @Override
	protected void onPostResume()
	{
		super.onPostResume();
		isFromResume = false;
	}
}
