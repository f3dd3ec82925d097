/*
 * Small working replacement of Turbolinks Android's TurbolinksView (com.basecamp:turbolinks, not served by
 * Maven Central): the frame a TurbolinksSession puts its WebView in.
 */
package com.basecamp.turbolinks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class TurbolinksView extends FrameLayout {

    public TurbolinksView(Context context) {
        super(context);
    }

    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void attachWebView(WebView webView) {
        if (webView.getParent() == this) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
