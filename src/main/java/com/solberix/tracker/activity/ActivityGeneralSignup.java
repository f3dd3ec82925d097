/*
 * Shows one of two panels about the user's backup account and routes to the account screens from
 * it. The inactive panel shows the saved email, the days left to activate and a way to resend the
 * activation email. The no-backup panel shows a sign-up message and, unless activation has expired
 * or the screen was opened from the account entry, a login row. Each child screen is started with
 * FINISH_GENERAL_SIGNUP_CODE, and onActivityResult decides from its result whether to close this
 * screen as well. A resend request runs in the background and reports back through RequestHandler;
 * the request field lets onPause cancel it.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGeneralSignup extends SuperActivity
{
	private TextView textAccount;
	private TextView inactiveMessageTextView;
	private TextView noBackupMessageTextView;
    private View inactiveContainer;
    private View noBackupContainer;

    public static final int FINISH_GENERAL_SIGNUP_CODE = 8000;
    /**
     * Set from the "is_from_account" extra, which clickAccount passes as true when it opens a
     * second copy of this screen. When true, onResume skips the account-status checks, and a
     * RESULT_OK from a child closes this screen.
     */
    private boolean isFromAccount = false;

    /**
     * Read again on every onResume from UserAccountEngine; used as the resend target and shown in
     * the success dialog.
     */
    private String email;
    private ProgressDialog progress;
    /**
     * Non-null only while a resend is in flight; the handler clears it when a reply arrives and
     * onPause clears it when it cancels.
     */
    private NetworkRequest resendActivationRequest;
    /**
     * The handler is a static nested class holding only a weak reference, so a pending reply does
     * not keep this activity in memory.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_signup);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isFromAccount = bundle.getBoolean("is_from_account");
        }

        textAccount = (TextView) findViewById(R.id.textview_general_signup_account_details);
		noBackupMessageTextView = (TextView) findViewById(R.id.textview_general_signup_message);
        inactiveMessageTextView = (TextView) findViewById(R.id.textview_general_signup_inactive_message);
        noBackupContainer = findViewById(R.id.layout_general_signup_no_backup_container);
        inactiveContainer = findViewById(R.id.layout_general_signup_inactive_container);

        // Created once and reused for every resend attempt; shown in clickResendActivationEmail
        // and dismissed by the handler, by onPause or by the encoding-error path.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.progress_bar_please_wait));

        // Record we clicked on user account alert for this session so we don't
        // repeatedly ask in this session
        ApplicationPeriodTrackerLite.setNoAccountNotificationStatusTapped(true);
    }

    @Override
    protected void applySkin(){
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_general_signup_titlebar);
        setBackgroundById(R.id.button_general_signup_cancel);
		setBackgroundById(R.id.textview_general_signup);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        applySkin();

        // Decided on every resume, so the panel follows account changes made in child screens
        // while this one was stopped.
        if(isFromAccount) {
            inactiveContainer.setVisibility(View.GONE);
            noBackupContainer.setVisibility(View.VISIBLE);
            noBackupMessageTextView.setText(getString(R.string.account_message_4));
            findViewById(R.id.include_general_signup_login_line).setVisibility(View.GONE);
            findViewById(R.id.layout_general_signup_login).setVisibility(View.GONE);
        } else {
            email = UserAccountEngine.getEmailForBackup();
            // An email is on record but not yet activated: show the inactive panel with that email
            // and the days left.
            if (email.length() > 0 && UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
                inactiveContainer.setVisibility(View.VISIBLE);
                noBackupContainer.setVisibility(View.GONE);
                textAccount.setText(email);
                // The day count is turned into a string by concatenation, so a value of 5 fills
                // the format argument with "5".
                String message = getString(R.string.account_message_2, "" + UserAccountEngine.activationExpirationDaysLeft);
                inactiveMessageTextView.setText(message);
            } else if (email.length() > 0 && UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
                // An active account leaves nothing to ask, so this screen closes at once.
                finish();
            } else {
                inactiveContainer.setVisibility(View.GONE);
                noBackupContainer.setVisibility(View.VISIBLE);
                // With no usable account, the message and whether the login row shows depend on
                // whether activation has expired; an expired state hides the login row.
                if (ApplicationPeriodTrackerLite.hasActivationExpired()) {
                    noBackupMessageTextView.setText(getString(R.string.account_message_3));
                    findViewById(R.id.include_general_signup_login_line).setVisibility(View.GONE);
                    findViewById(R.id.layout_general_signup_login).setVisibility(View.GONE);
                } else {
                    String noAccountMessage = getString(R.string.no_account_text1) + "\n\n" + getString(R.string.no_account_text2);
                    noBackupMessageTextView.setText(noAccountMessage);
                    findViewById(R.id.include_general_signup_login_line).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_general_signup_login).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Cancels a request still in flight so its reply does not reach a paused screen, and closes
     * its progress dialog, since the handler ignores the cancelled message.
     */
    @Override
    public void onPause() {
        if (resendActivationRequest != null){
            resendActivationRequest.cancel(true);
            resendActivationRequest = null;
            progress.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FINISH_GENERAL_SIGNUP_CODE){
            // Only the copy opened by clickAccount closes on RESULT_OK. For example, if the login
            // inside that copy returns RESULT_OK, the copy sets RESULT_OK and finishes; its parent
            // then gets RESULT_OK with isFromAccount false and stays open.
            if (resultCode == RESULT_OK){
                if (isFromAccount){
                    setResult(RESULT_OK);
                    finish();
                }
            } else if (resultCode == FINISH_GENERAL_SIGNUP_CODE){
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == 1500){
                // User logged in, need check for backup
                if (CommonUtils.isAppDataEmpty()){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage(getString(R.string.activity_backup_support_would_you_like));
                    alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(ActivityGeneralSignup.this, ActivityRestore.class);
                                    intent.putExtra("loaded_from_no_backup_reminder", true);
                                    startActivityForResult(intent, FINISH_GENERAL_SIGNUP_CODE);
                                    dialog.dismiss();
                                }
                            }
                    );
                    alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(ActivityGeneralSignup.this, ActivityBackup.class);
                                    intent.putExtra("from", "login");

                                    dialog.dismiss();

                                    finish();
                                }
                            }
                    );

                    AlertDialog dialog = alertDialogBuilder.create();

                    // show the alert
                    dialog.show();
                } else {
                    // Restore and return to settings
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else if (resultCode == FINISH_GENERAL_SIGNUP_CODE){
            setResult(RESULT_OK);
            finish();
        }
    }

	public void cancelClick(View view) {
        onBackPressed();
	}

    /**
     * Create-account, log-in and account share one request code, so all their results go through
     * the same branch of onActivityResult.
     */
    public void clickCreateAccount(View view) {
        Intent intent = new Intent(this, ActivityNewAccount.class);
        intent.putExtra("loaded_from_no_backup_reminder", true);
        startActivityForResult(intent, FINISH_GENERAL_SIGNUP_CODE);
    }

    public void clickLogIn(View view) {
        Intent intent = new Intent(this, ActivityLogIn.class);
        intent.putExtra("loaded_from_settings", true);
        startActivityForResult(intent, FINISH_GENERAL_SIGNUP_CODE);
    }

    public void clickResendActivationEmail(View view){
        try {
            // The dialog is shown before the request starts so the handler's dismiss always has a
            // dialog to close.
            progress.show();
            // Kept so onPause can cancel the request; it stays set until a reply or a cancel
            // clears it.
            resendActivationRequest = UserAccountEngine.resendActivation(email, requestHandler);
        } catch (UnsupportedEncodingException e) {
            progress.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Opens this same activity again, with the account flag set, so onResume takes its first
     * branch in the new copy.
     */
    public void clickAccount(View view){
        Intent intent = new Intent(this, ActivityGeneralSignup.class);
        intent.putExtra("is_from_account", true);
        startActivityForResult(intent, FINISH_GENERAL_SIGNUP_CODE);
    }

    /**
     * Runs only for HTTP 200 or 201. The reply must hold a "response" object whose "status" is
     * also 200; a missing status reads as 0 through optInt and goes to the error dialog, as does
     * any JSON parse failure.
     */
    private void processCorrectResponse(String json, String requestName){
        try {
            JSONObject jsonResult = new JSONObject(json);
            JSONObject jsonResponse = jsonResult.getJSONObject("response");
            if (requestName.equalsIgnoreCase("resendActivation")){
                if (jsonResponse.optInt("status") == 200){
                    AlertDialogMaker.getNeutralCustomDialog(ActivityGeneralSignup.this,
                        getString(R.string.info), String.format(getString(R.string.resend_activation_alert_text), email),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The caller receives result code 1222 once this screen closes
                                    // through onBackPressed.
                                    setResult(1222);
                                    onBackPressed();
                                }
                            }
                    ).show();
                } else {
                    processErrorResponse(requestName);
                }

            }

        } catch (JSONException exception) {
            processErrorResponse(requestName);
        }
    }

    /**
     * Shows a generic resend error with a single OK button; request names other than
     * "resendActivation" are ignored.
     */
    private void processErrorResponse(String requestName){
        if(requestName.equalsIgnoreCase("resendActivation")) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ActivityGeneralSignup.this);
            String myError = getString(R.string.social_resend_activation_error);
            alertBuilder.setMessage(myError);
            alertBuilder.setPositiveButton(getString(R.string.button_ok), null);
            final AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    }

    /**
     * Turns a finished network request into the success or error dialog on the activity's thread.
     */
    private static class RequestHandler extends Handler {
        WeakReference<ActivityGeneralSignup> parentReference;

        public RequestHandler(ActivityGeneralSignup parent){
            this.parentReference = new WeakReference<ActivityGeneralSignup>(parent);
        }

        public void handleMessage(Message msg) {
            // A null message or a cancelled request is dropped before the dialog is touched, which
            // is why onPause dismisses the dialog itself.
            if(msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED)
                return;
            ActivityGeneralSignup parentActivity = parentReference.get();
            parentActivity.progress.dismiss();

            String str;
            @SuppressWarnings("unchecked")
            Map<String, Object> resp = (Map<String, Object>) msg.obj;
            // The reply map carries the HTTP status, the request name and the body text under
            // these keys.
            int status = Integer.valueOf(resp.get("http_status").toString());
            String requestName = String.valueOf(resp.get("request_name"));

            // 200 and 201 both count as transport success and pass the body on; any other status
            // goes straight to the error dialog.
            if (status == 200 || status == 201) {
                str = resp.get("input_stream").toString();

                parentActivity.processCorrectResponse(str, requestName);

            } else {
                parentActivity.processErrorResponse(requestName);
            }

            // Cleared last, so a later onPause does not try to cancel a request that has already
            // finished.
            parentActivity.resendActivationRequest = null;
        }
    }
}
