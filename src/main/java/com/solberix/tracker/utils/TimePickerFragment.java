package com.solberix.tracker.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {

    private Context context;
    private Handler handler;
    private int hour, minute, ampm;
    private TimePickerDialog.OnTimeSetListener listener;

    public void setParameters(Context context, Handler h) {
        this.context = context;
        this.handler = h;
    }

    /**
     * Turns a 12-hour time plus Calendar.AM/PM into 24-hour form: 3 PM becomes 15, and 12 AM
     * becomes 0.
     */
    public void setTime(int h, int m, int ampm) {

        hour = h;
        minute = m;
        this.ampm = ampm;
        Log.d("onCreateDialog", "ampm->" + ampm);
        if (ampm == Calendar.PM) {

            if (h < 12) {
                hour += 12;
            }

        } else {

            if (h == 12) {
                hour = 0;
            }

        }
        Log.d("onCreateDialog", "hour->" + hour);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker that the system rebuilt with its screen has no context or handler from its
        // caller, so it closes instead of being shown.
        if (context == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog tpdialog = new TimePickerDialog(context, this,
                hour, minute, false);
        // A listener set beforehand replaces this fragment as the callback, and then onTimeSet
        // here never runs.
        if (listener != null) {
            tpdialog = new TimePickerDialog(context, listener, hour, minute,
                    false);
        }

        return tpdialog;
    }

    /**
     * The picker returns 24-hour time, so ampm is set to 0 and hour keeps the full 0 to 23 value.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Log.d("onTimeSet", "picker event");

        // Store the time chosen by the user
        hour = hourOfDay;
        this.minute = minute;
        ampm = 0;
        Log.d("onClick", "save");

        if (handler != null) {

            Message m = handler.obtainMessage();
            // The handler gets the string "save_time" and then reads the values back through the
            // getters.
            m.obj = "save_time";
            handler.sendMessage(m);

        }

    }

    public int getHour() {

        return hour;
    }

    public int getMinute() {

        return minute;
    }

    public int getAMPM() {

        return ampm;
    }

}
