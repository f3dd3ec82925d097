/*
 * Lets the user turn Fitbit import on or off for one information type, and handles the three ways
 * this screen can be entered: a launch carrying that type, a launch after a failed token refresh,
 * or a redirect URI carrying a status code. Toggle clicks send authorize or disable requests
 * through FitbitWebServiceEngine. Each request is stored in requestsMap under its name.
 * RequestHandler routes the reply by that name to processCorrectResponse or processErrorResponse,
 * then drops the request from the map. A successful authorize opens the returned URL in a browser
 * and finishes, so the outcome arrives later as a new launch with URI data. Pending requests are
 * cancelled in onPause, and a local refresh-token error broadcast raises the
 * disable-or-reauthorize dialog.
 */
package com.solberix.tracker.lifestyle;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Switch;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifestyleOtherSources extends SuperActivity {

    /**
     * Passed to every request this screen sends; replies come back to it as Messages whose data
     * package names the request they answer.
     */
    public final RequestHandler requestHandler = new RequestHandler(this);
    /**
     * Static, so the flag survives into the new instance created when the authorization redirect
     * reopens this screen; while it is set, that redirect blanks informationType instead of
     * restoring it.
     */
    private static boolean isTriggeredByRefreshTokenFailed = false;
    /**
     * Pending requests keyed by request name; filled when a request is sent, and emptied by the
     * handler on reply and by onPause on cancel.
     */
    private Map<String, NetworkRequest> requestsMap;
    private View loadingView;

    // activity input
    private String informationType;
    /**
     * Static copy of the type last received through the extra, used to restore informationType
     * when the redirect URI starts a fresh instance whose own field is still null.
     */
    public static String currentlySelectedInformationType;
    private BroadcastReceiver fitbitRefreshTokenErrorNotificationReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lifestyle_other_sources);

        loadingView = findViewById(R.id.layout_other_sources_loading);
        // Shown from the start and hidden by whichever launch branch applies; if the intent
        // matches none of the three branches, the spinner stays visible.
        loadingView.setVisibility(View.VISIBLE);

        requestsMap = new HashMap<String, NetworkRequest>();

        Intent intent = getIntent();
        // Normal entry from a settings screen: the switch just mirrors the stored Fitbit state for
        // the type, and no request is sent.
        if (intent.hasExtra("information_type")) {
            loadingView.setVisibility(View.GONE);

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                informationType = bundle.getString("information_type");
                currentlySelectedInformationType = bundle.getString("information_type");
                ((Switch) findViewById(R.id.toggle_fitbit)).setChecked(FitbitProfile.getInstance().isTypeEnabled(informationType));
            }
        } else if (intent.hasExtra("triggered_refresh_token_failed")) {
            // Launch made only to report a refresh failure: the toggle is disabled and the
            // disable-or-reauthorize dialog is shown.
            processRefreshErrorTokenActions();
            loadingView.setVisibility(View.GONE);
        } else if (intent.getData() != null) {
            // After a refresh failure the reauthorization was requested with an empty type, so the
            // type is blanked to match.
            if (isTriggeredByRefreshTokenFailed) {
                informationType = "";
            } else {
                if (informationType == null) {
                    informationType = currentlySelectedInformationType;
                }
            }

            loadingView.setVisibility(View.GONE);

            Uri uri = intent.getData();
            String statusResult = uri.getQueryParameter("status");
            // Status 1 is success. The switch is checked only if the returned enabled_types text
            // contains the current type: "nutrition,activity" with type "nutrition" checks it,
            // while a null list or null type unchecks it.
            if (statusResult.equalsIgnoreCase("1")) // success
            {
                String enabledStringTypes = uri.getQueryParameter("enabled_types");

                if (enabledStringTypes != null && informationType != null && enabledStringTypes.contains(informationType)) {
                    ((Switch) findViewById(R.id.toggle_fitbit)).setChecked(true);
                } else {
                    ((Switch) findViewById(R.id.toggle_fitbit)).setChecked(false);
                }
            } else {
                // Any status other than 1 shows the failure alert; statuses 2, 3 and 4 get
                // specific messages, and any other value leaves the message empty.
                String errorMessage = "";

                if (statusResult.equalsIgnoreCase("2")) // unauthorized access
                {
                    errorMessage = getString(R.string.fitbit_access_denied);
                } else if (statusResult.equalsIgnoreCase("3")) // account taken
                {
                    errorMessage = getString(R.string.fitbit_account_taken);
                } else if (statusResult.equalsIgnoreCase("4")) // invalid token
                {
                    errorMessage = getString(R.string.fitbit_invalid_token);
                }

                AlertDialog authorizationFailAlert = getDialogNeutral(
                        getString(R.string.fitbit_import_failed), errorMessage, getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                authorizationFailAlert.show();
            }
        }

        findViewById(R.id.toggle_fitbit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a signed-in account nothing is sent. The user is offered the login
                // screen, and the switch, already flipped by the click, is reset to off.
                if (UserAccountEngine.userInfo == null) {
                    AlertDialog signInDialog = getDialogPositiveNegative("",
                            getString(R.string.fitbit_sign_in_message),
                            getString(R.string.button_cancel), null, getString(R.string.sign_in_text), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ActivityLifestyleOtherSources.this, ActivityLogIn.class);
                            intent.putExtra("loaded_from_settings", true);
                            // This class's onActivityResult passes every result straight to the
                            // superclass, so nothing here reacts to request 10001.
                            startActivityForResult(intent, 10001);

                            overridePendingTransition(0, R.anim.dismiss_out);
                        }
                    });
                    signInDialog.show();

                    ((Switch) findViewById(R.id.toggle_fitbit)).setChecked(false);
                } else {
                    // The click has already toggled the Switch, so its new state is what the user
                    // wants: on sends an authorization request and off sends a disable request for
                    // this type. In both cases the spinner covers the screen until the handler
                    // replies.
                    boolean isChecked = ((Switch) findViewById(R.id.toggle_fitbit)).isChecked();
                    if (isChecked) {
                        try {
                            NetworkRequest request = FitbitWebServiceEngine.getInstance().requestAuthorizeFitbit(requestHandler, "requestAuthorizeFitbit", informationType);
                            // Stored under the same name the reply will carry back, which lets the
                            // handler match and remove it.
                            WebServiceManager.addServerRequest(requestsMap, "requestAuthorizeFitbit", request);

                            loadingView.setVisibility(View.VISIBLE);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            NetworkRequest request = FitbitWebServiceEngine.getInstance().requestDisableFitbitType(requestHandler, "requestDisableFitbitType", informationType);
                            WebServiceManager.addServerRequest(requestsMap, "requestDisableFitbitType", request);

                            loadingView.setVisibility(View.VISIBLE);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Registered for the whole life of the activity and removed in onDestroy, so a
        // refresh-error broadcast raises the dialog even when this instance was not launched for
        // it.
        fitbitRefreshTokenErrorNotificationReceiver = getFitbitRefreshTokenErrorNotificationReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver((fitbitRefreshTokenErrorNotificationReceiver),
                new IntentFilter("PTFitbitRefreshTokenErrorNotification"));
    }

    @Override
    public void onDestroy() {
        if (fitbitRefreshTokenErrorNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fitbitRefreshTokenErrorNotificationReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();
    }

    @Override
    protected void onPause() {
        // Replies to the cancelled requests arrive as REQUEST_CANCELLED and are dropped by
        // RequestHandler, so a toggle sent just before leaving changes nothing on screen.
        super.onPause();

        // cancel all requests
        WebServiceManager.cancelAllServerRequests(requestsMap);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void applySkin() {
        // The skin is reread on each resume, so a skin changed on another screen is applied to the
        // title bar and back button.
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_other_sources_titlebar);
        setBackgroundById(R.id.button_other_sources_back);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void backClick(View view) {
        onBackPressed();
    }

    // === Custom request handler to process the result
    private static class RequestHandler extends Handler {
        /**
         * Weak, so a reply arriving late does not keep a finished activity in memory.
         */
        WeakReference<ActivityLifestyleOtherSources> weakReference;

        public RequestHandler(ActivityLifestyleOtherSources activity) {
            weakReference = new WeakReference<ActivityLifestyleOtherSources>(activity);
        }

        public void handleMessage(Message message) {
            ActivityLifestyleOtherSources activity = weakReference.get();

            // Cancel request should be ignored, since it only happens when the current activity is not displayed
            if (message == null || message.what == GeneralHttpClient.REQUEST_CANCELLED) {
                return;
            }

            // get the result data package
            @SuppressWarnings("unchecked")
            Map<String, Object> dataPackage = (Map<String, Object>) message.obj;

            // extract the result metadata
            int statusCode = Integer.valueOf(dataPackage.get("http_status").toString());
            String requestName = String.valueOf(dataPackage.get("request_name"));

            // Only 200 and 201 count as success; any other status, such as 401 or 500, goes to
            // processErrorResponse along with the request name so it can pick the dialog.
            if (statusCode != 200 && statusCode != 201) {
                // error
                activity.processErrorResponse(requestName, statusCode);
            } else {
                // success
                String inputStream = dataPackage.get("input_stream").toString();
                // The body is passed on as text; each branch of processCorrectResponse parses it
                // as JSON itself.
                activity.processCorrectResponse(inputStream, requestName);
            }

            // Finished process the message, then remove the server request
            WebServiceManager.removeServerRequest(activity.requestsMap, requestName, false);
        }
    }

    // ============ Result callback processor ==============

    private void processCorrectResponse(String inputStream, String requestName) {
        // The request name alone selects the branch; a name not listed here is ignored.
        if (requestName.equalsIgnoreCase("requestAuthorizeFitbit")) {
            try {
                JSONObject json = new JSONObject(inputStream);
                String url = json.getString("url");

                // The server answers with an authorization page URL, which is opened in a browser.
                // This screen then finishes, so the outcome comes back as a new launch with URI
                // data.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestName.equalsIgnoreCase("requestDisableFitbitAll")) {
            loadingView.setVisibility(View.GONE);

            try {
                JSONObject json = new JSONObject(inputStream);
                // Local state changes only when the server reports "disable" as true; false, or a
                // missing key that throws JSONException, leaves the toggle as the user set it.
                boolean disabledStatus = json.getBoolean("disable");

                if (disabledStatus) {
                    FitbitWebServiceEngine.getInstance().processDisableAllSuccessResponseFromUser();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestName.equalsIgnoreCase("requestDisableFitbitType")) {
            loadingView.setVisibility(View.GONE);

            try {
                JSONObject json = new JSONObject(inputStream);
                boolean disabledStatus = json.getBoolean("disable");

                if (disabledStatus) {
                    // The engine drops the type held in informationType at the moment the reply
                    // arrives.
                    FitbitWebServiceEngine.getInstance().processDisableSuccessResponseFromUser(informationType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void processErrorResponse(String requestName, int statusCode) {
        // Hidden before branching, so the spinner clears for every failure.
        loadingView.setVisibility(View.GONE);

        if (requestName.equalsIgnoreCase("requestAuthorizeFitbit")) {
            // A 401 means the server has no signed-in session, so the same login offer as the
            // toggle is shown. A 500 shows a generic failure, and other codes show nothing, but
            // every code still resets the switch.
            if (statusCode == 401) {        // not logged in
                AlertDialog signInDialog = getDialogPositiveNegative("",
                        getString(R.string.fitbit_sign_in_message),
                        getString(R.string.button_cancel), null, getString(R.string.sign_in_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ActivityLifestyleOtherSources.this, ActivityLogIn.class);
                        intent.putExtra("loaded_from_settings", true);
                        startActivityForResult(intent, 10001);
                        overridePendingTransition(0, R.anim.dismiss_out);
                    }
                });

                signInDialog.show();
            } else if (statusCode == 500) {
                String errorMessage = getString(R.string.activity_backup_custom_dialog_there_was);
                String title = getString(R.string.error);

                showFailureAlertWithTitleAndMessage(title, errorMessage);
            }

            ((Switch) findViewById(R.id.toggle_fitbit)).setChecked(false);
        } else if (requestName.equalsIgnoreCase("requestDisableFitbitType") ||
                requestName.equalsIgnoreCase("requestDisableFitbitAll")) {
            // Disable failures show one fixed message whatever the status code, and the switch is
            // left as the user set it.
            AlertDialog signInDialog = getDialogNeutral("", getString(R.string.fitbit_disabled_failed),
                    getString(R.string.button_ok), null);
            signInDialog.show();
        }
    }

    // ================ FITBIT TOKEN REFRESH ERROR ===============

    private void showFitbitRefreshTokenFailedError() {
        String text = getString(R.string.fitbit_refresh_token_failed);
        // The first button disables Fitbit for all types. The second restarts authorization with
        // an empty type, which matches the blank informationType the later redirect launch uses
        // once isTriggeredByRefreshTokenFailed is set.
        AlertDialog dialog = getDialogPositiveNegative("", text, getString(R.string.disabled_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            NetworkRequest request = FitbitWebServiceEngine.getInstance().requestDisableFitbitAll(requestHandler, "requestDisableFitbitAll");
                            WebServiceManager.addServerRequest(requestsMap, "requestDisableFitbitAll", request);

                            loadingView.setVisibility(View.VISIBLE);
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }
                },
                getString(R.string.continue_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            NetworkRequest request = FitbitWebServiceEngine.getInstance().requestAuthorizeFitbit(requestHandler, "requestAuthorizeFitbit", "");
                            WebServiceManager.addServerRequest(requestsMap, "requestAuthorizeFitbit", request);

                            loadingView.setVisibility(View.VISIBLE);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        dialog.setCancelable(true);
        // Dismissing without choosing closes the screen, since the toggle is already disabled.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        dialog.show();
    }

    @Override
    protected BroadcastReceiver getFitbitRefreshTokenErrorNotificationReceiver() {
        // Created once and reused, so onCreate and onDestroy register and unregister the same
        // instance.
        if (fitbitRefreshTokenErrorNotificationReceiver == null) {
            fitbitRefreshTokenErrorNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The engine is told to stop sending refresh error notifications before this
                    // one is acted on.
                    FitbitWebServiceEngine.getInstance().setShouldListenToRefreshErrorNotification(false);

                    processRefreshErrorTokenActions();
                }
            };
        }

        return fitbitRefreshTokenErrorNotificationReceiver;
    }

    private void processRefreshErrorTokenActions() {
        // The toggle stays disabled for the rest of this instance; the dialog's buttons are the
        // only way forward.
        findViewById(R.id.toggle_fitbit).setEnabled(false);

        // Set before the dialog, so a later redirect launch blanks informationType.
        isTriggeredByRefreshTokenFailed = true;
        showFitbitRefreshTokenFailedError();
    }
}
