/*
 * Screen for creating a custom mood or editing an existing one. onCreate picks the mode. If the
 * intent's mood_id finds a mood in the database, it edits that mood, overriding its name and
 * hidden flag from the extras; otherwise it prepares a new Moods. The user picks an icon through
 * chooseMoodClick, which keeps one toggle checked, then types a name and sets visibility.
 * saveClick inserts or updates the mood, and deleteClick removes it after confirmation.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ToggleButton;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.utils.NewDatabaseUtilities;

public class ActivityAddNewMood extends SuperActivity {

    private NewDatabaseUtilities db;
    private boolean editMode;
    /**
     * Image name of the chosen icon. onCreate also uses it as the name of the view ID of that
     * icon's toggle button.
     */
    private String imageNameForEdit;
    private Moods mood;
    /**
     * View ID of the currently checked icon toggle, or -1 while none is checked.
     */
    private int lastID = -1;
    /**
     * Stays -1 unless extras supply an ID; deleteClick uses it to clear the mood from notes.
     */
    private int moodID;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_mood);

        db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        moodID = -1;
        imageNameForEdit = "";
        String nameForEdit = "";
        View deleteLayout = findViewById(R.id.layout_delete);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // getInt returns 0 when the key is absent, and getMoodByID decides whether that ID
            // matches a mood.
            moodID = extras.getInt("mood_id");
            mood = db.getMoodByID(moodID);
        }
        if(mood != null)
        {
            editMode = true;
            // extras is non-null here, because mood can only be set inside the extras branch
            // above.
            int moodHidden = extras.getInt("mood_hidden");
            nameForEdit = extras.getString("mood_name");
            mood.setHidden(moodHidden);
            mood.setName(nameForEdit);

            imageNameForEdit = mood.getImageName();
            // Drops one trailing underscore, e.g. "mood03_" becomes "mood03", before the name is
            // used to look up the icon's view ID.
            if(imageNameForEdit.charAt(imageNameForEdit.length()-1)=='_')
                imageNameForEdit = imageNameForEdit.substring(0,imageNameForEdit.length()-1);

            deleteLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mood = new Moods();
            editMode = false;
            // New moods start with the first icon preselected.
            imageNameForEdit = "mood01";
            deleteLayout.setVisibility(View.INVISIBLE);
        }

        // Finds the toggle whose view ID is named like the image. A result of 0 means there is no
        // such view, so nothing is preselected and lastID stays -1.
        int moodButtonId = getResources().getIdentifier(imageNameForEdit, "id", getPackageName());
        if(moodButtonId != 0)
        {
            ToggleButton rb = (ToggleButton)findViewById(moodButtonId);
            rb.setChecked(true);
            lastID = moodButtonId;
        }

        Switch toggle = (Switch) findViewById(R.id.toggle_show_hid_mood);
        // Hidden 0 means shown, so the switch is on for visible moods and writes 0 or 1 back when
        // it changes.
        toggle.setChecked(mood.getHidden() == 0);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mood.setHidden(isChecked ? 0 : 1);
            }
        });

        EditText textView = (EditText) findViewById(R.id.edittext_enter_mood);
        // The watcher is added before setText below, so the initial name already sets the save
        // button's state; an empty name, as in create mode, leaves it disabled.
        textView.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                if (((EditText) findViewById(R.id.edittext_enter_mood)).getText().length() > 0) {
                    findViewById(R.id.button_add_new_mood_save).setEnabled(true);
                    ((Button)findViewById(R.id.button_add_new_mood_save)).setTextColor(Color.WHITE);
                }
                else{
                    findViewById(R.id.button_add_new_mood_save).setEnabled(false);
                    ((Button)findViewById(R.id.button_add_new_mood_save)).setTextColor(Color.GRAY);
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });
        textView.setText(nameForEdit);
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void backClick(View v)
    {
        onBackPressed();
    }

    public void saveClick(View v)
    {
        String newMoodName = ((EditText) findViewById(R.id.edittext_enter_mood)).getText().toString();
        Log.d("ActivityAddNewMood","newMoodName->"+newMoodName);
        // Apostrophes are removed before both the duplicate check and saving.
        newMoodName = newMoodName.replaceAll("'", "");
        // The duplicate-name check runs only when creating; in edit mode a name equal to another
        // mood's name is accepted.
        if(db.getMoodIdByName(newMoodName) != -1 && !editMode)
        {
            Dialog dialog = getDialogNeutral(
                    getString(R.string.error),
                    getString(R.string.activity_add_new_mood_custom_dialog_mood_with_the_same),
                    getString(R.string.button_ok),
                    null);
            dialog.show();
        }
        else if(imageNameForEdit.length() > 0 && newMoodName.length() > 1)
        {
            mood.setName(newMoodName);
            mood.setImageName(imageNameForEdit);
            if(!editMode)
            {
                // Moods created on this screen are flagged as custom.
                mood.setCustom(1);
                db.insertMood(mood);
            }
            else{
                db.updateMood(mood);
            }
            // Both insert and update return to the previous screen afterwards.
            onBackPressed();
        }
    }

    public void chooseMoodClick(View v){

        // Unchecks the previously chosen toggle so only one stays checked. The tapped view's tag
        // then supplies the image name.
        if (lastID != -1)
            ((ToggleButton)findViewById(lastID)).setChecked(false);
        imageNameForEdit = (String)v.getTag();
        lastID = v.getId();
        ((ToggleButton)findViewById(lastID)).setChecked(true);

    }

    public void deleteClick(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.activity_hide_show_moods_this_cennot)+ mood.getName() + getString(R.string.activity_hide_show_moods_will_be))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();

                        //removing the mood from notes, then the mood itself
                        db.deleteCustomMoodsFromNotes(moodID);
                        db.deleteMood(mood);

                        // Closes the screen once the mood is gone.
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void applySkin() {
        // Loads the current skin, then restyles the title bar and the back and save buttons.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_add_new_mood_titlebar);
        setBackgroundById(R.id.button_add_new_mood_back);
        setBackgroundById(R.id.button_add_new_mood_save);
    }

    @Override
    protected void onResume(){
        super.onResume();
        applySkin();
    }

}
