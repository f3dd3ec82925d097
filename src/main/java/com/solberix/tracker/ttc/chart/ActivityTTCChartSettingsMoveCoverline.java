/*
 * Lets the user change the coverline temperature and the ovulation date stored for one period
 * start. onCreate loads the ovulation record for the "selected_period" date, uses the manual
 * values ahead of the computed ones, and fills in the temperature field and the date label. The
 * date picker is limited to the span from that period start to the next recorded start, or, when
 * none exists, to the later of today and the projected next period. saveClick passes the edited
 * values to TTCOvulationsUpdateManager. The screen then closes when the
 * "OvulationComputationFinished" broadcast arrives, which it only hears between onResume and
 * onPause.
 */
package com.solberix.tracker.ttc.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.Calendar;

public class ActivityTTCChartSettingsMoveCoverline extends SuperActivity {

    private TTCOvulation ovulation;
    /**
     * Start date of the period being edited, in yyyymmdd form. It is also the earliest date the
     * picker allows.
     */
    private int selectedYyyymmdd;
    /**
     * Latest date the picker allows. It stays 0 when the activity starts without extras.
     */
    private int nextYyyymmdd;
    private int ovulationDate;
    /**
     * Coverline as shown in the field, after conversion by getTemp. saveClick converts it back
     * with getTemperatureForDb before passing it on.
     */
    private float temperature;
    private DatePickerFragment datePickerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttc_chart_settings_move_coverline);

        //Initialising the bundle...
        Bundle b = getIntent().getExtras();
        if (b != null) {
            selectedYyyymmdd = b.getInt("selected_period");
            ovulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(selectedYyyymmdd);
            //Upper bound for the ovulation date: next period start, or the later of today and the projected period
            Periods p = Periods.getPeriodStartAfterPeriodStartDate(selectedYyyymmdd);
            if (p != null) {
                nextYyyymmdd = p.getYyyymmdd();
            } else {
                Calendar today = Calendar.getInstance();
                Calendar projected = PeriodUtils.getNextPeriodCalendar();

                // Uses whichever of today and the projected start is later, so the picker's upper
                // bound is never earlier than today.
                if (today.after(projected)) {
                    nextYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(today);
                } else {
                    nextYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(projected);
                }
                DisplayLogger.instance().debugLog(true,"ActivityTTCChartSettingsMovecoverline","onCreate nextYyyymmdd->" + nextYyyymmdd);
            }
        }

        if(ovulation!=null) {
            // A manual value above 0 overrides the computed one. A manual 0 falls back to the
            // computed date.
            ovulationDate = ovulation.getOvTempManual() > 0 ? ovulation.getOvTempManual() : ovulation.getOvTemp();
            temperature = ovulation.getOvTempManualCoverline() > 0 ? ovulation.getOvTempManualCoverline() : ovulation.getOvTempCoverline();

            if (temperature > 0)
                temperature = TemperatureWeightUtils.getTemp(temperature);
        }
        // Falls back to the period start when there is no record or neither date is set, so the
        // label and the picker open on a real date.
        if(ovulationDate==0){
            ovulationDate = selectedYyyymmdd;
        }
        EditText coverEditText = (EditText) findViewById(R.id.edittext_ttc_chart_move_coverline);
        // String.format uses the default locale, so 36.5 may appear as "36,50". That is why
        // saveClick swaps commas for dots before parsing the field.
        coverEditText.setText(String.format("%.2f",temperature));
        updateOvulationText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        // The receiver is registered here and removed in onPause, so a finished computation closes
        // the screen only while it is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(ttcOvulationComputationFinished,
                new IntentFilter("OvulationComputationFinished"));
    }

    @Override
    public void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttcOvulationComputationFinished);
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_ttc_chart_settings_move_titlebar);
        setBackgroundById(R.id.button_ttc_chart_settings_move_back);
    }

    public void homeClick(View v) {
        //cancel clicked, no change on the ovulation
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        onBackPressed();
    }

    public void saveClick(View v) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        EditText coverEditText = (EditText) findViewById(R.id.edittext_ttc_chart_move_coverline);

        // Without a stored ovulation the screen closes without saving.
        if(coverEditText.getText().length()>0 && ovulation!=null) {
            // Accepts either a comma or a dot as the decimal separator.
            temperature = Float.valueOf(coverEditText.getText().toString().replace(',', '.'));
            // A coverline of 0 or below is passed on unconverted, with an ovulation date of 0.
            if(temperature>0)
                temperature = TemperatureWeightUtils.getTemperatureForDb(temperature);
            else
                ovulationDate = 0;
            // This call does not close the screen. onBackPressed runs later, when the
            // OvulationComputationFinished broadcast is received.
            TTCOvulationsUpdateManager.getInstance().coverlineHasChanged(ovulation.getJSONObject().toString(), temperature, ovulationDate);
        }else{
            onBackPressed();
        }
    }
    public void onClickMoveOvulation(View v){
        // The picker is built once and then reused. Each later call only resets the date it shows
        // and its allowed range.
        if(datePickerFragment==null) {
            datePickerFragment = new DatePickerFragment();

            datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picker's date string is parsed as a yyyymmdd integer.
                    ovulationDate = Integer.valueOf(datePickerFragment.getDate());
                    updateOvulationText();
                }
            }, null);

            Bundle b = new Bundle();
            b.putString("title", getString(R.string.time_picker_choose_start));
            datePickerFragment.setArguments(b);

        }

        datePickerFragment.setYYYYMMDD(ovulationDate + "");
        datePickerFragment.setRange(selectedYyyymmdd,nextYyyymmdd);
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private final BroadcastReceiver ttcOvulationComputationFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           DisplayLogger.instance().debugLog(true,"ActivityTTCChart","ttcOvulationComputationFinished");
           onBackPressed();
        }
    };

    private void updateOvulationText(){
        DisplayLogger.instance().debugLog(true,"ActivityTTCChartSettingsMoveCoverline","updateOvulationText->" + ovulationDate);
        TextView ovulationTextView = (TextView) findViewById(R.id.textview_ttc_move_ovulation_value);
        ovulationTextView.setText(CalendarViewUtils.getDateString(ovulationDate, true));
    }

}
