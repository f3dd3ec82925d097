/*
 * Serves as a common base screen that handles app-lock, language, companion-sharing alerts, the
 * partner invitation flow and the ad consent flow for the activities built on it. onStart and
 * onStop keep an open-activity count, and onPause records the pause time that onStart later
 * compares against to decide whether to show the passcode screen. onResume applies the chosen
 * locale and registers local broadcast receivers, and onPause unregisters them, cancels pending
 * requests and dismisses the tracked dialog. Network replies from the accept, decline and ping
 * requests all return through one shared handler, which routes them by request name to
 * processCorrectResponse or processErrorResponse.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.lifestyle.ActivityLifestyleOtherSources;
import com.solberix.tracker.lifestyle.FitbitWebServiceEngine;
import com.solberix.tracker.partner.ActivityPartnerCreatePassword;
import com.solberix.tracker.partner.ActivityPartnerLogin;
import com.solberix.tracker.partner.PartnerWebServiceManager;
import com.solberix.tracker.social.activity.TurboLinksActivity;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.RemoteNotificationUtil;
import com.solberix.tracker.utils.WebServiceManager;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement applySkin, and onDestroy expects their layout to contain a view with
 * id root, because that view is passed straight into unbindDrawables.
 */
public abstract class SuperActivity extends AppCompatActivity {
    /**
     * Set only when onResume registers the companion-pending receiver, because that registration
     * depends on the companion status at resume time; onPause uses this flag rather than checking
     * the status again, so it unregisters exactly what was registered.
     */
    private boolean hasRegisteredPendingReceiver;
    /**
     * Holds only the invitation accept or decline dialog most recently shown, so onPause can
     * dismiss it while the screen is not in the foreground.
     */
    private AlertDialog currentDialogShowing;
    // The Locale this app last set as the default; while it is still the default it is not the
    // device language.
    private static Locale appliedLocale;

    /**
     * Prefix joined to a view's tag to build a drawable name in setBackgroundById; it is not
     * assigned anywhere in this class.
     */
    protected String skinName;
    /**
     * Passed to CommonUtils.displayLogs; it is switched on by onRestart and processConsent and
     * never switched off here.
     */
    protected boolean showLogs;

    /**
     * Each receiver field is built on first use by its getter and reused after that; the ones
     * onPause unregisters are then nulled, so the next onResume gets a fresh instance.
     */
    private BroadcastReceiver partnerServiceUpdateNotificationReceiver;
    private BroadcastReceiver nonEnglishErrorNotificationReceiver;
    private BroadcastReceiver companionPendingNotificationReceiver;
    private BroadcastReceiver companionAlertNotificationReceiver;
    private BroadcastReceiver fitbitRefreshTokenErrorNotificationReceiver;

    /**
     * The in-flight invitation and ping requests; each is set when started and cleared when its
     * reply arrives, or cancelled and cleared in onPause.
     */
    private NetworkRequest acceptNetworRequest;
    private NetworkRequest declineNetworRequest;
    private NetworkRequest pingNetworRequest;

    /**
     * One handler shared by all three requests; it tells their replies apart by the request_name
     * entry in the reply map.
     */
    final RequestHandler commonRequestHandler = new RequestHandler(this);

    protected abstract void applySkin();

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Turns on logging for this screen once it comes back from the stopped state.
        showLogs = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Balanced by decreaseOpenActivities in onStop.
        ApplicationPeriodTrackerLite.increaseOpenActivities();
        // The timestamp that onPause last wrote from any screen; the gap is measured from then
        // until this start.
        long firstOnPause = ApplicationPeriodTrackerLite.getAppPaused();
        long diff = System.currentTimeMillis() - firstOnPause;

        // A gap of more than 100 * 20 = 2000 ms locks the app. For example, a pause at t followed
        // by a start at t+1500 shows no passcode screen, while a start at t+2500 opens
        // ActivitySetPasscode.
        if (ApplicationPeriodTrackerLite.isPasswordProtected() && diff > 100 * 20) {
            Intent intent = new Intent(this, ActivitySetPasscode.class);
            // With SINGLE_TOP, a passcode screen that is already on top receives the intent
            // instead of getting a second copy stacked on it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("state", 4);
            startActivity(intent);
        }

