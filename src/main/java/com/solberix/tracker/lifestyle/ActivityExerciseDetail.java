/*
 * Lets the user edit one Exercise entry passed in through the launching Intent: the minutes
 * performed, and the calories burned, which are either computed automatically or typed in by hand.
 * Text watchers on the minutes and calories fields write straight into the shared exerciseInfo
 * object. After each change, processMinutesInput recomputes calories in auto mode and sets whether
 * Done is enabled. Auto mode uses savedWeight when it is nonzero, otherwise a weight recorded in
 * the 30 days before noteYyyymmdd, otherwise it prompts for a weight on a separate screen. Done
 * writes the edited exercise, its index and the weight back into the launching Intent as the
 * result.
 */
package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Exercise.ComputeMode;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.Locale;

public class ActivityExerciseDetail extends SuperActivity {
	
	/**
	 * The entry being edited, read from the extras and changed in place by every handler; it goes
	 * back to the caller as the result on Done.
	 */
	private Exercise exerciseInfo;
	/**
	 * Stays -1 when the caller passes no "exercise_index"; it is returned unchanged so the caller
	 * can tell which entry was edited.
	 */
	private int indexLocation;
	private int noteYyyymmdd;
	/**
	 * Zero means no weight is known yet; it is set from the extras or from the weight input screen
	 * result (request code 200).
	 */
	private float savedWeight;
	/**
	 * Minutes at open; it keeps Done enabled on an existing entry even after the minutes field is
	 * cleared.
	 */
	private float originalMinutesPerformed;
	
