package com.solberix.tracker.fragments;

import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.RoundedWebView;

public class InterstitialFragment extends Fragment {

    private final static String TAG = "**** InterstitialFragment";

    private RoundedWebView webView;

    private InterstitialFragmentCallback callback;

    /**
     * These two flags start false and are only stored and returned through the accessors at the
     * end of the class for the host.
     */
    private boolean shouldCleanUpFragment  = false;
    private boolean shouldAddFragment = false;

    /**
     * Stays false until onPageFinished fires for the current load, so only failures before the
     * first finish are reported as loading errors.
     */
    private boolean hasSuccesfullLoadedPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DisplayLogger.instance().debugLog(true, TAG, "onCreateView");

        View contentView = inflater.inflate(R.layout.fragment_interstitial, container, false);

        // The empty strings are kept only when there is no arguments bundle; a bundle without a
        // key gives null from getString instead.
        String urlString = "";

        String maskColorString = "";

        Bundle args = getArguments();
        if (args != null) {
            urlString = args.getString("url_string");
            maskColorString = args.getString("mask_color");
        }

        webView = (RoundedWebView)contentView.findViewById(R.id.webview_interstitial);
        if (webView != null) {

            // Resizes the existing params in place before loading; for example, a 1080 px wide,
            // 1920 px high screen gives 864 px by 1382 px, because 1382.4 is truncated by the int
            // cast.
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            layoutParams.width = (int) (CommonUtils.getDeviceWidth() * 0.8);
            layoutParams.height = (int)(CommonUtils.getScreenHeight() * 0.72);
            // JavaScript, DOM storage and the client are set before loadWebView so the first page
            // can run scripts and its events go through webViewClient.
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(webViewClient);
            loadWebView(urlString, maskColorString);
        }

        // Returning true consumes every touch on the container after routing it to performClick,
        // so touches stop there.
        contentView.findViewById(R.id.layout_roundedweb_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        DisplayLogger.instance().debugLog(true, TAG, "onCreateView->" + urlString);

        return contentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayLogger.instance().debugLog(true, TAG, "onCreate");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayLogger.instance().debugLog(true, TAG, "onActivityCreated");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        DisplayLogger.instance().debugLog(true, TAG, "onResume");

        // The host receives this instance on each resume, not only the first one.
        if (callback != null) {
            callback.onFragmentResumed(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayLogger.instance().debugLog(true, TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        DisplayLogger.instance().debugLog(true, TAG, "onStop");
    }

    @Override
    public void onPause() {
        super.onPause();

        DisplayLogger.instance().debugLog(true, TAG, "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        DisplayLogger.instance().debugLog(true, TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DisplayLogger.instance().debugLog(true, TAG, "onDestroy");

        // Detaching the client stops late page events from reaching this fragment, and clearing
        // the callback drops its reference to the host.
        if (webView != null) {
            webView.setWebViewClient(null);
        }

        callback = null;


    }


    private final WebViewClient webViewClient = new WebViewClient() {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            DisplayLogger.instance().debugLog(true, TAG, "shouldOverrideUrlLoading->" + url);

            if (url.contains("ptracker://dismiss_ad")) {
                DisplayLogger.instance().debugLog(true, TAG, "dismiss_ad->");
                if (callback != null) {
                    callback.onAdDismiss();
                }
            }
            else if (url.contains("ptracker://join_patron")) {
                DisplayLogger.instance().debugLog(true, TAG, "join_patron->");
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                String urlString = sanitizer.getValue("url");

                if (callback != null) {
                    callback.onAdRemove(urlString);
                }
            }
            else if (url.contains("ptracker://visit_challenges")) {
                DisplayLogger.instance().debugLog(true, TAG, "visit_challenges->");
                if (callback != null) {
                    callback.onChallengesVisit();
                }
            }
            else if (url.contains("ptracker://visit_fullscreen")) {
                DisplayLogger.instance().debugLog(true, TAG, "visit_fullscreen->");
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                String urlString = sanitizer.getValue("url");

                if (callback != null) {
                    callback.onFullscreenVisit(urlString);
                }
            }
            return true; // Indicates WebView to NOT load the url;
        }

        // This can fire again for later loads, and each time it sets the flag and notifies the
        // host.
        public void onPageFinished(WebView view, String url) {
            DisplayLogger.instance().debugLog(true, TAG, "onPageFinished" + url);

            hasSuccesfullLoadedPage = true;

            if (callback != null) {
                callback.onAdLoadingComplete();
            }
        }

        // Errors after a page has finished loading are only logged.
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            DisplayLogger.instance().debugLog(true, TAG, "onReceivedError" + failingUrl);
            if (!hasSuccesfullLoadedPage) {
                if (callback != null) {
                    callback.onAdLoadingError();
                }
            }
        }

        // Below API 21 this method only logs the view's URL and never reports to the callback.
        public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            DisplayLogger.instance().debugLog(true, TAG, "onReceivedHttpError" + view.getUrl());

            // getReasonPhrase and getStatusCode need API 21, so they are logged only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DisplayLogger.instance().debugLog(true, TAG, "onReceivedHttpError->" + errorResponse.getReasonPhrase());
                DisplayLogger.instance().debugLog(true, TAG, "onReceivedHttpError->" + errorResponse.getStatusCode());
            }

            // Same rule as onReceivedError: only main-frame failures before the first onPageFinished
            // count as a loading error.
            if (!hasSuccesfullLoadedPage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && request.isForMainFrame()) {
                if (callback != null) {
                    callback.onAdLoadingError();
                }
            }
        }

    };


    /**
     * Replaces any earlier callback; passing null silences every event.
     */
    public void setCallback(InterstitialFragmentCallback cb) {
        callback = cb;
    }

    /**
     * When called again by the host, this resets the error gate before loading so failures on the
     * new page are reported. It does nothing until onCreateView has found the view. invalidate is
     * called so the view redraws after the mask color changes.
     */
    public void loadWebView(String urlString, String maskColorString) {

        DisplayLogger.instance().debugLog(true, TAG, "loadWebView->" + urlString);

        if (webView != null) {
            hasSuccesfullLoadedPage = false;
            webView.setMaskColor(maskColorString);
            webView.loadUrl(urlString);
            webView.invalidate();
        }
    }


    public interface InterstitialFragmentCallback {

        public void onAdDismiss();

        public void onAdRemove(String urlString);

        public void onChallengesVisit();

        public void onFullscreenVisit(String urlString);

        public void onAdLoadingComplete();

        public void onAdLoadingError();

        public void onFragmentResumed(InterstitialFragment fragment);

    }

    public boolean isShouldCleanUpFragment() {
        return shouldCleanUpFragment;
    }

    public void setIsShouldCleanUpFragment(boolean shouldCleanUpFragment) {
        this.shouldCleanUpFragment = shouldCleanUpFragment;
    }

    public boolean isShouldAddFragment() {
        return shouldAddFragment;
    }

    public void setShouldAddFragment(boolean shouldAddFragment) {
        this.shouldAddFragment = shouldAddFragment;
    }
}
