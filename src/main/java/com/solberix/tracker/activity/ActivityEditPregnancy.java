/*
 * Shows an edit screen for the pregnancy whose yyyymmdd date arrives in the intent extras. The
 * pregnancy-info rows are hidden when that day's note records delivery status 1, and the delete
 * row and info include are hidden when the app mode is 2. Tapping a tagged row either opens the
 * delivery screen for a result or asks for confirmation before removing the date through
 * PregnancyModeManager. When the delivery screen returns RESULT_OK for request code 4701, this
 * activity finishes as well, so both screens close together.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PregnancyModeManager;

/**
 * An activity to edit the details for a pregnancy
 */
public class ActivityEditPregnancy extends SuperActivity {

    /**
     * Stays 0 when no extras are passed, and that 0 is then used for the note lookup, the delivery
     * screen and deletion.
     */
    private int pregnancyYyyymmdd; //The date of the pregnancy

    //Activity results
    private final int PREGNANCY_DELIVERED_CODE = 4701;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pregnancy);

        //Enable logs
        showLogs = true;

        //Get the passed pregnancy date
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pregnancyYyyymmdd = extras.getInt("pregnancy_yyyymmdd");
            displayLogs(pregnancyYyyymmdd + "");
        }

        //Determine which fields should be displayed
        boolean showingPreviousPregnancyDetails = true;
        // The details stay visible unless a note exists for the day and carries pregnancy info
        // with delivery status 1; a missing note or missing info keeps them shown.
        final Ptnotes2 noteForDay = Ptnotes2.getNotesForDay(pregnancyYyyymmdd);
        if (noteForDay != null) {
            if (noteForDay.getPregnancyInfo() != null) {
                if (noteForDay.getPregnancyInfo().getDeliveryStatus() == 1) {
                    showingPreviousPregnancyDetails = false;
                }
            }
        }

        //Set the view information
        if (showingPreviousPregnancyDetails) {
            findViewById(R.id.layout_pregnancy_info_row).setVisibility(View.VISIBLE);
            findViewById(R.id.include_pregnancy_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_pregnancy_info_row).setVisibility(View.GONE);
            findViewById(R.id.include_pregnancy_info).setVisibility(View.GONE);
        }

        // hide delete rows if user is simple app mode
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            // This runs after the delivery-status check, so in mode 2 the info include is hidden
            // even when that check showed it, while the info row keeps its earlier visibility.
            findViewById(R.id.layout_delete_row).setVisibility(View.GONE);
            findViewById(R.id.include_pregnancy_info).setVisibility(View.GONE);
        } else { //if advanced mode
            // Only the delete row is restored here; the info include keeps whatever the delivery
            // check set.
            findViewById(R.id.layout_delete_row).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.button_edit_pregnancy_back);
        setBackgroundById(R.id.layout_edit_pregnancy_titlebar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The skin is read again on each resume, so the backgrounds follow the current skin value
        // whenever the screen returns to the foreground.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4701 matches the request code used in loadPregnancyInfo; any other result code,
        // including a cancel, leaves this screen open.
        if (requestCode == PREGNANCY_DELIVERED_CODE) {
            if (resultCode == RESULT_OK) {
                //Finish the activity
                finish();
            }
        }
    }

    /**
     * close the activity
     *
     * @param v the view which triggered the event
     */
    public void backClick(View v) {
        finish();
    }

    /**
     * Called when a layout is clicked
     *
     * @param v the view clicked
     */
    public void onClickLayout(View v) {
        // The view's tag must hold an integer string, or Integer.valueOf throws
        // NumberFormatException.
        final int tag = Integer.valueOf(v.getTag().toString());
        switch (tag) {
            case 1:
                loadPregnancyInfo();
                break;

            // Any tag other than 1, for example 0 or 2, leads to the delete confirmation.
            default:
                deletePregnancy();
                break;
        }
    }

    /**
     * Open the pregnancy information activity
     */
    private void loadPregnancyInfo() {
        final Intent intent = new Intent(this, ActivityPregnancyDelivered.class);
        intent.putExtra("delivery_date", pregnancyYyyymmdd);
        // Started for a result so that onActivityResult can close this screen once the delivery
        // screen reports RESULT_OK.
        startActivityForResult(intent, PREGNANCY_DELIVERED_CODE);
    }

    /**
     * Delete the pregnancy
     */
    private void deletePregnancy() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.pregnancy_delete_message));
        builder.setPositiveButton(getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Removal happens only on the positive button; the negative button passes
                        // a null listener, so it just dismisses the dialog.
                        PregnancyModeManager.removePregnancyDate(pregnancyYyyymmdd);
                        //Finish the activity
                        finish();
                    }
                });
        builder.setNegativeButton(getString(R.string.button_cancel),
                null);

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

}
