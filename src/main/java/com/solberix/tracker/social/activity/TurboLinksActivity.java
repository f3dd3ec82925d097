/*
 * Hosts one page of a Turbolinks-driven web screen by pointing the default TurbolinksSession at
 * this instance's TurbolinksView, and opens a new instance of the same activity for result on each
 * "advance" link within the social host. onCreate either visits the start location at once or
 * holds the visit back until an account-status broadcast lets updateChangeInAuthenticationStatus
 * perform it. The Turbolinks adapter callbacks keep savedLocation in step with the page, route
 * proposed links, and turn errors into either a 401 re-authentication round trip over local
 * broadcasts or an alert. A file chooser hooked into the WebView's chrome client returns picked or
 * camera images to the page through a pending callback. Lifecycle hooks use the app's
 * top-most-activity record to decide between reloading, restoring from a snapshot or leaving the
 * page alone when the user comes back.
 */
package com.solberix.tracker.social.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.RemoteNotificationUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TurboLinksActivity extends SuperActivity implements TurbolinksAdapter {
    /**
     * Request code for child instances started on an "advance" proposal; their RESULT_OK data can
     * ask this instance to reload when it comes back.
     */
    public static final int TL_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Request code that openFileUploadChooser uses for the chooser; onActivityResult checks it
     * only on Lollipop and later.
     */
    public static final int LOLI_UPLOAD_FILE_REQUEST_CODE = 1888;
    public static final int UPLOAD_FILE_REQUEST_CODE = 2888;
    /**
     * Extra key for the location a new instance should visit; when it is absent the social host
     * root is used instead.
     */
    private static final String INTENT_URL = "intentUrl";
    private String TAG = "****TLActivity";
    /**
     * Location of this page, taken from the intent, from each completed visit and from "replace"
     * proposals. Visits, restores and notification checks read it, and onBackPressed sets it to
     * null so a later revisit does nothing.
     */
    private String savedLocation;
    /**
     * Set in onActivityResult when a child returned next_action "reload"; onRestart reads it once
     * and then clears it.
     */
    private boolean reloadContents;
    /**
     * Pending file-chooser callback from the WebView; it is answered and cleared on a pick, a
     * cancel, a permission denial or a back press.
     */
    private ValueCallback<Uri[]> imagePathCallback;
    private ValueCallback<Uri> imageBeforeLollipopCallback;
    /**
     * A "file:" URI for the temp JPEG the camera intent writes to; used as the result when the
     * chooser returns no data string.
     */
    private String photoPath;
    /**
     * This receiver and the next are registered only during a 401 round trip and are null
     * otherwise.
     */
    private BroadcastReceiver showAuthenticationErrorBroadcastReceiver;
    private BroadcastReceiver revisitLinkBroadcastReceiver;
    /**
     * Request code passed to the CommonUtils permission checks and matched again in
     * onRequestPermissionsResult.
     */
    private final int PERMISSION_EXTERNAL = 13;
    /**
     * True when onCreate held back the first visit; the next authenticated status performs that
     * visit once and then resets the flag.
     */
    private boolean didSkipInitialVisit = false;
    /**
     * Set when an upload result is handed to the page and cleared on the next proposed visit.
     * While it is set, restartView only records the WebView URL rather than revisiting, so the
     * page holding the upload stays as it is.
     */
    private boolean isUploadingImage = false;
    /**
     * Last known account status, from the intent or from broadcasts; it is forwarded to child
     * instances.
     */
    private TurboLinksSocialActivity.ACCOUNT_STATUS accountStatus;
    /**
     * Chooses between social and health handling for tapped notifications, and decides whether an
     * app-wide stop pauses a workout.
     */
    private boolean isSocialMode = true;
    private boolean isFromFullscreenPage = false;
    /**
     * True from onCreate until the first onPause; login and authentication failure alerts are
     * shown only inside this window.
     */
    private boolean isActivityJustCreated;
    /**
     * Lets a PROCESSING status show the progress overlay once; it is cleared when a visit starts
     * directly or when the app returns to this same top-most instance.
     */
    private boolean shouldLoadProgress = true;
    private TurbolinksView turbolinksView;
    private TextView titleTextView;
    /**
     * Side WebView whose navigations are never loaded in place; each one is turned into a
     * Turbolinks "advance" proposal.
     */
    private WebView otherRequestsWebView;
    /**
     * Installed on the session WebView on each resume, so file-chooser requests reach whichever
     * instance is in the foreground.
     */
    private final WebChromeClient tlUploadWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {

            // Stored before the permission check, so the chooser can still answer this callback
            // when it is opened later from onRequestPermissionsResult.
            imagePathCallback = filePathCallback;

            // If either permission check fails, the chooser is left to onRequestPermissionsResult,
            // which matches the same request code. Returning true claims the request either way.
            if (CommonUtils.isReadExternalPermissionGranted(TurboLinksActivity.this, PERMISSION_EXTERNAL)
                    && CommonUtils.isWriteExternalPermissionGranted(TurboLinksActivity.this, PERMISSION_EXTERNAL)) {
                openFileUploadChooser();
            }

            return true;
        }
    };

    /**
     * Registered from onCreate to onDestroy, so even a paused or background instance tracks status
     * changes and can perform its deferred visit.
     */
    private final BroadcastReceiver accountStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                updateChangeInAuthenticationStatus((TurboLinksSocialActivity.ACCOUNT_STATUS) intent.getSerializableExtra("account_status"));
            }
        }
    };

    /**
     * Registered only while resumed, so only the foreground instance acts on it: it hands the
     * broadcast intent back as its result and closes.
     */
    private final BroadcastReceiver goBackPreviousPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("goBackPreviousPageReceiver->onReceive");
            processPreviousPageMessage(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_turbo_links);

        showLogs = true;

        displayLogs("onCreate-->");

        isActivityJustCreated = true;

        Bundle b = getIntent().getExtras();

        // Missing extras keep the defaults: social mode on, not opened from a fullscreen page.
        if (b != null) {
            if (b.containsKey("social_mode")) {
                isSocialMode = b.getBoolean("social_mode");
            }
            if (b.containsKey("from_fullscreen_page")) {
                isFromFullscreenPage = b.getBoolean("from_fullscreen_page");
            }
        }

        // Consumes every touch on the progress overlay, so the page underneath can't be used while
        // authentication is shown.
        findViewById(R.id.layout_authentication_progress).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(accountStatusChangeReceiver, new IntentFilter("AccountStatusChangeNotification"));

        titleTextView = (TextView) findViewById(R.id.textview_tl_title);

        otherRequestsWebView = (WebView) findViewById(R.id.webview_requests);
        otherRequestsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

                displayLogs("otherRequestsWebView: shouldOverrideUrlLoading-->" + urlString);

                // The proposal goes through this activity's own visitProposedToLocationWithAction,
                // so a social-host link opens a new instance and other links are routed as usual;
                // returning true keeps the side WebView from loading the URL itself.
                TurbolinksSession.getDefault(TurboLinksActivity.this)
                        .activity(TurboLinksActivity.this)
                        .adapter(TurboLinksActivity.this)
                        .view(turbolinksView)
                        .visitProposedToLocationWithAction(urlString, "advance");
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                displayLogs("otherRequestsWebView:onPageFinished->" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        turbolinksView = (TurbolinksView) findViewById(R.id.turbolinks_view);

        // The session may not have a WebView yet; these settings apply only when it does. File
        // access is always enabled, mixed-content compatibility only on Lollipop and later, and a
        // hardware layer on KitKat and later.
        WebView tlWebView = TurbolinksSession.getDefault(this).getWebView();

        if (tlWebView != null) {
            tlWebView.getSettings().setAllowFileAccess(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tlWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                tlWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                tlWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        showLogs = true;

        // Null when the extra is missing; neither error branch then matches, and the status checks
        // in the last branch decide.
        accountStatus = (TurboLinksSocialActivity.ACCOUNT_STATUS) getIntent().getSerializableExtra("account_status");

        // On a login error the engine is restarted and the visit is held back; the result arrives
        // through accountStatusChangeReceiver.
        if (accountStatus == TurboLinksSocialActivity.ACCOUNT_STATUS.LOGIN_ERROR) {
            // Kept so the deferred visit goes to the requested page, or to the social host root
            // when no URL was passed.
            savedLocation = getIntent().getStringExtra(INTENT_URL) != null ?
                    getIntent().getStringExtra(INTENT_URL) : CommonUtils.getWebSocialUrlHost();
            didSkipInitialVisit = true;
            UserAccountEngine.start();
        } else if (accountStatus == TurboLinksSocialActivity.ACCOUNT_STATUS.AUTHENTICATION_ERROR) {
            // Shows the overlay and then runs the same path as a broadcast would: an alert, since
            // the activity was just created, and a blank overlay. No visit is held back here, so a
            // later authenticated status only hides the overlay.
            showProgressViewLayout();
            updateChangeInAuthenticationStatus(accountStatus);
        } else {
            savedLocation = getIntent().getStringExtra(INTENT_URL) != null ?
                    getIntent().getStringExtra(INTENT_URL) : CommonUtils.getWebSocialUrlHost();

            // The visit is deferred while the engine is connecting, or while it is active and the
            // intent did not report AUTHENTICATED. Example: with no status extra and the engine
            // ACTIVE, the visit waits behind the "authenticating" overlay; with AUTHENTICATED and
            // ACTIVE, it runs now.
            if ((accountStatus != TurboLinksSocialActivity.ACCOUNT_STATUS.AUTHENTICATED && UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) || UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
                displayLogs("oncreate: skipping visit");
                didSkipInitialVisit = true;
                showProgressViewLayout();

                if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
                    ((TextView) findViewById(R.id.textview_authentication_title)).setText(getString(R.string.connecting_text));
                } else {
                    ((TextView) findViewById(R.id.textview_authentication_title)).setText(getString(R.string.authenticating_text));
                }
            } else {
                // Cleared so that a later PROCESSING broadcast doesn't cover a page that is
                // already loading.
                shouldLoadProgress = false;

                displayLogs("oncreate: allowing visit");
                TurbolinksSession.getDefault(this)
                        .activity(this)
                        .adapter(this)
                        .view(turbolinksView)
                        .visit(savedLocation);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the lifetime receiver is removed here; goBackPreviousPageReceiver is removed in
        // onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountStatusChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();

        // Each resume reinstalls this instance's chrome client, so chooser callbacks land in the
        // fields of the foreground instance.
        TurbolinksSession.getDefault(this).getWebView().setWebChromeClient(tlUploadWebChromeClient);

        LocalBroadcastManager.getInstance(this).registerReceiver(goBackPreviousPageReceiver,
                new IntentFilter("GoBackPreviousPageNotification"));

        showLogs = true;

        // Each tapped flag is cleared before processing, so the same tap is handled only once.
        if (!isFromFullscreenPage) {
            if (NotificationsUtils.isSocialNotificationTapped()) {
                NotificationsUtils.setIsSocialNotificationTapped(false);
                processNotificationEvent();
            } else if (RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped()) {
                RemoteNotificationUtil.getInstance().setIsHealthNotificationTapped(false);
                processNotificationEvent();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isActivityJustCreated = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(goBackPreviousPageReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onRestart runs before onStart, so the top-most record still names the instance that
        // started last. If that is another instance, this one is coming back from a child: it
        // reloads if the child asked for it, and restores otherwise. If it is still this one, the
        // app is returning from the background: nothing is revisited, and a reset of the attempt
        // count is broadcast.
        if (ApplicationPeriodTrackerLite.getTopMostSocialActivity() != this) {
            if (reloadContents) {
                displayLogs("reloadContents");
                reloadContents = false;
                revisitLink();
            } else {
                displayLogs("restore");
                restartView();
            }
        } else {
            shouldLoadProgress = false;
            broadcastResetAttemptCount();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        ApplicationPeriodTrackerLite.setTopMostSocialActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs only when the application's open-activity count reaches zero. Health mode then
        // pauses the workout, and in both modes the heartbeat task stops and the page's disconnect
        // script runs.
        if (ApplicationPeriodTrackerLite.getOpenActivities() == 0) {

            if (!isSocialMode) {
                sendPauseWorkout();
            }

            TurboLinksSocialActivity.stopHeartBeatRepeatingTask();

            disconnectPusher();
        }
    }

    protected void applySkin() {
        // Read again on every resume, so a skin change made elsewhere shows when returning to this
        // page.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_tl_titlebar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each OK result from a child first resets reloadContents; only next_action "reload", in
        // any letter case, sets it again for onRestart.
        if (requestCode == TL_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            displayLogs("onActivityResult->TL_ACTIVITY_REQUEST_CODE");
            reloadContents = false;
            if (data != null && data.getExtras() != null) {
                String nextAction = data.getExtras().getString("next_action");
                if (nextAction != null && nextAction.equalsIgnoreCase("reload"))
                    reloadContents = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Other result codes for this request leave the pending callback as it is.
            if (requestCode == LOLI_UPLOAD_FILE_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    if (imagePathCallback != null) {
                        // Stays null when there is neither a data string nor a photo path, and the
                        // page then receives null.
                        Uri[] results = null;
                        // With no returned intent or data the camera was used, and the photo was
                        // written to photoPath given to the camera as EXTRA_OUTPUT.
                        String dataString = data != null ? data.getDataString() : null;
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else if (photoPath != null) {
                            results = new Uri[]{Uri.parse(photoPath)};
                        }
                        // Put the page into upload mode, so a restart keeps it rather than
                        // revisiting it.
                        isUploadingImage = true;
                        imagePathCallback.onReceiveValue(results);
                        // The callback and photo path are cleared so the next chooser starts
                        // fresh.
                        imagePathCallback = null;
                        photoPath = null;
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    if (imagePathCallback != null) {
                        imagePathCallback.onReceiveValue(null);
                    }
                    imagePathCallback = null;
                    photoPath = null;
                }
            }

        } else {
            if (requestCode == UPLOAD_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
                if (imageBeforeLollipopCallback != null) {
                    Uri result = null;
                    if (data != null) {
                        isUploadingImage = true;
                        result = data.getData();
                    }
                    imageBeforeLollipopCallback.onReceiveValue(result);
                    imageBeforeLollipopCallback = null;
                }
            } else if (imageBeforeLollipopCallback != null) {
                imageBeforeLollipopCallback.onReceiveValue(null);
                imageBeforeLollipopCallback = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_EXTERNAL: {
                // An empty result array counts as a denial; the page then gets null for its
                // pending request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFileUploadChooser();
                } else {
                    imagePathCallback.onReceiveValue(null);
                    imagePathCallback = null;
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        // A pending file request is answered with null before leaving, so the page is not left
        // waiting for it.
        if (imagePathCallback != null) {
            imagePathCallback.onReceiveValue(null);
            imagePathCallback = null;
        }

        // Removing the 401 receivers and clearing savedLocation means a late revisit broadcast
        // finds nothing to visit, and getCurrentLocation returns null.
        cleanupRevisitReceiver();
        cleanupAuthenticationErrorReceiver();
        savedLocation = null;

        super.onBackPressed();
    }

    /**
     * Click handler that acts exactly like the back key.
     */
    public void homeClick(View v) {
        onBackPressed();
    }

    /**
     * Null after a back press, or when onCreate started with an authentication error.
     */
    public String getCurrentLocation() {
        return savedLocation;
    }


    /**
     * The disconnect script is loaded as a URL into the session WebView; nothing happens when
     * there is no WebView.
     */
    private void disconnectPusher() {

        if (TurbolinksSession.getDefault(this).getWebView() != null) {
            String jsString = TurbolinksSocialHelper.getDisconnectPusherJSString();
            DisplayLogger.instance().debugLog(true, "**** TLSocialFragment", "disconnectPusher:jsstring->" + jsString);

            TurbolinksSession.getDefault(this).getWebView().loadUrl(jsString);
        }
    }


    /**
     * PROCESSING shows the overlay at most once. Either error status shows an alert only while the
     * activity is just created, then hides the title and spinner but leaves the overlay layout's
     * visibility unchanged. Any other status, null included, hides the overlay and performs a
     * deferred visit.
     */
    private void updateChangeInAuthenticationStatus(TurboLinksSocialActivity.ACCOUNT_STATUS status) {
        accountStatus = status;

        if (status == TurboLinksSocialActivity.ACCOUNT_STATUS.PROCESSING) {
            displayLogs("updateChangeInStatus-->processing");
            if (shouldLoadProgress) {
                shouldLoadProgress = false;
                if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
                    ((TextView) findViewById(R.id.textview_authentication_title)).setText(getString(R.string.connecting_text));
                } else {
                    ((TextView) findViewById(R.id.textview_authentication_title)).setText(getString(R.string.authenticating_text));
                }

                showProgressViewLayout();
            }
        } else if (status == TurboLinksSocialActivity.ACCOUNT_STATUS.LOGIN_ERROR) {
            displayLogs("updateChangeInStatus-->login failed");

            if (isActivityJustCreated) {
                showAlertDialogWithOKButton(
                        getString(R.string.login_failed_text),
                        getString(R.string.activity_backup_custom_dialog_there_was));

            }
            leaveBlankProgress();

        } else if (status == TurboLinksSocialActivity.ACCOUNT_STATUS.AUTHENTICATION_ERROR) {
            displayLogs("updateChangeInStatus-->authentication failed");

            if (isActivityJustCreated) {
                showAlertDialogWithOKButton(
                        getString(R.string.authentication_failed_text),
                        getString(R.string.activity_backup_custom_dialog_there_was));

            }
            leaveBlankProgress();

        } else {
            displayLogs("updateChangeInStatus-->authenticated");
            hideProgressViewLayout();
            if (didSkipInitialVisit) {
                displayLogs("updateChangeInStatus-->visiting after authenticating");
                didSkipInitialVisit = false;
                // Visits savedLocation, which onCreate set on every path that defers a visit.
                TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(savedLocation);
            }
        }
    }

    private void openFileUploadChooser() {
        // The main option is any openable image from a content picker; a camera capture is added
        // as an extra option when one can be prepared. Both answers come back under the Lollipop
        // request code.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        Intent cameraIntent = getCameraIntent();
        if (cameraIntent != null) {
            intentArray = new Intent[]{cameraIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, LOLI_UPLOAD_FILE_REQUEST_CODE);
    }

    private File createImageFile() throws IOException {
        String imageFileName = "PT_temp_social"; //File Name
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile places its own generated characters between the prefix and ".jpg" in the
        // public Pictures directory, and throws IOException if it can't create the file.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Returns null when there is no camera hardware, no app handles capture, or the temp file
     * can't be created. On success, photoPath and EXTRA_OUTPUT both point to the new file.
     */
    private Intent getCameraIntent() {

        Intent intent = null;
        if (CommonUtils.hasCameraHardware(this)) {
            intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    intent.putExtra("PhotoPath", photoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    photoPath = "file:" + photoFile.getAbsolutePath();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    intent = null;
                }

            }
        }


        return intent;
    }

    /**
     * A 401 starts the re-authentication flow; any other code shows an error message.
     *
     * @param code
     *         Error codes returned by turbolinks
     */
    private void handleError(int code) {

        // Both receivers are registered before the broadcast goes out, so either reply is caught.
        // The revisit reply revisits the page; the alert reply shows the 401 message.
        if (code == 401) {
            displayLogs("handleError-->" + code);
            createRevisitLinkReceiver();
            createAuthenticationErrorReceiver();
            broadcastAuthenticationError();
        } else {
            displayLogs("showErrorMessage-->" + code);
            showErrorMessage(code);
        }
    }

    private void restartView() {
        if (isUploadingImage) {
            // While uploading, only the WebView's current URL is recorded and no visit runs, so
            // the page stays as it is.
            if (TurbolinksSession.getDefault(this).getWebView() != null)
                savedLocation = TurbolinksSession.getDefault(this).getWebView().getUrl();
        } else {
            // Otherwise savedLocation is revisited, letting the session restore from its cached
            // snapshot.
            TurbolinksSession.getDefault(this)
                    .activity(this)
                    .adapter(this)
                    .restoreWithCachedSnapshot(true)
                    .view(turbolinksView)
                    .visit(savedLocation);
        }
    }

    private void showErrorMessage(int code) {
        // The connection is checked first, so when offline the no-internet message wins over any
        // code. Example: code 500 while online gives an untitled dialog with the error string, a
        // space and 500.
        if (!ApplicationPeriodTrackerLite.hasInternetConnection()) {
            showAlertDialogWithOKButton(getString(R.string.error), getString(R.string.no_internet_text));
        } else {
            if (code == 404) {
                showAlertDialogWithOKButton(getString(R.string.error), getString(R.string.social_404_error));
            } else if (code == 401) {
                showAlertDialogWithOKButton(getString(R.string.error), getString(R.string.social_401_error));
            } else {
                String errorMessage = getString(R.string.error) + " " + code;
                showAlertDialogWithOKButton("", errorMessage);
            }
        }
    }

    private void showAlertDialogWithOKButton(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // add the buttons
        builder.setNeutralButton(getString(R.string.button_ok), null);

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        // show can throw when the activity's window is no longer valid; the dialog is then
        // skipped.
        try {
            dialog.show();
        } catch (Exception e) {
            //nothing to process
        }
    }

    private void createRevisitLinkReceiver() {
        displayLogs("createRevisitLinkReceiver");
        // A one-shot pair with the authentication-error receiver: whichever reply comes first
        // removes both receivers, then acts.
        revisitLinkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                displayLogs("revisitLinkBroadcastReceiver:onReceive");
                cleanupRevisitReceiver();
                cleanupAuthenticationErrorReceiver();
                revisitLink();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(revisitLinkBroadcastReceiver,
                new IntentFilter("RevisitLinkNotification"));
    }

    private void createAuthenticationErrorReceiver() {
        displayLogs("createAuthenticationErrorReceiver");
        showAuthenticationErrorBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                displayLogs("showAuthenticationErrorBroadcastReceiver:onReceive");
                cleanupRevisitReceiver();
                cleanupAuthenticationErrorReceiver();
                showErrorMessage(401);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(showAuthenticationErrorBroadcastReceiver,
                new IntentFilter("ShowAuthenticationAlertNotification"));
    }


    /**
     * After a back press savedLocation is null, so nothing is visited.
     */
    private void revisitLink() {
        displayLogs("revisitLink");

        if (savedLocation != null) {
            displayLogs("revisitLink: savedLocation-->" + savedLocation);
            TurbolinksSession.getDefault(this)
                    .activity(this)
                    .adapter(this)
                    .view(turbolinksView)
                    .visit(savedLocation);
        }
    }

    private void cleanupRevisitReceiver() {
        if (revisitLinkBroadcastReceiver != null) {
            displayLogs("cleanupRevisitReceiver");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(revisitLinkBroadcastReceiver);
            revisitLinkBroadcastReceiver = null;
        }
    }

    private void cleanupAuthenticationErrorReceiver() {

        if (showAuthenticationErrorBroadcastReceiver != null) {
            displayLogs("cleanupAuthenticationErrorReceiver");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAuthenticationErrorBroadcastReceiver);
            showAuthenticationErrorBroadcastReceiver = null;
        }
    }

    private void broadcastAuthenticationError() {
        displayLogs("broadcastAuthenticationError");
        // Sent through the application context; the replies this activity listens for are
        // RevisitLinkNotification and ShowAuthenticationAlertNotification.
        Intent broadcastIntent = new Intent("AuthenticationErrorNotification");
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    private void broadcastResetAttemptCount() {
        displayLogs("broadcastResetAttemptCount");
        // Sent when the app returns to the same top-most instance.
        Intent broadcastIntent = new Intent("ResetRevisitAttemptCountNotification");
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    private void processNotificationEvent() {

        if (isSocialMode) {
            displayLogs("processNotificationEvent socialMode");

            Map<String, String> socialData = NotificationsUtils.getSocialNotificationData();

            // Social mode: when the helper says the current page already shows the notification's
            // content, nothing is loaded. Otherwise open_page.php with the notification query goes
            // to the side WebView, whose navigations become "advance" proposals. The notification
            // data is cleared either way.
            if (!TurbolinksSocialHelper.isCurrentLocationShowingNotification(socialData, savedLocation)) {
                String url = CommonUtils.getWebSocialUrlStringWithMethod("open_page.php");
                String notificationQuery = TurbolinksSocialHelper.getQueryParametersForNotificationVisit(socialData);
                String notificationLocation = TurbolinksSocialHelper.urlStringByAddingQueryString(url, notificationQuery);

                otherRequestsWebView.loadUrl(notificationLocation);
            }
            NotificationsUtils.clearFCMObject();
        } else {

            displayLogs("processNotificationEvent healthMode");

            String challengeID = RemoteNotificationUtil.getInstance().getHealthFCMDataDetail("challenge_id").toString();
            // Example: a challenge_id of 42 gives the query "challenge_id=42", which is added to
            // the challenge.php URL.
            String challengeParams = String.format(Locale.getDefault(), "challenge_id=%s", challengeID);
            String challengeLocation = TurbolinksSocialHelper.urlStringByAddingQueryString(CommonUtils.getWebSocialUrlStringWithMethod("challenge.php"), challengeParams);

            // An "advance" is proposed only if that URL differs from savedLocation, ignoring
            // letter case; the health data is cleared either way.
            if (!challengeLocation.equalsIgnoreCase(savedLocation)) {
                TurbolinksSession.getDefault(this)
                        .activity(this)
                        .adapter(this)
                        .view(turbolinksView)
                        .visitProposedToLocationWithAction(challengeLocation, "advance");
            }

            RemoteNotificationUtil.getInstance().clearHealthFCMObject();
        }
    }

    private void sendPauseWorkout() {
        displayLogs("sendPauseWorkout");

        // Posts a message with "to" set to content_webview and a body holding action pause_workout
        // and empty data. It is run as script through evaluateJavascript on the session WebView.
        JSONObject bodyObject = new JSONObject();

        try {
            bodyObject.put("action", "pause_workout");
            bodyObject.put("data", "");

            JSONObject message = new JSONObject();
            message.put("to", "content_webview");
            message.put("body", bodyObject);

            String jsString = "javascript: postMessage (" + message + ")";
            TurbolinksSession.getDefault(TurboLinksActivity.this).getWebView().evaluateJavascript(jsString, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processPreviousPageMessage(Intent intent) {
        displayLogs("processPreviousPageMessage");

        // The received intent becomes this activity's result, and onBackPressed then does its
        // cleanup and finishes.
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    private void leaveBlankProgress() {
        displayLogs("leaveBlankProgress");

        // Only the title and spinner are hidden; the overlay layout keeps consuming touches if it
        // is visible.
        findViewById(R.id.textview_authentication_title).setVisibility(View.GONE);
        findViewById(R.id.progress_authentication).setVisibility(View.GONE);
    }

    private void showProgressViewLayout() {
        findViewById(R.id.layout_authentication_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.textview_authentication_title).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_authentication).setVisibility(View.VISIBLE);
    }

    private void hideProgressViewLayout() {
        findViewById(R.id.layout_authentication_progress).setVisibility(View.GONE);
    }

    @Override
    public void onPageFinished() {
        DisplayLogger.instance().debugLog(true, TAG, "onPageFinished-->");
    }

    /**
     * Both this method and requestFailedWithStatusCode send their code to handleError.
     */
    @Override
    public void onReceivedError(int errorCode) {
        displayLogs("onReceivedError");

        handleError(errorCode);
    }

    @Override
    public void pageInvalidated() {
        DisplayLogger.instance().debugLog(true, TAG, "pageInvalidated-->");
    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        handleError(statusCode);
    }

    @Override
    public void visitCompleted() {
        // The title view shows the page title, and savedLocation takes the URL the WebView
        // actually reached, so later restores and revisits go there.
        WebView tlWebView = TurbolinksSession.getDefault(this).getWebView();

        if (tlWebView != null) {
            String urlTitle = tlWebView.getTitle();
            if (titleTextView != null) {
                titleTextView.setText(urlTitle);
            }

            savedLocation = tlWebView.getUrl();
            DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->" + savedLocation);
        }
    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + location);
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + action);

        // The host check runs first, so a host URL that contains "community-guidelines" stays
        // within Turbolinks. Within the host, "advance" opens a new instance for result carrying
        // mode, location and status, "replace" revisits in place, and any other action does
        // nothing.
        if (location.startsWith(CommonUtils.getWebSocialUrlHost())) {

            if (action.equalsIgnoreCase("advance")) {
                Intent intent = new Intent(this, TurboLinksActivity.class);
                intent.putExtra("social_mode", isSocialMode);
                intent.putExtra(INTENT_URL, location);
                intent.putExtra("account_status", accountStatus);
                startActivityForResult(intent, TL_ACTIVITY_REQUEST_CODE);
            } else if (action.equalsIgnoreCase("replace")) {
                savedLocation = location;
                TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(savedLocation);
            }

        } else if (location.contains("community-guidelines")) {
            Intent i = new Intent(this, ActivityCommunityGuidelines.class);
            startActivity(i);
        } else if (location.equalsIgnoreCase("ptracker://open_push_settings")) {
            //application details
            String packageName = CommonUtils.getAppSpecificPackageName();
            Intent intent = new Intent();

            try {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivityForResult(intent, 1000);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (location.equalsIgnoreCase("ptracker://join_patron")) {
            Intent intent = new Intent(this, JoinPatronActivity.class);
            intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("settings"));
            startActivity(intent);
        } else {
            Intent i = new Intent(this, CommonWebViewActivity.class);
            i.putExtra("external_url", location);
            startActivity(i);
        }

        // Every proposal ends upload mode, so the next restart restores normally.
        isUploadingImage = false;
    }
}
