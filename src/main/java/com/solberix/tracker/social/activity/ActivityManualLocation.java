/*
 * Edits the country, state and city passed in as extras in three text fields and, on save, returns
 * the field text to the caller with result code 2001. The save button is enabled only while at
 * least one field holds text, as set in onCreate. The text watchers re-check that rule only when
 * the screen opened with all three values empty.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivityManualLocation extends SuperActivity {
	private String country;
	private String state;
	private String city;
	
	/**
	 * True when any incoming value is non-empty; then the watchers stop updating the save button,
	 * which keeps the enabled state set in onCreate.
	 */
	boolean hasAddress;
	private TextView countryLabel;
	private TextView stateLabel;
	private TextView cityLabel;
	private Button saveButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_location);
		
		Bundle extras = getIntent().getExtras();
		// A missing extra becomes an empty string, so the length checks below and setText receive
		// "" instead of null.
		if(extras != null) {
			country = (String)extras.getSerializable("country") != null ? (String)extras.getSerializable("country") : "";
			state = (String)extras.getSerializable("state") != null ? (String)extras.getSerializable("state") : "";
			city = (String)extras.getSerializable("city") != null ? (String)extras.getSerializable("city") : "";
		}
		
		hasAddress = country.length() > 0 || state.length() > 0 || city.length() > 0;
		countryLabel = (TextView)findViewById(R.id.textView_country_label);
		// Each label's text is set before its watcher is attached, so filling in the incoming
		// values does not trigger updateSaveButtonState.
		countryLabel.setText(country);
		countryLabel.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!hasAddress) {
					updateSaveButtonState();
				}
			}
        });
		
		stateLabel = (TextView)findViewById(R.id.textView_state_label);
		stateLabel.setText(state);
		stateLabel.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!hasAddress) {
					updateSaveButtonState();
				}
			}
        });
		
		cityLabel = (TextView)findViewById(R.id.textView_city_label);
		cityLabel.setText(city);
		cityLabel.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!hasAddress) {
					updateSaveButtonState();
				}
			}
        });
		
		saveButton = (Button)findViewById(R.id.button_manual_location_right_item);
		
		// Sets the initial button state once all three labels hold their incoming text; the
		// watchers only fire on later edits.
		updateSaveButtonState();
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
		setBackgroundById(R.id.layout_manual_location_titlebar);
		setBackgroundById(R.id.button_manual_location_back);
		setBackgroundById(R.id.button_manual_location_right_item);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	// UI
	private void updateSaveButtonState() {
		// Disabled and gray when all three fields are empty, enabled and white as soon as any one
		// of them has text.
		if(countryLabel.getText().length() == 0 && stateLabel.getText().length() == 0 && cityLabel.getText().length() == 0) {
			saveButton.setEnabled(false);
			saveButton.setTextColor(Color.GRAY);
		} else {
			saveButton.setEnabled(true);
			saveButton.setTextColor(Color.WHITE);
		}
		saveButton.invalidate();
	}
		
	// UI Events
	public void backClick(View v) {
		// Leaves without setResult, so the caller gets the default canceled result and keeps its
		// current values.
		onBackPressed();
	}	
	
	public void saveClick(View v) {
		// Reads the fields as typed, so an empty field is returned as "" and replaces the caller's
		// value for that part.
		country = countryLabel.getText().toString();
		state = stateLabel.getText().toString();
		city = cityLabel.getText().toString();
		
	    // Reuses the incoming intent, so ActivityLocation receives the three extras under result
	    // code 2001, the code its onActivityResult checks before copying them.
	    Intent intent = getIntent();
	    intent.putExtra("country", country);
	    intent.putExtra("state", state);
	    intent.putExtra("city", city);
	    setResult(2001, intent);
		onBackPressed();
	}
}