	private EditText editMinutes;
	private EditText caloriesBurnedEditText;
	private TextView caloriesBurnedMessageTextView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_detail);
		
		//initialize variables
		exerciseInfo = null;
		indexLocation = -1;
		savedWeight = 0;
		originalMinutesPerformed = 0;
		
		//initialize UI fields
		caloriesBurnedEditText = (EditText) findViewById(R.id.textview_calories_burned_value);
		caloriesBurnedMessageTextView = (TextView) findViewById(R.id.textview_calories_burned_message);
		editMinutes = (EditText) findViewById(R.id.edittext_detail_minutes_performed_value);
	
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			exerciseInfo = (Exercise) extras.getSerializable("exercise_info");
			indexLocation = (extras.containsKey("exercise_index") ? extras.getInt("exercise_index") : -1);
			noteYyyymmdd = extras.getInt("note_yyyymmdd");
			savedWeight = extras.getFloat("saved_weight");
			originalMinutesPerformed = exerciseInfo.getMinutes();
		}
		
		// The fields are filled before the watchers are attached below, so their initial setText
		// calls do not fire them; updateCaloriesBurnedLayout then runs processMinutesInput once to
		// set the calories and the Done state.
		updateUIFields();
		updateCaloriesBurnedLayout();
		
		editMinutes.addTextChangedListener(new TextWatcher() {

			@Override
		    public void afterTextChanged(Editable s) {
				//process auto and done button
				if (s.length() > 0) {
					// An empty field counts as zero minutes, and every keystroke recomputes, so in
					// auto mode the calories follow the typed minutes.
					exerciseInfo.setMinutes(Float.valueOf(s.toString()));
				}
				else {
					exerciseInfo.setMinutes(0);
				}
				processMinutesInput();
		    }

			@Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		
		caloriesBurnedEditText.addTextChangedListener(new TextWatcher() {

			@Override
		    public void afterTextChanged(Editable s) {
				//save manually input calories burned number
				if (caloriesBurnedEditText.length() > 0 && exerciseInfo.getComputeMode() == ComputeMode.MANUAL.getIntValue()) {
					try {
						exerciseInfo.setCalories(Float.valueOf(caloriesBurnedEditText.getText().toString()));
					} catch (NumberFormatException e) {
						// text that is not a number yet, such as ".", keeps the last value
					}
				}				
		    }

			@Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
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
	protected void onPostResume() {
		super.onPostResume();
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
	protected void applySkin(){
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_exercise_detail_titlebar);
		setBackgroundById(R.id.button_exercise_detail_back);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the weight is stored here; calories are recomputed on the next minutes edit or mode
		// click.
		if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
			savedWeight = data.getExtras().getFloat("saved_weight_input");
		}
	}
	
	/**********************************
	 * onClick methods
	 **********************************/
	
	public void backClick(View v) {
		// Cancelled, so the caller discards any edits made on this screen.
		setResult(Activity.RESULT_CANCELED);
		onBackPressed();
	}
	
	public void doneClick(View v) {
		saveExerciseInfo();
		onBackPressed();
	}
	
	public void onClickAuto(View v) {
		exerciseInfo.setComputeMode(ComputeMode.AUTO.getIntValue());
		updateCaloriesBurnedLayout();
	}
	
	public void onClickManual(View v){
		exerciseInfo.setComputeMode(ComputeMode.MANUAL.getIntValue());
		updateCaloriesBurnedLayout();
	}
	
	/***********************************
	 * If changes happen in this screen, save it here
	 ***********************************/
	
	private void saveExerciseInfo() {
		// Reuses the launching Intent and overwrites its extras; the weight goes back under
		// "saved_weight_input", not "saved_weight".
		Intent intent = getIntent();
		intent.putExtra("exercise_info", exerciseInfo);
		intent.putExtra("exercise_index", indexLocation);
		intent.putExtra("saved_weight_input", savedWeight);
		setResult(Activity.RESULT_OK, intent);
	}
	
	private void updateUIFields() {
		if (exerciseInfo != null) {
			//set exercise name
			((TextView) findViewById(R.id.textview_exercise_detail_title)).setText(exerciseInfo.getName());
			
			//set minutes performed value
			if (exerciseInfo.getMinutes() > 0) {
				// Shown as a whole number, e.g. 30.6 minutes appears as "31"; zero minutes leaves
				// the field empty.
				editMinutes.setText(String.format(Locale.ENGLISH,"%.0f", exerciseInfo.getMinutes()));
			}
			
			//set calories burned value
			if (exerciseInfo.getCalories() > 0) {
				caloriesBurnedEditText.setText(exerciseInfo.getCaloriesString());
			}	
		}		
	}
	
	private void displayCaloriesBurned() {
		//set calories burned value
		((TextView)findViewById(R.id.textview_calories_burned_value)).setText(exerciseInfo.getCaloriesString());
	}
	
	/**
	 * Only manual mode allows typing calories; processMinutesInput runs at the end so switching to
	 * auto recomputes at once.
	 */
	private void updateCaloriesBurnedLayout() {
		//set auto and manual selected
		if (exerciseInfo.getComputeMode() == ComputeMode.AUTO.getIntValue()) {
			findViewById(R.id.button_input_auto).setSelected(true);
			findViewById(R.id.button_input_manual).setSelected(false);
			caloriesBurnedEditText.setEnabled(false);
			caloriesBurnedMessageTextView.setText(getString(R.string.exercises_calories_burned_details));
		}
		else {
			findViewById(R.id.button_input_auto).setSelected(false);
			findViewById(R.id.button_input_manual).setSelected(true);
			caloriesBurnedEditText.setEnabled(true);
			caloriesBurnedMessageTextView.setText(getString(R.string.exercises_calories_burned_manual));
		}
		
		//process the minutes and auto input
		processMinutesInput();
	}
	
	private void processMinutesInput() {
		if (exerciseInfo.getComputeMode() == ComputeMode.AUTO.getIntValue()) {
			// Three cases: a known weight computes directly, a weight from the last 30 days
			// computes by date, and no weight at all asks for one.
			if (savedWeight == 0) {
				//No weight input, check to see what we have
				if (TemperatureWeightUtils.getWeightForPast30DaysFromDateGiven(noteYyyymmdd) > 0) {
					exerciseInfo.computeCalories(noteYyyymmdd);
					displayCaloriesBurned();
				}
				else {
					// This branch runs on every call, so the prompt shows again on each minutes
					// change until a weight is available.
					AlertDialog dialog = getDialogPositiveNegative("", getString(R.string.exercises_input_weight_alert), getString(R.string.button_ok),
							new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        	Intent intent = new Intent(ActivityExerciseDetail.this, ActivityExercisesWeightInput.class);
		                        	intent.putExtra("note_yyyymmdd", noteYyyymmdd);
		                        	startActivityForResult(intent, 200);
		                        }
		                    }, getString(R.string.button_cancel), null);
					dialog.show();
				}
			}
			else {
				exerciseInfo.computeCaloriesWithWeight(savedWeight);
				displayCaloriesBurned();
			}
		}
		// For example, an entry opened with 20 minutes and then cleared keeps Done enabled, while
		// a new entry with an empty field disables it.
		if (editMinutes.getText().length() > 0) {
			enableDisableDoneButton(true);
		}
		else if (originalMinutesPerformed != 0) {
			enableDisableDoneButton(true);
		}
		else {
			enableDisableDoneButton(false);
		}
	}
	
	/**
	 * The text colour follows the enabled state: white when enabled, gray when disabled.
	 */
	private void enableDisableDoneButton(boolean enable) {
		if (enable) {
			findViewById(R.id.button_exercise_detail_done).setEnabled(true);
			((Button) findViewById(R.id.button_exercise_detail_done)).setTextColor(Color.WHITE);
		}
		else {
			findViewById(R.id.button_exercise_detail_done).setEnabled(false);
			((Button) findViewById(R.id.button_exercise_detail_done)).setTextColor(Color.GRAY);
		}
	}
}
