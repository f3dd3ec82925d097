package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Pill;

/**
 * The Activity to add/edit a Pill
 *
 */
public class ActivityEditPill extends SuperActivity {

    private Pill pill;
    private boolean isEditing = false;
    /**
     * Stored as an int: 0 means shown and 1 means hidden, the reverse of the switch's checked
     * state.
     */
    private int isHidden;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pill);

        //Set the pill (if any)
        final Bundle b = getIntent().getExtras();
        if (b != null) {
            // A null pill means a new pill is being added; a non-null one is edited and can be
            // deleted.
            pill = b.getParcelable("selected_pill");
        }

        //Set the display text
        final String shwoPillString = getString(R.string.show_pill_text) + ":";
        final TextView hide = (TextView) findViewById(R.id.hide_pill_text_view);
        hide.setText(shwoPillString);

        //Set the edittext data (if any)
        if (pill != null) {
            final TextView editText = (TextView) findViewById(R.id.edit_pill_edittext);
            editText.setText(pill.name);

            isHidden = pill.getHidden();

            //Set the delete button to visible
            final Button deletePill = (Button) findViewById(R.id.button_edit_pill_delete);
            deletePill.setVisibility(View.VISIBLE);

            isEditing = true;
        } else {
            isHidden = 0;
        }

        //Set the switch
        final Switch switchButton = (Switch) findViewById(R.id.switch_hide_pill);
        // The switch is labelled "show", so it is checked when the pill is not hidden.
        switchButton.setChecked(isHidden != 0 ? false : true);

        switchButton.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isHidden = (isChecked) ? 0 : 1;
            }
        });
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

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_edit_pill_titlebar);
        setBackgroundById(R.id.button_edit_pill_back);
        setBackgroundById(R.id.button_edit_pill_save);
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
     * Called when the 'back' button is clicked. Finish the Activity
     *
     * @param v the view which calls this method
     */
    public void backClick(View v) {
        onBackPressed();
    }

    /**
     * Save the pill
     *
     * @param v the view which calls this method
     */
    public void saveClick(View v) {
        final TextView editText = (TextView) findViewById(R.id.edit_pill_edittext);
        // if the name is not empty
        if (editText.getText().length() > 0) {
            final Pill existingPill = Pill.getPillWithName(editText.getText().toString());
            if (existingPill == null) {
                if (pill == null) {
                    // The typed name is passed for both name fields of the new record.
                    pill = new Pill(0, editText.getText().toString(), isHidden, editText.getText().toString());
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPill(pill);
                } else {
                    pill.setHidden(isHidden);
                    final String newString = editText.getText().toString();
                    pill.setName(newString);
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePill(pill);
                }

                onBackPressed();
            } else { // if new pill name given that already exists
                // if older pill exists
                if (pill != null) {
                    // if older pill id is same as current pill id
                    if (existingPill.getId() == pill.getId()) {
                        pill.setHidden(isHidden);
                        // update older pill in database
                        ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePill(pill);
                        onBackPressed();
                    } else { // if the name changed matches the name of an existing pill
                        // inform the user that pill with same name exists
                        final AlertDialog alertDialog = getDialogNeutral(getString(R.string.error), getString(R.string.pill_exist_text),
                                getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                } else { // if new pill created with a name that matches an existing pill
                    // inform the user that pill with same name exists
                    final AlertDialog alertDialog = getDialogNeutral(getString(R.string.error), getString(R.string.pill_exist_text),
                            getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Called when the 'delete' button is clicked
     *
     * @param v the view which calls this method
     */
    public void deleteClick(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Only reachable while editing; the delete button is visible only when a pill was passed
        // in.
        final String text = String.format(getString(R.string.delete_pill_message), pill.name);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Notes that refer to the pill are cleared before the pill itself is deleted.
                ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePillFromNotes(pill.getId());
                ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePill(pill);

                //Finish the activity
                finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.show();

    }
}
