/*
 * Shows a date picker set to the stored estimated due date, or to today when the stored value is
 * -1, and saves the chosen day as a yyyymmdd integer. refreshData runs from onCreate: it fills the
 * three sel_ fields, and the picker listener keeps them in step with the user's choice. saveClick
 * reads only those fields, so it relies on refreshData having run first. On save, the type 3
 * record found under the old date is moved to the new date, or a new one is inserted when the
 * update reports failure.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;

import java.util.Calendar;

/**
 * this activity lets the user pick and save the estimated due date
 */
public class ActivityDueDate extends SuperActivity {

    /**
     * Zero-based month, as used by Calendar and DatePicker; saveClick adds one when it builds the
     * stored date.
     */
    private int sel_month;
    private int sel_year;
    private int sel_day;
    private DatePicker datePicker;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_due_date);
        refreshData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    public void cancelClick(final View v) {
        onBackPressed();
    }

    // update data in activity

    public void refreshData() {

        Calendar calendar = Calendar.getInstance();
        if (PregnancyModeManager.getEstimatedBabyDate() != -1) {
            calendar = CalendarViewUtils.getCalendarFromYyyymmdd(PregnancyModeManager.getEstimatedBabyDate());
        }
        sel_month = calendar.get(Calendar.MONTH);
        sel_year = calendar.get(Calendar.YEAR);
        sel_day = calendar.get(Calendar.DAY_OF_MONTH);
        datePicker = findViewById(R.id.datepicker);
        datePicker.updateDate(sel_year, sel_month, sel_day);
        // init installs the listener that copies every change into the sel_ fields, which are the
        // only place saveClick reads the choice from.
        datePicker.init(sel_year, sel_month, sel_day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                sel_month = monthOfYear;
                sel_year = year;
                sel_day = dayOfMonth;
            }
        });

    }

    public void saveClick(final View v) {
        // Pads month and day to two digits so the concatenation always has the yyyymmdd shape:
        // month index 2 and day 7 become "03" and "07", giving the year followed by 0307.
        String month = sel_month + 1 + "";
        String day = "" + sel_day;
        if (sel_month + 1 < 10) {
            month = "0" + (sel_month + 1);
        }
        if (sel_day < 10) {
            day = "0" + sel_day;
        }
        final int newDate = Integer.valueOf(sel_year + month + day);
        final int oldDate = PregnancyModeManager.getEstimatedBabyDate();


        // The lookup uses the previously stored date, read before the record is given the new one.
        final Periods periodPreg = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(oldDate, 3);//old date used as search date
        periodPreg.setYyyymmdd(newDate);

        if (ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePeriod(periodPreg)) {
            // The due date is the date of the pregnancy record, so it changes with this update.
            PregnancyModeManager.getInstance().getPregnancyArticles();
        } else {
            // When the update fails, a type 3 record is inserted under the chosen date.
            final Periods insertedPeriod = new Periods(0, 3, newDate, newDate);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(insertedPeriod);
        }

        // Returns to the previous screen after either the update or the insert.
        onBackPressed();
    }

    // region HELPERS

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_due_date_titlebar);
        setBackgroundById(R.id.button_due_date_cancel);
        setBackgroundById(R.id.button_due_date_save);
    }
// endregion
}
