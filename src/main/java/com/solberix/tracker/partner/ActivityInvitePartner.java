/*
 * Handles the first step of inviting a partner: the user types the partner's email, and Next is
 * enabled only while the field has text. Next passes the email to the personalization step under
 * request code 2000. When that step returns OK, this screen returns OK to its own caller and
 * closes, so a finished invite unwinds both screens.
 */
package com.solberix.tracker.partner;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivityInvitePartner extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datashare_invite);
		((EditText)findViewById(R.id.edittext_ds_invite_email)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit; until the first edit, Next keeps whatever enabled state the
				// layout gives it.
				enableDisableNext();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_ds_invite_titlebar);
		setBackgroundById(R.id.button_ds_invite_back);
		setBackgroundById(R.id.button_ds_invite_next);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2000 && resultCode == RESULT_OK) {
			// Passes this screen's own starting intent back as the result data.
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
	
	public void onClickBack(View v) {
		onBackPressed();
	}
	
	public void onClickNext(View v) {
		Intent intent = new Intent(this, ActivityInvitePartnerPersonalization.class);
		intent.putExtra("partner_email", ((TextView)findViewById(R.id.edittext_ds_invite_email)).getText().toString());
		startActivityForResult(intent, 2000); 
	}
	
	private void enableDisableNext() {
		Button nextButton = (Button)findViewById(R.id.button_ds_invite_next);
		if (((EditText)findViewById(R.id.edittext_ds_invite_email)).getText().toString().length() > 0) {
			nextButton.setEnabled(true);
		} else {
			nextButton.setEnabled(false);
		}
	}
}
