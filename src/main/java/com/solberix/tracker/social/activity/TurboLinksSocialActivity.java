/*
 * Hosts a screen that shows web social or health content in a TurboLinksFragment, with three
 * WebViews beside it: a menu, a login WebView and one that receives POST results.
 * updateChangeInStatus reads the UserAccountEngine status and, when the account is active, posts
 * the user's token into the login WebView through authenticate(). The navigation that follows is
 * taken as a successful sign-in and starts the first page visits; load errors become either
 * dialogs or account-status broadcasts. Menu taps, POST redirects and notification taps all reach
 * the fragment through visitLinkInFragment. Local broadcasts registered in onCreate tie the
 * activity to the rest of the app, and a static heartbeat runs every ten minutes while the social
 * account is active.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.RemoteNotificationUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 *  This is the main class for the TurboLinks implementation for Social Tracker as well as Health Tracker.
 * **/

public class TurboLinksSocialActivity extends SuperActivity {

    //region Variables
    //==============================================================================================

    public static final int REVISIT_CHANCES = 3;
    /**
     * Action strings for local broadcasts. The activity sends REVISIT_LINK,
     * SHOW_AUTHENTICATION_ALERT, ACCOUNT_STATUS_CHANGE and GO_BACK_PREVIOUS_PAGE. It listens for
     * RESET_ATTEMPT_COUNT, AUTHENTICATION_ERROR and the two highlight removals.
     */
    public static final String REVISIT_LINK_NOTIFICATION = "RevisitLinkNotification";
    public static final String RESET_ATTEMPT_COUNT_NOTIFICATION = "ResetRevisitAttemptCountNotification";
    public static final String GO_BACK_PREVIOUS_PAGE_NOTIFICATION = "GoBackPreviousPageNotification";
    public static final String SHOW_AUTHENTICATION_ALERT_NOTIFICATION = "ShowAuthenticationAlertNotification";
    public static final String ACCOUNT_STATUS_CHANGE_NOTIFICATION = "AccountStatusChangeNotification";
    public static final String AUTHENTICATION_ERROR_NOTIFICATION = "AuthenticationErrorNotification";
    public static final String REMOVE_CHAT_HIGHLIGHT_NOTIFICATION = "RemoveChatHighlightNotification";
    public static final String REMOVE_FOLLOWING_HIGHLIGHT_NOTIFICATION = "RemoveFollowingHighlightNotification";
    /**
     * Delay between heartbeats in milliseconds: 10 * 60 * 1000 = 600,000.
     */
    private static final int TEN_MINUTES_INTERVAL = 10 * 60 * 1000;
    public static ACCOUNT_STATUS accountStatus;
    /**
     * Built once when the class loads. loadMenuURL appends the query string to a local copy, so
     * this constant never changes.
     */
    private static final String MENU_URL = CommonUtils.getWebSocialUrlStringWithMethod("menu.php");

    /**
     * Maps a skin name to the hex colour code that loadMenuURL sends as the menu page's color
     * parameter. A skin missing from this map gets the fallback code chosen in loadMenuURL.
     */
    private final Map<String,String> bgTitleColor = new HashMap<>();

    private TurboLinksFragment turboLinksFragment;

    private WebView menuWebView;
    private WebView loginWebView;
    private WebView postReceiverWebView;

    /**
     * Becomes true only in the login WebView's navigation handler and is reset to false whenever
     * authentication restarts. Menu taps made while it is false are deferred through
     * skippedMenuURLString.
     */
    private boolean isAccountAuthenticated;
    /**
     * Set by the native-login broadcast. While true, updateChangeInStatus reboots the fragment's
     * session, and the next successful authentication reloads the menu and the first tab as on a
     * fresh start.
     */
    private boolean hasLoggedInNatively = false;
    /**
     * True from onCreate until the first successful authentication or the first onPause. While
     * true, failures are shown as dialogs with the progress overlay, rather than sent as
     * ACCOUNT_STATUS_CHANGE broadcasts.
     */
    private boolean isActivityJustCreated;
    /**
     * Read from the "from_notification" extra. It is consumed after the first successful
     * authentication, so the notification page is opened only once.
     */
    private boolean isLaunchedFromNotification;
    /**
     * True between onStart and onStop. updateChangeInStatus disables the menu only while the
     * screen is visible.
     */
    private boolean isActivityVisible;
    /**
     * Set when a menu tap forces a reconnect or re-authentication, so that a failure answering the
     * user's own tap is shown as a dialog even after the first load.
     */
    private boolean attemptedToVisitAfterError;

    /**
     * The in-flight resend-activation request. It is cancelled in onPause and cleared once
     * RequestHandler has handled its result.
     */
    private NetworkRequest resendActivationRequest;
    /**
     * The menu URL tapped while authentication was still running. Only the latest tap is kept, and
     * an empty string means nothing is pending.
     */
    private String skippedMenuURLString = "";
    /**
     * Number of revisits made after authentication errors. It runs from 0 up to REVISIT_CHANCES
     * and is reset to 0 when the limit is reached, on a reset broadcast, or in onRestart.
     */
    private int canRevisitAttempt = 0;
    /**
     * Records an authentication error that arrived before the account was authenticated. It is
     * acted on once the login WebView reports success.
     */
    private boolean didReceiveAuthenticationError = false;
    /**
     * Static, so every instance shares a single heartbeat loop, and the static
     * stopHeartBeatRepeatingTask can reach it without an instance.
     */
    private static Runnable repeatingHandlerTask;
    private static Handler repeatingHandler;

    /**
     * Defaults to social mode unless the intent carries "social_mode". In health mode the menu is
     * hidden and the first page is health_home.php.
     */
    private boolean isSocialMode = true;
    /**
     * Set in onActivityResult when a child screen returns next_action "reload". onRestart consumes
     * it to revisit the current link instead of only restarting the view.
     */
    private boolean reloadContents = false;

    /**
     * States sent under the "account_status" extra of ACCOUNT_STATUS_CHANGE_NOTIFICATION and
     * pushed into the fragment's account status.
     */
    public enum ACCOUNT_STATUS {
        PROCESSING,
        AUTHENTICATED,
        LOGIN_ERROR,
        AUTHENTICATION_ERROR
    }

