/*
 * Small working replacement of Turbolinks Android's TurbolinksAdapter (com.basecamp:turbolinks, not served by
 * Maven Central): what a TurbolinksSession tells the screen that hosts it.
 */
package com.basecamp.turbolinks;

public interface TurbolinksAdapter {

    /** The page of a visit finished loading in the WebView. */
    void onPageFinished();

    /** The WebView could not load the page (a WebViewClient.ERROR_* code). */
    void onReceivedError(int errorCode);

    /** The page asked to be loaded again from the start. */
    void pageInvalidated();

    /** The server answered the visit with an HTTP error status. */
    void requestFailedWithStatusCode(int statusCode);

    /** A visit ended with its page on screen. */
    void visitCompleted();

    /** The page wants to go to location; action is "advance" (a new screen) or "replace" (this one). */
    void visitProposedToLocationWithAction(String location, String action);
}
