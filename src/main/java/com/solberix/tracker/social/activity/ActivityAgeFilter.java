/*
 * Lets the user choose which age groups to filter by, then saves that choice to the user's
 * account. The starting selection is the saved filter in UserAccountEngine.userInfo, or positions
 * "0" to "3" when none is saved. onResume builds one tappable row per entry of
 * SocialUtility.ageFiltersValues() and checks a row when its position is in ageFilterValue, and
 * each tap toggles that position. doneClick sends the selection as "user[age_filter]=…" through
 * UserAccountEngine.updateUserWithInfo. RequestHandler then refreshes userInfo and closes the
 * screen, or shows an error, and onPause cancels any request still pending.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAgeFilter extends SuperActivity {

	/**
	 * Selected row positions stored as decimal strings such as "0" and "2". isAgeFilterSaved
	 * parses them and checkUncheckItem removes them by string equality.
	 */
	private ArrayList<String> ageFilterValue;
	/**
	 * Pending requests keyed by name; onPause cancels whatever it holds.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;
	private ArrayList<String> agesList;
	private View loadingView;
	/**
	 * Non-null only while a save is in flight; RequestHandler and onPause both clear it.
	 */
	private NetworkRequest updateUserInfoRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agefilter);

		ageFilterValue = new ArrayList<String>();

		// The saved list is copied, so toggling rows leaves userInfo untouched until the server
		// reply is applied.
		if (UserAccountEngine.userInfo.getAgeFilter() != null && UserAccountEngine.userInfo.getAgeFilter().size() > 0) {
			Log.d("onCreate","userInfo.getAgeFilter()->"+UserAccountEngine.userInfo.getAgeFilter());
			ageFilterValue.addAll(UserAccountEngine.userInfo.getAgeFilter());
			Log.d("onCreate","ageFilterValue->"+ageFilterValue);
		}else{
			// no saved filter: select every age group
			ageFilterValue.add("0");
			ageFilterValue.add("1");
			ageFilterValue.add("2");
			ageFilterValue.add("3");
			Log.d("onCreate","ageFilterValue->"+ageFilterValue);
		}
		
		agesList = new ArrayList<String>();
		// The order of this list defines each row's position, so row i is tagged i and stands for
		// ageFilterValue entry "i".
		agesList.addAll(SocialUtility.ageFiltersValues());
		requestsPerformed = new HashMap<String, PerformNetworkRequest>();
		loadingView = findViewById(R.id.layout_loading);
		// swallow touches while the loading overlay is shown
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Stays hidden until updateUserInfo shows it while a save runs.
		loadingView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// Rows are rebuilt on every resume, so the check marks always match the current
		// ageFilterValue.
		iterateProfileRows();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
		// Dropping the reference lets a later doneClick start a new save.
		if (updateUserInfoRequest != null) {
			updateUserInfoRequest.cancel(true);
			updateUserInfoRequest = null;
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_agefilter_titlebar);
		setBackgroundById(R.id.button_agefilter_back);
		setBackgroundById(R.id.button_agefilter_right_item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	public void backClick(View v) {
		onBackPressed();
	}

	public void doneClick(View v) {
		updateUserInfo();
	}

	private void iterateProfileRows() {
		Log.d("ActivityAgeFilter", "iterateProfileRows");
		LinearLayout layoutForInflateStatic = (LinearLayout) findViewById(R.id.layout_for_inflate_static);
		LayoutInflater inflaterStatic = getLayoutInflater();
		View rowViewStatic = null;
		View separatorViewStatic = null;

		LinearLayout mainStatic = new LinearLayout(this);
		mainStatic.setOrientation(LinearLayout.VERTICAL);

		mainStatic.removeAllViews();
		// Clearing the container first stops rows from piling up each time onResume rebuilds the
		// list.
		layoutForInflateStatic.removeAllViews();
		layoutForInflateStatic.addView(mainStatic);

		int i = 0;
		for (String currentValue : agesList) {
			rowViewStatic = inflaterStatic.inflate(R.layout.list_age_filter_item, null, true);
			// checkUncheckItem reads this tag back as the row's position.
			rowViewStatic.setTag(i);
			rowViewStatic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkUncheckItem(v);
				}
			});

			TextView textView = (TextView) rowViewStatic.findViewById(R.id.textview_age_filter_label);
			textView.setText(currentValue);
			mainStatic.addView(rowViewStatic);

			ImageView imageView = (ImageView) rowViewStatic.findViewById(R.id.selected_age_filter);

			if (isAgeFilterSaved(i)) {
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.INVISIBLE);
			}

			separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_override, null, true);
			mainStatic.addView(separatorViewStatic);
			i++;
		}
		// no separator after the last row
		mainStatic.removeView(separatorViewStatic);
	}

	private void checkUncheckItem(View v) {
		// The Integer tag goes through a string and back, so tag 2 gives position 2 and
		// positionString "2", which matches the stored strings.
		int position = Integer.valueOf(((v.getTag()).toString()));
		Integer positionAsInteger = Integer.valueOf(position);
		String positionString = "" + positionAsInteger;
		ImageView imageView = (ImageView) v.findViewById(R.id.selected_age_filter);

		if (isAgeFilterSaved(position)) {
			// at least one age group must stay selected
			if (ageFilterValue.size() > 1) {
				// remove(Object) matches by equals, so "2" removes the entry "2".
				ageFilterValue.remove(positionString);
				imageView.setVisibility(View.INVISIBLE);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String text = getString(R.string.age_filter_select_one);
				builder.setMessage(text);
				builder.setPositiveButton(getString(R.string.button_ok), null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} else {
			// A position is only added after isAgeFilterSaved returned false, so no duplicates are
			// added here.
			ageFilterValue.add(positionString);
			imageView.setVisibility(View.VISIBLE);
		}

		v.invalidate();
	}

	private void updateUserInfo() {
		Log.d("ActivityAgeFilter", "updateUserInfo");
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);
			// The overlay stays visible and blocks touches until requestHandler receives the
			// reply.
			updateUserInfoRequest = UserAccountEngine.updateUserWithInfo(getUserInfoFromUI(), requestHandler);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Holds the activity only weakly, so a pending request does not keep the screen alive.
	 */
	private static class RequestHandler extends Handler {
		WeakReference<ActivityAgeFilter> parentReference;

		public RequestHandler(ActivityAgeFilter activity) {
			parentReference = new WeakReference<ActivityAgeFilter>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityAgeFilter parent = parentReference.get();
			parent.loadingView.setVisibility(View.INVISIBLE);
			parent.updateUserInfoRequest = null;
			// The overlay is hidden and the request is cleared before any outcome is checked,
			// including cancellation.
			if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
				return;
			}
			Map<String, Object> resp = (Map<String, Object>) msg.obj;
			// The reply is expected as a map with "http_status" and "input_stream" entries; 200
			// and 201 count as success.
			int status = Integer.valueOf(resp.get("http_status").toString());
			String.valueOf(resp.get("request_name"));
			if (status == 200 || status == 201) {
				try {
					String line = resp.get("input_stream").toString();
					JSONObject obj = new JSONObject(line);
					// The body's "response" object becomes a map for userInfo.setParameters, then
					// the screen closes. A JSONException falls through to the error alert.
					obj = obj.getJSONObject("response");
					if (UserAccountEngine.userInfo!=null) {
						UserAccountEngine.userInfo.setParameters(SocialUtility.getMapOfJSonObject(obj));
					}
					parent.onBackPressed();
					return;
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
			// Reached for any other status, or when the body cannot be parsed.
			parent.showErrorAlert();
		}
	}

	private String getUserInfoFromUI() {
		String valueString = "";
		for (String value : ageFilterValue) {
			valueString = valueString + value + ",";
		}
		// Drops the trailing comma, for example ["0","2"] gives "0,2," and then "0,2". This needs
		// at least one entry, which onCreate and checkUncheckItem's last-item guard keep.
		valueString = valueString.substring(0, valueString.length() - 1);
		StringBuilder s = new StringBuilder();
		try {
			// Produces a form body such as "user[age_filter]=0,2".
			s.append("user[age_filter]=" + valueString);
		} catch (Exception e) {
		}
		return s.toString();
	}

	/**
	 * Scans the selection and parses each string; an empty list gives false, so no row is checked.
	 */
	private boolean isAgeFilterSaved(int position) {
		boolean isSaved = false;
		if (ageFilterValue != null) {
			if (ageFilterValue.size() > 0) {
				Log.d("isAgeFilterSaved","isSaved->"+isSaved);
				for (String itemPosition : ageFilterValue) {
					int positionInt = Integer.valueOf(itemPosition);
					if (position == positionInt) {
						isSaved = true;
						break;
					}
				}
			}
		}

		return isSaved;
	}

	/**
	 * Generic failure message shown after an unsuccessful save.
	 */
	private void showErrorAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = getString(R.string.activity_backup_custom_dialog_there_was);
		builder.setMessage(text);
		builder.setPositiveButton(getString(R.string.button_ok), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Created together with the activity, so the no-argument Handler binds to the Looper of the
	 * creating thread.
	 */
	private final RequestHandler requestHandler = new RequestHandler(this);

}
