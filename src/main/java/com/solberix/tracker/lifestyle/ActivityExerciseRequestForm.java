/*
 * Sends a request to the server for a new custom exercise, made of a typed name plus an optional
 * MET value and explanation taken from a MET input screen. Submit is clickable only while the name
 * is nonempty, and a user who is not logged in is offered the login screen instead. The request is
 * stored in the LifestyleEngine request map under "requestCustomExercise". RequestHandler gets the
 * reply, closes the form on status 200 or 201 or shows an error dialog otherwise, and removes the
 * request from the map. onPause also removes any pending request.
 */
package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.LifestyleEngine;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.WebServiceManager;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ActivityExerciseRequestForm extends SuperActivity {
	
	/**
	 * Zero means no MET value has been set, and the field then shows the optional hint.
	 */
	private float metValue;
	/**
	 * Null until the MET screen returns a result; it is sent as is either way.
	 */
	private String metExplanation;
	/**
	 * Kept equal to the name field by tw and decides whether Submit is clickable.
	 */
	private String exerciseName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_request_form);
		
		EditText editNotesEditText = ((EditText) findViewById(R.id.edittext_exercise_name));
		editNotesEditText.addTextChangedListener(tw);
		
		//initialize MET value and exercise name
		metValue = 0;
		exerciseName = "";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// onActivityResult runs before onResume, so a MET value just returned is shown here.
		updateValues();
		enableDisableSubmitRequest();
	}
	
	@Override
	protected void onPause() {
		// The pending request is removed with a true flag, while the handler removes a request
		// with false after a reply arrives.
		WebServiceManager.removeServerRequest(LifestyleEngine.getInstance().getRequestsMap(), 
				"requestCustomExercise", true);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void applySkin(){
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_exercise_submit_titlebar);
		setBackgroundById(R.id.button_exercise_submit_back);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 200 is the MET input screen and 10001 is the login screen.
		if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
			metValue = data.getExtras().getFloat("met_value");
			metExplanation = data.getExtras().getString("met_explanation");
		}
		else if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
			//if user is log-in, proceed
			enableDisableSubmitRequest();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**********************************
	 * onClick methods
	 **********************************/
	
	public void backClick(View v) {
		onBackPressed();
	}
	
	public void onClickMET(View v) {
		//set METs value
		Intent intent = new Intent(this, ActivityExerciseMetInput.class);
        startActivityForResult(intent, 200);
	}
	
	public void onClickSubmitRequest(View v) {
		if (!ApplicationPeriodTrackerLite.isUserLoggedInStatus()) {
			showShouldSignedIn();
		}
		else {
			//call the server side
			requestCustomExercise(exerciseName, metValue, metExplanation);
		}
	}

	private void updateValues() {
		// For example, 3.5 is shown as "3.5" and 0 shows the optional hint.
		String s = (metValue > 0 ? Float.toString(metValue) : getString(R.string.texthint_optional));
		((TextView) findViewById(R.id.textview_met_value)).setText(s);
	}
	
	/**
	 * The handler holds only a weak reference, so a pending reply does not keep the screen
	 * reachable.
	 */
	private final RequestHandler requestHandler = new RequestHandler(this);
	
	private static class RequestHandler extends Handler {
		WeakReference<ActivityExerciseRequestForm> reference;
		
		public RequestHandler(ActivityExerciseRequestForm parent) {
			reference = new WeakReference<ActivityExerciseRequestForm>(parent);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			ActivityExerciseRequestForm parentActivity = reference.get();
			// Cancelled replies are ignored and are not removed from the map here.
			if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
				Map<String,Object> resp = (Map<String,Object>) msg.obj;
				// Status 200 and 201 both count as success; any other status shows the error
				// dialog.
				int status = Integer.valueOf(resp.get("http_status").toString());
				String requestName = String.valueOf(resp.get("request_name"));
				if (status == 201 || status == 200) {
					String response = resp.get("input_stream").toString();
					parentActivity.processCorrectResponse(requestName, response);
				}
				else {
					parentActivity.processErrorResponse();
				}
				// Removed after either outcome, so a finished request does not stay in the map.
				WebServiceManager.removeServerRequest(LifestyleEngine.getInstance().getRequestsMap(), requestName, false);
			}
		}
	}
	
	private void requestCustomExercise(String name, float metValue, String metNote) {
		// The reply is delivered to requestHandler, which checks its request name.
		NetworkRequest request = WebServiceManager.requestCustomExercise(name, metValue, metNote, requestHandler);
		WebServiceManager.addServerRequest(LifestyleEngine.getInstance().getRequestsMap(), 
				"requestCustomExercise", request);
	}
	
	private void processCorrectResponse(String requestName, String responseString) {
		// Only this request name closes the form; any other successful name is ignored.
		if (requestName.equalsIgnoreCase("requestCustomExercise")) {
			finish();
		}
	}
	
	private void processErrorResponse() {
		//display message
		AlertDialogMaker.getNeutralCustomDialog(this, "", getString(R.string.activity_backup_custom_dialog_there_was), null).show();
	}
	
	private void showShouldSignedIn() {
		//redirect to login screen popup asking to login
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = getString(R.string.submit_login_message);			
		builder.setMessage(text);
		builder.setNegativeButton(getString(R.string.button_cancel), null);
		builder.setPositiveButton(getString(R.string.sign_in_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent(ActivityExerciseRequestForm.this, ActivityLogIn.class);
				intent.putExtra("loaded_from_settings", true);
				// Code 10001 matches the login branch in onActivityResult.
				startActivityForResult(intent, 10001);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private TextWatcher tw = new TextWatcher() {
		@Override
	    public void afterTextChanged(Editable s) {
			exerciseName = s.toString();
			enableDisableSubmitRequest();
	    }

		@Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	}; 
	
	/**
	 * Toggling clickable together with the text colour makes Submit look inactive (light gray) and
	 * ignore taps while the name is empty.
	 */
	private void enableDisableSubmitRequest() {
		if (exerciseName.length() > 0) {
			findViewById(R.id.textview_submit_request).setClickable(true);
			((TextView) findViewById(R.id.textview_submit_request)).setTextColor(Color.BLACK);
		}
		else{
			findViewById(R.id.textview_submit_request).setClickable(false);
			((TextView) findViewById(R.id.textview_submit_request)).setTextColor(Color.LTGRAY);
		}
	}
	
}
