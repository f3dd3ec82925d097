/*
 * Shows a web page inside the app, loading the address given in the "external_url" extra with
 * JavaScript and DOM storage turned on. A WebViewClient keeps http and https links inside the view
 * and hands any other scheme to an outside app. It also writes the host of each page that starts
 * loading into the title bar. The hardware Back key walks the view's page history before leaving
 * the screen, while the home button leaves at once.
 */
package com.solberix.tracker.common;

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
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class CommonWebViewActivity extends SuperActivity {

    private WebView commonWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web_view);

        commonWebView = (WebView)findViewById(R.id.webview_common_webview);
        WebSettings webSettings = commonWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        commonWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webview, int progress) {
            }
        });

        commonWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                Uri uri = Uri.parse(url);
                boolean returnValue = false;

                if ((uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https") ) == false) {
                    // The URL is not a HTTP resource.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Checking resolveActivity first stops startActivity from throwing when no
                    // installed app handles the scheme. In that case the link is simply not opened
                    // anywhere.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    // Returning true tells the WebView not to load the URL itself, whether or not
                    // an outside app took it. For http and https the method returns false, so the
                    // page loads here.
                    returnValue = true;
                }
                return returnValue;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    ((TextView) findViewById(R.id.textview_common_webview_title)).setText(uri.getHost());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (view.canGoBack()) {
                }

                if (view.canGoForward()) {
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        Bundle extras = getIntent().getExtras();
        // With no extras nothing is loaded, and the view stays blank.
        if (extras != null) {
            String url = extras.getString("external_url");
            commonWebView.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the client, whose callbacks write into this activity's title view.
        commonWebView.setWebViewClient(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_common_webview_titlebar);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        boolean result;
        // For example, after following two links, Back steps back twice through the pages. Only a
        // third press falls through to the default handling and leaves the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && commonWebView.canGoBack()) {
            commonWebView.goBack();
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void homeClick(View v) {
        // Leaves immediately, skipping any page history the Back key would walk.
        onBackPressed();
    }
}
