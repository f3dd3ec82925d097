/*
 * Hosts a Turbolinks web session inside a fragment and routes the visits its pages propose.
 * Same-host links open in a new TurboLinksActivity or reload in place, "ptracker" scheme links run
 * native actions, and any other link opens a separate screen. It sets up the session's WebView
 * with an extended user agent and a JavaScript bridge, and keeps one TurbolinksView per tab key so
 * that tabs can be swapped. The WebChromeClient plus onActivityResult feed picked or captured
 * images back to the page, and a two-stage contacts loader builds an email list that is announced
 * by local broadcast. The shared `location` and the upload and restore flags decide whether
 * restartedView reloads the page, restores it or leaves it as it is.
 */
package com.solberix.tracker.social.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityNewAccount;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.RemoteNotificationUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter for every visit it starts, so error and completion callbacks come back
 * here, and as the callback target for both contact loaders.
 */
public class TurboLinksFragment extends Fragment implements TurbolinksAdapter, LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Request codes for results and permissions. The two upload codes separate the
     * Lollipop-and-later chooser path from the older single-Uri path in onActivityResult.
     */
    public static final int LOLI_UPLOAD_FILE_REQUEST_CODE = 1888;
    public static final int UPLOAD_FILE_REQUEST_CODE = 2888;
    /**
     * The login and signup screens are started on the host activity, not on this fragment, so
     * their results reach the activity's onActivityResult.
     */
    public static final int SOCIAL_LOGIN_REQUEST = 1500;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1000;
    public static final int SOCIAL_SIGNUP_REQUEST = 2500;
    public static final int PERMISSION_EXTERNAL = 2000;
    /**
     * Extra key that carries the location into TurboLinksActivity when an "advance" visit opens a
     * new screen.
     */
    private static final String INTENT_URL = "intentUrl";
    /**
     * Loader 0 lists every contact to collect lookup keys; loader 1 then loads the data rows for
     * those keys.
     */
    private final int ALL_CONTACTS_ID_LOADER = 0;
    private final int DETAILS_CONTACTS_ID_LOADER = 1;
    private final String TAG= "**** TurboLinksFragment";
    private TurboLinksSocialActivity.ACCOUNT_STATUS accountStatus;
    private View fragmentView;
    /**
     * Filled once by the details loader with only contacts that have an email; when it is
     * non-empty, startReadingContacts broadcasts it again without querying.
     */
    private ArrayList<Map<String, String>> contactsList = new ArrayList<>();
    /**
     * Set by the host and cleared in onPause; while true, restartedView skips its reload.
     */
    private boolean isTransitioningToLogin;
    /**
     * Set when a picked image is handed to the page, so restartedView keeps the page instead of
     * reloading it. Cleared by any proposed visit and by switchingTabs.
     */
    private boolean isUploadingImage = false;
    /**
     * Set when the page opens the file chooser; cleared on cancel or by restartedView, which then
     * leaves the page untouched once.
     */
    private boolean isSelectingFileUpload = false;
    /**
     * True between onStart and onStop; error callbacks show dialogs only while it is true.
     */
    private boolean isViewVisible = false;
    /**
     * Set by a restoring load and read and cleared in visitCompleted, so that a restored snapshot
     * sends no highlight-removal broadcast.
     */
    private boolean didRestoreContent = false;
    private boolean isSocialMode = true;
    /**
     * One-shot flag; visitCompleted clears it on the first health or challenge page and then opens
     * the challenge from the notification data.
     */
    private boolean isLaunchedFromNotification = false;
    /**
     * Last URL passed to loadTurbolinks, or the WebView's URL after an upload; revisitLink and
     * restartedView reload it.
     */
    private String location;
    /**
     * A "file:" URI of the camera output file, used as the chooser result when the camera returns
     * no data string.
     */
    private String photoPath;
    private ValueCallback<Uri> imageBeforeLollipopCallback;
    private ValueCallback<Uri[]> imagePathCallback;
    private TurbolinksView turbolinksView;
    private NativeAppInterface nativeAppInterface;
    /**
     * One TurbolinksView per tab key, so returning to a tab puts its earlier view back instead of
     * building a new one.
     */
    private Map<String, TurbolinksView> savedTurbolinksViewMap;
    /**
     * Both receivers exist only after a 401 error. Whichever fires first unregisters both.
     */
    private BroadcastReceiver revisitLinkBroadcastReceiver;
    private BroadcastReceiver showAuthenticationErrorBroadcastReceiver;

    public TurboLinksFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept because createTurbolinksView looks up the container in it later.
        View v = inflater.inflate(R.layout.activity_turbolinks_fragment, container, false);
        fragmentView = v;
        // Settings and the bridge are applied to the shared default session's WebView, not to a
        // view this fragment owns.
        WebView tlWebView = TurbolinksSession.getDefault(getActivity()).getWebView();
        if(tlWebView!=null) {
            String userAgentInfo = tlWebView.getSettings().getUserAgentString();
            // Fallback version string, used only when the package lookup below fails.
            String appVersion = "3.1.3";
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                appVersion = pInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Appends a space, "AndroidPeriodTrackerApp/" and the version name to the WebView's
            // existing agent string.
            userAgentInfo = userAgentInfo + " "+"AndroidPeriodTrackerApp/"+appVersion;
            //edit the userAgent
            tlWebView.getSettings().setUserAgentString(userAgentInfo);
            DisplayLogger.instance().debugLog(true, TAG, "onCreateView-->"+nativeAppInterface);
            // nativeAppInterface must already exist through createNativeAppInterfaceWithHandler;
            // otherwise null is passed here.
            tlWebView.addJavascriptInterface(nativeAppInterface, "NativeAppInterface");

        }

        // With a non-empty "url_string" argument, the view is created under the "following" key
        // and loaded at once; otherwise the container stays empty until visitLinkFromTabClick.
        Bundle fragmentArguments = getArguments();
        if(fragmentArguments!=null) {
           String urlLocation = fragmentArguments.getString("url_string");
            if (urlLocation!=null && urlLocation.length()>0) {
                createTurbolinksView("following");
                loadTurbolinks(urlLocation, false);
            }
        }


        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the map exists before createTurbolinksView reads
        // it.
        savedTurbolinksViewMap = new HashMap<String, TurbolinksView>();
        location = null;
        //reset WebView
        TurbolinksSession.getDefault(getActivity()).getWebView().clearCache(true);
        TurbolinksSession.getDefault(getActivity()).resetToColdBoot();
        TurbolinksSession.resetDefault();


    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDetach() {
        super.onDetach();


    }



    @Override
    public void onResume() {
        super.onResume();
        DisplayLogger.instance().debugLog(true, TAG, "onResume");
        // The chrome client is installed only while resumed and removed in onPause, so
        // file-chooser requests reach this fragment only in the foreground.
        TurbolinksSession.getDefault(getActivity()).getWebView().setWebChromeClient(webChromeClient);


    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayLogger.instance().debugLog(true, TAG, "onStart");
        isViewVisible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        DisplayLogger.instance().debugLog(true, TAG, "onStop");
       isViewVisible = false;

    }

    @Override
    public void onPause() {
        super.onPause();
        DisplayLogger.instance().debugLog(true, TAG, "onPause");
        // Pausing ends any login transition, so the next restartedView after this pause can reload
        // the page.
        isTransitioningToLogin = false;
        TurbolinksSession.getDefault(getActivity()).getWebView().setWebChromeClient(null);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DisplayLogger.instance().debugLog(true, TAG, "onDestroyView");
        // Removes the bridge name added in onCreateView.
        TurbolinksSession.getDefault(getActivity()).getWebView().removeJavascriptInterface("NativeAppInterface");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DisplayLogger.instance().debugLog(true, TAG, "onDestroy");
        // Unregisters any 401 receivers, runs the disconnect script, then destroys the bridge
        // object and drops it.
        cleanupRevisitReceiver();
        cleanupAuthenticationErrorReceiver();
        disconnectPusher();
        if(nativeAppInterface!=null) {
            nativeAppInterface.destroy();
            nativeAppInterface = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            //if image select screen closed
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                // On Lollipop and later only the chooser code is handled; results with other codes
                // are ignored.
                if (requestCode == LOLI_UPLOAD_FILE_REQUEST_CODE) {
                    if (resultCode == Activity.RESULT_OK){
                        if(imagePathCallback!=null){
                            Uri[] results = null;
                            // A camera capture with EXTRA_OUTPUT can return no Intent, so
                            // photoPath is used. A gallery pick returns a data string, which wins
                            // over photoPath.
                            if (data == null) {
                                if (photoPath != null) {
                                    results = new Uri[]{Uri.parse(photoPath)};
                                }
                            } else {
                                String dataString = data.getDataString();
                                if (dataString != null) {
                                    results = new Uri[]{Uri.parse(dataString)};
                                } else if (photoPath != null) {
                                    results = new Uri[]{Uri.parse(photoPath)};
                                }
                            }
                            // Marks the upload, so the restartedView that follows on return keeps
                            // the filled-in page instead of reloading it.
                            isUploadingImage = true;
                            // results stays null if neither a data string nor photoPath exists;
                            // both fields are cleared so the next chooser starts fresh.
                            imagePathCallback.onReceiveValue(results);
                            imagePathCallback = null;
                            photoPath = null;
                        }

                    }else if(resultCode == Activity.RESULT_CANCELED){
                        if(imagePathCallback!=null) {
                            // Answering null tells the WebView the chooser was dismissed; the
                            // flags are reset so restartedView reloads normally again.
                            imagePathCallback.onReceiveValue(null);
                        }
                        imagePathCallback = null;
                        photoPath = null;
                        isSelectingFileUpload = false;
                    }

                }

            //lollipop below
            }else if (requestCode == UPLOAD_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

                // Pre-Lollipop path. Only the upload code with RESULT_OK delivers a Uri, and
                // isUploadingImage is set only when an Intent came back; every other code or
                // result answers null.
                if(imageBeforeLollipopCallback!=null) {
                    Uri result = null;
                    if (data != null) {
                        isUploadingImage = true;
                        // use data here
                        Uri imageURI = data.getData();
                        result = imageURI;
                    }
                    imageBeforeLollipopCallback.onReceiveValue(result);
                    imageBeforeLollipopCallback = null;
                }

            } else {
                if(imageBeforeLollipopCallback!=null) {
                    imageBeforeLollipopCallback.onReceiveValue(null);
                    imageBeforeLollipopCallback = null;
                }
            }

    }

    /**
     * Must run before onCreateView, which registers this object as the page's
     * "NativeAppInterface".
     */
    public void createNativeAppInterfaceWithHandler(Handler responseHandler){
        nativeAppInterface = new NativeAppInterface();
        nativeAppInterface.setResponseHandler(responseHandler);
    }

    /**
     * Offers the gallery picker as the main intent and, when available, the camera as an extra
     * choice; the answer comes back under the Lollipop request code.
     */
    private void openFileUploadChooser() {

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent cameraIntent = getCameraIntent();

        Intent[] intentArray;
        if (cameraIntent != null) {
            intentArray = new Intent[]{cameraIntent};
        } else {
            // An empty array keeps EXTRA_INITIAL_INTENTS valid when no camera intent is available.
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, LOLI_UPLOAD_FILE_REQUEST_CODE);
    }

    private File createImageFile() throws IOException {
        // The name prefix comes from the current date and time; createTempFile adds a unique part
        // before ".jpg".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Writes into the shared Pictures directory, which is why the chooser first checks the
        // external storage permissions.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Returns null when there is no camera hardware or the output file cannot be created; it sets
     * photoPath as a side effect.
     */
    private Intent getCameraIntent() {
        Intent intent = null;
        if(CommonUtils.hasCameraHardware(getActivity())) {
             intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    intent.putExtra("PhotoPath", photoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                if (photoFile != null) {
                    // Stored with a "file:" prefix so that Uri.parse in onActivityResult gives a
                    // file URI for the page.
                    photoPath = "file:" + photoFile.getAbsolutePath();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    intent = null;
                }
            }
        }
        return intent;

    }

    //Turbolink ADAPTER Methods
    @Override
    public void onPageFinished() {

    }

    @Override
    public void onReceivedError(int errorCode) {
        DisplayLogger.instance().debugLog(true, TAG, "onReceivedError");
        // Failures that arrive while stopped are dropped, with no dialog.
        if(this.isViewVisible) {
            handleError(errorCode);
        }
    }

    @Override
    public void pageInvalidated() {

    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        DisplayLogger.instance().debugLog(true, TAG, "requestFailedWithStatusCode");
        // Same handling as onReceivedError: a 401 starts the login wait and other codes show an
        // alert.
        if(this.isViewVisible) {
            handleError(statusCode);
        }

    }

    @Override
    public void visitCompleted() {
        DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->");
        // Runs after every completed visit and picks at most one follow-up action from the final
        // URL.
        WebView tlWebView = TurbolinksSession.getDefault(getActivity()).getWebView();
        if(tlWebView!=null) {
            DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->" + tlWebView.getUrl());

            //if visit is for logout handle in specific way
            String webUrl = tlWebView.getUrl();
            Uri uri = Uri.parse(tlWebView.getUrl());
            // The whole query must equal "action=logout", ignoring case. "?action=logout" matches,
            // while "?action=logout&x=1" does not.
            if (uri != null && uri.getQuery()!=null && uri.getQuery().equalsIgnoreCase("action=logout")) {
                UserAccountEngine.shouldSocialProcessLoggedOut = false;
                // A cold boot makes the next visit load a full page, and the broadcast tells
                // listeners the web logout has finished.
                rebootTLSession();

                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(new Intent("TURBO_LINKS_NATIVE_LOGOUT_DONE"));


            }else if(webUrl.contains("following.php") && !didRestoreContent){
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(new Intent("RemoveFollowingHighlightNotification"));
            }else if(webUrl.contains("chats.php") && !didRestoreContent){
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(new Intent("RemoveChatHighlightNotification"));
            }else if((webUrl.contains("health_home.php") || webUrl.contains("challenge.php")) && isLaunchedFromNotification){
                // Cleared first, so the challenge visit below completing on challenge.php does not
                // start another one.
                isLaunchedFromNotification = false;
                String challengeID = RemoteNotificationUtil.getInstance().getHealthFCMDataDetail("challenge_id").toString();
                String challengeParams =  String.format(Locale.getDefault(),"challenge_id=%s", challengeID);
                // For example, a stored challenge_id of 42 gives the social challenge.php URL with
                // "challenge_id=42" added; the stored notification data is then cleared.
                String challengeLocation = TurbolinksSocialHelper.urlStringByAddingQueryString(CommonUtils.getWebSocialUrlStringWithMethod("challenge.php"), challengeParams);
                RemoteNotificationUtil.getInstance().clearHealthFCMObject();
                visitLink(challengeLocation, "advance");
            }

        }
        // Reset after every completion, whichever branch ran, so only the visit right after a
        // restoring load counts as restored.
        didRestoreContent = false;


    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {
        // Routes each proposed location: same social host goes to Turbolinks, the "ptracker"
        // scheme goes to native actions, and anything else opens another screen.
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + location);
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + action);
        Uri locationUri = Uri.parse(location);
        if(isSocialHostLocation(location, locationUri))
        {

            // "advance" opens a new TurboLinksActivity carrying the social mode and account
            // status; "replace" reloads this view; other actions do nothing.
            if(action.equalsIgnoreCase("advance")){

                Intent intent = new Intent(getActivity(), TurboLinksActivity.class);
                intent.putExtra(INTENT_URL, location);
                intent.putExtra("social_mode", isSocialMode);
                intent.putExtra("account_status", accountStatus);
                getActivity().startActivityForResult(intent, TurboLinksActivity.TL_ACTIVITY_REQUEST_CODE);

            }
            else if(action.equalsIgnoreCase("replace")) {
                //reload webview with new url
                loadTurbolinks(location, false);
            }

        }
        else if(locationUri.getScheme().contains("ptracker")) {

            // The scheme check uses contains, and the host names the native command. Each login or
            // signup host broadcasts "TURBO_LINKS_NATIVE_LOGIN" before starting its screen.
            if(locationUri.getHost().equalsIgnoreCase("sign_up")){
                Intent singupIntent = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(singupIntent);
                Intent intent = new Intent(getActivity(), ActivityNewAccount.class);
                intent.putExtra("from_social_signup", true);
                getActivity().startActivityForResult(intent, SOCIAL_SIGNUP_REQUEST);

            } else if(locationUri.getHost().equalsIgnoreCase("login_in")){

                Intent singupIntent = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(singupIntent);
                Intent intent = new Intent(getActivity(), ActivitySocialLogin.class);
                intent.putExtra("presented", true);
                getActivity().startActivityForResult(intent, SOCIAL_LOGIN_REQUEST);

            } else if(locationUri.getHost().equalsIgnoreCase("login_in_or_sign_up")){

                Intent singupIntent = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(singupIntent);
                Intent intent = new Intent(getActivity(), ActivitySignupLogin.class);
                intent.putExtra("from_social_signup", true);
                getActivity().startActivityForResult(intent, SOCIAL_SIGNUP_REQUEST);
            }
            else if(locationUri.getHost().equalsIgnoreCase("resend_activation")){
                Intent resendIntent = new Intent("TURBO_LINKS_REQUEST_RESEND");
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(resendIntent);
            }else if(locationUri.getHost().equalsIgnoreCase("login_with_different_account")) {
                Intent singupIntent = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(singupIntent);
                Intent intent = new Intent(getActivity(), ActivitySignupLogin.class);
                intent.putExtra("from_social_signup", true);
                getActivity().startActivityForResult(intent, SOCIAL_SIGNUP_REQUEST);

            }
            else if(locationUri.getHost().equalsIgnoreCase("logout")){
                logout();
            }
            else if(locationUri.getHost().equalsIgnoreCase("hide_following_onboarding")){
                // Each hide-onboarding command records that the onboarding was shown, then
                // replaces the page with that section's main page.
                ApplicationPeriodTrackerLite.setHasShownFeedOnboard();
                visitLink(CommonUtils.getWebSocialUrlStringWithMethod("following.php"), "replace");
            }
            else if(locationUri.getHost().equalsIgnoreCase("hide_groups_onboarding")){
                ApplicationPeriodTrackerLite.setHasShownGroupOnboard();
                visitLink(CommonUtils.getWebSocialUrlStringWithMethod("group_menu.php"), "replace");
            }
            else if(locationUri.getHost().equalsIgnoreCase("hide_chats_onboarding")){
                ApplicationPeriodTrackerLite.setHasShownChatOnboard();
                visitLink(CommonUtils.getWebSocialUrlStringWithMethod("chats.php"), "replace");
            }
            else if(locationUri.getHost().equalsIgnoreCase("invite_friends")){
                // Starts the permission check and, once it is granted, the contact loading.
                showContacts();
            }
            else if(locationUri.getHost().equalsIgnoreCase("join_patron")){
                Intent intent = new Intent(getActivity(), JoinPatronActivity.class);
                intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("settings"));
                startActivity(intent);
            }

        }else  if(location.contains("community-guidelines")){
            // Links that are not social and not "ptracker" open in native screens: the guidelines
            // screen or a general web view with the URL as "external_url".
            Intent i = new Intent(getActivity(), ActivityCommunityGuidelines.class);
            startActivity(i);
        }
        else{
            Intent i = new Intent(getActivity(), CommonWebViewActivity.class);
            i.putExtra("external_url", location);
            startActivity(i);

        }

        // Any proposed visit ends the upload state, so the next restartedView reloads the page
        // again.
        isUploadingImage = false;
    }

    private boolean isSocialHostLocation(String location, Uri locationUri) {
        // Requires the location to start with the social host string and to match its host
        // (ignoring case) and port. A URL with the same prefix but another port fails, and an
        // unset port is -1 on both sides.
        String socialHost = CommonUtils.getWebSocialUrlHost();
        if (socialHost == null || !location.startsWith(socialHost)) {
            return false;
        }
        Uri socialHostUri = Uri.parse(socialHost);
        return socialHostUri.getHost() != null
                && socialHostUri.getHost().equalsIgnoreCase(locationUri.getHost())
                && socialHostUri.getPort() == locationUri.getPort();
    }

    private void loadTurbolinks(String locationURLString, boolean isResume){
        // Needs turbolinksView created by createTurbolinksView first, because it is passed to the
        // session as the target view.
        DisplayLogger.instance().debugLog(true, TAG, "loadTurbolinks-->"+locationURLString);

                if(isResume){
                    // A resume visit restores from the cached snapshot and sets didRestoreContent,
                    // which visitCompleted reads.
                    didRestoreContent = true;
                    TurbolinksSession.getDefault(getActivity())
                            .activity(getActivity())
                            .adapter(this)
                            .restoreWithCachedSnapshot(true)
                            .view(turbolinksView)
                            .visit(locationURLString);

                }else{
                    TurbolinksSession.getDefault(getActivity())
                            .activity(getActivity())
                            .adapter(this)
                            .view(turbolinksView)
                            .visit(locationURLString);
                }
                // Recorded after the visit call, so revisitLink and restartedView reload the last
                // requested URL.
                location = locationURLString;

    }

    //load link from tab click
    public void visitLinkFromTabClick(String location, String key){
        // Puts the tab's view in place (new or cached) and then loads the location fresh, without
        // the snapshot.
        DisplayLogger.instance().debugLog(true, TAG, "visitLinkFromTabClick-->"+location);
        createTurbolinksView(key);
        loadTurbolinks(location, false);
    }

    //update current session with new location
    public void visitLink(String location, String action){
        // Unlike loadTurbolinks, this neither changes `location` nor swaps views; it passes the
        // location and action to the session's proposal method on the current view.
        TurbolinksSession.getDefault(getActivity())
                .activity(getActivity())
                .adapter(this)
                .view(turbolinksView)
                .visitProposedToLocationWithAction(location, action);
    }

    private void handleError(int code) {

        // A 401 shows no dialog here. It registers the two reply receivers and announces the
        // error, and the first reply either reloads `location` or shows the 401 alert.
        if(code==401){
            //unauthorised session, wait for the user to login again
            createRevisitLinkReceiver();
            createAuthenticationErrorReceiver();
            broadcastAuthenticationError();
        }
        else
        {
            showErrorMessage(code);

        }
    }

    private void showErrorMessage(int code){
        DisplayLogger.instance().debugLog(true, TAG, "showErrorMessage-->"+code);
        try {
            // A missing connection overrides any code. Otherwise, for example, 500 shows the error
            // string, a space and "500".
            if(!ApplicationPeriodTrackerLite.hasInternetConnection()){
                showNoInternetDialog();
            }
            else if(code==404){
                showAlertDialogWithOKButton(getString(R.string.social_404_error));
            }else if(code==401){
                // Reached from the authentication-error receiver, which calls this method with
                // 401.
                showAlertDialogWithOKButton(getString(R.string.social_401_error));
            }
            else{
                String errorMessage = getString(R.string.error)+" "+code;
                showAlertDialogWithOKButton(errorMessage);

            }
        }catch (Exception e){
        }

    }

    private void showContacts() {
        // Check whether the permission is already granted or not.
        int hasContactPermission =  ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        // Without the permission, the system request is made; its result goes to the activity
        // passed to ActivityCompat.
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            requestContactsPermissions();
        } else {
            startReadingContacts();
        }

    }

    private void requestContactsPermissions() {
        // The explanation dialog appears only when the system says a rationale is needed; its OK
        // button makes the same request as the else branch.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                getActivity(), Manifest.permission.READ_CONTACTS)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            String text = getString(R.string.social_invite_friends);
            builder.setMessage(text);

            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request the permission. The result will be received in onRequestPermissionResult().
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);

                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);

        }
    }

    public void startReadingContacts() {

                    // A filled cache is broadcast at once. Otherwise the two-stage load starts;
                    // initLoader reuses an existing loader with the same id.
                    if (contactsList.size() > 0) {
                        broadcastContacts();
                    } else {
                    // Initialize the loader with a special ID and the defined callbacks from above
                    getLoaderManager().initLoader(ALL_CONTACTS_ID_LOADER,
                            null,
                            this);
                    }
    }

    /**
     * Returns the field itself, so callers see later additions made by the details loader.
     */
    public ArrayList<Map<String, String>> getContactsList(){
        return contactsList;
    }

    //Contacts loader methods
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 returns every contact row. Loader 1 returns Data rows whose lookup key is in
        // the list passed in args; an empty list falls through to the null result.
        CursorLoader cursorLoader = null;
        //first query for all contacts
        if(id==ALL_CONTACTS_ID_LOADER){
            cursorLoader = new CursorLoader(
                    getActivity(),   // Parent activity context
                    ContactsContract.Contacts.CONTENT_URI,        // Table to query
                    null,     // Projection to return
                    null,            // No selection clause
                    null,            // No selection arguments
                    null             // Default sort order
            );
        }else if (id == DETAILS_CONTACTS_ID_LOADER){
            Uri baseUri = ContactsContract.Data.CONTENT_URI;

            String[] arguments = args.getStringArray("LOOKUP_KEY");
            if(arguments.length>0) {
                // For 3 keys this builds "?,?,?", one placeholder per argument, so the keys are
                // bound rather than joined into the SQL text.
                String placeholder = makePlaceholders(arguments.length);
                String selection = ContactsContract.Data.LOOKUP_KEY + " IN (" + placeholder + ")";
                return new CursorLoader(getActivity(), baseUri, null, selection, arguments, null);
            }
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Stage 1 copies each contact's LOOKUP_KEY into an array sized by the row count and starts
        // stage 2 with it.
        int loaderId = loader.getId();

        if (data != null) {
            if (loaderId == ALL_CONTACTS_ID_LOADER) {
                String []lookupArray = new String[data.getCount()];
                int arrayIndex=0;
                while (data.moveToNext()) {

                    String lookup_key = data.getString(data.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    lookupArray[arrayIndex] = lookup_key;
                    arrayIndex++;
                }
                Bundle args = new Bundle();
                args.putStringArray("LOOKUP_KEY", lookupArray);
                getLoaderManager().initLoader(DETAILS_CONTACTS_ID_LOADER,
                        args,
                        this);
            }
            else if(loaderId == DETAILS_CONTACTS_ID_LOADER){

                // Rows are grouped by raw contact id, and each group's map gathers that contact's
                // name and email fields.
                Map<String, Map<String, String>> contact_id_map = new HashMap<>();
                while(data.moveToNext()){
                    long contact_id = data.getLong(data.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                    Map<String, String> contact_details_map = contact_id_map.get(String.valueOf(contact_id));
                    if (contact_details_map == null) {
                        contact_details_map = new HashMap<>();
                        contact_id_map.put(String.valueOf(contact_id), contact_details_map);
                    }
                    String mimetype = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));

                    // Missing name parts become empty strings, so a contact with only a given name
                    // gets last_name "".
                    if(mimetype.equalsIgnoreCase(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)){
                        String first_name = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));

                        String last_name = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        if(first_name==null){
                            first_name = "";
                        }
                        contact_details_map.put("first_name", first_name);
                        if(last_name==null){
                            last_name = "";
                        }
                        contact_details_map.put("last_name", last_name);
                    }
                    else if(mimetype.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
                        // An empty or null email is skipped. With several email rows, the last
                        // non-empty one read overwrites the earlier ones.
                        String emailValue = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        if(emailValue!=null && emailValue.length()>0){
                            contact_details_map.put("email_address", emailValue);
                        }
                    }



                }

                // For example, raw contact 7 with a name row and an email row yields first_name,
                // last_name and email_address; a contact with no email is left out.
                for (Map<String, String> eachContact : contact_id_map.values()){

                    if (eachContact.get("email_address")!=null){
                        contactsList.add(eachContact);
                    }

                }

                // The broadcast carries no extras; the list itself is read through
                // getContactsList.
                broadcastContacts();



            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void broadcastContacts(){
        Intent singupIntent = new Intent("TURBO_LINKS_SEND_CONTACTS");
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(singupIntent);
    }

    private void showNoInternetDialog(){
        // no network connection, show a message to user
        String text = getString(R.string.no_internet_text);
        showAlertDialogWithOKButton(text);
    }

    private void showAlertDialogWithOKButton(String message) {
        // The neutral button has no listener and only dismisses; the show call is wrapped so any
        // failure there is swallowed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String title = getString(R.string.error);

        builder.setTitle(title);
        builder.setMessage(message);
        String positiveText = getString(R.string.button_ok);
        builder.setNeutralButton(positiveText, null);
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {

        }
    }

    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The confirmation text depends on TTC mode. Confirming calls the companion logout when
        // getAppMode is non-zero and the account logout when it is 0.
        if(TTCManager.isTTCModeEnabled()){
            builder.setMessage(getString(R.string.logging_out_message_with_ttc));
        }
        else {
            builder.setMessage(getString(R.string.logging_out_message));
        }

        builder.setPositiveButton(getString(R.string.logout_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(ApplicationPeriodTrackerLite.getAppMode()!= 0) {
                    PartnerWebServiceEngine.getInstance().logoutCompanion();
                } else {
                    UserAccountEngine.logoutFromAccount();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Set by the host; while true, restartedView skips reloading until onPause clears it.
     */
    public void setTransitioningToLogin(boolean isTransitioning){
        isTransitioningToLogin = isTransitioning;
    }

    public void setIsLaunchedFromNotification(boolean flag){

        isLaunchedFromNotification = flag;
    }

    public void rebootTLSession(){
            // A cold boot makes the next visit load the full page instead of a Turbolinks page
            // swap.
            TurbolinksSession.getDefault(getActivity()).resetToColdBoot();
    }

    public void externalStorageReadPermission(boolean allowed){
        // Receives the outcome of the storage permission request: a grant opens the chooser for
        // the pending page request, and a denial answers it with null.
        if(allowed){
            openFileUploadChooser();
        }else{
            imagePathCallback.onReceiveValue(null);
            imagePathCallback = null;
        }
    }



    public void restartedView(){
        DisplayLogger.instance().debugLog(true, TAG, "-->restartedView");
        // Normally reloads `location` from the cached snapshot unless a login transition is under
        // way. After an upload or chooser session the page is kept and `location` is synced to the
        // WebView's URL.
        if(!isUploadingImage && !isSelectingFileUpload) {
            if(!isTransitioningToLogin) {
                loadTurbolinks(location, true);
            }
        }else {
         //just reset flags for upload
            if(TurbolinksSession.getDefault(getActivity()).getWebView()!=null) {
                location = TurbolinksSession.getDefault(getActivity()).getWebView().getUrl();
            }
            // Only the chooser flag is reset here; isUploadingImage stays set until a proposed
            // visit or a tab switch clears it.
            isSelectingFileUpload = false;
        }
    }

    /**
     * Installed only while resumed. It stores the page's callback and opens the chooser at once
     * only when both read and write storage permissions are granted; otherwise the callback waits
     * for externalStorageReadPermission.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            imagePathCallback = filePathCallback;
            isSelectingFileUpload =true;
            if(CommonUtils.isReadExternalPermissionGranted(getActivity(), PERMISSION_EXTERNAL) && CommonUtils.isWriteExternalPermissionGranted(getActivity(), PERMISSION_EXTERNAL)){
                openFileUploadChooser();
            }
            // Returning true tells the WebView this client handles the request and will answer the
            // callback later.
            return true;
        }
    };


    public void setAccountStatus(TurboLinksSocialActivity.ACCOUNT_STATUS status){

        this.accountStatus = status;
    }

    public TurboLinksSocialActivity.ACCOUNT_STATUS getAccountStatus(){

        return accountStatus;
    }

    public void switchingTabs(){
        // Switching tabs ends the upload state, so the next restartedView reloads the page.
        isUploadingImage = false;
    }

    public String getCurrentLocation(){
        return location;
    }

    public void disconnectPusher(){
        // Loads the helper's JavaScript string into the session WebView; nothing runs when the
        // session has no WebView.
        if(TurbolinksSession.getDefault(getActivity()).getWebView()!=null){

            String jsString = TurbolinksSocialHelper.getDisconnectPusherJSString();
            DisplayLogger.instance().debugLog(true, "**** TLSocialFragment", "disconnectPusher:jsstring->"+jsString);
            TurbolinksSession.getDefault(getActivity()).getWebView().loadUrl(jsString);
        }
    }

    private void createTurbolinksView(String key){
        // Needs fragmentView from onCreateView. A new key gets a fresh full-size view that
        // replaces the current one and is cached; a known key puts its cached view back only if it
        // is not already the current one.
        LinearLayout tlContainer = (LinearLayout) fragmentView.findViewById(R.id.layout_turbolinks_container);
        TurbolinksView savedTLView = savedTurbolinksViewMap.get(key);
        DisplayLogger.instance().debugLog(true, TAG, "createTurbolinksView-->"+savedTLView);
        if(savedTLView==null){
            //reset first
            if(turbolinksView!=null){
                tlContainer.removeView(turbolinksView);
                turbolinksView = null;
            }
            turbolinksView = new TurbolinksView(getActivity());
            LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);


            turbolinksView.setLayoutParams(layoutParams);
            tlContainer.addView(turbolinksView);

            //update to the cache
            setTLViewForTab(key, turbolinksView);


        }else{
            if(turbolinksView!=savedTLView){

                tlContainer.removeView(turbolinksView);
                turbolinksView = null;
                turbolinksView = savedTLView;
                LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);


                turbolinksView.setLayoutParams(layoutParams);
                tlContainer.addView(turbolinksView);
            }

        }

    }

    private void setTLViewForTab(String key, TurbolinksView tlViewReference){

         // Stores the view under its tab key, replacing any view already saved for that key.
         savedTurbolinksViewMap.put(key, tlViewReference);
    }


    private String makePlaceholders(int len) {
        // len must be at least 1, since the capacity is len*2-1. For example, len 1 gives "?" and
        // len 4 gives "?,?,?,?".
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    private void createRevisitLinkReceiver(){

        // Any earlier receiver is unregistered first, so repeated 401 errors leave just one
        // registered.
        cleanupRevisitReceiver();
        revisitLinkBroadcastReceiver = new BroadcastReceiver(){


            @Override
            public void onReceive(Context context, Intent intent) {
                // Both receivers are removed before the reload, so the other pending reply is
                // ignored.
                cleanupRevisitReceiver();
                cleanupAuthenticationErrorReceiver();
                revisitLink();

            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                revisitLinkBroadcastReceiver, new IntentFilter("RevisitLinkNotification"));

    }

    private void createAuthenticationErrorReceiver(){

        cleanupAuthenticationErrorReceiver();
        showAuthenticationErrorBroadcastReceiver = new BroadcastReceiver(){


            @Override
            public void onReceive(Context context, Intent intent) {
                // Both receivers are removed before the alert, so a later revisit reply does not
                // also reload the page.
                cleanupRevisitReceiver();
                cleanupAuthenticationErrorReceiver();
                showErrorMessage(401);

            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                showAuthenticationErrorBroadcastReceiver, new IntentFilter("ShowAuthenticationAlertNotification"));

    }






    public void revisitLink(){

        // Does nothing until some URL has been loaded, since `location` starts out null.
        if(location!=null) {
            loadTurbolinks(location, false);
        }
    }



    private void cleanupRevisitReceiver(){

        // The null check and reset make repeated cleanup calls do nothing.
        if(revisitLinkBroadcastReceiver!=null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(revisitLinkBroadcastReceiver);
            revisitLinkBroadcastReceiver = null;
        }
    }

    private void cleanupAuthenticationErrorReceiver(){

        if(showAuthenticationErrorBroadcastReceiver!=null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(showAuthenticationErrorBroadcastReceiver);
            showAuthenticationErrorBroadcastReceiver = null;
        }
    }

    private void broadcastAuthenticationError(){
        // Sent through the application context; replies are expected as "RevisitLinkNotification"
        // or "ShowAuthenticationAlertNotification".
        Intent authErrorIntent = new Intent("AuthenticationErrorNotification");
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(authErrorIntent);
    }

    public void setSocialMode(boolean _isSocialMode){
        isSocialMode = _isSocialMode;
    }

    public void sendPauseWorkout(){
        DisplayLogger.instance().debugLog(true, TAG, "sendPauseWorkout-->");

        // Builds a message with "to" set to "content_webview" and a body whose action is
        // "pause_workout" with empty data, then runs it as a postMessage call in the session
        // WebView.
        JSONObject bodyObject = new JSONObject();
        try {
            bodyObject.put("action", "pause_workout");
            bodyObject.put("data", "");

            JSONObject message = new JSONObject();
            message.put("to", "content_webview");
            message.put("body", bodyObject);

            String jsString = "javascript: postMessage ("+message+")";

            TurbolinksSession.getDefault(getActivity()).getWebView().evaluateJavascript(jsString, null);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
