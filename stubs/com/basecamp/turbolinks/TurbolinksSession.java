/*
 * Small working replacement of Turbolinks Android's TurbolinksSession (com.basecamp:turbolinks, not served by
 * Maven Central). One WebView shared by the screens that use the default session: a visit puts the WebView in
 * the screen's TurbolinksView and loads the location; the WebView's page events go to the screen's
 * TurbolinksAdapter (page finished, visit completed, load error, HTTP error status), and a link the page
 * follows is proposed to the adapter as an "advance" instead of being loaded in place. A page script can
 * propose a location itself through the TurbolinksNative JavaScript object.
 */
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TurbolinksSession {

    private static final String ACTION_ADVANCE = "advance";

    private static TurbolinksSession defaultInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MutableContextWrapper contextWrapper;
    private final WebView webView;
    private TurbolinksAdapter adapter;
    private TurbolinksView view;
    private boolean restoreWithCachedSnapshot;
    // True once a visit has completed since the session was made or reset to a cold boot.
    private boolean coldBootDone;
    private boolean visitInProgress;
    private boolean visitFailed;

    public static TurbolinksSession getDefault(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new TurbolinksSession(context);
        }
        return defaultInstance;
    }

    public static void resetDefault() {
        defaultInstance = null;
    }

    private TurbolinksSession(Context context) {
        contextWrapper = new MutableContextWrapper(context);
        webView = new WebView(contextWrapper);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new NativeBridge(), "TurbolinksNative");
        webView.setWebViewClient(new SessionWebViewClient());
    }

    public TurbolinksSession activity(Activity activity) {
        contextWrapper.setBaseContext(activity);
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        this.view = view;
        return this;
    }

    public TurbolinksSession restoreWithCachedSnapshot(boolean restoreWithCachedSnapshot) {
        this.restoreWithCachedSnapshot = restoreWithCachedSnapshot;
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    /** The next visit loads its page in full, even one asked to restore. */
    public void resetToColdBoot() {
        coldBootDone = false;
        visitInProgress = false;
    }

    /**
     * The library throws here if activity, adapter or view is unset; this checks none, and skips
     * attaching when the view is null.
     */
    public void visit(String location) {
        if (view != null) {
            view.attachWebView(webView);
        }
        boolean restore = restoreWithCachedSnapshot;
        restoreWithCachedSnapshot = false;
        // A restore of the page the WebView still shows keeps that page: the visit completes at once.
        if (restore && coldBootDone && !visitInProgress && location != null && location.equals(webView.getUrl())) {
            final TurbolinksAdapter restoredAdapter = adapter;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    restoredAdapter.visitCompleted();
                }
            });
            return;
        }
        visitInProgress = true;
        visitFailed = false;
        // Every visit is a full page load here; the library, after its first page, visits through
        // the Turbolinks JavaScript.
        webView.loadUrl(location);
    }

    public void visitProposedToLocationWithAction(String location, String action) {
        adapter.visitProposedToLocationWithAction(location, action);
    }

    private class SessionWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A server redirect of the page being loaded is followed in place.
            if (request.isRedirect()) {
                return false;
            }
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            visitProposedToLocationWithAction(url, ACTION_ADVANCE);
            return true;
        }

        /**
         * pageInvalidated is never called in this stub; the library calls it when the page's
         * tracked assets change.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            adapter.onPageFinished();
            if (visitInProgress) {
                visitInProgress = false;
                if (!visitFailed) {
                    coldBootDone = true;
                    adapter.visitCompleted();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            visitFailed = true;
            adapter.onReceivedError(errorCode);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                visitFailed = true;
                adapter.requestFailedWithStatusCode(errorResponse.getStatusCode());
            }
        }
    }

    private class NativeBridge {

        @JavascriptInterface
        public void visitProposedToLocationWithAction(final String location, final String action) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TurbolinksSession.this.visitProposedToLocationWithAction(location, action);
                }
            });
        }
    }
}
