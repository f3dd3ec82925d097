/*
 * Shows an ad consent form in a WebView and turns its link taps into consent settings. onCreate
 * takes the ad providers known to ConsentInformation, joins their names and privacy policy URLs
 * into two comma-separated query parameters on the consent page address, and loads that page; with
 * no providers the screen closes at once. The page reports the user's answer by navigating to URLs
 * containing consent_yes, consent_no or dismiss_consent. shouldOverrideUrlLoading catches these to
 * store personalized or non-personalized status, rebuild the app's ad requests and clear the
 * need-consent flag, or to close the screen. Back steps through the WebView history.
 */
package com.solberix.tracker.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class AdsConsentFormActivity extends SuperActivity {
	private ProgressBar progressBar;
	private TextView titleTextView;
	private WebView consendFormWebView;
	/**
	 * Base consent page address; onCreate appends the provider query string to it once, before
	 * loading.
	 */
	private String consentURL =  CommonUtils.getWebSocialUrlStringWithMethod("consent.php");

    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);	
    	
		setContentView(R.layout.activity_webview_layout);
		
		// The bar is hidden for this form, though applySkin still restyles it.
		findViewById(R.id.layout_webview_bar).setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.progressbar_webview_loading);
		titleTextView = (TextView) findViewById(R.id.textview_webview_title);
		consendFormWebView = (WebView) findViewById(R.id.webView_ad);
		
		WebSettings webSettings = consendFormWebView.getSettings();
		// Enabled so the page's scripts and web storage work inside the WebView.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
    	consendFormWebView.setWebChromeClient(new WebChromeClient() {
    		@Override
    		public void onProgressChanged(WebView view, int progress) {
    			progressBar.setProgress(progress);
    			// At 100 percent the bar is hidden; onPageStarted shows it again for the next
    			// load.
    			if(progress == 100){
    				updateProgress(false);
    			}
    		}
    	});
		
    	consendFormWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					final String urlString) {
				// Stays false on every branch, so the WebView still loads every URL itself, the
				// consent ones included.
				boolean isLoadedByApp = false;
				// The checks use contains, so a marker anywhere in the URL counts, the query
				// included; the yes check is tested first.
				if(urlString.contains("consent_yes")) {
					ConsentInformation.getInstance(AdsConsentFormActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
					// The ad request builders get false here for personalized, and true in the
					// branch below for non-personalized, matching the status just stored.
					ApplicationPeriodTrackerLite.createAdRequestForEUWithConsent(false);
					ApplicationPeriodTrackerLite.createCalendarAdRequestForEUWithConsent(false);
					ApplicationPeriodTrackerLite.setEEAConsentForMediationSDKs(AdsConsentFormActivity.this);	
					ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
				} else if(urlString.contains("consent_no")) {
					ConsentInformation.getInstance(AdsConsentFormActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
					ApplicationPeriodTrackerLite.createAdRequestForEUWithConsent(true);
					ApplicationPeriodTrackerLite.createCalendarAdRequestForEUWithConsent(true);
					ApplicationPeriodTrackerLite.setEEAConsentForMediationSDKs(AdsConsentFormActivity.this);	
					ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
				}  else if(urlString.contains("dismiss_consent")) {
					finish();
				}
				return isLoadedByApp;
			}
	
			@Override
			public void onPageStarted(WebView view, String url,
					final Bitmap favicon) {
				// Only the progress bar is updated here; on this screen the title is not set from
				// the URL.
				updateUI(url, true);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				showLogs = true;
				displayLogs("onPageFinished");
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
			            String description, String failingUrl) {
				displayLogs(description);
			}
		});
    	
		StringBuilder nameStringBuilder = new StringBuilder();
		StringBuilder policyURLBuilder = new StringBuilder();
		List<AdProvider> adProviders = ConsentInformation.getInstance(this).getAdProviders();
		// A null or empty provider list leaves nothing to ask about, so the else branch closes the
		// screen without loading anything.
		if(adProviders != null && adProviders.size() > 0) {
			try {
				for(AdProvider adProvider : adProviders) {
					String adProviderName = adProvider.getName();
					String policyURL = adProvider.getPrivacyPolicyUrlString();
					nameStringBuilder.append(adProviderName).append(",");
					policyURLBuilder.append(policyURL).append(",");
				}
				// Removes the trailing comma left by the loop; for example, providers A and B give
				// "A,B".
				if(nameStringBuilder.length() > 0) {
					nameStringBuilder = nameStringBuilder.deleteCharAt(nameStringBuilder.length() -1);
				}
				if(policyURLBuilder.length() > 0) {
					policyURLBuilder = policyURLBuilder.deleteCharAt(policyURLBuilder.length() -1);
				}
				
				String paramsString = null;
				try {
					// Each joined list is URL-encoded as a whole, so its commas reach the page as
					// %2C.
					paramsString = "names=" + URLEncoder.encode(nameStringBuilder.toString(), "UTF-8") + "&policy_urls=" + URLEncoder.encode(policyURLBuilder.toString(), "UTF-8");
					consentURL += "?" + paramsString;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				consendFormWebView.loadUrl(consentURL);
			} catch(ClassCastException e) {
				e.printStackTrace();
				finish();
			}
		} else {
			finish();
		}
    }
    
	@Override
	public void onDestroy() {
		// Destroyed before super.onDestroy, so the WebView's resources are released along with the
		// activity.
		consendFormWebView.destroy();
		super.onDestroy();
	}	
    
    @Override
    protected void onResume()
    {
    	displayLogs("onResume");
        super.onResume();
        applySkin();
    }   
    
    @Override
    protected void onPause(){
        super.onPause();
    }    
    

	/**
	 * Update and apply the saved skin when resume view.
	 */
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_webview_bar);
	}      
	
	@Override
	public void onBackPressed() {
		// Only moves back in page history. When there is no history nothing happens, so leaving
		// the form depends on the page's dismiss_consent link.
		if (consendFormWebView.canGoBack()) {
			consendFormWebView.goBack();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here only when the page can go back. Other keys, and back on the first
		// page, go to the superclass.
		boolean bHandled = false;
		
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (consendFormWebView.canGoBack()) {
				consendFormWebView.goBack();
				bHandled = true;
			}
		}

		if (!bHandled)
		{
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}
	
	public void homeClick(View sender) {
		onBackPressed();
	}
	
	private void updateUI(final String urlString, final boolean isLoading) {
		updateProgress(isLoading);
	}
	
	private void loadURLDomainTitle(final String urlString) {
		Uri uri = Uri.parse(urlString);
		if (uri != null) {
			titleTextView.setText(uri.getHost());
		}
	}
	
	/**
	 * true shows the bar; false hides it with GONE, so it takes no space.
	 */
	private void updateProgress(boolean willShow) {
		if (willShow) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}    
}
