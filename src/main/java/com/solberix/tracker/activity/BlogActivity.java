/*
 * Hosts a web page in a WebView, with a title showing the page's host, a progress bar, back and
 * forward buttons and a share action. The address comes from the blog_url extra; without extras
 * nothing is loaded. http and https links stay in the WebView, while any other scheme is handed to
 * the system as a view intent. After each page finishes, the back and forward buttons are made
 * clickable only when the WebView history allows that move. The hardware back key steps back
 * through page history before it leaves the screen.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class BlogActivity extends SuperActivity {
	private ProgressBar progressBar;
	
	private TextView titleTextView;
	/**
	 * The view for Web
	 */
	private WebView blogWebView;
	
	/**
	 * The Url String
	 */
	private String blogURL;

    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);	
    	
		setContentView(R.layout.activity_blog);
		// Both arrows start unclickable; onPageFinished enables each one once the history allows
		// it.
		findViewById(R.id.imagebutton_left).setClickable(false);
		findViewById(R.id.imagebutton_right).setClickable(false);
		
		progressBar = (ProgressBar) findViewById(R.id.progressbar_loading);
		titleTextView = (TextView) findViewById(R.id.textview_blog_title);
		blogWebView = (WebView) findViewById(R.id.webView_blog_ad);
		
		WebSettings webSettings = blogWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
    	blogWebView.setWebChromeClient(new WebChromeClient() {
    		@Override
    		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    			// Sends page console messages to logcat along with their source line.
    			Log.d("*****LITE", message + " -- From line "
    					+ lineNumber + " of "
    					+ sourceID);
    		}
    		@Override
    		public void onProgressChanged(WebView view, int progress) {
    			progressBar.setProgress(progress);
    			if(progress == 100){
    				updateProgress(false);
    			}
    		}
    	});
		
		blogWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					final String urlString) {
				boolean isLoadedByApp = false;
				Log.d("BlogActivity", "url String->" + urlString);
				Uri uri = Uri.parse(urlString);
				    
				// Returning false lets the WebView load web links itself.
				if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
				    // this is 'http' link.. open it in this app
				    isLoadedByApp = false;

				} else {
				    // launch action for other schemes... ex: market://, tel://, sms://, etc
				    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    // The override returns true whether or not some app resolves the intent, so
				    // the WebView never tries to load these schemes itself. With no handler, the
				    // tap is ignored.
				    if (intent.resolveActivity(getPackageManager()) != null) {
				        Log.d("BlogActivity", "component->" + intent.resolveActivity(getPackageManager()));
				        startActivity(intent);
				        isLoadedByApp = true;
				    } else {
				    	isLoadedByApp = true;
				    }
				}
				return isLoadedByApp;
			}
	
			@Override
			public void onPageStarted(WebView view, String url,
					final Bitmap favicon) {
				updateUI(url, true);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Rechecked after every load because history only changes as pages load; each
				// arrow's clickability follows canGoBack or canGoForward.
				if(view.canGoBack()) {
					findViewById(R.id.imagebutton_left).setClickable(true);
				} else {
					findViewById(R.id.imagebutton_left).setClickable(false);
				}
				
				if(view.canGoForward()) {
					findViewById(R.id.imagebutton_right).setClickable(true);
				} else {
					findViewById(R.id.imagebutton_right).setClickable(false);
				}			
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
			            String description, String failingUrl) {
				Log.d("BlogActivity", "url String->" + description);
			}
		});
		
		Bundle b = getIntent().getExtras();
		// Whether anything loads depends on the extras bundle; without it the WebView stays blank.
		if (b != null) {
			blogURL = b.getString("blog_url");
			blogWebView.loadUrl(blogURL);
		}
    }
    
	@Override
	public void onDestroy() {
		// Destroyed before super.onDestroy, so the WebView's resources are released along with the
		// activity.
		blogWebView.destroy();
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
		setBackgroundById(R.id.layout_blog_title_bar);
		setBackgroundById(R.id.imageview_cha_title_logo);
	}      
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;
		
		// Back goes to the previous page while history exists; on the first page it falls through
		// to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (blogWebView.canGoBack()) {
				blogWebView.goBack();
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
	
	public void onLeftClick(View sender) {
		// The check is repeated because the arrows' clickability is only refreshed when a page
		// finishes.
		if(blogWebView.canGoBack()) {
			blogWebView.goBack();
		}	
	}
	
	public void onRightClick(View sender) {
		if(blogWebView.canGoForward()) {
			blogWebView.goForward();
		}
	}
	
	public void onShareClick(View sender) {
		// Shares the URL now shown, which may differ from blog_url after the user has navigated.
		String urlPath = blogWebView.getUrl();
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, urlPath);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}	
	
	/**
	 * At each page start the title shows the new host and the progress bar appears;
	 * onProgressChanged hides the bar at 100.
	 */
	private void updateUI(final String urlString, final boolean isLoading) {
		loadURLDomainTitle(urlString);
		updateProgress(isLoading);
	}
	
	/**
	 * Only the host part goes into the title, so paths and queries never show.
	 */
	private void loadURLDomainTitle(final String urlString) {
		Uri uri = Uri.parse(urlString);
		if (uri != null) {
			titleTextView.setText(uri.getHost());
		}
	}
	
	private void updateProgress(boolean willShow) {
		// true shows the bar; false hides it with GONE, so it takes no space.
		if (willShow) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}    
}
