/*
 * Lets the user create a custom symptom or edit an existing one by choosing a name, an icon from a
 * set of toggle buttons and a visibility switch. onCreate picks the mode: if the intent carries
 * extras and the database returns a symptom for "symp_id", the screen edits it; otherwise a fresh
 * Symptoms object is built. The chosen icon is held in imageNameForEdit and lastID, which onCreate
 * and chooseSymptomClick share. saveClick writes the symptom through the shared database helper,
 * and deleteClick removes it after a confirmation dialog.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ToggleButton;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.NewDatabaseUtilities;

public class ActivityAddNewSymptom extends SuperActivity {

	private NewDatabaseUtilities db;
	private String imageNameForEdit;
	private int symptomId;
	private Symptoms symptom;
	private boolean editMode; // true edit other insert
	/**
	 * View id of the icon toggle that is currently checked; -1 means none is checked, so
	 * chooseSymptomClick has nothing to uncheck.
	 */
	private int lastID=-1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_symptom);
		final View deleteLayout = findViewById(R.id.layout_delete);
		db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        symptomId = -1;
        imageNameForEdit = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			symptomId = extras.getInt("symp_id");
			symptom = ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomForID(symptomId);
		}

		String symptomNameFromIntent = "";
		if (symptom != null) {
			// extras is non-null here, because symptom is only assigned inside the extras block;
			// the name and hidden flag from the intent replace the values loaded from the
			// database.
			int symptomHidden = extras.getInt("symp_hidden");
			symptomNameFromIntent = extras.getString("symp_name");
			symptom.setHidden(symptomHidden);
			symptom.setName(symptomNameFromIntent);
			editMode = true;
			imageNameForEdit=symptom.getImageName();
			// Stored image names end with the "_" that saveClick appends, so dropping the last
			// character gives the bare name, e.g. "symptom01_" becomes "symptom01".
			imageNameForEdit=imageNameForEdit.substring(0,imageNameForEdit.length()-1);
			deleteLayout.setVisibility(View.VISIBLE);
		} else {
			editMode = false;
			symptom = new Symptoms();
			imageNameForEdit="symptom01";
			deleteLayout.setVisibility(View.INVISIBLE);
		}
		
		// The bare image name doubles as a view id name in the layout; getIdentifier returns 0
		// when no such id exists, and then no toggle is pre-checked and lastID stays -1.
		int _id = getResources().getIdentifier(imageNameForEdit, "id", getPackageName());
		if(_id!=0)
		{
			((ToggleButton)findViewById(_id)).setChecked(true);
			lastID=_id;
		}
	
		((EditText) findViewById(R.id.edittext_enter_symptom)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
		    	if (((EditText) findViewById(R.id.edittext_enter_symptom)).getText().length() > 0) {
		    		findViewById(R.id.button_add_new_symptom_save).setEnabled(true);
					((Button)findViewById(R.id.button_add_new_symptom_save)).setTextColor(Color.WHITE);
		    	} else {
		    		findViewById(R.id.button_add_new_symptom_save).setEnabled(false);
					((Button)findViewById(R.id.button_add_new_symptom_save)).setTextColor(Color.GRAY);
		    	}	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		((EditText) findViewById(R.id.edittext_enter_symptom)).setText(symptomNameFromIntent);
		Switch toggle = (Switch) findViewById(R.id.toggle_show_hid_symptom);
		// Checked means visible: a hidden value of 0 turns the switch on, and the listener maps it
		// back the same way.
		toggle.setChecked(symptom.getHidden() == 0);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				symptom.setHidden(isChecked ? 0 : 1);
			}

		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void backClick(View v) {
		onBackPressed();
	}

	public void saveClick(View v) {
		// Apostrophes are stripped before both the duplicate lookup and the save, so "Lily's" is
		// stored as "Lilys".
		String newSymptomName = ((EditText) findViewById(R.id.edittext_enter_symptom)).getText().toString().replaceAll("'", "");

		// The duplicate-name check runs only in insert mode; in edit mode the name is not checked
		// against other symptoms.
		if (db.getSymptomIdByName(newSymptomName) != -1 && !editMode) {
			getDialogNeutral(getString(R.string.error),
					getString(R.string.activity_add_new_symptom_custom_dialog_symptom_with_the_same),
					getString(R.string.button_ok), null).show();
		} else {
			// At least two characters are needed, so a one-character name does nothing even though
			// the save button is enabled for it.
			if (imageNameForEdit.length() > 0 && newSymptomName.length() > 1) {
				symptom.setName(newSymptomName);
				symptom.setImageName(imageNameForEdit + "_");
			
				if (!editMode) {
					// New symptoms get this default three-level value map; edits keep whatever map
					// was loaded.
					symptom.setValueMap("light,medium,heavy");
					db.insertSymptom(symptom);
	
				} else {
					db.updateSymptom(symptom);
				}
				onBackPressed();
			}
		}
	}

	
	public void  chooseSymptomClick(View v)
	{
		if (lastID != -1)
			((ToggleButton)findViewById(lastID)).setChecked(false);
		// Each icon toggle carries its bare image name in its tag, and the previous toggle is
		// unchecked first so only one stays checked.
		imageNameForEdit=(String)v.getTag();
		lastID=v.getId();
		((ToggleButton)findViewById(lastID)).setChecked(true);
	}
	
	public void deleteClick(View v)
	{
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.activity_hide_show_moods_this_cennot) + symptom.getName() + getString(R.string.activity_hide_show_moods_will_be))
               .setCancelable(false)
               .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       dialog.cancel();
                   }
               })
               .setPositiveButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       dialog.cancel();
                       // Notes that reference the symptom are cleaned by id before the symptom
                       // itself is deleted.
                       db.deleteCustomSymptomFromNotes(symptomId);
                       db.deleteSymptom(symptom);
                	   finish();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
	}
	
	@Override
	protected void applySkin() 
	{
		// Runs from onResume, so a skin change made elsewhere shows when the user returns to this
		// screen.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_add_new_symptom_titlebar);
		setBackgroundById(R.id.button_add_new_symptom_back);
		setBackgroundById(R.id.button_add_new_symptom_save);
		
	}
	@Override 
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}
}
