/*
 * Builds the settings screen, showing or hiding rows for the lite or deluxe build and refreshing
 * their on/off labels each time the screen resumes. In the lite build it also runs a banner ad and
 * a premium row, which change together when the patron subscription changes. It also shows an
 * account photo, taken from the cached profile or downloaded through RequestHandler and then
 * cached. Two local broadcast receivers are registered in onResume and unregistered in onPause
 * under matching conditions, so they refresh the account and patron views only while the screen is
 * in the foreground.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.partner.ActivityDataShareSettings;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;
import com.solberix.tracker.utils.BadgeView;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.WebServiceManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ActivitySettings extends SuperActivity {

	/**
	 * Request code for the patron member page; a RESULT_OK from it triggers a refresh of the
	 * patron info.
	 */
	private static final int PATRON_PERKS_CODE = 1029;
	/**
	 * Used both as the request code for the backup page and as the result code that page must
	 * return for this screen to finish.
	 */
	private static final int RESTORE_CODE = 3000;

	/**
	 * Pending network requests keyed by request name; created only in the lite build, and all
	 * entries are cancelled in onPause.
	 */
	private Map<String, NetworkRequest> requestsMap;

	private PublisherAdView adView;
	private BadgeView activateAccountBadgeView;

	/**
	 * True once a non-null bitmap has been shown in the account image view; while true,
	 * updateAccountImage does nothing, so no second download starts.
	 */
	private boolean hasAccountImage = false;

	/**
	 * Email of the active account at the last check, or empty when no account is active; compared
	 * on restart to detect a switch of account.
	 */
	private String savedUserEmail = "";

	/**
	 * Reacts to user state broadcasts; badge visibility is refreshed in every build, the rest only
	 * in the lite build.
	 */
	private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (ApplicationPeriodTrackerLite.isLite()) {

				// While the account is still connecting, the saved email and image flag are left
				// alone so a half-finished login cannot clear them.
				if (UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {

					displayLogs("userStateChangeReceiver->finished logging in");

					// Clearing the flag forces updateAccountImage below to load the photo for
					// whichever account is now current.
					hasAccountImage = false;

					if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
						savedUserEmail = UserAccountEngine.getEmailForBackup();
					else
						savedUserEmail = "";

					displayLogs("onRestart saved->" + savedUserEmail);
				}

				updateUIForPatronSubscription();
				updateAccountImage();
			}

			updateAccountBadgeIconVisibility();
		}
	};

	/**
	 * Refreshes the ad, premium row and ad-consent row once a patron purchase finishes.
	 */
	private final BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUIForPatronSubscription();
		}
	};

	/**
	 * Both handlers hold the activity only through a weak reference, so a late message cannot keep
	 * a destroyed screen alive.
	 */
	private final ClickHandler clickHandler = new ClickHandler(this);
	private RequestHandler requestHandler = new RequestHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);


		activateAccountBadgeView = (BadgeView) findViewById(R.id.badgeview_activate_account);
		// The badge always shows the number 1; only its visibility changes, in
		// updateAccountBadgeIconVisibility.
		activateAccountBadgeView.updateBadgeNumber(1);

		// The lite build hides the appearance row and the deluxe account icon, and shows the
		// premium row and the lite account image with its subtitle; the deluxe build does the
		// reverse and also hides the social and blog rows.
		if (ApplicationPeriodTrackerLite.isLite()) {

			requestsMap = new HashMap<>();
			findViewById(R.id.layout_appearance).setVisibility(View.GONE);
			findViewById(R.id.include_appearance_line).setVisibility(View.GONE);

			findViewById(R.id.imageview_account_deluxe).setVisibility(View.GONE);
			findViewById(R.id.layout_patron).setVisibility(View.VISIBLE);

			findViewById(R.id.imageview_account_lite).setVisibility(View.VISIBLE);
			findViewById(R.id.textview_account_subtitle).setVisibility(View.VISIBLE);

			// Seeds savedUserEmail so that the first onRestart does not treat the current account
			// as new.
			if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
				savedUserEmail = UserAccountEngine.getEmailForBackup();

			updateAccountImage();

		}
		else {
			findViewById(R.id.layout_appearance).setVisibility(View.VISIBLE);
			findViewById(R.id.include_appearance_line).setVisibility(View.VISIBLE);

			findViewById(R.id.imageview_account_deluxe).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_patron).setVisibility(View.GONE);

			findViewById(R.id.layout_settings_social).setVisibility(View.GONE);
			findViewById(R.id.include_social_line).setVisibility(View.GONE);

			findViewById(R.id.layout_settings_lemonade).setVisibility(View.GONE);
			findViewById(R.id.include_separator_lemonade).setVisibility(View.GONE);

			findViewById(R.id.imageview_account_lite).setVisibility(View.GONE);
			findViewById(R.id.textview_account_subtitle).setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {

		// The field is cleared only if the helper reports that it destroyed the ad view.
		if (ApplicationPeriodTrackerLite.isLite() && DFPAdViewHelper.getSharedInstance().performDestroyAdView(adView))
			adView = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		applySkin();

		View ttcView = findViewById(R.id.trying_to_conceive);
		View separatorView = findViewById(R.id.include_separator_ttc);

		// The TTC row and its separator are shown or hidden together on every resume, since the
		// TTC state can change in a sub-screen.
		if (TTCManager.canShowTTC()) {
			ttcView.setVisibility(View.VISIBLE);
			separatorView.setVisibility(View.VISIBLE);
		} else {
			ttcView.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
		}

		// The data share row is offered only when the app language is English.
		if(CommonUtils.isLanguageEnglish()) {
			findViewById(R.id.layout_data_share).setVisibility(View.VISIBLE);
			findViewById(R.id.include_separator_datashare).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.layout_data_share).setVisibility(View.GONE);
			findViewById(R.id.include_separator_datashare).setVisibility(View.GONE);
		}

		if (ApplicationPeriodTrackerLite.isLite()) {

			// In the lite build the social and blog rows follow the same English-only rule as the
			// data share row.
			if (CommonUtils.isLanguageEnglish()) {
				findViewById(R.id.layout_settings_social).setVisibility(View.VISIBLE);
				findViewById(R.id.include_social_line).setVisibility(View.VISIBLE);

				findViewById(R.id.layout_settings_lemonade).setVisibility(View.VISIBLE);
				findViewById(R.id.include_separator_lemonade).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.layout_settings_social).setVisibility(View.GONE);
				findViewById(R.id.include_social_line).setVisibility(View.GONE);

				findViewById(R.id.layout_settings_lemonade).setVisibility(View.GONE);
				findViewById(R.id.include_separator_lemonade).setVisibility(View.GONE);
			}

			// Rows that depend on the patron subscription are recomputed on each resume because a
			// purchase may have finished while the screen was hidden.
			processPatronRowAppearance();

			processAdPersonalizationRowAppearance();
			processAdView();
			processTTCModeView();

			// Resumes an existing ad view after processAdView has either created it or, for
			// subscribers, set it to null.
			DFPAdViewHelper.getSharedInstance().resumeAdView(adView);


			// Registered only when the app mode is not 2; onPause unregisters under the same test,
			// keeping registration and removal paired.
			if (ApplicationPeriodTrackerLite.getAppMode() != 2)
				LocalBroadcastManager.getInstance(this).registerReceiver(patronPurchaseResultReceiver,
						new IntentFilter("PatronPurchaseFinishBroadcast"));

		}

		if (ApplicationPeriodTrackerLite.getAppMode() != 2)
			LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
					new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

		// Runs last so the labels reflect any changes made by the screens just closed.
		updateValues();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (ApplicationPeriodTrackerLite.isLite()) {
			DFPAdViewHelper.getSharedInstance().pauseAdView(adView);

			// Cancels outstanding requests, including a pending photo download, so no response
			// arrives while the screen is hidden.
			WebServiceManager.cancelAllServerRequests(requestsMap);

			if (ApplicationPeriodTrackerLite.getAppMode() != 2)
				LocalBroadcastManager.getInstance(this).unregisterReceiver(patronPurchaseResultReceiver);
		}

		if (ApplicationPeriodTrackerLite.getAppMode() != 2)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case PATRON_PERKS_CODE:

				switch (resultCode) {

					// Only a successful return from the member page refreshes patron info; any
					// other result is ignored.
					case Activity.RESULT_OK :
						UserAccountEngine.updatePatronInfo();
						break;

					default:
						break;
				}
				break;

			case RESTORE_CODE:

				switch (resultCode) {

					// The backup page closes this screen only when it returns 3000 as its result
					// code.
					case RESTORE_CODE:
						finish();
						break;

					default:
						break;
				}
				break;

			// Shared by the data share, TTC, login and new account screens: any result other than
			// RESULT_CANCELED closes settings as well.
			case 10001:
				switch (resultCode) {
					case Activity.RESULT_CANCELED:
						break;

					default:
						finish();
						break;
				}
				break;

			default:
				break;
		}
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
	public void onRestart() {
		super.onRestart();

		// Only the lite build shows the account photo, so only it rechecks which account is signed
		// in after returning from another screen.
		if(ApplicationPeriodTrackerLite.isLite()) {
			processAccountImageAfterRestart();
		}
	}

	public void onClickAccount(View v) {

		UserAccountEngine.User_Status loggedInStatus = UserAccountEngine.getStatus();

		// An empty backup email or a logged-out status leads to sign-up, an inactive account to
		// the waiting page, and any other state to the backup page.
		if (UserAccountEngine.getEmailForBackup().length() == 0 || loggedInStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
			Intent intent = new Intent(this, ActivityGeneralSignup.class);
			startActivity(intent);
		} else if(loggedInStatus == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE){
			Intent intent = new Intent(this, ActivityBackupAccountWait.class);
			startActivity(intent);
		}
		else {
			loadBackupPage();
		}
	}

	public void securityClick(View v) {
		Intent intent = new Intent(this, ActivitySecurity.class);
		startActivity(intent);
	}

	public void onClickGeneral(View v) {
		Intent intent = new Intent(this, ActivityGeneral.class);
		startActivity(intent);
	}

	public void onClickReport(View v) {
		Intent intent = new Intent(this, ActivityReports.class);
		startActivity(intent);
	}

	public void onClickDataShare(View v) {
		Intent intent = new Intent(this, ActivityDataShareSettings.class);
		startActivityForResult(intent, 10001);
	}

	public void onClickPregnancy(View v) {
		Intent intent = new Intent(this, ActivityPregnancyMode.class);
		startActivity(intent);
	}

	public void supportClick(View v) {
		Intent intent = new Intent(this, ActivitySupport.class);
		startActivity(intent);
	}

	public void notificationsClick(View v) {
		Intent intent = new Intent(this, ActivityNotifications.class);
		startActivity(intent);
	}

	public void otherAppsClick(View v) {
		Intent intent = new Intent(this, BlogActivity.class);
		intent.putExtra("blog_url", "http://apps.example/other-apps/");
		startActivity(intent);
	}

	public void onClickTTC(View v) {

		// In the lite build, non-English users without a subscription are sent to the join page;
		// the deluxe build opens TTC settings only for English and otherwise does nothing.
		if (ApplicationPeriodTrackerLite.isLite()) {
			if(PatronSubscriptionEngine.isPatronSubscriber() || CommonUtils.isLanguageEnglish()) {
				Intent intent = new Intent(this, ActivitySettingsTTC.class);
				startActivityForResult(intent, 10001);
			}
			else {
				loadJoinPatronPage();
			}
		}
		else {

			if(CommonUtils.isLanguageEnglish()) {
				Intent intent = new Intent(this, ActivitySettingsTTC.class);
				startActivityForResult(intent, 10001);
			}
		}
	}

	public void homeClick (View v) {
		onBackPressed();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_settings_titlebar);	setBackgroundById(R.id.button_settings_home);
	}

	private void updateValues() {

		// Pregnancy Mode

		TextView pregValue = (TextView) findViewById(R.id.textview_pregnancy_value);
		// Hidden by default; only deluxe mode shows the pregnancy mode value.
		pregValue.setVisibility(View.INVISIBLE);
		if (ApplicationPeriodTrackerLite.isDeluxeMode()) {
			pregValue.setText(getString(PregnancyModeManager.isPregnancyMode() ? R.string.on_text : R.string.off_text));
			pregValue.setVisibility(View.VISIBLE);
		}

		TextView securityValue = (TextView) findViewById(R.id.textview_security_value);
		securityValue.setText(getString(ApplicationPeriodTrackerLite.isPasswordProtected() ? R.string.on_text : R.string.off_text));

		TextView notValue = (TextView) findViewById(R.id.textview_notifications_value);
		// Starts as off and switches to on below when any custom alarm exists or any of the six
		// period, fertility or ovulation alarm slots (0 through 5) holds a non-empty value.
		notValue.setText(getString(R.string.off_text));

		if (NotificationsUtils.getCustomAlarmsFromPreferences() != null && NotificationsUtils.getCustomAlarmsFromPreferences().size() > 0
				|| ApplicationPeriodTrackerLite.getAlarmPeriod(0).length() > 0 || ApplicationPeriodTrackerLite.getAlarmPeriod(1).length() > 0
				|| ApplicationPeriodTrackerLite.getAlarmPeriod(2).length() > 0 || ApplicationPeriodTrackerLite.getAlarmPeriod(3).length() > 0
				|| ApplicationPeriodTrackerLite.getAlarmPeriod(4).length() > 0 || ApplicationPeriodTrackerLite.getAlarmPeriod(5).length() > 0
				|| ApplicationPeriodTrackerLite.getAlarmFertility(0).length() > 0 || ApplicationPeriodTrackerLite.getAlarmFertility(1).length() > 0
				|| ApplicationPeriodTrackerLite.getAlarmFertility(2).length() > 0	|| ApplicationPeriodTrackerLite.getAlarmFertility(3).length() > 0
				|| ApplicationPeriodTrackerLite.getAlarmFertility(4).length() > 0	|| ApplicationPeriodTrackerLite.getAlarmFertility(5).length() > 0
				|| ApplicationPeriodTrackerLite.getAlarmOvulation(0).length() > 0 || ApplicationPeriodTrackerLite.getAlarmOvulation(1).length() > 0
				|| ApplicationPeriodTrackerLite.getAlarmOvulation(2).length() > 0	|| ApplicationPeriodTrackerLite.getAlarmOvulation(3).length() > 0
				|| ApplicationPeriodTrackerLite.getAlarmOvulation(4).length() > 0	|| ApplicationPeriodTrackerLite.getAlarmOvulation(5).length() > 0) {

			notValue.setText(getString(R.string.on_text));
		}

		TextView ttcModeValue = (TextView) findViewById(R.id.textview_ttc_value);
		DisplayLogger.instance().debugLog(true, "ActivitySettings", "updateValues:ttc status->" + TTCManager.isTTCModeEnabled());
		ttcModeValue.setText(getString(TTCManager.isTTCModeEnabled() ? R.string.on_text : R.string.off_text));

		// Refreshed here as well as in the receiver, so the badge is correct even when no
		// broadcast arrived.
		updateAccountBadgeIconVisibility();
	}

	private void loadBackupPage() {
		Intent intent = new Intent(this, ActivityBackup.class);
		startActivityForResult(intent, RESTORE_CODE);
	}

	public void appearanceClick(View v) {
		Intent intent = new Intent(this, ActivitySelectSkin.class);
		startActivity(intent);
	}

	public void onClickPatron(View v) {

		if (PatronSubscriptionEngine.isPatronSubscriber()) {

			Intent intent = new Intent(this, PatronPerksMemberPageActivity.class);
			intent.putExtra("patron_url", PatronSubscriptionEngine.getPatronMemberURL());
			intent.putExtra("from_settings", true);
			startActivityForResult(intent, PATRON_PERKS_CODE);
		}
		else {

			Intent intent = new Intent(this, JoinPatronActivity.class);
			// Non-subscribers open the join page with the "settings" source, without waiting for a
			// result; loadJoinPatronPage uses "ads" instead.
			intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("settings"));
			intent.putExtra("from_settings", true);
			startActivity(intent);
		}
	}

	public void adsPersonalizationClick(View v) {
		showCustomConsentForm();
	}

	public void socialClick(View v) {

		if(PatronSubscriptionEngine.isPatronSubscriber()) {
			// Drops the cached profile photo and the shown-image flag, so the photo is loaded
			// again the next time updateAccountImage runs.
			resetAccountPhotoBitmapValues();
			Intent intent = new Intent(this, TurboLinksSocialActivity.class);
			intent.putExtra("from_notification", false);
			startActivity(intent);
		}
		else {
			loadSocialStats();
		}
	}

	public void lemonadeBlogClick(View v) {
		Intent intent = new Intent(this, BlogActivity.class);
		intent.putExtra("blog_url", CommonUtils.getFirebaseRemoteStringValue("bt_default_link"));
		startActivity(intent);
	}

	private void processAccountImageAfterRestart() {

		// Skipped entirely while connecting; the next user state broadcast will handle the account
		// once the login finishes.
		if (UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {

			String currentUserEmail;

			if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
				currentUserEmail = UserAccountEngine.getEmailForBackup();
			else
				currentUserEmail = "";

			displayLogs("onRestart current->" + currentUserEmail);
			displayLogs("onRestart saved->" + savedUserEmail);

			// The match ignores case. For example, a saved email that is empty with a now active
			// account that has a backup email counts as a change, so the image is reloaded for
			// that account.
			if (!currentUserEmail.equalsIgnoreCase(savedUserEmail)) {
				savedUserEmail = currentUserEmail;
				hasAccountImage = false;
			}

			// When the email is unchanged and an image is already shown, this call returns without
			// doing anything.
			updateAccountImage();
		}
	}

	private void loadSocialStats() {
		Intent intent = new Intent(this, SocialStatsActivity.class);
		intent.putExtra("request_url", CommonUtils.getWebSocialUrlHost() + "/ptsocial_stats.php");
		startActivity(intent);
	}

	private void showShouldSignIn() {

		displayLogs("showShouldSignIn");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String text = getString(R.string.login_to_proceed);
		builder.setMessage(text);

		builder.setNeutralButton(getString(R.string.button_cancel), null);

		String logIntoExistingAccount = getString(R.string.login_to_existing);
		builder.setNegativeButton(logIntoExistingAccount, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(ActivitySettings.this, ActivityLogIn.class);
				intent.putExtra("loaded_from_settings", false);
				startActivityForResult(intent, 10001);
			}
		});

		String createNewAccount = getString(R.string.create_new_account);
		builder.setPositiveButton(createNewAccount, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(ActivitySettings.this, ActivityNewAccount.class);
				intent.putExtra("loaded_from_settings", true);
				startActivityForResult(intent, 10001);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void processAdPersonalizationRowAppearance() {

		boolean shouldShow = false;

		// Subscribers never see the consent row, nor does a user who still needs to give consent;
		// otherwise the row is shown only when the consent library reports the user as in the EEA
		// or at an unknown location.
		if(!PatronSubscriptionEngine.isPatronSubscriber() && !ApplicationPeriodTrackerLite.getAdsNeedsToGetConsent())  {
			ConsentInformation consentInformation = ConsentInformation.getInstance(this);
			if(consentInformation.isRequestLocationInEeaOrUnknown()) {
				shouldShow = true;
			}
		}

		shouldShowPersonalizationRow(shouldShow);
	}

	private void shouldShowPersonalizationRow(boolean shouldShow) {
		if(shouldShow) {
			findViewById(R.id.include_separator_ads_gdpr).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_ads_gdpr).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.include_separator_ads_gdpr).setVisibility(View.GONE);
			findViewById(R.id.layout_ads_gdpr).setVisibility(View.GONE);
		}
	}

	private void loadJoinPatronPage() {
		Intent intent = new Intent(this, JoinPatronActivity.class);
		intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));
		startActivity(intent);
	}

	private void processPatronRowAppearance() {

		TextView patronTextView = ((TextView)findViewById(R.id.textview_patron));
		TextView patronDescriptionTextView = ((TextView)findViewById(R.id.textview_patron_description));

		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			patronTextView.setText(R.string.your_patron_perks);
			patronDescriptionTextView.setText(R.string.settings_patron_description);
		}
		else {
			patronTextView.setText(R.string.period_tracker_premium);
			patronDescriptionTextView.setText(R.string.settings_join_patron_description);
		}
	}

	private void updateUIForPatronSubscription() {

		processAdView();
		processPatronRowAppearance();
		processAdPersonalizationRowAppearance();
	}

	private void processTTCModeView() {

		// The lock icon matches onClickTTC: it is hidden whenever the TTC screen would open
		// directly.
		if(PatronSubscriptionEngine.isPatronSubscriber() || CommonUtils.isLanguageEnglish())
			findViewById(R.id.imageView_lock_ttc).setVisibility(View.GONE);
		else
			findViewById(R.id.imageView_lock_ttc).setVisibility(View.VISIBLE);
	}

	private void processAdView() {

		LinearLayout adsLayout = (LinearLayout)findViewById(R.id.advertisement_layout);

		// For subscribers the ad container is hidden and emptied, and any existing ad view is
		// destroyed so a later non-subscriber pass builds a new one.
		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			adsLayout.setVisibility(View.GONE);

			if (adView != null) {
				adsLayout.removeAllViews();

				adView.destroy();
				adView = null;
			}
		}
		else {

			// The ad view is built only once per instance, so repeated resumes do not add a second
			// ad or load another request.
			if (adView == null) {
				adView = DFPAdViewHelper.getSharedInstance().generateAdView(this, DFPAdViewHelper.getSharedInstance().getAdID(true));
				adView.setLayoutParams(adsLayout.getLayoutParams());
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// The container stays at its prior visibility until an ad loads, and is
						// hidden again if loading fails.
						adsLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						adsLayout.setVisibility(View.GONE);
					}
				});

				adsLayout.addView(adView);
				// Adds the remove-ads view after the ad; ClickHandler is passed along, and a
				// message delivered to it opens the join page.
				adsLayout.addView(PatronSubscriptionEngine.getRemoveAdsView(this, clickHandler));

				PublisherAdRequest request = ApplicationPeriodTrackerLite.getAdRequest();
				// Without an ad request from the application, the ad view stays empty and the
				// container is not shown by the listener.
				if (request != null)
					adView.loadAd(request);
			}
		}
	}

	private void updateAccountBadgeIconVisibility() {
		// The badge is hidden only for an active account; every other status shows it.
		if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			activateAccountBadgeView.setVisibility(View.GONE);
		}
		else {
			activateAccountBadgeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateAccountImage() {
		if (!hasAccountImage) {

			// A cached bitmap is shown at once; a profile without one starts a download of its
			// photo URL; with no profile the built-in account image is shown.
			UserProfile userInfo = UserAccountEngine.userInfo;
			if (userInfo != null) {
				if (userInfo.getPhotoBitmap() != null)
					setAccountImageBitmap(userInfo.getPhotoBitmap());
				else
					getAccountImage(userInfo.getPhotoURLString());
			}
			else {

				Bitmap photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.settings_account);
				setAccountImageBitmap(photoBitmap);
			}
		}
	}

	private void getAccountImage(String urlString) {
		// The request is named "downloadBitmap", which lets RequestHandler recognise the response
		// and remove the same entry from requestsMap.
		NetworkRequest request = WebServiceManager.getBackup(urlString, requestHandler, "downloadBitmap");
		WebServiceManager.addServerRequest(requestsMap, "downloadBitmap", request);
	}

	private void setAccountImageBitmap(Bitmap bitmap) {

		// A null bitmap leaves the current image and the flag unchanged, so a later call will try
		// again.
		if (bitmap != null) {

			RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
			// The corner radius is 5 converted to pixels for the screen density.
			roundedBitmapDrawable.setCornerRadius(CommonUtils.convertToPixels(5));
			roundedBitmapDrawable.setAntiAlias(true);

			ImageView imageView = (ImageView)findViewById(R.id.imageview_account_lite);
			if(imageView != null) {
				imageView.setImageDrawable(roundedBitmapDrawable);
			}

			// The flag is set even when the image view is absent, which stops further loads.
			hasAccountImage = true;
		}
	}

	private void resetAccountPhotoBitmapValues() {
		UserProfile userInfo = UserAccountEngine.userInfo;
		if (userInfo != null)
			userInfo.setPhotoBitmap(null);

		hasAccountImage = false;
	}

	// Handlers

	private static class ClickHandler extends Handler {
		/**
		 * Held weakly; a message that arrives after the activity is collected is dropped.
		 */
		WeakReference<ActivitySettings> parentReference;

		public ClickHandler(ActivitySettings parent) {
			parentReference = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message msg) {

			ActivitySettings parent = parentReference.get();

			if (parent != null) {
				parent.loadJoinPatronPage();
			}
		}
	}


	/**
	 * Handles responses to this screen's network requests on the thread of this handler and
	 * applies a downloaded photo.
	 */
	private static class RequestHandler extends Handler {
		WeakReference<ActivitySettings> parentReference;

		public RequestHandler(ActivitySettings parent) {
			parentReference = new WeakReference<>(parent);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {

			// Cancelled requests are ignored, and so are responses that arrive after the activity
			// is gone.
			if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {

				ActivitySettings parentActivity = parentReference.get();
				if (parentActivity != null) {
					Map<String, Object> resp = (Map<String, Object>) msg.obj;
					// Both keys are read from every response; the status is parsed from its string
					// form, so it must be a valid integer.
					int status = Integer.valueOf(resp.get("http_status").toString());
					String requestType = String.valueOf(resp.get("request_name"));

					if(status == 200) {

						if (requestType.equalsIgnoreCase("downloadBitmap")) {
							Bitmap bitmap = (Bitmap)resp.get("bitmap_downloaded");
							if(bitmap != null) {
								UserProfile userInfo = UserAccountEngine.userInfo;
								// Caches the download in the profile only when no photo is there
								// yet, so an existing cached photo is never overwritten.
								if(userInfo != null && userInfo.getPhotoBitmap() == null)
									userInfo.setPhotoBitmap(bitmap);
								parentActivity.setAccountImageBitmap(bitmap);
							}
						}
					}
					// Removes the request entry whatever the HTTP status, so a failed download
					// does not remain listed as pending.
					WebServiceManager.removeServerRequest(parentActivity.requestsMap, requestType, false);
				}
			}
		}
	}
}
