package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * The activity to edit the details for a period day.
 *
 */
public class ActivityEditPeriod extends SuperActivity {

    /**
     * Set true only when computePeriodEnd finds a stored period end record; false means
     * endYyyymmdd was derived from the default period length and nothing exists in the database
     * for it yet.
     */
    private boolean hasInputtedPeriodEnd; // whether or not a period end day has been set by the user

    //The yyyymmdd values of this activity
    private int startYyyymmdd;
    private int endYyyymmdd;

    //Start and end period IDs
    private int periodID;
    /**
     * Holds -1 when no stored end record exists, which makes savePeriodEnd insert a new end record
     * instead of updating one.
     */
    private int endPeriodID;

    //Used to check if start/end was edited
    private int prevStartYyyymmdd;
    /**
     * Snapshot taken in computePeriodEnd; savePeriodEnd writes only when endYyyymmdd differs from
     * it, so an unchanged end causes no database write.
     */
    private int prevEndYyyymmdd;

    private final ClickHandler clickHandler = new ClickHandler(this);

    /**
     * Set when a new start passes a stored end, cleared once a valid end is picked; while set,
     * cancelling the end picker re-shows the alert so the user is pushed back to fix the end.
     */
    private boolean mustEditPeriodEnd; // used to track if the user MUST set a period day end after moving the start past the current period end

