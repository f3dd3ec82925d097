/*
 * Lets the user edit the alert for one TTC method. It reads the method key and label from the
 * intent extras and loads the settings string stored under the label plus "_info" into a
 * TTCNotificationInfo. If nothing is stored, it builds a default with today's date and a 7:0:0:0
 * time. Insemination-type keys (IUI, IVF, AI) get a date-and-time layout; every other key gets a
 * time and start/end cycle-day layout. Pickers write into notificationInfo and refresh the text
 * views. Only homeClick saves: it stores the settings and on/off status, refreshes the scheduled
 * alert and closes.
 */
package com.solberix.tracker.ttc.activity;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCNotificationInfo;
import com.solberix.tracker.ttc.other.TTCNotificationManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.PickerFragment;
import com.solberix.tracker.utils.TimePickerFragment;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class ActivityTTCMethodAlertDetails extends SuperActivity implements TimePickerDialog.OnTimeSetListener {
    /**
     * One listener serves both day pickers. isStartSelected, set by whichever click method opened
     * the picker, decides whether the start or the end field is written.
     */
    private final DialogInterface.OnClickListener pickerSaveClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            if (isStartSelected) {
                notificationInfo.setSelectedStartIndex(pickerFragment.getSelectedValueIndex());
                updateStartText();
            } else {
                int index;
                int selectedIndex = pickerFragment.getSelectedValueIndex();
                // The end list has two extra labels after the day entries. The chosen label is
                // matched by text and mapped to a TTCNotificationInfo sentinel, so the stored end
                // index is either a day position or one of those sentinels. With 28 days,
                // endCycleValues has 30 entries, and picking position 28 stores
                // UNTIL_OVULATION_INDEX rather than 28.
                String selectedValue = endCycleValues[selectedIndex];
                if(selectedValue.equalsIgnoreCase(getString(R.string.ttc_alert_until_ovulation))){
                    index = TTCNotificationInfo.UNTIL_OVULATION_INDEX;
                } else if (selectedValue.equalsIgnoreCase(getString(R.string.ttc_alert_last_day_option))) {
                    index = TTCNotificationInfo.LAST_DAY_CYCLE_INDEX;
                } else {
                    // Day positions are stored zero-based, so position 0 is the label for day 1.
                    index = selectedIndex;
                }
                notificationInfo.setSelectedEndIndex(index);
                updateEndText();
            }
        }
    };
    private String methodType;
    private String methodString;
    private boolean isAlertEnable;
    private PickerFragment pickerFragment;
    private DatePickerFragment datePickerFragment;
    private TimePickerFragment timePicker;
    private String[] startCycleValues;
    private String[] endCycleValues;
    /**
     * Set by the start and end click methods before the shared picker is shown.
     */
    private boolean isStartSelected;

    /**
     * Chooses which views onTimeSet refreshes: date and time, or time only.
     */
    private boolean isInsem;

    private TTCNotificationInfo notificationInfo;
    /**
     * Given to the time picker fragment; a message whose obj reads "save_time" copies the picker's
     * time into notificationInfo.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    /**
     * Holds the activity only weakly, so a queued message does not keep a finished activity
     * reachable; if it has been collected, the message is ignored.
     */
    private static class ClickHandler extends Handler {

        WeakReference<ActivityTTCMethodAlertDetails> parentReference;

        public ClickHandler(ActivityTTCMethodAlertDetails parent) {
            this.parentReference = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityTTCMethodAlertDetails parent = this.parentReference.get();
            if (parent != null) {
                // msg.obj must be non-null; the text is compared case-insensitively.
                if (msg.obj.toString().equalsIgnoreCase("save_time")) {
                    parent.saveTimeFromPicker();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            this.methodType = b.getString("method_type");
            this.methodString = b.getString("method_string");
        }
        // If there are no extras, methodString stays null and the key becomes "null_info". An
        // empty stored string means no saved settings, so a default is built below.
        String alarmInfo = ApplicationPeriodTrackerLite.getTTCMethodNotificationSettingsInfo(methodString
                + "_info");
        if (alarmInfo.length() > 0) {
            notificationInfo = new TTCNotificationInfo(alarmInfo);
        }

        // The key is matched by substring, so any type containing one of these three keys gets the
        // insemination layout.
        if((methodType.contains("IUITTCMethodKey")) || (methodType.contains("IVFTTCMethodKey")) ||
                (methodType.contains("AITTCMethodKey"))){
            setContentView(R.layout.activity_ttc_alert_details_insem_ui);

            // set the title
            String ttcAlertString = TTCManager.getTTCMethodAlertText(methodType);
            TextView textView = (TextView) findViewById(R.id.textview_ttc_alert_name);
            textView.setText(ttcAlertString);

            // set up the notification data
            if (notificationInfo == null) {
                // With no saved settings, the insemination alert defaults to today's date.
                int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(Calendar.getInstance());
                notificationInfo = new TTCNotificationInfo(yyyymmdd,
                        String.format(Locale.getDefault(), "%d:%d:%d:%d", 7, 0, 0, 0), 5, 0);
            }
            isInsem = true;
            updateDayTimeText();

        } else{
            setContentView(R.layout.activity_ttc_alert_details);
            TextView tv = ((TextView) findViewById(R.id.textview_ttc_alert_name));
            tv.setText(methodString);

            String desc = TTCManager.getTTCMethodAlertDescription(methodType);
            tv = (TextView) findViewById(R.id.textview_ttc_alert_message);
            tv.setText(desc);

            // cycle
            int selectionLength = ApplicationPeriodTrackerLite.getAverageCycleLength();

            if (notificationInfo == null) {
                int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(Calendar.getInstance());
                notificationInfo = new TTCNotificationInfo(yyyymmdd,
                        String.format(Locale.getDefault(), "%d:%d:%d:%d", 7, 0, 0, 0), 5,
                        selectionLength);
            } else {
                int selectedEndIndex = notificationInfo.getSelectedEndIndex();
                // if the user has more than the default cycle length, adjust the values
                if (selectedEndIndex >= selectionLength) {
                    selectionLength = selectedEndIndex + 1;
                }
                int selectedStartIndex = notificationInfo.getSelectedStartIndex();
                if (selectedStartIndex >= selectionLength) {
                    selectionLength = selectedStartIndex + 1;
                }
            }
            // The end list holds two more entries than the start list, for the two sentinel
            // options.
            startCycleValues = new String[selectionLength];
            endCycleValues = new String[selectionLength + 2];
            int i;
            for (i = 0; i < selectionLength; i++) {
                startCycleValues[i] = getString(R.string.ttc_alert_cycle_day, i + 1);
                endCycleValues[i] = getString(R.string.ttc_alert_cycle_day, i + 1);
            }
            // After the loop, i equals selectionLength, so the two options land at length-2 and
            // length-1. updateEndText and onClickEndDaySelection rely on these positions.
            endCycleValues[i++] = getString(R.string.ttc_alert_until_ovulation);
            endCycleValues[i] = getString(R.string.ttc_alert_last_day_option);
            isInsem = false;
            // The arrays must be filled before these calls, since the start and end updates index
            // into them.
            updateTimeText();
            updateEndText();
            updateStartText();
        }

        // Toggling the switch changes only the field; nothing is stored until homeClick.
        isAlertEnable = ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(methodString);
        Switch s = (Switch) findViewById(R.id.button_ttc_alert_status);
        s.setChecked(isAlertEnable);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAlertEnable = isChecked;
            }
        });
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_ttc_alert_details_titlebar);
        setBackgroundById(R.id.button_ttc_alert_details_back);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only this button saves; the system back button leaves without storing changes. When the
     * alert is enabled, settings are written only if a last period start exists; otherwise the
     * previously stored string stays. Disabling clears the string. In both cases the status is
     * stored and the alert refreshed before the screen closes.
     */
    public void homeClick(View v) {
        if (isAlertEnable) {
            Periods lastPeriodStart = Periods.getLastPeriodStart();
            if (lastPeriodStart != null) {
                String alertSettingsInfo = notificationInfo.getSharedPrefString();
                ApplicationPeriodTrackerLite.setTTCMethodNotificationSettingsInfo(
                        methodString + "_info", alertSettingsInfo);
            }
        } else {
            ApplicationPeriodTrackerLite
                    .setTTCMethodNotificationSettingsInfo(methodString + "_info", "");
        }

        ApplicationPeriodTrackerLite.setTTCMethodNotificationStatus(methodString, isAlertEnable);
        TTCNotificationManager.refreshTTCMethodAlert(methodString, methodType);
        onBackPressed();
    }

    public void onClickTimeSelection(View v) {
        showTimePicker();
    }


    /**
     * The same PickerFragment serves both lists, so its values and selection are reset on every
     * open.
     */
    public void onClickStartDaySelection(View v) {
        isStartSelected = true;
        if (pickerFragment == null) {
            pickerFragment = new PickerFragment();
            pickerFragment.setParameters(this, pickerSaveClickListener);
        }
        pickerFragment.setDisplayValues(startCycleValues);
        pickerFragment.setSelectedValueIndex(notificationInfo.getSelectedStartIndex());
        pickerFragment.show(getSupportFragmentManager(), "ttcPicker");
    }

    public void onClickEndDaySelection(View v) {
        isStartSelected = false;
        if (pickerFragment == null) {
            pickerFragment = new PickerFragment();
            pickerFragment.setParameters(this, pickerSaveClickListener);
        }
        pickerFragment.setDisplayValues(endCycleValues);
        // Maps a stored sentinel back to its list position, the reverse of the save listener's
        // mapping.
        int selectedIndex = notificationInfo.getSelectedEndIndex();
        if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX) {
            selectedIndex = endCycleValues.length - 2;
        } else if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX) {
            selectedIndex = endCycleValues.length - 1;
        }
        pickerFragment.setSelectedValueIndex(selectedIndex);
        pickerFragment.show(getSupportFragmentManager(), "ttcPicker");
    }

    /**
     * Time can arrive here or through the "save_time" message; this path refreshes the views of
     * whichever layout is showing.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        notificationInfo.setTime(hourOfDay, minute, 0);
        if (isInsem) {
            updateDayTimeText();
        } else {
            updateTimeText();
        }
    }

    public void onClickInsemDaySelection(View v) {
        // Created once and reused; later opens only reset the shown date.
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
            datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picker's date string is parsed as a yyyymmdd integer; a non-numeric
                    // string makes Integer.valueOf throw NumberFormatException.
                    notificationInfo.setDate(Integer.valueOf(datePickerFragment.getDate()));
                    updateDayTimeText();
                }
            }, null);
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.time_picker_choose_start));
            datePickerFragment.setArguments(args);
        }
        // The stored yyyymmdd integer is handed to the picker as a string.
        datePickerFragment.setYYYYMMDD("" + notificationInfo.getDate());
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void onClickInsemTimeSelection(View v) {
        showTimePicker();
    }

    /**
     * The fragment is created once; each open reloads the current hour, minute and AM/PM from
     * notificationInfo.
     */
    private void showTimePicker() {
        if (timePicker == null) {
            timePicker = new TimePickerFragment();
            timePicker.setParameters(this, clickHandler);
        }
        timePicker.setTime(notificationInfo.getHour(), notificationInfo.getMinute(),
                notificationInfo.getAmpm());
        timePicker.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Both layouts use the same time view id, so refreshing the time view alone works on the
     * insemination screen too.
     */
    private void saveTimeFromPicker() {
        notificationInfo.setTime(timePicker.getHour(), timePicker.getMinute(),
                timePicker.getAMPM());
        updateTimeText();
    }

    private void updateTimeText() {
        TextView tv = (TextView) findViewById(R.id.textview_ttc_alert_time_value);
        String timeText = notificationInfo.formatTime();
        tv.setText(timeText);
    }

    private void updateStartText() {
        TextView tv = (TextView) findViewById(R.id.textview_ttc_alert_start_day_value);
        // Relies on the stored start index being within startCycleValues. onCreate widens the
        // list for it.
        tv.setText(startCycleValues[notificationInfo.getSelectedStartIndex()]);
    }

    /**
     * A sentinel end index is turned into the position of its label; any other value is used as
     * the position directly.
     */
    private void updateEndText() {
        TextView tv = (TextView) findViewById(R.id.textview_ttc_alert_end_day_value);
        int selectedIndex = notificationInfo.getSelectedEndIndex();
        if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX) {
            selectedIndex = endCycleValues.length - 2;
        } else if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX) {
            selectedIndex = endCycleValues.length - 1;
        }
        tv.setText(endCycleValues[selectedIndex]);
    }

    /**
     * Used only on the insemination layout, whose date view does not exist in the cycle-day
     * layout.
     */
    private void updateDayTimeText() {
        TextView tv = (TextView) findViewById(R.id.textview_ttc_insem_alert_day_value);
        tv.setText(notificationInfo.formatDate());
        tv = (TextView) findViewById(R.id.textview_ttc_alert_time_value);
        tv.setText(notificationInfo.formatTime());
    }
}
