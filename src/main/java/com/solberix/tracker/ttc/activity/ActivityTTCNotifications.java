/*
 * Shows the on/off state of the two fixed alerts (pregnancy test and fertility meds) and one row
 * per alert TTCManager returns for the enabled TTC method. onResume rebuilds both parts each time,
 * so changes saved in the detail screens show on return, and it registers local broadcast
 * receivers that redo the same refresh when the account or patron purchase state changes. Taps
 * open ActivityTTCNonMethodAlertDetails or ActivityTTCMethodAlertDetails with extras, or the join
 * patron page for users who are not subscribers.
 */
package com.solberix.tracker.ttc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;

import java.util.ArrayList;
import java.util.Map;

public class ActivityTTCNotifications extends SuperActivity {
	/**
	 * Each map gives "ttc_alert" (row label, also the key for its stored status) and "ttc_method";
	 * a row's tag is its index in this list.
	 */
	ArrayList<Map<String, String>> alertInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_notifications);
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_ttc_not_titlebar);
		setBackgroundById(R.id.button_ttc_not_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		updateNonTTCAlertsUI();
		alertInfo = TTCManager.getAlertStringsForEnabledTTC();
		iterateTTCAlerts();

		// Receivers are registered only when app mode is not 2. onPause checks the same condition
		// before unregistering, so the two conditions must be kept in step.
		if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
			LocalBroadcastManager.getInstance(this).registerReceiver(
					userStateChangeReceiver,
					new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
			LocalBroadcastManager.getInstance(this).registerReceiver(
					patronPurchaseResultReceiver,
					new IntentFilter("PatronPurchaseFinishBroadcast"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					userStateChangeReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					patronPurchaseResultReceiver);
		}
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * Basic Handlers
	 */
	
	public void homeClick(View v) {
		onBackPressed();
	}

	/**
	 * Reads the same status keys ActivityTTCNonMethodAlertDetails writes in homeClick. Lock icons
	 * depend only on subscription here, while method rows below also require the lite build.
	 */
	private void updateNonTTCAlertsUI() {
		boolean alertStatus = ApplicationPeriodTrackerLite
				.getNonTTCMethodNotificationStatus("pregnancy_notification_status");
		((TextView) findViewById(R.id.textview_pregnancy_test_alert_value))
				.setText(TTCManager.getOnOffValue(alertStatus));
		((TextView) findViewById(R.id.textview_pregnancy_test_alert_value))
				.setTextColor(TTCManager.getValueColor(alertStatus));

		alertStatus = ApplicationPeriodTrackerLite
				.getNonTTCMethodNotificationStatus("fert_meds_notification_status");
		((TextView) findViewById(R.id.textview_fertility_test_alert_value))
				.setText(TTCManager.getOnOffValue(alertStatus));
		((TextView) findViewById(R.id.textview_fertility_test_alert_value))
				.setTextColor(TTCManager.getValueColor(alertStatus));

		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			findViewById(R.id.imageView_lock_pregnancy).setVisibility(View.GONE);
			findViewById(R.id.imageView_lock_fertility).setVisibility(View.GONE);
		} else {
			findViewById(R.id.imageView_lock_pregnancy).setVisibility(View.VISIBLE);
			findViewById(R.id.imageView_lock_fertility).setVisibility(View.VISIBLE);
		}
	}

	private void iterateTTCAlerts() {
		// With a null or empty list nothing runs, so rows from an earlier pass stay on screen.
		if (alertInfo != null && alertInfo.size() > 0) {
			int position = 0;
			LinearLayout layoutForInflateStatic = (LinearLayout) findViewById(R.id.layout_for_inflate_static_ttc_alerts);
			LayoutInflater inflaterStatic = getLayoutInflater();
			RelativeLayout rowViewStatic = null;
			View separatorViewStatic = null;
			LinearLayout mainStatic = new LinearLayout(this);
			mainStatic.setOrientation(LinearLayout.VERTICAL);
			mainStatic.removeAllViews();

			// Clean up before the loop
			layoutForInflateStatic.removeAllViews();


			// The container is attached first and filled in the loop; a row and its separator are
			// added per alert.
			layoutForInflateStatic.addView(mainStatic);
			for (Map<String, String> info : alertInfo) {
				rowViewStatic = (RelativeLayout) inflaterStatic.inflate(
						R.layout.layout_ttc_notifications, null, true);
				rowViewStatic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The lock is checked again at tap time, so a subscription change since
						// the rows were built still takes effect.
						if (ApplicationPeriodTrackerLite.isLite() && !PatronSubscriptionEngine.isPatronSubscriber()) {
							loadJoinPatron();
						} else {
							onClickAlert(v);
						}
					}
				});
				// The tag is the row's position in alertInfo, which onClickAlert reads back to
				// pick the map.
				rowViewStatic.setTag(Integer.valueOf(position++));
				separatorViewStatic = inflaterStatic.inflate(
						R.layout.separator_line_lightgray, null, true);
				TextView genericView = (TextView) rowViewStatic
						.findViewById(R.id.textview_notification_name);
				genericView.setText(info.get("ttc_alert"));
				if (ApplicationPeriodTrackerLite.isLite() && !PatronSubscriptionEngine.isPatronSubscriber()) {
					rowViewStatic.findViewById(R.id.imageView_lock_notification).setVisibility(View.VISIBLE);
				} else {
					rowViewStatic.findViewById(R.id.imageView_lock_notification).setVisibility(View.GONE);
				}
				rowViewStatic.findViewById(R.id.textview_notification_value)
						.setVisibility(View.VISIBLE);
				((TextView) rowViewStatic
						.findViewById(R.id.textview_notification_value))
						.setText(TTCManager.getOnOffValue(ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(info
								.get("ttc_alert"))));

				((TextView) rowViewStatic
						.findViewById(R.id.textview_notification_value))
						.setTextColor(TTCManager.getValueColor(ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(info
								.get("ttc_alert"))));

				mainStatic.addView(rowViewStatic);
				mainStatic.addView(separatorViewStatic);
			}
			// separatorViewStatic holds the last inflated separator, so removing it leaves no line
			// under the final row.
			mainStatic.removeView(separatorViewStatic);
		}
	}

	private void onClickAlert(View v) {
		// Depends on alertInfo being unchanged since the rows were built, since the tag indexes
		// into it.
		int position = Integer.valueOf(v.getTag().toString());
		Intent i = new Intent(ActivityTTCNotifications.this, ActivityTTCMethodAlertDetails.class);
		final Map<String, String> info = alertInfo.get(position);
		i.putExtra("method_type", info.get("ttc_method"));
		i.putExtra("method_string", info.get("ttc_alert"));
		startActivity(i);
	}

	public void onClickFertilityAlert(View v) {
		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			Intent i = new Intent(this, ActivityTTCNonMethodAlertDetails.class);
			// "fertility_meds" contains no "pregnancy", which is how the details screen picks its
			// fertility-meds layout.
			i.putExtra("alert_type", "fertility_meds");
			startActivity(i);		
		} else {
			loadJoinPatron();
		}
	}

	public void onClickPregnancyAlert(View v) {
		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			Intent i = new Intent(this, ActivityTTCNonMethodAlertDetails.class);
			i.putExtra("alert_type", "pregnancy");
			startActivity(i);
		} else {
			loadJoinPatron();
		}
	}

	/*
	 * Join Patron Page
	 */
	private void loadJoinPatron() {
		Intent intent = new Intent(this,
				JoinPatronActivity.class);
		// Passes the join URL built for the "ttc_notifications" source to the patron page.
		intent.putExtra(
				"join_patron_url",
				PatronSubscriptionEngine
						.getJoinPatronURL("ttc_notifications"));
		startActivity(intent);
	}

	/**
	 * Rebuilds the method rows and the fixed alert values so lock icons and states follow the new
	 * subscription state.
	 */
	private void updateUIForPatronSubscription() {
		iterateTTCAlerts();
		updateNonTTCAlertsUI();
	}

	/**
	 * Registered and unregistered only when the app mode is not 2, alongside
	 * patronPurchaseResultReceiver.
	 */
	private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUIForPatronSubscription();
		}
	};

	private final BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUIForPatronSubscription();
		}
	};
}
