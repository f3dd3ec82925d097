/*
 * Lets a partner create an account password. Done stays disabled until the field holds at least
 * four characters; tapping it sends a changePassword request under a please-wait overlay.
 * RequestHandler sends a 200 or 201 reply to processCorrectResponse, which copies the returned
 * fields into UserAccountEngine.userInfo, saves the password and replaces this screen with partner
 * settings. Other statuses show a generic error dialog. isProcessingDone blocks repeat submits
 * until a reply arrives or the screen pauses, and onPause cancels the pending request.
 */
package com.solberix.tracker.partner;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPartnerCreatePassword extends SuperActivity {

	// Constants
	private final int PASSWORD_MINIMUM_LENGTH = 4;

	// Data
	private boolean isProcessingDone;

	// Controls
	private View loadingView;

	/**
	 * Pending requests keyed by name, passed to PartnerWebServiceEngine for cancelling in onPause
	 * and removal after a reply.
	 */
	private Map<String, NetworkRequest> requestsMap;
	private final ActivityPartnerCreatePassword.RequestHandler requestHandler = new ActivityPartnerCreatePassword.RequestHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partner_createpassword);

		requestsMap = new HashMap<String, NetworkRequest>();

		loadingView = findViewById(R.id.layout_loading);

		EditText password = (EditText) findViewById(R.id.edittext_partner_createpassword_password);
		password.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Recomputed on every edit, so Done follows the current length as the user types.
				enableDisableDone();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PartnerWebServiceEngine.getInstance().cancelAllServerRequests(requestsMap);
		// The request was just cancelled, so the flag and the overlay are reset to let the user
		// submit again after returning.
		isProcessingDone = false;
		loadingView.setVisibility(View.GONE);
	}

	@Override
	protected void applySkin() {
		// get newest skin name
		skinName = ApplicationPeriodTrackerLite.getSkin();

		// Titlebar
		setBackgroundById(R.id.layout_partner_createpassword_titlebar);
		setBackgroundById(R.id.button_partner_createpassword_cancel);
		setBackgroundById(R.id.button_partner_createpassword_done);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void cancelClick(View v) {
		onBackPressed();
	}

	public void doneClick(View v) {
		if (isProcessingDone == false) {
			isProcessingDone = true;
			loadingView.setVisibility(View.VISIBLE);
			TextView loadingTextView = (TextView) findViewById(R.id.textView_loading);
			loadingTextView.setText(getString(R.string.progress_bar_please_wait));

			String password = ((EditText) findViewById(R.id.edittext_partner_createpassword_password)).getText().toString();

			// The password is read from the field at tap time; the reply is posted to
			// requestHandler.
			NetworkRequest request = UserAccountEngine.changePassword(password, requestHandler);
			PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap, "changePassword", request);
		}
	}

	// =====================================================
	// Private methods
	// =====================================================
	private void enableDisableDone() {

		EditText passwordEditText = (EditText) findViewById(R.id.edittext_partner_createpassword_password);

		Button doneButton = (Button) findViewById(R.id.button_partner_createpassword_done);
		// Counts characters: "abc" keeps Done disabled, and "abcd" enables it.
		if (passwordEditText.length() >= PASSWORD_MINIMUM_LENGTH) {
			doneButton.setEnabled(true);
		} else {
			doneButton.setEnabled(false);
		}

	}

	private void processErrorResponse(final String requestType) {
		// Clearing the flag lets the user retry after closing the dialog; the overlay is hidden by
		// the handler.
		isProcessingDone = false;
		String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setPositiveButton(R.string.dialog_delete_OK, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void processCorrectResponse(final String line, final String requestType) {
		if (requestType.equalsIgnoreCase("changePassword")) {
			try {
				isProcessingDone = false;
				JSONObject responseObject = new JSONObject(line);
				// Every field of the response object is converted to a map and applied to the
				// stored user info.
				UserAccountEngine.userInfo.setParameters(SocialUtility.getMapOfJSonObject(responseObject));

				// The saved password is taken from the field, not from the server reply.
				String password = ((EditText) findViewById(R.id.edittext_partner_createpassword_password)).getText().toString();
				UserAccountEngine.saveUserPassword(password);

				Intent intent = new Intent(this, ActivityPartnerSettings.class);
				startActivity(intent);
				// Finishing after starting settings means Back from settings does not return to
				// this screen.
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
				processErrorResponse(requestType);
			}
		}
	}

	private static class RequestHandler extends Handler {

		// WeakReference to the outer activity
		WeakReference<ActivityPartnerCreatePassword> parentReference;

		public RequestHandler(ActivityPartnerCreatePassword parent) {
			this.parentReference = new WeakReference<ActivityPartnerCreatePassword>(parent);
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {

				Map<String, Object> resp = (Map<String, Object>)  msg.obj;
				int status = Integer.valueOf(resp.get("http_status").toString());
				String requestType = String.valueOf(resp.get("request_name"));

				// response with success status
				if (status == 200 || status == 201) {
					// The body is read only for a success status; the error path uses only the
					// request name.
					String line = resp.get("input_stream").toString();
					parentReference.get().processCorrectResponse(line,requestType);
				} else { // error response
					parentReference.get().processErrorResponse(requestType);
				}

				// The overlay is hidden after either path, including after a JSON parse failure.
				parentReference.get().loadingView.setVisibility(View.GONE);
				PartnerWebServiceEngine.getInstance().removeServerRequest(parentReference.get().requestsMap, "acceptInvitation", true);
			}
		}
	};

}
