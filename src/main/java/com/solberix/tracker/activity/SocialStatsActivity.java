/*
 * Loads the URL from the "request_url" extra in a WebView and decides where each tapped link goes.
 * http and https links load in place, and a ptracker link to join_patron opens the Patron join
 * screen and finishes this one. Other schemes are handed to any app that can view them. Back steps
 * through the page history before leaving the screen.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;

/**
 * A common webview activity class which loads the url passed in the "request_url" extra.
 */
public class SocialStatsActivity extends SuperActivity {
    private WebView commonWebView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web_view);
        commonWebView = (WebView) findViewById(R.id.webview_common_webview);
        WebSettings commonWebViewSettings = commonWebView.getSettings();
        // Lets the loaded page run scripts and use web storage.
        commonWebViewSettings.setJavaScriptEnabled(true);
        commonWebViewSettings.setDomStorageEnabled(true);
        // add event listener code
        commonWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        commonWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                if(view.canGoBack()){

                }
                if(view.canGoForward()){

                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //this is to make sure that certain URLs will be handled by the WebView and some will be handled by Platform
                boolean result=false;
                Uri myUri=Uri.parse(url);
                // Web links return false so the WebView loads them itself; every other scheme
                // returns true so the WebView never tries to load it.
                if(myUri.getScheme().equalsIgnoreCase("http") || myUri.getScheme().equalsIgnoreCase("https")){
                    //keep result as it is.
                }
                else {
                    result=true;
                    if(myUri.getScheme().equalsIgnoreCase("ptracker")){
                        String hostName=myUri.getHost();
                        if(hostName.equalsIgnoreCase("join_patron")){
                            //we have to launch the Patron Perks join page
                            Intent intent=new Intent(SocialStatsActivity.this,JoinPatronActivity.class);
                            intent.putExtra("join_patron_url",PatronSubscriptionEngine.getJoinPatronURL("settings"));
                            intent.putExtra("from_settings",true);
                            startActivity(intent);
                            finish();
                        }
                    }
                    //this is the case where other URLs will be handled by the Platform.
                    Intent intent=new Intent(Intent.ACTION_VIEW,myUri);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }

                }

                return result;
            }


        });

        Bundle bundle=getIntent().getExtras();
        // Without extras no URL is loaded and the WebView stays empty.
        if(bundle!=null){
            String requestUrl=bundle.getString("request_url");
            // Logging is switched on for this screen before the requested URL is logged.
            showLogs=true;
            this.displayLogs("external url->"+requestUrl);
            commonWebView.loadUrl(requestUrl);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onResume() {  // Always call the superclass method first
        super.onResume();
        // Reapplies the current skin to the title bar each time the screen returns to the
        // foreground.
        applySkin();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void applySkin(){
        skinName= ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_common_webview_titlebar);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back navigates within the page history first; the key closes the screen only when there
        // is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && commonWebView.canGoBack()) {
            commonWebView.goBack();
            result=true;
        }
        else {
            result=super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /**
     * Home just performs a back press and sets no result.
     */
    public void homeClick(View unused){
        this.onBackPressed();
    }

}
