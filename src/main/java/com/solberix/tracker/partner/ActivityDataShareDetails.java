/*
 * Runs the partner data-sharing details screen: a pending or active notice for the companion, and
 * a checklist of the data types the user shares. On each resume it reads the stored
 * comma-separated type list from the user info into selectedOptionsIndexes and draws or refreshes
 * the rows. While visible, it redraws whenever a user-state broadcast arrives. Taps flip flags in
 * that array, and Back turns the array back into a list and, if it changed, sends it to the server
 * before closing. Resend and disable actions also go out as requests tracked in requestsPerformed;
 * their replies come back through RequestHandler, and any still pending are cancelled on pause.
 */
package com.solberix.tracker.partner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDataShareDetails extends SuperActivity {
	
	/**
	 * Holds the option rows interleaved with divider views, so the row for option n sits at child
	 * 2n.
	 */
	private LinearLayout container;
	
	/**
	 * Labels of the shareable data types. A label's index here is also its index in
	 * selectedOptionsIndexes and its row tag, and the label text itself is what gets sent and
	 * stored.
	 */
	private ArrayList<String> dataOptions;
	
	/**
	 * In-flight requests keyed by request name; an entry is removed when its reply arrives, and
	 * all are cancelled in onPause.
	 */
	private Map<String, NetworkRequest> requestsPerformed;
	
	/**
	 * Overlay shown while user info is missing or a request is waiting for its reply.
	 */
	private View loadingView;
	
	private TextView loadingTextView;
	
	/**
	 * Created with the activity and holding it only weakly, so a late reply does not keep the
	 * screen alive.
	 */
	private RequestHandler requestHandler = new RequestHandler(this);
	
	/**
	 * One flag per entry of dataOptions. It is rebuilt by parseSelectedDataType on every showUI,
	 * so toggles not yet sent are replaced by the stored list.
	 */
	private boolean[] selectedOptionsIndexes;
	
	/**
	 * The list sent in the last update request, held until the server confirms it.
	 */
	private String pendingSharedDataTypes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datashare_details);
		requestsPerformed = new HashMap<String, NetworkRequest>();
		container = (LinearLayout)findViewById(R.id.layout_options_container);
		loadingView = findViewById(R.id.layout_loading);
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// swallow touches while loading
				return true;
			}
		});
		loadingTextView = (TextView)loadingView.findViewById(R.id.textView_loading);
		
		dataOptions = new ArrayList<String>();
		// The order here fixes the indexes: the defaults in parseSelectedDataType and the row tags
		// rely on these eight entries staying in this order.
		dataOptions.add(getString(R.string.activity_calendar_period));
		dataOptions.add(getString(R.string.advanced_fertility_text));
		dataOptions.add(getString(R.string.intimacy_text));
		dataOptions.add(getString(R.string.text_symptoms) + "/" + getString(R.string.text_moods));
		dataOptions.add(getString(R.string.text_weight));
		dataOptions.add(getString(R.string.activity_others_pills));
		dataOptions.add(getString(R.string.lifestyle_text));
		dataOptions.add(getString(R.string.notes_text));
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_ds_details_titlebar);
		setBackgroundById(R.id.button_ds_details_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// Registered on each resume and unregistered in onPause, so broadcasts are handled only
		// while the screen is in front.
		LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(
				UserAccountEngine.USER_STATE_BROADCAST));
		showUI();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
		// Cancelled requests reach RequestHandler as REQUEST_CANCELLED and are ignored there.
		PartnerWebServiceEngine.getInstance().cancelAllServerRequests(requestsPerformed);
	}
	
	/**
	 * Keeps the overlay up until user info exists, then re-reads the stored selection and
	 * repaints; later calls reuse the rows already built.
	 */
	private void showUI() {
		if (UserAccountEngine.userInfo == null) {
			loadingView.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.GONE);
		}
		parseSelectedDataType();
		updateUI();
		fillupOptions();
	}
	
	public void onClickBack(View v) {
		// Back may first save the selection, in which case the screen closes only after the server
		// reply.
		updateSharedDataTypes();
	}
	
	public void onClickResendInvitation(View v) {
		loadingView.setVisibility(View.VISIBLE);
		// For this request name, a successful reply only hides the overlay in
		// processCorrectResponse.
		NetworkRequest request = PartnerWebServiceManager.resendInvitation(requestHandler);
		PartnerWebServiceEngine.getInstance().addServerRequest(requestsPerformed, "resendInvitation", request);
	}
	
	public void onClickDisableSharing(View v) {
		loadingView.setVisibility(View.VISIBLE);
		NetworkRequest request = PartnerWebServiceManager.disableSharing(requestHandler);
		PartnerWebServiceEngine.getInstance().addServerRequest(requestsPerformed, "disableSharing", request);
	}
	
	private void updateUI() {
		// Status 1 means pending and 2 means active; any other value leaves both layouts as the
		// XML set them.
		if (CompanionInfo.getInstance().getStatus() == 1) {
			showPendingUI();
		} else if (CompanionInfo.getInstance().getStatus() == 2) {
			showActiveUI();
		}
	}
	
	private void showPendingUI() {
		findViewById(R.id.layout_ds_details_pending).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_ds_details_active).setVisibility(View.GONE);
		Button doneButton = (Button)findViewById(R.id.button_ds_details_done);
		doneButton.setVisibility(View.GONE);
		TextView detailsTextView = (TextView)findViewById(R.id.textview_ds_details_pendingnote);
		detailsTextView.setText(getString(R.string.settings_datashare_details_sharingmessage, CompanionInfo.getInstance().getEmail()));
	}
	
	private void showActiveUI() {
		findViewById(R.id.layout_ds_details_pending).setVisibility(View.GONE);
		findViewById(R.id.layout_ds_details_active).setVisibility(View.VISIBLE);
		Button doneButton = (Button)findViewById(R.id.button_ds_details_done);
		doneButton.setVisibility(View.GONE);
		TextView detailsTextView = (TextView)findViewById(R.id.textview_ds_details_approvednote);
		detailsTextView.setText(getString(R.string.settings_datashare_details_sharingmessage, CompanionInfo.getInstance().getEmail()));
	}
	
	/**
	 * Matches each stored label against dataOptions and skips labels it does not know. With no
	 * user info, every option except notes starts checked.
	 */
	private void parseSelectedDataType() {
		String[] parsedDataTypes = null;
		if (UserAccountEngine.userInfo != null) {
			parsedDataTypes = UserAccountEngine.userInfo.getCompanionDataTypesShared().split(",");
		}
		if (parsedDataTypes == null || parsedDataTypes.length == 0) {
			// Seven trues then false, which leaves only the last option, notes, unchecked.
			selectedOptionsIndexes = new boolean[] {true, true, true, true, true, true, true, false};
		} else {
			selectedOptionsIndexes = new boolean[dataOptions.size()];
			for (String dataType : parsedDataTypes) {
				int index = dataOptions.indexOf(dataType);
				if (index >= 0 && index < selectedOptionsIndexes.length) {
					selectedOptionsIndexes[index] = true;
				}
			}
		}
	}
	
	/**
	 * Joins the checked labels in option order; for example, flags set at indexes 0 and 2 give
	 * "label0,label2". With nothing checked, there is no trailing comma to remove.
	 */
	private String formSelectedDataType() {
		StringBuilder chosenDataTypesBuilder = new StringBuilder();
		for (int i = 0; i < dataOptions.size(); i++) {
			if (selectedOptionsIndexes[i]) {
				chosenDataTypesBuilder.append(dataOptions.get(i));
				chosenDataTypesBuilder.append(",");
			}
		}
		if (chosenDataTypesBuilder.length() > 0) { // delete the tailing ","
			chosenDataTypesBuilder.deleteCharAt(chosenDataTypesBuilder.length() - 1);
		}
		return chosenDataTypesBuilder.toString();
	}
	
	/**
	 * The first call builds the rows; later calls only refresh each row's checkmark from
	 * selectedOptionsIndexes.
	 */
	private void fillupOptions() {
		int position = 0;
		int childPosition = 0; // childPosition also includes the divider count in it
		while (container != null && position < dataOptions.size()) {
			// Null means the row for this option has not been inflated yet.
			View convertView = container.getChildAt(childPosition);
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(this);
				convertView = inflater.inflate(R.layout.list_item_generic_checkmark, null);
				// The tag is the option index, which the click listener and selectDeselectOption
				// read back.
				convertView.setTag(position);
				String optionString = dataOptions.get(position);
				TextView label = (TextView)convertView.findViewById(R.id.textview_generic_name_bold);
				label.setText(optionString);
				label.setTypeface(null, 0);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)label.getLayoutParams();
				// The cast applies to the density before the multiply, so a density of 1.5 gives 1
				// * 20 = 20 px.
				params.leftMargin = (int)CommonUtils.getDensity() * 20;
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = Integer.valueOf(v.getTag().toString());
						// Index 0 ignores taps, so the first option keeps the state it was loaded
						// with.
						if (pos > 0) {
							// The flag is flipped first so that the redraw below reads the new
							// value.
							saveSelectDeselectOption(pos);
							selectDeselectOption(v);
						}
					}
				});
				container.addView(convertView);
				// No divider follows the last row; for example, eight rows give fifteen children.
				if (position < dataOptions.size() - 1) { // view - divider - view - divider
					View separator = inflater.inflate(R.layout.separator_line_lightgray, null);
					container.addView(separator);
				}
			}
			selectDeselectOption(convertView);
			position++;
			// Steps past the divider that follows each row.
			childPosition += 2;
		}
	}
	
	private boolean isOptionSelected(int index) {
		return selectedOptionsIndexes[index];
	}
	
	private void selectDeselectOption(View v) {
		if (v != null) {
			int position = Integer.valueOf(v.getTag().toString());
			boolean isFound = isOptionSelected(position);
			ImageView checkImageView = (ImageView)v.findViewById(R.id.imageview_selected_item);
			if (isFound) {
				checkImageView.setVisibility(View.VISIBLE);
			} else {
				checkImageView.setVisibility(View.GONE);
			}
		}
	}
	
	private void saveSelectDeselectOption(int index) {
	    boolean optionStatus = selectedOptionsIndexes[index];
		selectedOptionsIndexes[index] = !optionStatus;
	}
	
	/**
	 * Sends only when the partner service reports no update in progress, user info is present and
	 * the new list differs from the stored one, ignoring case. Otherwise it goes straight back.
	 */
	private void updateSharedDataTypes() {
		if (PartnerWebServiceEngine.getInstance().getServiceStatus() == PartnerWebServiceEngine.PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE) {
			String formedSharedDataTypes = formSelectedDataType();
			if (UserAccountEngine.userInfo != null &&
				!formedSharedDataTypes.equalsIgnoreCase(UserAccountEngine.userInfo.getCompanionDataTypesShared())) {
				loadingView.setVisibility(View.VISIBLE);
				loadingTextView.setText(getString(R.string.sending_text));
				// The local value is set only once the server confirms the update.
				pendingSharedDataTypes = formedSharedDataTypes;
				NetworkRequest request = UserAccountEngine.updateUserWithInfo(getUserInfoFromUI("user[shared_data_types]=", formedSharedDataTypes), 
						requestHandler);
				PartnerWebServiceEngine.getInstance().addServerRequest(requestsPerformed, "updateUserWithInfo", request);
				// The screen stays open here; processCorrectResponse closes it once the reply
				// arrives.
				return;
			}
		}
		
		onBackPressed();
	}
	
	/**
	 * Forms a form-style pair; for example, this key and "A,B" give user[shared_data_types]=A,B.
	 */
	private String getUserInfoFromUI(String key, String value) {
		return key + value;
	}
	
	/**
	 * Handles 200/201 replies. For disableSharing, the JSON flag must be true to mark sharing off
	 * and close; otherwise the failure alert is shown. For updateUserWithInfo, the pending list is
	 * stored locally, companion data is uploaded and the screen closes. Any other name only hides
	 * the overlay.
	 */
	private void processCorrectResponse(String line, String requestName) {
		loadingView.setVisibility(View.GONE);
		if (requestName.equalsIgnoreCase("disableSharing")) {
            try {
                JSONObject json = new JSONObject(line);
                boolean disabled = json.optBoolean("companion_sharing_disabled");
                if (disabled) {
                    PartnerWebServiceEngine.getInstance().hasDisabledSharing();
                    this.finish();
                } else {
                	processErrorResponse(null, requestName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                processErrorResponse(null, requestName);
            }
		} else if (requestName.equalsIgnoreCase("updateUserWithInfo")) {
			if (UserAccountEngine.userInfo != null && pendingSharedDataTypes != null) {
				UserAccountEngine.userInfo.setCompanionDataTypesShared(pendingSharedDataTypes);
			}
		    PartnerWebServiceEngine.getInstance().uploadCompanionData();
			this.finish();
		}
	}

	/**
	 * Shows a failure alert with a general message. If the body carries error.code, the code is
	 * appended to the title; for example, code 404 gives the title plus "(404)". A body that does
	 * not parse keeps the plain title.
	 */
	private void processErrorResponse(String response, String requestName) {
		loadingView.setVisibility(View.GONE);
		
		String errorMessage = getString(R.string.activity_backup_custom_dialog_there_was);
		String title = getString(R.string.error);
		try {
			if (response != null) {
				JSONObject obj = new JSONObject(response);
				int errorCode = obj.getJSONObject("error").getInt("code");
				title = title + "(" + errorCode + ")";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		showFailureAlertWithTitleAndMessage(title, errorMessage);
	}

	/**
	 * Delivers request results to this screen on the thread where the handler was created.
	 */
	private static class RequestHandler extends Handler {
		
		WeakReference<ActivityDataShareDetails> parentReference;
		
		public RequestHandler (ActivityDataShareDetails parent) {
			parentReference = new WeakReference<ActivityDataShareDetails>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			// Cancelled requests are dropped without touching the screen.
			if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
				@SuppressWarnings("unchecked")
				Map<String, Object> resp = (Map<String, Object>)msg.obj;
				int status = Integer.valueOf(resp.get("http_status").toString());

				String requestType = String.valueOf(resp.get("request_name"));

				PartnerWebServiceEngine.getInstance()
						.removeServerRequest(parentReference.get().requestsPerformed, requestType, true);
				String response = null;
				Object inputStream = resp.get("input_stream");
				if(inputStream != null) {
					// The body is taken as the string form of the stream object.
					response = inputStream.toString();
				}
				
				// Only 200 and 201 count as success.
				if (status != 200 && status != 201) {
					parentReference.get().processErrorResponse(response, requestType);
				} else {
					parentReference.get().processCorrectResponse(response, requestType);
				}
			}
		}
		
	}
	
	/**
	 * Redraws when the user state changes, for example when user info arrives and the overlay can
	 * hide.
	 */
	private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			showUI();
		}
	};
	
}
