/*
 * Runs the entry screen for partner data sharing. On every resume it derives hasPartner from the
 * companion status and shows either the companion's email or an invite prompt whose message has a
 * bold part and a tappable blue link. Tapping the row opens the details screen when a partner
 * exists. Otherwise it opens the invite flow for a signed-in user, or a sign-in dialog for anyone
 * else. The link posts to ClickHandler, which opens the partner login, and an OK result from that
 * login closes this screen.
 */
package com.solberix.tracker.partner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.CommonUtils;

import java.lang.ref.WeakReference;

public class ActivityDataShareSettings extends SuperActivity {
	
	/**
	 * Request code for the invite flow; ActivityInvitePartner uses the same value 2000 for its
	 * next step.
	 */
	private final int INVITE_REQUEST_CODE = 2000;
	
	private final int STANDARD_LOGIN_REQUEST_CODE = 500;
	
	/**
	 * Handles taps on the link in the uninvited message, holding this activity only weakly.
	 */
	private final ClickHandler clickHandler = new ClickHandler(this);
	
	/**
	 * True when the companion status is above 0, that is, pending or active.
	 */
	private boolean hasPartner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datashare_settings);
		hasPartner = false; // by default, do NOT have partner;
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_datashare_titlebar);
		setBackgroundById(R.id.button_datashare_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// Recomputed on each resume, so a partner added or removed on another screen shows up on
		// return.
		hasPartner = CompanionInfo.getInstance().getStatus() > 0;
		updateUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10001 is the partner login request started by loginPartner; only its OK result closes
		// the screen.
		if (requestCode == 10001 && resultCode == RESULT_OK) {
			finish();
		}
	}
	
	public void onClickRow(View v) {
		if (hasPartner) {
			Intent intent = new Intent(this, ActivityDataShareDetails.class);
			startActivity(intent);
		} else {
			// The invite flow needs an account, so a signed-out user gets the sign-in prompt
			// instead.
			if (!ApplicationPeriodTrackerLite.isUserLoggedInStatus()) {
				showShouldSignedIn();
			} else {
				Intent intent = new Intent(this, ActivityInvitePartner.class);
				startActivityForResult(intent, INVITE_REQUEST_CODE);
			}
		}
	}

	public void onClickBack(View v) {
		onBackPressed();
	}
	
	private void updateUI() {
		if (hasPartner) {
			showHasPartner();
		} else {
			showNoPartner();
		}
	}
	
	private void showHasPartner() {
		String invitedText = getString(R.string.settings_datashare_row) + ": " + CompanionInfo.getInstance().getEmail();
		((TextView)findViewById(R.id.textview_datashare_row)).setText(invitedText);
		((TextView)findViewById(R.id.textview_datashare_row)).setTextColor(Color.BLACK);
		String message = getString(R.string.settings_datashare_invited_message);
		TextView textViewMessage = (TextView)findViewById(R.id.textview_datashare_message);
		textViewMessage.setText(message);
	}
	
	private void showNoPartner() {
		((TextView)findViewById(R.id.textview_datashare_row)).setText(getString(R.string.settings_datashare_invite_title));
		((TextView)findViewById(R.id.textview_datashare_row)).setTextColor(Color.rgb(63, 155, 200));
		String message = getString(R.string.settings_datashare_uninvited_message);
		String textForBold = getString(R.string.settings_datashare_uninvited_message_bold);
		String textForBlue = getString(R.string.settings_datashare_uninvited_message_blue);
		SpannableString messageSpannable = new SpannableString(message);
		// Each pair gives the start and end of the substring within message, or null when it is
		// absent, in which case that styling is skipped.
		Pair<Integer, Integer> boldIndexes = CommonUtils.getStartIndexOfString(textForBold, message);
		Pair<Integer, Integer> blueIndexes = CommonUtils.getStartIndexOfString(textForBlue, message);
		if (boldIndexes != null) {
			CommonUtils.boldText(messageSpannable, boldIndexes.first, boldIndexes.second);
		}
		if (blueIndexes != null) {
			// The link span posts to clickHandler, whose handleMessage calls loginPartner.
			CommonUtils.makeLinkClickable(messageSpannable, blueIndexes.first, blueIndexes.second, clickHandler);
			CommonUtils.highlightWithColor(messageSpannable, Color.rgb(63, 155, 200), blueIndexes.first, blueIndexes.second);
			CommonUtils.underlineText(messageSpannable, blueIndexes.first, blueIndexes.second);
		}
		TextView textViewMessage = (TextView)findViewById(R.id.textview_datashare_message);
		textViewMessage.setText(messageSpannable);
		textViewMessage.setMovementMethod(LinkMovementMethod.getInstance()); // has to be included for the link to be clickable!
	}
	
	private void loginPartner() {
		Intent i = new Intent(this, ActivityPartnerLogin.class);
		startActivityForResult(i, 10001);
	}
	
	private static class ClickHandler extends Handler {
		
		WeakReference<ActivityDataShareSettings> parentReference;
		
		public ClickHandler(ActivityDataShareSettings parent) {
			parentReference = new WeakReference<ActivityDataShareSettings>(parent);
		}
		
		@Override
		public void handleMessage(Message message) {
			parentReference.get().loginPartner();
		}
	}
	
	private void showShouldSignedIn() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = getString(R.string.settings_datashare_uninvited_notloggedin);
		builder.setMessage(text);
		builder.setNegativeButton(getString(R.string.button_cancel), null);
		builder.setPositiveButton(getString(R.string.sign_in_text), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Intent intent = new Intent(ActivityDataShareSettings.this, ActivityLogIn.class);
				intent.putExtra("loaded_from_settings", true);
				// On return, onResume re-reads the companion status and redraws.
				startActivityForResult(intent, STANDARD_LOGIN_REQUEST_CODE);
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
}