        if (ApplicationPeriodTrackerLite.isLite()) {
            // The top-most check runs before setAppTopMostActivity(this), so consent is processed
            // only when this same screen was the last one recorded, such as when it starts again
            // after the app returns to the foreground. It does not run on a screen's first start,
            // and it never runs on the onboarding, passcode or consent screens.
            if (ApplicationPeriodTrackerLite.getAdsNeedsToGetConsent() && ApplicationPeriodTrackerLite.getAppTopMostActivity() == this && !(this instanceof ActivityGetStarted)
                    && !(this instanceof ActivitySetPasscode) && !(this instanceof AdsConsentFormActivity)
                    && !(this instanceof ActivityFirstLaunchSignup)) {
                processConsent();
            }
            ApplicationPeriodTrackerLite.setAppTopMostActivity(this);
        }

        DisplayLogger.instance().debugLog(false, "SuperActivity", "onStart system language->" + Locale.getDefault().getLanguage());
        // A changed device language yields a default Locale object other than appliedLocale; its
        // language is saved only when it differs, ignoring case, from the saved one.
        if(Locale.getDefault() != appliedLocale && !Locale.getDefault().getLanguage().equalsIgnoreCase(ApplicationPeriodTrackerLite.getLocale())) {
            ApplicationPeriodTrackerLite.saveLocale(Locale.getDefault().getLanguage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean isSocialHealthNotificationTapped = false;
        // Deluxe or patron users who tapped a social notification, and Lite users who tapped a
        // health notification, both count as a tapped notification.
        if ((ApplicationPeriodTrackerLite.isDeluxe() || PatronSubscriptionEngine.isPatronSubscriber())
                && NotificationsUtils.isSocialNotificationTapped()) {
            isSocialHealthNotificationTapped = true;
        }
        if(ApplicationPeriodTrackerLite.isLite() && RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped()) {
            isSocialHealthNotificationTapped = true;
        }
        // Every screen other than home, passcode and the two TurboLinks screens finishes itself
        // while the tapped flag stays set. finish() does not return early, so the rest of onResume
        // still runs and onPause later undoes the registrations.
        if(isSocialHealthNotificationTapped
                && (getClass() != ActivityHome.class && getClass() != ActivitySetPasscode.class && getClass() != TurboLinksActivity.class
                    && getClass() != TurboLinksSocialActivity.class)){
            displayLogs("isSocialHealthNotificationTapped-> true");
            finish();
        }

        // When the app is locked to English, the device language is saved first and only then is
        // the default overwritten with "en". A default this app set itself is not saved, so the
        // "en" override never replaces the device language.
        if (ApplicationPeriodTrackerLite.isLocaleLockedToEN()){
            Configuration config =  getBaseContext().getResources().getConfiguration();
            if (Locale.getDefault() != appliedLocale) {
                ApplicationPeriodTrackerLite.saveLocale(Locale.getDefault().getLanguage());
            }
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            appliedLocale = locale;
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
            // Applies the saved language on every resume. For example, a saved "de" makes new
            // Locale("de") the default, and because the base context's resources are then updated,
            // resource strings follow it.
            Configuration config =  getBaseContext().getResources().getConfiguration();
            Locale locale = new Locale(ApplicationPeriodTrackerLite.getLocale());
            Locale.setDefault(locale);
            appliedLocale = locale;
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // Registered on every resume and unregistered in onPause, so these receivers act only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(getPartnerServiceUpdateNotificationReceiver(), new IntentFilter("PTPartnerServiceUpdateNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(getNonEnglishErrorNotificationReceiver(), new IntentFilter("PTNonEnglishCompanionLoginErrorNotification"));
        // The pending receiver is registered only when user info exists and the companion status
        // equals 1; the flag records this for onPause.
        if (UserAccountEngine.userInfo != null
                && UserAccountEngine.userInfo.getCompanionStatus() == 1) {
            LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionPendingNotificationReceiver(), new IntentFilter("PTCompanionPendingNotification"));
            hasRegisteredPendingReceiver = true;
        }

        // Not registered on ActivityLifestyleOtherSources, because that is the screen the receiver
        // itself opens.
        if(FitbitWebServiceEngine.getInstance().isShouldListenToRefreshErrorNotification()
                && !(this instanceof ActivityLifestyleOtherSources)) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    getFitbitRefreshTokenErrorNotificationReceiver(), new IntentFilter("PTFitbitRefreshTokenErrorNotification"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by the next onStart to measure how long the app was away.
        long firstOnPause= System.currentTimeMillis();
        ApplicationPeriodTrackerLite.setAppPaused(firstOnPause);

        // Unregistered and then nulled, so that the next onResume creates and registers new
        // instances.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getPartnerServiceUpdateNotificationReceiver());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getNonEnglishErrorNotificationReceiver());
        partnerServiceUpdateNotificationReceiver = null;
        nonEnglishErrorNotificationReceiver = null;
        if (hasRegisteredPendingReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionPendingNotificationReceiver());
            companionPendingNotificationReceiver = null;
            hasRegisteredPendingReceiver = false;
        }

        // cancel(true) makes the handler get a REQUEST_CANCELLED message, which it ignores, so a
        // reply to a paused screen is not acted on.
        if (acceptNetworRequest != null) {
            acceptNetworRequest.cancel(true);
            acceptNetworRequest = null;
        }

        if (declineNetworRequest != null) {
            declineNetworRequest.cancel(true);
            declineNetworRequest = null;
        }

        if (pingNetworRequest != null) {
            pingNetworRequest.cancel(true);
            pingNetworRequest = null;
        }

        if (currentDialogShowing != null && currentDialogShowing.isShowing()) {
            currentDialogShowing.dismiss();
            currentDialogShowing = null;
        }

        // A null check is enough here, because this receiver is only created when onResume
        // registers it or its getter is called.
        if(fitbitRefreshTokenErrorNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fitbitRefreshTokenErrorNotificationReceiver);
            fitbitRefreshTokenErrorNotificationReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationPeriodTrackerLite.decreaseOpenActivities();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears drawable callbacks and removes child views under the root view before the screen
        // is released.
        unbindDrawables(findViewById(R.id.root));
        System.gc();
    }

    /**
     * Works depth first: each child's background callback is cleared before the group removes its
     * children. Exceptions from removeAllViews are swallowed because some ViewGroup types reject
     * that call.
     */
    protected void unbindDrawables(View view){

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception ignored) {
            }

        }
    }

    @SuppressWarnings("deprecation")
    protected void setBackgroundById(int id){
        View v= findViewById(id);
        if (v!=null){
            //noinspection ResourceType
            v.setBackgroundResource(getResources().getIdentifier(skinName + v.getTag(), "drawable", getPackageName()));
        }
    }

    /**
     * Only builds the dialog; callers decide whether it can be cancelled and show it themselves.
     */
    protected AlertDialog getDialogNeutral(String title, String message, String neutralTitle,DialogInterface.OnClickListener neutralListener){

        AlertDialog.Builder builder= new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(neutralTitle, neutralListener);

        return builder.create();
    }

    protected AlertDialog getDialogPositiveNegative(String title, String message, String positiveButtonTitle, DialogInterface.OnClickListener positiveListener, String negativeButtonTitle, DialogInterface.OnClickListener negativeListener){
        AlertDialog.Builder builder= new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(positiveButtonTitle, positiveListener);
        builder.setNegativeButton(negativeButtonTitle, negativeListener);

        return builder.create();
    }

    /**
     * CLEAR_TOP removes any screens above an existing ActivityGetStarted in the task, and finish()
     * also closes this screen.
     */
    protected void jumpToGetStarted() {
        Intent i= new Intent(this, ActivityGetStarted.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Three outcomes follow from type. "already_deleted" logs out on OK; "disabled_with_backup"
     * restores the companion backup; any other value deletes the account. The message is the
     * partner name, then the email in parentheses, then a resource text.
     */
    private void showCompanionDisabledAlert(String type) {
        AlertDialog disabledSharingAlert;
        String alertMessage;
        DialogInterface.OnClickListener okListener;

        if (type.equalsIgnoreCase("already_deleted")) {
            alertMessage = ApplicationPeriodTrackerLite.getCompanionPartnerName() + "(" +
                    ApplicationPeriodTrackerLite.getCompanionPartnerEmail() + ")" +
                    getString(R.string.companion_disabled_sharing_alert_text);
            okListener = new  DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserAccountEngine.processLogoutResponse();
                    dialog.dismiss();
                }
            };
        } else {
            alertMessage = ApplicationPeriodTrackerLite.getCompanionPartnerName() + "(" +
                    ApplicationPeriodTrackerLite.getCompanionPartnerEmail() + ")" +
                    getString(R.string.companion_disabled_sharing_alert_with_backup);
            if (type.equalsIgnoreCase("disabled_with_backup")) {
                okListener = new  DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PartnerWebServiceEngine.getInstance().restoreBackupForCompanion();
                        dialog.dismiss();
                    }
                };
            } else {
                okListener = new  DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PartnerWebServiceEngine.getInstance().deleteAccount();
                        dialog.dismiss();
                    }
                };
            }
        }

        // Not cancelable, so the dialog can only be left through OK, which runs the chosen action.
        disabledSharingAlert = getDialogNeutral("", alertMessage,
                getString(R.string.button_ok), okListener);
        disabledSharingAlert.setCancelable(false);
        disabledSharingAlert.show();
    }

    private void showCompanionNonEnglishErrorAlert() {
        DisplayLogger.instance().debugLog(true, "SuperActivity", "shoCompanionNonEnglishErrorAlert");
        AlertDialog customNeutralDialogUserInfo;
        String title = getString(R.string.login_error);
        String alertMessage = getString(R.string.companion_login_non_english_error);

        // OK logs the companion out when the app mode equals 2, and logs out of the user account
        // in every other mode.
        customNeutralDialogUserInfo = getDialogNeutral(title, alertMessage,
                getString(R.string.button_ok), new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DisplayLogger.instance().debugLog(true, "SuperActivity", "jumping to home");
                if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
                    PartnerWebServiceEngine.getInstance().logoutCompanion();
                } else {
                    UserAccountEngine.logoutFromAccount();
                }
            }
        });
        customNeutralDialogUserInfo.setCancelable(false);
        customNeutralDialogUserInfo.show();
    }

    protected void showCompanionErrorAlert(String title, String message) {
        AlertDialog customNeutralDialogUserInfo = getDialogNeutral(title, message,
                getString(R.string.button_ok), new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customNeutralDialogUserInfo.setCancelable(false);
        customNeutralDialogUserInfo.show();
    }

    /**
     * The text comes from the partner engine's service description under "message". When
     * closeActivity is true, OK also finishes this screen; the service-update receiver passes
     * false.
     */
    protected void showCompanionServiceUpdateAlert(final boolean closeActivity) {
        String message= PartnerWebServiceEngine.getInstance().getServiceDescription("message");
        AlertDialog alert= getDialogNeutral("", message, getString(R.string.button_ok),
                new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (closeActivity) {
                    finish();
                }
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    protected void showBackupRestoreCompanionSuccessfulAlert(boolean backup) {
        AlertDialog alertToInform;

        // After a backup, OK only closes the dialog. After a restore, the message is formatted
        // with the partner email and OK deletes the account. This dialog stays cancelable, so
        // closing it with back skips deleteAccount.
        if (backup) {
            String messageSuccessBackup = getString(R.string.backup_companion_data_successful);
            alertToInform = getDialogNeutral("", messageSuccessBackup, getString(R.string.button_ok),
                    new  DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            String messageSuccessRestore = getString(R.string.companion_disabled_sharing_alert_after_restore,
                    ApplicationPeriodTrackerLite.getCompanionPartnerEmail());
            alertToInform = getDialogNeutral("", messageSuccessRestore, getString(R.string.button_ok),
                    new  DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PartnerWebServiceEngine.getInstance().deleteAccount();
                            dialog.dismiss();
                        }
                    });
        }

        alertToInform.show();
    }

    /**
     * Expects UserAccountEngine.userInfo to be set; the pending receiver that calls this is
     * registered only when it is. If a password change is required, the create-password screen
     * opens instead of the invitation dialog.
     */
    protected void showPasswordOrAcceptDecline() {
        DisplayLogger.instance().debugLog(true, "**** SuperActivity", "showPasswordOrAcceptDecline()");
        if (UserAccountEngine.userInfo.getCompanionRequirePasswordChange()) {
            setResult(RESULT_OK);
            Intent i = new Intent(SuperActivity.this, ActivityPartnerCreatePassword.class);
            startActivity(i);
        } else {
            showAcceptDeclineAlert();
        }
    }

    protected void showAcceptDeclineAlert() {
        DisplayLogger.instance().debugLog(true, "**** SuperActivity", "showAcceptDeclineAlert");
        String text = getString(R.string.partner_approve_invite_msg);
        // OK sends the accept request through the shared handler. Cancel opens a second dialog to
        // confirm the decline instead of declining at once.
        AlertDialog alertDialog = getDialogPositiveNegative("", text,  getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        acceptNetworRequest = PartnerWebServiceManager.acceptInvitation(commonRequestHandler);
                    }
                }, getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showDeclineAlert();
                    }
                });

        currentDialogShowing = alertDialog;
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void showDeclineAlert() {
        DisplayLogger.instance().debugLog(true, "**** SuperActivity", "showDeclineAlert");
        String text = getString(R.string.partner_decline_invite_msg);
        // The positive button is labelled with the "no" text and logs out, then opens partner
        // login. The negative button is labelled with the "yes" text and sends the decline
        // request. Backing out closes the dialog without either action.
        AlertDialog alertDialog = getDialogPositiveNegative("", text, getString(R.string.no_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserAccountEngine.logoutFromAccount();
                        jumpToPartnerLogin();
                    }
                }, getString(R.string.yes_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        declineNetworRequest = PartnerWebServiceManager.declineInvitation(commonRequestHandler);
                    }
                });

        currentDialogShowing = alertDialog;
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Static and holding only a weak reference, so a reply that arrives late does not keep a
     * destroyed activity alive and is dropped once the activity is gone.
     */
    private static class RequestHandler extends Handler {
        WeakReference<SuperActivity> parentReference;

        public RequestHandler(SuperActivity parent) {
            this.parentReference = new WeakReference<SuperActivity>(parent);
        }

        @SuppressWarnings({ "unchecked" })
        @Override
        public void handleMessage(Message msg) {
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                return;
            }

            SuperActivity parentClass = parentReference.get();
            if (parentClass != null) {
                // The reply map carries http_status, request_name and input_stream. Only 200 and
                // 201 count as success; for example, a 404 with a body calls processErrorResponse
                // with that body, and a reply without a body passes null.
                Map<String, Object> resp = (Map<String, Object>) msg.obj;
                int status = Integer.valueOf(resp.get("http_status").toString());
                String requestType = String.valueOf(resp.get("request_name"));

                if (status == 200 || status == 201) {
                    String line = resp.get("input_stream").toString();
                    parentClass.processCorrectResponse(line, requestType);
                } else {
                    if (resp.get("input_stream") != null) {
                        String error = resp.get("input_stream").toString();
                        parentClass.processErrorResponse(error, requestType);
                    } else {
                        parentClass.processErrorResponse(null, requestType);
                    }
                }
            }
        }
    }

    /**
     * For accept and decline, the error alert's title gets the server code appended from the JSON
     * body. For example, {"error":{"code":42}} produces the error string followed by "(42)". An
     * unparsable body leaves the plain title. Any other request name is handled as the ping, which
     * only clears its field, so no consent form appears.
     */
    private void processErrorResponse(String error, String requestType) {
        if (requestType.equalsIgnoreCase("acceptInvitation")) {
            acceptNetworRequest = null;
            String errorMessage = getString(R.string.activity_backup_custom_dialog_there_was);
            String title = getString(R.string.error);
            if (error != null) {
                try {
                    int errorCode = new JSONObject(error).getJSONObject("error").getInt("code");
                    title = title + "(" + errorCode + ")";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            showFailureAlertWithTitleAndMessage(title, errorMessage);
        } else if (requestType.equalsIgnoreCase("declineInvitation")) {
            declineNetworRequest = null;
            String errorMessage = getString(R.string.activity_backup_custom_dialog_there_was);
            String title = getString(R.string.error);
            if (error != null) {
                try {
                    int errorCode = new JSONObject(error).getJSONObject("error").getInt("code");
                    title = title + "(" + errorCode + ")";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            showFailureAlertWithTitleAndMessage(title, errorMessage);
        } else { // pingServerIfReachable
            pingNetworRequest = null;
        }
    }

    /**
     * For accept, the engine parses the reply, and a JSONException sends it down the error path
     * with no body. Accept and decline both go home unless this screen is already home. A
     * successful ping opens the consent form; unknown request names are ignored.
     */
    private void processCorrectResponse(String line, String requestType) {
        if (requestType.equalsIgnoreCase("acceptInvitation")) {
            acceptNetworRequest = null;
            try {
                PartnerWebServiceEngine.getInstance().hasAcceptedInvitationFromPartner(line);
                if (!(this instanceof ActivityHome)) {
                    jumpToHome();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                processErrorResponse(null, requestType);
            }
        } else if (requestType.equalsIgnoreCase("declineInvitation")) {
            declineNetworRequest = null;
            PartnerWebServiceEngine.getInstance().hasDeclinedInvitationFromPartner();
            if (!(this instanceof ActivityHome)) {
                jumpToHome();
            }
            DisplayLogger.instance().debugLog(true, "SuperActivity", "declineInvitation");
        }
        else if(requestType.equalsIgnoreCase("pingServerIfReachable")){
            pingNetworRequest = null;
            proceedWithShowingConsentForm();
        }
    }

    protected void showFailureAlertWithTitleAndMessage(String title, String text) {
        // A null listener means the OK button simply closes the dialog.
        AlertDialog customNeutralDialogUserInfo = getDialogNeutral(title, text, getString(R.string.button_ok), null);
        customNeutralDialogUserInfo.show();
    }

    private void jumpToPartnerLogin() {
        // From home, partner login is placed on top of it. From any other screen, CLEAR_TOP is
        // used and this screen finishes.
        if (this instanceof ActivityHome) {
            Intent i= new Intent(this, ActivityPartnerLogin.class);
            startActivity(i);
        } else {
            Intent i= new Intent(this, ActivityPartnerLogin.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    /**
     * CLEAR_TOP clears any screens above an existing ActivityHome in the task, and finish() closes
     * this screen as well.
     */
    protected void jumpToHome() {
        Intent i = new Intent(this, ActivityHome.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Chooses the alert by the alert_name extra; names that match no branch show nothing. An empty
     * or missing error_title falls back to the generic error string.
     */
    protected void processErrorCompanionDownload(Intent intent) {
        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            String alertName = intentExtras.getString("alert_name");

            if (alertName.equalsIgnoreCase("PTCompanionDisabledAccountNotification")) {
                String type = intentExtras.getString("alert_type");
                showCompanionDisabledAlert(type);
            } else if (alertName.equalsIgnoreCase("PTPartnerErrorNotification")) {
                String title = intentExtras.getString("error_title");
                String message = intentExtras.getString("error_message");
                if (title == null || title.length() == 0) { title = getString(R.string.error); }
                showCompanionErrorAlert(title, message);
            } else if (alertName.equalsIgnoreCase("PTPartnerOneTimeBackupRestoreCompanionDataSuccessful")) {
                boolean isBackup = intentExtras.getBoolean("is_backup");
                showBackupRestoreCompanionSuccessfulAlert(isBackup);
            }
        }
    }

    /**
     * Lazy getters return the same instance until onPause nulls the field, so register and
     * unregister always act on the same receiver.
     */
    protected BroadcastReceiver getPartnerServiceUpdateNotificationReceiver() {
        if (partnerServiceUpdateNotificationReceiver == null) {
            partnerServiceUpdateNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showCompanionServiceUpdateAlert(false);
                }
            };
        }
        return partnerServiceUpdateNotificationReceiver;
    }

    protected BroadcastReceiver getCompanionPendingNotificationReceiver() {
        if (companionPendingNotificationReceiver == null) {
            companionPendingNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DisplayLogger.instance().debugLog(true, "**** SuperActivity", "companionPendingNotificationReceiver");
                    showPasswordOrAcceptDecline();
                }
            };
        }
        return companionPendingNotificationReceiver;
    }

    protected BroadcastReceiver getNonEnglishErrorNotificationReceiver() {
        if (nonEnglishErrorNotificationReceiver == null) {
            nonEnglishErrorNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DisplayLogger.instance().debugLog(true, "**** SuperActivity", "nonEnglishErrorNotificationReceiver");
                    showCompanionNonEnglishErrorAlert();
                }
            };
        }
        return nonEnglishErrorNotificationReceiver;
    }

    /**
     * Unlike the other receivers, this one is never registered or nulled by this class, so once
     * created it is reused for the life of the screen.
     */
    protected BroadcastReceiver getCompanionAlertNotificationReceiver() {
        if (companionAlertNotificationReceiver == null) {
            companionAlertNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DisplayLogger.instance().debugLog(true, "**** SuperActivity", "companionAlertNotificationReceiver");
                    processErrorCompanionDownload(intent);
                }
            };
        }
        return companionAlertNotificationReceiver;
    }

    protected BroadcastReceiver getFitbitRefreshTokenErrorNotificationReceiver() {
        if(fitbitRefreshTokenErrorNotificationReceiver == null) {
            fitbitRefreshTokenErrorNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Stops listening first so later resumes do not register this receiver again,
                    // then opens the other-sources screen flagged with
                    // triggered_refresh_token_failed.
                    FitbitWebServiceEngine.getInstance().setShouldListenToRefreshErrorNotification(false);
                    Intent i= new Intent(SuperActivity.this,
                            ActivityLifestyleOtherSources.class);
                    i.putExtra("triggered_refresh_token_failed", true);
                    startActivity(i);
                }
            };
        }
        return fitbitRefreshTokenErrorNotificationReceiver;
    }

    protected void displayLogs(String logToPrint) {
        // Logs are tagged with "**** " followed by the runtime class name, so entries show which
        // subclass wrote them.
        String className = "**** " + this.getClass().getName();
        CommonUtils.displayLogs(showLogs, className, logToPrint);
    }

    /**
     * Acts only when the consent SDK lists at least one ad provider. Any earlier ping is cancelled
     * so that only one is in flight, and a successful ping reply then opens the consent screen
     * through processCorrectResponse.
     */
    protected void showCustomConsentForm(){
        if(ConsentInformation.getInstance(this).getAdProviders()!=null && ConsentInformation.getInstance(this).getAdProviders().size()>0) {
            displayLogs("showCustomConsentForm");

            if (pingNetworRequest != null) {
                pingNetworRequest.cancel(true);
                pingNetworRequest = null;
            }
            pingNetworRequest = WebServiceManager.pingServerIfReachable(commonRequestHandler, CommonUtils.getWebSocialUrlHost(), "pingServerIfReachable");
        }
    }

    protected void processConsent() {
        showLogs = true;
        displayLogs("processConsent");
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // The publisher id comes from the remote config key ads_dfp_publisher_id.
        String[] publisherIds = {ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getString("ads_dfp_publisher_id")};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                displayLogs("onConsentInfoUpdated");
                // Inside the EEA, or when the location is unknown, a stored choice builds the ad
                // requests, passing true only for NON_PERSONALIZED, and clears the needs-consent
                // flag. An UNKNOWN status starts the custom form. Outside the EEA, the flag is
                // cleared and ordinary ad requests are built.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    if (consentStatus == ConsentStatus.PERSONALIZED
                            || consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            ApplicationPeriodTrackerLite.createAdRequestForEUWithConsent(true);
                            ApplicationPeriodTrackerLite.createCalendarAdRequestForEUWithConsent(true);
                        } else {
                            ApplicationPeriodTrackerLite.createAdRequestForEUWithConsent(false);
                            ApplicationPeriodTrackerLite.createCalendarAdRequestForEUWithConsent(false);
                        }
                        ApplicationPeriodTrackerLite.setEEAConsentForMediationSDKs(SuperActivity.this);
                        ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
                    } else if (consentStatus == ConsentStatus.UNKNOWN) {
                        displayLogs("onConsentInfoUpdated unknown");
                        showCustomConsentForm();
                    }
                } else {
                    ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
                    ApplicationPeriodTrackerLite.setNotEEAConsentForMediationSDKs(SuperActivity.this);
                    ApplicationPeriodTrackerLite.createAdRequest();
                    ApplicationPeriodTrackerLite.createCalendarAdRequest();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    /**
     * Excluding AdsConsentFormActivity in onStart keeps this consent screen from starting the
     * consent flow again when it starts.
     */
    private void proceedWithShowingConsentForm(){
        displayLogs("proceedWithShowingConsentForm");
        Intent adsConsent = new Intent(SuperActivity.this, AdsConsentFormActivity.class);
        startActivity(adsConsent);
    }
}
