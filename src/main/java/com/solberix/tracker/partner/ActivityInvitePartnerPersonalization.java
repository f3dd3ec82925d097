/*
 * Shows the first step of a partner invitation. It shows a message whose highlighted phrase is
 * tappable and collects the partner's name and the user's own name. onClickNext passes both names
 * and the partner email to the data-options screen with request code 2000; tapping the phrase
 * posts through ClickHandler to open an email-text preview with the same three values. When the
 * data-options screen returns RESULT_OK, this screen also returns RESULT_OK and finishes.
 */
package com.solberix.tracker.partner;

import android.app.Activity;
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
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.CommonUtils;

import java.lang.ref.WeakReference;

public class ActivityInvitePartnerPersonalization extends SuperActivity {

	// Data
	private String partnerEmail;
	/**
	 * Passed to makeLinkClickable as the tap target for the highlighted phrase; it references the
	 * activity weakly.
	 */
	private final ClickHandler clickHandler = new ClickHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datashare_invite_personalization);

		String message = getString(R.string.settings_datashare_invite_personalization_message);
		String textForBlue = getString(R.string.settings_datashare_invite_personalization_blue);
		SpannableString messageSpannable = new SpannableString(message);
		// The pair gives the span start and end of the phrase in the message; when it is null, the
		// message is shown without a link or color.
		Pair<Integer, Integer> blueIndexes = CommonUtils.getStartIndexOfString(textForBlue, message);
		if (blueIndexes != null) {
			// The same range is made clickable and colored, so the tappable text is exactly the
			// highlighted text.
			CommonUtils.makeLinkClickable(messageSpannable, blueIndexes.first, blueIndexes.second, clickHandler);
			CommonUtils.highlightWithColor(messageSpannable, Color.rgb(0x3f, 0x9b, 0xc8), blueIndexes.first, blueIndexes.second);
		}
		TextView textViewMessage = (TextView) findViewById(R.id.textview_ds_invite_personalization_message);
		textViewMessage.setText(messageSpannable);
		// Without LinkMovementMethod the clickable span would not receive taps.
		textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());

		// Stays empty only when there are no extras at all; if extras exist without partner_email,
		// getString returns null.
		partnerEmail = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			partnerEmail = extras.getString("partner_email");
		}
	}

	@Override
	protected void applySkin() {
		// get newest skin name
		skinName = ApplicationPeriodTrackerLite.getSkin();

		// Titlebar
		setBackgroundById(R.id.layout_ds_invite_personalization_titlebar);
		setBackgroundById(R.id.button_ds_invite_personalization_cancel);
		setBackgroundById(R.id.button_ds_invite_personalization_next);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2000 pairs this result with the launch in onClickNext; a cancelled data-options screen
		// leaves this one open.
		if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
	}

	public void onClickBack(View v) {
		onBackPressed();
	}

	public void onClickNext(View v) {
		Intent intent = new Intent(this, ActivityInvitePartnerDataOptions.class);
		intent.putExtra("partner_email", partnerEmail);
		// Both names are read from the fields at tap time and may be empty strings.
		intent.putExtra("partner_name", ((TextView)findViewById(R.id.edittext_ds_invite_personalization_partnername)).getText().toString());
		intent.putExtra("your_name", ((TextView)findViewById(R.id.edittext_ds_invite_personalization_ownername)).getText().toString());
		startActivityForResult(intent, 2000);
	}

	/**
	 * Shows the invitation email with the names entered so far; it is started without a result, so
	 * returning leaves this screen as it was.
	 */
	private void viewEmailText() {
		Intent intent = new Intent(this, ActivityInviteEmailText.class);
		intent.putExtra("partner_email", partnerEmail);
		intent.putExtra("partner_name", ((TextView)findViewById(R.id.edittext_ds_invite_personalization_partnername)).getText().toString());
		intent.putExtra("your_name", ((TextView)findViewById(R.id.edittext_ds_invite_personalization_ownername)).getText().toString());
		startActivity(intent);
	}

	private static class ClickHandler extends Handler {
		// WeakReference to the outer activity
		WeakReference<ActivityInvitePartnerPersonalization> parentReference;

		public ClickHandler(ActivityInvitePartnerPersonalization parent) {
			this.parentReference = new WeakReference<ActivityInvitePartnerPersonalization>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message opens the email preview; the message contents are not read.
			parentReference.get().viewEmailText();
		}
	};
}
