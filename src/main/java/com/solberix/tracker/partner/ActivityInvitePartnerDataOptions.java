/*
 * Lets the user pick which kinds of tracked data an invited partner may see, then sends the
 * invitation. Partner name, partner email and the user's own name arrive as intent extras.
 * onCreate builds the option labels and a parallel array of selection flags, and onResume draws
 * one checkmark row per option. Done joins the selected labels with commas and queues a
 * createInvitation request in requestsMap. RequestHandler sends the reply to
 * processCorrectResponse or processErrorResponse by HTTP status and then drops the request from
 * the map. onPause cancels anything still queued, and on success the activity returns RESULT_OK
 * and finishes.
 */
package com.solberix.tracker.partner;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInvitePartnerDataOptions extends SuperActivity {

	// Controls
	private LinearLayout container;
	/**
	 * Overlay shown while the invitation request is in flight; it is hidden on any reply and on
	 * every resume.
	 */
	private View loadingView;

	// Variables
	private String inviteParamPartnerName;
	private String inviteParamPartnerEmail;
	private String inviteParamYourName;
	/**
	 * Labels in display order; index i here matches selectedOptionsIndexes[i] and the tag set on
	 * row i.
	 */
	private ArrayList<String> dataOptions;
	/**
	 * One flag per option, so eight entries; it is read by the row checkmarks, the Done button
	 * state and the joined string sent to the server.
	 */
	private boolean[] selectedOptionsIndexes;
	/**
	 * Pending requests keyed by request name, handed to PartnerWebServiceEngine so onPause can
	 * cancel them and the handler can remove them after a reply.
	 */
	private Map<String, NetworkRequest> requestsMap;
	/**
	 * Kept from invitePartner so the success path records exactly the string that was sent.
	 */
	private String chosenDataTypesString;

	/**
	 * Built with the activity, so the request created in invitePartner posts its reply here; it
	 * holds the activity only weakly.
	 */
	private final RequestHandler requestHandler = new RequestHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datashare_details);

		// Initialize controls
		container = (LinearLayout) findViewById(R.id.layout_options_container);
		loadingView = findViewById(R.id.layout_loading);

		// Without extras the three invitation fields stay null and are passed to createInvitation
		// as they are.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			inviteParamPartnerEmail = extras.getString("partner_email");
			inviteParamPartnerName = extras.getString("partner_name");
			inviteParamYourName = extras.getString("your_name");
		}

		dataOptions = new ArrayList<String>();
		dataOptions.add(getString(R.string.activity_calendar_period));
		dataOptions.add(getString(R.string.advanced_fertility_text));
		dataOptions.add(getString(R.string.intimacy_text));
		// Symptoms and moods share one option, whose label joins both strings with a slash.
		dataOptions.add(getString(R.string.text_symptoms) + "/" + getString(R.string.text_moods));
		dataOptions.add(getString(R.string.text_weight));
		dataOptions.add(getString(R.string.activity_others_pills));
		dataOptions.add(getString(R.string.lifestyle_text));
		dataOptions.add(getString(R.string.notes_text));

		// Everything starts selected except notes at index 7; the click listener never toggles
		// index 0, so period data stays selected.
		selectedOptionsIndexes = new boolean[] { true, true, true, true, true,
				true, true, false };

		requestsMap = new HashMap<String, NetworkRequest>();
	}

	@Override
	protected void applySkin() {
		// get newest skin name
		skinName = ApplicationPeriodTrackerLite.getSkin();

		// Titlebar
		setBackgroundById(R.id.layout_ds_details_titlebar);
		setBackgroundById(R.id.button_ds_details_back);
		setBackgroundById(R.id.button_ds_details_done);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();

		// Done is enabled only while at least one flag is true.
		enableDisableDone();
		showDuringInviteUI();
		fillUpOptions();
		// any request in flight was cancelled in onPause, so nothing is loading now
		loadingView.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PartnerWebServiceEngine.getInstance().cancelAllServerRequests(
				requestsMap);
	}

	public void onClickDone(View v) {
		invitePartner();
	}

	public void onClickBack(View v) {
		onBackPressed();
	}

	private void showDuringInviteUI() {

		findViewById(R.id.layout_ds_details_pending).setVisibility(View.GONE);
		findViewById(R.id.layout_ds_details_active).setVisibility(View.GONE);
		((Button) findViewById(R.id.button_ds_details_done)).setVisibility(View.VISIBLE);

	}

	private void fillUpOptions() {

		// each option is followed by a separator, so option views sit at every second child
		int j = 0;
		// Example: option 3 sits at child 6 and its separator at child 7. On later resumes the
		// rows already exist, so this loop only refreshes their checkmarks.
		for (int i = 0; container != null && i < dataOptions.size(); i++, j = j + 2) {

			// The child is null on the first pass, when the container is still empty; each row is
			// then inflated and wired once.
			View convertView = container.getChildAt(j);
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(this);
				convertView = inflater.inflate(
						R.layout.list_item_generic_checkmark, null);

				// The option index is stored as the tag so the click listener and
				// selectDeselectOption can look up its flag.
				convertView.setTag(i);
				String optionString = dataOptions.get(i);
				TextView label = (TextView) convertView
						.findViewById(R.id.textview_generic_name_bold);
				label.setText(optionString);
				label.setTypeface(null, Typeface.NORMAL);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) label.getLayoutParams();
				// The density is cast to int before multiplying: at 2.0 the margin is 40 px, and
				// at 1.5 it is 1 × 20 = 20 px.
				params.leftMargin = (int) CommonUtils.getDensity() * 20;

				DisplayLogger.instance().debugLog(true, "DataOptions",
						"position->" + i);

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the option index set when the row was inflated.
						int pos = Integer.valueOf(v.getTag().toString());

						// disable generic option
						if (pos > 0) {
							// The flag is flipped first, so the checkmark redraw and the Done
							// check both read the new value.
							saveSelectDeselectOption(pos);
							selectDeselectOption(v);
							enableDisableDone();
						}
					}
				});

				container.addView(convertView);

				// add separator
				if (i < dataOptions.size() - 1) {
					View separator = inflater.inflate(
							R.layout.separator_line_lightgray, null);
					container.addView(separator);
				}
			}

			// Runs for new and reused rows alike, so each checkmark mirrors its current flag.
			selectDeselectOption(convertView);
		}
	}

	private boolean isOptionSelected(int index) {
		return selectedOptionsIndexes[index];
	}

	private void selectDeselectOption(View v) {

		if (v != null) {
			int position = Integer.valueOf(v.getTag().toString());
			boolean isFound = isOptionSelected(position);

			// to mark whether an item is selected or no
			ImageView checkImageView = (ImageView) v
					.findViewById(R.id.imageview_selected_item);

			if (isFound == true) {
				checkImageView.setVisibility(View.VISIBLE);
			} else {
				checkImageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Flips one flag; the caller redraws the row and the Done state afterwards.
	 */
	private void saveSelectDeselectOption(int index) {

		boolean optionStatus = selectedOptionsIndexes[index];
		selectedOptionsIndexes[index] = !optionStatus;
	}

	private void enableDisableDone() {

		Button doneButton = (Button) findViewById(R.id.button_ds_details_done);
		boolean containsTrueValue = false;
		// The loop stops at the first true flag; Done is disabled only when every flag is false.
		for (boolean statusOption : selectedOptionsIndexes) {
			if (statusOption == true) {

				containsTrueValue = true;
				break;
			}
		}

		doneButton.setEnabled(containsTrueValue);
	}

	private void invitePartner() {
		loadingView.setVisibility(View.VISIBLE);

		// Each selected label is followed by a comma, and the trailing comma is removed below.
		// With options A, B and C of which A and C are selected, this gives "A,C".
		StringBuilder chosenDataTypes = new StringBuilder();
		for (int i = 0; i < dataOptions.size(); i++) {
			String option = dataOptions.get(i);
			if (selectedOptionsIndexes[i]) {
				chosenDataTypes.append(option);
				chosenDataTypes.append(",");
			}
		}

		if (chosenDataTypes.length() > 0) {
			chosenDataTypes.deleteCharAt(chosenDataTypes.length() - 1);
		}

		chosenDataTypesString = chosenDataTypes.toString();
		// The reply is delivered to requestHandler; the map key matches the name that
		// processCorrectResponse and processErrorResponse check.
		NetworkRequest request = PartnerWebServiceManager.createInvitation(
				inviteParamPartnerName, inviteParamPartnerEmail,
				inviteParamYourName, chosenDataTypesString, requestHandler);

		PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap,
				"createInvitation", request);
	}

	/**
	 * On createInvitation it parses the body, records the invitation from companion_info with the
	 * chosen types, and sets the user's own name as the companion name if userInfo is loaded. It
	 * then uploads companion data and returns RESULT_OK to the personalization screen, which also
	 * closes. A body that is not a JSON object goes to the error path with a null response.
	 */
	private void processCorrectResponse(String line, String requestName) {
		loadingView.setVisibility(View.GONE);
		if (requestName.equalsIgnoreCase("createInvitation")) {
			try {
				JSONObject responseObject = new JSONObject(line);

				PartnerWebServiceEngine
						.getInstance()
						.hasInvitedPartner(
								responseObject.optString("companion_info"),
								chosenDataTypesString);

				if (UserAccountEngine.userInfo != null) {
					UserAccountEngine.userInfo
							.setCompanionName(inviteParamYourName);
				}

				PartnerWebServiceEngine.getInstance().uploadCompanionData();

				setResult(Activity.RESULT_OK, getIntent());
				finish();
			} catch (JSONException e) {

				e.printStackTrace();

				processErrorResponse(null, requestName);
			}
		}
	}

	private void processErrorResponse(final String response,
			final String requestName) {
		DisplayLogger.instance().debugLog(true,
				"**** ActivityInvitePartnerDataOptions",
				"processErrorResponse->response=" + response);

		loadingView.setVisibility(View.GONE);

		String errorTitle = getString(R.string.error);

		// Only createInvitation replies are parsed; for any other request name nothing is shown
		// beyond hiding the overlay.
		boolean isCreateInvitation = requestName
				.equalsIgnoreCase("createInvitation");

		try {
			if (isCreateInvitation == true) {

				// no body to parse, fall back to the generic error
				if (response == null) {
					throw new JSONException("Empty response");
				}

				JSONObject responseObject = new JSONObject(response);
				// Expects a body of the form {"error":{"code":n}}; a missing key or non-integer
				// code throws and leads to the generic alert below.
				JSONObject errorObject = responseObject.getJSONObject("error");
				int errorCode = errorObject.getInt("code");

				// Code -1002 shows the partner email followed by the has-account message, -1001
				// shows the invalid-email message, and -1003 shows the generic message with the
				// code in the title, for example "Error(-1003)".
				if (errorCode == -1002) {
					showFailureAlertWithTitleAndMessage(
							errorTitle,
							inviteParamPartnerEmail
									+ " "
									+ getString(R.string.settings_datashare_invite_has_account_error_message));
				} else if (errorCode == -1001) {
					showFailureAlertWithTitleAndMessage(errorTitle,
							getString(R.string.partner_invalid_email_error));
				} else if (errorCode == -1003) {
					showFailureAlertWithTitleAndMessage(errorTitle
							+ "(" + errorCode + ")", getString(R.string.activity_backup_custom_dialog_there_was));
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
			showFailureAlertWithTitleAndMessage(errorTitle,
					getString(R.string.activity_backup_custom_dialog_there_was));
		}

	}

	/**
	 * Turns network replies into calls on the activity; the weak reference lets a finished
	 * activity be collected while a request is still pending.
	 */
	private static class RequestHandler extends Handler {
		// WeakReference to the outer activity
		WeakReference<ActivityInvitePartnerDataOptions> parentReference;

		public RequestHandler(ActivityInvitePartnerDataOptions parent) {
			this.parentReference = new WeakReference<ActivityInvitePartnerDataOptions>(
					parent);
		}

		@Override
		public void handleMessage(Message msg) {

			// Cancelled requests are ignored completely, so neither the UI nor requestsMap is
			// touched for them.
			if (msg != null
					&& msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
				Map<String, Object> resp = (Map<String, Object>) msg.obj;
				// The status is stored as an Object and parsed through its string form.
				int status = Integer.valueOf(resp.get("http_status")
						.toString());

				String requestType = String.valueOf(resp.get("request_name"));

				String response = null;
				{
					Object inputStream = resp.get("input_stream");
					if (inputStream != null) {
						// The response stays null when the reply has no input_stream entry.
						response = inputStream.toString();
					}
				}

				// response with success status
				if (status == 200 || status == 201) {
					parentReference.get().processCorrectResponse(response,
							requestType);
				} else {
					// error response
					parentReference.get().processErrorResponse(response,
							requestType);
				}

				// The request is removed under the name read from the reply, after the matching
				// process method has run.
				PartnerWebServiceEngine.getInstance().removeServerRequest(
						parentReference.get().requestsMap, requestType, false);
			}
		}
	};
}
