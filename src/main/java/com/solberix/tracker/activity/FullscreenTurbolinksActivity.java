/*
 * Shows a web page full screen inside a Turbolinks session and routes the links that page
 * proposes. onCreate configures the default session's WebView and visits either the intent URL or
 * the social host. The configuration covers file access, mixed content, the hardware layer and a
 * user-agent suffix carrying the app version. visitCompleted keeps savedLocation and the title bar
 * in step with the WebView. Social-host links either open a TurboLinksActivity for result or
 * replace the current page; join-patron links go to JoinPatronActivity, and anything else opens
 * CommonWebViewActivity. The child's result sets reloadContents, which onRestart reads to choose
 * between a fresh visit and a cached-snapshot restore.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.social.activity.TurboLinksActivity;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

/**
 * Acts as its own TurbolinksAdapter, so every session callback below lands on this instance;
 * because the session is obtained through getDefault, each entry point re-binds activity, adapter
 * and view before visiting.
 */
public class FullscreenTurbolinksActivity extends SuperActivity implements TurbolinksAdapter {

	private String TAG = "**** FullscreenTLActivity";
	private TextView titleTextView;
	private TurbolinksView turbolinksView;
	/**
	 * URL revisited on restart: taken from the intent in onCreate, overwritten by replace actions
	 * and by the WebView's URL after every completed visit, and cleared on back press.
	 */
	private String savedLocation;
	/**
	 * One-shot flag set from the TurboLinksActivity result and consumed by onRestart, which resets
	 * it before reloading.
	 */
	private boolean reloadContents = false;
	/**
	 * Extra key used both to read the start URL here and to pass the target URL to
	 * TurboLinksActivity.
	 */
	private static final String INTENT_URL = "intentUrl";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_turbo_links);

		showLogs = true;
		displayLogs("onCreate-->");
		titleTextView = (TextView) this.findViewById(R.id.textview_tl_title);
		turbolinksView = (TurbolinksView) this.findViewById(R.id.turbolinks_view);
		this.findViewById(R.id.button_tl_cancel).setVisibility(View.GONE);
		this.findViewById(R.id.button_tl_x).setVisibility(View.VISIBLE);

		// Settings are applied to the default session's WebView rather than to a view from this
		// layout, and nothing is configured if the session has none yet.
		final WebView tlWebView = TurbolinksSession.getDefault(this).getWebView();
		if(tlWebView != null) {
			tlWebView.getSettings().setAllowFileAccess(true);
			// API 21 and up get mixed-content compatibility plus a hardware layer, API 19–20 only
			// the hardware layer, and older versions keep their defaults.
			if (Build.VERSION.SDK_INT >= 21) {
				tlWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				tlWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
			} else if(Build.VERSION.SDK_INT >= 19) {
				tlWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
			}

			String userAgentInfo = tlWebView.getSettings().getUserAgentString();
			// Fallback used when the package lookup throws, so the user agent always ends with
			// some version.
			String appVersion = "3.1.3"; // default
			try {
				PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
				appVersion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Appends an app token to the stock agent; with the fallback version, an agent ending
			// in "Mobile Safari/537.36" becomes "... Mobile Safari/537.36
			// AndroidPeriodTrackerApp/3.1.3".
			userAgentInfo = userAgentInfo + " AndroidPeriodTrackerApp/" + appVersion;
			tlWebView.getSettings().setUserAgentString(userAgentInfo);
		}

		showLogs = true;
		// Without an intentUrl extra, the page opened is the social host's root.
		savedLocation = getIntent().getStringExtra(INTENT_URL) != null ?
				getIntent().getStringExtra(INTENT_URL)
				: CommonUtils.getWebSocialUrlHost();

		TurbolinksSession.getDefault(this)
				.activity(this)
				.adapter(this)
				.view(turbolinksView)
				.visit(savedLocation);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.applySkin();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart runs before onStart records this activity again, so the stored value still
		// names the last social activity started; the session is re-bound only when another one
		// took it over.
		Activity activity = ApplicationPeriodTrackerLite.getTopMostSocialActivity();
		if(activity != FullscreenTurbolinksActivity.this) {
			if(reloadContents) {
				reloadContents = false;
				TurbolinksSession.getDefault(this)
						.activity(this)
						.adapter(this)
						.view(turbolinksView)
						.visit(savedLocation);
			} else {
				// Restores from the cached snapshot and avoids a full reload when no child asked
				// for one.
				this.restartView();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Recorded on every start, so onRestart can tell whether another social activity has been
		// started since.
		ApplicationPeriodTrackerLite.setTopMostSocialActivity(FullscreenTurbolinksActivity.this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * By this method set background on the main background.
	 */
	@Override
	protected void applySkin() {
		this.skinName = ApplicationPeriodTrackerLite.getSkin();
		this.setBackgroundById(R.id.layout_tl_titlebar);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TurboLinksActivity.TL_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK && data.getExtras() != null) {
				// A case-insensitive "reload" sets the flag, and any other value or a missing one
				// clears it; non-OK results leave the flag as it was.
				String nextAction = data.getExtras().getString("next_action");
				if (nextAction != null && nextAction.equalsIgnoreCase("reload")) {
					reloadContents = true;
				} else {
					reloadContents = false;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Cleared before leaving so a stale location is not revisited.
		savedLocation = null;
		super.onBackPressed();
	}

	/**
	 * Takes a View, as a layout click handler does, and behaves exactly like the back key.
	 */
	public void homeClick(View view) {
		this.onBackPressed();
	}

	/**
	 * Both adapter error callbacks end here, and every code goes on to showErrorMessage.
	 */
	private void handleError(final int code) {
		if(code == 401) {
			showErrorMessage(code);
		} else {
			showErrorMessage(code);
		}
	}

	/**
	 * Same binding as onCreate, but restoreWithCachedSnapshot lets the session show its cached
	 * page instead of fetching again.
	 */
	private void restartView() {
		TurbolinksSession.getDefault(FullscreenTurbolinksActivity.this)
				.activity(FullscreenTurbolinksActivity.this)
				.adapter(FullscreenTurbolinksActivity.this)
				.restoreWithCachedSnapshot(true)
				.view(turbolinksView)
				.visit(savedLocation);
	}

	/**
	 * Connectivity is checked first, so when offline the no-internet text wins over any code;
	 * online, a 500 gives the error string followed by " 500".
	 */
	private void showErrorMessage(int code) {
		if(!ApplicationPeriodTrackerLite.hasInternetConnection()) {
			showAlertDialogWithOKButton(this.getString(R.string.no_internet_text));
		} else if(code == 404) {
			showAlertDialogWithOKButton(this.getString(R.string.social_404_error));
		} else if(code == 401) {
			showAlertDialogWithOKButton(this.getString(R.string.social_401_error));
		} else {
			String errorMessage = this.getString(R.string.error) + " " + code;
			showAlertDialogWithOKButton(errorMessage);
		}
	}

	private void showAlertDialogWithOKButton(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Dialog title
		builder.setTitle(this.getString(R.string.error));

		// Dialog message
		builder.setMessage(message);

		// A null listener means the button only dismisses the dialog.
		builder.setNeutralButton(this.getString(R.string.button_ok),null);

		AlertDialog dialog = builder.create();
		// Any exception from show is swallowed, so an error callback cannot crash the screen
		// through its dialog.
		try {
            dialog.show();
        }
        catch (Exception e) {
        }
	}

	@Override
	public void onPageFinished() {
		DisplayLogger.instance().debugLog(true, TAG, "onPageFinished-->");
	}

	@Override
	public void onReceivedError(int errorCode) {
		handleError(errorCode);
	}

	@Override
	public void pageInvalidated() {
		DisplayLogger.instance().debugLog(true, TAG, "pageInvalidated-->");
	}

	@Override
	public void requestFailedWithStatusCode(int statusCode) {
		handleError(statusCode);
	}

	@Override
	public void visitCompleted() {
		DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->" + savedLocation);
		final WebView tlWebView =  TurbolinksSession.getDefault(this).getWebView();

		if(tlWebView != null) {
			String urlTitle = tlWebView.getTitle();
			if (titleTextView != null) {
				titleTextView.setText(urlTitle);
			}

			// Stores the URL the WebView actually ended on, so a later restart revisits the final
			// page rather than the requested one.
			savedLocation = tlWebView.getUrl();
			DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->" + savedLocation);
		}
	}

	@Override
	public void visitProposedToLocationWithAction(String location, String action) {
		DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + location);
		DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + action);
		// Matched by string prefix against the social host, so every path under that host stays
		// inside Turbolinks.
		if(location.startsWith(CommonUtils.getWebSocialUrlHost())) {
			// advance opens a new stacked screen whose result can trigger a reload; replace
			// re-visits in place; any other action on the social host is ignored.
			if (action.equalsIgnoreCase("advance")) {
				Intent intent = new Intent(this, TurboLinksActivity.class);
				intent.putExtra(INTENT_URL, location);
				intent.putExtra("from_fullscreen_page", true);
				this.startActivityForResult(intent, TurboLinksActivity.TL_ACTIVITY_REQUEST_CODE);
			} else if (action.equalsIgnoreCase("replace")) {
				savedLocation = location;
				TurbolinksSession.getDefault(this)
						.activity(this)
						.adapter(this)
						.view(turbolinksView)
						.visit(savedLocation);
			}
		} else if(location.contains("ptracker://join_patron")) {
			DisplayLogger.instance().debugLog(true, "**** FullscreenTLA", "join_patron->" + location);
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(location);
			// Yields null when the parameter is absent, which loadJoinPatronPage turns into the
			// default page.
			String queryURL = sanitizer.getValue("url");
			loadJoinPatronPage(queryURL);
		} else {
			// Links to any other host leave Turbolinks for the generic web view screen.
			Intent i = new Intent(this, CommonWebViewActivity.class);
			i.putExtra("external_url", location);
			this.startActivity(i);
		}
	}

	/**
	 * Opens the membership page, using the supplied URL only if its origin matches the social host
	 * or the default join page; otherwise the "home_page" join URL is used.
	 */
	private void loadJoinPatronPage(String adURL) {
		Intent intent = new Intent(this, JoinPatronActivity.class);
		if(adURL != null && isJoinPatronLocation(adURL)) {
			DisplayLogger.instance().debugLog(true, "**** FullscreenTLA", "loadJoinPatronPage->" + adURL);
			intent.putExtra("join_patron_url", adURL);
		} else {
			DisplayLogger.instance().debugLog(true, "**** FullscreenTLA", "loadJoinPatronPage-> default");
			intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("home_page"));
		}

		this.startActivity(intent);
	}

	private boolean isJoinPatronLocation(String adURL) {
		Uri given = Uri.parse(adURL);
		return hasSameOrigin(given, CommonUtils.getWebSocialUrlHost())
				|| hasSameOrigin(given, PatronSubscriptionEngine.getJoinPatronURL("home_page"));
	}

	private boolean hasSameOrigin(Uri given, String reference) {
		if (reference == null || given.getHost() == null || given.getScheme() == null) {
			return false;
		}
		Uri base = Uri.parse(reference);
		return given.getScheme().equalsIgnoreCase(base.getScheme())
				&& given.getHost().equalsIgnoreCase(base.getHost())
				&& given.getPort() == base.getPort();
	}
}
