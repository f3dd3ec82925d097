/*
 * Runs the community screen, which has three tabs: a following feed, groups and chats. Each tab is
 * a fragment swapped into one shared container. onCreate restores or defaults the selected tab,
 * reuses fragments by tag, highlights the tab, checks version status and account state, and
 * registers local broadcast receivers that re-run those checks later. The fragment for the current
 * tab is attached in onPostResume and on each tab click. Resending the activation mail starts a
 * network request, and its result comes back through a weakly referencing Handler that hides the
 * loading overlay and shows a dialog. onPause cancels a request still in flight.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.SocialEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySocial extends SuperActivity {
    /**
     * Request code passed to startActivityForResult in login and matched in onActivityResult;
     * results with any other code are ignored there.
     */
    private final int SOCIAL_LOGIN_REQUEST = 1000;

    /**
     * Tab indexes stored in tabSelected and saved across recreation; the switch in onCreate and
     * the if-chains in onPostResume and resendActivation compare against these values, so they
     * must stay distinct.
     */
    private final int FOLLOWING_TAB_INDEX = 0;
    private final int GROUPS_TAB_INDEX = 1;
    private final int CHATS_TAB_INDEX = 2;

    /**
     * Survives recreation through onSaveInstanceState; onPostResume reads it to decide which
     * fragment to attach.
     */
    private int tabSelected;
    /**
     * Set to true only on a fresh onCreate; after recreation from saved state it keeps its default
     * false, so an inactive account is logged in automatically at most once per fresh start.
     */
    private boolean performForceLoginIfInactive;

    /**
     * Kept so updateSocialUI, which can run again on a user state broadcast, does not stack a
     * second prompt over one still showing.
     */
    private AlertDialog showNameDialog;
    private AlertDialog showAgeDialog;

    /**
     * One instance of each fragment lives for the life of the activity; the refresh methods test
     * their isAdded state to decide what to remove and what to add.
     */
    private FragmentFeed feedsFragment;
    private FragmentGroup groupFragment;

    private FragmentChats chatsFragment;

    private FirebaseAnalytics firebaseAnalyticsInstance;

    private View loadingView;
    private TextView loadingTextView;

    /**
     * Non-null only while a resend request is in flight; cleared by onPause after cancelling it
     * and by the handler once a result arrives.
     */
    private NetworkRequest resendActivationRequest;

    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler
     * delivers results on that thread's looper.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_social);

        //we instantiate the firebase analytics instance that we can use around
        firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(this);

        // On recreation only the tab index is read back; performForceLoginIfInactive stays false,
        // so no automatic login is attempted again.
        if (savedInstanceState != null) {
            Log.d("ActivitySocial", "savedInstanceState is not null");
            tabSelected = savedInstanceState.getInt("tabSelected");
        } else {
            // Fresh start: allow one forced login, default to the following tab and prepare the
            // loading overlay hidden.
            performForceLoginIfInactive = true;

            tabSelected = FOLLOWING_TAB_INDEX;

            // make sure the first tab is selected
            findViewById(R.id.tab_social_following).setBackgroundResource(getResources().getIdentifier(ApplicationPeriodTrackerLite.getSkin() + "bg_tab_selected", "drawable", getPackageName()));
            findViewById(R.id.view_dummy).setBackgroundResource(getResources().getIdentifier(ApplicationPeriodTrackerLite.getSkin() + "bg_tab_selected", "drawable", getPackageName()));
            ((TextView)findViewById(R.id.tab_social_following)).setTextColor(Color.WHITE);

            loadingView = findViewById(R.id.layout_loading);

            // Returning true consumes every touch, so the views beneath the overlay can't be
            // tapped while a request is running.
            loadingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // consume touches while the loading overlay is shown
                    return true;
                }
            });

            loadingView.setVisibility(View.INVISIBLE);
            loadingTextView = (TextView)findViewById(R.id.textView_loading);
        }

        FragmentManager fm = getFragmentManager();
        // Looking fragments up by tag picks up the instances the FragmentManager recreated after a
        // configuration change; new ones are made only when none is found. The tags must match
        // those used in the refresh methods' add calls.
        groupFragment = (FragmentGroup) fm.findFragmentByTag("groupFragment");

        if (groupFragment == null) {
            Log.d("ActivitySocial", "groupFragment is null");
            groupFragment = new FragmentGroup();
        }

        chatsFragment = (FragmentChats) fm.findFragmentByTag("chatsFragment");

        if (chatsFragment == null) {
            Log.d("ActivitySocial", "chatsfragment is null");
            chatsFragment = new FragmentChats();
        }

        feedsFragment = (FragmentFeed) fm.findFragmentByTag("feedsFragment");

        if (feedsFragment == null) {
            Log.d("ActivitySocial", "feedsFragment is null");
            feedsFragment = new FragmentFeed();
        }

        // Looked up on every path here, because the restored-state branch above does not set these
        // fields and onPause and the handler both touch loadingView.
        loadingView = findViewById(R.id.layout_loading);
        if(loadingView != null){
            loadingView.setVisibility(View.INVISIBLE);
        }
        loadingTextView = (TextView)findViewById(R.id.textView_loading);

        TextView tab1 = (TextView)findViewById(R.id.tab_social_following);
        TextView tab2 = (TextView)findViewById(R.id.tab_social_groups);
        TextView tab3 = (TextView)findViewById(R.id.tab_social_chats);

        //we reset the backgroundColor of the first three tabs
        tab1.setBackgroundColor(Color.TRANSPARENT);
        tab1.setTextColor(Color.BLACK);

        tab2.setBackgroundColor(Color.TRANSPARENT);
        tab2.setTextColor(Color.BLACK);

        tab3.setBackgroundColor(Color.TRANSPARENT);
        tab3.setTextColor(Color.BLACK);

        // Any index outside the three constants falls back to the following tab.
        View v = tab1;

        switch (tabSelected) {
            case FOLLOWING_TAB_INDEX:
                v = tab1; break;
            case GROUPS_TAB_INDEX:
                v = tab2; break;
            case CHATS_TAB_INDEX:
                v = tab3; break;
            default:
                v = tab1;
                break;
        }

        // Only the tab header is highlighted here; the matching fragment is attached later in
        // onPostResume.
        updateTabUI(v);

        // The version check reads the status the engine already holds; later changes to version or
        // service status reach mMessageReceiver through the broadcasts registered below.
        checkForVersionUpdate();
        SocialEngine.checkServiceStatus();

        updateSocialUI();


        // One receiver is registered under two filters and dispatches on the "message" extra
        // rather than on the action; the single unregister call in onDestroy removes both
        // registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(SocialWebServiceManager.VERSION_STATUS_BROADCAST));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(SocialWebServiceManager.SERVICE_STATUS_BROADCAST));

        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangedReceiver,
                new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The key must match the one read back in onCreate.
        savedInstanceState.putInt("tabSelected", this.tabSelected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume, so a skin changed while this screen was in the background
        // shows on return.
        applySkin();
        Log.d("ActivitySocial", "onResume");

    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d("ActivitySocial", "onPostResume");
        Log.d("ActivitySocial", "tabSelected->"+tabSelected);

        // Fragment transactions are committed here because the saved state has been restored by
        // now, so commit() is not rejected for state loss; each refresh call does nothing when its
        // fragment is already attached.
        if (tabSelected == FOLLOWING_TAB_INDEX) {
            Log.d("ActivitySocial", "refreshFollowingTab");
            refreshFollowingTab();
        } else if (tabSelected == CHATS_TAB_INDEX) {
            Log.d("ActivitySocial", "refreshChatsTab");
            refreshChatsTab();
        } else if (tabSelected == GROUPS_TAB_INDEX) {
            Log.d("ActivitySocial", "refreshGroupTabs");
            refreshGroupsTab();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful login started from login() closes this screen; a cancelled login
        // leaves it open.
        if (requestCode == SOCIAL_LOGIN_REQUEST && resultCode == RESULT_OK) {
            finish(); // just finish the activity
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // The request is cancelled and cleared here, and the handler returns early on
        // REQUEST_CANCELLED messages; the overlay is hidden directly instead of waiting for the
        // handler.
        if(resendActivationRequest != null){
            resendActivationRequest.cancel(true);
            resendActivationRequest = null;
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangedReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null message, or one matching neither constant, is logged and otherwise ignored.
            String message = intent.getStringExtra("message");
            Log.d("BroadcastReceiver", "Got message: " + message);
            if ((message != null) && (message.equalsIgnoreCase(SocialWebServiceManager.VERSION_STATUS_BROADCAST))) {
                checkForVersionUpdate();
            } else if ((message != null) && (message.equalsIgnoreCase(SocialWebServiceManager.SERVICE_STATUS_BROADCAST))) {
                checkForServiceStatus();
            }


        }
    };

    /**
     * Any user state broadcast clears the forced-login flag first, so a state change never starts
     * the automatic login itself; only the profile prompts in updateSocialUI can follow.
     */
    private final BroadcastReceiver userStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            performForceLoginIfInactive = false;
            updateSocialUI();
        }
    };

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_social_titlebar); }

    public void homeClick(View v) {
        finish();
    }

    public void profileClick(View v) {
        logFirebaseAnalyticsEvent("view_community_profile", null);
        Intent intent = new Intent(this, ActivityProfile.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    public void tabFollowingClick(View v) {
        tabSelected = FOLLOWING_TAB_INDEX;
        // tabSelected is updated before refreshing, so a later resume or recreation attaches this
        // same tab.
        setTab(v);
        refreshFollowingTab();
    }

    public void tabGroupsClick(View v) {
        logFirebaseAnalyticsEvent("view_community_groups", null);

        tabSelected = GROUPS_TAB_INDEX;
        setTab(v);
        refreshGroupsTab();
    }

    public void tabChatsClick(View v) {
        logFirebaseAnalyticsEvent("view_community_chats", null);

        tabSelected = CHATS_TAB_INDEX;
        setTab(v);
        refreshChatsTab();
    }


    private void setTab(View v) {
        updateTabUI(v);
    }

    /**
     * Resets all three tabs, then highlights v, which must be one of the tab TextViews because it
     * is cast. The drawable is found by name, so a skin prefix such as "dark_" looks up
     * "dark_bg_tab_selected"; getIdentifier returns 0 when no such drawable exists, and
     * setBackgroundResource(0) leaves v without a background.
     */
    private void updateTabUI(View v) {

        TextView tab1 = (TextView)findViewById(R.id.tab_social_following);
        TextView tab2 = (TextView)findViewById(R.id.tab_social_groups);
        TextView tab3 = (TextView)findViewById(R.id.tab_social_chats);

        //we reset the backgroundColor of the three tabs
        tab1.setBackgroundColor(Color.TRANSPARENT);
        tab1.setTextColor(Color.BLACK);

        tab2.setBackgroundColor(Color.TRANSPARENT);
        tab2.setTextColor(Color.BLACK);

        tab3.setBackgroundColor(Color.TRANSPARENT);
        tab3.setTextColor(Color.BLACK);

        v.setBackgroundResource(getResources().getIdentifier(ApplicationPeriodTrackerLite.getSkin() + "bg_tab_selected", "drawable", getPackageName()));
        ((TextView)v).setTextColor(Color.WHITE);

    }

    /**
     * Shows the overlay before starting the request and stores the request so onPause can cancel
     * it; an encoding failure hides the overlay again without showing any dialog.
     */
    public void resendActivation(View v){

        Log.d("ActivitySocial", "resendActivation");
        if (isConnected()){
            try {
                loadingView.setVisibility(View.VISIBLE);
                loadingTextView.setText(getString(R.string.progress_bar_please_wait));

                String email = UserAccountEngine.getEmailForBackup();

                resendActivationRequest = UserAccountEngine.resendActivation(email, requestHandler);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                loadingView.setVisibility(View.INVISIBLE);
            }

        } else { //meaning that the device has no Internet connection
            // Offline: records the no-internet status and re-runs the tab refresh, which only adds
            // the fragment if it is not already attached.
            UserAccountEngine.updateUserStatus(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);

            if (tabSelected == FOLLOWING_TAB_INDEX) {
                refreshFollowingTab();
            } else if (tabSelected == CHATS_TAB_INDEX) {
                refreshChatsTab();
            } else if (tabSelected == GROUPS_TAB_INDEX) {
            }
        }
    }

    /**
     * Opens the same signup/login screen as showLoginSignup; neither waits for a result, unlike
     * login.
     */
    public void loginToDifferentAccount(View v) {
        Intent intent = new Intent(this, ActivitySignupLogin.class);
        startActivity(intent);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    public void showLoginSignup(View v){
        Intent intent = new Intent(this, ActivitySignupLogin.class);
        startActivity(intent);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    public void signup(View v) {
        Intent intent = new Intent(this, ActivitySignup.class);
        startActivity(intent);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }

    /**
     * The "presented" extra is passed and a result is awaited, so onActivityResult can close this
     * screen after a successful login.
     */
    public void login(View v) {
        Intent intent = new Intent(this, ActivitySocialLogin.class);
        intent.putExtra("presented", true);
        startActivityForResult(intent, SOCIAL_LOGIN_REQUEST);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }


    /**
     * For an active account, the first login ever sets the flag and shows the welcome screen, then
     * returns, so no profile prompt appears that time. On later runs an empty or null first name
     * shows the name prompt; otherwise an age of 0 or less shows the age prompt. The name prompt
     * takes precedence, so a user missing both sees only the name prompt. An inactive account
     * triggers one login with the stored credentials.
     */
    private void updateSocialUI() {

        Log.d("ActivitySocial", "updateSocialUI");

        // app mode 2 skips the account checks
        if (ApplicationPeriodTrackerLite.getAppMode() != 2) {

            UserAccountEngine.User_Status userState = UserAccountEngine.getStatus();

            if (userState == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {

                if (!ApplicationPeriodTrackerLite.hasUserLoggedInMoreThanOnce()) {
                    ApplicationPeriodTrackerLite.sethasUserLoggedInMoreThanOnce();

                    Intent i = new Intent(this, ActivityWelcome.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.present_in, R.anim.present_out);

                    return;
                } else {
                    // user is dereferenced without a null check, so this branch needs userInfo to
                    // be set whenever the status is active.
                    UserProfile user = UserAccountEngine.userInfo;

                    if (user.getFirstName() == null || user.getFirstName().equalsIgnoreCase("")) {
                        showCompleteProfileAlert();
                    } else {
                        if(user.getAge() <= 0) {
                            showCompleteProfileAgeAlert();
                        }
                    }
                }

            } else if (userState == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
                // Cleared before loginToAccount, so a later updateSocialUI, for example from the
                // state broadcast, cannot start a second login.
                if (performForceLoginIfInactive) {
                    // also make sure it's not performed again next time
                    performForceLoginIfInactive = false;

                    String email = UserAccountEngine.getEmailForBackup();
                    String password = UserAccountEngine.getUserPassword();

                    FirebaseAnalytics.getInstance(this).logEvent("login_user", null);

                    UserAccountEngine.setIsManualLogin(true);
                    UserAccountEngine.loginToAccount(email, password);
                }
            }
        }
    }

    // shows an update prompt when the server requires a newer app version
    private void checkForVersionUpdate() {

        // The "message" field holds a JSON string whose "en" entry is shown, so {"en":"Please
        // update"} displays "Please update". optString yields an empty string when "en" is absent,
        // and malformed JSON throws JSONException, in which case no dialog is shown. Cancel closes
        // this screen.
        Log.d("ActivitySocial", "checkForVersionUpdate");

        SocialEngine.Version_Status status = SocialEngine.getVersionStatus();

        if (status == SocialEngine.Version_Status.PTSENGINE_VERSION_UPDATE_NEEDED) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            try {
                String text = new JSONObject(SocialEngine.getVersionUpdateDescription().get("message")).optString("en");
                builder.setMessage(text);

                builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

                builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The URL is read again when OK is clicked. A null or empty value falls
                        // back to the store app link, and if no activity can handle that link, to
                        // the web address.
                        String androidURI = SocialEngine.getVersionUpdateDescription().get("android_url");

                        if ((androidURI != null) && (androidURI.length() > 0)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(androidURI)));
                        } else {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solberix.tracker.deluxe"));
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe")));
                            }
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // else do nothing
    }

    // shows the server's message and closes the screen when the service is down
    private void checkForServiceStatus() {

        // A dialog is shown only for the DOWN status, and its only button closes this screen; any
        // other status leaves the screen untouched.
        SocialEngine.Service_Status status = SocialEngine.getServiceStatus();

        if (status == SocialEngine.Service_Status.PTSEGINE_SERVICE_STATUS_DOWN) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                String text = SocialEngine.getServiceStatusDescription().get("message");
                builder.setMessage(text);

                builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
        }
        // else do nothing
    }

    private void showCompleteProfileAlert() {
        // A new dialog is built only when none exists or the previous one has been dismissed.
        if ((showNameDialog == null) || (!showNameDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.complete_profile_text);
            builder.setMessage(text);

            builder.setNegativeButton(R.string.dialog_btn_cancel, null);

            builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent i = new Intent(ActivitySocial.this, ActivityUpdateProfileName.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                }
            });

            // Create the AlertDialog
            showNameDialog = builder.create();
            showNameDialog.show();
        }
    }

    private void showCompleteProfileAgeAlert() {
        // Same guard as the name prompt, tracked separately, so the name and age prompts do not
        // block each other.
        if ((showAgeDialog == null) || (!showAgeDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(R.string.complete_profile_age_text);
            builder.setMessage(text);

            builder.setNegativeButton(R.string.dialog_btn_cancel, null);

            builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent i = new Intent(ActivitySocial.this, ActivityAgeOptions.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                }
            });

            // Create the AlertDialog
            showAgeDialog = builder.create();
            showAgeDialog.show();
        }
    }

    /**
     * Removes whichever other fragments are attached and adds the feed in one transaction, so the
     * container never holds two tabs at once. Nothing is committed if the feed is already
     * attached.
     */
    public void refreshFollowingTab() {

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //first we do a check if fragment is already added
        if (!feedsFragment.isAdded()) {
            if (chatsFragment.isAdded()) { // if the otherFragment is added, remove it.
                fragmentTransaction.remove(chatsFragment);
            }

            if (groupFragment.isAdded()) { // if the otherFragment is added, remove it.
                fragmentTransaction.remove(groupFragment);
            }

            fragmentTransaction.add(R.id.view_social_fragment_container, feedsFragment, "feedsFragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Same pattern as refreshFollowingTab, attaching the groups fragment under the tag onCreate
     * looks up.
     */
    public void refreshGroupsTab() {

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //first we do a check if fragment is already added
        if (!groupFragment.isAdded()) {
            Log.d("ActivitySocial", "groups fragment not added let's add");

            if (chatsFragment.isAdded()) { // if the otherFragment is added, remove it.
                fragmentTransaction.remove(chatsFragment);
            }

            if (feedsFragment.isAdded()) { // if the otherFragment is added, remove it.
                fragmentTransaction.remove(feedsFragment);
            }

            fragmentTransaction.add(R.id.view_social_fragment_container, groupFragment, "groupFragment");
            fragmentTransaction.commit();
        }
    }


    /**
     * Same pattern for the chats fragment; its tag must match the "chatsFragment" lookup in
     * onCreate.
     */
    private void refreshChatsTab() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


        if (!chatsFragment.isAdded()) {

            if (feedsFragment.isAdded()) { // if the otherFragment is added, remove it.
                fragmentTransaction.remove(feedsFragment);
            }

            if (groupFragment.isAdded()) { // if the otherFragment is added, remove it.
                fragmentTransaction.remove(groupFragment);
            }

            fragmentTransaction.add(R.id.view_social_fragment_container, chatsFragment, "chatsFragment");
            fragmentTransaction.commit();
        }

    }

    public boolean isConnected() {

        return ApplicationPeriodTrackerLite.hasInternetConnection();
    }

    /**
     * The body must be JSON with a "response" object whose "status" is 200. For example,
     * {"response":{"status":500}} or a body that is not JSON shows the error dialog instead.
     * Request types other than "resendActivation" are ignored.
     */
    private void processCorrectResponse(String response, String requestType){

        try {
            JSONObject object = new JSONObject(response).getJSONObject("response");

            if(requestType.equalsIgnoreCase("resendActivation")){

                if(object.optInt("status") == 200){

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

                    String email = UserAccountEngine.getEmailForBackup();
                    // The stored backup email is inserted into the confirmation text, so the user
                    // sees which address the mail went to.
                    String text = getString(R.string.resend_activation_alert_text, email);

                    builder.setMessage(text);

                    builder.setPositiveButton(getString(R.string.button_ok), null);

                    // Create the AlertDialog
                    android.app.AlertDialog dialog = builder.create();
                    dialog.show();

                }else{
                    processErrorResponse(requestType);
                }
            }
        } catch (JSONException e) {
            processErrorResponse(requestType);
        }
    }

    private void processErrorResponse(String requestType){

        // Only the "resendActivation" type produces a dialog; any other type does nothing.
        if(requestType.equalsIgnoreCase("resendActivation")){

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

            String text = getString(R.string.social_resend_activation_error);

            builder.setMessage(text);

            builder.setPositiveButton(getString(R.string.button_ok), null);

            // Create the AlertDialog
            android.app.AlertDialog dialog = builder.create();
            dialog.show();

        }

    }

    /**
     * Uses the instance set in onCreate, so it must not be called before onCreate has run.
     */
    public void logFirebaseAnalyticsEvent(String eventName, Bundle eventBundle){
        firebaseAnalyticsInstance.logEvent(eventName, eventBundle);
    }

    /**
     * A static class holding only a weak reference, so queued messages don't keep a destroyed
     * activity in memory.
     */
    private static class RequestHandler extends Handler {
        WeakReference<ActivitySocial> parentReference;

        public RequestHandler(ActivitySocial parent){

            parentReference = new WeakReference<ActivitySocial>(parent);
        }

        @Override
        public void handleMessage(Message msg){
            // A null message is dropped the same way as a cancelled one.
            if ((msg == null) || (msg.what == GeneralHttpClient.REQUEST_CANCELLED)) {
                return;
            }

            ActivitySocial parentActivity = parentReference.get();
            if (parentActivity == null) {
                return;
            }

            // The activity is held only weakly, so a collected one is skipped above; the result
            // also reaches the activity after onPause has cancelled and cleared the request, which
            // is why cancelled messages return early above.
            parentActivity.loadingView.setVisibility(View.INVISIBLE);

            // The map is expected to carry "http_status", "request_name" and "input_stream"; the
            // status is parsed from its string form, so "201" becomes 201.
            Map<String, Object> resp = (Map<String, Object>) msg.obj;

            int status = Integer.valueOf(resp.get("http_status").toString());
            String requestType = String.valueOf(resp.get("request_name"));

            // Both 200 and 201 pass the body on for parsing; any other status goes straight to the
            // error dialog.
            if ((status == HttpURLConnection.HTTP_OK) || (status == HttpURLConnection.HTTP_CREATED)) {

                String line = resp.get("input_stream").toString();

                parentActivity.processCorrectResponse(line, requestType);

            }else{
                parentActivity.processErrorResponse(requestType);
            }

            // Cleared after every handled result, so onPause does not try to cancel a request that
            // has already finished.
            parentActivity.resendActivationRequest = null;
        }
    }
}
