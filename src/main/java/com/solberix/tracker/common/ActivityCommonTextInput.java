/*
 * Collects one piece of free text and returns it to the launching activity as an activity result.
 * Each edit runs a watcher that enables the Done button only while the field is non-empty. Done
 * copies the text into the launch intent under "inputted_text" and finishes with RESULT_OK, and
 * Back finishes with RESULT_CANCELED. The title bar and both buttons are reskinned on every
 * resume.
 */
package com.solberix.tracker.common;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivityCommonTextInput extends SuperActivity {

    private EditText inputEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_text_input);

        inputEditText = (EditText)findViewById(R.id.edittext_common_text_input_value);
        // The Done state follows the text after every edit, so clearing the field greys the button
        // out again. Before the first edit, the button keeps whatever state the layout gives it.
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enableOrDisableDoneButton(s.length() > 0);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on each resume rather than once in onCreate, so a skin changed while this
        // screen was in the background shows when it comes back.
        applySkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_common_text_input_titlebar);
        setBackgroundById(R.id.button_common_text_input_back);
        setBackgroundById(R.id.button_common_text_input_done);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void backClick(View v) {
        // The result must be set before onBackPressed finishes the activity, or the caller would
        // not receive it.
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    public void saveClick(View v) {
        String inputtedString = inputEditText.getText().toString();
        // The text goes back to the caller in this activity's own launch intent.
        getIntent().putExtra("inputted_text", inputtedString);

        // Because the launch intent is passed back, any extras the caller sent come back alongside
        // "inputted_text".
        setResult(RESULT_OK, getIntent());
        onBackPressed();
    }

    private void enableOrDisableDoneButton(boolean isEnabled) {
        // Enabled shows opaque black text, and disabled shows opaque grey (ARGB 0xFF888888), so
        // the look matches the enabled flag.
        if (isEnabled) {
            findViewById(R.id.button_common_text_input_done).setEnabled(true);
            ((TextView)findViewById(R.id.button_common_text_input_done)).setTextColor(0xFF000000);
        }
        else {
            findViewById(R.id.button_common_text_input_done).setEnabled(false);
            ((TextView)findViewById(R.id.button_common_text_input_done)).setTextColor(0xFF888888);
        }
    }
}
