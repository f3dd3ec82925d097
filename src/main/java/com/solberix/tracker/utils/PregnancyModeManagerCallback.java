package com.solberix.tracker.utils;

/**
 * Callback for the result of fetching articles.
 */
public interface PregnancyModeManagerCallback {
    /**
     * Called with the response body once articles have been fetched.
     */
    void fetchingArticlesComplete(String responseData);
    void fetchingArticlesFailed(String hTTPCallErrMsg);
}//PregnancyModeManagerCallback
