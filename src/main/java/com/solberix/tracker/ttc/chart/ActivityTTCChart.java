/*
 * Shows a chart screen that loads an HTML chart page into a TTCWebView and feeds it notes for one
 * selected period start, or two in compare mode, held as yyyymmdd integers in selectedPeriods. The
 * shouldRefresh flag decides whether onResume reloads the page, and onPageFinished then calls the
 * page's load_chart function with the dates, the formatted notes and options. Sharing is a chain:
 * the page is asked for an image count, then for each image; the answers arrive as local
 * broadcasts, are collected in order, stitched side by side into one bitmap and sent by email
 * chooser or as a social post. In lite mode the screen also manages a banner ad and lock icons,
 * which are refreshed when patron state broadcasts arrive between onResume and onPause.
 */
package com.solberix.tracker.ttc.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.ttc.other.TTCWebView;
import com.solberix.tracker.utils.AddNewPostManager;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.CustomNumberPickerFragment;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.SocialUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityTTCChart extends SuperActivity {
	/**
	 * Passed to every debugLog call in this class; the constructor sets it to true.
	 */
	private final boolean enableLogger;
	/**
	 * Gate for refreshChart: set true when the charted dates change so the next onResume or
	 * explicit refresh reloads the page, and set false when opening the key or share sheet so
	 * returning does not reload.
	 */
	private boolean shouldRefresh;
	private String ttcPostMessage;
	/**
	 * Start dates as yyyymmdd integers; one entry for the normal chart and two for compare mode,
	 * which also hides the arrows, locks the date label and disables the coverline row.
	 */
	private ArrayList<Integer> selectedPeriods;
	/**
	 * True while a social post is in progress; each onResume then calls attemptToPostToSocial
	 * until the post manager reports an ending result or the post is cancelled.
	 */
	private boolean sharingToSocial;
	private boolean isShareViewShown;
	private View loadingView;
	private TTCWebView ttcWebView;
	/**
	 * Share target chosen on the share sheet: 0 for email, 1 for social, which also makes
	 * stitchImage square the image.
	 */
	private int selectedIndex;
	private AddNewPostManager newPostManager;
	private TextView selectedPeriodTextView;
	private TextView prevPeriodTextView;
	private TextView nextPeriodTextView;
	/**
	 * Index into list for single-period navigation; the previous arrow increments it and the next
	 * arrow decrements it.
	 */
	private int selectedPeriodIndex;
	private ArrayList<Periods> list;
	private CustomNumberPickerFragment pickerFragment;
	private View shareView;
	private PublisherAdView adView;
	/**
	 * Image strings from the page, stored in arrival order; sized to imageCount on first use and
	 * cleared by refreshChartVariables before each share.
	 */
	private String[] imageDataContainer;
	private int imageCount;
	/**
	 * Number of images received so far for the current share; stitching starts when it equals
	 * imageCount.
	 */
	private int pageNumber;
	/**
	 * Request code handed to the permission helpers and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_EXTERNAL = 10;

	public ActivityTTCChart() {
		super();
		this.enableLogger = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_chart);

		// Non-deluxe builds show the compare row and hide social sharing; deluxe builds show
		// social sharing and leave the compare row as the layout declares it.
		if (!ApplicationPeriodTrackerLite.isDeluxeMode()) {
			findViewById(R.id.include_compare_separator).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_compare)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_share_social_container).setVisibility(View.GONE);
			findViewById(R.id.include_share_social_separator).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_share_social_container).setVisibility(View.VISIBLE);
			findViewById(R.id.include_share_social_separator).setVisibility(View.VISIBLE);
		}

		selectedPeriodIndex = 0;
		// Starts true so the first onResume loads the chart.
		shouldRefresh = true;
		selectedPeriods = new ArrayList<Integer>();
		sharingToSocial = false;
		isShareViewShown = false;
		list = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();

		selectedPeriodTextView = (TextView) findViewById(R.id.textview_ttc_chart_periods_charted);
		prevPeriodTextView = (TextView) findViewById(R.id.textview_prev_period);
		nextPeriodTextView = (TextView) findViewById(R.id.textview_next_period);

		int themeColor = SkinHelper.getSelectedThemeSkinColor();
		this.selectedPeriodTextView.setTextColor(themeColor);
		this.prevPeriodTextView.setTextColor(themeColor);
		this.nextPeriodTextView.setTextColor(themeColor);

		// Seeds the chart with the last start period; when there is none, selectedPeriods stays
		// empty.
		Periods currentPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();
		if (currentPeriod != null) {
			selectedPeriods.add(currentPeriod.getYyyymmdd());
		}

		ttcWebView = (TTCWebView) findViewById(R.id.webview_ttc);
		// Returning false leaves every touch to the web view's own handling.
		ttcWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		ttcWebView.setWebViewClient(new WebViewClient() {
			// Runs for every finished page, but only the chart URL triggers loading; the call
			// passes three arguments in this order: the date list, the notes string from
			// getTTCParams, and the options object.
			@Override
			public void onPageFinished(WebView view, String url) {
				DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "url->" + url);
				DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "TTCManager.TTC_CHART_HTML_URL->" + TTCManager.TTC_CHART_HTML_URL);
				if (url.equalsIgnoreCase(TTCManager.TTC_CHART_HTML_URL)) {
					String dataParams = getTTCParams();
					String platform = "android";
					String kind = "ttc";
					String mode = "continuous";
					int startChartOn = 0;
					boolean fixedHeight = false;
					JSONObject options = new JSONObject();
					try {
						options.put("platform", platform);
						options.put("kind", kind);
						// With two dates the options become compare mode, with one the mode stays
						// continuous.
						if (selectedPeriods.size() >= 2) {
							mode = "compare";
						}
						options.put("mode", mode);
						options.put("start_chart_on", startChartOn);
						options.put("fixed_height", fixedHeight);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Object params[] = new Object[3];
					params[0] = selectedPeriods;
					params[1] = dataParams;
					params[2] = options;
					ttcWebView.runJavascriptFunction("TTCModule.load_chart", params);
				}
			}
		});

		loadingView = findViewById(R.id.include_loading_ttc_chart);
		// The loading overlay is black at alpha 200 of 255, and its listener returns true so taps
		// never reach the controls beneath while a share image is being built.
		loadingView.setBackgroundColor(Color.argb(200, 0, 0, 0));
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		shareView = findViewById(R.id.layout_chart_share_options);
		// Both receivers carry answers from the page's JavaScript and stay registered for the
		// activity's whole life, until onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(didChartImageLoadedReceiver,
				new IntentFilter("TTCChartImageLoaded"));
		LocalBroadcastManager.getInstance(this).registerReceiver(imageCountReceiver,
				new IntentFilter("TTCChartImageCount"));
	}

	/**
	 * Re-syncs every control with selectedPeriods each time the screen returns, because other
	 * screens and pickers may have changed the dates or the patron state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		this.updateNextPrevArrows();

		TextView bubbleMsg = (TextView) findViewById(R.id.textview_ttc_chart_bubble_msg);
		if (TTCManager.shouldDisplayHomepageTips()) {
			bubbleMsg.setText(TTCManager.getBubbleText());
			bubbleMsg.setVisibility(View.VISIBLE);
		} else {
			bubbleMsg.setVisibility(View.GONE);
		}

		View moveContainer = findViewById(R.id.layout_ttc_chart_move_container);
		TextView moveTextView = (TextView) findViewById(R.id.textview_ttc_chart_move);
		// Moving the coverline is allowed only with exactly one charted period, so the row is made
		// clickable and black, or unclickable and light gray.
		if (isCoverlineEnabled()) {
			moveContainer.setClickable(true);

			moveTextView.setTextColor(Color.BLACK);
		} else {
			moveContainer.setClickable(false);

			moveTextView.setTextColor(Color.LTGRAY);
		}

		moveContainer.invalidate();
		moveTextView.invalidate();

		updateInternetConnectionStatus();
		updateDateForCharting();
		setSelectedPeriodTextViewClickStatus();

		// Reloads only when shouldRefresh was set, for example after the compare screen returned
		// new dates.
		refreshChart();

		// A social post started in shareChart is continued here after each screen the post manager
		// opened returns.
		if (sharingToSocial) {
			attemptToPostToSocial();
		}

		updateRowsWithLock();

		if (ApplicationPeriodTrackerLite.isLite()) {
			processAdView();
			DFPAdViewHelper.getSharedInstance()
					.resumeAdView(adView);

			// Registration happens only for lite builds outside app mode 2; onPause checks the
			// same two conditions, so every register has a matching unregister.
			if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
				LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
						new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

				LocalBroadcastManager.getInstance(this).registerReceiver(patronPurchaseResultReceiver,
						new IntentFilter("PatronPurchaseFinishBroadcast"));
			}
		}
	}

	@Override
	public void onPause() {
		DFPAdViewHelper.getSharedInstance()
				.pauseAdView(adView);

		// Same condition as the registration in onResume, so receivers are only unregistered when
		// they were registered.
		if (ApplicationPeriodTrackerLite.getAppMode() != 2 && ApplicationPeriodTrackerLite.isLite()) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(patronPurchaseResultReceiver);
		}
		super.onPause();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_ttc_chart_titlebar);
		setBackgroundById(R.id.button_ttc_chart_back);
	}

	/**
	 * Handles the compare screen's new dates, the social group picked for a post, and a cancelled
	 * share.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1001 with result 1002 is the compare screen's answer; its list replaces
		// selectedPeriods, and shouldRefresh makes the following onResume reload the chart.
		if (requestCode == 1001 && resultCode == 1002) {
			shouldRefresh = true;
			selectedPeriods = data.getExtras()
					.getIntegerArrayList("selected_period_charted");
			sortDates();
		} else if (resultCode == 2000 && requestCode == 6000) {
			SocialGroup selectedGroupForShare = (SocialGroup) data.getExtras()
					.get("selected_social_group");
			newPostManager.setGroupParam(selectedGroupForShare);
		} else if (resultCode == 10000) {
			DisplayLogger.instance().debugLog(this.enableLogger, "ActivityTTCChart", "cancel sharing");
			sharingToSocial = false;
			SocialUtility.croppedBitmap = null;
			newPostManager.resetParams();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (newPostManager != null) {
			newPostManager.resetParams();
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(didChartImageLoadedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(imageCountReceiver);
		// The field is cleared only when the helper reports that it destroyed the ad view.
		if (DFPAdViewHelper.getSharedInstance()
				.performDestroyAdView(adView)) {
			adView = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the share sheet if it is open, and only leaves the screen when it is
		// not.
		if (isShareViewShown) {
			hideShareView();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSION_EXTERNAL:
				// Only the first grant result is checked; on success the share sheet opens,
				// completing the tap that needed the permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					attemptToShareChart();
				}
				break;
		}
	}

	public void homeClick(View v) {
		// Deletes the previous shared screenshot before leaving the screen.
		cleanupScreenshot();
		onBackPressed();
	}

	public void onClickMoveCoverline(View v) {
		if (this.isCoverlineEnabled()) {
			Intent i = new Intent(this, ActivityTTCChartSettingsMoveCoverline.class);
			// Safe to read index 0 here because isCoverlineEnabled requires exactly one date;
			// shouldRefresh makes the chart reload when this screen returns.
			i.putExtra("selected_period", selectedPeriods.get(0));
			startActivity(i);
			shouldRefresh = true;
		}
	}

	public void onClickCompare(View v) {
		// Patrons open the compare screen for result 1001; others are sent to the join page with
		// the ttc_chart source.
		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			Intent i = new Intent(this, ActivityTTCChartSettingsCompare.class);
			i.putExtra("selected_period_charted", selectedPeriods);
			startActivityForResult(i, 1001);
		} else {
			Intent i = new Intent(this, JoinPatronActivity.class);
			i.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ttc_chart"));
			startActivity(i);
		}
	}

	public void onClickShare(View v) {
		if (ApplicationPeriodTrackerLite.isLite() && !PatronSubscriptionEngine.isPatronSubscriber()) {
			this.loadJoinPatronPage();
		} else {
			// The sheet opens at once only when both permissions are already granted; otherwise it
			// can open later from onRequestPermissionsResult under the same request code.
			if (CommonUtils.isWriteExternalPermissionGranted(ActivityTTCChart.this, PERMISSION_EXTERNAL) && CommonUtils.isReadExternalPermissionGranted(ActivityTTCChart.this, PERMISSION_EXTERNAL)) {
				this.attemptToShareChart();
			}
		}
	}

	public void onClickKey(View v) {
		Intent i = new Intent(this, ActivityTTCChartSettingsKey.class);
		startActivity(i);
		// The key screen changes nothing on the chart, so returning from it does not reload the
		// page.
		shouldRefresh = false;
	}

	public void onClickShareEmail(View v) {
		hideShareView();
		// Selecting email sets the share target, covers the screen with the loading overlay and
		// starts the image request chain; shareChart hides the overlay again.
		selectedIndex = 0;
		loadingView.setVisibility(View.VISIBLE);
		getChartImageCount();
	}

	public void onClickShareSocial(View v) {
		hideShareView();
		selectedIndex = 1;
		loadingView.setVisibility(View.VISIBLE);
		getChartImageCount();
	}

	public void onClickShareCancel(View v) {
		hideShareView();
	}

	/**
	 * Moves one entry up in list, replaces the selection with that single period and reloads;
	 * updateNextPrevArrows hides this arrow at the last index, so the index stays inside list.
	 */
	public void onClickPreviousPeriod(View v) {
		selectedPeriodIndex++;
		this.updatePeriodCharted();
		this.updateNextPrevArrows();

		shouldRefresh = true;
		refreshChart();
	}

	public void onClickPeriod(View v) {
		this.showDatePicker();
	}

	/**
	 * Moves one entry down in list; the next arrow is hidden at index 0, so the index does not go
	 * negative.
	 */
	public void onClickNextPeriod(View v) {
		selectedPeriodIndex--;
		this.updatePeriodCharted();
		this.updateNextPrevArrows();

		shouldRefresh = true;
		refreshChart();
	}

	private void updateNextPrevArrows() {
		// The arrows are hidden when there is at most one period or when two periods are being
		// compared.
		if (list.size() <= 1 || selectedPeriods.size() == 2) {
			prevPeriodTextView.setVisibility(View.INVISIBLE);
			nextPeriodTextView.setVisibility(View.INVISIBLE);
		} else {
			// For a list of three, index 0 shows only the previous arrow, index 2 only the next
			// arrow, and index 1 both.
			if (selectedPeriodIndex == 0) {
				prevPeriodTextView.setVisibility(View.VISIBLE);
				nextPeriodTextView.setVisibility(View.INVISIBLE);
			} else if (selectedPeriodIndex == (list.size() - 1)) {
				nextPeriodTextView.setVisibility(View.VISIBLE);
				prevPeriodTextView.setVisibility(View.INVISIBLE);
			} else {
				prevPeriodTextView.setVisibility(View.VISIBLE);
				nextPeriodTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setSelectedPeriodTextViewClickStatus() {
		// In compare mode tapping the date label, which opens the single-period picker, is
		// disabled.
		if (selectedPeriods.size() == 2) {
			this.selectedPeriodTextView.setClickable(false);
		} else {
			this.selectedPeriodTextView.setClickable(true);
		}
	}

	/**
	 * Each broadcast brings one image string; it is stored at the next free slot, so slots follow
	 * arrival order rather than the index requested.
	 */
	private BroadcastReceiver didChartImageLoadedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String imageData = intent.getExtras()
						.getString("response_data");
				if (imageData != null) {
					DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "pageNumber->" + pageNumber);

					saveImageData(imageData);
				}
			}
		}
	};

	private BroadcastReceiver imageCountReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// A missing or unparsable count stays zero, and zero means no image requests are
				// sent.
				int imageCount = 0;
				try {
					imageCount = Integer.valueOf(intent.getExtras()
							.getString("response_data")).intValue();
				} catch (NumberFormatException e) {
					// keep zero so that no images are requested
				}
				DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "imageCount->" + imageCount);

				if (imageCount > 0) {
					getChartImages(imageCount);
				}
			}
		}
	};

	/**
	 * Asks the page for the number of share images; the answer comes back through the
	 * TTCChartImageCount broadcast handled by imageCountReceiver.
	 */
	private void getChartImageCount() {
		String platform = "android";
		JSONObject options = new JSONObject();
		try {
			options.put("platform", platform);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Object params[] = new Object[1];
		params[0] = options;
		ttcWebView.runJavascriptFunction("TTCModule.get_chart_images_count", params);
	}

	/**
	 * Clears the buffer and counter before requesting, so images from an earlier share are never
	 * mixed in, then requests pages 0 to count minus one.
	 */
	private void getChartImages(int imageCountParam) {
		imageCount = imageCountParam;
		refreshChartVariables();

		String platform = "android";
		JSONObject options = new JSONObject();
		try {
			options.put("platform", platform);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for(int i = 0; i < imageCount; i++) {			
			Object params[] = new Object[2];
			params[0] = i;
			params[1] = options;
			ttcWebView.runJavascriptFunction("TTCModule.get_chart_image", params);
		}
	}

	/**
	 * The container is hidden only when the out animation ends, so the sheet is seen sliding away
	 * first.
	 */
	private void hideShareView() {
		isShareViewShown = false;
		Animation presentOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.present_out);
		presentOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				findViewById(R.id.layout_chart_share_container).setVisibility(View.GONE);
			}
		});

		shareView.startAnimation(presentOut);
	}

	private void updateInternetConnectionStatus() {
		TextView internetTextView = (TextView) findViewById(R.id.textview_ttc_chart_no_internet);
		if (!ApplicationPeriodTrackerLite.hasInternetConnection()) {
			internetTextView.setVisibility(View.VISIBLE);
		} else {
			internetTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a label of the dates joined by dashes, then turns the dashes into line breaks and
	 * colors each part.
	 */
	private void updateDateForCharting() {
		StringBuilder dateStringBuilder = new StringBuilder();
		for (int i = 0; i < selectedPeriods.size(); i++) {
			dateStringBuilder.append(CalendarViewUtils.getDateString(selectedPeriods.get(i), true));
			dateStringBuilder.append("-");
		}

		DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "dateStringBuilder->" + dateStringBuilder);
		if (selectedPeriods.size() > 0) {
			// Removes the trailing dash left by the loop; with an empty selection the label keeps
			// its previous text.
			dateStringBuilder.deleteCharAt(dateStringBuilder.length() - 1);

			String dateString = dateStringBuilder.toString();
			// The first dash position is taken before dashes become newlines, so it marks the end
			// of the first date; the first date is colored blue and the rest orange.
			int spaceIndex = dateString.indexOf("-");
			dateString = dateString.replace("-", "\n");
			SpannableString coloredString = new SpannableString(dateString);
			if (spaceIndex != -1) {
				coloredString = CommonUtils.highlightWithColor(coloredString, Color.rgb(8, 0, 214), 0, spaceIndex);
				coloredString = CommonUtils.highlightWithColor(coloredString, Color.rgb(255, 127, 0), spaceIndex + 1, dateString.length());
			}

			selectedPeriodTextView.setText(coloredString);
		}
	}

	/**
	 * Compares only the first two dates by their signed day difference; when it is negative the
	 * first date is moved to the end, swapping the pair.
	 */
	private void sortDates() {
		if (selectedPeriods.size() > 1) {
			int date1 = Integer.valueOf(selectedPeriods.get(0)
					.toString());
			int date2 = Integer.valueOf(selectedPeriods.get(1)
					.toString());

			Calendar date1Calendar = CalendarViewUtils.getCalendarFromYyyymmdd(date1);
			Calendar date2Calendar = CalendarViewUtils.getCalendarFromYyyymmdd(date2);
			int diffDays = CalendarViewUtils.getDifferenceInDaysWithoutAbs(date1Calendar, date2Calendar);
			if (diffDays < 0) {
				selectedPeriods.remove(0);
				selectedPeriods.add(date1);
			}

			DisplayLogger.instance().debugLog(enableLogger, "sortDates", "selectedPeriods 1->" + selectedPeriods.get(0));
			DisplayLogger.instance().debugLog(enableLogger, "sortDates", "selectedPeriods 1->" + selectedPeriods.get(1));
		} else {
			DisplayLogger.instance().debugLog(enableLogger, "sortDates", "selectedPeriods 1->" + selectedPeriods.get(0));
		}
	}

	/**
	 * Clears the flag after starting the load, so repeated resumes do not reload the page until
	 * something sets it again.
	 */
	private void refreshChart() {
		if (shouldRefresh) {
			ttcWebView.startupWebView(TTCManager.TTC_CHART_HTML_URL);
			shouldRefresh = false;
		}
	}

	private String getTTCParams() {
		ArrayList<String> notesForTTC = new ArrayList<String>();
		// Walk the selected periods in reverse order.
		for (int i = selectedPeriods.size() - 1; i >= 0; i--) {
			int yyyymmdd = selectedPeriods.get(i);
			// Each period ends the day before the next period's start; when the next start is the
			// 15th, the end is the 14th, and with no later period the end stays 0.
			int endDate = 0;
			Periods nextPeriod = Periods.getPeriodStartAfterPeriodStartDate(yyyymmdd);
			if (nextPeriod != null) {
				Calendar endCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nextPeriod.getYyyymmdd());
				endCalendar.add(Calendar.DATE, -1);
				endDate = CalendarViewUtils.getYyyymmddFromCalendar(endCalendar);
			}

			// Notes from every selected period are appended into one list, which
			// formatTTCDataParams turns into the single data string passed to the page.
			ArrayList<String> partialNotes = TTCOvulationsUpdateManager.getInstance()
					.notesForTTCEvaluation(yyyymmdd, endDate, true);
			if (partialNotes != null) {
				notesForTTC.addAll(partialNotes);
			}
		}

		return TTCManager.formatTTCDataParams(notesForTTC);
	}

	private boolean isCoverlineEnabled() {
		boolean status = false;
		if (selectedPeriods.size() == 1) {
			status = true;
		}

		return status;
	}

	/**
	 * Deletes the file behind the last shared screenshot and clears the shared URI; called before
	 * each new share and when leaving through the home button.
	 */
	private void cleanupScreenshot() {
		if (TTCManager.screenshotUri != null) {
			File imageFile = new File(TTCManager.screenshotUri.getPath());
			imageFile.delete();
		}

		TTCManager.screenshotUri = null;
	}

	private void refreshChartVariables() {
		imageDataContainer = null;
		pageNumber = 0;
	}

	/**
	 * Allocates the buffer lazily at imageCount; for a count of 3, the third arrival makes
	 * pageNumber 3 and triggers stitching.
	 */
	private void saveImageData(String imageData) {
		if (imageDataContainer == null) {
			imageDataContainer = new String[imageCount];
		}
		imageDataContainer[pageNumber] = imageData;

		pageNumber++;
		if (pageNumber == imageCount) {			
			stitchImage();
		}
	}

	/**
	 * Joins the received images left to right into one bitmap, squared for social sharing, then
	 * hands it to shareChart.
	 */
	private void stitchImage() {
		DisplayLogger.instance().debugLog(this.enableLogger, "ActivityTTCChart", "stitchImage");

		int bitmapWidth = 0;
		int bitmapHeight = 0;
		Bitmap[] bitmapContainer = new Bitmap[imageCount];
		for (int i = 0; imageDataContainer != null && i < imageDataContainer.length; i++) {
			String imageData = imageDataContainer[i];
			// Everything up to the first comma is dropped, which strips a data URI header before
			// Base64 decoding.
			int commaIndex = imageData.indexOf(",");
			String parseImageData = imageData.substring(commaIndex + 1);
			byte[] decodedString = Base64.decode(parseImageData, Base64.DEFAULT);
			Bitmap croppedChartImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

			// Widths add up because images sit side by side; the height is taken from the last
			// image.
			bitmapWidth += croppedChartImage.getWidth();
			bitmapHeight = croppedChartImage.getHeight();

			bitmapContainer[i] = croppedChartImage;
		}

		float top = 0.0f;
		float left = 0.0f;
		int imageWidth = bitmapWidth;
		int imageHeight = bitmapHeight;
		boolean convertTo640Square = false;
		if (selectedIndex == 0) {
			convertTo640Square = false;
		} else {
			convertTo640Square = true;
			// For social sharing the canvas becomes a square on the larger side, with the strip
			// centered; two 400 by 300 images give an 800 square with top = (800 - 300) / 2 = 250.
			if (bitmapWidth > bitmapHeight || (bitmapWidth == bitmapHeight)) {
				imageWidth = bitmapWidth;
				imageHeight = bitmapWidth;
				top = (imageHeight - bitmapHeight) / 2;
				left = 0;
			} else if (bitmapHeight > bitmapWidth) {
				imageWidth = bitmapHeight;
				imageHeight = bitmapHeight;
				top = 0;
				left = ((imageWidth - bitmapWidth) / 2);
			}
		}

		Bitmap canvasBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		// White fill shows in the margins around the strip when the canvas is squared.
		canvas.drawColor(Color.WHITE);

		for (int i = 0; bitmapContainer != null && i < bitmapContainer.length; i++) {
			Bitmap croppedBitmap = bitmapContainer[i];
			canvas.drawBitmap(croppedBitmap, left, top, null);
			left += croppedBitmap.getWidth();
		}

		if (convertTo640Square) {
			// The squared image is then passed through the sampling helper with a 640 by 640
			// target; email keeps the strip's own size.
			canvasBitmap = BitmapManipulatorUtil.decodeSampledBitmapFromBitmap(canvasBitmap, 640, 640);
		}

		shareChart(canvasBitmap);
	}
	
	/**
	 * Saves the bitmap to the media store, builds a caption from the dates, then either opens an
	 * email chooser or starts a social post.
	 */
	private void shareChart(Bitmap bitmap) {
		DisplayLogger.instance().debugLog(enableLogger, "TTCChart", "bitmap->" + bitmap);
		
		// The previous screenshot is removed first, so only the latest share image is kept in
		// TTCManager.screenshotUri.
		cleanupScreenshot();
		String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "chart_image", null);
		TTCManager.screenshotUri = Uri.parse(path);

		loadingView.setVisibility(View.GONE);

		// The caption is the cycle label followed by the first date, plus " and " and the second
		// date in compare mode.
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append(getString(R.string.chart_bar_cycle) + ": ");
		String date1 = CalendarViewUtils.getDateString(selectedPeriods.get(0), true);
		messageBuilder.append(date1);
		if (selectedPeriods.size() > 1) {
			messageBuilder.append(" and ");
			messageBuilder.append(CalendarViewUtils.getDateString(selectedPeriods.get(1), true));
		}

		ttcPostMessage = messageBuilder.toString();
		if (selectedIndex == 0) {
			String subject = getString(R.string.ttc_share_chart_subject);
			String emailMsg = getString(R.string.ttc_share_chart_message) + "\n" + ttcPostMessage;

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			emailIntent.putExtra(Intent.EXTRA_STREAM, TTCManager.screenshotUri);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailMsg);
			emailIntent.setType("image/png");
			startActivity(Intent.createChooser(emailIntent, "Send To"));
		} else {
			// The post manager is reset and given this activity, the caption and the bitmap, which
			// is handed over through SocialUtility.croppedBitmap; sharingToSocial lets onResume
			// continue the post.
			if (newPostManager == null) {
				newPostManager = AddNewPostManager.getInstance();
			}

			newPostManager.resetParams();
			newPostManager.setParams(this, true);
			this.sharingToSocial = true;
			SocialUtility.croppedBitmap = bitmap;

			newPostManager.setMessageParam(this.ttcPostMessage);
			newPostManager.attempNewPost();
		}
	}

	/**
	 * Any result other than 5 or 6 retries the post, so this repeats on each resume until the
	 * manager reports one of them or the post is cancelled.
	 */
	private void attemptToPostToSocial() {
		DisplayLogger.instance().debugLog(this.enableLogger, "ActivityTTCChart", "attemptToPostToSocial->" + 5);
		int attemptResult = newPostManager.getAttemptResult();
		// results 5 and 6 end the sharing attempt
		if (attemptResult == 5 || newPostManager.getAttemptResult() == 6) {

			this.sharingToSocial = false;
			SocialUtility.croppedBitmap = null;
			newPostManager.resetParams();
		} else {
			newPostManager.attempNewPost();
		}
	}

	/**
	 * Slides the share sheet in; shouldRefresh is cleared so the resume after a permission dialog
	 * does not reload the chart.
	 */
	private void attemptToShareChart() {
		View shareViewContainer = findViewById(R.id.layout_chart_share_container);
		shareViewContainer.setVisibility(View.VISIBLE);
		Animation presentIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.present_in);
		shareView.startAnimation(presentIn);
		isShareViewShown = true;

		shouldRefresh = false;
	}

	private void showDatePicker() {
		// The picker and its labels are created once and reused; confirming a value replaces the
		// selection with that single period and reloads the chart.
		if (pickerFragment == null) {
			pickerFragment = new CustomNumberPickerFragment();
			pickerFragment.setParameters(this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					selectedPeriodIndex = pickerFragment.getSelectedValueIndex();
					updatePeriodCharted();
					updateNextPrevArrows();

					shouldRefresh = true;
					refreshChart();
				}
			});
			pickerFragment.setDisplayValues(generateSelectionArray());
			pickerFragment.setWrapSelectorWheel(false);
		}

		// The isAdded check keeps a second tap from showing the dialog twice.
		if (!pickerFragment.isAdded()) {
			pickerFragment.setSelectedValueIndex(selectedPeriodIndex);
			pickerFragment.show(getSupportFragmentManager(), "periodPicker");
		}
	}

	/**
	 * One label per list entry in list order, so the picker's index is also the index into list.
	 */
	private String[] generateSelectionArray() {
		String[] selectionValues = new String[list.size()];
		int selectionIndex = 0;
		for (Periods periodItem : list) {
			selectionValues[selectionIndex++] = CalendarViewUtils.getDateString(periodItem.getYyyymmdd(), true);
		}

		return selectionValues;
	}

	/**
	 * Replaces the selection with the single period at selectedPeriodIndex, which also ends
	 * compare mode, and shows that date on the label.
	 */
	private void updatePeriodCharted() {
		if (list.size() > 0) {
			Periods currentPeriod = list.get(selectedPeriodIndex);
			if (currentPeriod != null) {
				selectedPeriods.clear();
				selectedPeriods.add(currentPeriod.getYyyymmdd());
			}
		}

		selectedPeriodTextView.setText(CalendarViewUtils.getDateString(selectedPeriods.get(0)
				.intValue(), true));
	}

	/**
	 * Lock icons are shown only in lite builds and only for users who are not patrons; they are
	 * hidden first so a new subscription removes them.
	 */
	private void updateRowsWithLock() {
		if (ApplicationPeriodTrackerLite.isLite()) {
			findViewById(R.id.imageView_lock_compare).setVisibility(View.GONE);
			findViewById(R.id.imageView_lock_share).setVisibility(View.GONE);
			if (!PatronSubscriptionEngine.isPatronSubscriber()) {
				findViewById(R.id.imageView_lock_compare).setVisibility(View.VISIBLE);
				findViewById(R.id.imageView_lock_share).setVisibility(View.VISIBLE);
			}
		}
	}

	private void loadJoinPatronPage() {
		Intent i = new Intent(this, JoinPatronActivity.class);
		i.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));
		startActivity(i);
	}

	/**
	 * Opens the join page for any message it receives; the weak reference lets the activity be
	 * collected even while the remove-ads view still holds this handler.
	 */
	private static class ClickHandler extends Handler {
		WeakReference<ActivityTTCChart> parentReference;

		public ClickHandler(ActivityTTCChart parent) {
			this.parentReference = new WeakReference<ActivityTTCChart>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityTTCChart parent = parentReference.get();
			if (parent != null) {
				parent.loadJoinPatronPage();
			}
		}
	}

	/**
	 * Passed to the remove-ads view built in processAdView.
	 */
	private ClickHandler clickHandler = new ClickHandler(this);
	/**
	 * Both patron receivers re-run the ad and lock updates so the screen reflects a sign-in change
	 * or a finished purchase at once.
	 */
	private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            updateUIForPatronSubscription();
        }
	};

	private BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            updateUIForPatronSubscription();
        }
	};

	private void updateUIForPatronSubscription() {
		processAdView();
		updateRowsWithLock();
	}

	/**
	 * Patrons get the ad removed and destroyed; other users get an ad view built once, with the
	 * container shown only after an ad loads and hidden when loading fails.
	 */
	private void processAdView() {
		final LinearLayout adsContainer = (LinearLayout) findViewById(R.id.include_ads);
		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			adsContainer.setVisibility(View.GONE);

			if (adView != null) {
				adsContainer.removeAllViews();

				adView.destroy();
				adView = null;
			}
		} else if (adsContainer != null && adView == null) {
			final String adID = DFPAdViewHelper.getSharedInstance()
					.getAdID(false);
			adView = DFPAdViewHelper.getSharedInstance()
					.generateAdView(this, adID);
			adView.setLayoutParams(adsContainer.getLayoutParams());
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					showLogs = true;
					displayLogs("onAdLoaded");

					adsContainer.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					displayLogs("ad failed to load");
					adsContainer.setVisibility(View.GONE);
				}
			});

			// The remove-ads view is added after the ad, and adView stays set, so later calls do
			// not add a second ad.
			adsContainer.addView(adView);
			adsContainer.addView(PatronSubscriptionEngine.getRemoveAdsView(this, clickHandler));

			PublisherAdRequest adRequest = ApplicationPeriodTrackerLite.getAdRequest();
			if (adRequest != null) {
				adView.loadAd(adRequest);
			}
		}
	}
}
