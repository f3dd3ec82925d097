/*
 * Lets the user edit either a companion name or a first and last name. The launching intent's
 * extras pick the mode, and only the matching layout is shown. onCreate reads the original values
 * and wires that layout: its text watchers copy each edit into the new* fields and toggle a clear
 * button. backClick puts the edited values on the launching intent, sets result code 1000 and
 * leaves through onBackPressed, which plays the pop animation.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.DisplayLogger;

/*
EditName
Edit Name activity
If editing a companion, expects Bundle with "from_companion" = true, and "companion_name" = String
If editing a user first and last name, expects Bundle with "first_name"= String and "last_name"=String

results sent back as:
If edited user: "edited_first_name"=String and "edited_last_name"=String
If edited companion: "edited_companion_name=String.
*/

public class ActivityEditName extends SuperActivity{

	/**
	 * Original values from the launch extras; null when the extra is absent or in companion mode.
	 */
	private String firstName, lastName;
	/**
	 * Assigned only by showSocialLayout, so they stay null in companion mode.
	 */
	private EditText firstNameEditText, lastNameEditText;

	/**
	 * Assigned only by showCompanionLayout, so it stays null when a user's names are edited.
	 */
	private EditText companionNameEditText;
	private String companionName;

	/**
	 * Chooses companion or user mode; false when no extras arrive, which selects the first and
	 * last name layout.
	 */
	private boolean fromCompanion;
	/**
	 * Latest text of each field, kept current by the text watchers; the setText calls in the show
	 * methods fire the watchers, so these start equal to the loaded originals.
	 */
	private String newFirstName, newLastName, newCompanionName;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editname);	
		fromCompanion=false;
		
		//set default views to gone, and turn on the ones that are needed
		findViewById(R.id.layout_companion).setVisibility(View.GONE);
		findViewById(R.id.layout_social).setVisibility(View.GONE);
			
		// With no extras every original value stays null and the user-name mode is used.
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			fromCompanion=extras.getBoolean("from_companion");
			
			if (fromCompanion){
				companionName=extras.getString("companion_name");
			}
			else {
				firstName = extras.getString("first_name");
				lastName = extras.getString("last_name");
				
				DisplayLogger.instance().debugLog(true, "EditName", "firstname=>"+firstName);
				DisplayLogger.instance().debugLog(true, "EditName", "lastname=>"+lastName);
			}
		}		

		if (fromCompanion){
			showCompanionLayout();
		}
		else {
			showSocialLayout();
		}		
	}

	@Override
	protected void onResume(){
		super.onResume();
		applySkin();
	}

	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){		
		super.onStop();
	}

	@Override
	protected void applySkin(){
		// Re-reads the skin before setting backgrounds; since onResume calls this, a skin changed
		// while this screen was paused is applied on return.
		skinName=ApplicationPeriodTrackerLite.getSkin();	
		setBackgroundById(R.id.layout_edit_name_titlebar);
		setBackgroundById(R.id.button_edit_name_back);		
	}
	
	@Override
	public void onBackPressed() {
		// super finishes the activity; the override right after swaps the default exit animation
		// for pop_in and pop_out.
		super.onBackPressed();
			
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);	
	}
	
	/**
	 * Adds the edited values to the intent that launched this screen, so the caller also gets back
	 * the extras it sent. Both branches of each check put the same text, so the caller receives
	 * the current field content under the edited key.
	 */
	public void backClick(View v){
		//return the name
		Intent intent = getIntent();
		
		if (fromCompanion){
			// All names go through case-sensitive equals, so a change in letter case alone is sent
			// back as an edit.
			if (!(companionName.equals(newCompanionName))){
				intent.putExtra("edited_companion_name", newCompanionName);
			}
			else intent.putExtra("edited_companion_name", companionName);			

		}			
		else {
			// A null original skips equals and sends the new value: with no first_name extra and
			// "Ann" typed, edited_first_name is "Ann".
			if (firstName == null || !(firstName.equals(newFirstName))){				
				intent.putExtra("edited_first_name", newFirstName);
			}
			else intent.putExtra("edited_first_name", firstName);
			if (lastName == null || !(lastName.equals(newLastName))){
				intent.putExtra("edited_last_name", newLastName);
			}
			else intent.putExtra("edited_last_name", lastName);
			
		}				
				
		// The result is set before onBackPressed finishes the activity, because a result set after
		// finishing would not reach the caller.
		setResult(1000,intent);						
		onBackPressed();
	}
		
	/**
	 * Setting empty text fires the field's watcher, which sets the matching new* value to an empty
	 * string and hides its clear button.
	 */
	public void eraseLastClick(View v){
		lastNameEditText.setText("");
	}

	
	public void eraseFirstClick(View v){
		firstNameEditText.setText("");
	}

	public void eraseNameClick(View v){
		companionNameEditText.setText("");
	}
	
	private void showSocialLayout(){
		findViewById(R.id.layout_social).setVisibility(View.VISIBLE);
		
		firstNameEditText = (EditText) findViewById(R.id.textView_first_name_value);
		firstNameEditText.addTextChangedListener(new TextWatcher(){
			public void	afterTextChanged (Editable s){
				// Gives an empty string rather than null for an empty field, so the length call
				// below and backClick get a non-null value.
				newFirstName=(firstNameEditText.getText().length()>0 ? firstNameEditText.getText().toString():"");
				hideShowCloseButton(newFirstName.length(), findViewById(R.id.button_edit_first_close));	
			}
			public void beforeTextChanged (CharSequence s, int start, int count, int after){}
			public void onTextChanged (CharSequence s, int start, int before, int count){}
		});
		// Called after the watcher is attached so that loading the original text fires it, which
		// sets newFirstName and the clear button's visibility.
		firstNameEditText.setText(firstName);

		lastNameEditText = (EditText) findViewById(R.id.textView_last_name_value);
		lastNameEditText.addTextChangedListener(new TextWatcher(){
			public void	afterTextChanged (Editable s){
				newLastName=(lastNameEditText.getText().length()>0 ? lastNameEditText.getText().toString():"");
				hideShowCloseButton(newLastName.length(), findViewById(R.id.button_edit_last_close));	
			}
			public void beforeTextChanged (CharSequence s, int start, int count, int after){}
			public void onTextChanged (CharSequence s, int start, int before, int count){}
		});
		lastNameEditText.setText(lastName);
		
	}

	private void showCompanionLayout(){
		findViewById(R.id.layout_companion).setVisibility(View.VISIBLE);
			
		companionNameEditText = (EditText) findViewById(R.id.edittext_companion_name);
		companionNameEditText.addTextChangedListener(new TextWatcher(){
			public void	afterTextChanged (Editable s){
				// toString already yields an empty string for an empty field, so no length check
				// is needed here.
				newCompanionName = companionNameEditText.getText().toString();				
				hideShowCloseButton(newCompanionName.length(), findViewById(R.id.button_companion_clear));					
			}
			public void beforeTextChanged (CharSequence s, int start, int count, int after){}
			public void onTextChanged (CharSequence s, int start, int before, int count){}
		});

		companionNameEditText.setText(companionName);			
	}
	
	/**
	 * INVISIBLE keeps the button's layout space, so the row does not shift as text comes and goes;
	 * a null view, which findViewById returns for an id not in the layout, is ignored.
	 */
	private void hideShowCloseButton (int textFieldLength, View v){				
		if (v != null ){	
			if (textFieldLength > 0){	
				v.setVisibility(View.VISIBLE);
			}
			else {
				v.setVisibility(View.INVISIBLE);
			}		
			v.invalidate();
		}
	}
	
}
