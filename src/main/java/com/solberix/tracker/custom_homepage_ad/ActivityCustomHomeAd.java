/*
 * Shows a sponsored web page in an in-app WebView and lets the user step back and forward through
 * it, share the current address, open the sponsor page, or move to the join-patron screen.
 * onCreate reads both URLs from the launching Intent and loads the first. It also installs a
 * WebViewClient that catches join-patron links and, after each page finishes, matches the left and
 * right buttons to the WebView's history. The back key and the left and right handlers all walk
 * that same history, and loadJoinPatronPage is the only way out to JoinPatronActivity.
 */
package com.solberix.tracker.custom_homepage_ad;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.utils.DisplayLogger;

public class ActivityCustomHomeAd extends SuperActivity {

    private WebView adWebView;
    private String adUrl, adSponsorUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_home_ad);
        // Both navigation buttons start unclickable because the WebView has no history yet;
        // onPageFinished enables them once there are pages to return or advance to.
        findViewById(R.id.imagebutton_left).setClickable(false);
        findViewById(R.id.imagebutton_right).setClickable(false);


        adWebView = findViewById(R.id.webView_cha_ad);


        adWebView.getSettings().setJavaScriptEnabled(true);
        adWebView.getSettings().setDomStorageEnabled(true);

        adWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        adWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                boolean handled = true;
                // Any URL that contains the join-patron link text is caught, wherever that text
                // appears. Its "url" query value is forwarded, and is null if the link has none;
                // returning true stops the WebView from loading the link itself.
                if (urlString.contains("ptracker://join_patron")) {
                    DisplayLogger.instance().debugLog(true, "**** ActivityCustomHomeAd", "join_patron->" + urlString);
                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(urlString);
                    String url = sanitizer.getValue("url");
                    loadJoinPatronPage(url);
                } else {
                    // Returning false lets the WebView load every other link in place, which adds
                    // it to the history the buttons follow.
                    handled = false;
                }
                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, so button state follows history. For example,
                // after following one link canGoBack is true and the left button becomes
                // clickable; after going back, canGoForward enables the right one. The null checks
                // let a layout omit either button.
                View leftView = findViewById(R.id.imagebutton_left);
                if (adWebView.canGoBack()) {
                    if (leftView != null)
                        leftView.setClickable(true);
                } else {
                    if (leftView != null)
                        leftView.setClickable(false);
                }
                View rightView = findViewById(R.id.imagebutton_right);
                if (adWebView.canGoForward()) {
                    if (rightView != null)
                        rightView.setClickable(true);
                } else {
                    if (rightView != null)
                        rightView.setClickable(false);
                }
            }

        });


        // Without extras nothing is loaded, and both adUrl and adSponsorUrl stay null.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            adUrl = b.getString("ad_url");
            adSponsorUrl = b.getString("ad_sponsor_url");
            adWebView.loadUrl(adUrl);
        }

    }


    @Override
    protected void onResume() {
        displayLogs("onResume");
        super.onResume();
        // applySkin runs after super.onResume on every resume and re-reads the current skin each
        // time, so the title bar and logo backgrounds follow any skin change.
        applySkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_cha_title_bar);
        setBackgroundById(R.id.imageview_cha_title_logo);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through web history. Only when there is no history does
        // the default handling run, which normally closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && adWebView.canGoBack()) {
            adWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void homeClick(View view) {
        onBackPressed();
    }

    public void onLeftClick(View view) {
        if (adWebView.canGoBack()) {
            adWebView.goBack();
        }
    }

    public void onRightClick(View view) {
        if (adWebView.canGoForward()) {
            adWebView.goForward();
        }
    }

    public void onShareClick(View view) {
        // Shares the page currently shown, which can differ from adUrl after the user has
        // navigated.
        String urlPath = adWebView.getUrl();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, urlPath);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    public void onAdvertiserHereClick(View view) {
        adWebView.loadUrl(adSponsorUrl);
    }

    /**
     * Prefers the URL carried by the intercepted link. If the link had no "url" parameter, it
     * falls back to the engine's join-patron URL for the "home_page" source.
     */
    private void loadJoinPatronPage(String adURL) {
        Intent i = new Intent(this, JoinPatronActivity.class);
        if (adURL != null) {
            i.putExtra("join_patron_url", adURL);
        } else {
            i.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("home_page"));
        }
        startActivity(i);
    }
}