    private DatePickerFragment startDatePickerFragment;
    private DatePickerFragment endDatePickerFragment;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_period);

        //Set the start and end yyyymmdd value (if any)
        prevEndYyyymmdd = 0;
        // Without extras, periodID and startYyyymmdd stay 0 and endYyyymmdd is never computed, so
        // the date labels below are built from 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            periodID = extras.getInt("id");
            Log.d("ActivityEditPeriodLog", "period id->" + periodID);
            startYyyymmdd = extras.getInt("yyyymmdd");
            prevStartYyyymmdd = startYyyymmdd;
            // Must run after startYyyymmdd is set, because the end is looked up or derived from
            // the start.
            computePeriodEnd(); // compute the period date after the start

        }

        // Change the text for the textviews
        final TextView editPeriodStartTextView = (TextView) findViewById(R.id.textview_edit_period_start);
        editPeriodStartTextView.setText(getString(R.string.activity_data_period_start) + ":");

        final TextView editPeriodEndTextView = (TextView) findViewById(R.id.textview_edit_period_end);
        editPeriodEndTextView.setText(getString(R.string.activity_data_period_end) + ":");

        updatePeriodDate();
        updatePeriodEndDate();

        //show how to ignore cycle

        final Pair<Integer, Integer> boldIndexes = CommonUtils.getStartIndexOfString(
                getString(R.string.edit_period_ignore_clickable),
                getString(R.string.edit_period_ignore));
        final SpannableString content = new SpannableString(getString(R.string.edit_period_ignore));
        // The link is only added when the clickable phrase is found inside the full message;
        // otherwise the text view keeps its layout text.
        if (boldIndexes != null) {
            final int startIndex = boldIndexes.first;
            final int endIndex = boldIndexes.second;
            // A tap on the span is delivered to clickHandler, which opens the cycle settings
            // screen.
            CommonUtils.makeLinkClickable(content, startIndex, endIndex, clickHandler);
            CommonUtils.highlightWithColor(content, Color.BLUE, startIndex, endIndex);
            CommonUtils.underlineText(content, startIndex, endIndex);

            final TextView ignore = (TextView) findViewById(R.id.textview_edit_period_ignore);
            ignore.setText(content);
            ignore.setMovementMethod(LinkMovementMethod.getInstance());
        }

        showHideIgnored();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.button_about_back);
        setBackgroundById(R.id.layout_about_titlebar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        updateUIForAppMode();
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
     * Called when a layout is clicked
     *
     * @param v the view clicked
     */
    public void onClickLayout(View v) {
        // Views carry numeric tags: 0 edits the start, 1 edits the end, and any other value
        // deletes the period, so a new tagged layout falls through to delete unless handled here.
        final int tag = Integer.valueOf(v.getTag().toString());
        if (tag == 0) {
            editPeriodStart();
        } else if (tag == 1) {
            editPeriodEnd();
        } else {
            delete();
        }
    }

    /**
     * Save the period start
     */
    public void savePeriodStart() {
        // Writes only when the start moved, so opening and leaving the screen does not touch the
        // database.
        if (prevStartYyyymmdd != startYyyymmdd) {
            Log.d("ActivityEditPeriodLog", "savePeriodStart->" + startYyyymmdd);
            Periods p = ApplicationPeriodTrackerLite.getDatabaseUtilities()
                    .getPeriodForID(periodID);
            Log.d("ActivityEditPeriodLog", "id->" + p.getId());
            p.setYyyymmdd(startYyyymmdd);
            ApplicationPeriodTrackerLite.getDatabaseUtilities()
                    .updatePeriod(p);
        }
    }

    /**
     * Save the period end
     */
    public void savePeriodEnd() {
        // before saving delete the period end if the start date is after the set end
        if (hasInputtedPeriodEnd && endYyyymmdd < startYyyymmdd) {
            final Periods endP = ApplicationPeriodTrackerLite.getDatabaseUtilities()
                    .getPeriodForID(endPeriodID);
            ApplicationPeriodTrackerLite.getDatabaseUtilities()
                    .deletePeriod(endP);
        } else if (prevEndYyyymmdd != endYyyymmdd) { // if the period end was changed
            Log.d("ActivityEditPeriodLog", "savePeriodEnd->" + endYyyymmdd);
            if (endPeriodID != -1) {
                Periods p = ApplicationPeriodTrackerLite.getDatabaseUtilities()
                        .getPeriodForID(endPeriodID);

                p.setYyyymmdd(endYyyymmdd);
                ApplicationPeriodTrackerLite.getDatabaseUtilities()
                        .updatePeriod(p);
            } else {
                // A new end record with type 1 matches the end-date check in the end picker
                // (periodOnDateExists with 1); the start picker checks type 0.
                final Periods p = new Periods(0, 1, 0.0, endYyyymmdd);
                ApplicationPeriodTrackerLite.getDatabaseUtilities()
                        .insertPeriod(p);
            }
        }
    }

    /**
     * Called when the 'back' button is clicked. Save and close the activity
     *
     * @param v the view which called this method
     */
    public void backClick(View v) {
        // Start is saved before the end so the end comparison in savePeriodEnd uses the final
        // start date.
        savePeriodStart();
        savePeriodEnd();
        onBackPressed();
    }

    /**
     * Update the UI for Simple mode
     */
    private void updateUIForAppMode() {
        final LinearLayout editingLayout = (LinearLayout) findViewById(R.id.dummy_layout);
        final TextView titleTextView = (TextView) findViewById(R.id.textview_edit_period_title);
        // if simple mode
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            editingLayout.setVisibility(View.GONE);
            titleTextView.setVisibility(View.GONE);
            findViewById(R.id.textview_edit_period_log_tap_to).setVisibility(View.GONE);
            findViewById(R.id.layout_edit_start_button).setClickable(false);
            findViewById(R.id.layout_edit_end_button).setClickable(false);
            findViewById(R.id.textview_edit_period_ignore).setVisibility(View.GONE);
        } else { // advanced mode
            editingLayout.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            findViewById(R.id.textview_edit_period_log_tap_to).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_edit_start_button).setClickable(true);
            // The ignore message is not made visible again here; its visibility is left to
            // showHideIgnored, which depends on the cycle.
            findViewById(R.id.layout_edit_end_button).setClickable(true);
        }
    }

    /**
     * Show a date picker dialog to change the period start day
     */
    private void editPeriodStart() {
        //Check if the datePickerFragment is already saved
        if (startDatePickerFragment == null) {
            startDatePickerFragment = new DatePickerFragment();

            startDatePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //Check the period day doesn't already exist on the given date
                    if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(Integer.valueOf(startDatePickerFragment.getDate()), 0)) {
                        startYyyymmdd = Integer.valueOf(startDatePickerFragment.getDate());
                        updatePeriodDate(); //update the activity UI
                        // Equal start and end dates are allowed; only a start strictly after the
                        // end needs handling.
                        if (startYyyymmdd > endYyyymmdd) { //if the new start is after the current end
                            if (hasInputtedPeriodEnd) { //if the user had set a period end, tell them they have to edit it
                                showPeriodStartPastPeriodEndAlert();
                                mustEditPeriodEnd = true; // so if the user is saving changes from 'back' they have to change end
                            } else { //if not, compute the end from the default period length
                                // With no stored end, the end simply follows the new start, e.g.
                                // start 20240110 with default length 5 gives end 20240114.
                                computePeriodEnd();
                                updatePeriodEndDate(); // update the dates in activity
                            }
                        }
                        showHideIgnored();
                    } else { // if period already exists on the new date, show a message
                        AlertDialogMaker.getNeutralCustomDialog(ActivityEditPeriod.this, "Info", "Period for current date, already exist!").show();
                    }
                }
            }, null);

            startDatePickerFragment.changeTitle(getString(R.string.time_picker_choose_start));
        }

        // The picker is reused, so its date is reset each time to the current value rather than
        // the one last picked.
        startDatePickerFragment.setYYYYMMDD(startYyyymmdd + "");
        startDatePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Show a date picker dialog to change the period end day
     */
    private void editPeriodEnd() {
        //Check if the datePickerFragment is already saved
        if (endDatePickerFragment == null) {
            endDatePickerFragment = new DatePickerFragment();

            endDatePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final int endDateSelected = Integer.valueOf(endDatePickerFragment.getDate());
                    // An end before the start is refused and the alert leads back to the end
                    // picker; equal dates are accepted.
                    if (endDateSelected < startYyyymmdd) { // if end is before start, make sure the user knows
                        showPeriodStartPastPeriodEndAlert();

                    } else {
                        //Check the period day doesn't already exist on the given date
                        if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(endDateSelected, 1)) {
                            endYyyymmdd = endDateSelected;
                            updatePeriodEndDate();
                            mustEditPeriodEnd = false;
                        } else {
                            AlertDialogMaker.getNeutralCustomDialog(ActivityEditPeriod.this, "Info", "Period for current date, already exist!").show();
                        }
                    }
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling is only blocked while a stored end still lies before the new
                    // start.
                    if (mustEditPeriodEnd) {
                        showPeriodStartPastPeriodEndAlert();
                    }
                }
            });

            endDatePickerFragment.changeTitle(getString(R.string.time_picker_choose_end));
        }

        endDatePickerFragment.setYYYYMMDD(endYyyymmdd + "");
        endDatePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Show alert dialog for deleting the period
     */
    private void delete() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.delete_period_start_dialog_text));
        builder.setPositiveButton(getString(R.string.button_delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        final Periods p = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForID(periodID);
                        ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(p);
                        // Removes the matching stored end as well so no end record is left without
                        // its start.
                        if (endPeriodID != -1) {
                            final Periods endP = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForID(endPeriodID);
                            ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(endP);
                        }
                        onBackPressed();
                    }
                }
        );

        builder.setNegativeButton(getString(R.string.button_cancel),
                null);

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Update the UI to show the period day date
     */
    private void updatePeriodDate() {
        final Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(startYyyymmdd);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);

        final TextView dateTextView = (TextView) findViewById(R.id.edittext_edit_period_start);
        final String dateString = String.format("%s %d, %d", CalendarViewUtils.getMonth(month), day, year);

        dateTextView.setText(dateString);
    }

    /**
     * Update the UI to show the period end date
     */
    private void updatePeriodEndDate() {
        DisplayLogger.instance().debugLog(true, "ActivityEditPeriod", "updatePeriodEndDate->");
        final Calendar calendarEnd = CalendarViewUtils.getCalendarFromYyyymmdd(endYyyymmdd);
        final int endDay = calendarEnd.get(Calendar.DAY_OF_MONTH);
        final int endMonth = calendarEnd.get(Calendar.MONTH);
        final int endYear = calendarEnd.get(Calendar.YEAR);

        final TextView dateTextView = (TextView) findViewById(R.id.edittext_edit_period_end);
        final String dateString = String.format("%s %d, %d", CalendarViewUtils.getMonth(endMonth), endDay, endYear);

        dateTextView.setText(dateString);
    }

    /**
     * Compute the period end day, either from the database if it has been inputted by user, or from the default period length
     */
    private void computePeriodEnd() {
        final Periods periodEnd = PeriodUtils.getPeriodEndForPeriodStart(startYyyymmdd);
        if (periodEnd != null) {
            endYyyymmdd = periodEnd.getYyyymmdd();
            endPeriodID = periodEnd.getId();
            hasInputtedPeriodEnd = true;
        } else {
            final Calendar calendarEnd = CalendarViewUtils.getCalendarFromYyyymmdd(startYyyymmdd);
            // Length minus one because the start day counts as day one: a 5-day period starting on
            // the 1st ends on the 5th.
            calendarEnd.add(Calendar.DAY_OF_MONTH, ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1);
            endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calendarEnd);
            endPeriodID = -1;
            hasInputtedPeriodEnd = false;
        }

        // Resets the save baseline, so a derived end that the user never edits is not inserted on
        // save.
        prevEndYyyymmdd = endYyyymmdd;
    }

    private void showPeriodStartPastPeriodEndAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.period_start_after));
        builder.setNeutralButton(getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Tapping OK always reopens the end picker so the user can pick a valid
                        // end.
                        editPeriodEnd();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Show or hide the ignored text message
     */
    private void showHideIgnored() {
        if (PeriodUtils.isCycleIgnored(startYyyymmdd)) {
            findViewById(R.id.textview_edit_period_ignore).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.textview_edit_period_ignore).setVisibility(View.GONE);
        }
    }

    /**
     * Load the cycle settings
     */
    private void loadCycleSettings() {
        final Intent i = new Intent(this, ActivitySettingsNumbers.class);
        i.putExtra("type", 1);
        startActivity(i);
    }

    /**
     * Prevent a leaked handler (Static class)
     */
    private static class ClickHandler extends Handler {
        WeakReference<ActivityEditPeriod> parentReference;

        public ClickHandler(ActivityEditPeriod parent) {
            parentReference = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            DisplayLogger.instance().debugLog(true, "ActivityGetStarted", "clickHere");

            // get() returns null once the activity has been collected; this call assumes it is
            // still alive.
            parentReference.get().loadCycleSettings();
        }
    }
}
