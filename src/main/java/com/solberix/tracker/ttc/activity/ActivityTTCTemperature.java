/*
 * Edits one temperature entry and hands it back to the caller. The value, a time of day and a
 * disregarded flag arrive as intent extras and fill the form, and homeClick returns them with
 * RESULT_OK. The time is held as hour and minute fields that the nested TimePickerFragment reads
 * as its start value and writes back when the user picks a time, after which displayTime refreshes
 * the 12-hour label. Hour and minute survive recreation through the saved-state bundle, which
 * takes precedence over the intent value.
 */
package com.solberix.tracker.ttc.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ActivityTTCTemperature extends SuperActivity {
    private String tempValue;
    /**
     * Time packed as decimal digits HHMMSS, e.g. 93000 for 09:30:00; only its hour and minute are
     * used.
     */
    private int tempHHMMSS;
    /**
     * Mirrors the switch and is returned as temp_disregarded.
     */
    private boolean isDisregarded;

    /**
     * Hour in 24-hour form and minute; both start at 0, which is shown as 12:00 AM.
     */
    private int hh, mm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ttc_temperature);

        hh = 0;
        mm = 0;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tempValue = extras.getString("temp_value");
            tempHHMMSS = extras.getInt("temp_hhmmss");
            isDisregarded = extras.getBoolean("temp_disregarded");

            Log.d("onCreate", "tempHHMMSS->" + tempHHMMSS);
            Log.d("onCreate", "tempValue->" + tempValue);

            // drop the seconds, then split the rest into hours and minutes
            String tempStr = Integer.toString(tempHHMMSS);
            int len = tempStr.length();
            // Example: 143015 becomes 1430, giving mm 30 and hh 14; 93000 becomes 930, giving mm
            // 30 and hh 9. Values under five digits, such as 0, keep the 0:00 default.
            if (len >= 5) {
                tempStr = tempStr.substring(0, len - 2);
                len = tempStr.length();
                mm = Integer.valueOf(tempStr.substring(len - 2));
                hh = Integer.valueOf(tempStr.substring(0, len - 2));
            }

        }

        // A restored state overrides the parsed intent time, so a time picked before rotation is
        // not lost.
        if (savedInstanceState != null) {
            hh = savedInstanceState.getInt("hh", hh);
            mm = savedInstanceState.getInt("mm", mm);
        }

        EditText temperatureEdittext = (EditText) findViewById(R.id.edittext_temperature);
        temperatureEdittext.setText(tempValue);

        Switch disregardedSwitch = (Switch) findViewById(R.id.switch_disregarded);
        disregardedSwitch.setChecked(isDisregarded);

        // The flag is only updated in memory; it reaches the caller only through homeClick.
        disregardedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isDisregarded = b;
            }
        });

        displayTime();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_ttc_titlebar);
        setBackgroundById(R.id.button_ttc_temperature_home);

    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("hh", hh);
        outState.putInt("mm", mm);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is about to become visible.
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity is no longer visible (it is now "stopped")
    }

    @Override
    public void onBackPressed() {
        EditText edittext = (EditText) findViewById(R.id.edittext_temperature);
        // The keyboard is hidden before leaving so it does not stay open over the previous screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

        super.onBackPressed();
    }

    public void homeClick(View v) {
        // The launching intent is reused as the result, so any other extras it carried are
        // returned too.
        Intent returnIntent = getIntent();


        EditText temperatureEdittext = (EditText) findViewById(R.id.edittext_temperature);
        returnIntent.putExtra("temp_value", temperatureEdittext.getText().toString());


        // Seconds are always written as 00, e.g. hh 9 and mm 5 give the string 090500.
        String temp_hhmmss = String.format(Locale.getDefault(), "%02d%02d00", hh, mm);
        returnIntent.putExtra("temp_hhmmss", temp_hhmmss);

        returnIntent.putExtra("temp_disregarded", isDisregarded);
        setResult(RESULT_OK, returnIntent);

        // setResult has already run, so finishing through onBackPressed delivers the data and also
        // hides the keyboard.
        onBackPressed();
    }

    public void onClickTimeSelection(View v) {
        DialogFragment timePickerFragment = new TimePickerFragment();
        ((TimePickerFragment) timePickerFragment).setParentActivity(this);
        ((TimePickerFragment) timePickerFragment).setTime(hh, mm);


        timePickerFragment.show(getSupportFragmentManager(), "ttc_temperature");
    }


    /**
     * Dialog fragment showing a 12-hour TimePickerDialog; it pushes the chosen time straight into
     * the parent activity's fields.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        private int hh, mm;
        /**
         * Weak so the fragment does not keep a destroyed activity alive; refilled from getActivity
         * when empty.
         */
        private WeakReference<ActivityTTCTemperature> parentWeakReference;

        public void setParentActivity(ActivityTTCTemperature parentActivity) {
            parentWeakReference = new WeakReference<ActivityTTCTemperature>(parentActivity);
        }


        public void setTime(int hh, int mm) {
            this.hh = hh;
            this.mm = mm;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            // Use the time given by setTime as the initial values for the picker
            final int hour = hh;
            final int minute = mm;

            // After recreation setParentActivity may not have run on this instance, so the host
            // activity is taken from getActivity.
            if (parentWeakReference == null || parentWeakReference.get() == null) {
                setParentActivity((ActivityTTCTemperature) getActivity());
            }
            ActivityTTCTemperature parentActivity = parentWeakReference.get();

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(parentActivity, this, hour, minute,
                    false);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Writing the parent's fields directly means homeClick and the saved state both see
            // the new time.
            ActivityTTCTemperature parentActivity = parentWeakReference.get();
            parentActivity.hh = hourOfDay;
            parentActivity.mm = minute;

            parentActivity.displayTime();
        }
    }


    private void displayTime() {
        TextView timeTextView = (TextView) findViewById(R.id.textview_time);
        timeTextView.setText(getTimeString());
    }

    /**
     * Converts the 24-hour fields to 12-hour text: 13:05 gives 01:05 PM, 12:05 gives 12:05 PM,
     * 0:05 gives 12:05 AM and 9:05 gives 09:05 AM.
     */
    private String getTimeString() {
        String resultString = "";
        String amString = "AM";
        String pmString = "PM";

        if (hh > 12) {
            resultString = String.format("%02d:%02d %s", hh - 12, mm, pmString);
        } else if (hh == 12) {
            resultString = String.format("%02d:%02d %s", hh, mm, pmString);
        } else if (hh == 0) {
            resultString = String.format("12:%02d %s", mm, amString);
        } else {
            resultString = String.format("%02d:%02d %s", hh, mm, amString);

        }

        return resultString;
    }

}
