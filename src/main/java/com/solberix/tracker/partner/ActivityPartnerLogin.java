/*
 * Runs the partner sign-in screen, which takes an email and password and sends them to
 * UserAccountEngine to log in. The result comes back as a local broadcast, and processLoginResult
 * then chooses what to do from the engine's status. A forgot-password dialog starts a network
 * request, and its reply comes back through RequestHandler into processChangePasswordResponse. The
 * isLogginIn flag, loadingView and resetPasswordRequest are shared across these paths to block
 * duplicate logins, show progress and cancel a pending reset. The receiver is registered in
 * onCreate and must be unregistered in onDestroy.
 */
package com.solberix.tracker.partner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPartnerLogin extends SuperActivity {

    /**
     * Set true when a login is sent and cleared by processLoginResult. While it is true,
     * loginClick ignores further taps, so only one login is in flight.
     */
    private boolean isLogginIn;
    /**
     * Overlay shown while a login or password reset is pending. It is hidden by
     * processLoginResult, by the reset reply in RequestHandler, or by onPause when it cancels a
     * reset.
     */
    private View loadingView;

    /**
     * Holds the pending forgot-password request only between sending it and its reply or
     * cancellation. onPause uses it to know whether there is anything to cancel.
     */
    private NetworkRequest resetPasswordRequest;
    /**
     * Created once per activity and passed to every reset request, so replies are always delivered
     * to this handler.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);

    /**
     * Creates the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is the shared login layout, so the title and message texts are replaced below
        // with the partner versions.
        setContentView(R.layout.activity_log_in);

        isLogginIn = false;
        loadingView = findViewById(R.id.layout_loading);

        // Initialize UI.
        ((TextView) findViewById(R.id.textview_date)).setText(getString(R.string.partner_login_title));
        ((TextView) findViewById(R.id.textview_login_message)).setText(getString(R.string.partner_login_message));
        findViewById(R.id.textview_login_message).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.textview_login_forgot_password)).setTextColor(Color.rgb(52, 116, 182));
        ((TextView) findViewById(R.id.textview_login_forgot_password)).setTypeface(Typeface.DEFAULT);

        // Register a listener for password and email input fields.
        EditText password = (EditText) findViewById(R.id.edittext_password);
        // Both fields share one watcher, so changing either updates the login button.
        TextWatcher loginWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields are re-checked on every edit, so the button always matches the
                // current contents of both fields.
                enableDisableLogin();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        password.addTextChangedListener(loginWatcher);
        ((EditText) findViewById(R.id.edittext_email)).addTextChangedListener(loginWatcher);

        // Register for server response.
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
                new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

        // See if we got invoked from the standard login
        Bundle extra = getIntent().getExtras();
        // Extras exist only when a caller supplied them. If "loaded_from_login" is true, the
        // fields are filled from the engine's stored credentials and the current engine status is
        // handled at once, without waiting for a broadcast.
        if (extra != null) {
            boolean isLoadedFromStandardLogin = extra.getBoolean("loaded_from_login");

            if (isLoadedFromStandardLogin) {
                // setText fires the shared watcher, so after both fields are filled the login
                // button ends up enabled if both values are non-empty.
                password.setText(UserAccountEngine.getUserPassword());
                ((EditText) findViewById(R.id.edittext_email)).setText(UserAccountEngine.getEmailForBackup());
                processLoginResult();
            }
        }
    }


    /**
     * De-allocates activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Without it, the broadcast manager would keep
        // calling into a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // A reset still pending when the screen leaves is cancelled, and the overlay is hidden.
        // handleMessage skips messages marked REQUEST_CANCELLED, so no alert follows.
        if (resetPasswordRequest != null) {
            resetPasswordRequest.cancel(true);
            resetPasswordRequest = null;
            loadingView.setVisibility(View.GONE);
        }
    }


    /**
     * Applies current skin to UI controls.
     */
    @Override
    protected void applySkin() {
        // Re-read on every resume, so a skin change made on another screen shows when this one
        // comes back.
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_log_in_titlebar);
        setBackgroundById(R.id.button_log_in_cancel);
        setBackgroundById(R.id.button_log_in_login);
    }


    /**
     * Called as the back button was pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancel buton was clicked.
     *
     * @param v View.
     */
    public void cancelClick(View v) {
        // Cancel behaves exactly like the back button.
        onBackPressed();
    }


    /**
     * Login button was clicked. Log in.
     *
     * @param v View.
     */
    public void loginClick(View v) {
        String email = ((EditText) findViewById(R.id.edittext_email)).getText().toString();
        String password = ((EditText) findViewById(R.id.edittext_password)).getText().toString();

        // The field values are read on every tap, but they are sent only when no login is already
        // pending.
        if (!isLogginIn) {
            loadingView.setVisibility(View.VISIBLE);
            isLogginIn = true;

            // Denote that this is login via GUI.
            UserAccountEngine.setIsManualLogin(true);

            // Call engine.
            UserAccountEngine.loginToAccount(email, password);
        }
    }

    public void onClickForgotPass(View v) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_forgot_pass, null);

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.enter_account_email_text));
        ad.setIcon(0);
        ad.setView(textEntryView);

        ad.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });

        ad.setPositiveButton(getString(R.string.button_send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                EditText editMail = ((EditText) textEntryView.findViewById(R.id.edit_mail));

                // An empty address shows an error alert. The positive button still closes the
                // dialog, so the user has to tap "forgot password" again.
                if (editMail.getText().toString().length() < 1) {
                    AlertDialog.Builder newAlert = AlertDialogMaker.getNeutralCustomDialog(
                            ActivityPartnerLogin.this, getString(R.string.error), getString(R.string.activity_log_in_email_cannot_be_empty));
                    newAlert.show();
                    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(editMail.getWindowToken(), 0);
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(editMail.getWindowToken(), 0);

                    try {
                        // The overlay is shown only if requestPassword returns normally. On
                        // UnsupportedEncodingException, no request is stored and nothing but a
                        // stack trace results.
                        resetPasswordRequest = UserAccountEngine.requestPassword(editMail.getText().toString(), requestHandler);
                        loadingView.setVisibility(View.VISIBLE);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        // Not cancelable, so only the Cancel or Send button closes the dialog.
        ad.setCancelable(false);
        ad.show();
    }


    /**
     * Enables disables Login button depending on input parameters.
     */
    private void enableDisableLogin() {
        EditText passwordEditText = (EditText) findViewById(R.id.edittext_password);
        EditText emailEditText = (EditText) findViewById(R.id.edittext_email);
        Button loginButton = (Button) findViewById(R.id.button_log_in_login);

        // Both fields need at least one character, and whitespace counts. For example, email "a"
        // with an empty password leaves the button disabled with grey (84,84,84) text.
        if (emailEditText.length() > 0 && passwordEditText.length() > 0) {
            loginButton.setEnabled(true);
            loginButton.setTextColor(Color.rgb(255, 255, 255));
        } else {
            loginButton.setEnabled(false);
            loginButton.setTextColor(Color.rgb(84, 84, 84));
        }
    }


    /**
     * Broadcast receiver.
     * Receives message broadcasted when user account status changes.
     */
    private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processLoginResult();
        }
    };


    /**
     * Processes and show appropriate result when login request is finished.
     */
    private void processLoginResult() {
        // The busy state is cleared before branching, so every status, CONNECTING included, allows
        // a new login tap.
        isLogginIn = false;
        loadingView.setVisibility(View.GONE);

        // When ACTIVE, app mode 2 returns RESULT_OK and goes home. Otherwise, companion status 1
        // calls showPasswordOrAcceptDecline instead of leaving.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
                setResult(Activity.RESULT_OK);

                jumpToHome();
            } else {
                // check if it's a new companion joining
                if (UserAccountEngine.userInfo.getCompanionStatus() == 1) {
                    DisplayLogger.instance().debugLog(true, "**** ActivityPartnerLogin", "calling showPasswordOrAcceptDecline()");
                    showPasswordOrAcceptDecline();
                } else {
                    setResult(Activity.RESULT_OK);

                    jumpToHome();
                }
            }
            return;
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            // The engine's error text is matched by substring. Text containing neither phrase
            // leaves the screen with no alert.
            String errorMessage = UserAccountEngine.loginError;
            DisplayLogger.instance().debugLog(true, "PartnerLogin", "processLoginResult INVALID errorMessage->" + errorMessage);
            if (errorMessage.contains("Invalid Email")) {
                showErrorMessage(getString(R.string.account_no_email_error), getString(R.string.login_error));
            } else if (errorMessage.contains("Invalid Password")) {
                showErrorMessage(getString(R.string.account_wrong_password_error), getString(R.string.login_error));
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            // Return to Home activity being at inactive state.
            setResult(Activity.RESULT_OK);
            // An inactive account is not an error here: the screen reports RESULT_OK and goes
            // home.
            jumpToHome();
        } else if (UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
            // Show an error alert.
            DisplayLogger.instance().debugLog(true, "UserAccountEngine", "setUserStatus->OTHER");
            // Any status other than ACTIVE, INVALID, INACTIVE or CONNECTING shows the generic
            // error. CONNECTING produces no alert.
            showErrorMessage(getString(R.string.activity_backup_custom_dialog_there_was), getString(R.string.login_error));
        }
    }


    /**
     * Expects a JSON body with a "response" object holding "status" and, on success, "email". For
     * example, status 200 inserts the email into the check-your-mail message, and 401 shows the
     * reset error. A missing status reads as 0 through optInt and shows nothing. A body that fails
     * to parse, or a 200 without "email", ends in the generic change-password error.
     */
    private void processChangePasswordResponse(String response) {
        String parameter = null;

        try {
            JSONObject object = new JSONObject(response);
            object = object.getJSONObject("response");

            int resetPassResult = object.optInt("status");
            if (resetPassResult == 200) {
                parameter = object.getString("email");
                AlertDialog.Builder newAlert = AlertDialogMaker.getNeutralCustomDialog(ActivityPartnerLogin.this,
                        getString(R.string.info), getString(R.string.activity_log_in_please_check, parameter));
                newAlert.show();
            } else if (resetPassResult == 401) {
                AlertDialog.Builder newAlert = AlertDialogMaker.getNeutralCustomDialog(ActivityPartnerLogin.this,
                        getString(R.string.error), getString(R.string.activity_log_in_reset_password));
                newAlert.show();
            }
        } catch (JSONException e) {
            showErrorMessage(getString(R.string.activity_backup_custom_dialog_there_was),
                    getString(R.string.change_password) + " " + getString(R.string.error));
        }
    }


    /**
     * Shows error message.
     *
     * @param message Message.
     * @param title   Title.
     */
    private void showErrorMessage(String message, String title) {
        // The argument order is swapped here: the superclass call takes the title first, then the
        // message.
        showFailureAlertWithTitleAndMessage(title, message);
    }


    /**
     * Class used to handle requests.
     */
    private class RequestHandler extends Handler {

        /**
         * Held weakly so a reply arriving late does not keep the activity in memory.
         */
        WeakReference<ActivityPartnerLogin> parentReference;


        public RequestHandler(ActivityPartnerLogin parent) {
            parentReference = new WeakReference<>(parent);
        }


        @Override
        public void handleMessage(Message msg) {
            // Null messages and messages marked REQUEST_CANCELLED are dropped entirely. In that
            // case resetPasswordRequest is left for onPause to clear.
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {

                ActivityPartnerLogin parentActivity = parentReference.get();
                parentActivity.loadingView.setVisibility(View.GONE);

                @SuppressWarnings("unchecked") Map<String, Object> resp = (Map<String, Object>) msg.obj;
                // msg.obj is a map with keys "http_status", "request_name" and "input_stream". The
                // status is parsed from its string form, so a non-numeric value would throw
                // NumberFormatException.
                int status = Integer.valueOf(resp.get("http_status").toString());
                String requestName = String.valueOf(resp.get("request_name"));

                // Only HTTP 200 or 201 sends the body to JSON parsing, which then checks its own
                // status field. Any other HTTP status shows the generic change-password error.
                if (status == 200 || status == 201) {
                    String line = resp.get("input_stream").toString();
                    parentActivity.processChangePasswordResponse(line);
                } else {
                    parentActivity.showErrorMessage(getString(R.string.activity_backup_custom_dialog_there_was),
                            getString(R.string.change_password) + " " + getString(R.string.error));
                }

                // Cleared after every handled reply, so a later onPause finds no request to
                // cancel.
                parentActivity.resetPasswordRequest = null;
            }
        }
    }
}
