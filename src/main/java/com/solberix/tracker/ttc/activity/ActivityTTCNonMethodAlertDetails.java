/*
 * Lets the user edit one of two alerts, picked by the "alert_type" extra: a pregnancy-test alert
 * (a day past ovulation plus a time) or a fertility-meds alert (a start cycle day, an end option
 * and a time). onCreate loads the saved settings string or builds defaults, builds the picker
 * labels and fills the text views. Picker and time callbacks change notificationInfo in place and
 * refresh only the matching text. Nothing is stored until homeClick, which writes the settings
 * string and the on/off status, refreshes the scheduled alert through TTCNotificationManager and
 * closes the screen.
 */
package com.solberix.tracker.ttc.activity;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.ttc.other.TTCNotificationInfo;
import com.solberix.tracker.ttc.other.TTCNotificationManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PickerFragment;
import com.solberix.tracker.utils.TimePickerFragment;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class ActivityTTCNonMethodAlertDetails extends SuperActivity implements
		TimePickerDialog.OnTimeSetListener {
	/**
	 * Read only through contains("pregnancy") in onCreate, so any other value, such as
	 * "fertility_meds", opens the fertility-meds layout.
	 */
	private String alertType;
	/**
	 * Mirrors the switch while the screen is open; it is only written to storage in homeClick.
	 */
	private boolean alertStatus;
	private TTCNotificationInfo notificationInfo;
	private TimePickerFragment timePicker;
	private final ClickHandler clickHandler = new ClickHandler(this);
	/**
	 * Recomputed after every picker save or time set by comparing against a snapshot taken before
	 * the edit, so changing a value back to its old setting sets it to false again.
	 */
	private boolean hasChanges;
	/**
	 * Index i holds the label for cycle day i + 1, so a picker position is also the stored start
	 * index.
	 */
	private String[] startCycleValues;
	/**
	 * Same day labels as startCycleValues plus two trailing slots for the "until ovulation" and
	 * "last day" options, which are stored as the TTCNotificationInfo sentinel constants rather
	 * than as positions.
	 */
	private String[] endCycleValues;
	private String[] ovulationValues;
	/**
	 * The single picker and its save listener serve both start and end selection; this flag tells
	 * the listener which index to write.
	 */
	private boolean isStartSelected;
	private boolean isPregnancyTest;
	/**
	 * Created lazily on first use and then reused, with its display values swapped before each
	 * show.
	 */
	private PickerFragment pickerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_nonmethod_alert_details);

		// get the alert type from the intent
		final Bundle b = getIntent().getExtras();
		if (b != null) {
			alertType = b.getString("alert_type");
		}

		alertStatus = false;

		final LinearLayout fertLayout = (LinearLayout) this
				.findViewById(R.id.layout_alert_setting_rows);
		final LinearLayout pregLayout = (LinearLayout) this
				.findViewById(R.id.layout_alert_day_time_rows);

		TextView alertName = (TextView) this
				.findViewById(R.id.textview_ttc_alert_name);
		if (alertType.contains("pregnancy")) {
			ovulationValues = new String[15];

			// For i = 0 an English UI gets the hand-built singular "1 Day Past Ovulation"; every
			// other entry, up to i = 14 for 15 days, uses the formatted string resource.
			for (int i = 0; i < 15; i++) {
				if (i + 1 > 1) {
					ovulationValues[i] = getString(
							R.string.ttc_alert_days_past_ovulation, (i + 1));
				} else {
					if (CommonUtils.isLanguageEnglish()) {
						ovulationValues[i] = (i + 1) + " Day Past Ovulation";
					} else {
						ovulationValues[i] = getString(
								R.string.ttc_alert_days_past_ovulation, (i + 1));
					}

				}
			}

			// pregnancy test layout
			isPregnancyTest = true;

			alertName.setText(R.string.pregnancy_alert_text);
			pregLayout.setVisibility(View.VISIBLE);
			fertLayout.setVisibility(View.GONE);

			final String pregSettingsInfo = ApplicationPeriodTrackerLite
					.getTTCPregnancyNotificationSettingsInfo();
			// An empty stored string means nothing was saved (homeClick stores "" when the alert
			// is turned off), so fixed defaults are built instead.
			if (pregSettingsInfo.length() > 0) {
				notificationInfo = new TTCNotificationInfo(pregSettingsInfo);
			} else {
				notificationInfo = new TTCNotificationInfo(
						0,
						String.format(Locale.getDefault(), "%d:%d:%d:%d",
								7, 0, 0, 0),
						8, 0);
			}

			alertStatus = ApplicationPeriodTrackerLite
					.getNonTTCMethodNotificationStatus("pregnancy_notification_status");

			updateDayText();

		} else {
			isPregnancyTest = false;
			alertName.setText(R.string.fertility_alert_text);
			pregLayout.setVisibility(View.GONE);
			fertLayout.setVisibility(View.VISIBLE);
			// Starts from the average cycle length and may grow below so that saved indices still
			// fall inside the label arrays.
			int selectionLength = ApplicationPeriodTrackerLite
					.getAverageCycleLength();
			final String fertMedSettingsInfo = ApplicationPeriodTrackerLite
					.getTTCFertilityMedsNotificationSettingsInfo();
			if (fertMedSettingsInfo.length() > 0) {
				notificationInfo = new TTCNotificationInfo(fertMedSettingsInfo);
			} else {
				// Today's date as a yyyymmdd integer, used only when no fertility-meds settings
				// were saved.
				int date = CalendarViewUtils.getYyyymmddFromCalendar(Calendar
						.getInstance());
				// derive fertility start date from today
				notificationInfo = new TTCNotificationInfo(date, String.format(
						Locale.getDefault(), "%d:%d:%d:%d", 7, 0, 0, 0),
						5, 9);
			}

			int selectedIndex = notificationInfo.getSelectedEndIndex();

			// Check to make sure selectedIndex in fert med dataRow does not
			// exceed startCycleValues length
			if (selectedIndex >= selectionLength) {
				selectionLength = (selectedIndex + 1);
			}
			if (notificationInfo.getSelectedStartIndex() >= selectionLength) {
				selectionLength = (notificationInfo.getSelectedStartIndex() + 1);
			}

			DisplayLogger.instance().debugLog(true, "ActivityTTCNonMethod",
					"selectedIndex->" + selectedIndex);
			DisplayLogger.instance().debugLog(true, "ActivityTTCNonMethod",
					"selectionLength->" + selectionLength);

			startCycleValues = new String[selectionLength];

			// end cycle options is plus 2 to account for until ovulation and
			// last day optiuons
			endCycleValues = new String[selectionLength + 2];
			int i;
			// With selectionLength 28, positions 0 to 27 get days 1 to 28 in both arrays; the loop
			// leaves i at 28 for the two extra end labels.
			for (i = 0; i < selectionLength; i++) {
				startCycleValues[i] = getString(R.string.ttc_alert_cycle_day,
						(i + 1));
				endCycleValues[i] = getString(R.string.ttc_alert_cycle_day,
						(i + 1));
			}

			// These fill positions selectionLength and selectionLength + 1, the two slots the
			// extra array length reserved.
			endCycleValues[i] = getString(R.string.ttc_alert_until_ovulation);
			endCycleValues[++i] = getString(R.string.ttc_alert_last_day_option);

			alertStatus = ApplicationPeriodTrackerLite
					.getNonTTCMethodNotificationStatus("fert_meds_notification_status");

			updateEndText();
			updateStartText();
		}

		Log.d("ActivityTTCNonMethod", "alertStatus->" + alertStatus);

		// The switch is checked before the listener is attached, so setting the initial state does
		// not pass through onCheckedChanged.
		final Switch statusButton = (Switch) findViewById(R.id.button_ttc_alert_status);
		statusButton.setChecked(alertStatus);
		statusButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						alertStatus = isChecked;
					}
				});

		updateTimeText();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_ttc_nonmethod_alert_details_titlebar);
		setBackgroundById(R.id.button_ttc_nonmethod_alert_details_back);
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

	/**
	 * Leaving with the system back key skips homeClick, so edits made on this screen are dropped.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * With the alert on, settings are written only if a last period start exists, but the on
	 * status is stored and the alert refreshed either way. With it off, the settings string is
	 * cleared so the next onCreate falls back to defaults.
	 */
	public void homeClick(View v) {
		Log.d("homeClick", "alertStatus->" + alertStatus);
		if (isPregnancyTest) {
			if (alertStatus) {
				// settings are only saved when a period start exists
				final Periods lastPeriodStart = Periods.getLastPeriodStart();

				if (lastPeriodStart != null) {
					String alertSettingsInfo = notificationInfo
							.getSharedPrefString();
					Log.d("homeClick", "alertSettingsInfo->"
							+ alertSettingsInfo);
					ApplicationPeriodTrackerLite
							.setTTCPregnancyNotificationSettingsInfo(alertSettingsInfo);
				}
			} else {
				ApplicationPeriodTrackerLite
						.setTTCPregnancyNotificationSettingsInfo("");
			}
			ApplicationPeriodTrackerLite.setNonTTCMethodNotificationStatus(
					"pregnancy_notification_status", alertStatus);
			TTCNotificationManager.refreshPregnancyTestAlert();
		} else {
			if (alertStatus) {
				// settings are only saved when a period start exists
				final Periods lastPeriodStart = Periods.getLastPeriodStart();

				if (lastPeriodStart != null) {
					String alertSettingsInfo = notificationInfo
							.getSharedPrefString();
					Log.d("homeClick", "alertSettingsInfo->"
							+ alertSettingsInfo);
					ApplicationPeriodTrackerLite
							.setTTCFertilityMedsNotificationSettingsInfo(alertSettingsInfo);
				}
			} else {
				ApplicationPeriodTrackerLite
						.setTTCFertilityMedsNotificationSettingsInfo("");
			}

			ApplicationPeriodTrackerLite.setNonTTCMethodNotificationStatus(
					"fert_meds_notification_status", alertStatus);
			TTCNotificationManager.refreshFertilityTestAlert();
		}
		onBackPressed();
	}

	public void onClickStartDaySelection(View v) {
		// Set before showing the picker so the shared save listener writes the start index.
		isStartSelected = true;

		if (pickerFragment == null) {
			pickerFragment = new PickerFragment();
			pickerFragment.setParameters(this, pickerSaveClickListener);
		}

		pickerFragment.setDisplayValues(startCycleValues);
		pickerFragment.setSelectedValueIndex(notificationInfo
				.getSelectedStartIndex());

		pickerFragment.show(getSupportFragmentManager(), "ttcPicker");
	}

	public void onClickEndDaySelection(View v) {
		isStartSelected = false;
		if (pickerFragment == null) {
			pickerFragment = new PickerFragment();
			pickerFragment.setParameters(this, pickerSaveClickListener);
		}

		pickerFragment.setDisplayValues(endCycleValues);

		// Turns the stored sentinels back into picker positions. Example: with 30 end labels,
		// "until ovulation" maps to 28 and "last day" to 29.
		int selectedIndex = notificationInfo.getSelectedEndIndex();
		if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX) {
			selectedIndex = endCycleValues.length - 2;
		} else if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX) {
			selectedIndex = endCycleValues.length - 1;
		}
		pickerFragment.setSelectedValueIndex(selectedIndex);

		pickerFragment.show(getSupportFragmentManager(), "ttcPicker");
	}

	public void onClickTimeSelection(View v) {
		loadTimer();
	}

	/**
	 * In pregnancy mode the day past ovulation is kept in the start index, so this reads and the
	 * listener writes the same field, indexing ovulationValues.
	 */
	public void onClickDaySelection(View v) {
		if (pickerFragment == null) {
			pickerFragment = new PickerFragment();
			pickerFragment.setParameters(this, pickerSaveClickListener);
		}

		pickerFragment.setDisplayValues(ovulationValues);
		pickerFragment.setSelectedValueIndex(notificationInfo
				.getSelectedStartIndex());

		pickerFragment.show(getSupportFragmentManager(), "ttcPicker");
	}

	public void onClickDayTimeSelection(View v) {
		loadTimer();
	}

	private final DialogInterface.OnClickListener pickerSaveClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			// Snapshot built by round-tripping the settings string, taken before any setter runs,
			// so the later comparison sees the values from before the edit.
			final TTCNotificationInfo oldCopy = new TTCNotificationInfo(
					notificationInfo.getSharedPrefString());
			if (isPregnancyTest) {

				notificationInfo.setSelectedStartIndex(pickerFragment
						.getSelectedValueIndex());
				updateDayText();

			} else {
				if (isStartSelected) {
					notificationInfo.setSelectedStartIndex(pickerFragment
							.getSelectedValueIndex());
					updateStartText();
				} else {
					// An end position is matched by label text: the two special labels become
					// their sentinel constants, and any other position is already the cycle-day
					// index.
					int selectedIndex = pickerFragment.getSelectedValueIndex();
					String selectedValue = endCycleValues[selectedIndex];
					if (selectedValue
							.equalsIgnoreCase(getString(R.string.ttc_alert_until_ovulation))) {
						selectedIndex = TTCNotificationInfo.UNTIL_OVULATION_INDEX;
					} else if (selectedValue
							.equalsIgnoreCase(getString(R.string.ttc_alert_last_day_option))) {
						selectedIndex = TTCNotificationInfo.LAST_DAY_CYCLE_INDEX;
					}

					notificationInfo.setSelectedEndIndex(selectedIndex);
					updateEndText();
				}
			}

			if (oldCopy.hasDifference(notificationInfo)) {
				hasChanges = true;
			} else {
				hasChanges = false;
			}

		}
	};

	/*
	 * end picker code
	 */

	/*
	 * the picker listener interface
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Log.d("onTimeSet", "picker event");
		final TTCNotificationInfo oldCopy = new TTCNotificationInfo(
				notificationInfo.getSharedPrefString());
		// Seconds are always reset to 0.
		notificationInfo.setTime(hourOfDay, minute, 0);
		if (oldCopy.hasDifference(notificationInfo)) {
			hasChanges = true;
		} else {
			hasChanges = false;
		}
		updateTimeText();
	}

	/*
	 * end picker listener code
	 */

	/*
	 * picker methods
	 */

	private void loadTimer() {
		if (timePicker == null) {
			timePicker = new TimePickerFragment();
			timePicker.setParameters(this, clickHandler);
		}
		timePicker.setTime(notificationInfo.getHour(),
				notificationInfo.getMinute(), notificationInfo.getAmpm());
		timePicker.show(getSupportFragmentManager(), "timePicker");
	}

	/**
	 * Unlike onTimeSet, this path does not recompute hasChanges.
	 */
	private void saveTimeFromPicker() {
		notificationInfo.setTime(timePicker.getHour(), timePicker.getMinute(),
				timePicker.getAMPM());
		updateTimeText();
	}

	/**
	 * Holds the activity only weakly, so a pending message does not keep a closed screen alive;
	 * messages that arrive after it is collected are ignored, and only a "save_time" object (any
	 * case) acts.
	 */
	private static class ClickHandler extends Handler {
		WeakReference<ActivityTTCNonMethodAlertDetails> parentReference;

		public ClickHandler(ActivityTTCNonMethodAlertDetails parent) {
			this.parentReference = new WeakReference<ActivityTTCNonMethodAlertDetails>(
					parent);
		}

		@Override
		public void handleMessage(Message msg) {
			final ActivityTTCNonMethodAlertDetails parent = this.parentReference
					.get();
			if (parent != null) {
				if (msg.obj.toString().equalsIgnoreCase("save_time")) {
					parent.saveTimeFromPicker();
				}
			}
		}
	}

	private void updateTimeText() {
		final String timeText = notificationInfo.formatTime();
		if (isPregnancyTest) {

			TextView timeTextView = (TextView) findViewById(R.id.textview_ttc_alert_day_time_value);
			timeTextView.setText(timeText);
		} else {
			TextView timeTextView = (TextView) findViewById(R.id.textview_ttc_alert_time_value);
			timeTextView.setText(timeText);
		}
	}

	private void updateStartText() {
		TextView startTextView = (TextView) findViewById(R.id.textview_ttc_alert_start_day_value);
		// The start index is within startCycleValues because onCreate grew the array to fit any
		// saved index.
		startTextView.setText(startCycleValues[notificationInfo.getSelectedStartIndex()]);

	}

	private void updateEndText() {
		TextView endTextView = (TextView) findViewById(R.id.textview_ttc_alert_end_day_value);

		// Same sentinel-to-position mapping as onClickEndDaySelection, so the shown text matches
		// the picker's selection.
		int selectedIndex = notificationInfo.getSelectedEndIndex();

		if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX) {
			selectedIndex = endCycleValues.length - 2;
		} else if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX) {
			selectedIndex = endCycleValues.length - 1;
		}

		endTextView.setText(endCycleValues[selectedIndex]);
	}

	private void updateDayText() {
		TextView endTextView = (TextView) findViewById(R.id.textview_ttc_alert_day_value);
		// The start index must lie in 0 to 14, the 15 entries of ovulationValues.
		endTextView.setText(ovulationValues[notificationInfo
				.getSelectedStartIndex()]);
	}
}
