/*
 * Collects a first and last name and enables the Next button only once both are non-empty. Each
 * text change stores the new value at once and restarts a 100 ms timer; when it fires, the button
 * state is recomputed. Next launches ActivityAgeOptions with both names and waits for a result;
 * when that activity returns result code 3000 this screen closes too. The back button, when
 * launched with "for_ttc" set, reports result code 10000 before closing.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.DisplayLogger;

public class ActivityUpdateProfileName extends SuperActivity
{
	/**
	 * Serves as the request code for ActivityAgeOptions and as the result code that closes this
	 * screen.
	 */
	private final int AGE_OPTIONS_RESULT_CODE = 3000;
	private String firstName;
	private String lastName;
	private Button nextButton;
	private TextView firstNameTextView;
	private TextView lastNameTextView;
	/**
	 * From the "for_ttc" extra; stays false when there are no extras.
	 */
	private boolean isForTTC;
	private Handler delayHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_profilename);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			isForTTC = extras.getBoolean("for_ttc");
		}

		delayHandler = new Handler();

		firstNameTextView = (TextView)findViewById(R.id.textView_first_name_value);
		lastNameTextView = (TextView)findViewById(R.id.textView_last_name_value);
		nextButton = (Button)findViewById(R.id.button_update_name_next);

		// Both names are still null here, so Next starts disabled.
		enableDisableNext();

		firstNameTextView.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				firstName = firstNameTextView.getText().toString();
				// Removing then reposting restarts the 100 ms window: typing three characters 50
				// ms apart yields one check, 100 ms after the last keystroke.
				delayHandler.removeCallbacks(delayerRunnable);
				delayHandler.postDelayed(delayerRunnable, 100);
			}
		});

		lastNameTextView.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				lastName = lastNameTextView.getText().toString();
				delayHandler.removeCallbacks(delayerRunnable);
				delayHandler.postDelayed(delayerRunnable, 100);
			}
		});

	}
	

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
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
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_update_name_titlebar);
		setBackgroundById(R.id.button_update_name_back);
		setBackgroundById(R.id.button_update_name_next);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Matches on resultCode, not requestCode, so any child returning 3000 closes this screen.
		switch (resultCode) 
		{
		case AGE_OPTIONS_RESULT_CODE:
			DisplayLogger.instance().debugLog(true, "ActivityUpdateProfile", 
					"onActivityResult-->-");
			// Closes this screen as well, so the user lands back past the name entry.
			this.onBackPressed();
			break;
		}
	}
		
	public void backClick(View v){
		// Without "for_ttc" no result is set, so the caller receives RESULT_CANCELED.
		if (isForTTC) {
			Intent intent = getIntent();	        
	        setResult(10000, intent);
		}
		onBackPressed();
	}
	public void nextClick(View v){
		Intent intent = new Intent(this, ActivityAgeOptions.class);
        intent.putExtra("firstName", firstName);
        intent.putExtra("lastName", lastName);
        startActivityForResult(intent, AGE_OPTIONS_RESULT_CODE);
		this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		DisplayLogger.instance().debugLog(true, "ActivityUpdateProfileName", 
				"nextClick-->-");
	}
	
	// Re-evaluates the next button shortly after the user stops typing
	private Runnable delayerRunnable = new Runnable()
	{
		public void run()
		{
			enableDisableNext();
		}
		
	};

	/**
	 * Both names must be non-null and at least one character long; a name of a single space
	 * counts, so " " and "A" enable Next.
	 */
	private void enableDisableNext()
	{
		boolean enableNext = false;

		if(firstName != null && firstName.length() > 0 && 
				lastName != null && lastName.length() > 0)
			enableNext = true;
		
		nextButton.setEnabled(enableNext);
	}

}