    /**
     * Instance of UserStateChangedReceiver for responding to changes in user account
     */
    private final BroadcastReceiver userStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recomputes the whole screen state from the current engine status, rather than acting
            // on the intent's contents.
            updateChangeInStatus();
        }

    };

    /**
     * BroadcastReceiver called when an user logs into WebSocial from Native App
     */
    private final BroadcastReceiver didLoggedInNativelyNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only records the login. The effect comes at the next updateChangeInStatus and at the
            // next successful authentication.
            hasLoggedInNatively = true;
        }
    };

    /**
     * BroadcastReceiver called when an user logs out from WebSocial
     */
    private final BroadcastReceiver loggedOutOfWebSocialSuccessfulyUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Deluxe builds recompute the state in place. Other builds close the screen through
            // onBackPressed, which also unregisters these receivers.
            if(ApplicationPeriodTrackerLite.isDeluxe()) {
                updateChangeInStatus();
            } else {
                onBackPressed();
            }
        }
    };

    /**
     * BroadcastReceiver called when resending the activation email is requested
     */
    private final BroadcastReceiver requestResendActivationNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestResendActivation();
        }
    };

    /**
     * BroadcastReceiver called when sending the current contacts is requested
     */
    private final BroadcastReceiver sendContactsNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendInviteToContacts();
        }
    };

    /**
     * BroadcastReceiver called when an authentication error is reported; retries the visit
     * when the account is authenticated
     */
    private final BroadcastReceiver authenticationErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("authenticationErrorReceiver:onReceive");
            // The flag is raised even when not yet authenticated, so the login WebView's success
            // handler can run the revisit later. When already authenticated, the revisit runs at
            // once.
            didReceiveAuthenticationError = true;
            if(isAccountAuthenticated) {
                processRevisitAfterFailedAuthentication();
            }
        }
    };

    /**
     * BroadcastReceiver called to reset the authentication error revisit count
     */
    private final BroadcastReceiver resetRevisitAttemptCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("resetRevisitAttemptCountReceiver:onReceive");
            // Lets other parts of the app restart the revisit budget, for example after a page
            // loads correctly.
            resetRevisitAttempt();
        }
    };

    /**
     * BroadcastReceiver to remove the chat tab highlight in the menu
     */
    private final BroadcastReceiver removeChatHighlightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("removeChatHighlightReceiver:onReceive");
            // Forwards a remove_highlight_chat_tab message into the menu page.
            clearChatHighlight();
        }
    };

    /**
     * BroadcastReceiver to remove the following tab highlight in the menu
     */
    private final BroadcastReceiver removeFollowingHighlightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("removeFollowingHighlightReceiver:onReceive");
            // Forwards a remove_highlight_following_tab message into the menu page.
            clearFollowingHighlight();
        }
    };

    /**
     * requestHandler receives the resend-activation network result, and responseHandler receives
     * messages from the fragment's native interface. Both hold the activity only through weak
     * references.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);
    private final ResponseHandler responseHandler = new ResponseHandler(this);
    //==============================================================================================
    //endregion

    //region Activity Lifecycle and Management Methods
    //==============================================================================================

    /**
     * Sets up the views, webviews and broadcast receivers
     * @param savedInstanceState Bundle from previous state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbolinks_social);

        // Extras are optional. Without them the screen starts in social mode with the layout's
        // default title and is not treated as launched from a notification.
        Intent fromNavion = getIntent();
        Bundle acctActBundle = fromNavion.getExtras();
        if (acctActBundle != null) {
            isLaunchedFromNotification = acctActBundle.getBoolean("from_notification");
            // The containsKey check keeps the default of true when the key is absent, instead of
            // taking getBoolean's false.
            if (acctActBundle.containsKey("social_mode")) {
                isSocialMode = acctActBundle.getBoolean("social_mode");
            }
            String title_str = acctActBundle.getString("activity_title");
            if (title_str != null) {
                TextView titleText = findViewById(R.id.textview_tl_social_title);
                titleText.setText(title_str);
            }
        }

        //Consume touches on the progress overlay
        findViewById(R.id.layout_authentication_progress).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch on the overlay, so the menu WebView
                // underneath cannot be tapped while authentication is in progress.
                view.performClick();
                return true;
            }
        });

        showLogs = true;
        // region Hex color for differnet skins for action bar
        //==========================================================================================
        bgTitleColor.put("theme_beachyg_", "33ade3");
        bgTitleColor.put("theme_fantasyg_", "381B5E");
        bgTitleColor.put("theme_girlyg_", "4A261C");
        bgTitleColor.put("theme_glamg_", "996359");
        bgTitleColor.put("theme_glowg_", "0F2272");
        bgTitleColor.put("theme_holidayg_", "33ADE3");
        bgTitleColor.put("theme_luxg_", "33C7E3");
        bgTitleColor.put("theme_natureg_", "4A8000");
        bgTitleColor.put("theme_outdoorsyg_", "0082AB");
        bgTitleColor.put("theme_partyg_", "78478F");
        bgTitleColor.put("theme_retrog_", "007DB2");
        bgTitleColor.put("theme_stageg_", "3D2E29");
        //==========================================================================================
        // endregion

        skinName = ApplicationPeriodTrackerLite.getSkin();

        // The fragment is only created here. It is added to the layout by the first
        // visitLinkInFragment call. Passing responseHandler lets messages from the web pages reach
        // ResponseHandler.handleMessage.
        turboLinksFragment = new TurboLinksFragment();
        turboLinksFragment.setSocialMode(isSocialMode);
        turboLinksFragment.createNativeAppInterfaceWithHandler(responseHandler);

        // Every registration below must have a matching call in unregisterReceivers. Otherwise the
        // receiver keeps the activity reachable after it finishes.
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this)
                .registerReceiver(userStateChangedReceiver,
                new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this)
                .registerReceiver(didLoggedInNativelyNotificationReceiver,
                new IntentFilter("TURBO_LINKS_NATIVE_LOGIN"));

        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this)
                .registerReceiver(loggedOutOfWebSocialSuccessfulyUpdateReceiver,
                new IntentFilter("TURBO_LINKS_NATIVE_LOGOUT_DONE"));
        
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this)
                .registerReceiver(requestResendActivationNotificationReceiver,
                new IntentFilter("TURBO_LINKS_REQUEST_RESEND"));

        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this)
                .registerReceiver(sendContactsNotificationReceiver,
                new IntentFilter("TURBO_LINKS_SEND_CONTACTS"));

        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this)
                .registerReceiver(authenticationErrorReceiver,
                new IntentFilter(AUTHENTICATION_ERROR_NOTIFICATION));

        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this)
                .registerReceiver(resetRevisitAttemptCountReceiver,
                new IntentFilter(RESET_ATTEMPT_COUNT_NOTIFICATION));

        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this)
                .registerReceiver(removeChatHighlightReceiver,
                new IntentFilter(REMOVE_CHAT_HIGHLIGHT_NOTIFICATION));

        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this)
                .registerReceiver(removeFollowingHighlightReceiver,
                new IntentFilter(REMOVE_FOLLOWING_HIGHLIGHT_NOTIFICATION));

        // Set before the WebViews and updateChangeInStatus run, so the first status check shows
        // the progress overlay and reports errors as dialogs.
        isActivityJustCreated = true;
        isActivityVisible = true;

        //region Menu View Webview Configuration
        //==========================================================================================
        menuWebView = findViewById(R.id.webView_menu);
        // Only social mode uses the menu. Health mode hides it and never loads menu.php into it.
        if (isSocialMode) {
            menuWebView.setVisibility(View.VISIBLE);
            WebSettings menuWebSettings = menuWebView.getSettings();
            menuWebSettings.setJavaScriptEnabled(true);
            menuWebSettings.setDomStorageEnabled(true);
            // Caching is turned off so each load reflects the current moderator flags and colour
            // sent in the query string.
            menuWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            menuWebView.setVisibility(View.VISIBLE);
            menuWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String webviewURLString) {
                    // Every menu link is intercepted, and the return true below keeps the menu
                    // page itself in place. On an engine ERROR the tap restarts the engine and
                    // marks a retry. When the account is ACTIVE or CONNECTING but not yet
                    // authenticated, the URL is parked and replayed after login. Any other status
                    // visits at once.
                    if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ERROR) {
                        attemptedToVisitAfterError = true;
                        showProgressViewLayout();
                        TextView progressTextView = findViewById(R.id.textview_authentication_title);
                        progressTextView.setText(TurboLinksSocialActivity.this.getString(R.string.connecting_text));
                        UserAccountEngine.start();
                    } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE ||
                            UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
                        // Authentication has finished, so the tapped URL can be routed straight to
                        // the fragment.
                        if (isAccountAuthenticated) {
                            parseAndVisitMenuURLString(webviewURLString);
                        } else {
                            // Re-authentication starts only when the fragment is added and reports
                            // an authentication error. Otherwise a login is assumed to be already
                            // running, and the tap just waits.
                            if (turboLinksFragment.isAdded() && turboLinksFragment.getAccountStatus() == ACCOUNT_STATUS.AUTHENTICATION_ERROR) {
                                attemptedToVisitAfterError = true;
                                TextView progressTextView = findViewById(R.id.textview_authentication_title);
                                progressTextView.setText(TurboLinksSocialActivity.this.getString(R.string.authenticating_text));
                                authenticate();
                            }
                            showProgressViewLayout();
                            // Replayed by the login WebView's success handler once it sees a
                            // non-empty value.
                            skippedMenuURLString = webviewURLString;
                        }
                    } else {
                        // Statuses such as logged out, inactive or invalid need no login, so the
                        // visit goes ahead. The completion helpers then add logged_out or inactive
                        // flags to the URL.
                        parseAndVisitMenuURLString(webviewURLString);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                }
            });
        } else {
            menuWebView.setVisibility(View.GONE);
        }
        //==========================================================================================
        //endregion

        //region Authentication WebView Configuration
        //==========================================================================================
        loginWebView = findViewById(R.id.webview_login);
        loginWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                // Any navigation the login WebView attempts after authenticate() posts is treated
                // as a successful sign-in, and the target is never loaded because true is
                // returned. The posted redirect_url is expected to cause this navigation.
                if (turboLinksFragment != null) {
                    turboLinksFragment.setTransitioningToLogin(false);
                    setAuthenticationStatus(true);
                    // The broadcast goes through the application context's manager, so listeners
                    // outside this activity also learn that the account is now authenticated.
                    Intent intent = new Intent(ACCOUNT_STATUS_CHANGE_NOTIFICATION);
                    intent.putExtra("account_status", ACCOUNT_STATUS.AUTHENTICATED);
                    LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
                            .sendBroadcast(intent);
                    attemptedToVisitAfterError = false;
                    if (isSocialMode) {
                        // On a first load or after a native login, the menu and the root tab are
                        // built from scratch, and both flags are cleared so later authentications
                        // do not rebuild them again.
                        if (isActivityJustCreated || hasLoggedInNatively) {
                            isActivityJustCreated = false;
                            hasLoggedInNatively = false;
                            loadMenuURL();
                            // Moderators in moderator mode start on abuse_report.php. Everyone
                            // else starts on following.php, with onboarding or status flags added
                            // by getCompleteFollowingTabUrlString.
                            if(isInModeratorMode()) {
                                String abuseReportString = getUrlStringWithMethod("abuse_report.php");
                                visitLinkInFragment(abuseReportString, "replace", true, "abuse_report");
                            } else {
                                String followingURLString = getUrlStringWithMethod("following.php");
                                followingURLString = getCompleteFollowingTabUrlString(followingURLString);
                                visitLinkInFragment(followingURLString, "replace", true, "following");
                            }

                            // The notification is processed after the root tab is requested. In
                            // social mode it loads open_page.php into postReceiverWebView, and the
                            // redirect from that load is then visited on top of the root tab.
                            if (isLaunchedFromNotification) {
                                isLaunchedFromNotification = false;
                                processNotificationEvent();
                            }
                        } else if (skippedMenuURLString.length() > 0) {
                            // When the user tries to visit while authenticating
                            displayLogs("shouldOverrideUrlLoading-> login okay: " + skippedMenuURLString);
                            parseAndVisitMenuURLString(skippedMenuURLString);
                            skippedMenuURLString = "";
                        }
                        // An authentication error reported before sign-in completed now counts
                        // against the revisit budget.
                        if(didReceiveAuthenticationError) {
                            processRevisitAfterFailedAuthentication();
                        }
                    } else {
                        // Health mode visits health_home.php only on first creation. The fragment
                        // is told beforehand whether the screen was launched from a notification.
                        if (isActivityJustCreated) {
                            turboLinksFragment.setIsLaunchedFromNotification(isLaunchedFromNotification);
                            String healthURLString = getUrlStringWithMethod("health_home.php");
                            visitLinkInFragment(healthURLString, "replace", false, "");
                        }
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The isDestroyed guard matters because onDestroy sets menuWebView to null, and
                // this callback can still arrive afterwards.
                if (!isDestroyed()) {
                    displayLogs("onPageFinished");
                    // While the fragment reports an authentication error, the overlay stays up
                    // with its text and spinner hidden, so the page behind it cannot be used.
                    // Otherwise the overlay is removed.
                    if (turboLinksFragment != null && turboLinksFragment.isAdded() &&
                            turboLinksFragment.getAccountStatus() == ACCOUNT_STATUS.AUTHENTICATION_ERROR) {
                        leaveBlankProgress();
                    } else {
                        hideProgressViewLayout();
                    }
                    // Re-enables the menu that updateChangeInStatus disabled before
                    // authenticating.
                    menuWebView.setEnabled(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                if (!isDestroyed()) {
                    displayLogs("onReceivedError");
                    menuWebView.setEnabled(true);
                    if (turboLinksFragment != null && turboLinksFragment.isAdded()) {
                        // Marks the fragment's account as failed, which the menu tap handler
                        // checks before starting a new authentication.
                        turboLinksFragment.setAccountStatus(ACCOUNT_STATUS.AUTHENTICATION_ERROR);
                    }
                    // The user is waiting on the first load or on their own retry, so a dialog is
                    // shown. Otherwise the failure is only broadcast as AUTHENTICATION_ERROR for
                    // other listeners.
                    if (isActivityJustCreated || attemptedToVisitAfterError) {
                        attemptedToVisitAfterError = false;
                        displayLogs("onReceivedError");
                        showOKAlertDialog(getString(R.string.authentication_failed_text), getString(R.string.activity_backup_custom_dialog_there_was), null);
                        leaveBlankProgress();
                    } else {
                        displayLogs("onReceivedError");
                        Intent intent = new Intent(ACCOUNT_STATUS_CHANGE_NOTIFICATION);
                        intent.putExtra("account_status", ACCOUNT_STATUS.AUTHENTICATION_ERROR);
                        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
                                .sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP errors are reported for every resource; only the page's own counts.
                if (!isDestroyed() && request.isForMainFrame()) {
                    // Same handling as onReceivedError, applied to HTTP error status codes on the
                    // main page.
                    displayLogs("onReceivedHttpError");
                    menuWebView.setEnabled(true);
                    if (turboLinksFragment != null && turboLinksFragment.isAdded()) {
                        turboLinksFragment.setAccountStatus(ACCOUNT_STATUS.AUTHENTICATION_ERROR);
                    }
                    if (isActivityJustCreated || attemptedToVisitAfterError) {
                        attemptedToVisitAfterError = false;
                        displayLogs("onReceivedHttpError activity visible");
                        showOKAlertDialog(getString(R.string.authentication_failed_text), getString(R.string.activity_backup_custom_dialog_there_was), null);
                        leaveBlankProgress();
                    } else {
                        displayLogs("onReceivedHttpError broadcast");
                        Intent intent = new Intent(ACCOUNT_STATUS_CHANGE_NOTIFICATION);
                        intent.putExtra("account_status", ACCOUNT_STATUS.AUTHENTICATION_ERROR);
                        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
                                .sendBroadcast(intent);
                    }
                }
            }
        });
        //==========================================================================================
        //endregion

        //region Post Receiver WebView Configuration
        //==========================================================================================
        postReceiverWebView = findViewById(R.id.webview_post_requests);
        // Receives form POSTs (switch account, invite friends) and the notification open_page.php
        // load. Each navigation those pages attempt is intercepted and routed into the fragment.
        postReceiverWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                // Invite URLs carry comma-joined name lists, and a literal '&' inside them would
                // split the query. Each '&' inside the first-names and last-names parts is turned
                // into %26. For example, "first_names=A&B&last_names=C" becomes
                // "first_names=A%26B&last_names=C".
                if (urlString.contains("invite_friends")) {
                    // Make a string to be used for moving through the contents of the URL
                    String escapedSearch1 = urlString;
                    // Holds the URL after the first names part has been escaped
                    String unescapedSearch1 = "";

                    // Both markers are searched from the start of the URL. The first-names part
                    // runs from "first_names" up to the character before "last_names", which is
                    // the '&' that separates the two parameters.
                    int firstIndex = -1;
                    firstIndex = escapedSearch1.indexOf("first_names", firstIndex + 1);

                    int lastIndex = -1;
                    lastIndex = escapedSearch1.indexOf("last_names", lastIndex + 1);

                    // Escape every '&' inside the first names part
                    String firstFile = escapedSearch1.substring(firstIndex, lastIndex - 1);
                    int count1 = firstFile.length();
                    int counter1 = 0;
                    String unescapedSearch2 = "";
                    while (counter1 < count1) {
                        char temp = firstFile.charAt(counter1);
                        if (temp == '&') {
                            unescapedSearch2 = unescapedSearch2 + "%26";
                        } else {
                            unescapedSearch2 = unescapedSearch2 + temp;
                        }
                        counter1++;
                    }
                    // String.replace substitutes the escaped copy for the original part.
                    unescapedSearch1 = unescapedSearch1 + escapedSearch1.replace(firstFile, unescapedSearch2);
                    escapedSearch1 = unescapedSearch1;
                    // Searched again because escaping can lengthen the string and move the
                    // position of "last_names".
                    lastIndex = escapedSearch1.indexOf("last_names", 0);

                    // The last-names part runs to the end of the URL, so any parameters after it
                    // are escaped as well.
                    String secondFile = escapedSearch1.substring(lastIndex, escapedSearch1.length());
                    counter1 = 0;
                    count1 = secondFile.length();
                    String unescapedSearch3 = "";
                    while (counter1 < count1) {
                        char temp = secondFile.charAt(counter1);
                        if (temp == '&') {
                            unescapedSearch3 = unescapedSearch3 + "%26";
                        } else {
                            unescapedSearch3 = unescapedSearch3 + temp;
                        }
                        counter1++;
                    }

                    // Append the secondly modified string to escapedString.
                    escapedSearch1 = escapedSearch1.replace(secondFile, unescapedSearch3);

                    // Pushed onto the fragment's history with "advance", rather than replacing the
                    // current page.
                    visitLinkInFragment(escapedSearch1, "advance", false, "");
                } else if(urlString.contains("following")) {
                    //Start From Scratch
                    loadMenuURL();
                    String followingURLString = getCompleteFollowingTabUrlString(urlString);
                    visitLinkInFragment(followingURLString, "replace", false, "");
                } else {
                    // Other redirects are pushed onto the fragment's history with "advance".
                    visitLinkInFragment(urlString, "advance", false, "following");
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }
        });
        //==========================================================================================
        //endregion

        updateChangeInStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "onDestroy");
        // Receivers are unregistered here as well, for when the activity ends without
        // onBackPressed.
        unregisterReceivers();
        // The fragment is removed only when it was added, and the reference is then dropped. Later
        // handlers guard on null, such as updateChangeInStatus and the login WebView callbacks.
        if(turboLinksFragment != null && turboLinksFragment.isAdded()) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(turboLinksFragment).commit();
            turboLinksFragment = null;
        }
        if (menuWebView != null) {
            menuWebView.stopLoading();
            // Detaching the client stops menu callbacks from reaching this destroyed instance.
            menuWebView.setWebViewClient(null);
            menuWebView = null;
        }
        // Clears the app-wide top-most reference that onStart set.
        ApplicationPeriodTrackerLite.setTopMostSocialActivity(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        displayLogs("onRestart");
        // onRestart runs before onStart, so the top-most reference still names the social activity
        // that started last. If that is another instance, this screen was covered by it, and its
        // content is refreshed: a full revisit when reloadContents is set, otherwise a lighter
        // restart.
        if(ApplicationPeriodTrackerLite.getTopMostSocialActivity() != TurboLinksSocialActivity.this) {
            if (turboLinksFragment.isAdded()) {
                if (reloadContents) {
                    displayLogs("onRestart->reload");
                    reloadContents = false;
                    turboLinksFragment.revisitLink();
                } else {
                    turboLinksFragment.restartedView();
                }
            }
        } else {
            // This instance was already the top-most one, so only the revisit budget is restored.
            resetRevisitAttempt();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isActivityVisible = true;
        // Marks this instance as the top-most social activity. onRestart compares against this
        // value.
        ApplicationPeriodTrackerLite.setTopMostSocialActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        displayLogs("onStop");
        isActivityVisible = false;
        // When the application reports that no activities are open, social mode stops the
        // heartbeat and disconnects the fragment's push connection, and health mode pauses the
        // workout.
        int openActivities = ApplicationPeriodTrackerLite.getOpenActivities();
        if (openActivities == 0) {
            if (isSocialMode) {
                stopHeartBeatRepeatingTask();
                if (turboLinksFragment.isAdded()) {
                    turboLinksFragment.disconnectPusher();
                }
            } else {
                if(turboLinksFragment.isAdded()) {
                    turboLinksFragment.sendPauseWorkout();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        //Check if from notification
        if (NotificationsUtils.isSocialNotificationTapped()) {
            NotificationsUtils.setIsSocialNotificationTapped(false);
            processNotificationEvent();
        } else if(RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped()) {
            RemoteNotificationUtil.getInstance().setIsHealthNotificationTapped(false);
            processNotificationEvent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After the first pause, failures are broadcast instead of being shown as dialogs, and any
        // pending retry marker is dropped.
        isActivityJustCreated = false;
        attemptedToVisitAfterError = false;
        if(resendActivationRequest != null) {
            // Cancels the pending resend request. RequestHandler skips messages whose what equals
            // REQUEST_CANCELLED, so no error dialog follows. The overlay is hidden here instead.
            resendActivationRequest.cancel(true);
            resendActivationRequest = null;
            hideProgressViewLayout();
        }
    }

    @Override
    protected void applySkin() {
        setBackgroundById(R.id.layout_tl_social_titlebar);
    }

    /**
     * Override method called when a started activity returns a result
     * @param requestCode Code the activity was started with
     * @param resultCode Result code returned by the activity
     * @param data Additional Data for result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled native login or signup drops the pending native-login flag. Any other result
        // recomputes the state, which starts authentication if the account is now active.
        if (requestCode == TurboLinksFragment.SOCIAL_LOGIN_REQUEST || requestCode == TurboLinksFragment.SOCIAL_SIGNUP_REQUEST) {
            if (resultCode == RESULT_CANCELED) {
                hasLoggedInNatively = false;
            } else {
                updateChangeInStatus();
            }
        } else if(requestCode == TurboLinksActivity.TL_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            displayLogs("onActivityResult->TurboLinksActivity.TL_ACTIVITY_REQUEST_CODE");
            // Reset first, so only a result whose next_action equals "reload" (case ignored) makes
            // onRestart revisit the link.
            reloadContents = false;
            // For a RESULT_OK from this request code, data must be non-null, because getExtras is
            // called on it directly.
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String nextAction = bundle.getString("next_action");
                if(nextAction != null && nextAction.equalsIgnoreCase("reload")) {
                    reloadContents = true;
                }
            }
        }
    }

    /**
     * Override method called when user goes back - unregisters the receivers, releases the login
     * webview and finishes the activity
     */
    @Override
    public void onBackPressed() {
        // Receivers are unregistered here and again in onDestroy, so an activity closed another
        // way does not keep them registered.
        unregisterReceivers();
        // menuWebView must still be non-null here, because it is used without a check. onDestroy
        // is the place that sets it to null.
        menuWebView.clearCache(true);
        if (loginWebView != null) {
            loginWebView.stopLoading();
            loginWebView.setWebViewClient(null);
            loginWebView = null;
        }
        if (isSocialMode) {
            // The static heartbeat is stopped as the social screen closes, so it does not keep
            // posting after the user leaves.
            stopHeartBeatRepeatingTask();
        }
        finish();
    }

    /**
     * Function returning to top level when user goes back
     * @param view View instance for back button
     */
    public void homeClick(View view) {
        // Health mode reports RESULT_OK to the screen that started it. Social mode leaves the
        // result unset.
        if (!isSocialMode) {
            setResult(RESULT_OK);
        }
        onBackPressed();
    }

    /**
     * Request Handler for handle network responses
     */
    private static class RequestHandler extends Handler {

        /**
         * Weak reference, so a queued message does not keep a finished activity in memory.
         * handleMessage skips the message when the activity has gone.
         */
        WeakReference<TurboLinksSocialActivity> parentReference;

        public RequestHandler(TurboLinksSocialActivity parentActivity) {
            super();
            parentReference = new WeakReference<>(parentActivity);
        }

        /**
         * Method called when there is any response from network for a particular request
         * @param msg Response Object
         */
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a Map holding "http_status", "request_name" and, on success,
            // "input_stream". For example, http_status "201" with request_name "resendActivation"
            // leads to processCorrectResponse with the stream's text.
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                TurboLinksSocialActivity parentActivity = parentReference.get();
                if (parentActivity != null) {
                    parentActivity.displayLogs("handleMessage");
                    // Every non-cancelled result ends the progress overlay shown by
                    // requestResendActivation, whether it succeeded or failed.
                    parentActivity.hideProgressViewLayout();
                    Map<String, Object> resp = (Map<String, Object>) msg.obj;
                    int httpStatus = Integer.valueOf(resp.get("http_status").toString());
                    String requestName = String.valueOf(resp.get("request_name"));
                    if (httpStatus == 200 || httpStatus == 201) {
                        String uiThreadResponse = resp.get("input_stream").toString();
                        parentActivity.processCorrectResponse(uiThreadResponse, requestName);
                    } else {
                        parentActivity.processErrorResponse(requestName);
                    }
                    // Cleared so that onPause does not try to cancel a request that has already
                    // finished.
                    parentActivity.resendActivationRequest = null;
                }
            }
        }
    }

    /**
     * Routes JSON messages from the fragment's native interface by their "to" field. Messages for
     * "menu_webview" are passed into the menu page, and "native_app" messages may trigger a
     * go-back broadcast.
     */
    private static class ResponseHandler extends Handler {

        private WeakReference<TurboLinksSocialActivity> parentRef;

        public ResponseHandler(TurboLinksSocialActivity parentActivity) {
            super();
            parentRef = new WeakReference<>(parentActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            TurboLinksSocialActivity parentActivity = parentRef.get();
            if(msg != null && parentActivity != null) {
                // msg.obj must be a JSONObject, for example
                // {"to":"native_app","body":"{\"action\":\"go_back_previous_page\",\"data\":\"{\\\"next_action\\\":\\\"reload\\\"}\"}"}.
                JSONObject messageData = (JSONObject)msg.obj;
                DisplayLogger.instance().debugLog(true, "**** TL", "after response handleMessage->" + messageData);

                String messageRecepient = CommonUtils.getStringValue("to", messageData);
                if (messageRecepient.equalsIgnoreCase("menu_webview")) {
                    // The whole message object, including "to", is passed to the menu page's
                    // postMessage as a JavaScript object literal.
                    String jsString = "javascript: postMessage (" + messageData + ")";
                    DisplayLogger.instance().debugLog(true, "**** TL", "handleMessage: jsstring->" + jsString);
                    parentActivity.menuWebView.evaluateJavascript(jsString, null);
                } else if (messageRecepient.equalsIgnoreCase("native_app")) {
                    String messageBody = CommonUtils.getStringValue("body", messageData);
                    JSONObject messageBodyData = CommonUtils.convertToJSONObject(messageBody);
                    if (messageBodyData != null) {
                        String messageAction = CommonUtils.getStringValue("action", messageBodyData);
                        String messageDetails = CommonUtils.getStringValue("data", messageBodyData);
                        // Only go_back_previous_page is handled. Its next_action is re-broadcast
                        // for other screens, and any other action is ignored.
                        if (messageAction.equalsIgnoreCase("go_back_previous_page")) {
                            JSONObject messageDataObject = CommonUtils.convertToJSONObject(messageDetails);
                            String nextAction = CommonUtils.getStringValue("next_action", messageDataObject);
                            Intent intent = new Intent(GO_BACK_PREVIOUS_PAGE_NOTIFICATION);
                            intent.putExtra("next_action", nextAction);
                            LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
                                    .sendBroadcast(intent);
                        }
                    }
                }
            }
        }
    }

    //==============================================================================================
    //endregion

    //region Webview Methods
    //==============================================================================================

    /**
     * Method used for Webviews for posting to websocial server
     * @param wView -> Webview in which this URL will be loaded
     * @param postURL -> URL for posting
     * @param postData -> parameters for posting using POST request.
     */
    private void sendPostRequestToWebview(WebView wView, String postURL, String postData) {
        if(wView != null) {
            // postData must already be form-encoded, because it is sent as the string's bytes in
            // the platform default charset. A null WebView makes this a no-op.
            wView.postUrl(postURL, postData.getBytes());
        }
    }

    /**
     * Method called when there is some change in status of Native App - such as logged in, logged out
     */
    private void updateChangeInStatus() {
        // After onDestroy the fragment reference is null, so broadcasts arriving late change
        // nothing.
        if(turboLinksFragment != null) {
            // The account is active and the profile is loaded. The user is treated as not yet
            // authenticated, the heartbeat starts if needed, and a new login is posted. The
            // ACCOUNT_STATUS_CHANGE broadcast then reports PROCESSING until the login WebView
            // succeeds or fails.
            if ((UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) &&
                    (UserAccountEngine.userInfo != null)) {
                attemptedToVisitAfterError = false;
                if (isSocialMode) {
                    // Safe to call repeatedly, because startHeartBeatRepeatingTask does nothing
                    // while a loop exists.
                    startHeartBeatRepeatingTask();
                }
                setAuthenticationStatus(false);
                // After a native login, the fragment's session is rebooted so pages load with the
                // new identity.
                if(turboLinksFragment.isAdded() && hasLoggedInNatively) {
                    turboLinksFragment.setTransitioningToLogin(true);
                    turboLinksFragment.rebootTLSession();
                }
                if (isActivityJustCreated) {
                    showProgressViewLayout();
                    TextView progressTextView = findViewById(R.id.textview_authentication_title);
                    progressTextView.setText(TurboLinksSocialActivity.this.getString(R.string.authenticating_text));
                }
                // The menu stays disabled until the login WebView's onPageFinished or an error
                // callback re-enables it.
                if (isActivityVisible) {
                    menuWebView.setEnabled(false);
                }
                authenticate();
                Intent intent = new Intent(ACCOUNT_STATUS_CHANGE_NOTIFICATION);
                intent.putExtra("account_status", ACCOUNT_STATUS.PROCESSING);
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
                        .sendBroadcast(intent);
            } else if ((UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) ||
                    (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_UNKNOWN)){
                displayLogs("updateChangeInStatus:CONNECTING");
                setAuthenticationStatus(false);
                Intent intent = new Intent(ACCOUNT_STATUS_CHANGE_NOTIFICATION);
                intent.putExtra("account_status", ACCOUNT_STATUS.PROCESSING);
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
                        .sendBroadcast(intent);
                if (isActivityJustCreated) {
                    showProgressViewLayout();
                    TextView progressTextView = findViewById(R.id.textview_authentication_title);
                    progressTextView.setText(TurboLinksSocialActivity.this.getString(R.string.connecting_text));
                }
            } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET) {
                displayLogs("updateChangeInStatus:NO INTERNET");
                attemptedToVisitAfterError = false;
                if (isActivityJustCreated) {
                    showOKAlertDialog(getString(R.string.error), getString(R.string.no_internet_text), null);
                    displayLogs("updateChangeInStatus:no internet");
                }
            } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ERROR) {
                displayLogs("updateChangeInStatus:ERROR");
                if(turboLinksFragment.isAdded()) {
                    turboLinksFragment.setAccountStatus(ACCOUNT_STATUS.LOGIN_ERROR);
                }
                if (isActivityJustCreated || attemptedToVisitAfterError) {
                    attemptedToVisitAfterError = false;
                    showOKAlertDialog(getString(R.string.login_failed_text), getString(R.string.activity_backup_custom_dialog_there_was), null);
                    leaveBlankProgress();
                } else {
                    Intent intent = new Intent(ACCOUNT_STATUS_CHANGE_NOTIFICATION);
                    intent.putExtra("account_status", ACCOUNT_STATUS.LOGIN_ERROR);
                    LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext())
                            .sendBroadcast(intent);
                }
            } else {
                // Remaining statuses, such as logged out, inactive or invalid. In social mode the
                // screen shows signed-out content. In health mode only the inactive and invalid
                // cases show an alert that closes the screen.
                if (isSocialMode) {
                    displayLogs("updateChangeInStatus:logged out");
                    stopHeartBeatRepeatingTask();
                    setAuthenticationStatus(false);
                    hideProgressViewLayout();
                    attemptedToVisitAfterError = false;
                    //Seamless logout
                    if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
                        // When the engine asks for social logout and the status is LOGGED_OUT, the
                        // web session is ended through login.php?action=logout. Otherwise the menu
                        // and the following tab are reloaded with logged_out or inactive flags.
                        if(UserAccountEngine.shouldSocialProcessLoggedOut &&
                                (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT)) {
                            final String loginActionString = getUrlStringWithMethod("login.php?action=logout");
                            visitLinkInFragment(loginActionString, "replace", false, "");
                        } else {
                            loadMenuURL();
                            menuWebView.setEnabled(true);
                            final String followingURLString = getUrlStringWithMethod("following.php");
                            visitLinkInFragment(getCompleteFollowingTabUrlString(followingURLString), "replace", true, "following");
                        }
                    } else {
                        showOKAlertDialog(getString(R.string.error), getString(R.string.no_internet_text), null);
                    }
                } else {
                    if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
                        // Pressing OK runs onBackPressed, which closes this screen.
                        showOKAlertDialog(getString(R.string.error), getString(R.string.dialog_inactive_account), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TurboLinksSocialActivity.this.onBackPressed();
                            }
                        });
                    } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
                        showOKAlertDialog(getString(R.string.error), getString(R.string.activity_log_in_invalid_email), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TurboLinksSocialActivity.this.onBackPressed();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Switches user account between regular user account and moderator account
     * @param switchToModerator true -> switch to moderator account
     */
    private void switchAccountType(boolean switchToModerator) {
        // For example, true posts an empty body to ".../switch_account.php?for_moderator=1". The
        // response's redirect is handled by postReceiverWebView's client.
        String urlString = "";
        if(switchToModerator) {
            urlString = getUrlStringWithMethod("switch_account.php") + "?for_moderator=1";
        } else {
            urlString = getUrlStringWithMethod("switch_account.php") + "?for_moderator=0";
        }
        String postString = "";
        sendPostRequestToWebview(postReceiverWebView, urlString, postString);
    }

    private void visitLinkInFragment(String urlString, String action, boolean shouldVisitRootPageContent, String tabIdentifier) {
        // Sends every visit into the fragment. On the first call the fragment is added with
        // url_string and action as arguments, and the tab parameters are not used. Afterwards, a
        // root-page request becomes a tab click plus tab switch, and any other request is a visit
        // with the given action.
        showLogs = true;
        if(!turboLinksFragment.isAdded()) {
            displayLogs("visitLinkInFragment:fragment not added->" + urlString);
            Bundle bundle = new Bundle();
            bundle.putString("url_string", urlString);
            bundle.putString("action", action);
            turboLinksFragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.view_social_fragment_container, turboLinksFragment, "turboLinksFragment");
            transaction.commit();
        } else {
            displayLogs("visitLinkInFragment:fragment added->" + urlString);
            // Root-page visits go through the tab-click path together with the tab identifier.
            // Other visits use only the URL and the action, such as "replace" or "advance".
            if(shouldVisitRootPageContent) {
                turboLinksFragment.visitLinkFromTabClick(urlString, tabIdentifier);
                turboLinksFragment.switchingTabs();
            } else {
                turboLinksFragment.visitLink(urlString, action);
            }
        }
    }

    /**
     * Parses the Menu URL to either switch the account type or visit the link in the fragment
     * @param urlString -> URL string to be parsed
     */
    private void parseAndVisitMenuURLString(String urlString) {
        if(urlString.equalsIgnoreCase("ptracker://switch_to_moderator_account")) {
            ApplicationPeriodTrackerLite.setIsSocialModerator(true);
            switchAccountType(true);
        } else if(urlString.equalsIgnoreCase("ptracker://switch_to_user_account")) {
            ApplicationPeriodTrackerLite.setIsSocialModerator(false);
            switchAccountType(false);
        } else {
            // The checks run in order and the first match wins, so a URL containing both
            // "following" and "chats" is treated as the following tab. Unmatched URLs are still
            // visited as a root page with an empty tab identifier.
            String tabSelected = "";
            if(urlString.contains("following")) {
                urlString = getCompleteFollowingTabUrlString(urlString);
                tabSelected = "following";
            } else if(urlString.contains("abuse_report")) {
                // Abuse reports reuse the following-tab completion, so they get the same
                // onboarding and status flags.
                urlString = getCompleteFollowingTabUrlString(urlString);
                tabSelected = "abuse_report";
            } else if (urlString.contains("chats")) {
                urlString = getCompleteChatsTabUrlString(urlString);
                tabSelected = "chats";
            } else if (urlString.contains("group_menu")) {
                urlString = getCompleteGroupTabUrlString(urlString);
                tabSelected = "group_menu";
            } else if (urlString.contains("more_menu")) {
                urlString = getCompleteMoreMenuTabUrlString(urlString);
                tabSelected = "more_menu";
            }

            visitLinkInFragment(urlString, "replace", true, tabSelected);
        }
    }

    /**
     * Loads Menu URL inside the webview
     */
    private void loadMenuURL() {
        if (menuWebView != null) {
            // For example, a profile that can moderate while moderator mode is on gives
            // "menu.php?for_moderator=1&color=<code>". No profile gives
            // "menu.php?can_moderate=0&color=<code>".
            String menuURLString = MENU_URL;
            //Check if user can moderate
            UserProfile mydata = UserAccountEngine.userInfo;
            if(mydata != null) {
                if(mydata.isCanModerate()) {
                    if(ApplicationPeriodTrackerLite.isSocialModerator()) {
                        menuURLString += "?for_moderator=1";
                    } else {
                        menuURLString += "?can_moderate=1";
                    }
                } else {
                    menuURLString += "?can_moderate=0";
                }
            } else {
                menuURLString += "?can_moderate=0";
            }

            // The lookup uses skinName, which is set in onCreate from the application's current
            // skin. Unknown skins use the fallback code.
            String colorCode = bgTitleColor.get(skinName);
            if(colorCode == null) {
                colorCode = "4A8000";
            }

            // Picks "&" or "?" depending on whether a query string is already present.
            if (menuURLString.contains("?")) {
                menuURLString += "&color=" + colorCode;
            } else {
                menuURLString += "?color=" + colorCode;
            }

            menuWebView.loadUrl(menuURLString);
        }
    }

    /**
     * Modifies the URL to be loaded in webview according to status of acocunt
     * @param urlString Original URL String
     * @return Modified URL String
     */
    private String completeTabURLStringForNotActiveState(String urlString) {
        // INACTIVE adds inactive=1, and LOGGED_OUT or INVALID add logged_out=1. Other statuses
        // return the URL unchanged. For example, a logged-out user's following.php gains
        // logged_out=1.
        if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, "inactive=1");
        } else if((UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT)
        || (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID)) {
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, "logged_out=1");
        }
        return urlString;
    }

    /**
     * Modifies Feed URLString for extra parameters
     * @param urlString Original URL string
     * @return Complete Modified URL String for Loading in Webview
     */
    private String getCompleteFollowingTabUrlString(String urlString) {
        // Onboarding is requested only for an active account whose feed onboarding has not been
        // shown. Every other case falls through to the inactive or logged-out flags.
        if((UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) && !ApplicationPeriodTrackerLite.hasShownFeedOnboard()) {
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, "show_onboarding=1");
        } else {
            urlString = completeTabURLStringForNotActiveState(urlString);
        }

        return urlString;
    }

    /**
     * Modifies Chats URLString for extra parameters
     * @param urlString Original URL string
     * @return Complete Modified URL String for Loading in Webview
     */
    private String getCompleteChatsTabUrlString(String urlString) {
        // Same rule as the following tab, but keyed on whether chat onboarding has been shown.
        if((UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) && !ApplicationPeriodTrackerLite.hasShownChatOnboard()) {
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, "show_onboarding=1");
        } else {
            urlString = completeTabURLStringForNotActiveState(urlString);
        }

        return urlString;
    }

    /**
     * Modifies Group URLString for extra parameters
     * @param urlString Original URL string
     * @return Complete Modified URL String for Loading in Webview
     */
    private String getCompleteGroupTabUrlString(String urlString) {
        // Groups get only the onboarding flag. Inactive or logged-out flags are never added here.
        if((UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) && !ApplicationPeriodTrackerLite.hasShownGroupOnboard()) {
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, "show_onboarding=1");
        }

        return urlString;
    }

    /**
     * Modifies More Menu URLString for extra parameters
     * @param urlString Original URL string
     * @return Complete Modified URL String for Loading in Webview
     */
    private String getCompleteMoreMenuTabUrlString(String urlString) {
        // The more menu has no onboarding, only the status flags.
        urlString = completeTabURLStringForNotActiveState(urlString);
        return urlString;
    }
    //==============================================================================================
    //endregion

    //region Helper Methods
    //==========================================================================================

    /**
     * Requests App Server to resend activation email
     */
    private void requestResendActivation() {
        // Shows the progress overlay and starts the request. Its result comes back to
        // requestHandler, which hides the overlay and dispatches on request_name
        // "resendActivation".
        if(ApplicationPeriodTrackerLite.hasInternetConnection()) {
            try {
                showProgressViewLayout();
                String email = UserAccountEngine.getEmailForBackup();
                resendActivationRequest = UserAccountEngine.resendActivation(email, requestHandler);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                displayLogs("requestResendActivation");
                hideProgressViewLayout();
            }
        } else {
            showOKAlertDialog(getString(R.string.error), getString(R.string.no_internet_text), null);
        }
    }

    /**
     * Sends contacts to WebSocial to be used for Invite Friends option
     */
    private void sendInviteToContacts() {
        // Builds three comma-joined lists (emails, first names and last names) from the fragment's
        // contacts, then posts them to show_invite_friends.php. The redirect is handled by the
        // invite_friends branch of postReceiverWebView.
        String postString = "";
        StringBuilder firstNames = new StringBuilder();
        StringBuilder lastNames = new StringBuilder();
        StringBuilder emails = new StringBuilder();

        ArrayList<Map<String, String>> contactsList = turboLinksFragment.getContactsList();
        Iterator<Map<String, String>> iterator = contactsList.iterator();

        while (iterator.hasNext()) {
            Map<String, String> to_process = iterator.next();
            // Missing names become empty strings but still take a slot, so the three lists stay
            // aligned by position.
            String firstName = to_process.get("first_name") != null ? to_process.get("first_name") : "";
            String lastName = to_process.get("last_name") != null ? to_process.get("last_name") : "";
            String email = to_process.get("email_address");
            try {
                // A contact whose email contains '&' is skipped entirely, which also keeps the
                // three lists aligned.
                if(!email.contains("&")) {
                    if (firstName.length() > 0) {
                        // Commas are removed first so a name cannot add list items. For example,
                        // "Ann, Marie" becomes "Ann Marie", which URLEncoder turns into
                        // "Ann+Marie".
                        firstName = URLEncoder.encode(firstName.replace(",", ""), "UTF-8").replace("&", "%26");
                    }
                    if (lastName.length() > 0) {
                        lastName = URLEncoder.encode(lastName.replace(",", ""), "UTF-8").replace("&", "%26");
                    }

                    firstNames.append(firstName).append(",");
                    lastNames.append(lastName).append(",");
                    emails.append((email.length() > 0 ? URLEncoder.encode(email, "UTF-8") : "")).append(",");
                }
            } catch (UnsupportedEncodingException exc) {
                //Just ignore
                exc.printStackTrace();
            }

        }

        // Removes the trailing comma each list gets from the last appended contact.
        if (firstNames.length() > 0) {
            firstNames.deleteCharAt(firstNames.length() - 1);
        }
        if (lastNames.length() > 0) {
            lastNames.deleteCharAt(lastNames.length() - 1);
        }
        if (emails.length() > 0) {
            emails.deleteCharAt(emails.length() - 1);
        }
        // When no contact was kept, the POST body is empty.
        if (emails.length() > 0) {
            postString = "emails=" + emails.toString() + "&first_names=" + firstNames.toString() + "&last_names="
                    + lastNames.toString();
        }

        sendPostRequestToWebview(postReceiverWebView, getUrlStringWithMethod("show_invite_friends.php"),
                postString);
    }

    /**
     * Appends method name to the base url of the environment
     * @param methodName Name of the method to be appended with Baseurl
     * @return Complete URL String
     */
    private String getUrlStringWithMethod(String methodName) {
        return CommonUtils.getWebSocialUrlStringWithMethod(methodName);
    }
    //==============================================================================================
    //endregion

    //region Request/Response Handling
    //==========================================================================================

    /**
     * Process Correct Response from network
     * @param responseString String for Response Data Received from Network
     * @param requestType Name of the request
     */
    private void processCorrectResponse(String responseString, String requestType) {
        try {
            // The expected shape is {"response":{"status":200}}. A missing "response" object
            // throws JSONException, which is reported as an error, while a missing status reads as
            // 0 and is also reported as an error.
            JSONObject jsonObject = new JSONObject(responseString);
            JSONObject responseJSON = jsonObject.getJSONObject("response");
            if (requestType.equalsIgnoreCase("resendActivation")) {
                if (responseJSON.optInt("status") == 200) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TurboLinksSocialActivity.this);
                    String email = UserAccountEngine.getEmailForBackup();
                    String responseString1 = getString(R.string.resend_activation_alert_text, email);
                    builder.setMessage(responseString1);
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    AlertDialog dialog = builder.create();
                    showDialog(dialog);
                } else {
                    processErrorResponse(requestType);
                }
            }
        } catch (JSONException jsonException) {
            processErrorResponse(requestType);
        }
    }

    /**
     * Processes Error Response from Network
     * @param requestType Name of the request
     */
    private void processErrorResponse(String requestType) {
        // Only resendActivation has an error message. Other request names are ignored.
        if (requestType.equalsIgnoreCase("resendActivation")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TurboLinksSocialActivity.this);
            String responseString = getString(R.string.social_resend_activation_error);
            builder.setMessage(responseString);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            showDialog(dialog);
        }
    }

    /**
     * Displays OK alert dialog to update user about some event.
     * @param titleString Heading text
     * @param messageString Description about the event
     * @param positiveButtonListener DialogInterface.OnClickListener instance with event code to be executed when OK button is tapped or null
     */
    private void showOKAlertDialog(String titleString, String messageString, DialogInterface.OnClickListener positiveButtonListener) {
        // Builds a dialog with a single OK button. A null listener means pressing OK only
        // dismisses the dialog.
        AlertDialog dialog = getDialogNeutral(titleString, messageString, getString(R.string.button_ok), positiveButtonListener);
        showDialog(dialog);
    }
    //==============================================================================================
    //endregion

    //region Helper Methods
    //==============================================================================================

    /**
     * Displays a dialog to the user for providing an update
     * @param dialog -> AlertDialog to be displayed
     */
    private void showDialog(AlertDialog dialog) {
        // Showing a dialog for a finishing activity can fail, so dialogs are dropped once finish()
        // has been called.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1000 starts reading contacts only when the permission is granted. Code 2000
        // always reports the outcome to the fragment, true when granted. An empty result counts as
        // denied.
        switch (requestCode) {
            case 1000: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    turboLinksFragment.startReadingContacts();
                }
                break;
            }
            case 2000: {
                boolean shouldProcessRequest = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shouldProcessRequest = true;
                }
                turboLinksFragment.externalStorageReadPermission(shouldProcessRequest);
                break;
            }
        }
    }

    /**
     * Sets Authentication status
     * @param isAuthenticated true -> authenticated
     */
    private void setAuthenticationStatus(boolean isAuthenticated) {
        // Records the flag that the menu tap handler and the authentication-error receiver check.
        isAccountAuthenticated = isAuthenticated;
        if(turboLinksFragment != null) {
            turboLinksFragment.setAccountStatus(ACCOUNT_STATUS.AUTHENTICATED);
        }
    }

    /**
     * Unregister for listeners listening for any event from TurboLinks
     */
    private void unregisterReceivers() {
        // Must list every receiver registered in onCreate.
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this).
                unregisterReceiver(userStateChangedReceiver);
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this).
                unregisterReceiver(loggedOutOfWebSocialSuccessfulyUpdateReceiver);
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this).
                unregisterReceiver(didLoggedInNativelyNotificationReceiver);
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this).
                unregisterReceiver(requestResendActivationNotificationReceiver);
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this).
                unregisterReceiver(sendContactsNotificationReceiver);
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this).
                unregisterReceiver(authenticationErrorReceiver);
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this).
                unregisterReceiver(resetRevisitAttemptCountReceiver);
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this).
                unregisterReceiver(removeChatHighlightReceiver);
        LocalBroadcastManager.getInstance(TurboLinksSocialActivity.this).
                unregisterReceiver(removeFollowingHighlightReceiver);
    }

    /**
     * Checks whether the user is in Moderator mode.
     * @return true -> user is in moderator mode
     */
    private boolean isInModeratorMode() {
        UserProfile userProfile = UserAccountEngine.userInfo;
        // Moderator mode needs a loaded profile that can moderate and the app's moderator flag
        // switched on. Either one alone is not enough.
        return (userProfile != null && userProfile.isCanModerate() && ApplicationPeriodTrackerLite.isSocialModerator());
    }

    /**
     * Notification for TurboLinksFragment to process revisit the URL to all for authentication
     */
    private void broadcastRevisitNotification() {
        // Sent app-wide; receivers of REVISIT_LINK_NOTIFICATION are expected to reload the current
        // link.
        displayLogs("broadcastRevisitNotification");
        Intent intent = new Intent(REVISIT_LINK_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).
                sendBroadcast(intent);
    }

    /**
     * Notification to show an authentication error alert
     */
    private void broadcastAuthenticationErrorNotification() {
        // Sent once the revisit budget is used up.
        displayLogs("broadcastAuthenticationErrorNotification");
        Intent intent = new Intent(SHOW_AUTHENTICATION_ALERT_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).
                sendBroadcast(intent);
    }

    /**
     * Processes revisit after authentication error, limited to REVISIT_CHANCES attempts before an error is shown
     */
    private void processRevisitAfterFailedAuthentication() {
        // Clears the pending flag first, so each error is counted once. With REVISIT_CHANCES at 3,
        // the first three calls raise the count to 1, 2 and 3 and each broadcast a revisit. The
        // fourth finds 3, resets the count to 0 and broadcasts the alert.
        didReceiveAuthenticationError = false;
        if(canRevisitAttempt != REVISIT_CHANCES) {
            displayLogs("processRevisitAfterFailedAuthentication-->perform revisit");
            canRevisitAttempt++;
            broadcastRevisitNotification();
        } else {
            displayLogs("processRevisitAfterFailedAuthentication-->show error");
            resetRevisitAttempt();
            broadcastAuthenticationErrorNotification();
        }
    }

    /**
     * Resets count maintained for the attempts to revisit after authentication error
     */
    private void resetRevisitAttempt() {
        displayLogs("resetRevisitAttempt");
        // Sets the count back to zero so the next error starts a fresh round of revisits.
        canRevisitAttempt = 0;
    }

    /**
     * Opens the page for the tapped notification's data
     */
    private void processNotificationEvent() {
        if(isSocialMode) {
            displayLogs("processNotificationEvent");
            // Social notifications are opened by loading open_page.php with the notification data
            // as query parameters into postReceiverWebView, whose client sends the resulting page
            // to the fragment. The stored notification is cleared afterwards so it is not
            // reopened.
            Map<String, String> notificationObject = NotificationsUtils.getSocialNotificationData();
            String URL_String = getUrlStringWithMethod("open_page.php");
            String visitParams = TurbolinksSocialHelper.getQueryParametersForNotificationVisit(notificationObject);
            URL_String = TurbolinksSocialHelper.urlStringByAddingQueryString(URL_String, visitParams);
            postReceiverWebView.loadUrl(URL_String);
            NotificationsUtils.clearFCMObject();
        } else {
            displayLogs("processNotificationEvent healthMode");
            // Health notifications open challenge.php with the stored challenge_id, for example
            // challenge_id=42 added to the URL, as an "advance" visit. The stored data is then
            // cleared.
            String challengeID = RemoteNotificationUtil.getInstance().getHealthFCMDataDetail("challenge_id").toString();
            String params = String.format(Locale.getDefault(), "challenge_id=%s", challengeID);
            String challengeURLString = TurbolinksSocialHelper.urlStringByAddingQueryString(CommonUtils.getWebSocialUrlStringWithMethod("challenge.php"), params);
            visitLinkInFragment(challengeURLString, "advance", false, "");
            RemoteNotificationUtil.getInstance().clearHealthFCMObject();
        }
    }

    /**
     * Authenticates the user by posting the token to the authenticate page in the login webview
     */
    private void authenticate() {
        // Builds a body such as
        // "authentication_token=<token>&for_moderator=0&redirect_url=<base>following.php".
        // Moderators in moderator mode get for_moderator=1 and are redirected to abuse_report.php
        // instead.
        String redirectURL = "&redirect_url=" + getUrlStringWithMethod("following.php");
        String forModerator = "&for_moderator=0";
        if(UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.isCanModerate()
                && ApplicationPeriodTrackerLite.isSocialModerator()) {
            forModerator = "&for_moderator=1";
            redirectURL = "&redirect_url=" + getUrlStringWithMethod("abuse_report.php");
        }
        // UserAccountEngine.userInfo must be non-null here, because its token is read without a
        // check.
        sendPostRequestToWebview(loginWebView,
                getUrlStringWithMethod("authenticate.php"),
                "authentication_token=" + UserAccountEngine.userInfo.getToken() + forModerator + redirectURL);
    }

    /**
     * Clear highlight for following tab when viewed
     */
    private void clearFollowingHighlight() {
        // Skipped after destroy, because menuWebView is null by then. The message has the same
        // {"to":"menu_webview",...} shape that ResponseHandler forwards into the menu page.
        if(!isDestroyed()) {
            JSONObject messageData = new JSONObject();

            try {
                messageData.put("to", "menu_webview");
                messageData.put("body", "remove_highlight_following_tab");
                String jsString = "javascript: postMessage (" + messageData.toString() + ")";
                DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "handleMessage: jsstring->" + jsString);
                menuWebView.evaluateJavascript(jsString, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clear highlight for chat tab when viewed
     */
    private void clearChatHighlight() {
        // Same as clearFollowingHighlight, but the body asks the menu page to remove the chat
        // tab's highlight.
        if(!isDestroyed()) {
            JSONObject messageData = new JSONObject();

            try {
                messageData.put("to", "menu_webview");
                messageData.put("body", "remove_highlight_chat_tab");
                String jsString = "javascript: postMessage (" + messageData.toString() + ")";
                DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "handleMessage: jsstring->" + jsString);
                menuWebView.evaluateJavascript(jsString, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region Heartbeat Methods
    //==========================================================================================
    /**
     * Sends a heartbeat POST request to the host server
     */
    private void sendHeartBeatRequest() {
        // Posts to the host server's "heartbeat" path. The request is created with a null
        // argument, and this method never reads its outcome.
        displayLogs("sendHeartBeatRequest");
        String customExerciseString = "heartbeat";
        String fullURL = CommonUtils.getHostServer() + customExerciseString;
        NetworkRequest heartBeat = new NetworkRequest(null);
        heartBeat.execute(new GeneralHttpClient(fullURL, null, "POST", "heartbeat"));
    }

    /**
     * Starts repeating task for Heartbeat for every 10 minutes
     */
    private void startHeartBeatRepeatingTask() {
        // The null check allows only one loop. The first heartbeat is sent at once by run(), and
        // each run then schedules the next one 600,000 ms later.
        if(repeatingHandlerTask == null) {
            repeatingHandler = new Handler();
            displayLogs("startHeartBeatRepeatingTask");
            repeatingHandlerTask = new Runnable() {
                @Override
                public void run() {
                    sendHeartBeatRequest();
                    // Reposting itself from inside run() is what keeps the loop going until
                    // removeCallbacks stops it.
                    repeatingHandler.postDelayed(repeatingHandlerTask, TEN_MINUTES_INTERVAL);
                }
            };
            repeatingHandlerTask.run();
        }
    }

    /**
     * Stops the heartbeat repeating task
     */
    public static void stopHeartBeatRepeatingTask() {
        // Removing the pending callback ends the loop. Setting the task to null lets the next
        // start create a fresh loop.
        if(repeatingHandlerTask != null) {
            DisplayLogger.instance().debugLog(true, "TLSocialActivity", "stopHeartBeatRepeatingTask");
            repeatingHandler.removeCallbacks(repeatingHandlerTask);
            repeatingHandlerTask = null;
        }
    }

    //endregion

    //region Progress View Methods
    //==========================================================================================
    private void leaveBlankProgress() {
        // Hides only the text and the spinner. The overlay layout stays visible and keeps blocking
        // touches after a failure.
        displayLogs("leaveBlankProgress");
        findViewById(R.id.textview_authentication_title).setVisibility(View.GONE);
        findViewById(R.id.progress_authentication).setVisibility(View.GONE);
    }

    /**
     * Makes the bottom layout showing the progress for authentication in order to stop user from interacting with
     * menu webview and prevent it from any interaction
     */
    private void showProgressViewLayout() {
        displayLogs("showProgressViewLayout");
        // Turns the text and spinner back on, because leaveBlankProgress may have hidden them.
        findViewById(R.id.layout_authentication_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.textview_authentication_title).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_authentication).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the bottom layout showing the progress for authentication
     */
    private void hideProgressViewLayout() {
        displayLogs("hideProgressViewLayout");
        // Only the outer layout is hidden. The child views keep their current visibility until
        // showProgressViewLayout next runs.
        findViewById(R.id.layout_authentication_progress).setVisibility(View.GONE);
    }
    //endregion
}
