/*
 * Runs the first signup step, where the user enters an email and a password twice, and Next is
 * enabled once all three fields are filled enough. Pressing Next checks that both passwords match.
 * It then shows a touch-blocking loading overlay and asks SocialWebServiceManager to look up the
 * email, keeping the pending request in requestsPerformed so onPause can cancel it. A zero status
 * in the reply opens ActivitySignupName for a result, passing the email and password. When that
 * step returns result code 9000, the next onResume closes this screen, first returning result 8000
 * if it was opened with the from_signup_login extra.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivitySignup extends SuperActivity {
    private View loadingView;
    private TextView loadingTextView;

    /**
     * Set by onActivityResult when the name step finishes the signup and read in onResume, which
     * Android calls after onActivityResult when this activity comes back to the front.
     */
    private boolean isFromConfirmation;
    /**
     * True only when the launching intent carried from_signup_login set to true, and it decides
     * whether result 8000 is reported before closing. It stays false when there are no extras.
     */
    private boolean isFromSignupLoginPage;

    /**
     * Pending network requests keyed by request name (only "lookupEmail" here); the callbacks
     * remove entries and onPause passes the remaining ones to the manager for cancellation.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;

    private View nextLayoutView;
    private TextView nextTextView;
    private EditText emailTextView;
    private EditText passwordTextView;
    private EditText confirmPasswordTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("signup_viewpage", null);

        requestsPerformed = new HashMap<String, PerformNetworkRequest>();

        nextLayoutView = findViewById(R.id.layout_next);
        // Starts disabled; the text watchers below call enableDisableNext on every edit to
        // re-evaluate it.
        nextLayoutView.setEnabled(false);

        nextTextView = (TextView) findViewById(R.id.textview_next);
        nextTextView.setTextColor(Color.GRAY);



        emailTextView = (EditText) findViewById(R.id.edittext_email);
        emailTextView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableDisableNext();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        passwordTextView = (EditText) findViewById(R.id.edittext_password);
        passwordTextView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableDisableNext();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        confirmPasswordTextView = (EditText) findViewById(R.id.edittext_confirm);
        confirmPasswordTextView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableDisableNext();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        loadingView = findViewById(R.id.layout_loading);
        // Swallow touches so the form underneath can't be used while loading
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);
        loadingTextView = (TextView) findViewById(R.id.textView_loading);
        loadingTextView.setText("");

        isFromConfirmation = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getBoolean returns false when the key is absent.
            isFromSignupLoginPage = extras.getBoolean("from_signup_login");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();

        // A finished signup unwinds the whole flow: the name step returned 9000, so this screen
        // closes as well.
        if (isFromConfirmation) {
            if (isFromSignupLoginPage) {
                Intent data = getIntent();
                // Hands the original launch intent back as data with result code 8000, so a caller
                // that came from the signup/login page receives that code.
                setResult(8000, data);
            }
            onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands every outstanding request to the manager for cancellation whenever the screen
        // leaves the foreground; the map entries themselves are not removed here.
        if (requestsPerformed.size() > 0) {
            ArrayList<PerformNetworkRequest> callsToCancel = new ArrayList<PerformNetworkRequest>();
            callsToCancel.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(callsToCancel);
        }
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_backup_sign_up_titlebar);
        setBackgroundById(R.id.button_backup_sign_up_back);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit transition with dismiss_out and no enter animation for the
        // screen underneath.
        overridePendingTransition(0, R.anim.dismiss_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The name step reports a finished signup with this result code
        if (resultCode == 9000) {
            isFromConfirmation = true;
        }
    }

    private void enableDisableNext() {
        // Example: email "a@b", password "abcd" and confirm "abc" leave Next disabled, since each
        // password field needs at least 4 characters; one more character in confirm enables it.
        // Whether the two passwords match is checked later, in nextStep.
        if (emailTextView.length() > 0 && passwordTextView.length() > 3 && confirmPasswordTextView.length() > 3) {
            nextLayoutView.setEnabled(true);
            nextTextView.setTextColor(Color.BLACK);
        } else {
            nextLayoutView.setEnabled(false);
            nextTextView.setTextColor(Color.GRAY);
        }
        nextTextView.invalidate();
        nextLayoutView.invalidate();
    }

    public void backClick(View v) {
        // Result 0 equals RESULT_CANCELED, so the caller sees this step as abandoned.
        setResult(0);
        onBackPressed();
    }

    public void signupWithFacebook(View v) {
    }

    public void signupWithGmail(View v) {
    }

    public void signupWithTwitter(View v) {
    }

    public void nextStep(View v) {
        Log.d("ActivitySignup", "nextStep");

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("signup_email", null);

        // Exact, case-sensitive string comparison; any difference shows the mismatch dialog and
        // sends no request.
        if (!passwordTextView.getText().toString()
                .equals(confirmPasswordTextView.getText().toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.activity_new_account_email_password_mismatch);
            String text = getString(R.string.activity_new_account_email_please_reenter);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            try {
                // The overlay is shown before the request goes out so its touch listener blocks
                // further taps, including a second Next, until a callback hides it again.
                loadingView.setVisibility(View.VISIBLE);

                String email = ((EditText) findViewById(R.id.edittext_email)).getText().toString();
                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        // Clears the pending entry by the reported request type; nextStep stores
                        // it under "lookupEmail".
                        requestsPerformed.remove(reqType);
                        loadingView.setVisibility(View.INVISIBLE);
                        SocialHttpResponse resp = (SocialHttpResponse) obj;
                        Integer status = (Integer) resp.getBody().get("status");
                        // Status 0 moves on to the name step; any other status keeps the user here
                        // with the activity_new_account_email_account message.
                        if (status == 0) {
                            Intent intent = new Intent(ActivitySignup.this, ActivitySignupName.class);
                            ArrayList<Object> signupInfo = new ArrayList<Object>();
                            signupInfo.add(((EditText) findViewById(R.id.edittext_email)).getText().toString());
                            signupInfo.add(((EditText) findViewById(R.id.edittext_password)).getText().toString());
                            // Third element is the autoconfirm value, 0 here; the order email,
                            // password, autoconfirm must match the positions ActivitySignupName
                            // reads.
                            signupInfo.add(new Integer(0));
                            intent.putExtra("signup_info", signupInfo);
                            // Request code 9000; when the name step ends with result code 9000,
                            // onActivityResult marks this screen to close on its next onResume.
                            startActivityForResult(intent, 9000);
                            overridePendingTransition(R.anim.push_in, R.anim.push_out);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignup.this);
                            String text = ActivitySignup.this.getString(R.string.activity_new_account_email_account);
                            builder.setMessage(text);
                            builder.setPositiveButton(ActivitySignup.this.getString(R.string.button_ok), null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        loadingView.setVisibility(View.INVISIBLE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignup.this);
                        String text = ActivitySignup.this.getString(R.string.social_lookup_email_error);
                        builder.setMessage(text);
                        builder.setPositiveButton(ActivitySignup.this.getString(R.string.button_ok), null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                };
                PerformNetworkRequest request = SocialWebServiceManager.lookupEmail(email, callback);
                // Stored after lookupEmail returns; the callbacks remove this key when the reply
                // or failure arrives.
                requestsPerformed.put("lookupEmail", request);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
