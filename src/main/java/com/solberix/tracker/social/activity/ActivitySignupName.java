/*
 * Runs the name step of signup: it receives the email, password and autoconfirm value from the
 * previous step, collects a first and last name, and forwards all of them to ActivityAgeOptions.
 * Complete is enabled only while both name fields are non-empty. When the age step returns result
 * code 10000, onResume reports result 9000 with this screen's own intent and closes, letting
 * ActivitySignup close in turn.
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

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivitySignupName extends SuperActivity {
    /**
     * Filled from the signup_info list in onCreate; these stay null if the extras or the list are
     * absent or the list is empty.
     */
    private String email;
    private String password;
    private Integer autoconfirm;

    private View loadingView;
    private TextView loadingTextView;

    /**
     * Set in onActivityResult and acted on in onResume, which runs after it when this screen
     * returns to the front.
     */
    private boolean isFromConfirmation;

    private Map<String, PerformNetworkRequest> requestsPerformed;

    private View nextLayoutView;
    private TextView nextTextView;
    private EditText firstNameTextView;
    private EditText lastNameTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_name);

        requestsPerformed = new HashMap<String, PerformNetworkRequest>();

        nextLayoutView = findViewById(R.id.layout_complete);
        // Starts disabled until enableDisableNext sees text in both name fields.
        nextLayoutView.setEnabled(false);

        nextTextView = (TextView) findViewById(R.id.textview_next);
        nextTextView.setTextColor(Color.GRAY);

        firstNameTextView = (EditText) findViewById(R.id.signupname_edittext_first_name);
        firstNameTextView.addTextChangedListener(new TextWatcher() {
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

        lastNameTextView = (EditText) findViewById(R.id.signupname_edittext_last_name);
        lastNameTextView.addTextChangedListener(new TextWatcher() {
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

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            @SuppressWarnings("unchecked")
            ArrayList<Object> info = (ArrayList<Object>) extras.getSerializable("signup_info");
            // Elements are read by position, 0 email, 1 password, 2 autoconfirm, in the order
            // ActivitySignup builds them.
            if (info != null && info.size() > 0) {
                email = (String)info.get(0);
                password = (String)info.get(1);
                autoconfirm = (Integer)info.get(2);
            }
        }

        isFromConfirmation = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();

        if (isFromConfirmation) {
            Intent data = getIntent();
            // Result 9000 is the code ActivitySignup's onActivityResult waits for before closing
            // itself too.
            setResult(9000, data);
            onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (requestsPerformed.size() > 0) {
            ArrayList<PerformNetworkRequest> callsToCancel = new ArrayList<PerformNetworkRequest>();
            callsToCancel.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(callsToCancel);
        }
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_sign_up_name_titlebar);
        setBackgroundById(R.id.button_sign_up_name_back);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Going back uses pop_in/pop_out, while forward moves use push_in/push_out.
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    private void enableDisableNext() {
        // One character per name is enough, unlike the four-character password rule in the email
        // step; whitespace counts toward the length.
        if (firstNameTextView.length() > 0 && lastNameTextView.length() > 0) {
            nextLayoutView.setEnabled(true);
            nextTextView.setTextColor(Color.BLACK);
        } else {
            nextLayoutView.setEnabled(false);
            nextTextView.setTextColor(Color.GRAY);
        }
        nextTextView.invalidate();
        nextLayoutView.invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The age options step reports a finished signup with this result code
        if (resultCode == 10000) {
            isFromConfirmation = true;
        }
    }

    public void backClick(View v) {
        onBackPressed();
    }

    public void onClickComplete(View v) {
        Log.d("ActivitySignupName", "onClickComplete");

        Intent i = new Intent(this, ActivityAgeOptions.class);
        i.putExtra("firstName", ((EditText) findViewById(R.id.signupname_edittext_first_name)).getText().toString());
        i.putExtra("lastName", ((EditText) findViewById(R.id.signupname_edittext_last_name)).getText().toString());
        i.putExtra("email", email);
        i.putExtra("password", password);
        i.putExtra("from_signup", true);
        // Falls back to 0 when signup_info supplied no value.
        i.putExtra("autoconfirm", autoconfirm != null ? autoconfirm : 0);
        // Request code 10000; when the age options step finishes with result 10000,
        // onActivityResult marks this screen to close, and that close passes result 9000 on to
        // ActivitySignup.
        startActivityForResult(i, 10000);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * Builds string-only user fields: both names from the edit texts, autoconfirm as decimal text
     * (0 becomes "0") and the default locale's language code, for example "en" for an English
     * locale.
     */
    private Map<String, String> formUserInfoMap() {
        Log.d("ActivitySignupName", "formUserInfoMap");
        Map<String, String> userInfo = new HashMap<String, String>();

        userInfo.put("firstName", ((EditText) findViewById(R.id.signupname_edittext_first_name)).getText().toString());
        userInfo.put("lastName", ((EditText) findViewById(R.id.signupname_edittext_last_name)).getText().toString());
        userInfo.put("autoConfirm", Integer.toString(autoconfirm));
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        userInfo.put("userLanguage", lang);
        return userInfo;
    }

    private void showAlertDialog(String text, String title) {
        // Shows the text with a single OK button whose null listener only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignupName.this);
        builder.setMessage(text);
        builder.setPositiveButton(getString(R.string.button_ok), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
