/*
 * Shows the invitation email text a user can send to a partner. It loads a raw text template and
 * swaps its sample names and addresses for the partner name, partner email and user name from the
 * intent extras, plus the account email. It then removes the password word and adds a store URL on
 * a new line after each download label.
 */
package com.solberix.tracker.partner;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

public class ActivityInviteEmailText extends SuperActivity {
	
	/**
	 * Placeholders as they appear in the template; each replace call swaps every occurrence, not
	 * just the first.
	 */
	private final String PARTNER_NAME = "<Your partner\u2019s name>";
	
	private final String YOUR_NAME = "<Your name>";
	
	private final String PARTNER_EMAIL = "sample@email.com";
	
	private final String YOUR_EMAIL = "example@email.com";
	
	/**
	 * Every occurrence of this literal in the template is removed, wherever it appears.
	 */
	private final String PASSWORD = "password";
	
	private final String IPHONE_DL_LINK = "iPhone download link:";
	
	private final String ANDROID_DL_LINK = "Android download link:";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datashare_invite_emailtext);
		String partnerName = "";
		String partnerEmail = "";
		String yourName = "";
		String yourEmail = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			partnerName = bundle.getString("partner_name");
			partnerEmail = bundle.getString("partner_email");
			yourName = bundle.getString("your_name");
			// The user's own email comes from the account rather than from the extras.
			yourEmail = UserAccountEngine.getEmailForBackup();
		}
		String emailTextContent = CommonUtils.readRawFileContentInsertLineBreak(R.raw.partner_email_invite);
		DisplayLogger.instance().debugLog(true, "InviteEmailText", "emailTextContent->" + emailTextContent);
		// The calls are chained, so each replace works on the output of the ones before it.
		emailTextContent = emailTextContent.replace(PARTNER_NAME, partnerName).replace(PARTNER_EMAIL, partnerEmail)
								.replace(YOUR_NAME, yourName).replace(YOUR_EMAIL, yourEmail)
								.replace(PASSWORD, "")
								.replace(IPHONE_DL_LINK, IPHONE_DL_LINK + "\nhttps://itunes.apple.com/WebObjects/MZStore.woa/wa/viewSoftware?id=330376830&mt=8")
								.replace(ANDROID_DL_LINK, ANDROID_DL_LINK + "\nhttps://play.google.com/store/apps/details?id=com.solberix.tracker.lite");
		TextView textView = (TextView)findViewById(R.id.textview_emailtext);
		textView.setText(emailTextContent);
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
	}

	public void onClickBack(View v) {
		onBackPressed();
	}
}
