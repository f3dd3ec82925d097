/*
 * Edits one number for the caller, either an integer or a float depending on the
 * "input_value_number_decimal" extra, with the title, label and starting value taken from the
 * launch extras. The matching EditText is shown, prefilled only with a positive value, and the
 * soft keyboard is requested shortly after creation. The value goes back through the activity's
 * own launch intent as the result, either from the Done button or, when that button is hidden,
 * from Back.
 */
package com.solberix.tracker.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.util.Locale;

public class ActivityCommonNumberInput extends SuperActivity {

	public static final int LIFESTYLE_INPUT_INT 	= 1000;
	public static final int LIFESTYLE_INPUT_FLOAT 	= 2000;

	private EditText valueEditText;
	private boolean isUsingFloatValue;
    private boolean isDoneButtonHidden;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_number_input);
		
        int valueInt = 0;
        float valueFloat = 0.f;
        isUsingFloatValue = false;
        isDoneButtonHidden = false;
		
		Bundle extras = getIntent().getExtras(); 
		if (extras != null)
		{
			((TextView) findViewById(R.id.textview_common_number_input_title)).setText(extras.getString("title"));
			((TextView) findViewById(R.id.textview_common_number_input_label)).setText(extras.getString("input_label"));
			
			// Each mode has its own EditText in the layout, and valueEditText is bound to exactly
			// one of them below.
			isUsingFloatValue = extras.getBoolean("input_value_number_decimal");
			if (isUsingFloatValue)
				valueFloat = extras.getFloat("input_value");
			else
				valueInt = extras.getInt("input_value");

            isDoneButtonHidden = extras.getBoolean("input_hide_done_button");
		}

		if (isDoneButtonHidden) {
            findViewById(R.id.button_common_number_input_done).setVisibility(View.GONE);
        }

		if (isUsingFloatValue) {
			valueEditText = (EditText) findViewById(R.id.edittext_common_number_input_decimal_value);
            // Zero or negative values leave the field blank; floats get one decimal with an
            // English dot, e.g. 62.46 shows as "62.5", which Float.valueOf can parse back.
            if (valueFloat > 0)
                valueEditText.setText(String.format(Locale.ENGLISH, "%.1f", valueFloat));
		} else {
			valueEditText = (EditText) findViewById(R.id.edittext_common_number_input_value);
            if (valueInt > 0)
                valueEditText.setText(String.format(Locale.ENGLISH, "%d", valueInt));
		}

		valueEditText.setVisibility(View.VISIBLE);
		// Puts the cursor after any prefilled text so typing appends to it.
		valueEditText.setSelection(valueEditText.getText().toString().length());
		
		//show the soft keyboard
		Runnable showKeyboardDelayRunnable = new Runnable()
		{
		    @Override
		    public void run()
		    {
		       InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		       imm.showSoftInput(valueEditText, InputMethodManager.SHOW_IMPLICIT);
		    }
		};
		
		// Waits 50 ms rather than asking at once in onCreate, when the EditText may not yet be
		// ready to take the keyboard.
		new Handler().postDelayed(showKeyboardDelayRunnable, 50);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		applySkin();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_common_number_input_titlebar);
		setBackgroundById(R.id.button_common_number_input_back);
	}

	public void backClick(View v)
	{
	    // With Done hidden, Back is the only way to commit, so it saves first.
	    if (isDoneButtonHidden) {
            saveChanges();
        }

		super.onBackPressed();
	}

	public void saveClick(View v)
	{
		saveChanges();
		// Calls super.onBackPressed directly, so the save is not repeated through backClick.
		super.onBackPressed();
	}

    /**
     * Writes the result into this activity's own launch intent and returns it. An empty field
     * returns 0. Text that cannot be parsed leaves the result unset.
     */
    private void saveChanges() {
        try {
            if (isUsingFloatValue) {
                getIntent().putExtra("input_value", valueEditText.getText().length() > 0 ? Float.valueOf(valueEditText.getText().toString()) : 0.f);
            } else {
                getIntent().putExtra("input_value", valueEditText.getText().length() > 0 ? Integer.valueOf(valueEditText.getText().toString()) : 0);
            }
        } catch (NumberFormatException e) {
            return;
        }
        // Reached only after a successful parse; for example, "1.5" typed into the integer field
        // throws and returns before any result is set.
        setResult(RESULT_OK, getIntent());
    }
}
